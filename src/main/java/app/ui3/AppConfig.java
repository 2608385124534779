/*
 * Holds the reader's global state as public static fields that other classes read and write
 * directly, with no accessors or locking. The font metrics are computed once, when the class
 * loads, from the initial fonts, so they do not follow a later change of font unless other code
 * assigns them again. AccountService reads loginUrl and registerUrl, sets newPassword before it
 * sends a sign-in or password change, and builds its help text from the key codes. All values last
 * only for the run unless other code stores them.
 */
package app.ui3;

import javax.microedition.lcdui.Font;

import app.book.BookPage;

/**
 * Global reader state: fonts and metrics, layout, palette colours, key codes, persisted
 * settings (LocalSetting), account strings from the server and request/screen flags.
 */
public class AppConfig {

    // fonts and metrics
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * charWidth and lineHeight below are measured from this initial font when the class loads, so
     * assigning another font later leaves them stale until they are set again.
     */
    public static Font font = mediumFont;
    public static byte fontIndex = 1;
    // read by the notice screen before the loading phase sets it again
    public static int smallFontHeight = smallFont.getHeight();
    /**
     * Measured on the same character as charWidth, but in the small font.
     */
    public static int wideCharWidth = smallFont.charWidth('\u5929');
    public static int charWidth = font.charWidth('\u5929');
    public static int lineHeight = font.getHeight();
    public static int lineGap = 2;
    public static int columnCount;
    public static int pageLineCount;

    // layout
    public static int titleBarHeight;
    public static int buttonBarHeight;
    public static int lineWidth;
    public static int bottomBarWidth;
    public static int textAreaHeight;
    public static int textTop;
    public static int savedButtonBarHeight;
    public static int centeringWidth;
    public static byte layoutMode;

    // palette colours (SkinManager.applyPalette)
    public static int backgroundColor;
    public static int textColor;
    public static int linkColor;
    public static int focusTextColor;
    public static int highlightedLinkColor;
    public static int focusColor;
    public static int selectedColor;
    public static int keyRepeat;
    public static int dragStart;
    public static int bookmarkIndex;
    public static int pageCursor;
    public static int chapterIndex;
    public static int barColor;
    public static int separatorColor;
    public static int separatorShadeColor;
    /**
     * Unlike the other palette fields, which stay 0 (black) until the palette is applied, this one
     * starts as white.
     */
    public static int titleColor = 0xFFFFFF;
    public static byte touchMode;

    // phone keys used as arrows, fire and shortcuts
    public static int keyUp = '2';
    /**
     * Key codes are stored as the character values of the phone keys, so '2' is held as 50 and '#'
     * as 35.
     */
    public static int keyDown = '8';
    public static int keyLeft = '4';
    public static int keyRight = '6';
    public static int keyFire = '5';
    public static int keyNum0 = '0';
    public static int keyNum1 = '1';
    public static int keyNum3 = '3';
    public static int keyNum7 = '7';
    public static int keyNum9 = '9';
    public static int keyHash = '#';
    /**
     * AccountService.keyName turns each code back into a char for the help text, so a code that is
     * not a printable character would show up there as an odd glyph.
     */
    public static int keyStar = '*';
    // virtual codes for the right and left soft keys; they differ from every game action
    public static int rightSoftKeyCode = -7;
    public static int leftSoftKeyCode = -6;
    /**
     * Copies rightSoftKeyCode once when the class loads, so a later change to rightSoftKeyCode
     * does not reach this field.
     */
    public static int rightSoftKey = rightSoftKeyCode;
    public static int fireKey = -5;

    // persisted reader settings
    public static byte cacheSizeIndex;
    public static byte imageMode;
    public static byte listSizeIndex;
    /**
     * The only persisted setting with a non-zero start value; the other settings begin at 0.
     */
    public static byte preloadCount = 1;
    public static byte language;
    public static byte renderQuality;

    // account and session
    public static String userName = "";
    public static String lastQuery = "";
    public static String userId = "";
    public static String sessionToken = "";
    public static String nickname = "";
    public static String email = "";
    public static String avatarUrl = "";
    /**
     * While this is empty, AccountService.sendLogin returns without sending anything, and that
     * includes autoLogin.
     */
    public static String loginUrl = "";
    public static String bookDesc = "";
    public static String bookTitle = "";
    public static String registerUrl = "";
    public static String bookId = "";
    public static String serverUrl = "";
    public static String appVersion = "";
    public static String lastError = "";
    /** the password of a sign-in or change the server has not accepted yet */
    public static String newPassword;
    public static String phoneNumber = "";
    public static String deviceId = "0";
    public static String downloadPath = "MkBook";
    public static boolean bookmarkPending;
    public static boolean isValidated;
    public static boolean isUpdating;

    // request and screen state
    public static boolean pageLoading;
    public static boolean soundOn;
    public static boolean isSearching;
    public static boolean isDirty;
    public static boolean isNetworkBusy;
    public static boolean isOffline;
    public static boolean hasBorder;
    public static boolean replyFailed;
    public static boolean hasBookmark;
    public static boolean hasCover;
    public static int startupState;
    public static boolean prefixSent;
    public static boolean isSaved;
    public static boolean inputFormShown;
    public static boolean forcePaint;
    public static boolean isPaused;
    public static int pausedFrames;
    public static boolean isFirstRun = true;
    public static byte alignment;
    // URL fragment -> request type for URLs outside /book
    public static String[] pageUrls = { "serverinfo/entrance", "ydread/webcontent/getyd.jsp" };
    /**
     * This array runs parallel to pageUrls, so the code at index i belongs to the fragment at
     * index i ("serverinfo/entrance" gives 14). Both arrays must keep the same length and order.
     */
    public static byte[] pageCodes = { 14, 13 };
    public static boolean isBusy;
    public static boolean autoFlip;
    public static BookPage currentBook;
    public static int selectedPage = -1;
    public static int pageSize;
    public static boolean localEnabled = true;
    public static int bookmarkItem;
    public static int bookmarkOffset;
    public static int bufferSize;
    public static int bufferLength;
    public static int bufferOffset;
    public static int[][] pageTable;
    // only ever cleared: the download notice after the first chapter download of a run
    public static boolean isSmsEnabled = true;
    public static boolean isBookOpen;
    public static boolean isNightMode;
    public static boolean enabled;
    public static boolean isAuthorized;
    public static boolean isPrivate;
    public static boolean vibrate;
    public static boolean isRefreshing;
    public static boolean isFullScreen;
    public static boolean soundEnabled;

    // usage statistics
    public static String lastMessage = "";
    /**
     * Both lists are created when the class loads, so they are shared by the whole run and are
     * never null unless they are reassigned.
     */
    public static ItemList primaryCache = new ItemList();
    public static ItemList secondaryCache = new ItemList();
    public static int queueSize;
    public static int maxRetries;
    public static int loginCount;
    public static int signalLevel;
    public static int threadCount;
    public static String localTotalKey = "LocalTotal";

    // start-up preferences ("aboutdownload")
    public static boolean cacheEnabled;
    public static String lastCookie = "";
    public static int pollInterval;
    public static String networkNotice = "\u672c\u8f6f\u4ef6\u9700\u8981\u8054\u7f51\u4f7f\u7528\uff0c"
            + "\u9605\u8bfb\u65f6\u4ea7\u751f\u7684GPRS\u6d41\u91cf\u8d39\u7528\u7531\u8fd0\u8425\u5546"
            + "\u6536\u53d6\u3002\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u3002";
}
