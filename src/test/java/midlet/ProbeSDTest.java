package midlet;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.book.BookPage;
import app.book.PageManager;
import app.ui3.AppConfig;

@RunWith(EmulatorHarness.Fresh.class)
public class ProbeSDTest {
    private EmulatorHarness h;

    @Before
    public void start() throws Exception {
        h = EmulatorHarness.start("midlet.MkBookApp");
        h.waitUntil("first-run notice", 10000, () -> h.current() == MkBookApp.controller);
        press(EmulatorHarness.FIRE);
        waitForPage("na=One_Page");
    }

    @After
    public void stop() throws Exception {
        h.stop();
    }

    @Test
    public void probe() throws Exception {
        dumpCfg("start");
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/sd/before.png"));
        openSettings();
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.RIGHT);
        dumpCfg("gap1");
        press(EmulatorHarness.RIGHT);
        dumpCfg("gap2");
        press(EmulatorHarness.RIGHT);
        dumpCfg("gap3");
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.RIGHT);
        dumpCfg("img");
        for (int i = 0; i < 5; i++) press(EmulatorHarness.UP);
        press(EmulatorHarness.LEFT);
        dumpCfg("font");
        press(EmulatorHarness.SOFT_RIGHT);
        press(EmulatorHarness.SOFT_RIGHT);
        Thread.sleep(1000);
        dumpCfg("back");
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/sd/after.png"));
        press('0');
        Thread.sleep(1000);
        dumpCfg("full");
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/sd/full.png"));
        press('7');
        Thread.sleep(500);
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/sd/skin.png"));
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.FIRE);
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/sd/skin2.png"));
        press(EmulatorHarness.SOFT_LEFT);
        Thread.sleep(500);
        dumpCfg("skin");
        h = h.restart();
        h.key(EmulatorHarness.FIRE);
        Thread.sleep(3000);
        Class<?> c = Class.forName("app.ui3.AppConfig", true, h.midlet().getClass().getClassLoader());
        for (String f : new String[] {"fontIndex", "viewOffset", "scrollMode", "zoomLevel", "buttonStyle", "viewMode", "layoutMode", "touchMode", "viewWidth", "font"}) {
            System.out.println("R " + f + "=" + c.getField(f).get(null));
        }
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/sd/restart.png"));
    }

    void openSettings() throws Exception {
        press(EmulatorHarness.SOFT_LEFT);
        press(EmulatorHarness.RIGHT);
        press(EmulatorHarness.RIGHT);
        press(EmulatorHarness.FIRE);
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.RIGHT);
        press(EmulatorHarness.RIGHT);
        press(EmulatorHarness.RIGHT);
        press(EmulatorHarness.FIRE);
    }

    void dumpCfg(String w) throws Exception {
        Field f = app.dialog.CommandHandler.class.getDeclaredField("linesPerPage"); f.setAccessible(true);
        System.out.println(w + ": font=" + AppConfig.fontIndex + " gap=" + AppConfig.viewOffset + " pre=" + AppConfig.scrollMode + " zoom=" + AppConfig.zoomLevel + " cache=" + AppConfig.buttonStyle + " view=" + AppConfig.viewMode + " layout=" + AppConfig.layoutMode + " touch=" + AppConfig.touchMode
          + " viewTop=" + AppConfig.viewTop + " viewWidth=" + AppConfig.viewWidth + " pageStart=" + AppConfig.pageStart + " lpp=" + f.get(app.dialog.CommandHandler.getInstance()) + " state=" + MkBookApp.controller.menu.viewState + " popup=" + MkBookApp.controller.isPopupActive());
    }

    private void press(int key) throws Exception {
        h.key(key);
        h.waitUntil("key taken", 5000, () -> !MkBookApp.controller.isSelectionMode());
    }

    private void waitForPage(String key) throws Exception {
        h.waitUntil(key, 10000, () -> {
            BookPage p = PageManager.getInstance().getCurrentPage();
            return p != null && p.getNodeKey().indexOf(key) != -1 && p.getItems().size() > 0
                    && !AppConfig.useCompactLayout;
        });
    }
}
