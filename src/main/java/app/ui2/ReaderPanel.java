/*
 * Switches the reader screen's overlay layer between three view states: 1 for plain reading, 2
 * with the icon menu open and 3 with the settings page open. onPoint maps event codes to
 * setViewState changes and to CommandHandler commands. layout and setViewState place the loading
 * strip above the button bar or at the bottom edge, depending on AppConfig.layoutMode.
 * savePageData is a separate persistence path that writes counters, cookies, marks and date
 * caches, then serialises the current page and the loader queues into the PageData record.
 */
package app.ui2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import midlet.MkBookApp;
import app.dialog.DialogHelper;
import app.util.GradientPainter;
import app.ui.widget.WidgetGroup;
import app.ui.listener.PointListener;
import app.ui3.ItemList;
import app.dialog.CommandHandler;
import app.dialog.PageMenu;
import app.book.BookPage;
import app.book.BookPageLoader;
import app.book.PageManager;
import app.ui3.AppConfig;
import app.book.io.RecordEncoder;
import app.store.CookieStore;
import app.store.RmsStore;
import app.cache.MarkTable;
import app.cache.VisitCounter;
import app.store2.BackgroundTasks;
import app.ui3.SkinManager;
import app.ui3.AccountService;
import app.reader2.MenuItem;
import app.reader2.TextPage;

/**
 * Root panel of the reader screen. It owns four children: iconMenu, settingsPage, loadingBar and
 * buttonBar. It keeps their visibility in step with viewState and routes pointer input to the
 * first visible child that consumes it.
 */
public final class ReaderPanel extends WidgetGroup implements PointListener {

    public void reloadButtons(boolean force) {
        buttonBar.loadLayout(false, force);
    }

    /**
     * checkedIcon serves both as the loading strip's pressed image and as one of the button bar's
     * images.
     */
    private Image checkedIcon;
    private Image checkedMidIcon;
    private Image functionIcon;
    private ButtonBar spareItem = null;
    public ButtonBar buttonBar = null;
    public IconMenuPanel iconMenu = null;
    public ReaderSettingsPage settingsPage = null;
    private NetworkProgressBar loadingBar = null;

    private CommandHandler commandHandler;
    /**
     * Holds 1, 2 or 3 as handled by setViewState. It stays 0 until the constructor's setViewState
     * call, so that first call counts as a change.
     */
    public byte viewState;

    /**
     * Saves in a fixed order: visit counter, cookies, channel marks in the channel_mark record
     * store, the date caches, then the page snapshot. Only the snapshot part is guarded by a
     * catch; exceptions in the earlier steps propagate to the caller.
     */
    public void savePageData() {
        VisitCounter.getInstance().save();
        CookieStore.save();
        MarkTable.getInstance();
        byte[] data = MarkTable.toBytes();
        RmsStore chMark = new RmsStore("channel_mark");
        chMark.write(data);
        chMark.close();

        // Drop cached entries dated more than a week before the last message date.
        for (int i = 0; i < AppConfig.primaryCache.size(); ++i) {
            int[] now = AccountService.parseDate(AppConfig.lastMessage);
            int[] last = AccountService.parseDate((String)AppConfig.primaryCache.get(i));
            // Weights the three parsed fields by 365, 30 and 1. For example, field differences 0,
            // 1 and -25 give 30 - 25 = 5 days and the entry is kept, while 0, 1 and -20 give 10
            // days and it is dropped.
            int days = (now[0] - last[0]) * 365 + (now[1] - last[1]) * 30 + (now[2] - last[2]);
            if (days > 7) {
                // primaryCache and secondaryCache are parallel lists, so an entry is removed from
                // both at the same index, and i steps back to test the element that moved into
                // that slot.
                AppConfig.primaryCache.removeAt(i);
                AppConfig.secondaryCache.removeAt(i);
                --i;
            }
        }

        // After pruning, lastMessage is appended with a new counters entry {queueSize, 0,
        // maxRetries}, so both lists stay the same length before they are saved together.
        int[] counts = {AppConfig.queueSize, 0, AppConfig.maxRetries};
        AppConfig.primaryCache.add(AppConfig.lastMessage);
        AppConfig.secondaryCache.add(counts);
        BackgroundTasks.getInstance();
        BackgroundTasks.saveCaches(AppConfig.primaryCache, AppConfig.secondaryCache);

        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;

        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            // PageData begins with a 0 byte. It then holds either a single 0 int, or the encoded
            // current page as a length plus bytes followed by the chapter block.
            dos.writeByte(0);

            int lineOffset;
            String url;
            int startIndex;
            // No page is saved if none is current, if its key contains any of these markers, if it
            // has no items, or if its mode is 2.
            if (PageManager.getInstance().getCurrentPage() != null && (url = PageManager.getInstance().getCurrentPage().getNodeKey()).indexOf("na=W_Page") == -1 && url.indexOf("na=AD_Page") == -1 && url.indexOf("local://") == -1 && url.indexOf("na=Bag_Page") == -1 && PageManager.getInstance().getCurrentPage().getItems().size() != 0 && PageManager.getInstance().getCurrentPage().getMode() != 2) {
                RecordEncoder encoder = new RecordEncoder();
                byte[] pageData = encoder.encodePageData(PageManager.getInstance().getCurrentPage());
                dos.writeInt(pageData.length);
                dos.write(pageData, 0, pageData.length);
                BookPage current = PageManager.getInstance().getCurrentPage();
                // A chapter page writes startIndex, lineOffset and the constant 1. It then writes
                // the pending and done loader lists, each as a count followed by UTF strings, and
                // every page in the tree from the root as a count followed by length-prefixed
                // encodings. A reader must consume the fields in exactly this order.
                if (DialogHelper.isChapterPage()) {
                    lineOffset = 0;
                    startIndex = current.startIndex;
                    MenuItem item;
                    // lineOffset stays 0 unless the item at startIndex is focusable, has type 9
                    // and has x other than -1. That item is then read as a TextPage, and the
                    // offset is the first entry of its first visible line's range.
                    if ((item = (MenuItem)current.getItems().get(current.startIndex)).x != -1 && item.focusable && item.itemType == 9) {
                        TextPage textPage = (TextPage)item;
                        lineOffset = textPage.lineRanges[textPage.firstVisible][0];
                    }

                    dos.writeInt(startIndex);
                    dos.writeInt(lineOffset);
                    dos.writeInt(1);
                    BookPageLoader loader = BookPageLoader.getInstance(MkBookApp.controller);
                    ItemList pending = loader.getPending();
                    ItemList done = loader.getDone();
                    ItemList pageTree = PageManager.getInstance().collectPages(PageManager.getInstance().getRootPage());
                    dos.writeInt(pending.size());

                    int m;
                    for(m = 0; m < pending.size(); ++m) {
                        dos.writeUTF((String)pending.get(m));
                    }

                    dos.writeInt(done.size());

                    for(m = 0; m < done.size(); ++m) {
                        dos.writeUTF((String)done.get(m));
                    }

                    dos.writeInt(pageTree.size());

                    for(m = 0; m < pageTree.size(); ++m) {
                        data = encoder.encodePageData((BookPage)pageTree.get(m));
                        dos.writeInt(data.length);
                        dos.write(data);
                    }
                } else {
                    // A non-chapter page writes three 0 ints in place of startIndex, lineOffset
                    // and the flag, and writes no lists.
                    dos.writeInt(0);
                    dos.writeInt(0);
                    dos.writeInt(0);
                    BookPageLoader.getInstance(MkBookApp.controller).reset();
                }
            } else {
                dos.writeInt(0);
                BookPageLoader.getInstance(MkBookApp.controller).reset();
            }

            BackgroundTasks.getInstance();
            // The snapshot goes to BackgroundTasks under the name PageData, followed by a
            // LocalSetting entry carrying AppConfig.language.
            BackgroundTasks.saveData(bos.toByteArray(), "PageData");
            BackgroundTasks tasks = BackgroundTasks.getInstance();
            tasks.saveSetting("LocalSetting", 24, 0, AppConfig.language, 0, null, null, true);
        } catch (Exception e) {
            BackgroundTasks.getInstance();
            // On any failure while building or saving, the PageData entry is removed instead of
            // keeping an earlier one.
            BackgroundTasks.removeData("PageData");
        }

    }

    public ReaderPanel(int x, int y, int width, int height) {
        super(1, 0, 0, width, height);
        this.spareItem = null;
        this.buttonBar = null;
        this.iconMenu = null;
        this.settingsPage = null;
        this.loadingBar = null;
        this.commandHandler = CommandHandler.getInstance();
        this.checkedIcon = GradientPainter.loadImage("/Skin/TouchSkin/menu/checked.png");
        this.checkedMidIcon = GradientPainter.loadImage("/Skin/TouchSkin/menu/checkedMid.png");
        this.functionIcon = GradientPainter.loadImage("/Skin/TouchSkin/menu/function.png");
        // Children are added in this order, but the input handlers route events in their own
        // order.
        this.iconMenu = new IconMenuPanel(0, AppConfig.buttonBarHeight, this.width - 6, this.height - AppConfig.buttonBarHeight, this);
        this.iconMenu.setVisible(false);
        this.addChild(this.iconMenu);
        this.settingsPage = new ReaderSettingsPage(0, AppConfig.buttonBarHeight, this.width - 6, this.height - AppConfig.buttonBarHeight);
        this.settingsPage.setVisible(false);
        this.addChild(this.settingsPage);
        this.loadingBar = new NetworkProgressBar(0, this.height - AppConfig.buttonBarHeight - AppConfig.smallFontHeight - 2, this.width, AppConfig.smallFontHeight + 2, SkinManager.touchIcons[7], this.checkedIcon);
        this.loadingBar.setVisible(false);
        this.addChild(this.loadingBar);
        this.buttonBar = new ButtonBar(0, this.height - AppConfig.buttonBarHeight, this.width, AppConfig.buttonBarHeight, SkinManager.buttonBarImage, this.checkedIcon, this.checkedMidIcon, this.functionIcon, this, 5, false, SkinManager.touchIcons);
        this.buttonBar.setVisible(true);
        this.addChild(this.buttonBar);
        // layout runs before setViewState(1) so every child has its position. Because viewState is
        // still 0, that call counts as a change and reloads the buttons.
        this.layout(width, height);
        this.setViewState((byte) 1);
    }

    /**
     * The menus are 6 px narrower than the panel, and the icon menu reaches 3 px further down than
     * the settings page. The loading strip sits directly above the button bar in layout mode 0 and
     * at the bottom edge otherwise. With height 320, buttonBarHeight 40 and smallFontHeight 14,
     * that puts it at y = 264 or y = 304.
     */
    public void layout(int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;
        this.buttonBar.setArea(0, this.height - AppConfig.buttonBarHeight, newWidth, AppConfig.buttonBarHeight);
        this.iconMenu.setBounds(0, 0, newWidth - 6, this.height - AppConfig.buttonBarHeight + 3);
        this.settingsPage.layout(0, 0, newWidth - 6, this.height - AppConfig.buttonBarHeight);
        if (AppConfig.layoutMode == 0) {
            this.loadingBar.placeAt(0, this.height - AppConfig.buttonBarHeight - AppConfig.smallFontHeight - 2, newWidth, AppConfig.smallFontHeight + 2);
        } else {
            this.loadingBar.placeAt(0, this.height - AppConfig.smallFontHeight - 2, newWidth, AppConfig.smallFontHeight + 2);
        }

    }

    /**
     * Tries the icon menu, settings page, button bar and loading strip in that order. A child is
     * asked only if it is non-null and visible, and the first to return true ends the search;
     * handleRelease and handleDrag use the same order.
     */
    public boolean handlePress(int x, int y) {
        if (this.iconMenu != null && this.iconMenu.isVisible() && this.iconMenu.onPointerPressed(x, y)) {
            return true;
        } else if (this.settingsPage != null && this.settingsPage.isVisible() && this.settingsPage.onPress(x, y)) {
            return true;
        } else if (this.buttonBar != null && this.buttonBar.isVisible() && this.buttonBar.onPress(x, y)) {
            return true;
        } else {
            return this.loadingBar != null && this.loadingBar.isVisible() && this.loadingBar.pressDown(x, y);
        }
    }

    public boolean handleRelease(int x, int y) {
        if (this.iconMenu != null && this.iconMenu.isVisible() && this.iconMenu.onPointerReleased(x, y)) {
            return true;
        } else if (this.settingsPage != null && this.settingsPage.isVisible() && this.settingsPage.onRelease(x, y)) {
            return true;
        } else if (this.buttonBar != null && this.buttonBar.isVisible() && this.buttonBar.onRelease(x, y)) {
            return true;
        } else {
            return this.loadingBar != null && this.loadingBar.isVisible() && this.loadingBar.pressUp(x, y);
        }
    }

    public boolean handleDrag(int x, int y) {
        if (this.iconMenu != null && this.iconMenu.isVisible() && this.iconMenu.onPointerDragged(x, y)) {
            return true;
        } else if (this.settingsPage != null && this.settingsPage.isVisible() && this.settingsPage.onDrag(x, y)) {
            return true;
        } else if (this.buttonBar != null && this.buttonBar.isVisible() && this.buttonBar.onDrag(x, y)) {
            return true;
        } else {
            return this.loadingBar != null && this.loadingBar.isVisible() && this.loadingBar.dragTo(x, y);
        }
    }

    /**
     * Maps an event code to a state change, a command, or both. Codes with no case are ignored.
     */
    public void onPoint(int event, int param) {
        BookPage page;
        switch (event) {
            case 1:
            case 3:
            case 8:
            case 77:
            case 99:
                this.commandHandler.dispatchCommand(event);
                this.setViewState((byte) 1);
                return;
            default:
                return;
            case 4:
            case 17:
            case 18:
            case 19:
            case 91:
                this.commandHandler.dispatchCommand(event);
                this.setViewState((byte) 1);
                return;
            case 6:
                this.setViewState((byte) 3);
                return;
            // Back codes step one level. Settings (3) goes to the icon menu (2) after
            // flushPendingRedraw, and the icon menu goes to reading (1); in any other state the
            // code is dispatched as a command instead.
            case 7:
            case 90:
            case 204:
                byte state = this.viewState;
                if (state == 3) {
                    CommandHandler.getInstance().flushPendingRedraw();
                    this.setViewState((byte) 2);
                    return;
                }

                if (state == 2) {
                    this.setViewState((byte) 1);
                    return;
                }
                this.commandHandler.dispatchCommand(event);
                return;
            case 11:
                this.commandHandler.dispatchCommand(event);
                return;
            case 68:
            case 69:
                this.toggleFullScreen();
                return;
            case 201:
                this.setViewState((byte) 1);
                this.commandHandler.dispatchCommand(event);
                return;
            // 202 toggles the icon menu: from state 2 back to 1, from any other state to 2.
            case 202:
                state = this.viewState;
                if (state != 2) {
                    this.setViewState((byte) 2);
                    return;
                }
                this.setViewState((byte) 1);
                return;
            case 203:
                this.setViewState((byte) 1);
                this.commandHandler.dispatchCommand(event);
                return;
            case 205:
                this.setViewState((byte) 2);
                this.commandHandler.dispatchCommand(event);
                return;
            case 206:
                this.commandHandler.dispatchCommand(event);
                return;
            case 207:
                this.setViewState((byte) 1);
                this.commandHandler.dispatchCommand(event);
                return;
            // These codes dispatch a different command number: 305 sends 5, 312 sends 12 and 313
            // sends 13.
            case 305:
                this.setViewState((byte) 1);
                this.commandHandler.dispatchCommand(5);
                return;
            case 312:
                this.setViewState((byte) 1);
                this.commandHandler.dispatchCommand(12);
                return;
            case 313:
                this.commandHandler.dispatchCommand(13);
                this.setViewState((byte) 1);
                return;
            case 1118:
                this.showSkinMenu();
                return;
            case 1161:
            case 1162:
            case 1164:
            case 1165:
                this.commandHandler.dispatchCommand(event);
                return;
            case 1163:
                // Needs a current page, which is tapped at its currentIndex with coordinates 8, 8
                // before the command goes out.
                page = PageManager.getInstance().getCurrentPage();
                page.onTap(8, 8, page.currentIndex);
                this.commandHandler.dispatchCommand(event);
                return;
        }
    }

    /**
     * Needs a current page and does nothing while its redraw flag is set. Otherwise it dispatches
     * 68 in layout mode 1 and 69 in other modes, whichever of the two codes triggered it, then
     * returns to reading state.
     */
    public void toggleFullScreen() {
        if (!PageManager.getInstance().getCurrentPage().redraw) {
            if (AppConfig.layoutMode == 1) {
                this.commandHandler.dispatchCommand(68);
            } else {
                this.commandHandler.dispatchCommand(69);
            }

            this.setViewState((byte) 1);
        }
    }

    public void setViewState(byte newState) {
        try {
            // viewState is assigned before the switch. If a step throws, the exception is only
            // printed, and the new state stays recorded with the children partly updated. Values
            // other than 1, 2 and 3 change only the field.
            byte previousState = this.viewState;
            this.viewState = newState;
            switch(newState) {
                case 1:
                    // In layout mode 1 the button bar is hidden in reading state and the loading
                    // strip moves to the bottom edge; otherwise both are placed as in layout.
                    if (AppConfig.layoutMode == 1) {
                        this.buttonBar.setVisible(false);
                        this.loadingBar.y = this.height - AppConfig.smallFontHeight - 2;
                    } else {
                        this.buttonBar.y = this.height - AppConfig.buttonBarHeight;
                        this.loadingBar.y = this.height - AppConfig.buttonBarHeight - AppConfig.smallFontHeight - 2;
                        this.buttonBar.setVisible(true);
                    }

                    // This test runs before the icon menu is hidden below. So leaving the menu
                    // while pageLoading is set shows the strip even without a current page.
                    if ((PageManager.getInstance().getCurrentPage() != null || this.iconMenu.isVisible()) && AppConfig.pageLoading) {
                        this.loadingBar.setVisible(true);
                    }

                    if (this.iconMenu.isVisible()) {
                        this.iconMenu.setVisible(false);
                    }

                    MkBookApp.controller.getCurrentView().setTextVisible(true);
                    MkBookApp.controller.getIndicator().layoutForState(1);
                    MkBookApp.controller.redrawView();
                    // In state 1 the button layout reloads only on an actual change. States 2 and
                    // 3 always reload it.
                    if (newState != previousState) {
                        this.reloadButtons(true);
                    }
                    break;
                case 2:
                    this.iconMenu.layoutItems();
                    this.iconMenu.setVisible(true);
                    if (this.loadingBar.isVisible()) {
                        this.loadingBar.setVisible(false);
                    }

                    this.buttonBar.setVisible(true);
                    if (this.settingsPage != null && this.settingsPage.isVisible()) {
                        this.settingsPage.setVisible(false);
                    }

                    // The indicator codes differ from the view states: state 2 passes 3 here, and
                    // state 3 passes 2 below.
                    MkBookApp.controller.getIndicator().layoutForState(3);
                    this.iconMenu.scrollOffset = 0;
                    this.iconMenu.syncScrollToReader();
                    this.reloadButtons(true);
                    break;
                case 3:
                    // States 2 and 3 both hide the loading strip and keep the button bar shown,
                    // and each hides the other's panel.
                    this.settingsPage.resetScrollIfTaller(0);
                    this.settingsPage.setVisible(true);
                    if (this.loadingBar.isVisible()) {
                        this.loadingBar.setVisible(false);
                    }

                    this.buttonBar.setVisible(true);
                    if (this.iconMenu != null) {
                        this.iconMenu.setVisible(false);
                    }

                    MkBookApp.controller.getIndicator().layoutForState(2);
                    this.settingsPage.scrollOffset = 0;
                    this.settingsPage.updateScrollBar();
                    this.reloadButtons(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setLoadingShown(boolean show) {
        if (show) {
            this.loadingBar.resetProgress(0);
            this.loadingBar.setVisible(true);
        } else {
            // Hiding also clears pageLoading, so a later setViewState(1) will not re-show the
            // strip.
            AppConfig.pageLoading = false;
            this.loadingBar.setVisible(false);
            this.loadingBar.resetProgress(0);
        }
    }

    public void setSelectedButton(int position) {
        this.buttonBar.setSelectedIndex(position);
    }

    public void setLeftButtons(byte mode) {
        this.buttonBar.setLeftMode(mode);
    }

    public void setRightButtons(byte mode) {
        this.buttonBar.setRightMode(mode);
    }

    public void showSkinMenu() {
        this.setViewState((byte) 1);
        PageMenu.getInstance().showSkinMenu();
    }

    /**
     * True when the loading strip, the settings page or the icon menu is visible; hasActiveMenu
     * below leaves the loading strip out.
     */
    public boolean hasActiveControl() {
        return this.loadingBar != null && this.loadingBar.isVisible() || this.settingsPage != null && this.settingsPage.isVisible() || this.iconMenu != null && this.iconMenu.isVisible();
    }

    public boolean hasActiveMenu() {
        return this.iconMenu != null && this.iconMenu.isVisible() || this.settingsPage != null && this.settingsPage.isVisible();
    }
}
