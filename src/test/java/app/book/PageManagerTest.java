package app.book;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;

public class PageManagerTest {

    @Test
    public void aPageOfTheRootsModeReplacesTheRootAndBecomesCurrent() {
        // AppConfig measures fonts when it loads: give it the emulator's font manager
        final J2SEFontManager fonts = new J2SEFontManager();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getFontManager") ? fonts : null;
                    }
                }));
        PageManager manager = new PageManager();
        BookPage first = new BookPage();
        first.setNodeKey("/book30/Auto?na=Book_Page&bookid=1&p=1&lS=0");
        manager.insertPage(first, false);
        BookPage next = new BookPage();
        next.setNodeKey("/book30/Auto?funid=4&bookid=1&p=1&lS=5");
        manager.insertPage(next, false);

        assertSame(next, manager.getRootPage());
        assertSame(next, manager.getCurrentPage());
    }
}
