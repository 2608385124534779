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
import app.net2.RequestDispatcher;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.TextBlock;
import app.ui3.AppConfig;

@RunWith(EmulatorHarness.Fresh.class)
public class AccountJobsTest {
    private EmulatorHarness h;

    @Before
    public void start() throws Exception {
        h = EmulatorHarness.start("midlet.MkBookApp");
        h.waitUntil("first-run notice", 10000, () -> h.current() == MkBookApp.controller);
        press(EmulatorHarness.FIRE);
        waitForPage("na=One_Page");
        tap("进入书城首页");
        waitForPage("na=W_Page");
    }

    @After
    public void stop() throws Exception {
        h.stop();
    }

    @Test
    public void probe() throws Exception {
        tap("《灯塔守望者》");
        waitForPage("na=B_Page&bookid=1001");
        dump("book");
        state();
        h.key('*');
        h.waitUntil("popup", 5000, () -> MkBookApp.controller.isPopupActive());
        dumpPopup();
        press(EmulatorHarness.SOFT_LEFT);
        Thread.sleep(500);
        dumpPopup();
        press(EmulatorHarness.SOFT_RIGHT);
        h.key('*');
        h.waitUntil("popup", 5000, () -> MkBookApp.controller.isPopupActive());
        popupType("cont", "好书");
        press(EmulatorHarness.SOFT_LEFT);
        Thread.sleep(1500);
        dumpPopup();
        state();
        press(EmulatorHarness.SOFT_RIGHT);
        Thread.sleep(500);
        state();
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.FIRE);
        Thread.sleep(1500);
        dump("after down fire");
        state();
        press(EmulatorHarness.SOFT_RIGHT);
        Thread.sleep(1500);
        dump("after back");
        state();
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/acc/a2.png"));
    }

    void state() throws Exception {
        PageManager m = PageManager.getInstance();
        System.out.println("STATE enabled=" + m.isEnabled() + " history=" + m.getHistory().size() + " cur=" + field(m, "currentPage"));
    }

    void popupType(String tip, String text) throws Exception {
        Object popup = field(MkBookApp.controller, "popup");
        app.ui3.ItemList l = (app.ui3.ItemList) field(popup, "items");
        for (int n = 0; n < 10; n++) {
            int f = (Integer) field(popup, "focus");
            Object m = f < 0 ? null : l.get(f);
            if (m instanceof app.reader2.InputField && tip.equals(((app.reader2.InputField) m).tip)) {
                press(EmulatorHarness.FIRE);
                h.waitUntil("input form", 5000, () -> h.current() instanceof Form);
                ((TextField) ((Form) h.current()).get(0)).setString(text);
                h.command("确认");
                h.waitUntil("back", 5000, () -> h.current() == MkBookApp.controller);
                return;
            }
            press(EmulatorHarness.DOWN);
        }
        throw new AssertionError("no popup input " + tip);
    }

    String code() throws Exception {
        Object server = field(h, "server");
        Object state = field(server, "state");
        return (String) ((java.util.Map<?, ?>) field(state, "codes")).get("0");
    }

    void focusOn(String textOrTip) throws Exception {
        for (int n = 0; n < 60; n++) {
            BookPage p = page();
            MenuItem m = (MenuItem) p.getItems().get(p.currentIndex);
            if (m instanceof LinkItem && textOrTip.equals(((LinkItem) m).text)
                    || m instanceof app.reader2.InputField && textOrTip.equals(((app.reader2.InputField) m).tip)) {
                return;
            }
            press(EmulatorHarness.DOWN);
        }
        throw new AssertionError("no item " + textOrTip);
    }

    void type(String tip, String text) throws Exception {
        focusOn(tip);
        press(EmulatorHarness.FIRE);
        h.waitUntil("input form", 5000, () -> h.current() instanceof Form);
        ((TextField) ((Form) h.current()).get(0)).setString(text);
        h.command("确认");
        h.waitUntil("back", 5000, () -> h.current() == MkBookApp.controller);
    }

    void dump(String what) {
        BookPage p = page();
        System.out.println("=== " + what + ": " + (p == null ? null : p.getTitle() + " | " + p.getNodeKey() + " mode=" + p.getMode() + " idx=" + p.currentIndex));
        if (p == null) return;
        for (int i = 0; i < p.getItems().size(); i++) {
            MenuItem m = (MenuItem) p.getItems().get(i);
            System.out.println("  " + i + " t=" + m.itemType + " " + m.getClass().getSimpleName() + " "
                + (m instanceof LinkItem ? ((LinkItem) m).text + " -> " + ((LinkItem) m).url : m instanceof TextBlock ? ((TextBlock) m).text : "")
                + (m instanceof app.reader2.InputField ? " tip=" + ((app.reader2.InputField) m).tip + " value=" + ((app.reader2.InputField) m).value : ""));
        }
        System.out.println("  userName=" + AppConfig.userName + " lastQuery=" + AppConfig.lastQuery + " lastError=" + AppConfig.lastError + " current=" + h.current());
    }

    void dumpPopup() throws Exception {
        Object popup = field(MkBookApp.controller, "popup");
        System.out.println("POPUP active=" + MkBookApp.controller.isPopupActive() + " focus=" + field(popup, "focus") + " target=" + field(popup, "target"));
        Object items = field(popup, "items");
        if (items == null) return;
        app.ui3.ItemList l = (app.ui3.ItemList) items;
        for (int i = 0; i < l.size(); i++) {
            Object m = l.get(i);
            System.out.println("  " + i + " " + m.getClass().getSimpleName() + " " + (m instanceof TextBlock ? ((TextBlock) m).text : "")
                    + (m instanceof app.reader2.InputField ? " tip=" + ((app.reader2.InputField) m).tip + " value=" + ((app.reader2.InputField) m).value : ""));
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

    private void press(int key) throws Exception {
        h.key(key);
        h.waitUntil("key taken", 5000, () -> !MkBookApp.controller.isSelectionMode());
    }

    private void tap(String text) throws Exception {
        BookPage p = page();
        LinkItem link = null;
        for (int i = 0; link == null && i < p.getItems().size(); i++) {
            Object m = p.getItems().get(i);
            if (m instanceof LinkItem && text.equals(((LinkItem) m).text)) {
                link = (LinkItem) m;
            }
        }
        if (link == null) {
            throw new AssertionError("no link " + text + " on " + p.getNodeKey() + ": " + texts(p));
        }
        final MenuItem item = link;
        h.waitUntil("laid out: " + text, 5000, () -> item.startIndex != -1 && item.cursorIndex > 0);
        while (item.endIndex + AppConfig.viewTop > p.scrollPos + AppConfig.viewWidth) {
            int at = p.scrollPos;
            press(EmulatorHarness.RIGHT);
            assertTrue("scrolls to " + text, p.scrollPos > at);
        }
        int top = AppConfig.layoutMode == 0 ? AppConfig.savedLeftMargin : 0;
        h.tap(item.startIndex + item.cursorIndex / 2, item.endIndex - p.scrollPos + top + 4);
    }

    private void waitForPage(String key) throws Exception {
        h.waitUntil(key, 10000, () -> {
            BookPage p = page();
            return p != null && p.getNodeKey().indexOf(key) != -1 && p.getItems().size() > 0
                    && !AppConfig.useCompactLayout && RequestDispatcher.current == null;
        });
    }

    private static BookPage page() {
        return PageManager.getInstance().getCurrentPage();
    }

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
