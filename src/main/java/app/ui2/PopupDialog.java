/*
 * Shows a list of entries (text, links, images, inputs, select lists, line markers) in a box over
 * the reading view, with a bottom row of one or two soft-key labels. setContent stores the entries
 * with their key labels, key codes, target and wait text, then calls layoutItems, which fills the
 * itemX/itemY/itemH arrays and sizes and centres the box, and finally focuses the first focusable
 * entry. Keys arrive through handleKey and touches through onPress, onDrag and releaseAction; each
 * either scrolls, moves the focus, calls activate on an entry or calls carryOut for a soft-key
 * code. The static SelectListItem.navIndex is shared with the select lists and holds the
 * highlighted row of the focused list. While items is null (after reset), keys, taps and painting
 * do nothing.
 */
package app.ui2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.book.BookPage;
import app.book.BookPageLoader;
import app.book.PageManager;
import app.dialog.CommandHandler;
import app.dialog.DialogHelper;
import app.reader2.ImageItem;
import app.reader2.InputField;
import app.reader2.InputItem;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.SelectListItem;
import app.reader2.SubmitItem;
import app.reader2.TextBlock;
import app.ui.screen.ScreenManager;
import app.ui.widget.Widget;
import app.ui3.AppConfig;
import app.ui3.ItemList;
import app.ui3.SkinManager;
import app.ui3.SmsSender;
import midlet.MkBookApp;

/**
 * Popup box over the reading view: a message, a confirm, a row menu or a small form, with one or
 * two soft keys. The key codes of the soft keys are carried out here: close, open the chosen link,
 * submit the form to the target URL, logout, exit, update, dial, delete the downloads, send an SMS.
 */
public final class PopupDialog extends Widget {

    /**
     * Inner margin in pixels: the gap around the content, the x of the item rows and the inset of
     * the key labels.
     */
    private static final int PAD = 4;

    private ReaderScreen screen;
    /**
     * The height given at construction; layoutItems never makes the box taller than this and uses
     * it to centre the box.
     */
    private int maxHeight;

    /**
     * Null once reset has run; most handlers return early in that case.
     */
    private ItemList items;
    /**
     * Expected to have one or two entries, lined up with keyCodes.
     */
    private String[] keyLabels;
    private byte[] keyCodes;
    // form URL, SMS number, phone number or link, depending on the key code
    private String target;
    /**
     * Shown in a new dialog after codes 21 and 25.
     */
    private String waitText;
    /**
     * True for a plain message: up and down scroll instead of moving the focus, and room is kept
     * at the top for the warning image.
     */
    private boolean scrollable = true;

    /**
     * Parallel to items: x relative to the left margin, y in content coordinates before scrolling,
     * and height (0 for entries that take no room).
     */
    private int[] itemX;
    private int[] itemY;
    private int[] itemH;
    /**
     * Height of all entries, including the bottom margin.
     */
    private int contentHeight;
    /**
     * Pixels of content scrolled above the view; scrollBy keeps it between 0 and contentHeight
     * minus the view height.
     */
    private int scrollY;
    /**
     * Index of the focused entry, or -1.
     */
    private int focus = -1;

    /**
     * Touch state: the press point for the drag threshold, lastY for step-by-step scrolling, the
     * pressed key index into keyCodes or the pressed entry, and whether the press turned into a
     * drag.
     */
    private int pressX;
    private int pressY;
    private int lastY;
    private int pressedKey = -1;
    private int pressedItem = -1;
    private boolean dragged;

    public PopupDialog(int style, int x, int y, int width, int height, ReaderScreen screen) {
        super(x, y, width, height);
        this.screen = screen;
        this.maxHeight = height;
        // The popup starts hidden.
        this.visible = false;
    }

    /**
     * A plain message scrolls by lines; a list (false) moves the focus from entry to entry.
     */
    public final void setScrollable(boolean scrollable) {
        // layoutItems reads this flag, so it must be set before setContent.
        this.scrollable = scrollable;
    }

    /**
     * keyLabels and keyCodes line up by index: two entries are the left and right soft keys, one
     * entry is the right soft key alone.
     */
    public final void setContent(ItemList items, String[] keyLabels, byte[] keyCodes,
            String target, String waitText) {
        // A null list becomes an empty one, so layout and the focus search still run; the popup
        // then has no focusable entry.
        this.items = items != null ? items : new ItemList();
        this.keyLabels = keyLabels;
        this.keyCodes = keyCodes;
        this.target = target;
        this.waitText = waitText;
        this.scrollY = 0;
        layoutItems();
        // Scanning from -1 with step 1 starts at index 0; the result is -1 if no entry is
        // focusable.
        this.focus = nextFocus(-1, 1);
        if (focus != -1 && isSelect((MenuItem) this.items.get(focus))) {
            // When the first focus lands on a select list, its highlight starts at that list's
            // current selection.
            SelectListItem.navIndex = ((SelectListItem) this.items.get(focus)).selectedIndex;
        }
    }

    /**
     * Hides the popup and drops its content.
     */
    public final void reset() {
        setVisible(false);
        items = null;
        focus = -1;
        scrollY = 0;
        pressedKey = -1;
        pressedItem = -1;
        // Clears the shared select-list state that handleKey and onPress set.
        SelectListItem.navIndex = -1;
        SelectListItem.setActive(false);
        ReaderScreen.debugMode = true;
    }

    private static int keyRowHeight() {
        // Small-font height plus 3 px above and below; the labels are drawn 3 px below the view.
        return AppConfig.smallFontHeight + 6;
    }

    private static int lineHeight() {
        // The step between wrapped text lines and between select rows, and the scroll step for up
        // and down.
        return AppConfig.lineHeight + AppConfig.lineGap;
    }

    /**
     * Stacks the items one under the other, wraps texts to the box width, then sizes the box to
     * the content and centres it between the status bar and the bottom bar.
     */
    private void layoutItems() {
        Font font = AppConfig.font;
        int contentWidth = width - PAD * 2;
        int lineH = lineHeight();
        int n = items.size();
        itemX = new int[n];
        itemY = new int[n];
        itemH = new int[n];
        int top = PAD;
        // The warning image sits at the top margin, so the entries start below it plus one more
        // margin, which is where paintContent draws it.
        if (scrollable && SkinManager.warnImage != null) {
            top += SkinManager.warnImage.getHeight() + PAD;
        }
        for (int i = 0; i < n; i++) {
            MenuItem item = (MenuItem) items.get(i);
            int h = 0;
            int x = 0;
            switch (item.itemType) {
                case 1:
                case 2:
                case 6:
                case 18: {
                    TextBlock block = (TextBlock) item;
                    if (block.text == null) {
                        // With an empty text, wrap returns a single empty range, so the entry is
                        // one line high.
                        block.text = "";
                    }
                    String text = block.text;
                    block.reset(true);
                    // Wrapped lines are drawn 8 px in, so 8 px come off the width here as well.
                    int[][] lines = wrap(text, font, contentWidth - 8);
                    // For example, 3 wrapped lines with a line step of 14 give a height of 42.
                    h = lines.length * lineH;
                    if (item.itemType != 1 && lines.length == 1) {
                        // a one-line link is drawn whole and may be centred
                        block.lineRanges = null;
                        x = align(item.displayMode, font.stringWidth(text), contentWidth);
                    } else {
                        block.lineRanges = lines;
                        // Plain text, and any multi-line link, starts 8 px in, matching the width
                        // taken off for wrapping.
                        x = 8;
                    }
                    break;
                }
                case 3: {
                    ImageItem image = (ImageItem) item;
                    if (image.image != null) {
                        // An image entry with no image keeps height 0 and is skipped when
                        // painting.
                        h = image.image.getHeight() + AppConfig.lineGap;
                        x = align(item.displayMode, image.image.getWidth(), contentWidth);
                    }
                    break;
                }
                case 4:
                    // a field read from a page record has no size before layout
                    if (item.height < 0) {
                        item.height = AppConfig.lineHeight + 2;
                        item.width = AppConfig.lineWidth / 2;
                    }
                    // With the defaults and a line height of 12, the field is 14 px high and the
                    // entry is 14 plus the gap.
                    h = item.height + AppConfig.lineGap;
                    x = 8;
                    break;
                case 5:
                case 55: {
                    SelectListItem select = (SelectListItem) item;
                    // One line step per option plus 4 px; onPress takes off the same 4 px before
                    // working out the row. For example, 3 options at 15 give 49. The x stays 0.
                    select.totalHeight = select.items.length * lineH + 4;
                    h = select.totalHeight;
                    break;
                }
                case 8: {
                    // line breaks add their gap; other markers take no room here
                    InputItem marker = (InputItem) item;
                    if (marker.markerType == 1) {
                        // For example, markerType 1 with value 3 gives 2 × 11 + gap; value 1 gives
                        // only the gap. Other marker types keep height 0.
                        h = (marker.markerValue - 1) * 11 + AppConfig.lineGap;
                    } else if (marker.markerType == 9) {
                        h = (marker.markerValue - 1) * 5 + AppConfig.lineGap;
                    }
                    break;
                }
            }
            itemX[i] = x;
            // Entries stack: each starts where the one before it ended.
            itemY[i] = top;
            itemH[i] = h;
            top += h;
        }
        contentHeight = top + PAD;
        int viewHeight = maxHeight - keyRowHeight();
        // The view is the content height, capped at maxHeight less the key row, and the key row is
        // then added. For example, with maxHeight 200 and a key row of 18: content of 100 gives
        // 118, and content of 300 gives 200.
        height = (contentHeight < viewHeight ? contentHeight : viewHeight) + keyRowHeight();
        int areaTop = AppConfig.layoutMode == 0 ? AppConfig.titleBarHeight : 0;
        // The box is centred in maxHeight, shifted below the title bar in layout mode 0. For
        // example, a title bar of 20, maxHeight 200 and height 118 give y = 20 + 41 = 61.
        y = areaTop + (maxHeight - height) / 2;
    }

    /**
     * Mode 2 centres and mode 3 aligns right; anything else gives 8. For example, an item 60 wide
     * in 120 centres at 30. An item wider than the content gets a negative x.
     */
    private static int align(byte mode, int itemWidth, int contentWidth) {
        if (mode == 2) {
            return (contentWidth - itemWidth) / 2;
        }
        if (mode == 3) {
            return contentWidth - itemWidth;
        }
        return 8;
    }

    /**
     * [start, end) ranges of the lines of text in maxWidth. A newline or the section mark '\247'
     * ends a line and is not drawn.
     */
    private static int[][] wrap(String text, Font font, int maxWidth) {
        // Greedy fit by character widths. A line always takes at least one character, even one
        // wider than maxWidth, so the loop always moves on. For example, with 6 px characters and
        // maxWidth 20, "abcdefg" gives [0,3], [3,6], [6,7].
        ItemList lines = new ItemList();
        int length = text.length();
        int start = 0;
        while (start < length) {
            int end = start;
            int lineWidth = 0;
            while (end < length) {
                char c = text.charAt(end);
                if (c == '\n' || c == '\247') {
                    break;
                }
                int w = font.charWidth(c);
                if (lineWidth + w > maxWidth && end > start) {
                    break;
                }
                lineWidth += w;
                end++;
            }
            lines.add(new int[] {start, end});
            start = end;
            // Only the single break character is skipped, so two breaks in a row give an empty
            // line, while a break at the very end adds no line.
            if (start < length && (text.charAt(start) == '\n' || text.charAt(start) == '\247')) {
                start++;
            }
        }
        if (lines.size() == 0) {
            // An empty text still gives one empty line.
            lines.add(new int[] {0, 0});
        }
        int[][] ranges = new int[lines.size()][];
        for (int i = 0; i < ranges.length; i++) {
            ranges[i] = (int[]) lines.get(i);
        }
        return ranges;
    }

    private static boolean isSelect(MenuItem item) {
        return item.itemType == 5 || item.itemType == 55;
    }

    private static boolean isFocusable(MenuItem item) {
        // An image can take the focus only when it has a URL; other entries need isInteractive, or
        // type 55.
        if (item.itemType == 3) {
            return item.hasUrl();
        }
        return item.isInteractive() || item.itemType == 55;
    }

    /**
     * Steps from the entry after from in the direction of step and stops at either end without
     * wrapping; returns -1 when nothing is found.
     */
    private int nextFocus(int from, int step) {
        for (int i = from + step; i >= 0 && i < items.size(); i += step) {
            if (isFocusable((MenuItem) items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private int viewHeight() {
        return height - keyRowHeight();
    }

    private void scrollBy(int delta) {
        scrollY += delta;
        // The upper bound is applied first and the lower bound second, so content shorter than the
        // view always ends at 0. For example, content 300 in a 182 view can scroll at most 118.
        if (scrollY > contentHeight - viewHeight()) {
            scrollY = contentHeight - viewHeight();
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    private void showFocus() {
        if (focus == -1) {
            return;
        }
        // An entry above the view is scrolled to its top; one running past the bottom is scrolled
        // just enough to show its bottom edge. For example, y 150, height 40, scroll 0 and view
        // 182 scroll by 8.
        if (itemY[focus] < scrollY) {
            scrollY = itemY[focus];
        } else if (itemY[focus] + itemH[focus] > scrollY + viewHeight()) {
            scrollBy(itemY[focus] + itemH[focus] - scrollY - viewHeight());
        }
    }

    /**
     * Up and down move inside a focused select list first, then from entry to entry, or scroll a
     * plain message. Fire acts on the focused entry; without one it is the first soft key.
     */
    public final void handleKey(int action, int keyCode) {
        if (items == null) {
            return;
        }
        if (action == AppConfig.leftSoftKeyCode) {
            // With a single code there is no left key, so the press is ignored.
            if (keyCodes.length == 2) {
                carryOut(keyCodes[0]);
            }
            return;
        }
        if (action == AppConfig.rightSoftKeyCode) {
            // The right soft key always takes the last code.
            carryOut(keyCodes[keyCodes.length - 1]);
            return;
        }
        switch (action) {
            case Canvas.UP:
            case Canvas.DOWN: {
                int step = action == Canvas.UP ? -1 : 1;
                MenuItem item = focus != -1 ? (MenuItem) items.get(focus) : null;
                // Inside a focused select list the key moves the highlighted row; only at its
                // first or last row does it go on to the next entry.
                if (item != null && isSelect(item)) {
                    int row = SelectListItem.navIndex + step;
                    if (row >= 0 && row < ((SelectListItem) item).items.length) {
                        SelectListItem.navIndex = row;
                        break;
                    }
                }
                // A scrollable popup never moves the focus, and a list with no further focusable
                // entry in that direction scrolls instead.
                int next = scrollable ? -1 : nextFocus(focus, step);
                if (next == -1) {
                    scrollBy(step * lineHeight());
                    break;
                }
                focus = next;
                item = (MenuItem) items.get(focus);
                if (isSelect(item)) {
                    // Entering a select list from above highlights its first row, from below its
                    // last row.
                    SelectListItem.navIndex = step > 0 ? 0 : ((SelectListItem) item).items.length - 1;
                } else {
                    SelectListItem.navIndex = -1;
                }
                showFocus();
                break;
            }
            case Canvas.FIRE:
                if (focus != -1) {
                    activate(focus);
                } else {
                    // Without a focus, fire carries out the first code: the left key when there
                    // are two, the right key when there is one.
                    carryOut(keyCodes[0]);
                }
                break;
        }
    }

    /**
     * Fire on an entry: an input opens its editor, a select list takes the highlighted row, a
     * submit item sends its form, a link is followed.
     */
    private void activate(int index) {
        MenuItem item = (MenuItem) items.get(index);
        switch (item.itemType) {
            case 4:
                ((InputField) item).openEditor(8);
                break;
            case 5:
            case 55:
                if (SelectListItem.navIndex >= 0) {
                    ((SelectListItem) item).moveCursor(8);
                }
                break;
            case 6: {
                // The list is read into form before close runs, and the submit is given that list.
                ItemList form = items;
                close();
                ((SubmitItem) item).submit(8, index, form, true);
                break;
            }
            case 2:
            case 3:
            case 18:
                close();
                // Links, linked images and type-18 entries close the popup first and are then
                // followed by openLink.
                openLink(((LinkItem) item).url);
                break;
        }
    }

    private void close() {
        // Closing is left to the screen.
        screen.refreshPopup();
    }

    /**
     * Carries out a soft-key code.
     */
    private void carryOut(byte code) {
        // The content fields are copied before any branch calls close, and later steps use only
        // these copies.
        ItemList form = items;
        String url = target;
        String wait = waitText;
        MenuItem focused = focus != -1 ? (MenuItem) items.get(focus) : null;
        switch (code) {
            case -1:
                // no key
                return;
            case 2:
                // open the chosen link
                close();
                if (focused instanceof LinkItem) {
                    openLink(((LinkItem) focused).url);
                }
                break;
            case 4:
                // cancel the request the wait message stands for
                close();
                screen.resumeRequest();
                break;
            case 11:
                // the skin choice goes as a GET to its local URL
                close();
                submit(form, url, (byte) 0);
                break;
            case 13:
                close();
                // Leaves through the command handler.
                CommandHandler.exitToHome();
                break;
            case 21:
                close();
                // The flag is cleared before submitting; if the submit sets it, the wait dialog is
                // not shown.
                DialogHelper.inputError = false;
                submit(form, url, (byte) 1);
                if (wait != null && !DialogHelper.inputError) {
                    screen.showDialog(wait, "", "\u53d6\u6d88", (byte) 9, (byte) 4, null);
                }
                break;
            case 22:
                // back to the bag page the message names
                close();
                if (url != null && url.length() > 0) {
                    screen.openUrl(url, null, 3, (byte) 1);
                }
                break;
            case 25:
                close();
                // Sends the value of the first input to the number in target, then shows the wait
                // text if there is one.
                SmsSender.send(url, firstInputValue(form));
                if (wait != null) {
                    screen.showDialog(wait, "", "\u8fd4\u56de", (byte) 9, (byte) 10, null);
                }
                break;
            case 107:
                // delete all downloads
                close();
                BookPageLoader.getInstance(screen).reset();
                break;
            case 110:
                close();
                if (url != null && url.length() > 0) {
                    // Opens target through the page manager.
                    PageManager.getInstance().openUrl(url, false);
                }
                break;
            case 111:
                close();
                // Exits the application.
                MkBookApp.instance.exit();
                break;
            case 112:
                // update: the platform opens the download URL
                close();
                MkBookApp.instance.openUrl(url);
                break;
            case 113:
                close();
                // Dials the number in target through the platform.
                MkBookApp.instance.openUrl("tel:" + url);
                break;
            default:
                // 9, 10 and any other code only close
                close();
                break;
        }
        // Runs after every code except -1, which returns early.
        ReaderScreen.debugMode = true;
    }

    /**
     * Sends the named fields of the popup (inputs and select lists) to url through a submit
     * item, which reads their values by name.
     */
    private static void submit(ItemList form, String url, byte usePost) {
        // The parameter names of the inputs and select lists, in list order.
        ItemList names = new ItemList();
        for (int i = 0; i < form.size(); i++) {
            MenuItem item = (MenuItem) form.get(i);
            if (item.itemType == 4) {
                names.add(((InputField) item).paramName);
            } else if (isSelect(item)) {
                names.add(((SelectListItem) item).paramName);
            }
        }
        SubmitItem submit = new SubmitItem();
        submit.url = url;
        submit.usePost = usePost;
        submit.fields = new String[names.size()][2];
        for (int i = 0; i < names.size(); i++) {
            submit.fields[i][0] = (String) names.get(i);
            // Each field maps its name to "$" plus the name. For example, a single input "q" gives
            // {{"q", "$q"}}.
            submit.fields[i][1] = "$" + names.get(i);
        }
        // Only when there are exactly two named fields and the first one is userName.
        if (names.size() == 2 && "userName".equals(names.get(0))) {
            // the login pair, written the way a page's login form names it, so that the submit
            // item hands number and password to the login
            submit.fields = new String[][] {{"userName", "%userName&" + names.get(1)}};
        }
        // The submit is sent with the index of the last entry and the whole list.
        submit.submit(8, form.size() - 1, form, true);
    }

    private static String firstInputValue(ItemList form) {
        for (int i = 0; i < form.size(); i++) {
            MenuItem item = (MenuItem) form.get(i);
            if (item.itemType == 4) {
                return ((InputField) item).value;
            }
        }
        // An empty string when the popup has no input.
        return "";
    }

    /**
     * The row menus carry fixed keys for editing and deleting; other links open as on a page.
     */
    private void openLink(String url) {
        // The exact keys are tested before the prefixes, because "markEdit" and "markDelect" also
        // start with "mark" and "lastDelect" with "last".
        if (url.equals("markEdit")) {
            CommandHandler.getInstance().dispatchCommand(79);
        } else if (url.equals("markDelect")) {
            CommandHandler.getInstance().dispatchCommand(80);
        } else if (url.equals("lastDelect")) {
            CommandHandler.getInstance().dispatchCommand(81);
        } else if (url.startsWith("mark")) {
            openBookmark(url);
        } else if (url.startsWith("last")) {
            // After the "last" prefix comes the URL to open.
            PageManager.getInstance().openUrl(url.substring(4), false);
        } else if (url.startsWith("smsx")) {
            DialogHelper.getInstance();
            DialogHelper.sendSms(url);
        } else if (url.startsWith("local")) {
            // A local URL with neither marker does nothing.
            if (url.indexOf("GGregister") != -1) {
                CommandHandler.getInstance().dispatchCommand(101);
            } else if (url.indexOf("deleteDownloads") != -1) {
                CommandHandler.getInstance().dispatchCommand(87);
            }
        } else {
            PageManager.getInstance().openUrl(url, false);
        }
    }

    /**
     * "mark&mp=P&mt=T&mark=KEY": the page KEY at item P, line offset T. A page still in the cache
     * is laid out again at that place; one fetched anew once it arrives (ResponseHandler).
     */
    private void openBookmark(String url) {
        // The URL must carry &mp=, &mt= and &mark= in that order, with whole numbers in the first
        // two. For example, "mark&mp=3&mt=40&mark=abc" gives key abc, item 3 and offset 40.
        String key = url.substring(url.indexOf("&mark=") + 6);
        int item = Integer.parseInt(url.substring(url.indexOf("&mp=") + 4, url.indexOf("&mt=")));
        int offset = Integer.parseInt(url.substring(url.indexOf("&mt=") + 4, url.indexOf("&mark=")));
        PageManager.getInstance().openUrl(key, false);
        BookPage page = PageManager.getInstance().getCurrentPage();
        // The page is laid out at once only when, after openUrl, the current page has this key and
        // the item index exists; otherwise the place is kept in AppConfig for later.
        if (page != null && key.equals(page.getNodeKey()) && item < page.getItems().size()) {
            screen.layoutPage(item, offset, false, true, null);
            page.startIndex = item;
            page.currentIndex = item;
        } else {
            AppConfig.bookmarkPending = true;
            AppConfig.bookmarkItem = item;
            AppConfig.bookmarkOffset = offset;
        }
    }

    private int keyAt(int px) {
        // The right half of the key row is the last key. The left half is key 0 when there are two
        // keys, and -1 (nothing) otherwise. For example, x 10 and width 200: px 120 is 110 in,
        // which is at least 100, so it is the right key.
        if (px - x >= width / 2) {
            return keyCodes.length - 1;
        }
        return keyCodes.length == 2 ? 0 : -1;
    }

    public final void onPress(int px, int py) {
        pressX = px;
        pressY = py;
        lastY = py;
        dragged = false;
        // The press state is cleared first, so a press outside the box leaves nothing for
        // releaseAction to do.
        pressedKey = -1;
        pressedItem = -1;
        if (items == null || px < x || px >= x + width || py < y || py >= y + height) {
            return;
        }
        if (py >= y + viewHeight()) {
            pressedKey = keyAt(px);
            return;
        }
        int localX = px - x - PAD;
        // The touch is turned into content coordinates: the margin is taken off x, and the scroll
        // is added to y.
        int localY = py - y + scrollY;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.get(i);
            if (isFocusable(item) && localY >= itemY[i] && localY < itemY[i] + itemH[i]
                    && localX >= 0 && localX < width - PAD * 2) {
                focus = i;
                pressedItem = i;
                if (isSelect(item)) {
                    // The 4 extra pixels of the list are taken off, then the result is clamped to
                    // the rows. For example, y 40, a line step of 15 and localY 70 give (70 - 40 -
                    // 4) / 15 = 1.
                    int row = (localY - itemY[i] - 4) / lineHeight();
                    int rows = ((SelectListItem) item).items.length;
                    SelectListItem.navIndex = row < 0 ? 0 : (row >= rows ? rows - 1 : row);
                } else {
                    SelectListItem.navIndex = -1;
                }
                return;
            }
        }
    }

    /**
     * A drag of more than a few pixels scrolls the content and cancels the tap.
     */
    public final void onDrag(int px, int py) {
        if (items == null) {
            return;
        }
        // Moving more than 6 px on either axis counts as a drag; the flag stays set until the next
        // press.
        if (py - pressY > 6 || pressY - py > 6 || px - pressX > 6 || pressX - px > 6) {
            dragged = true;
        }
        // A press that started on a soft key never scrolls. Moving the finger up scrolls the
        // content down.
        if (dragged && pressedKey == -1) {
            scrollBy(lastY - py);
        }
        lastY = py;
    }

    public final void releaseAction() {
        // A drag, or a popup with no content, drops the tap.
        if (items == null || dragged) {
            pressedKey = -1;
            pressedItem = -1;
            return;
        }
        // A pressed soft key is handled before a pressed entry.
        if (pressedKey != -1) {
            int key = pressedKey;
            pressedKey = -1;
            carryOut(keyCodes[key]);
        } else if (pressedItem != -1) {
            int item = pressedItem;
            pressedItem = -1;
            activate(item);
        }
    }

    protected final void paintContent(Graphics g) {
        if (items == null) {
            return;
        }
        int viewHeight = viewHeight();
        g.setColor(AppConfig.backgroundColor);
        g.fillRect(0, 0, width, height);
        Image back = AppConfig.touchMode == 1 ? SkinManager.popupBackLightImage : SkinManager.popupBackImage;
        if (back != null) {
            // The background tiles cover only the view, not the key row.
            g.setClip(0, 0, width, viewHeight);
            for (int ty = 0; ty < viewHeight; ty += back.getHeight()) {
                for (int tx = 0; tx < width; tx += back.getWidth()) {
                    g.drawImage(back, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // The entries are clipped 1 px inside the border.
        g.setClip(1, 1, width - 2, viewHeight - 1);
        if (scrollable && SkinManager.warnImage != null) {
            // The warning image scrolls with the content.
            g.drawImage(SkinManager.warnImage, width / 2, PAD - scrollY, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(AppConfig.font);
        for (int i = 0; i < items.size(); i++) {
            int top = itemY[i] - scrollY;
            // Entries with no height, and those wholly outside the view, are skipped.
            if (itemH[i] == 0 || top + itemH[i] < 0 || top > viewHeight) {
                continue;
            }
            // The origin moves to the entry's row; paintItem adds the entry's own x.
            g.translate(PAD, top);
            paintItem(g, (MenuItem) items.get(i), itemX[i], i == focus);
            g.translate(-PAD, -top);
        }
        g.setClip(0, 0, width, height);
        if (contentHeight > viewHeight) {
            // position of the visible part within the content
            int barHeight = viewHeight * viewHeight / contentHeight;
            int barTop = scrollY * (viewHeight - barHeight) / (contentHeight - viewHeight);
            g.setColor(AppConfig.barColor);
            g.fillRect(width - 3, barTop, 2, barHeight);
        }
        g.setColor(AppConfig.barColor);
        // The key row background, under the labels.
        g.fillRect(0, viewHeight, width, height - viewHeight);
        g.setColor(AppConfig.focusColor);
        g.drawRect(0, 0, width - 1, height - 1);
        g.setFont(AppConfig.smallFont);
        g.setColor(AppConfig.titleColor);
        int labelY = viewHeight + 3;
        // The left label is drawn only when there are two keys; the last label is always drawn at
        // the right.
        if (keyLabels.length == 2) {
            g.drawString(keyLabels[0], PAD, labelY, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(keyLabels[keyLabels.length - 1], width - PAD, labelY, Graphics.TOP | Graphics.RIGHT);
        // With the origin at the corner of the box, this clip covers the whole screen again.
        g.setClip(-x, -y, ScreenManager.screenWidth, ScreenManager.screenHeight);
    }

    /**
     * Select lists are painted at 0,0 of the row, and their x is not used.
     */
    private static void paintItem(Graphics g, MenuItem item, int x, boolean focused) {
        switch (item.itemType) {
            case 1:
                ((TextBlock) item).drawText(x, 0, ((TextBlock) item).lineRanges, g, null);
                break;
            case 2:
            case 6:
            case 18:
                ((LinkItem) item).paintText(x, 0, ((LinkItem) item).lineRanges, focused, g);
                break;
            case 3: {
                ImageItem image = (ImageItem) item;
                g.drawImage(image.image, x, 0, Graphics.TOP | Graphics.LEFT);
                if (focused) {
                    g.setColor(AppConfig.focusColor);
                    g.drawRect(x, 0, image.image.getWidth(), image.image.getHeight());
                }
                break;
            }
            case 4: {
                InputField field = (InputField) item;
                // Input types 3, 5 and 6 are drawn underlined when they have no label.
                boolean underlined = (field.inputType == 3 || field.inputType == 6
                        || field.inputType == 5) && field.label == null;
                field.paint(x, 0, focused, g, false, underlined, false);
                break;
            }
            case 5:
            case 55:
                ((SelectListItem) item).paintItems(g, 0, 0);
                break;
        }
    }

    public final boolean isScrollable() {
        return false;
    }
}
