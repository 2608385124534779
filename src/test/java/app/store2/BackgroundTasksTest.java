/*
 * Saves two settings, a bookmark and a raw PageData record through BackgroundTasks, then
 * overwrites the AppConfig fields in memory. It reloads and checks that every saved value comes
 * back.
 */
package app.store2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

import app.ui3.AppConfig;

import midlet.EmulatorHarness;

public class BackgroundTasksTest {

    @Test
    public void settingBookmarkAndSnapshotAreThereAgainAfterReloading() throws Exception {
        EmulatorHarness.useEmulatorParts();
        BackgroundTasks tasks = BackgroundTasks.getInstance();
        tasks.saveSetting("LocalSetting", 2, 0, (byte) 2, 0, null, null, true);
        tasks.saveSetting("LocalSetting", 17, 1, (byte) 0, 6, null, null, true);
        tasks.saveBookmarks(new String[] { "Chapter 3", "/book30/Auto?na=Book_Page&bookid=7&p=3&lS=0", "4", "120" }, -1);
        BackgroundTasks.saveData(new byte[] { 0, 0, 0, 0, 5 }, "PageData");

        // These fields are set to other values first, so the asserts can only pass if loadSettings
        // reads them from storage.
        AppConfig.fontIndex = 1;
        AppConfig.lineGap = 2;
        tasks.loadSettings();

        assertEquals(2, AppConfig.fontIndex);
        assertEquals(6, AppConfig.lineGap);
        assertArrayEquals(new String[] { "Chapter 3", "/book30/Auto?na=Book_Page&bookid=7&p=3&lS=0", "4", "120" },
                tasks.getBookmarks()[0]);
        DataInputStream snapshot = BackgroundTasks.openRecord("PageData");
        // The saved bytes 0,0,0,0,5 read back as the byte 0 and then the big-endian int 0,0,0,5,
        // which is 5.
        assertEquals(0, snapshot.readByte());
        assertEquals(5, snapshot.readInt());
    }
}
