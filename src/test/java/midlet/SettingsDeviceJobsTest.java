/*
 * Drives the reader MIDlet through the emulator harness the way a user would: key presses and taps
 * go in through the harness, and each step waits until the app's shared static state (the
 * controller, the current page, AppConfig, the request dispatcher) shows the result. Every test
 * starts at the first-run notice left by the superclass setup and passes it with home(). Popups,
 * icon cells and the typesetter are private, so they are read by reflection through field(). The
 * settings test restarts the MIDlet and reads the new run's AppConfig through the new class
 * loader, since the statics it imports belong to the old run.
 */
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import app.book.BookPage;
import app.book.BookPageLoader;
import app.book.PageManager;
import app.net2.RequestDispatcher;
import app.reader2.LinkItem;
import app.reader2.TextBlock;
import app.text.Typesetter;
import app.ui2.ButtonBar;
import app.ui2.TipScreen;
import app.ui3.AppConfig;
import app.ui3.ItemList;

/**
 * Settings, full screen and skins; SMS, dialling and the browser through the device stand-ins;
 * help, server messages and notices; exit.
 */
@RunWith(EmulatorHarness.Fresh.class)
public class SettingsDeviceJobsTest extends ReaderJobs {
    /** icons of the menu, in its order */
    private static final int SHARE = 9, HELP = 10, SETTINGS = 7, EXIT = 11;
    private final CountDownLatch release = new CountDownLatch(1);

    /**
     * Runs after every test so that a handler still waiting on the latch returns and the server is
     * not left holding an exchange.
     */
    @After
    public void release() {
        release.countDown();
    }

    @Test
    public void settingsApplyAtOnceAndAreKeptAfterARestart() throws Exception {
        home();
        // The link's y is kept so the test can later see that changing the settings made the page
        // lay out again.
        LinkItem link = link("进入书城首页");
        int y = link.y;
        icon(SETTINGS);
        h.waitUntil("settings", 5000, () -> MkBookApp.controller.menu.viewState == 3);
        // a view height that the row height divides, as a screen 340 px high gives in full screen
        AppConfig.textAreaHeight = 20 * (AppConfig.lineHeight + AppConfig.lineGap);
        press(EmulatorHarness.LEFT);
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.RIGHT);
        press(EmulatorHarness.RIGHT);
        for (int row = 2; row < 6; row++) {
            press(EmulatorHarness.DOWN);
            press(EmulatorHarness.RIGHT);
        }
        // back up to the preload row, and on to 9
        for (int i = 0; i < 3; i++) {
            press(EmulatorHarness.UP);
        }
        for (int i = 0; i < 7; i++) {
            press(EmulatorHarness.RIGHT);
        }
        // The first right soft key leaves the settings list and the second closes the settings
        // view; after that viewState must be back at 1, the reading view.
        press(EmulatorHarness.SOFT_RIGHT);
        press(EmulatorHarness.SOFT_RIGHT);
        assertEquals("reading again", 1, MkBookApp.controller.menu.viewState);
        assertEquals(AppConfig.smallFont, AppConfig.font);
        assertEquals(6, AppConfig.lineGap);
        assertEquals(9, AppConfig.preloadCount);
        assertEquals(1, AppConfig.listSizeIndex);
        assertEquals(1, AppConfig.cacheSizeIndex);
        assertEquals(1, AppConfig.imageMode);
        // Typesetting runs on its own, so the test waits until it is done and the link has moved,
        // which shows the new font or line gap was applied.
        h.waitUntil("page laid out again", 5000, () -> !typesetting() && link.y != y);

        press('0');
        assertEquals(1, AppConfig.layoutMode);
        assertFalse("no status bar in full screen", MkBookApp.controller.toolbar.isVisible());
        press('7');
        assertTrue("skin menu", MkBookApp.controller.isPopupActive());
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.FIRE);
        press(EmulatorHarness.SOFT_LEFT);
        assertEquals("night skin", 2, AppConfig.touchMode);

        // The restart keeps the record stores but loads the app's classes again, so AppConfig from
        // this test's imports would still show the old run's values.
        h = h.restart();
        Class<?> config = Class.forName(AppConfig.class.getName(), true, h.midlet().getClass().getClassLoader());
        // Fire passes the first-run notice of the new run, and the settings are read from the
        // record stores after that, so the wait is for layoutMode.
        h.key(EmulatorHarness.FIRE);
        h.waitUntil("settings loaded", 10000, () -> config.getField("layoutMode").getByte(null) == 1);
        assertEquals(0, config.getField("fontIndex").getByte(null));
        assertEquals(6, config.getField("lineGap").getInt(null));
        assertEquals(9, config.getField("preloadCount").getByte(null));
        assertEquals(1, config.getField("listSizeIndex").getByte(null));
        assertEquals(1, config.getField("cacheSizeIndex").getByte(null));
        assertEquals(1, config.getField("imageMode").getByte(null));
        assertEquals(2, config.getField("touchMode").getByte(null));
    }

    @Test
    public void smsDiallingAndTheBrowserGoThroughTheDevice() throws Exception {
        home();
        follow("进入书城首页");
        waitForPage("na=W_Page");
        follow("更多");
        waitForPage("na=More_Page");
        follow("000-00000000");
        assertEquals("确定要拨打电话号码：(000-00000000)？", popupTexts().get(0));
        press(EmulatorHarness.SOFT_LEFT);
        assertEquals("[tel:000-00000000]", h.platformRequests.toString());

        follow("伙伴书站");
        waitForPage("doSearch.jsp");
        follow("《灯塔守望者》");
        waitForPage("viewbook.jsp");
        follow("短信设置阅读密码");
        assertEquals("请您输入6-8位数字或英文字母", popupTexts().get(0));
        type("abc123");
        press(EmulatorHarness.SOFT_LEFT);
        sms("SMS to 10658080: abc123");
        assertEquals("短信已发出", popupTexts().get(0));
        press(EmulatorHarness.SOFT_RIGHT);

        icon(SHARE);
        h.waitUntil("number form", 5000, () -> h.current() instanceof Form);
        ((TextField) ((Form) h.current()).get(0)).setString("13800138000");
        h.command("确认");
        sms("SMS to 13800138000: 嗨，我在用一款超炫超省流量且免费的阅读软件看书，推荐你也用一下http://reader.example");

        icon(HELP);
        waitForPage("local://help");
        follow("绑定GG号");
        assertEquals("移动用户", popupTexts().get(1));
        press(EmulatorHarness.FIRE);
        sms("SMS to 10660000000: gl3a");
        press(EmulatorHarness.SOFT_RIGHT);
        follow("找回密码");
        follow("找回密码");
        String forgot = "http://passport.reader.example/ForgetPass.aspx?sid=";
        // Both "找回密码" taps show up here, so each follow ends in its own platform request, listed
        // after the earlier tel: one.
        assertEquals("[tel:000-00000000, " + forgot + ", " + forgot + "]", h.platformRequests.toString());
    }

    @Test
    public void helpServerMessagesAndTheDownloadNotice() throws Exception {
        home();
        // the chapters read next are fetched ahead, and the first such download is announced
        follow("立即阅读");
        waitForPage("na=Book_Page");
        // Each RIGHT turns a page, and the loop stops once the download notice pops up; the cap of
        // five keeps a missing notice from looping forever, and then popupTexts fails.
        for (int i = 0; i < 5 && !MkBookApp.controller.isPopupActive(); i++) {
            press(EmulatorHarness.RIGHT);
            h.waitUntil("loaded", 10000, () -> RequestDispatcher.current == null);
        }
        String notice = popupTexts().get(0);
        // The count of prepared pages depends on how far the preload got, so the text is matched
        // with any count of one or more that has no leading zero.
        assertTrue(notice, notice.matches("已为您准备好[1-9][0-9]*页章节内容，可以离线阅读了。"));
        assertEquals("[确定]", keyLabels());
        // its link asks before the downloads are deleted
        ItemList done = (ItemList) field(BookPageLoader.getInstance(MkBookApp.controller), "done");
        assertTrue(done.size() > 0);
        press(EmulatorHarness.FIRE);
        assertEquals("确定要删除所有的下载任务?!!!", popupTexts().get(0));
        press(EmulatorHarness.SOFT_LEFT);
        assertFalse(MkBookApp.controller.isPopupActive());
        // The field is read again rather than reusing the earlier reference, so a list that the
        // deletion replaced is seen as well.
        done = (ItemList) field(BookPageLoader.getInstance(MkBookApp.controller), "done");
        assertEquals(0, done.size());
        follow("下一章");
        waitForPage("na=Book_Page&bookid=1001&p=2&lS=0");
        assertTrue(texts(page()).contains("第二章 值班日志"));

        // the bottom bar's home button, then a server message whose OK opens the page it names
        ButtonBar bar = MkBookApp.controller.menu.buttonBar;
        // A tenth of the bar's width from its left edge, at half its height, lies inside the bar's
        // first button, the home button.
        h.tap(bar.x + bar.getWidth() / 10, bar.y + bar.getHeight() / 2);
        waitForPage("na=W_Page");
        follow("更多");
        waitForPage("na=More_Page");
        follow("检查更新");
        assertEquals("[您使用的版本2.0已是最新版本。]", popupTexts().toString());
        assertEquals("[确定, 返回]", keyLabels());
        press(EmulatorHarness.SOFT_LEFT);
        waitForPage("na=W_Page");

        icon(HELP);
        waitForPage("local://help");
        BookPage help = PageManager.getInstance().getCurrentPage();
        assertEquals("帮助信息", help.getTitle());
        String text = ((TextBlock) help.getItems().get(8)).text;
        assertTrue(text, text.indexOf("§9键：添加书签§0键：全屏切换§#键：搜索§*键：评论§") != -1);
        follow("关于");
        waitForPage("local://about");
        assertTrue(texts(page()).toString().indexOf("版本：5.0") != -1);
    }

    @Test
    public void aServerMessageLeavesThePageItAnswersCurrent() throws Exception {
        home();
        follow("进入书城首页");
        waitForPage("na=W_Page");
        follow("更多");
        waitForPage("na=More_Page");
        BookPage more = PageManager.getInstance().getCurrentPage();
        follow("检查更新");
        assertEquals("[您使用的版本2.0已是最新版本。]", popupTexts().toString());
        press(EmulatorHarness.SOFT_RIGHT);
        // Identity, not key equality, shows that closing the message loaded nothing and left the
        // same page object current.
        assertTrue("the More page is still shown", PageManager.getInstance().getCurrentPage() == more);
        // Key 1 then still works on that page and opens the recent reads.
        press('1');
        waitForPage("local://showLastRead");
    }

    @Test
    public void exitFromTheIconMenuAsksFirst() throws Exception {
        home();
        icon(EXIT);
        assertEquals("确定要退出吗？", popupTexts().get(0));
        press(EmulatorHarness.SOFT_RIGHT);
        // Cancelling must neither leave a popup nor end the MIDlet, and viewState 2 shows the icon
        // menu is still open.
        assertFalse("cancelled", MkBookApp.controller.isPopupActive() || h.exited());
        assertEquals("back in the menu", 2, MkBookApp.controller.menu.viewState);
        icon(EXIT);
        press(EmulatorHarness.SOFT_LEFT);
        h.waitUntil("exited", 5000, () -> h.exited());
    }

    @Test
    public void cancelOnTheLoadingScreenExits() throws Exception {
        // a slow network: the service list does not come, so the loading screen stays up
        Object server = field(h, "server");
        // The harness's server type is only reached by reflection, so its register method is found
        // by name; the handler waits on the latch for up to 20 seconds and then closes the
        // exchange without an answer.
        server.getClass().getMethod("register", String.class, HttpHandler.class).invoke(server, "/serverinfo",
                new HttpHandler() {
                    public void handle(HttpExchange ex) {
                        try {
                            release.await(20, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // The interrupt flag is set again so the server thread still sees the
                            // interruption.
                            Thread.currentThread().interrupt();
                        }
                        ex.close();
                    }
                });
        press(EmulatorHarness.FIRE);
        TipScreen loading = (TipScreen) field(MkBookApp.controller, "progressView");
        // Phase 3 of the progress view is taken as the loading screen showing while the service
        // list is fetched.
        h.waitUntil("loading", 10000, () -> loading.getPhase() == 3);
        // the key ends the MIDlet, so it goes to the screen without waiting for the screen after it
        MIDletBridge.getMIDletAccess(h.midlet()).getDisplayAccess().keyPressed(EmulatorHarness.SOFT_RIGHT);
        h.waitUntil("exited", 5000, () -> h.exited());
    }

    // ---- the user's hands

    /** Passes the first-run notice and waits for the start page. */
    private void home() throws Exception {
        press(EmulatorHarness.FIRE);
        waitForPage("na=One_Page");
    }

    /** Opens the icon menu with the middle button of the bottom bar, unless it is open, and taps an icon. */
    private void icon(int index) throws Exception {
        // When the icon menu is already open, tapping the middle button again is skipped, since
        // that could close it.
        if (MkBookApp.controller.menu.viewState != 2) {
            ButtonBar bar = MkBookApp.controller.menu.buttonBar;
            h.tap(bar.x + bar.getWidth() / 2, bar.y + bar.getHeight() / 2);
        }
        h.waitUntil("icon menu", 5000, () -> MkBookApp.controller.menu.viewState == 2);
        int[][] cells = (int[][]) field(MkBookApp.controller.menu.iconMenu, "cellPositions");
        // Each cell holds its top-left x and y; tapping 10 px right of and below that corner hits
        // inside the icon, for example a cell at (40, 120) is tapped at (50, 130).
        h.tap(cells[index][0] + 10, cells[index][1] + 10);
    }

    /** Types into the focused field of the popup through the phone's text box. */
    private void type(String text) throws Exception {
        press(EmulatorHarness.FIRE);
        h.waitUntil("text box", 5000, () -> h.current() instanceof Form);
        ((TextField) ((Form) h.current()).get(0)).setString(text);
        h.command("确认");
        h.waitUntil("back", 5000, () -> h.current() == MkBookApp.controller);
    }

    private void sms(String line) throws Exception {
        h.waitUntil(line, 5000, () -> {
            List<String> log = EmulatorHarness.smsLog();
            // Only the last line of the log counts, so an older message with the same text cannot
            // satisfy the wait.
            return !log.isEmpty() && line.equals(log.get(log.size() - 1));
        });
    }

    private void waitForPage(String key) throws Exception {
        h.waitUntil(key, 10000, () -> settled(key));
    }

    private static boolean typesetting() throws Exception {
        return ((Typesetter) field(MkBookApp.controller, "renderer")).isTypesetting();
    }

    private static LinkItem link(String text) {
        ItemList items = PageManager.getInstance().getCurrentPage().getItems();
        for (int i = 0; i < items.size(); i++) {
            // The first link in item order whose text starts with the prefix wins, so a longer
            // caption still matches.
            if (items.get(i) instanceof LinkItem && ((LinkItem) items.get(i)).text.startsWith(text)) {
                return (LinkItem) items.get(i);
            }
        }
        throw new AssertionError("no link " + text);
    }

    /** Taps the link whose text starts with this, once it is laid out and scrolled into view. */
    private void follow(String text) throws Exception {
        BookPage p = PageManager.getInstance().getCurrentPage();
        LinkItem link = link(text);
        // An x of -1 or a zero width means the typesetter has not placed the link yet, and its y
        // would be meaningless.
        h.waitUntil("laid out: " + text, 5000, () -> link.x != -1 && link.width > 0);
        // RIGHT scrolls down until the link's whole row fits above the bottom of the text area,
        // and LEFT scrolls back while its top is above the view.
        while (link.y + AppConfig.lineHeight > p.scrollPos + AppConfig.textAreaHeight) {
            press(EmulatorHarness.RIGHT);
        }
        while (link.y < p.scrollPos) {
            press(EmulatorHarness.LEFT);
        }
        // Only in layout mode 0 does the text area start below a top margin; in full screen it
        // starts at the top of the screen. For example y 300, scroll 200 and textTop 30 give a tap
        // at y 134.
        int top = AppConfig.layoutMode == 0 ? AppConfig.textTop : 0;
        h.tap(link.x + link.width / 2, link.y - p.scrollPos + top + 4);
    }

    /** The texts in the popup on the screen (links by caption). */
    private List<String> popupTexts() throws Exception {
        h.waitUntil("popup", 5000, () -> MkBookApp.controller.isPopupActive());
        // The popup and its item list are private to the controller, so both are read by
        // reflection; only text blocks are kept.
        ItemList items = (ItemList) field(field(MkBookApp.controller, "popup"), "items");
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof TextBlock) {
                texts.add(((TextBlock) items.get(i)).text);
            }
        }
        return texts;
    }

    private static String keyLabels() throws Exception {
        // Gives the popup's soft key captions in the form "[确定, 返回]" for comparison as a string.
        return Arrays.toString((String[]) field(field(MkBookApp.controller, "popup"), "keyLabels"));
    }
}
