package app.reader2;

import static org.junit.Assert.*;

import app.ui3.AppConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * The visible lines of a chapter text follow the page as it scrolls one line on or back.
 */
public class TextPageTest {

    @Test
    public void theVisibleLinesSlideWithTheScrollKeys() {
        final J2SEFontManager fonts = new J2SEFontManager();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getFontManager") ? fonts : null;
                    }
                }));
        AppConfig.pageStart = 3;
        TextPage page = new TextPage();
        page.text = "一二三四五六七八九十";
        page.reset(true);
        // five wrapped lines of two characters; the first screenful of three is loaded
        page.lineRanges = new int[][] {{0, 2}, {2, 4}, {4, 6}, {6, 8}, {8, 10}};
        page.load(true, null);
        page.lineCount = 5;
        assertEquals("一二", new String(page.pageLines[page.ringStart]));
        assertEquals("五六", new String(page.pageLines[page.ringIndex]));

        page.handleKey(6, 0);
        page.handleKey(6, 0);
        page.handleKey(6, 0);
        assertEquals(2, page.firstVisible);
        assertEquals(4, page.lastVisible);
        assertEquals("五六", new String(page.pageLines[page.ringStart]));
        assertEquals("九十", new String(page.pageLines[page.ringIndex]));

        page.handleKey(1, 0);
        assertEquals(1, page.firstVisible);
        assertEquals("三四", new String(page.pageLines[page.ringStart]));
        assertEquals("七八", new String(page.pageLines[page.ringIndex]));
    }
}
