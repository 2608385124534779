package midlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.book.BookPage;
import app.book.PageManager;
import app.reader2.MenuItem;
import app.reader2.LinkItem;
import app.ui3.ItemList;

@RunWith(EmulatorHarness.Fresh.class)
public class ProbeBRTest {
    private EmulatorHarness h;

    @Before
    public void start() throws Exception {
        h = EmulatorHarness.start("midlet.MkBookApp");
    }

    @After
    public void stop() throws Exception {
        h.stop();
    }

    static BookPage cur() {
        return PageManager.getInstance().getCurrentPage();
    }

    static void dump(String what) {
        BookPage p = cur();
        System.out.println("=== " + what + ": " + (p == null ? null : p.getTitle() + " | " + p.getNodeKey() + " mode=" + p.getMode() + " idx=" + p.currentIndex));
        if (p == null) return;
        ItemList it = p.getItems();
        for (int i = 0; i < it.size(); i++) {
            MenuItem m = (MenuItem) it.get(i);
            System.out.println("  " + i + " t=" + m.itemType + " " + (m instanceof LinkItem ? ((LinkItem) m).text + " -> " + ((LinkItem) m).url : m.getClass().getSimpleName()));
        }
        Object[] s = PageManager.getInstance().getSlots();
        StringBuilder sb = new StringBuilder("  slots cursor=" + PageManager.getInstance().getCursor() + ":");
        for (Object o : s) sb.append(" ").append(o instanceof BookPage ? ((BookPage) o).getTitle() : o instanceof String[] ? "S:" + ((String[]) o)[0] : "null");
        System.out.println(sb);
    }

    void follow(String text) throws Exception {
        BookPage p = cur();
        for (int n = 0; n < 60; n++) {
            MenuItem m = (MenuItem) p.getItems().get(p.currentIndex);
            if (m instanceof LinkItem && ((LinkItem) m).text.equals(text)) {
                h.key(EmulatorHarness.FIRE);
                return;
            }
            int i = p.currentIndex; int sp = p.scrollPos;
            h.key(EmulatorHarness.DOWN);
            h.waitUntil("move", 3000, () -> p.currentIndex != i || p.scrollPos != sp);
        }
        throw new AssertionError("no link " + text);
    }

    void waitKey(String frag) throws Exception {
        h.waitUntil(frag, 10000, () -> cur() != null && cur().getNodeKey().indexOf(frag) >= 0 && !app.ui3.AppConfig.useCompactLayout);
        Thread.sleep(300);
        dump(frag);
    }

    static void tree(BookPage p, String ind) {
        if (p == null) { System.out.println(ind + "null"); return; }
        System.out.println(ind + p.getTitle() + " | " + p.getNodeKey() + " mode=" + p.getMode() + " items=" + p.getItems().size() + (p == PageManager.getInstance().getCurrentPage() ? " <CUR" : ""));
        for (int i = 0; i < p.getChildCount(); i++) tree(p.getChild(i), ind + "  ");
    }

    Object newRun(String cls, String chain) throws Exception {
        Object o = Class.forName(cls, true, h.midlet().getClass().getClassLoader());
        Object target = null; Class<?> c = (Class<?>) o;
        for (String m : chain.split("\\.")) {
            java.lang.reflect.Method mm = c.getMethod(m);
            target = mm.invoke(target);
            if (target == null) return null;
            c = target.getClass();
        }
        return target;
    }

    @Test
    public void probe() throws Exception {
        h.waitUntil("controller", 5000, () -> MkBookApp.controller != null);
        h.key('5');
        h.waitUntil("home", 10000, () -> MkBookApp.controller.isReady() && cur() != null && cur().getItems().size() > 0);
        Thread.sleep(500);
        follow("立即阅读"); waitKey("Book_Page");
        Thread.sleep(500);
        h.key(EmulatorHarness.RIGHT); Thread.sleep(800);
        System.out.println("before idx " + cur().currentIndex + " scroll " + cur().scrollPos + " start " + cur().startIndex);
        h = h.restart();
        h.key('5');
        h.waitUntil("restored", 10000, () -> newRun("app.book.PageManager", "getInstance.getCurrentPage") != null);
        for (int i = 0; i < 30; i++) { Object q = newRun("app.book.PageManager", "getInstance.getCurrentPage"); System.out.println("t" + i + " start " + q.getClass().getField("startIndex").get(q) + " scroll " + q.getClass().getField("scrollPos").get(q) + " ready " + h.current().getClass().getMethod("isReady").invoke(h.current())); Thread.sleep(50); }
        Object p = newRun("app.book.PageManager", "getInstance.getCurrentPage");
        System.out.println("restored " + newRun("app.book.PageManager", "getInstance.getCurrentPage.getNodeKey") + " scroll " + p.getClass().getField("scrollPos").get(p) + " start " + p.getClass().getField("startIndex").get(p) + " idx " + p.getClass().getField("currentIndex").get(p));
        javax.imageio.ImageIO.write(h.screen(), "png", new java.io.File("/tmp/br_restored2.png"));
    }
}
