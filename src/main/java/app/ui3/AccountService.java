package app.ui3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;

import app.dialog.ServerUrls;
import app.reader2.InputField;
import app.reader2.MenuItem;
import app.reader2.OptionItem;
import app.reader2.TextBlock;
import app.store.UrlUtil;
import app.store2.BackgroundTasks;
import app.ui.screen.ScreenManager;
import app.ui2.InputForm;
import midlet.MkBookApp;

/**
 * Static helpers: URL parameters and page/store keys, dates for the status bar and the usage
 * statistics, byte streams, encodings and the account requests (login, registration, password).
 */
public final class AccountService {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private AccountService() {
    }

    // ---- URL parameters ----

    /** Value of name= in the query (up to the next '&'), "" when absent. */
    public static String getParam(String url, String name) {
        if (url == null) {
            return "";
        }
        int start = findParam(url, name);
        if (start < 0) {
            return "";
        }
        int end = url.indexOf('&', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    public static String extractValue(String url, String key) {
        return getParam(url, key);
    }

    /** Value of key= up to endTag (or the end), so it may hold '&'. */
    public static String extractField(String url, String key, String endTag) {
        if (url == null) {
            return "";
        }
        int start = findParam(url, key);
        if (start < 0) {
            return "";
        }
        int end = url.indexOf(endTag, start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    private static int findParam(String url, String name) {
        String key = name + "=";
        int i = url.indexOf(key);
        while (i >= 0) {
            if (i == 0 || url.charAt(i - 1) == '?' || url.charAt(i - 1) == '&') {
                return i + key.length();
            }
            i = url.indexOf(key, i + 1);
        }
        return -1;
    }

    private static int intParam(String url, String name) {
        try {
            return Integer.parseInt(getParam(url, name).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Canonical page key: the host is dropped from /book URLs and "&proID=" with everything after
     * it is cut (as openUrl does), so a requested URL and the node key the server sends for the
     * same page give the same string.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        int i = url.indexOf("/book", url.indexOf("://") + 3);
        if (i > 0 && url.indexOf("://") >= 0) {
            url = url.substring(i);
        }
        if ((i = url.indexOf("&proID=")) >= 0) {
            url = url.substring(0, i);
        }
        return url;
    }

    public static String normalizeKey(String key) {
        return normalizeUrl(key);
    }

    /** "scheme://host[:port]" of an absolute URL, "" otherwise. */
    public static String baseUrlOf(String url) {
        int i;
        if (url == null || (i = url.indexOf("://")) < 0) {
            return "";
        }
        int end = url.indexOf('/', i + 3);
        return end < 0 ? url : url.substring(0, end);
    }

    // ---- chapter and page keys ----

    public static boolean isPagedUrl(String key) {
        return key != null && key.indexOf("&p=") != -1;
    }

    public static String buildPageKey(int bookId, int chapterId, int pageId) {
        return "t" + bookId + "_" + chapterId + "_" + pageId;
    }

    /** Key of a chapter page of a book: its body goes to the background store. */
    public static boolean isChapterKey(String key) {
        return key != null && findParam(key, "bookid") >= 0 && isPagedUrl(key);
    }

    /** Book number of a chapter URL (bookid). */
    public static int getBookId(String key) {
        return intParam(key, "bookid");
    }

    /** Chapter number (p). */
    public static int getChapterId(String key) {
        return intParam(key, "p");
    }

    /** Start of the 10-item batch (lS). */
    public static int getPageId(String key) {
        return intParam(key, "lS");
    }

    public static String buildKey(int pageId, int bookId, int chapterId) {
        return "d" + bookId + "_" + chapterId + "_" + pageId;
    }

    public static String buildCacheKey(int bookId, int chapterId, int pageId) {
        return buildKey(pageId, bookId, chapterId);
    }

    /** 1 for a chapter text batch that can still be fetched, 0 otherwise. */
    public static byte recordTypeOf(String key) {
        return (byte) (key != null && findParam(key, "bookid") >= 0 && findParam(key, "lS") >= 0 ? 1 : 0);
    }

    /** Chapter pages: they are asked for with &gzip=1 and clear the offline flag. */
    public static boolean isProtectedUrl(String url) {
        return url != null && url.indexOf("/book") != -1
                && (url.indexOf("na=Book_Page") != -1 || url.indexOf("funid=4") != -1);
    }

    /** True when a chapter text of the list has no text yet, so it cannot be shown offline. */
    public static boolean isProtectedList(ItemList items) {
        for (int i = 0; items != null && i < items.size(); i++) {
            MenuItem item = (MenuItem) items.get(i);
            if (item.itemType == 9) {
                String text = ((TextBlock) item).text;
                if (text == null || text.length() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasBook(String key) {
        return isProtectedUrl(key) || UrlUtil.isBookUrl(key);
    }

    public static boolean isCommentPage(String key) {
        return key.indexOf("na=Comment") != -1;
    }

    /**
     * Popup key code for an action URL: -1 no key, 10 close ("anchor" = stay on the page),
     * 21 submit the popup to the URL.
     */
    public static byte commandTypeOf(String url) {
        if (url == null || url.length() == 0) {
            return -1;
        }
        if (url.startsWith("anchor")) {
            return 10;
        }
        return 21;
    }

    public static byte parseCode(String url) {
        return commandTypeOf(url);
    }

    /** Marks the option whose payload equals the server's choice and sets the default index. */
    public static void bindOptions(OptionItem option, ItemList items, int chosen, int[][] table) {
        if (option.options == null) {
            return;
        }
        option.selectedFlags = new byte[option.options.length];
        for (int i = 0; i < option.options.length; i++) {
            if (option.payload != null && i < option.payload.length && option.payload[i] == chosen) {
                option.selectedFlags[i] = 1;
                OptionItem.defaultIndex = i;
            }
        }
    }

    // ---- dates ----

    /** Clock digits h,h,-,m,m of the current time for the status bar. */
    public static int[] clockDigits(int minutes) {
        Calendar c = Calendar.getInstance();
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        return new int[] { h / 10, h % 10, 0, m / 10, m % 10 };
    }

    /** "yyyy-M-d HH:mm". */
    public static String currentDateTime() {
        Calendar c = Calendar.getInstance();
        int m = c.get(Calendar.MINUTE);
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH)
                + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + (m < 10 ? "0" : "") + m;
    }

    /** "yyyy.M." */
    public static String getCurrentYearMonth() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + ".";
    }

    /** {year, month, day} of a "yyyy-M-d" date. */
    public static int[] parseDate(String date) {
        int[] ymd = new int[3];
        int start = 0;
        for (int i = 0; i < 3 && date != null; i++) {
            int end = date.indexOf('-', start);
            if (end < 0) {
                end = date.length();
            }
            try {
                ymd[i] = Integer.parseInt(date.substring(start, end).trim());
            } catch (Exception e) {
                ymd[i] = 0;
            }
            if (end >= date.length()) {
                break;
            }
            start = end + 1;
        }
        return ymd;
    }

    // ---- streams and encodings ----

    public static DataInputStream toStream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    }

    public static DataInputStream toText(byte[] data) {
        return toStream(data);
    }

    public static DataInputStream decodeContent(byte[] data) {
        return toStream(data);
    }

    /** Hex of the UTF-8 bytes. */
    public static String encodeSerial(String value) {
        return toHex(utf8(value));
    }

    public static String encodeCredentials(String value) {
        return toHex(utf8(value));
    }

    /** application/x-www-form-urlencoded value in the given charset. */
    public static String urlEncode(String value, String charset) {
        byte[] bytes;
        try {
            bytes = value.getBytes(charset);
        } catch (Exception e) {
            bytes = value.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(Character.toUpperCase(HEX[b >> 4])).append(Character.toUpperCase(HEX[b & 15]));
            }
        }
        return sb.toString();
    }

    private static byte[] utf8(String value) {
        try {
            return value.getBytes("UTF-8");
        } catch (Exception e) {
            return value.getBytes();
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(HEX[(bytes[i] >> 4) & 15]).append(HEX[bytes[i] & 15]);
        }
        return sb.toString();
    }

    // ---- account ----

    /** Shortcut keys for the help text, one '§' segment each. */
    public static String getAccountNote() {
        return "\u00a7" + keyName(AppConfig.keyNum1) + "\u952e\uff1a\u6700\u8fd1\u9605\u8bfb"
                + "\u00a7" + keyName(AppConfig.keyNum3) + "\u952e\uff1a\u5386\u53f2\u8bb0\u5f55"
                + "\u00a7" + keyName(AppConfig.keyNum7) + "\u952e\uff1a\u5207\u6362\u83dc\u5355"
                + "\u00a7" + keyName(AppConfig.keyNum9) + "\u952e\uff1a\u6dfb\u52a0\u4e66\u7b7e"
                + "\u00a7" + keyName(AppConfig.keyNum0) + "\u952e\uff1a\u5168\u5c4f\u5207\u6362"
                + "\u00a7" + keyName(AppConfig.keyHash) + "\u952e\uff1a\u641c\u7d22"
                + "\u00a7" + keyName(AppConfig.keyStar) + "\u952e\uff1a\u8bc4\u8bba\u00a7";
    }

    private static String keyName(int keyCode) {
        return String.valueOf((char) keyCode);
    }

    /** Logs in again with the stored number and password, without the loading strip. */
    public static void autoLogin(String number, String password) {
        sendLogin(number, password, (byte) 2);
    }

    /**
     * Sends the login form fields to the login URL the server gave (AppConfig.loginUrl). The
     * number and password are kept once the server's reply names the user (ResponseHandler, reply
     * 2). Account requests go as type 2: their answer is a message, so the page under it stays
     * (ReaderScreen.onResponse).
     */
    public static void sendLogin(String number, String password, byte type) {
        if (AppConfig.loginUrl == null || AppConfig.loginUrl.length() == 0) {
            return;
        }
        AppConfig.newPassword = password;
        String post = "userName=" + urlEncode(number, "utf-8") + "&userPw=" + urlEncode(password, "utf-8");
        MkBookApp.controller.openUrl(AppConfig.loginUrl, post.getBytes(), 3, type);
    }

    /** First start without an account: offers the registration page once. */
    public static void checkAccount() {
        AppConfig.renderQuality = 1;
        BackgroundTasks.getInstance().saveSetting("LocalSetting", 23, 0, (byte) 1, 0, null, null, true);
        register();
    }

    /** Opens the registration page at the URL the server gave (AppConfig.registerUrl). */
    public static void register() {
        MkBookApp.controller.openUrl(AppConfig.registerUrl, null, 3, (byte) 1);
    }

    public static void changePassword(String oldPassword, String newPassword) {
        String post = "GGOldPw=" + urlEncode(oldPassword, "utf-8") + "&GGNewPw1=" + urlEncode(newPassword, "utf-8");
        AppConfig.newPassword = newPassword;
        MkBookApp.controller.openUrl(ServerUrls.getInstance().getBookHostBase() + "book30/Auto?na=GGChangePW",
                post.getBytes(), 3, (byte) 2);
    }

    /** Opens the text editor for an input field; (-1000, -1000) means no pointer position. */
    public static void clickField(int x, int y, InputField field) {
        int constraints = field.inputType >= 1 && field.inputType <= 4 ? field.inputType : 1;
        InputForm form = new InputForm(field.label == null ? "" : field.label, field.value, MkBookApp.controller,
                field, constraints, 1, null, null);
        ScreenManager.showScreen(form);
    }
}
