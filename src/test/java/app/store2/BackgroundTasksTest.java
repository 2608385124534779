package app.store2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.util.MemoryRecordStoreManager;

import app.ui3.AppConfig;

public class BackgroundTasksTest {

    @Test
    public void settingBookmarkAndSnapshotAreThereAgainAfterReloading() throws Exception {
        // the emulator parts used here: record stores in memory and the fonts AppConfig measures
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        final J2SEFontManager fonts = new J2SEFontManager();
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getRecordStoreManager") ? rms
                        : method.getName().equals("getFontManager") ? fonts : null;
            }
        };
        ClassLoader loader = getClass().getClassLoader();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(loader, new Class[] { MicroEmulator.class }, handler));
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(loader, new Class[] { Device.class }, handler));
        BackgroundTasks tasks = BackgroundTasks.getInstance();
        tasks.saveSetting("LocalSetting", 2, 0, (byte) 2, 0, null, null, true);
        tasks.saveSetting("LocalSetting", 17, 1, (byte) 0, 6, null, null, true);
        tasks.saveBookmarks(new String[] { "Chapter 3", "/book30/Auto?na=Book_Page&bookid=7&p=3&lS=0", "4", "120" }, -1);
        BackgroundTasks.saveData(new byte[] { 0, 0, 0, 0, 5 }, "PageData");

        AppConfig.fontIndex = 1;
        AppConfig.viewOffset = 2;
        tasks.loadSettings();

        assertEquals(2, AppConfig.fontIndex);
        assertEquals(6, AppConfig.viewOffset);
        assertArrayEquals(new String[] { "Chapter 3", "/book30/Auto?na=Book_Page&bookid=7&p=3&lS=0", "4", "120" },
                tasks.getBookmarks()[0]);
        DataInputStream snapshot = BackgroundTasks.openRecord("PageData");
        assertEquals(0, snapshot.readByte());
        assertEquals(5, snapshot.readInt());
    }
}
