package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.book.BookPage;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.TextBlock;
import app.store2.BackgroundTasks;
import app.text.Typesetter;
import app.ui2.ReaderPanel;
import app.ui3.AppConfig;
import app.ui3.ItemList;

/** Search, bookshelf, bookmarks and recent reads. */
@RunWith(EmulatorHarness.Fresh.class)
public class ShelfJobsTest extends ReaderJobs {
    @Before
    public void toTheStartPage() throws Exception {
        h.waitUntil("notice", 10000, () -> MkBookApp.controller != null && h.current() == MkBookApp.controller);
        press(EmulatorHarness.SOFT_LEFT);
        waitForPage("na=One_Page");
    }

    /** The search popup on '#', by title with a second result page, then by author. */
    @Test
    public void searchByTitleAndByAuthorWithResultPaging() throws Exception {
        search("小镇旧事", false);
        waitForPage("na=search_result");
        List<String> shown = texts(page());
        assertTrue(shown.toString(), shown.contains("书名含“小镇旧事”的书：共11本") && shown.contains("第1/2页"));
        assertTrue(shown.contains("《小镇旧事·石桥》") && !shown.contains("《小镇旧事·灯笼》"));

        follow("下一页");
        waitForPage("pn=2");
        shown = texts(page());
        assertTrue(shown.toString(), shown.contains("第2/2页") && shown.contains("《小镇旧事·灯笼》"));

        search("林远舟", true);
        h.waitUntil("author results", 10000, () -> texts(page()).contains("作者含“林远舟”的书：共1本"));
        waitForPage("na=search_result");
        assertTrue(texts(page()).contains("《灯塔守望者》"));
    }

    /** Submitting the search popup with no keyword gets the reader's own message; the page stays. */
    @Test
    public void emptySearchGetsTheReadersMessage() throws Exception {
        h.key('#');
        h.waitUntil("search popup", 5000, () -> MkBookApp.controller.isPopupActive());
        press(EmulatorHarness.SOFT_LEFT);
        h.waitUntil("message", 5000, () -> popupTexts().contains("内容不能为空，请重新输入！"));
        press(EmulatorHarness.SOFT_RIGHT);
        assertTrue(page().getNodeKey().indexOf("na=One_Page") != -1);
    }

    /** The bookshelf from the icon menu (login first), add by command 8 and by the book menu, delete. */
    @Test
    public void bookshelfListAddAndDelete() throws Exception {
        Object state = field(field(h, "server"), "state");
        Method register = state.getClass().getDeclaredMethod("register", String.class);
        register.setAccessible(true);
        Object user = register.invoke(state, "pw1234");
        String number = (String) field(user, "number");

        openIcon(2);
        h.waitUntil("login first", 10000, () -> popupTexts().contains("请先登录，登录后才能使用书包。"));
        press(EmulatorHarness.SOFT_RIGHT);
        follow("登录");
        h.waitUntil("login form", 5000, () -> popupTexts().contains("<<注册>>"));
        press(EmulatorHarness.DOWN);
        type(number);
        press(EmulatorHarness.DOWN);
        type("pw1234");
        press(EmulatorHarness.SOFT_LEFT);
        h.waitUntil("signed in", 10000, () -> popupTexts().contains("登录成功！§书友号：" + number));
        press(EmulatorHarness.SOFT_RIGHT);
        openIcon(2);
        waitForPage("na=Bag_Page");
        assertTrue(texts(page()).contains("书友" + number + "的书包（共0本）"));

        // command 8 of the bottom bar's listener on a book's page
        home();
        follow("《灯塔守望者》");
        waitForPage("na=B_Page");
        final ReaderPanel panel = (ReaderPanel) field(MkBookApp.controller, "menu");
        h.display().callSerially(() -> panel.onPoint(8, 0));
        h.waitUntil("added", 10000, () -> popupTexts().contains("《灯塔守望者》已加入书包，书包里共有1本书。"));
        press(EmulatorHarness.SOFT_RIGHT);
        waitForPage("na=Bag_Page");
        assertTrue(texts(page()).contains("《灯塔守望者》"));

        // key 5 on a book link opens the book menu; its third entry adds the book
        home();
        focusLink("《青石巷的猫》");
        h.key('5');
        h.waitUntil("book menu", 5000, () -> popupTexts().contains("加入书包"));
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.SOFT_LEFT);
        h.waitUntil("added", 10000, () -> popupTexts().contains("《青石巷的猫》已加入书包，书包里共有2本书。"));
        press(EmulatorHarness.SOFT_RIGHT);
        waitForPage("na=Bag_Page");
        assertTrue(texts(page()).contains("书友" + number + "的书包（共2本）"));

        follow("删除");
        h.waitUntil("deleted", 10000, () -> popupTexts().contains("已将《灯塔守望者》移出书包，书包里还有1本书。"));
        press(EmulatorHarness.SOFT_RIGHT);
        waitForPage("na=Bag_Page");
        List<String> shown = texts(page());
        assertTrue(shown.toString(), shown.contains("《青石巷的猫》") && !shown.contains("《灯塔守望者》"));
        Method bag = state.getClass().getDeclaredMethod("bagOf", user.getClass());
        bag.setAccessible(true);
        assertEquals(Arrays.asList(1003), bag.invoke(state, user));
    }

    /** Bookmarks added on key 9 and from the icon menu, listed, opened, renamed, deleted. */
    @Test
    public void bookmarksAddListOpenRenameDelete() throws Throwable {
        follow("《灯塔守望者》");
        waitForPage("na=B_Page");
        follow("立即阅读");
        waitForPage("na=Book_Page");
        press(EmulatorHarness.RIGHT);
        waitForPage("na=Book_Page");
        BookPage chapter = page();
        int item = chapter.startIndex;
        assertTrue(item > 0);

        h.key('9');
        bookmarkForm("灯塔守望者 第1章", "灯塔一");
        openIcon(4);
        bookmarkForm("灯塔守望者 第1章", "灯塔二");
        String[][] marks = BackgroundTasks.getInstance().getBookmarks();
        assertEquals(Arrays.asList("灯塔一", chapter.getNodeKey(), "" + item), Arrays.asList(marks[0]).subList(0, 3));
        home();
        afterRestart(false, "bookmarksOpenRenameDelete", chapter.getNodeKey(), item);
    }

    /** The bookmarks of the run before: the first fetched anew, the second then from the cache. */
    private void bookmarksOpenRenameDelete(String chapter, int item) throws Exception {
        toTheStartPage();
        openIcon(3);
        waitForPage("local://showBookMark");
        assertTrue(texts(page()).containsAll(Arrays.asList("灯塔一", "灯塔二")));
        rowMenu("灯塔一", 0);
        waitForPage("na=Book_Page");
        assertEquals(chapter, page().getNodeKey());
        assertEquals(item, page().startIndex);
        home();
        openIcon(3);
        waitForPage("local://showBookMark");
        rowMenu("灯塔二", 0);
        waitForPage("na=Book_Page");
        assertEquals(chapter, page().getNodeKey());
        assertEquals(item, page().startIndex);

        openIcon(3);
        waitForPage("local://showBookMark");
        rowMenu("灯塔二", 1);
        h.waitUntil("edit form", 5000, () -> h.current() instanceof Form);
        assertEquals("灯塔二", field().getString());
        field().setString("改过的名字");
        h.command("确认");
        h.waitUntil("list", 5000, () -> texts(page()).contains("改过的名字"));
        assertEquals("改过的名字", BackgroundTasks.getInstance().getBookmarks()[1][0]);

        rowMenu("灯塔一", 2);
        h.waitUntil("deleted", 5000, () -> !texts(page()).contains("灯塔一"));
        assertEquals(1, BackgroundTasks.getInstance().getBookmarks().length);
        assertTrue(texts(page()).contains("改过的名字"));
    }

    /** The recent reads on key 1 and from the icon menu, opened and deleted. */
    @Test
    public void recentReadsListOpenDelete() throws Throwable {
        follow("《灯塔守望者》");
        waitForPage("na=B_Page");
        follow("立即阅读");
        waitForPage("na=Book_Page");
        String chapter = page().getNodeKey();
        // the answer to the chapter's error report is no chapter: the book stays in the recent reads
        tap("报错");
        h.waitUntil("error report form", 5000, () -> MkBookApp.controller.isPopupActive());
        press(EmulatorHarness.SOFT_LEFT);
        waitForPage("na=UserSuggest");
        assertTrue(texts(page()).toString(), texts(page()).get(0).startsWith("感谢您的报错！《灯塔守望者》第1章"));
        home();
        afterRestart(false, "recentReadsOpenDelete", chapter);
    }

    private void recentReadsOpenDelete(String chapter) throws Exception {
        toTheStartPage();
        h.key('1');
        waitForPage("local://showLastRead");
        assertTrue(texts(page()).contains("灯塔守望者"));
        rowMenu("灯塔守望者", 0);
        waitForPage("na=Book_Page");
        assertEquals(chapter, page().getNodeKey());

        openIcon(1);
        waitForPage("local://showLastRead");
        rowMenu("灯塔守望者", 1);
        h.waitUntil("deleted", 5000, () -> texts(page()).contains("最近阅读列表为空"));
        assertNull(BackgroundTasks.getInstance().getRecentBookmarks());
    }

    // ---------------------------------------------------------------- the user's steps

    /** '#' opens the search popup: keyword, then title or author, then the left soft key. */
    private void search(String keyword, boolean byAuthor) throws Exception {
        h.key('#');
        h.waitUntil("search popup", 5000, () -> popupTexts().contains("快速搜书"));
        type(keyword);
        if (byAuthor) {
            press(EmulatorHarness.DOWN);
            press(EmulatorHarness.DOWN);
            press(EmulatorHarness.FIRE);
        }
        press(EmulatorHarness.SOFT_LEFT);
    }

    /** The add-bookmark form: checks the proposed name, names the mark, closes the confirmation. */
    private void bookmarkForm(String proposed, String name) throws Exception {
        h.waitUntil("bookmark form", 5000, () -> h.current() instanceof Form);
        assertEquals(proposed, field().getString());
        field().setString(name);
        h.command("确认");
        h.waitUntil("added", 5000, () -> popupTexts().contains("您已经成功添加书签! (看书过程中按9键可快速添加书签)。"));
        press(EmulatorHarness.SOFT_RIGHT);
    }

    /** Fire on a row of a local list opens its menu; entry is taken from the top of the menu. */
    private void rowMenu(String row, int entry) throws Exception {
        follow(row);
        h.waitUntil("row menu", 5000, () -> popupTexts().contains("删  除"));
        for (int i = 0; i < entry; i++) {
            press(EmulatorHarness.DOWN);
        }
        press(EmulatorHarness.FIRE);
    }

    /** The home button: the left soft key gives the bottom bar the keys at its first button. */
    private void home() throws Exception {
        press(EmulatorHarness.SOFT_LEFT);
        press(EmulatorHarness.FIRE);
        waitForPage("na=W_Page");
    }

    /** The middle button of the bottom bar opens the icon menu; the keys move to the icon at index. */
    private void openIcon(int index) throws Exception {
        Object icons = field(field(MkBookApp.controller, "menu"), "iconMenu");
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
            int[] from = cells[at];
            int[] to = cells[index];
            press(to[1] < from[1] ? EmulatorHarness.UP : to[1] > from[1] ? EmulatorHarness.DOWN
                    : to[0] < from[0] ? EmulatorHarness.LEFT : EmulatorHarness.RIGHT);
        }
        throw new AssertionError("icon " + index + " not reached");
    }

    /** Fire on the focused popup input opens its editor form; the text goes in with OK. */
    private void type(String text) throws Exception {
        press(EmulatorHarness.FIRE);
        h.waitUntil("input form", 5000, () -> h.current() instanceof Form);
        field().setString(text);
        h.command("确认");
        h.waitUntil("back", 5000, () -> h.current() == MkBookApp.controller);
    }

    private TextField field() {
        return (TextField) ((Form) h.current()).get(0);
    }

    /** Waits until the page is current and laid out, with the focus on an item. */
    private void waitForPage(String key) throws Exception {
        for (int settled = 0; settled < 2; settled++) {
            h.waitUntil(key, 10000, () -> {
                BookPage p = page();
                return p != null && p.getNodeKey().indexOf(key) != -1 && p.getItems().size() > 0
                        && !AppConfig.pageLoading && !MkBookApp.controller.isPopupActive()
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
        focusLink(text);
        press(EmulatorHarness.FIRE);
    }

    private void focusLink(String text) throws Exception {
        for (int n = 0; n < 60; n++) {
            BookPage p = page();
            MenuItem m = (MenuItem) p.getItems().get(p.currentIndex);
            if (m instanceof LinkItem && text.equals(((LinkItem) m).text)) {
                return;
            }
            press(EmulatorHarness.DOWN);
        }
        throw new AssertionError("no link " + text + " on " + page().getNodeKey() + ": " + texts(page()));
    }

    private static List<String> texts(ItemList items) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; items != null && i < items.size(); i++) {
            Object m = items.get(i);
            if (m instanceof TextBlock) {
                texts.add(((TextBlock) m).text);
            }
        }
        return texts;
    }

    /** The texts of the popup on screen, empty when there is none. */
    private static List<String> popupTexts() throws Exception {
        if (!MkBookApp.controller.isPopupActive()) {
            return new ArrayList<String>();
        }
        return texts((ItemList) field(field(MkBookApp.controller, "popup"), "items"));
    }
}
