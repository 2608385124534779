package midlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.book.PageManager;

@RunWith(EmulatorHarness.Fresh.class)
public class ProbeShelfTmpTest {
    private EmulatorHarness h;

    @Before
    public void start() throws Exception {
        h = EmulatorHarness.start("midlet.MkBookApp");
        h.waitUntil("first-run notice", 10000, () -> h.current() == MkBookApp.controller);
        h.key(EmulatorHarness.SOFT_LEFT);
        h.waitUntil("page", 10000, () -> PageManager.getInstance().getCurrentPage() != null && !app.ui3.AppConfig.useCompactLayout);
        Thread.sleep(1500);
    }

    @After
    public void stop() throws Exception {
        h.stop();
    }

    @Test
    public void probe() throws Exception {
        // icon menu -> book bag
        h.key(EmulatorHarness.SOFT_LEFT); Thread.sleep(300);
        h.key(EmulatorHarness.RIGHT); Thread.sleep(300);
        h.key(EmulatorHarness.RIGHT); Thread.sleep(300);
        h.key(EmulatorHarness.FIRE); Thread.sleep(300);
        h.key(EmulatorHarness.RIGHT); Thread.sleep(300);
        h.key(EmulatorHarness.RIGHT); Thread.sleep(300);
        h.key(EmulatorHarness.FIRE); Thread.sleep(1500);
        System.out.println("CUR " + PageManager.getInstance().getCurrentPage() + " popup " + MkBookApp.controller.isPopupActive());
        h.key(EmulatorHarness.SOFT_RIGHT); Thread.sleep(500);
        System.out.println("CUR " + PageManager.getInstance().getCurrentPage() + " popup " + MkBookApp.controller.isPopupActive());
        h.key(EmulatorHarness.SOFT_RIGHT); Thread.sleep(500);
        System.out.println("CUR " + PageManager.getInstance().getCurrentPage() + " popup " + MkBookApp.controller.isPopupActive());
        h.key(EmulatorHarness.DOWN); Thread.sleep(500);
        h.key('3'); Thread.sleep(500);
        h.key('1'); Thread.sleep(1000);
        System.out.println("CUR " + PageManager.getInstance().getCurrentPage() + " popup " + MkBookApp.controller.isPopupActive());

    }
}
