package midlet;

import java.lang.reflect.Field;
import java.util.List;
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
    }

    @After
    public void stop() throws Exception {
        h.stop();
    }

    @Test
    public void probe12b() throws Exception {
        press(EmulatorHarness.FIRE);
        waitForPage("na=One_Page");
        follow("进入书城首页");
        waitForPage("na=W_Page");
        follow("更多");
        waitForPage("na=More_Page");
        pm("before");
        follow("检查更新");
        pm("after tap");
        Thread.sleep(1500);
        pm("after msg");
        dumpPopup();
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/sd/msg0.png"));
        press(EmulatorHarness.SOFT_RIGHT);
        Thread.sleep(500);
        pm("closed");
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.FIRE);
        Thread.sleep(500);
        pm("keys");
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/sd/msg.png"));
    }

    void pm(String w) throws Exception {
        PageManager m = PageManager.getInstance();
        Object cur = field(m, "currentPage");
        System.out.println("PM " + w + " enabled=" + m.isEnabled() + " hist=" + m.getHistory().size() + " cur=" + (cur == null ? null : ((BookPage) cur).getNodeKey()) + " pending=" + (m.getPendingPage() == null ? null : m.getPendingPage().getNodeKey()));
    }

    void openIcon(int index) throws Exception {
        h.tap(120, 320 - AppConfig.topMargin / 2);
        h.waitUntil("menu", 5000, () -> MkBookApp.controller.menu.viewState == 2);
        int[][] cells = (int[][]) field(MkBookApp.controller.menu.menuBar, "cellPositions");
        h.tap(cells[index][0] + 10, cells[index][1] + 10);
    }

    void dump() {
        BookPage p = PageManager.getInstance().getCurrentPage();
        System.out.println("PAGE " + p.getNodeKey() + " " + p.getTitle() + " mode=" + p.getMode());
        for (int i = 0; i < p.getItems().size(); i++) {
            Object m = p.getItems().get(i);
            System.out.println("  " + i + " " + m.getClass().getSimpleName() + " " + (m instanceof app.reader2.TextBlock ? ((app.reader2.TextBlock) m).text : "") + (m instanceof app.reader2.LinkItem ? " -> " + ((app.reader2.LinkItem) m).url : ""));
        }
    }

    void dumpPopup() throws Exception {
        Object popup = field(MkBookApp.controller, "popup");
        System.out.println("POPUP active=" + MkBookApp.controller.isPopupActive() + " focus=" + field(popup, "focus") + " keys=" + java.util.Arrays.toString((String[]) field(popup, "keyLabels")) + java.util.Arrays.toString((byte[]) field(popup, "keyCodes")) + " target=" + field(popup, "target"));
        Object items = field(popup, "items");
        if (items == null) return;
        app.ui3.ItemList l = (app.ui3.ItemList) items;
        for (int i = 0; i < l.size(); i++) {
            Object m = l.get(i);
            System.out.println("  " + i + " " + m.getClass().getSimpleName() + " " + (m instanceof app.reader2.TextBlock ? ((app.reader2.TextBlock) m).text : "") + (m instanceof app.reader2.LinkItem ? " -> " + ((app.reader2.LinkItem) m).url : ""));
        }
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    void follow(String text) throws Exception {
        for (int n = 0; n < 80; n++) {
            BookPage p = PageManager.getInstance().getCurrentPage();
            Object m = p.getItems().get(p.currentIndex);
            if (m instanceof app.reader2.LinkItem && text.equals(((app.reader2.LinkItem) m).text)) {
                press(EmulatorHarness.FIRE);
                return;
            }
            System.out.println("at " + p.currentIndex + " " + m.getClass().getSimpleName() + " scroll=" + p.scrollPos);
            press(EmulatorHarness.DOWN);
        }
        throw new AssertionError("no link " + text);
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
                    && !AppConfig.useCompactLayout
                    && !((app.text.Typesetter) field(MkBookApp.controller, "renderer")).isTypesetting();
        });
    }
}
