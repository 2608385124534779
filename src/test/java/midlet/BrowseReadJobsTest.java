package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import app.book.BookPage;
import app.book.PageManager;
import app.net2.RequestDispatcher;
import app.reader.BookView;
import app.reader2.LinkItem;
import app.reader2.TextPage;
import app.ui2.ButtonBar;
import app.ui2.ScrollIndicator;
import app.ui2.StatusBar;
import app.ui.widget.Widget;
import app.ui3.AppConfig;
import app.ui3.SkinManager;

/** Start, browse and read, run as a user runs them against the stand-in. */
@RunWith(EmulatorHarness.Fresh.class)
public class BrowseReadJobsTest extends ReaderJobs {
    private static final String CHAPTER = "na=Book_Page&bookid=1001&p=";

    @Test
    public void startShowsTheNoticeThenHomeAndTheNextStartResumesTheLastPage() throws Exception {
        assertFalse("the notice waits for a key", MkBookApp.controller.isReady());
        // a notice whose last line follows a blank line is drawn to its end
        AppConfig.networkNotice = "一\n二\n\n三";
        MkBookApp.controller.repaint();
        h.screen();
        int line = AppConfig.smallFontHeight + 2;
        assertEquals(AppConfig.smallFontHeight + 10 + 3 * line, field(field(MkBookApp.controller, "progressView"), "contentHeight"));
        assertNull(page());
        press(EmulatorHarness.SOFT_RIGHT); // 不再提示
        waitForPage("na=One_Page");
        assertEquals("欢迎", page().getTitle());
        assertTrue(texts(page()).contains("进入书城首页"));
        // the skin's title bars span the screen and start from their first colour
        assertEquals(240, SkinManager.bannerImage.getWidth());
        int[] rgb = new int[1];
        SkinManager.buttonBarImage.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0x666666, rgb[0] & 0xFFFFFF);
        // a status bar paints before it is given the time
        Method paint = Widget.class.getDeclaredMethod("paintContent", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(new StatusBar(0, 0, 0, 240, 30), Image.createImage(240, 30).getGraphics());
        tap("立即阅读");
        waitForPage(CHAPTER + "1&lS=0");
        press(EmulatorHarness.RIGHT);
        int top = page().startIndex;
        assertTrue(top > 0);

        // the next start skips the notice and lays the snapshot out from the item read last
        h = h.restart();
        h.waitUntil("last page restored at the item read last", 10000, () -> {
            Object p = call(call(newRun("app.book.PageManager"), "getInstance"), "getCurrentPage");
            return p != null && Boolean.TRUE.equals(call(h.current(), "isReady"))
                    && ("/book30/Auto?" + CHAPTER + "1&lS=0&Mn=5").equals(call(p, "getNodeKey"))
                    && p.getClass().getField("startIndex").getInt(p) == top;
        });
    }

    @Test
    public void browseListsAndBookPagesGoBackAndForwardAndListTheHistory() throws Exception {
        press(EmulatorHarness.FIRE);
        waitForPage("na=One_Page");
        open("进入书城首页", "na=W_Page", "书城首页");
        open("分类", "na=Fenlei_Page", "分类");
        open("文学小说", "na=Fenlei_Page&cid=1", "文学小说");
        // after that tap, a page down and a press on the scroll bar open nothing
        press(EmulatorHarness.RIGHT);
        BookView view = MkBookApp.controller.currentView.textView;
        ScrollIndicator bar = MkBookApp.controller.getIndicator();
        h.waitUntil("scroll bar", 5000, () -> bar.barHeight != 0);
        h.tap(view.x + bar.x + 2, view.y + bar.top + 2);
        assertFalse("nothing opens", AppConfig.pageLoading || RequestDispatcher.current != null);
        assertEquals("文学小说", page().getTitle());
        back("分类");
        open("排行", "na=paihang1_Page", "点击榜"); // the footer links
        back("分类");
        open("导读", "na=Guide_Page", "精品导读");
        open("《灯塔守望者》", "na=B_Page&bookid=1001", "灯塔守望者");
        open("目录", "na=Dir_Page&bookid=1001", "灯塔守望者目录");
        open("第一章 上岛", CHAPTER + "1&", "灯塔守望者");
        // back past the pages the cache has released, and forward again: each is fetched again
        String[] titles = {"灯塔守望者目录", "灯塔守望者", "分类", "书城首页"};
        for (int i = 0; i < titles.length; i++) {
            back(titles[i]);
        }
        String[] keys = {"na=Fenlei_Page", "na=B_Page&bookid=1001", "na=Dir_Page&bookid=1001", CHAPTER + "1&"};
        for (int i = 0; i < keys.length; i++) {
            swipe(-1);
            waitForPage(keys[i]);
        }

        // back and forward step through the pages shown: the book page, the partner page
        open("书页", "na=B_Page&bookid=1001", "灯塔守望者");
        BookPage book = page();
        tap("在伙伴书站阅读");
        waitForPage("viewbook.jsp?bid=1001");
        BookPage partner = page();
        press(EmulatorHarness.SOFT_RIGHT);
        h.waitUntil("back", 10000, () -> page() == book);
        swipe(-1);
        h.waitUntil("forward", 10000, () -> page() == partner);
        // a partner page the cache has released is fetched again as a partner page
        open("第一章 上岛", "readbook.jsp?bid=1001&cid=1&page=1", "灯塔守望者");
        open("书站搜索", "doSearch.jsp", "书站搜索");
        back("灯塔守望者");
        back("灯塔守望者");
        waitForPage("viewbook.jsp?bid=1001");

        // the shortcut keys work on every page, every time: '#' opens the quick search twice
        for (int i = 0; i < 2; i++) {
            press('#');
            h.waitUntil("quick search", 5000, () -> MkBookApp.controller.isPopupActive());
            press(EmulatorHarness.SOFT_RIGHT);
            h.waitUntil("closed", 5000, () -> !MkBookApp.controller.isPopupActive());
        }
        press('3');
        waitForPage("local://showPageLst");
        assertEquals("历史页面", page().getTitle());
        List<String> visited = new ArrayList<String>(); // the rows, the page seen last first
        for (int i = 0; i < page().getItems().size(); i++) {
            Object m = page().getItems().get(i);
            if (m instanceof LinkItem && ((LinkItem) m).url.startsWith("page")) {
                visited.add(((LinkItem) m).text);
            }
        }
        assertEquals(Arrays.asList("书站搜索", "灯塔守望者", "灯塔守望者", "灯塔守望者", "灯塔守望者", "灯塔守望者目录", "灯塔守望者",
                "分类", "书城首页", "欢迎"), visited);
        tap("灯塔守望者", CHAPTER);
        waitForPage(CHAPTER + "1&"); // released by now, and fetched again
    }

    @Test
    public void readingScrollsTurnsPagesAndGoesOnToThePrefetchedNextChapter() throws Exception {
        press(EmulatorHarness.FIRE);
        waitForPage("na=One_Page");
        tap("立即阅读");
        waitForPage(CHAPTER + "1&lS=0");
        BookPage first = page();
        int line = AppConfig.lineHeight + AppConfig.lineGap;
        for (int i = 0; i < 10 && first.scrollPos == 0; i++) {
            press(EmulatorHarness.DOWN); // moves the focus over the links in view, then scrolls
        }
        assertEquals("scrolled a line", line, first.scrollPos);
        press(EmulatorHarness.UP);
        assertEquals(0, first.scrollPos);
        press(EmulatorHarness.RIGHT);
        // the page is shorter than two screens: a page down shows its end
        assertTrue("a page down", first.scrollPos > line && first.scrollPos + AppConfig.textAreaHeight >= first.getTotalHeight());
        press(EmulatorHarness.LEFT);
        assertEquals("a page up", 0, first.scrollPos);

        // at the end of a page the next page of the chapter follows, and from its last page the
        // next chapter is fetched ahead
        for (int i = 0; i < 5 && page() == first; i++) {
            press(EmulatorHarness.RIGHT);
            h.waitUntil("loaded", 10000, () -> !AppConfig.pageLoading);
        }
        waitForPage("funid=4&bookid=1001&p=1&lS=5");
        BookPage last = page();
        String next = "/book30/Auto?" + CHAPTER + "2&lS=0&Mn=5";
        h.waitUntil("next chapter prefetched", 10000, () -> PageManager.getInstance().findPage(null, next) != null);
        BookPage prefetched = PageManager.getInstance().findPage(null, next);
        assertTrue(prefetched.getItems().size() == 0 && prefetched.prefetched);
        // the first download of a run ends with the server's notice, closed here
        h.waitUntil("download notice", 10000, () -> MkBookApp.controller.isPopupActive());
        press(EmulatorHarness.SOFT_RIGHT);

        // the bottom bar's next-page button goes on to the next chapter at the chapter's end
        for (int i = 0; i < 5 && page() == last; i++) {
            tapBottomBar(3);
        }
        waitForPage(CHAPTER + "2&lS=0");
        assertSame(prefetched, page());
        assertTrue(texts(page()).contains("第二章 值班日志"));
        tap("上一章");
        waitForPage(CHAPTER + "1&lS=0");
    }

    // ---- the user's hands

    /** Taps the bottom bar's button at this index (0..4). */
    private void tapBottomBar(int index) throws Exception {
        ButtonBar bar = MkBookApp.controller.menu.buttonBar;
        h.tap(bar.x + index * bar.getWidth() / 5 + bar.getWidth() / 10, bar.y + bar.getHeight() / 2);
    }

    /** Drags a finger across the text, to the left (-1) or to the right (1). */
    private void swipe(int direction) {
        DisplayAccess screen = MIDletBridge.getMIDletAccess(h.midlet()).getDisplayAccess();
        screen.pointerPressed(120 - direction * 100, 150);
        screen.pointerDragged(120, 150);
        screen.pointerReleased(120 + direction * 100, 150);
        h.settle();
    }

    /** The back key, and the page before comes back. */
    private void back(String title) throws Exception {
        press(EmulatorHarness.SOFT_RIGHT);
        h.waitUntil("back to " + title, 10000, () -> title.equals(page().getTitle()) && RequestDispatcher.current == null);
    }

    /** Taps the link and waits for the page it opens. */
    private void open(String link, String key, String title) throws Exception {
        tap(link);
        waitForPage(key);
        assertEquals(title, page().getTitle());
    }

    /** Waits until the page is current, its text typeset and nothing is loading any more. */
    private void waitForPage(String key) throws Exception {
        h.waitUntil(key, 10000, () -> {
            if (!settled(key)) {
                return false;
            }
            BookPage p = page();
            for (int i = 0; i < p.getItems().size(); i++) {
                if (p.getItems().get(i) instanceof TextPage && !((TextPage) p.getItems().get(i)).loaded) {
                    return false;
                }
            }
            return true;
        });
    }

    // ---- the run after restart(): its classes come from another class loader

    private Class<?> newRun(String name) throws Exception {
        return Class.forName(name, true, h.midlet().getClass().getClassLoader());
    }

    private static Object call(Object target, String method) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Method m = c.getMethod(method);
        return m.invoke(target instanceof Class ? null : target);
    }
}
