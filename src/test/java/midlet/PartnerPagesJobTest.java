package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.book.BookPage;
import app.book.PageManager;
import app.reader2.InputField;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.SubmitItem;
import app.reader2.TextBlock;
import app.reader2.TextPage;

/** Partner WML pages, reached from a book's intro page in the store. */
@RunWith(EmulatorHarness.Fresh.class)
public class PartnerPagesJobTest extends ReaderJobs {

    @Before
    public void toThePartnerPage() throws Exception {
        press(EmulatorHarness.SOFT_LEFT);
        waitForPage("na=One_Page");
        follow("《灯塔守望者》");
        waitForPage("na=B_Page");
        follow("在伙伴书站阅读");
        waitForPage("viewbook.jsp");
    }

    @Test
    public void partnerPagesOpenFilteredPrefetchTheNextPageAndSearch() throws Exception {
        List<String> shown = allTexts(page());
        // the index rules keep the head's search link, the content from the header text to the
        // footer link, and of the tail its first link only
        assertEquals("书站搜索", shown.get(0));
        assertEquals("伙伴书站", shown.get(1));
        assertEquals("《灯塔守望者》 林远舟", shown.get(2));
        assertEquals("书站首页", shown.get(shown.size() - 2));
        assertEquals("热门书籍", shown.get(shown.size() - 1));
        assertFalse(shown.contains("公告：本站书籍全部免费阅读"));

        follow("开始阅读");
        waitForPage("readbook.jsp?bid=1001&cid=1&page=1");
        BookPage first = page();
        // on a book page the paragraphs make one text page
        String body = allTexts(first).get(3);
        assertTrue(body, body.startsWith("渡船在码头靠稳的时候") && body.endsWith("§"));
        String next = first.getNodeKey().replace("page=1", "page=2");
        h.waitUntil("next page prefetched", 10000, () -> PageManager.getInstance().findPage(null, next) != null);
        BookPage prefetched = PageManager.getInstance().findPage(null, next);
        assertTrue(prefetched.prefetched);
        follow("下一页");
        h.waitUntil("prefetched page shown", 10000, () -> page() == prefetched);

        // the partner's search form: an input and an anchor posting it
        follow("书站搜索");
        waitForPage("doSearch.jsp");
        focus(InputField.class, "kw");
        press(EmulatorHarness.FIRE);
        h.waitUntil("input form", 5000, () -> h.current() instanceof Form);
        ((TextField) ((Form) h.current()).get(0)).setString("灯塔");
        h.command("确认");
        focus(SubmitItem.class, "搜索");
        press(EmulatorHarness.FIRE);
        waitForPage("na=search_result");
        assertTrue(allTexts(page()).contains("书名含“灯塔”的书：共1本"));
    }

    private void waitForPage(String key) throws Exception {
        h.waitUntil(key, 10000, () -> {
            BookPage p = page();
            return p != null && p.getNodeKey().indexOf(key) != -1 && p.getItems().size() > 0;
        });
    }

    /** Moves the focus down to the link with this text and opens it. */
    private void follow(String text) throws Exception {
        focus(LinkItem.class, text);
        press(EmulatorHarness.FIRE);
    }

    private void focus(Class<?> kind, String text) throws Exception {
        for (int n = 0; n < 60; n++) {
            BookPage p = page();
            MenuItem m = (MenuItem) p.getItems().get(p.currentIndex);
            if (kind.isInstance(m) && text.equals(m instanceof InputField ? ((InputField) m).paramName : ((LinkItem) m).text)) {
                return;
            }
            press(EmulatorHarness.DOWN);
        }
        BookPage p = page();
        throw new AssertionError("no " + kind.getSimpleName() + " " + text + " on " + p.getNodeKey() + ": " + allTexts(p));
    }

    /** The texts of the page's items, links (by caption) and text pages too, spacers left out. */
    private static List<String> allTexts(BookPage page) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < page.getItems().size(); i++) {
            Object m = page.getItems().get(i);
            if (m instanceof TextBlock) { // links too: a LinkItem is a TextBlock
                texts.add(((TextBlock) m).text);
            } else if (m instanceof TextPage) {
                texts.add(((TextPage) m).text);
            }
        }
        return texts;
    }
}
