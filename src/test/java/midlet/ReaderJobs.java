package midlet;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import app.book.BookPage;
import app.book.PageManager;
import app.net2.RequestDispatcher;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.TextBlock;
import app.text.Typesetter;
import app.ui3.AppConfig;

/**
 * What the reader's job tests share: the MIDlet started against the stand-in up to its first-run
 * notice, the user's key presses and taps, and what the page shows.
 */
public abstract class ReaderJobs {
    protected EmulatorHarness h;

    @Before
    public void startToTheNotice() throws Exception {
        h = EmulatorHarness.start("midlet.MkBookApp");
        h.waitUntil("first-run notice", 10000, () -> h.current() == MkBookApp.controller);
    }

    @After
    public void stopTheRun() throws Exception {
        h.stop();
    }

    /**
     * Exits, starts again on the same record stores (with a new stand-in server when newServer) and
     * goes on with this step of the test (a method of its class) in the new run's classes.
     */
    protected void afterRestart(boolean newServer, String step, Object... args) throws Throwable {
        h = h.restart(newServer);
        Class<?> c = Class.forName(getClass().getName(), true, h.midlet().getClass().getClassLoader());
        Object again = c.newInstance();
        Field run = c.getSuperclass().getDeclaredField("h");
        run.setAccessible(true);
        run.set(again, h);
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(step)) {
                m.setAccessible(true);
                try {
                    m.invoke(again, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
    }

    /** Presses a key and waits until the reader's frame loop took it. */
    protected void press(int key) throws Exception {
        h.key(key);
        h.waitUntil("key taken", 5000, () -> !MkBookApp.controller.isKeyPending());
    }

    /** Taps the link with this text, once the page has laid it out on the screen. */
    protected void tap(String text) throws Exception {
        tap(text, "");
    }

    /** Taps the link with this text and a URL holding urlPart, scrolled into view. */
    protected void tap(String text, String urlPart) throws Exception {
        BookPage p = page();
        LinkItem link = null;
        for (int i = 0; link == null && i < p.getItems().size(); i++) {
            Object m = p.getItems().get(i);
            if (m instanceof LinkItem && text.equals(((LinkItem) m).text) && ((LinkItem) m).url.indexOf(urlPart) != -1) {
                link = (LinkItem) m;
            }
        }
        if (link == null) {
            throw new AssertionError("no link " + text + " on " + p.getNodeKey() + ": " + texts(p));
        }
        final MenuItem item = link;
        h.waitUntil("laid out: " + text, 5000, () -> item.x != -1 && item.width > 0);
        while (item.y + AppConfig.lineHeight > p.scrollPos + AppConfig.textAreaHeight) {
            int at = p.scrollPos;
            press(EmulatorHarness.RIGHT);
            assertTrue("scrolls to " + text, p.scrollPos > at);
        }
        int top = AppConfig.layoutMode == 0 ? AppConfig.textTop : 0;
        h.tap(item.x + item.width / 2, item.y - p.scrollPos + top + 4);
    }

    protected static BookPage page() {
        return PageManager.getInstance().getCurrentPage();
    }

    /** Whether the page with this key is current and has items, and nothing loads or typesets any more. */
    protected static boolean settled(String key) throws Exception {
        BookPage p = page();
        return p != null && p.getNodeKey().indexOf(key) != -1 && p.getItems().size() > 0
                && !AppConfig.pageLoading && RequestDispatcher.current == null
                && !((Typesetter) field(MkBookApp.controller, "renderer")).isTypesetting();
    }

    /** The texts of the page's items (links by caption), spacers left out. */
    protected static List<String> texts(BookPage page) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < page.getItems().size(); i++) {
            Object m = page.getItems().get(i);
            if (m instanceof TextBlock) {
                texts.add(((TextBlock) m).text);
            }
        }
        return texts;
    }

    /** A field's value, declared in the object's class or a superclass, whatever its access. */
    protected static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
