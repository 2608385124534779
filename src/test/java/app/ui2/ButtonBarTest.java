package app.ui2;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.ui.listener.PointListener;
import app.ui3.ItemList;

public class ButtonBarTest {

    private final ItemList sent = new ItemList();

    private final PointListener panel = new PointListener() {
        public void onPoint(int code, int param) {
            sent.add(Integer.valueOf(code));
        }
    };

    private int last() {
        return ((Integer) sent.getLast()).intValue();
    }

    @Test
    public void theModesOfUpdateMenuStatePickTheButtonsAndTheKeysFireThem() {
        ButtonBar bar = new ButtonBar(0, 290, 250, 30, null, null, null, null, panel, 5, false, new Image[9]);

        // a page being loaded (9/4): the right soft key cancels the request
        bar.setLeftMode((byte) 9);
        bar.setRightMode((byte) 4);
        bar.loadLayout(false, true);
        bar.activateLast();
        assertEquals(99, last());

        // the home page (1/6): the right soft key asks to exit; a tap on the middle opens the menu
        bar.setLeftMode((byte) 1);
        bar.setRightMode((byte) 6);
        bar.loadLayout(false, false);
        bar.activateLast();
        assertEquals(11, last());
        bar.onPress(125, 300);
        bar.onRelease(125, 305);
        assertEquals(202, last());

        // left soft key, three steps right, fire: the first button of the right pair (refresh)
        bar.press();
        bar.onKey(5);
        bar.onKey(5);
        bar.onKey(5);
        bar.onKey(8);
        assertEquals(90, last());
        assertEquals(false, bar.isActive());

        // a press that ends on another button sends nothing
        int count = sent.size();
        bar.onPress(10, 300);
        bar.onRelease(240, 300);
        assertEquals(count, sent.size());
    }
}
