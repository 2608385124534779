package app.ui2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.dialog.DialogHelper;
import app.net2.RequestDispatcher;
import app.store2.BackgroundTasks;
import app.store2.RecordStoreHelper;
import app.ui.screen.ScreenManager;
import app.ui.widget.Widget;
import app.ui3.AppConfig;
import app.ui3.ItemList;
import app.ui3.SkinManager;
import app.util.GradientPainter;
import midlet.MkBookApp;

/**
 * Startup screen: shows a scrollable tip text that can be dismissed permanently,
 * then a loading animation while a worker thread initializes the application.
 */
public final class TipScreen extends Widget implements Runnable {

    public int state = 1; // 1: tip notice, 2: loading

    private final byte[] gaps = {11, 2, 10, 2}; // gaps[1] is the line spacing
    private int phase = 1; // current loading phase

    private Image rollImage;       // skin images
    private Image footerImage;
    private Image backgroundImage;
    private Image bookImage;
    private int textX = 0;
    private int textTop = 0;
    private int textWidth = 0;
    private int textHeight = 0;
    private int scrollY = 0;     // scroll offset of the notice text
    private int contentHeight = 0;
    private int padding = 5;
    private int animFrame;
    private int tick;
    private boolean showTip = true; // whether to show the tip notice
    private boolean leftPressed;
    private boolean rightPressed;

    private int shimmer;

    public TipScreen(int unused1, int unused2, int unused3, int screenWidth, int screenHeight) {
        super(0, 0, screenWidth, screenHeight);

        // load skin images
        this.rollImage = GradientPainter.loadImage("/Skin/roll.png");
        this.footerImage = GradientPainter.loadImage("/Skin/g3.png");
        this.backgroundImage = GradientPainter.loadImage("/Skin/ggbookBG.png");
        this.bookImage = GradientPainter.loadImage("/Skin/ggbook.png");

        // load saved settings (cookie, cache flag, poll interval, show tip flag)
        RecordStoreHelper prefs = null;
        try {
            prefs = new RecordStoreHelper("aboutdownload");
            int recordCount = prefs.getRecordCount();
            // An empty store is seeded with the current AppConfig values and showTip true. Record
            // indexes 1 to 4 must match the order saveRecord writes.
            if (recordCount == 0) {
                saveRecord(prefs);
            } else {
                AppConfig.cacheEnabled = prefs.getBoolean(1);
                AppConfig.lastCookie = prefs.getString(2);
                AppConfig.pollInterval = prefs.getInt(3);
                showTip = prefs.getBoolean(4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (prefs != null) {
                prefs.destroy();
            }
        }

        // When the tip is skipped, width and height keep the constructor arguments and the text
        // layout is never computed.
        if (!showTip) {
            state = 2; // skip notice → go directly to loading phase
        } else {
            this.width = ScreenManager.screenWidth;
            this.height = ScreenManager.screenHeight;

            // layout calculations for scrolling notice text
            textX = padding / 2;
            textWidth = ScreenManager.screenWidth;
            textTop = AppConfig.smallFontHeight + padding;
            int scrollHeight = ScreenManager.screenHeight - textTop - AppConfig.smallFontHeight - 2;
            // Rounds the scroll area down to whole lines, then adds padding on both sides.
            // Example: screenHeight 200, smallFontHeight 12, spacing 2 gives textTop 17,
            // scrollHeight 169, 12 lines of 14 = 168, so textHeight is 178.
            textHeight = (scrollHeight / (AppConfig.smallFontHeight + gaps[1])) * (AppConfig.smallFontHeight + gaps[1]) + padding * 2;
            scrollY = textTop + padding;
            contentHeight = 0; // total content height computed during paint
        }
    }

    /**
     * Handles keyboard input:
     * - Right soft key: don't show the tip again
     * - Any other key except Up/Down: continue
     * - Up/Down: scroll notice text
     */
    public final void handleKey(int keyCode) {
        switch (state) {
            case 1: // in notice screen
                if (Canvas.DOWN == keyCode) {
                    // scroll down
                    if (contentHeight > textTop + textHeight - padding) {
                        int overflow = contentHeight - (textTop + textHeight - padding);
                        // A full line step while more than a line is hidden. Otherwise only the
                        // remainder, so the last line stops at the box's bottom edge.
                        if (overflow > AppConfig.smallFontHeight + gaps[1]) {
                            scrollY -= AppConfig.smallFontHeight + gaps[1];
                        } else {
                            scrollY -= overflow; // scroll only what remains if less than step
                        }
                    }
                } else if (Canvas.UP == keyCode) {
                    // scroll up
                    if (padding > scrollY - textTop) {
                        if (scrollY + (AppConfig.smallFontHeight + gaps[1]) < padding + textTop) {
                            scrollY += AppConfig.smallFontHeight + gaps[1];
                        } else {
                            scrollY = padding + textTop; // clamp to top
                        }
                    }
                } else {
                    if (keyCode == AppConfig.rightSoftKey) {
                        // "don't show again" chosen
                        showTip = false;
                        // state becomes 2 before the worker starts, so later keys return at case 2
                        // and no second worker is started.
                        state = 2;
                        saveSetting();
                    } else {
                        // any other key: continue, show the tip again next time
                        showTip = true;
                        state = 2;
                    }
                    startWorker(); // begin loading phase
                }
            // Case 1 falls through to this break. No separate break is needed, but case 2 must
            // stay after it.
            default:
                break;

            case 2: // in loading phase
                // no input during loading
                return;
        }
    }

    /**
     * Saves only the "show tip" flag (used when user chooses "don't show again").
     */
    private void saveSetting() {
        RecordStoreHelper prefs = null;
        try {
            prefs = new RecordStoreHelper("aboutdownload");
            int recordCount = prefs.getRecordCount();
            // A store emptied since startup gets all four records again. Otherwise only record 4
            // changes. Failures are ignored, so the flag then lives only in memory.
            if (recordCount == 0) {
                saveRecord(prefs);
            } else {
                prefs.setBoolean(4, showTip);
            }
        } catch (Exception e) {
            // silent fail
        } finally {
            if (prefs != null) {
                prefs.destroy();
            }
        }
    }

    /**
     * Starts background worker thread that performs heavy initialization.
     */
    public final void startWorker() {
        Thread worker = new Thread(this);
        worker.start();
    }

    /**
     * Persists all user settings (called when the store is still empty).
     */
    private void saveRecord(RecordStoreHelper store) {
        // Records must exist before the setters write them by index 1 to 4.
        store.reserveRecords(4);
        store.setBoolean(1, AppConfig.cacheEnabled);
        store.setString(2, AppConfig.lastCookie);
        store.setInt(3, AppConfig.pollInterval);
        store.setBoolean(4, showTip);
    }

    /**
     * Main worker thread: orchestrates the multi-phase loading sequence.
     * Updates phase numbers which drive the progress UI.
     */
    public final void run() {
        // Phase 1: load data / resources
        phase = 1;
        // loadData swallows its own exceptions, so the skin and library steps run even after a
        // failed load.
        loadData();

        // Phase 2: screen size / skin setup
        phase = 2;
        SkinManager.getInstance();
        SkinManager.updateScreenSize();
        SkinManager.getInstance().loadImages();

        // load library / cache
        MkBookApp.controller.loadLibrary();
        // Phase 3 is set before the main screen is shown. From here paint draws the cancel label
        // and a right-corner release exits.
        phase = 3;

        // Phase 3: transition to main UI
        MkBookApp.controller.showMainScreen();
    }

    public final int getPhase() {
        return phase;
    }

    /**
     * Core loading routine: initializes controller, background tasks, cached pages,
     * font selection, layout metrics, and dispatcher alignment.
     * Errors are ignored.
     */
    private void loadData() {
        try {
            MkBookApp.controller.initialize();

            BackgroundTasks.getInstance().loadSettings();
            BackgroundTasks.getInstance().startTasks();
            BackgroundTasks.getInstance();

            ItemList pages = BackgroundTasks.loadCaches();
            if (pages != null) {
                int count = pages.size();
                AppConfig.primaryCache = new ItemList(count);

                // Each page entry is four list items: an item for primaryCache, then three
                // Integers; the three ++i plus the loop increment advance i by four. A size that
                // is not a multiple of four makes get throw, and the catch then skips the font and
                // metric setup below.
                for (int i = 0; i < count; i++) {
                    AppConfig.primaryCache.add(pages.get(i));

                    int[] entry = new int[3];
                    entry[0] = ((Integer) pages.get(++i)).intValue();
                    entry[1] = ((Integer) pages.get(++i)).intValue();
                    entry[2] = ((Integer) pages.get(++i)).intValue();

                    AppConfig.secondaryCache.add(entry);
                }
            }

            // font selection based on saved index
            switch (AppConfig.fontIndex) {
                case 0:
                    AppConfig.font = AppConfig.smallFont;
                    break;
                case 1:
                    AppConfig.font = AppConfig.mediumFont;
                    break;
                case 2:
                    AppConfig.font = AppConfig.largeFont;
                    break;
                default:
                    AppConfig.fontIndex = 1;
                    AppConfig.font = AppConfig.mediumFont;
                    break;
            }

            // compute layout metrics
            AppConfig.lineHeight = AppConfig.font.getHeight();
            AppConfig.charWidth = AppConfig.font.charWidth('\u5929'); // width of a Chinese character
            AppConfig.smallFontHeight = AppConfig.smallFont.getHeight();
            AppConfig.wideCharWidth = AppConfig.smallFont.charWidth('\u5929');

            RequestDispatcher.state = AppConfig.alignment;
        } catch (Exception e) {
            // errors are ignored
        }
    }

    /**
     * Handles touch/pointer input:
     * - Right-bottom = don't show again (cancel when in phase 3)
     * - Left-bottom = confirm
     */
    public final void handlePointer(int x, int y) {
        // The right corner is where skipLabel is drawn and the left corner is where okLabel is
        // drawn.
        if (DialogHelper.isPointInRect(ScreenManager.screenWidth - 40, ScreenManager.screenHeight - 40, 40, 40, x, y)) {
            rightPressed = true;
        } else if (DialogHelper.isPointInRect(0, ScreenManager.screenHeight - 40, 40, 40, x, y)) {
            leftPressed = true;
        } else {
            leftPressed = false;
            rightPressed = false;
        }
    }

    /**
     * Handles release of pointer → triggers the same actions as handleKey.
     */
    public final void handlePointerReleased() {
        // Exit is checked first, so in phase 3 the right corner always exits, whatever the state.
        if (rightPressed && phase == 3) {
            MkBookApp.instance.exit();
        } else if (rightPressed && state == 1) {
            showTip = false; // same as the right soft key in notice
            state = 2;
            saveSetting();
            startWorker();
        } else if (leftPressed && state == 1) {
            showTip = true; // same as any other key in notice
            state = 2;
            startWorker();
        }
        leftPressed = false;
        rightPressed = false;
    }

    /**
     * Paints the screen based on current state:
     * - State 1: tip text with scrolling arrows
     * - State 2: loading screen with a moving progress image
     */
    protected final void paintContent(Graphics g) {
        try {
            switch (state) {
                case 1:
                    String notice = AppConfig.networkNotice;
                    int x = textX;
                    int y = textTop;
                    int w = textWidth;
                    int h = textHeight;

                    String skipLabel = "\u4e0d\u518d\u63d0\u793a";
                    String okLabel = "\u786e\u5b9a";
                    String title = "== \u6e29\u99a8\u63d0\u793a ==";

                    try {
                        int[] colors = {0x000000, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};

                        g.setColor(colors[0]);
                        g.fillRect(0, 0, ScreenManager.screenWidth, ScreenManager.screenHeight);

                        g.setColor(colors[1]);
                        g.drawString(title, x + w / 2, padding, Graphics.TOP | Graphics.HCENTER);

                        g.setClip(x + padding, y + padding, w - 2 * padding, h - 2 * padding);

                        int drawX = x + padding;
                        int startY = scrollY;
                        int textW = w - 2 * padding;

                        g.setColor(colors[2]);
                        g.setFont(AppConfig.smallFont);

                        int lineStart = 0;
                        int lineEnd = 0;
                        int totalLen = notice.length();

                        int drawY;
                        for (drawY = startY; lineStart < totalLen; lineStart += lineEnd) {
                            int maxLen = AppConfig.pageLineCount;

                            // Near the end of the text the first guess is capped one below the
                            // remaining length, so the first width probe of currentLen + 1
                            // characters ends exactly at the text end. Example: 50 chars,
                            // lineStart 45, pageLineCount 20 gives maxLen 4 and a 5-char probe.
                            if (totalLen - lineStart <= maxLen) {
                                maxLen = totalLen - lineStart - 1;
                                if (maxLen < 0) {
                                    maxLen = 0;
                                }
                            }

                            int currentLen = maxLen;

                            if (lineStart >= totalLen || notice == null) {
                                lineEnd = maxLen;
                            } else {
                                boolean grew = false;

                                // grow the line while it still fits the width
                                while (g.getFont().substringWidth(notice, lineStart, currentLen + 1) <= textW) {
                                    boolean canIncrement = true;
                                    currentLen++;

                                    if (lineStart + currentLen == totalLen) {
                                        canIncrement = false;
                                    }

                                    if (!canIncrement) {
                                        break;
                                    }

                                    grew = true;
                                }

                                // otherwise shrink it until it fits
                                if (!grew) {
                                    while (g.getFont().substringWidth(notice, lineStart, currentLen) > textW) {
                                        currentLen--;
                                        if (currentLen == 0) {
                                            break;
                                        }
                                    }
                                }

                                lineEnd = currentLen;
                            }

                            // A newline inside the line ends it just after the newline. A newline
                            // at index 0 does not end it; it is dropped when drawing below.
                            int newlinePos = notice.substring(lineStart, lineStart + lineEnd).indexOf('\n');
                            if (newlinePos > 0) {
                                lineEnd = newlinePos + 1;
                            }

                            // draw without leading/trailing \n
                            if (notice.charAt(lineStart + lineEnd - 1) == '\n') {
                                if (notice.charAt(lineStart) == '\n') {
                                    g.drawSubstring(notice, lineStart + 1, lineEnd - 1, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawSubstring(notice, lineStart, lineEnd - 1, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                }
                            } else if (notice.charAt(lineStart) == '\n') {
                                g.drawSubstring(notice, lineStart + 1, lineEnd - 1, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawSubstring(notice, lineStart, lineEnd, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            }

                            drawY += AppConfig.smallFontHeight + gaps[1];
                        }

                        // Bottom of the last drawn line in screen coordinates, including the
                        // scroll offset. handleKey and the arrows compare it with the bottom of
                        // the text box. It stays 0 until the first paint, so DOWN does nothing
                        // before then.
                        contentHeight = drawY;

                        // reset clip
                        g.setClip(0, 0, ScreenManager.screenWidth, ScreenManager.screenHeight);

                        // scroll indicators (arrows)
                        g.setColor(colors[3]);
                        // Both arrows while text is hidden below and the view is scrolled down;
                        // otherwise only the arrow for the open direction.
                        if (contentHeight > y + h - padding && scrollY < y + padding) {
                            g.drawString("\u2228\u2227", w / 2, ScreenManager.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (contentHeight > y + h - padding) {
                            g.drawString("\u2228", w / 2, ScreenManager.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (scrollY < y + padding) {
                            g.drawString("\u2227", w / 2, ScreenManager.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        // bottom buttons
                        g.drawString(okLabel, 2, ScreenManager.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString(skipLabel, ScreenManager.screenWidth - 2, ScreenManager.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);

                        break;
                    } catch (Exception e) {
                        break;
                    }

                case 2: // loading state
                    g.setColor(0xB44);
                    g.fillRect(0, 0, width, height);
                    g.setFont(AppConfig.smallFont);

                    // background and logo
                    g.drawImage(backgroundImage, (width - backgroundImage.getWidth()) / 2, (height - backgroundImage.getHeight()) / 2 - AppConfig.smallFontHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(bookImage, (width - bookImage.getWidth()) / 2, (height - bookImage.getHeight()) / 2 - AppConfig.smallFontHeight, Graphics.TOP | Graphics.LEFT);

                    // progress image, moved horizontally by shimmer
                    g.drawImage(rollImage, (width - bookImage.getWidth()) / 2 + shimmer, (height + bookImage.getHeight()) / 2 - (AppConfig.smallFontHeight + 17), Graphics.TOP | Graphics.LEFT);

                    // footer
                    g.drawImage(footerImage, (width - footerImage.getWidth()) / 2, height - 20, Graphics.TOP | Graphics.LEFT);

                    // "取消" (cancel) label on right
                    if (phase == 3) {
                        g.drawString("\u53d6\u6d88", ScreenManager.screenWidth - AppConfig.wideCharWidth * 2, height - AppConfig.smallFontHeight - 1, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Animation update for the loading state.
     * Increments shimmer (rollImage position) and tick/frame.
     */
    public final boolean isScrollable() {
        try {
            if (state == 2) {
                // move the progress image horizontally
                shimmer += 15;
                // shimmer takes the values 0, 15, ..., 150, which gives 11 positions before it
                // wraps.
                if (shimmer >= 155) {
                    shimmer = 0;
                }

                // update animFrame every 4 ticks
                if (tick % 4 == 0) {
                    animFrame++;
                    // animFrame cycles through 0 to 3.
                    if (animFrame == 4) {
                        animFrame = 0;
                    }
                    if (MkBookApp.controller != null) {
                        ReaderScreen.debugMode = true;
                    }
                }

                tick++;
                // 240 is a multiple of 4, so the every-fourth-tick cadence continues across the
                // wrap.
                if (tick == 240) {
                    tick = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always false. The method serves only as the per-tick animation step for state 2.
        return false; // this screen is not scrollable
    }
}
