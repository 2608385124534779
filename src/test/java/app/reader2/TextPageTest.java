package app.reader2;

import static org.junit.Assert.*;

import app.ui3.AppConfig;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import midlet.EmulatorHarness;

/**
 * The visible lines of a chapter text follow the page as it scrolls one line on or back.
 */
public class TextPageTest {

    @Test
    public void theVisibleLinesSlideWithTheScrollKeys() {
        EmulatorHarness.useEmulatorParts();
        AppConfig.pageLineCount = 3;
        TextPage page = new TextPage();
        page.text = "一二三四五六七八九十";
        page.reset(true);
        // five wrapped lines of two characters; the first screenful of three is loaded
        page.lineRanges = new int[][] {{0, 2}, {2, 4}, {4, 6}, {6, 8}, {8, 10}};
        page.load(true, null);
        page.lineCount = 5;
        assertEquals("一二", new String(page.pageLines[page.ringStart]));
        assertEquals("五六", new String(page.pageLines[page.ringIndex]));

        page.handleKey(Canvas.DOWN, 0);
        page.handleKey(Canvas.DOWN, 0);
        page.handleKey(Canvas.DOWN, 0);
        assertEquals(2, page.firstVisible);
        assertEquals(4, page.lastVisible);
        assertEquals("五六", new String(page.pageLines[page.ringStart]));
        assertEquals("九十", new String(page.pageLines[page.ringIndex]));

        page.handleKey(Canvas.UP, 0);
        assertEquals(1, page.firstVisible);
        assertEquals("三四", new String(page.pageLines[page.ringStart]));
        assertEquals("七八", new String(page.pageLines[page.ringIndex]));
    }
}
