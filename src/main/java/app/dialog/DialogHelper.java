package app.dialog;

import app.book.BookPage;
import app.book.BookPageLoader;
import app.book.PageManager;
import app.ui3.AccountService;
import app.ui3.AppConfig;
import app.ui3.SmsSender;
import midlet.MkBookApp;

/**
 * Helpers of the reader's dialogs: exit confirmation, login and registration forms, SMS links,
 * hit tests and the chapter-page test.
 */
public final class DialogHelper {

    /** Set when a popup form was submitted with an empty field. */
    public static boolean inputError;

    private static DialogHelper instance;

    private DialogHelper() {
    }

    public static DialogHelper getInstance() {
        if (instance == null) {
            instance = new DialogHelper();
        }
        return instance;
    }

    /** Asks before leaving; the popup's "退出" key (111) exits the MIDlet. */
    public static void confirmExit() {
        MkBookApp.controller.showDialog("确定要退出吗？", "退出", "取消", (byte) 111, (byte) 10, null);
    }

    public static int divideCeil(int a, int b) {
        return (a + b - 1) / b;
    }

    public static boolean isPointInRect(int x, int y, int w, int h, int px, int py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** True while the current page is a chapter page of a book ("&p=" in its key). */
    public static boolean isChapterPage() {
        BookPage page = PageManager.getInstance().getCurrentPage();
        return page != null && page.getMode() == 1 && AccountService.isPagedUrl(page.getNodeKey());
    }

    /** After a chapter is laid out, starts fetching the chapters queued after it. */
    public static void openCurrentBook() {
        if (AppConfig.isBookOpen) {
            AppConfig.isBookOpen = false;
            BookPageLoader.getInstance(MkBookApp.controller).processQueue();
        }
    }

    public static void submitLogin(String number, String password) {
        if (number == null || number.trim().equals("") || password == null || password.equals("")) {
            inputError = true;
            MkBookApp.controller.showDialog("GG号和密码不能为空，请重新输入！", "", "返回", (byte) 9, (byte) 10, null);
            return;
        }
        AccountService.sendLogin(number.trim(), password, (byte) 2);
    }

    /** Checks the two passwords and the code, then sends them to the registration URL. */
    public static void validateRegistration(String password, String password2, String code) {
        if (password == null || password.equals("") || code == null || code.trim().equals("")) {
            inputError = true;
            MkBookApp.controller.showDialog("密码和验证码不能为空，请重新输入！", "", "返回", (byte) 9, (byte) 10, null);
        } else if (!password.equals(password2)) {
            inputError = true;
            MkBookApp.controller.showDialog("两次输入的密码不一致，请重新输入！", "", "返回", (byte) 9, (byte) 10, null);
        } else {
            AppConfig.lastError = password;
            String pw = AccountService.urlEncode(password, "utf-8");
            String post = "ggpw1=" + pw + "&ggpw2=" + pw + "&ucode=" + AccountService.urlEncode(code.trim(), "utf-8");
            MkBookApp.controller.openUrl(AppConfig.registerUrl, post.getBytes(), 3, (byte) 2);
        }
    }

    /** "smsx://number/text" links: sends text to number. */
    public static void sendSms(String url) {
        String rest = url.substring(url.indexOf("://") + 3);
        int slash = rest.indexOf('/');
        String number = slash < 0 ? rest : rest.substring(0, slash);
        String text = slash < 0 ? "" : rest.substring(slash + 1);
        SmsSender.send(number, text);
        MkBookApp.controller.showDialog("短信已发送。", "", "返回", (byte) 9, (byte) 10, null);
    }
}
