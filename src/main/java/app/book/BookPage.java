/*
 * Keeps one page of a reader: its parsed items, its place in a tree of pages, its raw bytes, and
 * the scroll and focus state used to move through it by key. Key handlers (moveUp, moveDown,
 * scrollBy, processScroll) call findPrevItem or findNextItem and scrollForward or scrollBackward,
 * which change scrollPos, startIndex and currentIndex; updateScrollbar then copies the position
 * into the controller's ScrollIndicator. onTap acts on the focused item by its type and its link
 * prefix. Bytes for chapter keys go to BackgroundTasks storage and the loader's done queue rather
 * than staying in memory. Much state is shared through static AppConfig fields, and the scroll
 * code only works on items that have been laid out (x and y not -1).
 */
package app.book;

import app.dialog.CommandHandler;
import app.dialog.DialogHelper;
import app.dialog.PageMenu;
import app.reader2.InputField;
import app.reader2.InputItem;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.OptionItem;
import app.reader2.SelectListItem;
import app.reader2.SubmitItem;
import app.reader2.TextPage;
import app.ui2.ScrollIndicator;
import app.store.UrlUtil;
import app.store2.BackgroundTasks;
import app.ui3.AppConfig;
import app.ui3.ItemList;
import app.ui3.AccountService;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import midlet.MkBookApp;

/**
 * Parsed book/chapter/page model.
 * <p>Holds the parsed items and handles scrolling and focus navigation over them.</p>
 */
public final class BookPage {

    /**
     * Computed once at construction; later changes to AppConfig.lineHeight or lineGap do not reach
     * this page.
     */
    private int scrollStep = AppConfig.lineHeight + AppConfig.lineGap;

    private boolean modified;
    /**
     * Integer indexes, created on first use by either addMarker or getMarkers, so getMarkers never
     * returns null.
     */
    private ItemList markers;
    private String url = null;
    /**
     * Raised once by each scrollForward or scrollBackward call that passes its early-return
     * guards.
     */
    private int pageTurns;
    /**
     * Starts at 1; nothing in this class changes it except setMode.
     */
    private byte mode = 1;
    private byte kind;
    private byte layout;
    private String title;
    private String baseUrl;
    private String nodeKey;
    /**
     * Bytes kept in memory: set by cacheData only for keys that are not chapter keys, or filled by
     * getData after a chapter's bytes are read back from storage.
     */
    private byte[] data;
    private ItemList items;
    /**
     * Tree links. children is created by addChild on first use, so a leaf may have null or an
     * empty list; isEmpty and getChildCount treat both alike.
     */
    private BookPage parent;
    private ItemList children;
    private int age = 0;

    /**
     * Full content height in pixels; scrollForward refuses to move once scrollPos plus the step
     * would reach it.
     */
    private int totalHeight;
    private int viewHeight;

    /**
     * Pixel offset of the view's top within the content. The scroll methods move it by exactly
     * scrollStep per call, whatever delta they are given.
     */
    public int scrollPos;
    /**
     * Index into items of the focused entry; -1 means no focus, in which case onTap only forwards
     * the key to the item at its index argument.
     */
    public int currentIndex;
    /**
     * First item drawn at the current scrollPos; scrollForward and scrollBackward recompute it
     * after each step, and the focus searches begin from it.
     */
    public int startIndex;
    /**
     * Last focusable item found on screen by computeVisibleRange; bounds the key notifications
     * sent before each scroll step.
     */
    private int lastVisible;

    /**
     * Set by initPage and cleared by resetState; while false, needsRelayout reports true without
     * touching font.
     */
    private boolean initialized;
    /**
     * Snapshot of AppConfig.font and lineGap taken in initPage, so needsRelayout can tell when
     * either setting has changed since.
     */
    private javax.microedition.lcdui.Font font;
    private int spacing;
    public boolean marked;

    public boolean redraw;
    public ItemList entries;
    public boolean wholePage;
    public boolean prefetched;

    /**
     * Number of hasNextChapter calls that returned false because a page was still loading.
     */
    private int skippedChecks;

    public void setInitialized(boolean value) {
        initialized = value;
    }

    public void resetPageTurns(int value) {
        pageTurns = 0;
    }

    public BookPage() {
        new ItemList(2, 1);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Makes no duplicate check of its own; the child's parent link is not set here, unlike in
     * mergeNodes.
     */
    public void addChild(BookPage child) {
        if (children == null) {
            children = new ItemList(5);
        }
        children.add(child);
    }

    public void removeChild(BookPage child) {
        if (children == null || children.size() == 0) {
            return;
        }
        children.remove(child);
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    public BookPage getChild(int idx) {
        if (children == null || idx >= children.size()) {
            return null;
        }
        return (BookPage) children.get(idx);
    }

    public byte getKind() {
        return kind;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    /**
     * Clears the tree links, items and bytes but keeps nodeKey, title and all scroll state, so a
     * reset page can still be found by key.
     */
    public void reset() {
        baseUrl = null;
        parent = null;
        items = null;
        children = null;
        data = null;
    }

    /**
     * Moves created's parent and children onto old and detaches created. marked is cleared on the
     * receiving page, not on either argument.
     */
    public BookPage mergeNodes(BookPage created, BookPage old) {
        old.parent = created.parent;
        old.children = created.children;
        if (old.children != null) {
            // Each moved child must point back at old, or later parent walks would reach the
            // detached created page.
            for (int i = 0; i < old.children.size(); i++) {
                BookPage child = (BookPage) old.children.get(i);
                child.parent = old;
            }
        }
        // Takes created out of its parent's list before old is added, so the parent ends up
        // listing old in its place.
        if (created.parent != null && created.parent.children != null) {
            created.parent.children.remove(created);
        }
        if (old.parent != null) {
            old.parent.addChild(old);
        }
        created.parent = null;
        created.children = null;
        // Also drops created's baseUrl, items and data, so nothing of the merged page stays
        // reachable through it.
        created.reset();
        marked = false;
        return old;
    }

    public boolean isEmpty() {
        return children == null || children.size() == 0;
    }

    public void setModified(boolean value) {
        modified = value;
    }

    public boolean isModified() {
        return modified;
    }

    public void addMarker(int idx) {
        if (markers == null) {
            markers = new ItemList(1, 1);
        }
        // ItemList stores objects, so the index is boxed.
        markers.add(new Integer(idx));
    }

    public ItemList getMarkers() {
        if (markers == null) {
            markers = new ItemList(1, 1);
        }
        return markers;
    }

    public BookPage getParent() {
        return parent;
    }

    public void setParent(BookPage value) {
        parent = value;
    }

    public int getAge() {
        return age;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte value) {
        mode = value;
    }

    public byte getLayout() {
        return layout;
    }

    public void setLayout(byte value) {
        layout = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        title = value;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String value) {
        baseUrl = value;
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public void setNodeKey(String key) {
        nodeKey = key;
    }

    public void cacheData(byte[] pageData, String key) {
        // Persist parsed data for later view and navigation
        if (pageData == null) return;
        // Non-chapter keys keep the bytes in memory only. For chapter keys the store key is
        // rebuilt from page, book and chapter ids in the same order getData uses, so that getData
        // can find the entry again.
        if (!AccountService.isChapterKey(key)) {
            data = pageData;
        } else {
            int bookId = AccountService.getBookId(key);
            int chapterId = AccountService.getChapterId(key);
            int pageId = AccountService.getPageId(key);
            String storeKey = AccountService.buildKey(pageId, bookId, chapterId);
            // Storage is opened before each save, so callers need no setup step.
            BackgroundTasks.ensureOpen();
            BackgroundTasks.save(storeKey, pageData);
            BookPageLoader loader = BookPageLoader.getInstance(MkBookApp.controller);
            // The store key is queued on the loader's done queue; getData takes it out again when
            // the bytes are read back.
            loader.getDone().enqueue(storeKey);
        }
    }

    /**
     * Memory comes first. For a chapter nodeKey the stored bytes are loaded once, kept in data,
     * and then both the storage entry and the done-queue entry are removed, so later calls are
     * served from memory. If the load yields null, data stays null and the next call tries storage
     * again.
     */
    public byte[] getData() {
        if (data != null) {
            return data;
        }
        if (!AccountService.isChapterKey(nodeKey)) {
            return null;
        }
        int bookId = AccountService.getBookId(nodeKey);
        int chapterId = AccountService.getChapterId(nodeKey);
        int pageId = AccountService.getPageId(nodeKey);
        String storeKey = AccountService.buildKey(pageId, bookId, chapterId);
        BackgroundTasks.ensureOpen();
        byte[] result = BackgroundTasks.load(storeKey);
        data = result;
        BackgroundTasks.ensureOpen();
        BackgroundTasks.remove(storeKey);
        BookPageLoader loader = BookPageLoader.getInstance(MkBookApp.controller);
        loader.getDone().removeEntry(storeKey);
        return result;
    }

    public void clearData(byte[] value) {
        data = null;
    }

    /**
     * Created on first use with the same sizes each time, so callers may add to the returned list
     * directly.
     */
    public ItemList getItems() {
        if (items == null) {
            items = new ItemList(8, 1);
        }
        return items;
    }

    public void setItems(ItemList list) {
        items = list;
    }

    public void addAge(int delta) {
        // A zero delta resets age to 0 rather than leaving it unchanged.
        if (delta == 0) {
            age = delta;
        } else {
            age += delta;
        }
    }

    public ItemList getChildren() {
        return children;
    }

    /**
     * Returns this page only when its key matches and it has items. Children that have children of
     * their own are searched recursively; leaf children match by exact key, or, for book URLs,
     * when nid, bid, cid and page are equal in both keys. For example, a key carrying nid=1,
     * bid=2, cid=3, page=4 matches a leaf whose URL has the same four values, whatever other
     * parameters either carries. A matched leaf is returned even if it has no items.
     */
    public BookPage findNode(String key) {
        if (key.equals(nodeKey)) {
            return (items == null) ? null : this;
        }
        if (children != null && key != null) {
            for (int i = 0; i < children.size(); i++) {
                BookPage child = (BookPage) children.get(i);
                boolean hasKids = (child.children != null && child.children.size() > 0);
                if (hasKids) {
                    BookPage found = child.findNode(key);
                    if (found != null) {
                        return found;
                    }
                } else {
                    String childKey = child.nodeKey;
                    if (UrlUtil.isBookUrl(childKey)) {
                        String nid = AccountService.getParam(key, "nid");
                        String bid = AccountService.getParam(key, "bid");
                        String cid = AccountService.getParam(key, "cid");
                        String page = AccountService.getParam(key, "page");
                        String childNid = AccountService.getParam(childKey, "nid");
                        String childBid = AccountService.getParam(childKey, "bid");
                        String childCid = AccountService.getParam(childKey, "cid");
                        String childPage = AccountService.getParam(childKey, "page");
                        boolean same = nid.equals(childNid) && bid.equals(childBid) && cid.equals(childCid) && page.equals(childPage);
                        if (same) {
                            return child;
                        }
                    } else if (key.equals(childKey)) {
                        return child;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Each change asks the controller to repaint, as setViewHeight does.
     */
    public void setTotalHeight(int h) {
        totalHeight = h;
        MkBookApp.controller.requestRepaint();
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    public void setViewHeight(int h) {
        viewHeight = h;
        MkBookApp.controller.requestRepaint();
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Clearing initialized makes needsRelayout true until initPage runs again; items and their
     * positions are left alone.
     */
    public void resetState() {
        scrollPos = 0;
        currentIndex = 0;
        startIndex = 0;
        lastVisible = 0;
        totalHeight = 0;
        viewHeight = 0;
        initialized = false;
    }

    /**
     * Marks every item as not laid out by setting x and y to -1, which the scroll and focus code
     * reads as "no position yet". Text pages (type 9) also reset their own state. items must
     * already exist.
     */
    public void resetItemStates(boolean reset) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem mc = (MenuItem) items.get(i);
            mc.x = -1;
            mc.y = -1;
            if (mc.itemType == 9) {
                TextPage tp = (TextPage) mc;
                tp.reset(true);
            }
        }

        new ItemList(2, 1);
    }

    /**
     * Must run before needsRelayout is trusted, since it stores the font and gap compared there.
     * nodeKey must be set. Only directory pages go on to pick a focus.
     */
    public void initPage() {
        redraw = false;
        initialized = true;
        font = AppConfig.font;
        spacing = AppConfig.lineGap;

        if (nodeKey.indexOf("na=Dir_Page") == -1) {
            return;
        }

        // For example, a pageSize of 20 looks for the first type-2 link whose URL contains
        // "&p=20", and currentIndex stays unchanged if none does.
        String pageParam = "&p=" + AppConfig.pageSize;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.get(i);
            if (item.itemType == 2) {
                LinkItem li = (LinkItem) item;
                if (li.url.indexOf(pageParam) != -1) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Only font heights are compared, so a font change that keeps the same height does not force a
     * relayout.
     */
    public boolean needsRelayout() {
        return !initialized
                || font.getHeight() != AppConfig.font.getHeight()
                || spacing != AppConfig.lineGap;
    }

    /**
     * Same search as the end of initPage, but it tests the key passed in rather than this page's
     * nodeKey.
     */
    public void selectDirPage(String nodeKey) {
        if (nodeKey.indexOf("na=Dir_Page") == -1) {
            return;
        }

        String pageParam = "&p=" + AppConfig.pageSize;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.get(i);
            if (item.itemType == 2) {
                LinkItem li = (LinkItem) item;
                if (li.url.indexOf(pageParam) != -1) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Acts on the focused item: link types 2, 3 and 18 follow or handle their URL, type 4 opens
     * its input editor, and type 6 submits the form. After the switch, the key is also passed to
     * the text item at index. The early return for a missing text view skips that notification.
     */
    public void onTap(int action, int keyCode, int index) {
        if (currentIndex == -1) {
            notifyItem(action, index);
            return;
        }

        MenuItem mc = (MenuItem) items.get(currentIndex);
        switch (mc.itemType) {
        case 2:
        case 3:
        case 18: {
            LinkItem ti = (LinkItem) mc;
            if (null == MkBookApp.controller.currentView || null == MkBookApp.controller.currentView.textView) {
                return;
            }
            // Evaluated before the key is checked, so every tap on a link adds to skippedChecks
            // while a page is loading.
            boolean hasNext = hasNextChapter();
            int act = action;
            // The visibility test below reads scrollPos and currentIndex from the PageManager's
            // current page, not from this object.
            BookPage page = PageManager.getInstance().getCurrentPage();
            ItemList list = page.getItems();

            if (act == Canvas.FIRE || act == AppConfig.fireKey) {
                // A "cmread" link containing "sms" opens the SMS password form with the text
                // between "sms:" and the next "?"; any other cmread link is marked highlighted and
                // opened.
                if (ti.url.startsWith("cmread")) {
                    if (-1 != ti.url.indexOf("sms")) {
                        String sms = UrlUtil.substringBetween(ti.url, "sms:", "?");
                        PageMenu.getInstance().showSmsPasswordForm(sms);
                        break;
                    }
                    ti.highlighted = true;
                    PageManager.getInstance().openUrl(ti.url, false);
                    break;
                }
                if (ti.url.indexOf("na=CommentGradeForm_Page") != -1) {
                    PageMenu.getInstance().showRatingForm(ti.url);
                    break;
                }
                if (ti.url.indexOf("na=AddCommentForm") != -1) {
                    PageMenu.getInstance().showCommentForm(ti.url);
                    break;
                }
                if (ti.url.indexOf("na=UserSuggest") != -1) {
                    PageMenu.getInstance().showErrorReportForm(ti.url);
                    break;
                }
                if (act != AppConfig.fireKey) {
                    // A book page link without "&nomenu" opens the book menu on the '5' key; any
                    // other key falls through as a fire action.
                    if (ti.url.indexOf("na=B_Page") != -1 && ti.url.indexOf("&nomenu") == -1 && keyCode == Canvas.KEY_NUM5) {
                        PageMenu.getInstance().showBookMenu(ti.url);
                    } else {
                        act = AppConfig.fireKey;
                    }
                }
            }

            // Only follow the link when the focused item is on screen; chapter links also need a next chapter
            MenuItem focused;
            // Example with scrollPos 300, textAreaHeight 280 and lineGap 4: a focused item at y
            // 500 passes the lower test (504 < 580), while one at y 580 fails it. The upper test
            // combines the focused item's y with this link's measured height.
            if (act == AppConfig.fireKey
                    && (focused = (MenuItem) list.get(page.currentIndex)).y + AppConfig.lineGap < page.scrollPos + AppConfig.textAreaHeight
                    && focused.y + ti.measureHeight(scrollStep) > page.scrollPos
                    && (ti.text.indexOf("下一章") == -1 && ti.text.indexOf("上一章") == -1 || hasNext)) {
                // Links that do not start with http, mark, last or page are routed by scheme
                // prefix here; a prefix matching none of the branches does nothing.
                if (!ti.url.startsWith("http") && !ti.url.startsWith("mark") && !ti.url.startsWith("last")
                        && !ti.url.startsWith("page")) {
                    if (ti.url.startsWith("outx")) {
                        String out = "http" + ti.url.substring(4);
                        MkBookApp.instance.openUrl(out);
                        break;
                    }
                    if (ti.url.startsWith("smsx")) {
                        DialogHelper.getInstance();
                        DialogHelper.sendSms(ti.url);
                        break;
                    }
                    if (ti.url.startsWith("telx")) {
                        PageMenu.getInstance();
                        String phone = ti.url.substring(7);
                        MkBookApp.controller.showDialog("确定要拨打电话号码：(" + phone + ")？", "是", "否",
                                (byte) 113, (byte) 10, phone);
                        break;
                    }
                    if (ti.url.startsWith("local")) {
                        if (ti.url.equals("local://na=bangding")) {
                            PageMenu.getInstance();
                            PageMenu.showBindPhoneInfo();
                            break;
                        }
                        if (ti.url.indexOf("na=logon") != -1) {
                            PageMenu.getInstance().showLoginForm();
                            break;
                        }
                        if (ti.url.indexOf("GGcancellation") != -1) {
                            CommandHandler.getInstance();
                            CommandHandler.exitToHome();
                            break;
                        }
                        if (ti.url.indexOf("GGregister") != -1) {
                            CommandHandler.getInstance();
                            CommandHandler.showRegister();
                            break;
                        }
                        if (ti.url.indexOf("feedback") != -1) {
                            PageMenu.getInstance().showFeedbackForm();
                            break;
                        }
                        if (ti.url.equals("local://about")) {
                            CommandHandler.getInstance().dispatchCommand(20);
                            break;
                        }
                        // Any other local link re-renders the current page, but only when
                        // localEnabled is set.
                        if (AppConfig.localEnabled) {
                            PageManager.getInstance().renderPage(MkBookApp.controller);
                        }
                        break;
                    }
                    if (ti.url.startsWith("alert")) {
                        // With "&isreg=" present, a user with a non-empty userId gets the alert.
                        // Otherwise the login form opens only when the URL has "&isreg=1" and not
                        // "&isreg=0"; in every other case nothing happens.
                        if (ti.url.indexOf("&isreg=") != -1) {
                            if (AppConfig.userId != null && !AppConfig.userId.equals("")) {
                                PageMenu.getInstance();
                                PageMenu.showAlert(ti.url, ti);
                                break;
                            }
                            if (ti.url.indexOf("&isreg=0") == -1 && ti.url.indexOf("&isreg=1") != -1) {
                                PageMenu.getInstance().showLoginForm();
                            }
                            break;
                        }
                        PageMenu.getInstance();
                        PageMenu.showAlert(ti.url, ti);
                    }
                    break;
                }
                if (ti.url.startsWith("mark")) {
                    PageMenu.getInstance().showMarkMenu(ti);
                    break;
                }
                if (ti.url.startsWith("last")) {
                    PageMenu.getInstance().showItemMenu(ti);
                    break;
                }
                // A "page" link keeps its prefix, so every tap turns auto page flipping on.
                String link = ti.url;
                if (link.startsWith("page")) {
                    link = link.substring(link.indexOf("page") + 4);
                    AppConfig.autoFlip = true;
                }
                // Links without "&rf=" are highlighted and opened through PageManager; links with
                // it go to controller.openPage instead.
                if (link.indexOf("&rf=") == -1) {
                    ti.highlighted = true;
                    PageManager.getInstance().openUrl(link, false);
                    break;
                }
                MkBookApp.controller.openPage(link, null, 3, (byte) 1);
            }
            break;
        }
        case 4:
            ((InputField) mc).openEditor(action);
            break;
        case 6:
            ((SubmitItem) mc).submit(action, currentIndex, items, false);
            break;
        default:
            break;
        }

        notifyItem(action, index);
    }

    /**
     * Returns false while a page loads. Otherwise the answer depends on the text item (type 9)
     * found latest in the list, not counting the final slot: true only when that text is non-empty
     * and loaded.
     */
    public boolean hasNextChapter() {
        // While pageLoading is set, each call returns false and counts. Calls one to four raise
        // skippedChecks to 4; the fifth sees 4 > 3, clears pageLoading and scans.
        if (skippedChecks > 3) {
            AppConfig.pageLoading = false;
            skippedChecks = 0;
        }
        if (AppConfig.pageLoading == true) {
            ++skippedChecks;
            return false;
        }
        // Example: items [link, text, link] decide on index 1. If the only text item is the last
        // one, it is skipped and the result is false.
        for (int i = items.size() - 1; i >= 0; i--) {
            MenuItem nextMenu = (MenuItem) items.get(i);
            TextPage textPage = asTextPage(nextMenu);
            if (textPage != null && i != items.size() - 1) {
                return !(textPage.text == null || textPage.text.equals("") || !textPage.loaded);
            }
        }
        return false;
    }

    /**
     * Refuses to move when scrollPos plus delta reaches totalHeight; for example, scrollPos 950,
     * delta 60 and totalHeight 1000 return at once. Otherwise it notifies the visible text items
     * with DOWN, moves down one scrollStep, and searches forward from the old startIndex for the
     * new one.
     */
    public void scrollForward(int delta) {

        if (MkBookApp.controller.busy) {
            return;
        }
        if (scrollPos + delta >= totalHeight) {
            return;
        }
        computeVisibleRange();

        for (int i = startIndex; i <= lastVisible; i++) {
            notifyItem(Canvas.DOWN, i);
        }

        scrollPos += scrollStep;

        // Find the first item that stays visible after moving down
        int otherRowIdx = startIndex;
        int curItemIdx = startIndex;
        int laidIdx = startIndex;
        // Picks the new startIndex. Items whose x is -1 have no layout yet and are
        // skipped. y is used as an item's top and y plus its measured height as its
        // bottom.
        search: while (true) {
            // getItem returns null once laidIdx is past the end, for example when startIndex is
            // out of range. That break leaves startIndex unchanged and skips the otherRowIdx
            // fallback below.
            MenuItem curItem = getItem(laidIdx);
            if (curItem == null) {
                break;
            }

            // If every item after startIndex is unlaid, the walk runs off the end and falls into
            // the inner loop with laidIdx equal to items.size().
            if (curItem.x == -1) {
                laidIdx++;
                if (laidIdx < items.size()) {
                    continue;
                }
            }

            do {
                MenuItem menu = (MenuItem) items.get(curItemIdx);
                if (menu.x != -1) {
                    // Example: after the step scrollPos is 630; an item at y 600 with height 45
                    // ends at 645 > 630, so it straddles the top edge and becomes startIndex.
                    if (menu.y < scrollPos) {
                        int menuHeight = menu.narrow().measureHeight(scrollStep);
                        if (menu.y + menuHeight > scrollPos) {
                            startIndex = curItemIdx;
                            break search;
                        }

                        // otherRowIdx remembers the last item on a different row from curItem. It is the
                        // fallback start when no item straddles scrollPos.
                        if (menu.y != curItem.y) {
                            otherRowIdx = curItemIdx;
                        }

                        curItemIdx++;
                    } else {
                        // The item starts exactly at scrollPos. A text item at laidIdx that already
                        // ends at or above scrollPos yields to curItemIdx; otherwise the start
                        // stays on laidIdx when curItemIdx is also a text item.
                        if (menu.y == scrollPos) {
                            MenuItem curMenu = (MenuItem) items.get(laidIdx);
                            MenuItem menuItem = (MenuItem) items.get(curItemIdx);

                            TextPage curTextPage = asTextPage(curMenu);
                            if (curTextPage != null) {
                                if (curItem.y + curTextPage.measureHeight(scrollStep) <= scrollPos) {
                                    startIndex = curItemIdx;
                                    break search;
                                }
                                TextPage textPage = asTextPage(menuItem);
                                if (null != textPage) {
                                    startIndex = laidIdx;
                                }
                                break search;
                            }
                            startIndex = curItemIdx;
                            break search;
                        }

                        // The first item below scrollPos ends the search. The earlier row otherRowIdx is
                        // kept only when it is more than one scrollStep above this item and has a
                        // layout.
                        if (menu.y > scrollPos) {
                            if (startIndex != curItemIdx) {
                                MenuItem prevMenu = (MenuItem) items.get(otherRowIdx);
                                if (prevMenu.x != -1 && menu.y - scrollStep > prevMenu.y) {
                                    startIndex = otherRowIdx;
                                } else {
                                    startIndex = curItemIdx;
                                }
                            }
                            break search;
                        }
                    }
                } else {
                    curItemIdx++;
                }
            } while (curItemIdx < items.size());

            // Reached only when the inner walk runs out of items without a break, so the start
            // falls back to the last row seen above scrollPos.
            startIndex = otherRowIdx;
            break;
        }

        pageTurns++;
    }

    /**
     * Stops at the top, meaning scrollPos at or below viewHeight. Otherwise it notifies the
     * visible text items with UP, moves up one scrollStep, and walks back from startIndex. startI
     * tracks the lowest-indexed laid-out item still reaching below the new scrollPos, and the walk
     * stops at the first one that ends at or above it.
     */
    public void scrollBackward() {

        if (MkBookApp.controller.busy) {
            return;
        }
        if (scrollPos <= viewHeight || startIndex < 0) {
            return;
        }
        computeVisibleRange();

        for (int i = startIndex; i <= lastVisible; i++) {
            notifyItem(Canvas.UP, i);
        }

        scrollPos -= scrollStep;

        int startI = startIndex;
        int curItemIdx = startIndex;
        while (true) {
            MenuItem curMenu = (MenuItem) items.get(curItemIdx);
            // Keep consecutive password inputs together
            if (curMenu.itemType == 8) {
                InputItem curInputItem = (InputItem) curMenu;
                // An input with markerType 5 pulls the start back to the nearest earlier input
                // of the same kind, so the pair scrolls into view together.
                if (curInputItem.markerType == 5) {
                    int upIdx = -1;
                    for (int k = curItemIdx - 1; k >= 0; k--) {
                        MenuItem upCurMenu = (MenuItem) items.get(k);
                        if (upCurMenu.itemType == 8) {
                            InputItem upInputItem = (InputItem) upCurMenu;
                            if (upInputItem.markerType == 5) {
                                upIdx = k;
                                break;
                            }
                        }
                    }
                    if (upIdx != -1) {
                        startIndex = upIdx;
                        break;
                    }
                }
            }
            // Example: new scrollPos 570; an item at y 540 with height 45 ends at 585, so the walk
            // goes on; an earlier item at y 500 with height 40 ends at 540 <= 570, so the start
            // becomes the y-540 item. Unlaid items and type-8 inputs are stepped over.
            if (curMenu.x != -1 && curMenu.y != -1 && curMenu.itemType != 8) {
                int h = curMenu.narrow().measureHeight(scrollStep);
                if (curMenu.y + h > scrollPos) {
                    startI = curItemIdx;
                    curItemIdx--;
                } else if (curMenu.y + h <= scrollPos) {
                    startIndex = startI;
                    break;
                }
            } else {
                curItemIdx--;
            }

            if (curItemIdx < 0) {
                startIndex = startI;
                break;
            }
        }

        pageTurns++;
    }

    /**
     * With scrollComplete set it only scrolls back and keeps the focus. Otherwise it walks back
     * from the item before the focus, down to startIdx. Any exception during the walk leaves the
     * focus unchanged.
     */
    private int findPrevItem(int startIdx, int action, boolean passedBottom, boolean scrollComplete) {
        if (scrollComplete) {
            scrollBackward();

            return currentIndex;
        }

        boolean wasAbovePos = false;
        int candidate = 0;
        int index = currentIndex - 1;
        try {
            for (; index >= startIdx; index--) {
                MenuItem item = (MenuItem) items.get(index);

                // A non-input item that already ends above the view means nothing earlier is on
                // screen, so the focus stays.
                if (item.itemType != 8 && item.itemType != 7
                        && item.y + item.narrow().measureHeight(scrollStep) <= scrollPos) {
                    return currentIndex;
                }
                // A focusable item with no layout ends the walk: the pending candidate if there is
                // one, else the current focus.
                if (item.x == -1 && item.focusable) {
                    return wasAbovePos ? candidate : currentIndex;
                }
                if (item.focusable) {
                    MenuItem curMenu = (MenuItem) items.get(currentIndex);
                    if ((item.isInteractive() || item.hasUrl()) && item.y >= scrollPos) {
                        // moveUp passes 2, which takes the first selectable item still in view
                        // at once.
                        if (currentIndex == -1 || action == 2) {
                            return index;
                        }
                        // Items on the focused row are passed over. Once a candidate exists on a
                        // row above, reaching the focused row returns it.
                        if (curMenu.focusable && item.y == curMenu.y) {
                            if (wasAbovePos) {
                                return candidate;
                            }
                        } else if (!wasAbovePos) {
                            wasAbovePos = true;
                            candidate = index;
                        } else {
                            if (item.y != ((MenuItem) items.get(candidate)).y) {
                                return candidate;
                            }
                            // On the candidate's row the walk keeps moving left while an item's x
                            // + 2 is not less than the focus x. For example, with the focus at x
                            // 50 and a row above at x 120, 80 and 40, the 80 item is returned.
                            if (curMenu.focusable && item.x + 2 < curMenu.x) {
                                return candidate;
                            }
                            candidate = index;
                        }
                        if (index <= startIndex) {
                            return wasAbovePos ? candidate : currentIndex;
                        }
                    }
                }
            }
            return wasAbovePos ? candidate : currentIndex;
        } catch (Exception e) {

            return currentIndex;
        }
    }

    /**
     * With scrollComplete set it only scrolls forward. Otherwise it looks for the next selectable
     * item that lies in view past from, preferring the row below the focus and the item nearest
     * the focus column.
     */
    public int findNextItem(int from, int action, boolean pageDownOnEmpty, boolean scrollComplete, int scrollDelta) {
        if (scrollComplete) {
            scrollForward(scrollDelta);
            return currentIndex;
        }
        // found acts as a flag and answer holds the candidate index; both stay 0 until a
        // qualifying item on another row is seen.
        int found = 0;
        int answer = 0;
        // Scans forward from the item after from. Without a qualifying item it returns currentIndex, scrolling
        // first when pageDownOnEmpty is set.
        for (int i = from + 1; i < items.size(); i++) {
            MenuItem curMenu = (MenuItem) items.get(i);
            if (curMenu.focusable) {
                if (curMenu.x == -1 && curMenu.focusable) {
                    if (found != 0) {
                        return answer;
                    }
                    if (pageDownOnEmpty) {
                        scrollForward(scrollDelta);
                    }
                    return currentIndex;
                }
                // Cutoff example: scrollPos 600, textAreaHeight 300, scrollStep 30 gives 600 + 300 -
                // 10 = 890. An item whose y is 890 or more counts as below the view.
                if ((curMenu.y >= scrollPos + AppConfig.textAreaHeight - (scrollStep / 3))) {
                    if (found != 0) {
                        return answer;
                    }
                    if (pageDownOnEmpty) {
                        scrollForward(scrollDelta);
                    }
                    return currentIndex;
                }

                // Example: y 640, height 20, scrollPos 600 gives h = 60. A selectable
                // or navigable item qualifies when 15 <= h <= scrollDelta, or whenever the next
                // scroll would reach totalHeight.
                int h = (curMenu.y + curMenu.height) - scrollPos;
                if (curMenu.isInteractive() || curMenu.hasUrl() ? ((h <= scrollDelta && h >= 15) || scrollPos + scrollDelta >= totalHeight) : false) {

                    // moveDown passes 5 and so takes the first qualifying item. Otherwise the
                    // same-row rules mirror findPrevItem.
                    if (currentIndex != -1 && action != 5) {
                        MenuItem focused = (MenuItem) items.get(currentIndex);
                        if (focused.focusable && curMenu.y == focused.y) {
                            if (found != 0) {
                                return answer;
                            }
                        } else if (found == 0) {
                            found = 1;
                            answer = i;
                        } else {
                            // Mirror of findPrevItem: on the candidate's row the scan keeps moving
                            // right while x - 2 <= focus x. For example, with the focus at x 50
                            // and a row at x 10, 40 and 90, the 40 item is returned.
                            if (curMenu.y == ((MenuItem) items.get(answer)).y) {
                                if (!focused.focusable || curMenu.x - 2 <= focused.x) {
                                    answer = i;
                                } else {
                                    return answer;
                                }
                            } else {
                                return answer;
                            }
                        }
                    } else {
                        return i;
                    }
                }
            }
        }

        if (found != 0) {
            return answer;
        }
        if (pageDownOnEmpty) {
            scrollForward(scrollDelta);
        }
        return currentIndex;
    }

    /**
     * Does nothing while the controller is busy, when there is no indicator, or when totalHeight
     * minus viewHeight minus textAreaHeight is exactly 0; in those cases the bar keeps its old
     * values.
     */
    public void updateScrollbar(int height, int top) {
        if (MkBookApp.controller.busy) {
            return;
        }
        ScrollIndicator sb = MkBookApp.controller.getIndicator();
        if (sb == null) {
            return;
        }
        if (totalHeight - (viewHeight) - AppConfig.textAreaHeight == 0) {
            return;
        }
        // Scrollable range. Example: height 200 and h 800 give a bar of 200*200/800 = 50 and a
        // travel of 150 spread over h - height = 600.
        int h = (totalHeight - viewHeight + AppConfig.lineGap + AppConfig.lineHeight);
        // Content that fits hides the bar. Past this point h > height, so the divisor below is
        // positive.
        if (h <= height) {
            sb.barHeight = 0;
            sb.top = 0;
            return;

        }
        sb.barHeight = height * height / h;
        // Continuing the example: with scrollPos - top - viewHeight equal to 300, top is 150 * 300
        // / 600 = 75; a negative result is raised to 0 below.
        sb.top = (height - sb.barHeight) * (scrollPos - top - (viewHeight)) / (h - height);

        if (sb.top <= 0) {
            sb.top = 0;
        }
    }

    /**
     * Lets the focused type-4 input field take the key, but only when the controller is ready; any
     * other case, or any exception, returns false so the caller handles the key.
     */
    public boolean handleInputKey(int action, int keyCode) {
        try {
            if (!MkBookApp.controller.isReady()) {
                return false;
            }
            if (currentIndex >= items.size()) {
                return false;
            }
            MenuItem mc = (MenuItem) items.get(currentIndex);
            if (mc.itemType != 4) {
                return false;
            }
            InputField item = (InputField) mc;
            return item.acceptsKey(action, keyCode);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Records where the first text item on screen starts (the first entry of its firstVisible line
     * range), then marks all items unlaid and lays the page out again from startIndex at that
     * line. Whole pages and W_Page or Guide_Page keys are reset and laid out from the top. Focus
     * then goes to the first interactive item from startIndex.
     */
    public void setPendingFocus() {
        MenuItem mc = (MenuItem) items.get(startIndex);
        int lineStart = 0;
        if (mc.x != -1 && mc.focusable && mc.itemType == 9) {
            TextPage tp = (TextPage) mc;
            lineStart = tp.lineRanges[tp.firstVisible][0];
        }

        scrollPos = 0;
        resetItemStates(true);
        AppConfig.isFullScreen = true;
        if (wholePage || nodeKey.indexOf("na=W_Page") != -1
                || nodeKey.indexOf("na=Guide_Page") != -1) {
            resetState();
            MkBookApp.controller.layoutPage(0, 0, false, true, null);
        } else {
            MkBookApp.controller.layoutPage(startIndex, lineStart, false, true, null);
        }
        currentIndex = findVisibleIndex(startIndex);
    }

    /**
     * Passes action 2 so findPrevItem takes the first selectable item in view. When no other item
     * is found the view scrolls back instead; with flag set, findPrevItem has already scrolled and
     * clearFocus runs on the unchanged focus.
     */
    public void moveUp(boolean flag, int delta, int state) {
        if (MkBookApp.controller.busy) {
            return;
        }
        int i = findPrevItem(startIndex, 2, false, flag);
        if (i == currentIndex && !flag) {
            scrollBackward();
        } else {
            clearFocus();
            currentIndex = i;
        }
        updateScrollbar(delta, state);
    }

    /**
     * Counterpart of moveUp using action 5; exceptions are printed and the key is dropped.
     */
    public void moveDown(boolean flag, int delta, int state) {
        try {
            if (MkBookApp.controller.busy) {
                return;
            }

            int i = findNextItem(currentIndex, 5, false, flag, delta);
            if (i == currentIndex && !flag) {
                scrollForward(delta);
            } else {
                clearFocus();
                currentIndex = i;
            }
            updateScrollbar(delta, state);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Page-up handling. Pages other than chapter pages either only move the focus (within the
     * first screen) or step back pageLineCount-1 times and refocus from startIndex, where
     * findNextItem may scroll forward when it finds nothing. Chapter pages step back only while a
     * text item is pending in view.
     */
    public void scrollBy(int action, int delta, int state) {
        if (MkBookApp.controller.busy) {
            return;
        }

        // Near the top it steps back pageLineCount-1 times, e.g. twice for pageLineCount 3, and then focuses
        // the first selectable item.
        if (scrollPos == 0 || scrollPos < delta) {
            for (int i = 0; i < AppConfig.pageLineCount - 1; i++) {
                scrollBackward();
            }

            currentIndex = findVisibleIndex(0);
            updateScrollbar(delta, state);
            return;

        }
        int prevIndex = currentIndex;
        if (!DialogHelper.isChapterPage()) {

            if (scrollPos <= viewHeight) {
                currentIndex = findPrevItem(startIndex, action, false, false);
            } else if (!MkBookApp.controller.busy) {
                for (int i = 0; i < AppConfig.pageLineCount - 1; i++) {
                    scrollBackward();
                }
                currentIndex = findNextItem(startIndex, action, true, false, delta);
            }
        } else if (hasPendingBreak() && prevIndex == currentIndex) {
            if (MkBookApp.controller.busy) {
                return;
            }
            for (int i = 0; i < AppConfig.pageLineCount - 1; i++) {
                scrollBackward();
            }
            currentIndex = findPrevItem(currentIndex, action, false, false);
        }

        updateScrollbar(delta, state);
    }

    /**
     * Page-down handling. Returns true only when openNextPage started loading another URL. Pages
     * other than chapter pages at the bottom focus their last interactive item, and otherwise step
     * forward pageLineCount-1 times. Chapter pages at the bottom open the next page when one
     * exists.
     */
    public boolean processScroll(int action, int delta, int state) {
        boolean nextPage = false;
        if (MkBookApp.controller.busy) {
            return false;
        }

        int nextIndex = findVisibleIndex(currentIndex + 1);
        if (nextIndex == currentIndex) {
            return false;
        }

        if (!DialogHelper.isChapterPage()) {
            if (scrollPos + AppConfig.textAreaHeight >= totalHeight) {
                int last = currentIndex;
                for (int i = items.size() - 1; i >= 0; i--) {
                    MenuItem mc = (MenuItem) items.get(i);
                    if (mc.isInteractive()) {
                        last = i;
                        break;
                    }
                }
                currentIndex = last;
            } else if (!MkBookApp.controller.busy) {
                for (int i = 0; i < AppConfig.pageLineCount - 1; i++) {
                    scrollForward(delta);
                }
                currentIndex = findNextItem(startIndex, action, true, false, delta);
            }
        } else if (scrollPos + AppConfig.textAreaHeight < totalHeight) {
            if (hasPendingBreak()) {
                // A page turn is needed when no wrapped text item remains below the focus
                boolean requiresPageTurn;
                MenuItem mc = getItem(currentIndex);
                // The focused item's top must be inside the view's lower edge before a turn is
                // considered. Any text item from the focus onward cancels the turn in favour of
                // scrolling.
                if (mc != null && scrollPos + AppConfig.textAreaHeight >= mc.y) {
                    requiresPageTurn = true;
                    for (int i = currentIndex; i < items.size(); i++) {
                        mc = getItem(i);
                        if (mc.itemType == 9) {
                            requiresPageTurn = false;
                            break;
                        }
                    }
                } else {
                    requiresPageTurn = false;
                }

                if (requiresPageTurn && MkBookApp.controller.isReady() && hasNextChapter()) {
                    nextPage = openNextPage();
                } else {
                    if (MkBookApp.controller.busy) {
                        return false;
                    }

                    for (int i = 0; i < AppConfig.pageLineCount - 1; i++) {
                        scrollForward(delta);
                    }
                    currentIndex = findNextItem(startIndex, action, false, false, delta);
                }
            }
        } else if (MkBookApp.controller.isReady() && hasNextChapter()) {
            nextPage = openNextPage();
        }
        updateScrollbar(delta, state);
        return nextPage;
    }

    /**
     * Follows the first type-2 link whose text equals or contains one of two fixed labels, and
     * does nothing while a page is still loading.
     */
    private boolean openNextPage() {
        if (AppConfig.pageLoading) {
            return false;
        }

        for (int i = 0; i < items.size(); i++) {
            MenuItem mc = (MenuItem) items.get(i);
            if (mc.itemType == 2) {
                LinkItem link = (LinkItem) mc;
                if (link.text.equals("下一页") || link.text.indexOf("下一章") != -1) {
                    PageManager.getInstance().openUrl(link.url, false);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for a missing or empty list and for an index past the end, which ends the
     * for-loops built on it.
     */
    private MenuItem getItem(int idx) {
        if (items == null || items.size() == 0 || idx >= items.size()) {
            return null;
        }
        return (MenuItem) items.get(idx);
    }

    /**
     * Leaving a select list (type 5) or option item (type 17) clears its shared static index, so
     * the next one opened starts without a selection.
     */
    private void clearFocus() {
        MenuItem mc = getItem(currentIndex);
        if (mc == null) {
            return;
        }

        if (mc != null && mc.itemType == 5) {
            SelectListItem.navIndex = -1;
        }

        if (mc != null && mc.itemType == 17) {
            OptionItem.defaultIndex = -1;
        }
    }

    private static TextPage asTextPage(MenuItem mc) {
        if (mc == null || mc.itemType != 9) {
            return null;
        }
        return (TextPage) mc;
    }

    /**
     * Treats -1 as 0. When no interactive item follows, start itself is returned even though that
     * item is not interactive.
     */
    private int findVisibleIndex(int start) {
        if (start == -1) {
            start = 0;
        }

        MenuItem mc;
        for (int i = start; (mc = getItem(i)) != null; i++) {
            if (mc.isInteractive()) {
                return i;
            }
        }

        return start;
    }

    /**
     * True when, from startIndex, a focusable text item appears before the first focusable item
     * lying more than one screen below scrollPos. For example, with scrollPos 600 and
     * textAreaHeight 300, an item at y 950 (950 - 300 = 650 > 600) stops the scan with false.
     */
    private boolean hasPendingBreak() {
        int i = startIndex;

        for (MenuItem mc = getItem(i); mc != null; mc = getItem(i)) {
            if (!mc.focusable) {
                i++;
            } else {
                if (mc.y - AppConfig.textAreaHeight > scrollPos) {
                    return false;
                }

                TextPage item = asTextPage(mc);
                if (null != item) {
                    return true;
                }

                i++;
            }
        }

        return false;
    }

    /**
     * lastVisible is not reset first, so when no focusable item qualifies it keeps the value from
     * the last call. With scrollPos 600 and textAreaHeight 300, a focusable item at y 900 or lower
     * on the page ends the range.
     */
    private void computeVisibleRange() {
        int i = startIndex;

        for (MenuItem mc = getItem(i); mc != null; mc = getItem(i)) {
            if (mc.x == -1 && mc.focusable) {
                break;
            }

            if (!mc.focusable) {
                i++;
            } else {
                if (mc.y - AppConfig.textAreaHeight >= scrollPos) {
                    break;
                }

                lastVisible = i;
                i++;
            }
        }
    }

    /**
     * Only text items (type 9) with non-empty text receive the key; a null from getItem is
     * filtered out by asTextPage.
     */
    private void notifyItem(int key, int idx) {
        TextPage tc = asTextPage(getItem(idx));
        if (tc != null && !tc.text.equals("")) {
            tc.handleKey(key, idx);
        }
    }

}
