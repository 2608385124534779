/*
 * Routes numeric menu commands, touch actions and text-form results to page navigation, reader
 * settings, bookmark editing and account screens. dispatchCommand is the central switch. Its cases
 * read the current page from PageManager and change AppConfig fields, then save the new value with
 * BackgroundTasks.saveSetting under the LocalSetting key, or open screens and URLs through
 * MkBookApp.controller and PageMenu. Input forms created here pass this handler as their listener,
 * and onValue handles result 3 by storing a new bookmark for the current page and result 1 by
 * renaming the focused bookmark link. Line-gap and font changes only set pendingRedraw; the redraw
 * happens when flushPendingRedraw is called.
 */
package app.dialog;

import app.book.BookPage;
import app.book.BookPageLoader;
import app.book.PageManager;
import app.book.WidgetFactory;
import app.net2.RequestDispatcher;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.TextPage;
import app.store.UrlUtil;
import app.store2.BackgroundTasks;
import app.ui.listener.PointListener;
import app.ui.screen.ScreenManager;
import app.ui.task.StringListener;
import app.ui2.InputForm;
import app.ui3.AccountService;
import app.ui3.AppConfig;
import app.ui3.ItemList;
import app.ui3.SkinManager;
import midlet.MkBookApp;

/**
 * Singleton dispatcher for menu commands, touch points and text input results. linePitch, the
 * line height plus the line spacing, is read from AppConfig once, when the instance is created.
 */
public final class CommandHandler implements PointListener, StringListener
{
    /**
     * Created on the first getInstance call; no other code here assigns it.
     */
    private static CommandHandler instance;
    /**
     * Divisor for pageLineCount and the row height passed to showPage in redrawPage and the
     * layout-mode case.
     */
    private int linePitch = AppConfig.lineHeight + AppConfig.lineGap;
    /**
     * Set by the line-gap and font cases of dispatchCommand; cleared only in flushPendingRedraw,
     * after it has redrawn.
     */
    private boolean pendingRedraw;
    
    /**
     * Lazily creates the single handler, so every caller shares the same linePitch and
     * pendingRedraw state.
     */
    public static CommandHandler getInstance()
    {
        if(instance == null)
        {
            instance = new CommandHandler();
        }
        return instance;
    }
    
    /**
     * Drops every touch action when lastQuery is non-empty, keyNum7 is 0 and the menu button bar
     * is inactive. Otherwise, action 4 is passed to dispatchCommand as command 0, and other
     * actions are ignored. lastQuery must not be null here, because equals is called on it
     * directly.
     */
    public final void onPoint(int action, int index)
    {
        if(!AppConfig.lastQuery.equals("") &&
           AppConfig.keyNum7 == 0 &&
           !MkBookApp.controller.menu.buttonBar.isActive())
        {
            return;
        }
        
        switch(action)
        {
        case 4:
            dispatchCommand(0);
            break;
        default:
            break;
        }
    }
    
    /**
     * Each case acts and returns, and ids without a case fall to default and do nothing. Several
     * pairs share one action: 18 and 501, 19 and 502, 102 and 503, and 13 and 509.
     */
    public final void dispatchCommand(int cmd)
    {
        switch(cmd)
        {
        case 1:
        case 2:
        case 3:
        {
            // Offline mode blocks commands 1 and 2, but command 3 still goes through.
            if(AppConfig.isOffline && (cmd == 1 || cmd == 2))
            {
                return;
            }
            String target = null;
            BookPage page = PageManager.getInstance().getCurrentPage();
            // On a book URL, cmd is ignored. The target is the first link item (itemType 2) whose
            // text equals 下章 or contains >>下一章. If none matches, target stays null and nothing
            // opens.
            if(UrlUtil.isBookUrl(page.getNodeKey()))
            {
                ItemList items = page.getItems();
                for(int n = items.size(), i = 0; i < n; i++)
                {
                    // Every item is cast to MenuItem, so the page's item list must hold only
                    // MenuItem objects.
                    MenuItem item = (MenuItem) items.get(i);
                    LinkItem link;
                    if(item.itemType == 2 &&
                       ((link = (LinkItem) item).text.equals("下章") || link.text.indexOf(">>下一章") != -1))
                    {
                        target = link.url;
                        break;
                    }
                }
            }
            else if(page.entries.size() == 2)
            {
                // With two entries, each a String[] of label and URL: command 3 takes the second
                // URL, command 2 the first, and command 1 the first only if its label is not 上一章.
                // For example, [[上一章,u1],[下一章,u2]] gives null for cmd 1, so nothing opens, u1 for
                // cmd 2 and u2 for cmd 3.
                if(cmd == 3)
                {
                    target = ((String[]) page.entries.get(1))[1];
                }
                else if(cmd == 2)
                {
                    target = ((String[]) page.entries.get(0))[1];
                }
                else
                {
                    if(cmd == 1)
                    {
                        String label = ((String[]) page.entries.get(0))[0];
                        if(!label.equals("上一章"))
                        {
                            target = ((String[]) page.entries.get(0))[1];
                        }
                    }
                }
            }
            else
            {
                // Entries are indexed by cmd - 1, so commands 1, 2 and 3 read entries 0, 1 and 2;
                // the list must hold at least cmd entries.
                target = ((String[]) page.entries.get(cmd - 1))[1];
            }
            if(target == null)
            {
                return;
            }
            PageManager.getInstance().openUrl(target, false);
            return;
        }
        case 4:
        {
            PageManager.getInstance().openUrl(ServerUrls.getInstance().getWPageUrl(), false);
            return;
        }
        case 5:
        {
            showLastRead();
            return;
        }
        case 7:
        {
            PageMenu.getInstance().showSearchForm();
            return;
        }
        case 8:
        {
            // The book id is taken from the current page's key and appended to the bag-book URL.
            // The page is opened through the controller rather than PageManager.openUrl.
            String pageUrl = PageManager.getInstance().getCurrentPage().getNodeKey();
            String bookId = ServerUrls.extractBookId(pageUrl);
            pageUrl = ServerUrls.getInstance().getBagBookUrl() + bookId;
            MkBookApp.controller.openPage(pageUrl, null, 3, (byte) 1);
            return;
        }
        case 11:
        {
            DialogHelper.confirmExit();
            return;
        }
        case 12:
        {
            String[][] bookmarks = BackgroundTasks.getInstance().getBookmarks();
            PageMenu.getInstance().showBookmarkPage(bookmarks);
            return;
        }
        case 13:
        {
            addBookmark();
            return;
        }
        case 17:
        {
            PageMenu.getInstance().showLoginForm();
            return;
        }
        case 18:
        case 501:
        {
            // This handler is the form's listener, so the entered text comes back through onValue.
            InputForm form = new InputForm("推荐好友", "", MkBookApp.controller, null, 4, 4, this, null);
            ScreenManager.showScreen(form);
            return;
        }
        case 19:
        case 502:
        {
            PageMenu.getInstance().showHelpPage();
            return;
        }
        case 20:
        {
            PageMenu.getInstance().showAboutPage();
            return;
        }
        case 29:
        case 30:
        case 31:
        {
            // The command number itself is never read, so 29, 30 and 31 behave the same. The
            // current touchMode is stored as setting 13, and the text is shown again after
            // SkinManager applies its palette.
            BackgroundTasks.getInstance().saveSetting("LocalSetting", 
                    13, 0, AppConfig.touchMode, 0, null, null, true);
            MkBookApp.controller.showText(true);
            BackgroundTasks.getInstance()
            .saveSetting("LocalSetting", 13, 0, AppConfig.touchMode, 0, null, null, true);
            SkinManager.getInstance().applyPalette();
            MkBookApp.controller.showText(true);
            return;
        }
        case 37:
        case 38:
        {
            // An odd cmd (37) gives -2 and an even one (38) gives +2. For example, lineGap 4 with
            // 37 becomes 2 and recomputes; 2 with 37 becomes 0 and is reset to 2; 10 with 38
            // becomes 12 and is capped at 10.
            int delta = cmd % 2 != 0 ? -2 : 2;
            AppConfig.lineGap += delta;
            // The offset is capped at 10, and a value of 0 or less is reset to 2. pageLineCount is
            // only recomputed when neither limit was hit.
            if(AppConfig.lineGap > 10)
            {
                AppConfig.lineGap = 10;
            }
            else if(AppConfig.lineGap <= 0)
            {
                AppConfig.lineGap = 2;
            }
            else
            {
                int total = AppConfig.textAreaHeight;
                // pageLineCount is the ceiling of textAreaHeight / linePitch. For example 100 / 30 gives
                // 4, and 90 / 30 gives 3.
                if(total % linePitch == 0)
                {
                    AppConfig.pageLineCount = total / linePitch;
                }
                else
                {
                    AppConfig.pageLineCount = total / linePitch + 1;
                }
                // Only marks the page as stale; the visible redraw waits for flushPendingRedraw.
                pendingRedraw = true;
                // Moves the page's focus back to item index 1, since old positions no longer match
                // the new line layout.
                PageManager.getInstance().getCurrentPage().currentIndex = 1;
                // Setting 17 keeps the gap in the integer value argument instead of the byte
                // argument used by other settings.
                BackgroundTasks.getInstance()
                .saveSetting("LocalSetting", 17, 1, (byte) 0, AppConfig.lineGap, null, null, true);
            }
            return;
        }
        case 39:
        case 40:
        case 41:
        {
            // Commands 39, 40 and 41 select font index 0, 1 and 2; choosing the font already in
            // use does nothing and saves nothing.
            if(AppConfig.fontIndex != cmd - 39)
            {
                AppConfig.fontIndex = (byte) (cmd - 39);
                switch(AppConfig.fontIndex)
                {
                case 0:
                    AppConfig.font = AppConfig.smallFont;
                    break;
                case 1:
                default:
                    AppConfig.fontIndex = 1;
                    AppConfig.font = AppConfig.mediumFont;
                    break;
                case 2:
                    AppConfig.font = AppConfig.largeFont;
                    break;
                }
                // The width of the CJK glyph 天 is the cell size. For example, lineWidth 176 with
                // charWidth 16 gives columnCount 11 characters per line.
                AppConfig.charWidth = AppConfig.font.charWidth('天');
                AppConfig.lineHeight = AppConfig.font.getHeight();
                AppConfig.pageLineCount = DialogHelper.divideCeil(AppConfig.textAreaHeight, linePitch);
                AppConfig.columnCount = AppConfig.lineWidth / AppConfig.charWidth;
                pendingRedraw = true;
                if(pendingRedraw)
                {
                    PageManager.getInstance().getCurrentPage().currentIndex = 1;
                }
                // Setting 2 stores the font index so it can be restored later.
                BackgroundTasks.getInstance()
                .saveSetting("LocalSetting", 2, 0, AppConfig.fontIndex, 0, null, null, true);
            }
            return;
        }
        case 44:
        case 45:
        case 46:
        case 47:
        case 100:
        {
            // Command 100 is mapped to style 4, the slot past commands 44 to 47, whose own case
            // label 48 selects imageMode.
            if(cmd == 100)
            {
                cmd = 48;
            }
            // Commands 44 to 47 give cacheSizeIndex 0 to 3, and 100 gives 4. The cache is resized
            // only on a real change, before the index is saved as setting 5.
            if(AppConfig.cacheSizeIndex != (byte) (cmd - 44))
            {
                AppConfig.cacheSizeIndex = (byte) (cmd - 44);
                PageManager.updateCacheSize();
                BackgroundTasks.getInstance()
                .saveSetting("LocalSetting", 5, 0, AppConfig.cacheSizeIndex, 0, null, null, true);
            }
            return;
        }
        case 48:
        case 49:
        {
            // Commands 48 and 49 give imageMode 0 and 1, saved as setting 6.
            if(AppConfig.imageMode != (byte) (cmd - 48))
            {
                AppConfig.imageMode = (byte) (cmd - 48);
                BackgroundTasks.getInstance()
                .saveSetting("LocalSetting", 6, 0, AppConfig.imageMode, 0, null, null, true);
            }
            return;
        }
        case 50:
        case 51:
        case 52:
        {
            // Commands 50, 51 and 52 give listSizeIndex 0, 1 and 2, saved as setting 7.
            if(AppConfig.listSizeIndex != (byte) (cmd - 50))
            {
                AppConfig.listSizeIndex = (byte) (cmd - 50);
                BackgroundTasks.getInstance()
                .saveSetting("LocalSetting", 7, 0, AppConfig.listSizeIndex, 0, null, null, true);
            }
            return;
        }
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        {
            // Commands 53 to 62 give preloadCount 1 to 10; for example, 57 gives 5. The value is
            // saved as setting 19.
            if(AppConfig.preloadCount != cmd - 52)
            {
                AppConfig.preloadCount = (byte) (cmd - 52);
                BackgroundTasks.getInstance()
                .saveSetting("LocalSetting", 19, 0, AppConfig.preloadCount, 0, null, null, true);
            }
            return;
        }
        case 77:
        {
            // Uses the same book-id extraction as case 8, but builds the book page URL and opens
            // it through PageManager.
            String pageUrl = PageManager.getInstance().getCurrentPage().getNodeKey();
            String bookId = ServerUrls.extractBookId(pageUrl);
            pageUrl = ServerUrls.getInstance().getBookPageUrl(bookId);
            PageManager.getInstance().openUrl(pageUrl, false);
            return;
        }
        case 79:
        {
            // Reads the item at the page's focus index. Only a link whose URL starts with "mark"
            // opens the rename form, prefilled with the link's current text.
            MenuItem menuItem = (MenuItem) PageManager.getInstance().getCurrentPage().getItems()
                                       .get(PageManager.getInstance().getCurrentPage().currentIndex);
            LinkItem link;
            if(menuItem.itemType == 2 &&
               (link = (LinkItem) menuItem).url.startsWith("mark"))
            {
                InputForm form = new InputForm("编辑书签", link.text, MkBookApp.controller, null, 1, 5, this, null);
                ScreenManager.showScreen(form);
            }
            return;
        }
        case 68:
        case 69:
        {
            // Commands 68 and 69 give layout mode 0 or 1. After the layout is recomputed the view
            // is rebuilt, through redrawPage on a chapter page.
            if(AppConfig.layoutMode != (byte) (cmd - 68))
            {
                // Setting 21 stores the mode. Layout is recomputed and the menu closed before the
                // page is drawn again with the new geometry.
                AppConfig.layoutMode = (byte) (cmd - 68);
                BackgroundTasks.getInstance()
                .saveSetting("LocalSetting", 21, 0, AppConfig.layoutMode, 0, null, null, true);
                SkinManager.getInstance().computeLayout();
                MkBookApp.controller.resetView();
                MkBookApp.controller.closeMenu(false);
                if(DialogHelper.isChapterPage())
                {
                    redrawPage();
                }
                else
                {
                    MkBookApp.controller.showPage(AppConfig.pageLineCount, 
                    linePitch, ScreenManager.screenWidth, AppConfig.textAreaHeight);
                }
            }
            return;
        }
        case 99:
        {
            // Clears the loading flag that showRegister sets after starting registration, then
            // lets the controller resume its request.
            AppConfig.pageLoading = false;
            MkBookApp.controller.resumeRequest();
            return;
        }
        case 101:
        {
            showRegister();
            return;
        }
        case 102:
        case 503:
        {
            MkBookApp.controller.openPage(ServerUrls.getInstance().getMorePageUrl(), null, 3, (byte) 1);
            return;
        }
        case 201:
        {
            // With no stored lastQuery, the user is sent to the login form; otherwise the personal
            // center page opens.
            if(AppConfig.lastQuery == null || AppConfig.lastQuery.equals(""))
            {
                PageMenu.getInstance().showLoginForm();
            }
            else
            {
                MkBookApp.controller.openPage(ServerUrls.getInstance().getPCenterUrl(), null, 3, (byte) 1);
            }
            return;
        }
        case 203:
        {
            PageMenu.getInstance().showChangePasswordPage();
            return;
        }
        case 204:
        {
            PageManager.getInstance().renderPage(MkBookApp.controller);
            return;
        }
        case 205:
        {
            PageMenu.getInstance();
            MkBookApp.controller.showDialog("是否要注销?", "是", "否", (byte) 13, (byte) 10, null);
            return;
        }
        case 206:
        {
            if(AppConfig.bookId.startsWith("outx://"))
            {
                AppConfig.bookId = "http://" + AppConfig.bookId.substring(7) + "?sid=" + AppConfig.userName;
            }
            MkBookApp.instance.openUrl(AppConfig.bookId);
            return;
        }
        case 207:
        {
            PageMenu.getInstance().showFeeHistoryMonths();
            return;
        }
        case 1164:
        {
            // Commands 1161, 1162, 1164 and 1165 are passed unchanged to the controller's own
            // handler.
            MkBookApp.controller.handleCommand(cmd);
            return;
        }
        case 1165:
        {
            MkBookApp.controller.handleCommand(cmd);
            return;
        }
        case 509:
        {
            addBookmark();
            return;
        }
        case 1162:
        {
            MkBookApp.controller.handleCommand(cmd);
            return;
        }
        case 1161:
        {
            MkBookApp.controller.handleCommand(cmd);
            return;
        }
        case 87:
        {
            MkBookApp.controller.showDialog("确定要删除所有的下载任务?!!!", "确定", 
            "取消", (byte) 107, (byte) 10, null);
            return;
        }
        case 90:
        {
            // Reloads the current page. The dispatcher queue is cleared first, so no queued
            // request runs against the old state.
            String nodeKey = PageManager.getInstance().getCurrentPage().getNodeKey();
            RequestDispatcher.clearQueue();
            if(AccountService.hasBook(nodeKey))
            {
                BookPageLoader loader = BookPageLoader.getInstance(MkBookApp.controller);
                // An in-flight request is cancelled, hasBookmark is set and the loader's
                // requesting state is reset only when a request exists; loader.reset runs in both
                // cases.
                if(RequestDispatcher.current != null)
                {
                    RequestDispatcher.current.setCancelled(true);
                    AppConfig.hasBookmark = true;
                    loader.resetRequesting(false);
                }
                loader.reset();
            }
            // Local pages are not reloaded from the network. Keys containing cmread go through
            // UrlUtil.sendRequest with mode 8 instead of openPage.
            if( !nodeKey.startsWith("local") )
            {
                if(-1 == nodeKey.indexOf("cmread"))
                {
                    MkBookApp.controller.openPage(nodeKey, null, 3, (byte) 1);
                }
                else
                {
                    UrlUtil.sendRequest(nodeKey, null, 3, (byte) 8);
                }
            }
            return;
        }
        case 91:
        {
            MkBookApp.controller.openPage(ServerUrls.getInstance().getBagPageUrl(), null, 3, (byte) 1);
            return;
        }
        case 80:
        {
            // Deletes the bookmark for the focused row. Only links accepted by isInternalPage
            // qualify.
            if(!isInternalPage())
            {
                return;
            }
            String[][] bookmarks = BackgroundTasks.getInstance().getBookmarks();
            int pos = PageManager.getInstance().getCurrentPage().currentIndex;
            // Rows are three items each after two leading items, so the link of row i sits at
            // index 3i + 2. For example, focus index 5 gives (5 - 2) / 3 = 1.
            BackgroundTasks.getInstance().deleteBookmark(bookmarks, (pos - 2) / 3);
            // showLastRead sets isSearching and disables PageManager. Here the history entry at
            // index 0 is dropped and the manager re-enabled before the list is rebuilt.
            if(AppConfig.isSearching)
            {
                if(PageManager.getInstance().getHistory().size() > 0)
                {
                    PageManager.getInstance().getHistory().removeAt(0);
                }
                PageManager.getInstance().setEnabled(true);
            }
            bookmarks = BackgroundTasks.getInstance().getBookmarks();
            PageMenu.getInstance().showBookmarkPage(bookmarks);
            return;
        }
        case 81:
        {
            if( !isInternalPage() )
            {
                return;
            }
            String[][] bookmarks = BackgroundTasks.getInstance().getRecentBookmarks();
            int pos = PageManager.getInstance().getCurrentPage().currentIndex;
            // Same row arithmetic as case 80, applied to the recent-reading list that showLastRead
            // builds with three items per row.
            BackgroundTasks.getInstance().removeRecent(bookmarks, (pos - 2) / 3);
            if(AppConfig.isSearching)
            {
                if(PageManager.getInstance().getHistory().size() > 0)
                {
                    PageManager.getInstance().getHistory().removeAt(0);
                }
                PageManager.getInstance().setEnabled(true);
            }
            showLastRead();
            return;
        }
        default:
            break;
        }
    }
    public static void showRegister()
    {
        // A non-empty lastQuery means a user number is already stored, and it is shown in the
        // dialog. Registration only runs when registerUrl is non-empty.
        if(AppConfig.lastQuery != null && !AppConfig.lastQuery.equals(""))
        {
            MkBookApp.controller
            .showDialog("您已经注册了！请不要多次注册喔～" + '\247' + "书友号："
                        + AppConfig.lastQuery + '\247'
                        + "如果忘记密码请到 常用功能-->帮助分享-->使用说明 找回密码", "", "返回", (byte) 9,
                        (byte) 10, null);
        }
        else if(AppConfig.registerUrl != null && !AppConfig.registerUrl.equals(""))
        {
            // pageLoading stays true until command 99 clears it.
            AccountService.register();
            AppConfig.pageLoading = true;
        }
        else
        {
            MkBookApp.controller.showDialog("抱歉，注册服务繁忙，请在下次启动程序再注册。", "", "返回", (byte) 9, 
            (byte) 10, null);
        }
    }
    public static void showLastRead()
    {
        String recent[][] = BackgroundTasks.getInstance().getRecentBookmarks();
        PageMenu.getInstance();
        AppConfig.isSearching = true;
        AppConfig.isNetworkBusy = true;
        if(PageManager.getInstance().getHistory().size() > 0)
        {
            BookPage page = (BookPage) PageManager.getInstance().getHistory().get(0);
            // The newest history entry is dropped unless its mode is 2 or 3 or it is the guide
            // page, in which case it stays beneath the new list.
            if(page.getMode() != 2 && page.getMode() != 3 && page.getNodeKey().indexOf("na=Guide_Page") == -1
               && PageManager.getInstance().getHistory().size() > 0)
            {
                PageManager.getInstance().getHistory().removeAt(0);
            }
        }
        PageManager.getInstance().setEnabled(false);
        BookPage localPage = new BookPage();
        localPage.setModified(true);
        localPage.setMode((byte) 0);
        localPage.setTitle("最近阅读");
        localPage.setBaseUrl("");
        localPage.setNodeKey("local://showLastRead");
        localPage.setLayout((byte) 100);
        ItemList items = new ItemList();
        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));
        // A null list shows a single message item; an empty array adds no rows and no message.
        if(recent == null)
        {
            items.add(WidgetFactory.createTextItem("最近阅读列表为空", (byte) 1));
        }
        else
        {
            for(int i = 0; i < recent.length; i++)
            {
                items.add(WidgetFactory.createImageItem("local://face/1", null, "", (byte) 1, null));
                // The visible text is recent[i][0], and the link URL is "last" followed by
                // recent[i][1].
                items.add(WidgetFactory.createLinkItem(recent[i][0], 
                "last" + recent[i][1], (byte) 1));
                items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));
            }

        }
        // Footer: a return link and a row of site links separated by " | " text items.
        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 2));
        items.add(WidgetFactory.createLinkItem("返回网上看书", "local://return", (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 2));
        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));
        items.add(WidgetFactory.createLinkItem("首页", "http://books.example:80/book30/Auto?na=W_Page", (byte) 1));
        items.add(WidgetFactory.createTextItem(" | ", (byte) 1));
        items.add(WidgetFactory.createLinkItem("分类", "http://books.example:80/book30/Auto?na=Fenlei_Page", (byte) 1));
        items.add(WidgetFactory.createTextItem(" | ", (byte) 1));
        items.add(WidgetFactory.createLinkItem("排行", "http://books.example:80/book30/Auto?na=paihang1_Page", (byte) 1));
        items.add(WidgetFactory.createTextItem(" | ", (byte) 1));
        items.add(WidgetFactory.createLinkItem("搜书", "http://books.example:80/book30/Auto?na=search", (byte) 1));
        items.add(WidgetFactory.createTextItem(" | ", (byte) 1));
        items.add(WidgetFactory.createLinkItem("精品导读", "http://books.example:80/book30/Auto?na=Guide_Page", (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));
        localPage.setItems(items);
        // The page is added to history before layoutPage runs, so the layout works on the new
        // list.
        PageManager.getInstance().addToHistory(localPage, true);
        MkBookApp.controller.layoutPage(0, 0, false, true, null);
    }
    /**
     * Refused while PageManager is disabled, as showLastRead leaves it, unless the current page is
     * the guide page. The proposed bookmark name is the page title followed by its base URL.
     */
    public final void addBookmark()
    {
        if(!PageManager.getInstance().isEnabled() &&
           PageManager.getInstance().getCurrentPage().
           getNodeKey().indexOf("na=Guide_Page") == -1)
        {
            return;
        }
        String title = PageManager.getInstance().getCurrentPage().getTitle()
                       + PageManager.getInstance().getCurrentPage().getBaseUrl();
        InputForm form = new InputForm("添加书签", title, MkBookApp.controller, null, 1, 3, this, null);
        ScreenManager.showScreen(form);
    }
    /**
     * Receives text entered in the forms this handler opens; cmd tells which form answered.
     */
    public final void onValue(int cmd, String value)
    {
        switch(cmd)
        {
        case 3:
            String entry[] = new String[4];
            // An empty or null name is stored as two spaces.
            if(value == null || value.equals(""))
            {
                value = "  ";
            }
            entry[0] = value;
            entry[1] = PageManager.getInstance().getCurrentPage().getNodeKey();
            int itemIndex = 0;
            int start = 0;
            BookPage curPage = PageManager.getInstance().getCurrentPage();
            // On a chapter page the bookmark points at startIndex. A character offset is added
            // only when that item is a positioned (x != -1), focusable text page (itemType 9).
            if(DialogHelper.isChapterPage())
            {
                itemIndex = curPage.startIndex;
                MenuItem item = (MenuItem) curPage.getItems().get(curPage.startIndex);
                if(item.x != -1 && item.focusable && item.itemType == 9)
                {
                    TextPage tPage = (TextPage) item;
                    // The first column of lineRanges for the first visible line is stored as the
                    // character offset to resume from.
                    start = tPage.lineRanges[tPage.firstVisible][0];
                }
            }
            int lineS = 0;
            ItemList items = PageManager.getInstance().getCurrentPage().getItems();
            String loc = PageManager.getInstance().getCurrentPage().getNodeKey();
            if(((MenuItem) items.get(itemIndex)).itemType == 9 && !UrlUtil.isBookUrl(loc))
            {
                TextPage tPage = (TextPage) items.get(itemIndex);
                String str = tPage.recordKey.substring(tPage.recordKey.indexOf("&lS=") + 4);
                if(str.indexOf("&") != -1)
                {
                    str = str.substring(0, str.indexOf("&"));
                }
                lineS = Integer.parseInt(str);
            }
            // A positive lS means the position is carried in the page key, so the item index and
            // offset are reset to 0.
            if(lineS > 0)
            {
                itemIndex = 0;
                start = 0;
            }
            // The stored entry is name, page key, item index and character offset, the last two as
            // strings.
            entry[2] = "" + itemIndex;
            entry[3] = "" + start;
            // Passes -1 as the index, while the rename path below passes the row index computed
            // from the focus position.
            BackgroundTasks.getInstance().saveBookmarks(entry, -1);
            MkBookApp.controller
            .showDialog("您已经成功添加书签! (看书过程中按9键可快速添加书签)。", "", "返回", (byte) -1, (byte) 10, null);
            break;
        case 1:
            // Renames the focused bookmark link; link.text is updated in place so the redraw shows
            // the new name at once.
            int pos = PageManager.getInstance().getCurrentPage().currentIndex;
            LinkItem link = (LinkItem) PageManager.getInstance().getCurrentPage().getItems().get(pos);
            if(value == null || value.equals(""))
            {
                value = "  ";
            }
            link.text = value;
            String bookmark[] = new String[4];
            bookmark[0] = value;
            bookmark[1] = link.url.substring(link.url.indexOf("&mark=") + 6);
            // The link URL is read as "...&mp=<pos>&mt=<start>&mark=<key>", with mp before mt and
            // mt before mark. For example "mark&mp=3&mt=40&mark=k1" gives bookmark[1]="k1",
            // bookmark[2]="3" and bookmark[3]="40".
            bookmark[2] = link.url.substring(link.url.indexOf("&mp=") + 4, link.url.indexOf("&mt="));
            bookmark[3] = link.url.substring(link.url.indexOf("&mt=") + 4, link.url.indexOf("&mark="));
            // Same (pos - 2) / 3 row mapping as in dispatchCommand case 80.
            BackgroundTasks.getInstance().saveBookmarks(bookmark, (pos - 2) / 3);
            redrawPage();
            break;
        }
    }
    private static boolean isInternalPage()
    {
        MenuItem item = (MenuItem) PageManager.getInstance().getCurrentPage().getItems().get(PageManager
                        .getInstance().getCurrentPage().currentIndex);
        if(item.itemType != 2)
        {
            return false;
        }
        LinkItem link = (LinkItem) item;
        if(link.url.indexOf("http://") == -1 && link.url.indexOf("local://return") == -1 ||
           -1 != link.url.indexOf("cmread"))
        {
            return true;
        }
        return false;
    }
    /**
     * Draws with the current pageLineCount and linePitch, then asks the page to restore its focus.
     */
    private void redrawPage()
    {
        MkBookApp.controller.showPage(AppConfig.pageLineCount, linePitch, ScreenManager.screenWidth, AppConfig.textAreaHeight);
        PageManager.getInstance().getCurrentPage().setPendingFocus();
    }
    /**
     * Performs at most one redraw for any number of setting changes made since the last call.
     */
    public final void flushPendingRedraw()
    {
        if(pendingRedraw)
        {
            redrawPage();
            pendingRedraw = false;
        }
    }
    /**
     * Clears the stored user name and query before flushing BackgroundTasks and rebuilding the
     * home page's login bar, so the bar is filled with empty values. From the personal center page
     * the home page opens instead. In every case, pages of type 3 are removed starting from the
     * root page.
     */
    public static void exitToHome()
    {
        AppConfig.userName = "";
        AppConfig.lastQuery = "";
        BackgroundTasks.getInstance().flush();
        BookPage page = PageManager.getInstance().getCurrentPage();
        String url = page.getNodeKey();
        if(url.indexOf("na=W_Page") != -1)
        {
            WidgetFactory.populateLoginBar(page.getItems(), AppConfig.userName, AppConfig.lastQuery);
        }
        else if(url.indexOf("pCenter") != -1)
        {
            PageManager.getInstance().openUrl(ServerUrls.getInstance().getWPageUrl(), false);
        }
        PageManager.getInstance().removePagesOfType(PageManager.getInstance().getRootPage(), (byte) 3);
    }
}
