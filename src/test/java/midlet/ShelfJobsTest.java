package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.book.BookPage;
import app.book.PageManager;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.TextBlock;
import app.text.Typesetter;
import app.ui3.AppConfig;

/** Issue 10 jobs 4-7: search, bookshelf, bookmarks and recent reads. */
@RunWith(EmulatorHarness.Fresh.class)
public class ShelfJobsTest {
    private EmulatorHarness h;

    @Before
    public void start() throws Exception {
        h = EmulatorHarness.start("midlet.MkBookApp");
        h.waitUntil("first-run notice", 10000, () -> h.current() == MkBookApp.controller);
        press(EmulatorHarness.SOFT_LEFT);
        waitForPage("na=One_Page");
    }

    @After
    public void stop() throws Exception {
        h.stop();
    }

    @Test
    public void probeSearch() throws Exception {
        h.key('#');
        h.waitUntil("popup", 5000, () -> MkBookApp.controller.isPopupActive());
        dumpPopup();
        press(EmulatorHarness.FIRE);
        h.waitUntil("input form", 5000, () -> h.current() instanceof Form);
        ((TextField) ((Form) h.current()).get(0)).setString("林");
        h.command("确认");
        h.waitUntil("back", 5000, () -> h.current() == MkBookApp.controller);
        dumpPopup();
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.FIRE);
        dumpPopup();
        press(EmulatorHarness.SOFT_LEFT);
        Thread.sleep(3000);
        BookPage p = PageManager.getInstance().getCurrentPage();
        System.out.println("PAGE " + p.getNodeKey() + " " + p.getTitle() + " " + texts(p));
        dumpPopup();
    }


    @Test
    public void probeMarks() throws Exception {
        follow("《灯塔守望者》");
        waitForPage("na=B_Page");
        follow("立即阅读");
        waitForPage("na=Book_Page");
        pos("CH");
        press(EmulatorHarness.RIGHT); Thread.sleep(500);
        pos("R1");
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/sj/r1.png"));
        press(EmulatorHarness.DOWN); Thread.sleep(300);
        pos("D1");
        press(EmulatorHarness.DOWN); Thread.sleep(300);
        pos("D2");
        h.key('9');
        h.waitUntil("input form", 5000, () -> h.current() instanceof Form);
        ((TextField) ((Form) h.current()).get(0)).setString("mark one");
        h.command("确认");
        h.waitUntil("back", 5000, () -> h.current() == MkBookApp.controller);
        press(EmulatorHarness.SOFT_RIGHT);
        System.out.println("MARKS " + java.util.Arrays.deepToString(app.store2.BackgroundTasks.getInstance().getBookmarks()));
        press(EmulatorHarness.SOFT_LEFT);
        press(EmulatorHarness.FIRE);
        waitForPage("W_Page");
        openIcon(3);
        waitForPage("showBookMark");
        follow("mark one");
        dumpPopup();
        press(EmulatorHarness.FIRE);
        waitForPage("Book_Page");
        Thread.sleep(500);
        pos("OPENED");
        Thread.sleep(1000);
        pos("OPENED2");
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/sj/opened.png"));
        openIcon(3);
        waitForPage("showBookMark");
        follow("mark one");
        press(EmulatorHarness.DOWN);
        dumpPopup();
        press(EmulatorHarness.FIRE);
        h.waitUntil("input form", 5000, () -> h.current() instanceof Form);
        System.out.println("EDIT " + ((TextField) ((Form) h.current()).get(0)).getString());
        ((TextField) ((Form) h.current()).get(0)).setString("renamed");
        h.command("确认");
        h.waitUntil("back", 5000, () -> h.current() == MkBookApp.controller);
        Thread.sleep(500);
        System.out.println("MARKS " + java.util.Arrays.deepToString(app.store2.BackgroundTasks.getInstance().getBookmarks()) + " " + texts(PageManager.getInstance().getCurrentPage()));
        follow("renamed");
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.DOWN);
        dumpPopup();
        press(EmulatorHarness.FIRE);
        Thread.sleep(500);
        dumpPopup();
        System.out.println("MARKS " + java.util.Arrays.deepToString(app.store2.BackgroundTasks.getInstance().getBookmarks()) + " " + texts(PageManager.getInstance().getCurrentPage()));
        h.key('1');
        waitForPage("showLastRead");
        System.out.println("RECENT " + java.util.Arrays.deepToString(app.store2.BackgroundTasks.getInstance().getRecentBookmarks()) + " " + texts(PageManager.getInstance().getCurrentPage()));
        follow("灯塔守望者");
        dumpPopup();
        press(EmulatorHarness.FIRE);
        waitForPage("Book_Page");
        pos("RECENT-OPENED");
        openIcon(1);
        Thread.sleep(1500);
        { BookPage q = PageManager.getInstance().getCurrentPage(); System.out.println("AFTER " + q.getNodeKey() + " cur=" + q.currentIndex + " " + texts(q) + " state " + field(field(MkBookApp.controller, "menu"), "viewState") + " typesetting " + ((Typesetter) field(MkBookApp.controller, "renderer")).isTypesetting() + " compact " + AppConfig.useCompactLayout); }
        waitForPage("showLastRead");
        follow("灯塔守望者");
        press(EmulatorHarness.DOWN);
        dumpPopup();
        press(EmulatorHarness.FIRE);
        Thread.sleep(500);
        System.out.println("RECENT " + java.util.Arrays.deepToString(app.store2.BackgroundTasks.getInstance().getRecentBookmarks()) + " " + texts(PageManager.getInstance().getCurrentPage()));
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/sj/opened.png"));
    }

    private void pos(String what) throws Exception {
        BookPage p = PageManager.getInstance().getCurrentPage();
        Object it = p.getItems().get(p.startIndex);
        System.out.println(what + " " + p.getNodeKey() + " cur=" + p.currentIndex + " start=" + p.startIndex + " scroll=" + p.scrollPos
                + (it instanceof app.reader2.TextPage ? " fv=" + ((app.reader2.TextPage) it).firstVisible + " off=" + ((app.reader2.TextPage) it).lineRanges[((app.reader2.TextPage) it).firstVisible][0] : " " + it.getClass().getSimpleName()));
    }

    @Test
    public void probeBag() throws Exception {
        Object server = field(h, "server");
        Object state = field(server, "state");
        java.lang.reflect.Method reg = state.getClass().getDeclaredMethod("register", String.class);
        reg.setAccessible(true);
        Object user = reg.invoke(state, "pass1234");
        String number = (String) field(user, "number");
        System.out.println("USER " + number);
        openIcon(2);
        Thread.sleep(500);
        dumpPopup();
        press(EmulatorHarness.FIRE);
        Thread.sleep(300);
        dumpPopup();
    }

    /** Opens the icon menu from the middle button of the bottom bar and fires the icon at index. */
    private void openIcon(int index) throws Exception {
        Object icons = field(field(MkBookApp.controller, "menu"), "menuBar");
        press(EmulatorHarness.SOFT_LEFT);
        press(EmulatorHarness.RIGHT);
        press(EmulatorHarness.RIGHT);
        press(EmulatorHarness.FIRE);
        int[][] cells = (int[][]) field(icons, "cellPositions");
        for (int n = 0; n < 20; n++) {
            int at = (Integer) field(icons, "selectedIndex");
            if (at == index) {
                press(EmulatorHarness.FIRE);
                return;
            }
            int[] from = cells[at], to = cells[index];
            press(to[1] < from[1] ? EmulatorHarness.UP : to[1] > from[1] ? EmulatorHarness.DOWN
                    : to[0] < from[0] ? EmulatorHarness.LEFT : EmulatorHarness.RIGHT);
        }
        throw new AssertionError("icon " + index + " not reached");
    }

    private void dumpPopup() throws Exception {
        Object popup = field(MkBookApp.controller, "popup");
        System.out.println("POPUP active=" + MkBookApp.controller.isPopupActive() + " focus=" + field(popup, "focus"));
        Object items = field(popup, "items");
        if (items == null) return;
        app.ui3.ItemList l = (app.ui3.ItemList) items;
        for (int i = 0; i < l.size(); i++) {
            Object m = l.get(i);
            System.out.println("  " + i + " " + m.getClass().getSimpleName() + " " + (m instanceof TextBlock ? ((TextBlock) m).text : "")
                    + (m instanceof app.reader2.InputField ? " value=" + ((app.reader2.InputField) m).value : "")
                    + (m instanceof app.reader2.SelectListItem ? " sel=" + ((app.reader2.SelectListItem) m).selectedIndex + " nav=" + app.reader2.SelectListItem.navIndex : ""));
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

    /** Presses a key and waits until the reader's frame loop took it. */
    private void press(int key) throws Exception {
        h.key(key);
        h.waitUntil("key taken", 5000, () -> !MkBookApp.controller.isSelectionMode());
    }

    /** Waits until the page is current and laid out, its focus on a link. */
    private void waitForPage(String key) throws Exception {
        for (int settled = 0; settled < 2; settled++) {
            h.waitUntil(key, 10000, () -> {
                BookPage p = PageManager.getInstance().getCurrentPage();
                return p != null && p.getNodeKey().indexOf(key) != -1 && p.getItems().size() > 0
                        && !AppConfig.useCompactLayout && !MkBookApp.controller.isSelectionMode()
                        && !((Typesetter) field(MkBookApp.controller, "renderer")).isTypesetting()
                        && focusable((MenuItem) p.getItems().get(p.currentIndex));
            });
            Thread.sleep(150);
        }
    }

    private static boolean focusable(MenuItem m) {
        return m.isInteractive() || m.hasUrl() || m.itemType == 9;
    }

    /** Moves the focus down to the link with this text and opens it. */
    private void follow(String text) throws Exception {
        for (int n = 0; n < 60; n++) {
            BookPage p = PageManager.getInstance().getCurrentPage();
            MenuItem m = (MenuItem) p.getItems().get(p.currentIndex);
            if (m instanceof LinkItem && text.equals(((LinkItem) m).text)) {
                press(EmulatorHarness.FIRE);
                return;
            }
            press(EmulatorHarness.DOWN);
            
        }
        BookPage p = PageManager.getInstance().getCurrentPage();
        throw new AssertionError("no link " + text + " on " + p.getNodeKey() + " at " + p.currentIndex + " " + texts(p));
    }

    /** The texts of the page's items (links by caption), spacers left out. */
    private static List<String> texts(BookPage page) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < page.getItems().size(); i++) {
            Object m = page.getItems().get(i);
            if (m instanceof TextBlock) {
                texts.add(((TextBlock) m).text);
            }
        }
        return texts;
    }
}
