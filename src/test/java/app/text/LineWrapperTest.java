package app.text;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import app.reader2.TextBlock;
import app.ui3.AppConfig;
import midlet.EmulatorHarness;

/**
 * Text wrapped backwards, as when a page is laid out upwards from where the reader was, breaks
 * into the same lines as text wrapped forwards.
 */
public class LineWrapperTest {

    @Test
    public void aLineThatFillsTheWidthExactlyKeepsItsLastCharacterBackwards() {
        EmulatorHarness.useEmulatorParts();
        AppConfig.pageLineCount = 100;
        Font font = AppConfig.smallFont;
        int width = 3 * font.charWidth('一');
        TextBlock block = new TextBlock();
        block.lineRanges = new int[10][2];
        int[][] lines = LineWrapper.getInstance().splitLinesReversed("一二三四五六", 6, -1, font, width, width, 1, block);
        assertEquals(2, lines.length);
        assertEquals("0-3 3-6", lines[0][0] + "-" + lines[0][1] + " " + lines[1][0] + "-" + lines[1][1]);
    }
}
