/*
 * Drives the reader through its account features the way a user would, by key presses and taps
 * through the harness h: registration, fee history, password change, logout and login, a restart
 * that keeps the bookshelf, and comments, ratings, error reports and feedback. Each test starts
 * from the home page that the @Before method reaches. The input helpers find items by link text or
 * input name and type through the emulated text editor. Results are checked both on screen, by
 * polling for pages and message popups, and in the test server's own maps, which are read through
 * reflection on its private fields.
 */
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.book.BookPage;
import app.reader2.InputField;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.SelectListItem;
import app.reader2.TextBlock;
import app.ui2.ButtonBar;
import app.ui2.IconMenuPanel;
import app.ui2.ReaderScreen;
import app.ui3.AppConfig;
import app.ui3.ItemList;

/** The account, and comments, ratings, error reports and feedback, against the stand-in. */
@RunWith(EmulatorHarness.Fresh.class)
public class AccountJobsTest extends ReaderJobs {

    /**
     * A press of fire moves past the start notice to the first page, and its link leads to the
     * home page every test begins from.
     */
    @Before
    public void toTheHomePage() throws Exception {
        press(EmulatorHarness.FIRE);
        waitForPage("na=One_Page");
        tap("进入书城首页");
        waitForPage("na=W_Page");
    }

    /** Register, fee history, change password, personal centre, protection, logout, login. */
    @Test
    public void registerUseThePersonalCentreLogOutAndLogIn() throws Exception {
        tap("注册");
        waitForPage("na=GGregister");
        type("ggpw1", "pass1");
        type("ggpw2", "pass1");
        // the code the user reads off the image (the stand-in keeps it by device id)
        type("ucode", serverState("codes").get("0").toString());
        focus("注册");
        press(EmulatorHarness.FIRE);
        waitForMessage("注册成功！§您的书友号：800001§请牢记您的密码。");
        // AppConfig.lastQuery holds the signed-in user number; logout empties it, which is checked
        // further down.
        assertEquals("800001", AppConfig.lastQuery);
        press(EmulatorHarness.SOFT_LEFT);
        waitForPage("na=pCenter");
        assertTrue(texts(page()).contains("书友号：800001"));

        // Icon 0 of the personal centre's grid opens a month chooser popup, and its left soft key
        // asks for that month's fee history.
        openIcon(0);
        h.waitUntil("month chooser", 5000, () -> MkBookApp.controller.isPopupActive());
        press(EmulatorHarness.SOFT_LEFT);
        waitForPage("na=FeeHistory");
        // Calendar.MONTH counts from 0, so the +1 turns January's 0 into 1 to match the month
        // number in the server's heading.
        Calendar now = Calendar.getInstance();
        String month = now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月";
        assertTrue(texts(page()).contains("书友800001 " + month + "消费记录："));

        tap("个人中心");
        waitForPage("na=pCenter");
        openIcon(1);
        waitForPage("local://changePassword");
        type("GGNewPw1", "pass2");
        type("GGNewPw2", "pass2");
        // AppConfig.lastError holds the saved password here, so after the wrong old password is
        // refused it must still read pass1; only the confirmed change below makes it pass2.
        type("GGOldPw", "wrong");
        focus("确定");
        press(EmulatorHarness.FIRE);
        waitForMessage("原始密码错误，请重新输入！");
        press(EmulatorHarness.SOFT_RIGHT);
        assertEquals("a refused password is not kept", "pass1", AppConfig.lastError);
        type("GGOldPw", "pass1");
        focus("确定");
        press(EmulatorHarness.FIRE);
        waitForMessage("密码修改成功！书友号800001下次请用新密码登录。");
        assertEquals("pass2", AppConfig.lastError);
        press(EmulatorHarness.SOFT_RIGHT);

        // Icon 2 of the personal centre opens the protection page through a platform request, not
        // a page load, so the harness records the URL, whose sid is the session value kept in
        // AppConfig.userName.
        openIcon(0);
        waitForPage("na=pCenter");
        openIcon(2);
        assertEquals(Arrays.asList("http://127.0.0.1:" + port() + "/passport/protect?sid=" + AppConfig.userName),
                h.platformRequests);
        press(EmulatorHarness.SOFT_RIGHT);
        openIcon(3);
        // Icon 3 asks to log out; confirming returns to the home page and empties lastQuery.
        waitForMessage("是否要注销?");
        press(EmulatorHarness.SOFT_LEFT);
        waitForPage("na=W_Page");
        assertEquals("", AppConfig.lastQuery);
        press(EmulatorHarness.SOFT_RIGHT);
        tap("登录");
        h.waitUntil("login form", 5000, () -> MkBookApp.controller.isPopupActive());
        popupType("userName", "800001");
        popupType("userPw", "pass2");
        press(EmulatorHarness.SOFT_LEFT);
        waitForMessage("登录成功！§书友号：800001");
        assertEquals("800001", AppConfig.lastQuery);
        assertTrue(AppConfig.userName.length() > 0);
    }

    /** A login without password, then with a wrong one: each told, the home page stays usable. */
    @Test
    public void aWrongPasswordIsToldAndThePageStays() throws Exception {
        // The helper leaves the password empty, so this first submit is refused by the reader's
        // own empty-field check.
        registeredLoginForm();
        press(EmulatorHarness.SOFT_LEFT);
        waitForMessage("GG号和密码不能为空，请重新输入！");
        press(EmulatorHarness.SOFT_RIGHT);
        tap("登录");
        h.waitUntil("login form", 5000, () -> MkBookApp.controller.isPopupActive());
        popupType("userName", "800001");
        popupType("userPw", "wrong");
        press(EmulatorHarness.SOFT_LEFT);
        waitForMessage("密码错误，请重新输入。");
        press(EmulatorHarness.SOFT_RIGHT);
        // A refused sign-in stores neither a user number nor a password, and the home page stays
        // current: its login link still opens the form.
        assertEquals("", AppConfig.lastQuery);
        assertEquals("a refused sign-in keeps no password", "", AppConfig.lastError);
        assertTrue(page().getNodeKey().indexOf("na=W_Page") != -1);
        tap("登录");
        h.waitUntil("login form again", 5000, () -> MkBookApp.controller.isPopupActive());
    }

    /** The stand-in knows user 800001 (password pass1); the login form is open, the number typed. */
    private void registeredLoginForm() throws Exception {
        // Calls the server state's private register method directly, so the user exists without
        // going through the registration form and its image code; 800001 is the number the
        // registration test also receives.
        Method register = serverStateObject().getClass().getDeclaredMethod("register", String.class);
        register.setAccessible(true);
        register.invoke(serverStateObject(), "pass1");
        tap("登录");
        h.waitUntil("login form", 5000, () -> MkBookApp.controller.isPopupActive());
        popupType("userName", "800001");
    }

    /**
     * A restart of the program and the stand-in keeps the account and its bookshelf; a bookshelf
     * the server then refuses (it lost the user) is left with 返回 for the page under it.
     */
    @Test
    public void theAccountAndItsBookshelfOutliveARestart() throws Throwable {
        // createTempFile reserves a unique name, and deleting the file at once means the server
        // starts with no saved state; the stub.state property gives it that path to keep its state
        // in.
        File file = File.createTempFile("stand-in", ".state");
        file.delete();
        System.setProperty("stub.state", file.getPath());
        try {
            registeredLoginForm();
            popupType("userPw", "pass1");
            press(EmulatorHarness.SOFT_LEFT);
            waitForMessage("登录成功！§书友号：800001");
            press(EmulatorHarness.SOFT_RIGHT);
            tap("《灯塔守望者》");
            waitForPage("na=B_Page&bookid=1001");
            tap("加入书包");
            waitForMessage("《灯塔守望者》已加入书包，书包里共有1本书。");
            // The private method below has no caller but this string, which names it as the step
            // to run in the restarted program.
            afterRestart(true, "theBookshelfAfterTheRestart");
        } finally {
            // The property and the file are removed even when the test fails, so later tests start
            // without saved server state.
            System.clearProperty("stub.state");
            file.delete();
        }
    }

    private void theBookshelfAfterTheRestart() throws Exception {
        // The controller belongs to the restarted program, so the wait also covers it still being
        // null before that program has shown it.
        h.waitUntil("notice", 10000, () -> MkBookApp.controller != null && h.current() == MkBookApp.controller);
        // No password is typed here: dismissing the notice is enough for the login success message
        // to appear for the kept account.
        press(EmulatorHarness.FIRE);
        waitForMessage("登录成功！§书友号：800001");
        press(EmulatorHarness.SOFT_RIGHT);
        openIcon(2);
        waitForPage("na=Bag_Page");
        assertTrue(texts(page()).toString(), texts(page()).contains("书友800001的书包（共1本）"));

        // Emptying the server's user map makes the next bookshelf request refused; after the
        // message is closed, the bookshelf page stays and no popup is left open.
        serverState("users").clear();
        openIcon(2);
        waitForMessage("请先登录，登录后才能使用书包。");
        press(EmulatorHarness.SOFT_RIGHT);
        waitForPage("na=Bag_Page");
        assertFalse(MkBookApp.controller.isPopupActive());
    }

    /** Comment on key *, rating, error report and feedback, each answered by a page. */
    @Test
    public void commentRateReportAnErrorAndSendFeedback() throws Exception {
        tap("《灯塔守望者》");
        waitForPage("na=B_Page&bookid=1001");
        // The * key on a book page opens the comment form.
        h.key('*');
        h.waitUntil("comment form", 5000, () -> MkBookApp.controller.isPopupActive());
        popupType("cont", "好书");
        press(EmulatorHarness.SOFT_LEFT);
        waitForPage("na=AddCommentForm");
        assertTrue(texts(page()).contains("评论发表成功！《灯塔守望者》现有1条评论。"));
        tap("返回书页");
        waitForPage("na=B_Page&bookid=1001");
        assertTrue(texts(page()).contains("游客：好书"));

        tap("评分");
        h.waitUntil("rating form", 5000, () -> MkBookApp.controller.isPopupActive());
        // down until the second choice (+1) is highlighted, fire takes it
        for (int n = 0; n < 3 && SelectListItem.navIndex != 1; n++) {
            press(EmulatorHarness.DOWN);
        }
        press(EmulatorHarness.FIRE);
        press(EmulatorHarness.SOFT_LEFT);
        waitForPage("na=CommentGradeForm_Page");
        assertTrue(texts(page()).toString(), texts(page()).get(0).startsWith("评分成功！《灯塔守望者》当前"));
        // Ratings are kept per book id, and the only entry stored for book 1001 is 1, the second
        // choice.
        assertEquals(1, ((Map<?, ?>) serverState("ratings").get(1001)).values().iterator().next());

        tap("返回书页");
        waitForPage("na=B_Page&bookid=1001");
        tap("报错");
        h.waitUntil("error report form", 5000, () -> MkBookApp.controller.isPopupActive());
        // The error report is sent with the form left as it opened.
        press(EmulatorHarness.SOFT_LEFT);
        waitForPage("na=UserSuggest");
        assertTrue(texts(page()).contains("感谢您的报错！《灯塔守望者》的问题已记录，本书共收到1条报错。"));

        tap("首页");
        waitForPage("na=W_Page");
        tap("更多");
        waitForPage("na=More_Page");
        tap("个人中心");
        waitForPage("na=pCenter");
        tap("用户反馈");
        h.waitUntil("feedback form", 5000, () -> MkBookApp.controller.isPopupActive());
        popupType("cont", "很好用");
        press(EmulatorHarness.SOFT_LEFT);
        waitForPage("na=feedback");
        assertEquals(Arrays.asList("很好用"), field(serverStateObject(), "feedback"));
    }

    /** An empty comment gets the reader's own message and nothing is sent. */
    @Test
    public void anEmptyCommentIsToldAndNotSent() throws Exception {
        tap("《灯塔守望者》");
        waitForPage("na=B_Page&bookid=1001");
        h.key('*');
        h.waitUntil("comment form", 5000, () -> MkBookApp.controller.isPopupActive());
        press(EmulatorHarness.SOFT_LEFT);
        waitForMessage("内容不能为空，请重新输入！");
        // The empty check happens before any request, so the server's comment map stays empty and
        // the book page stays current.
        assertTrue(serverState("comments").isEmpty());
        assertTrue(page().getNodeKey().indexOf("na=B_Page&bookid=1001") != -1);
    }

    // ---- the user's hands

    /** Moves the focus down (up again from the end) to the page's link or input (by name) with this text. */
    private void focus(String text) throws Exception {
        // Until the page marks its current item focusable, the focus is not shown yet and the
        // first press would not move it.
        h.waitUntil("focus shown", 5000, () -> ((MenuItem) page().getItems().get(page().currentIndex)).focusable);
        int key = EmulatorHarness.DOWN;
        for (int n = 0; n < 30; n++) {
            BookPage p = page();
            int at = p.currentIndex;
            MenuItem m = (MenuItem) p.getItems().get(at);
            // Links match by their visible text and inputs by parameter name, so focus finds
            // submit links as well as the fields that type fills in.
            if (m instanceof LinkItem && text.equals(((LinkItem) m).text)
                    || m instanceof InputField && text.equals(((InputField) m).paramName)) {
                return;
            }
            press(key);
            // A press that leaves the index unchanged means the bottom was reached, so the walk
            // turns upward; with 8 items, starting at 5 and looking for 2, the presses go down to
            // 7, one does nothing, and the rest go up to 2, all within the 30-press cap.
            if (p.currentIndex == at) {
                key = EmulatorHarness.UP;
            }
        }
        throw new AssertionError("no item " + text + " on " + page().getNodeKey());
    }

    /** Types into the page's input with this name through the text editor. */
    private void type(String name, String text) throws Exception {
        focus(name);
        press(EmulatorHarness.FIRE);
        edit(text);
    }

    /** Types into the popup's input with this name, moving the focus down to it. */
    private void popupType(String name, String text) throws Exception {
        // The popup's items and focus are private, so reflection reads them; a negative focus
        // means no item is focused yet, and at most one press per item is tried.
        Object popup = field(MkBookApp.controller, "popup");
        ItemList items = (ItemList) field(popup, "items");
        for (int n = 0; n < items.size(); n++) {
            int at = (Integer) field(popup, "focus");
            if (at >= 0 && items.get(at) instanceof InputField && name.equals(((InputField) items.get(at)).paramName)) {
                press(EmulatorHarness.FIRE);
                edit(text);
                return;
            }
            press(EmulatorHarness.DOWN);
        }
        throw new AssertionError("no input " + name + " in the popup");
    }

    /**
     * Fire on an input opens a Form whose first item is the TextField; its text is set directly
     * and the 确认 command hands it back, after which the controller must be the current screen
     * again.
     */
    private void edit(String text) throws Exception {
        h.waitUntil("text editor", 5000, () -> h.current() instanceof Form);
        ((TextField) ((Form) h.current()).get(0)).setString(text);
        h.command("确认");
        h.waitUntil("back from the editor", 5000, () -> h.current() == MkBookApp.controller);
    }

    /** Taps the middle button of the bar for the icon menu, then the icon at this place of its grid. */
    private void openIcon(int index) throws Exception {
        ButtonBar bar = MkBookApp.controller.menu.buttonBar;
        // The centre of the bar is its middle button, e.g. a bar at x 0 with width 240 is tapped
        // at x 120; viewState 2 is when the icon grid is showing.
        h.tap(bar.x + bar.getWidth() / 2, bar.y + bar.getHeight() / 2);
        h.waitUntil("icon menu", 5000, () -> MkBookApp.controller.menu.viewState == 2);
        IconMenuPanel grid = MkBookApp.controller.menu.iconMenu;
        int[] cell = ((int[][]) field(grid, "cellPositions"))[index];
        // Each cell is tapped at its centre: its position from cellPositions plus half the cell's
        // width and height.
        h.tap(cell[0] + (Integer) field(grid, "cellWidth") / 2, cell[1] + (Integer) field(grid, "cellHeight") / 2);
    }

    // ---- what the user sees

    private void waitForPage(String key) throws Exception {
        // settled comes from ReaderJobs; a page gets up to ten seconds because it may be fetched
        // from the server.
        h.waitUntil(key, 10000, () -> settled(key));
    }

    /** Waits until the popup shows this message (a popup without entries to focus). */
    private void waitForMessage(String text) throws Exception {
        h.waitUntil("message " + text, 10000, () -> {
            ReaderScreen screen = MkBookApp.controller;
            // The controller can be null while a program is still starting, so the check returns
            // false then rather than failing.
            Object popup = screen == null ? null : field(screen, "popup");
            if (popup == null || !screen.isPopupActive()) {
                return false;
            }
            ItemList items = (ItemList) field(popup, "items");
            // A message popup has a TextBlock as its first item, and the whole text must match,
            // separators included.
            return items != null && items.size() > 0
                    && items.get(0) instanceof TextBlock && text.equals(((TextBlock) items.get(0)).text);
        });
    }

    // ---- the stand-in server's memory

    private int port() throws Exception {
        Object server = field(h, "server");
        // getPort is public on the server, so it is called through getMethod on the object that
        // the harness keeps in its private server field.
        return (Integer) server.getClass().getMethod("getPort").invoke(server);
    }

    private Object serverStateObject() throws Exception {
        return field(field(h, "server"), "state");
    }

    private Map<?, ?> serverState(String name) throws Exception {
        // Each name is one of the server state's private map fields, such as codes, users, ratings
        // or comments.
        return (Map<?, ?>) field(serverStateObject(), name);
    }
}
