package app.book;

import app.reader.BookView;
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
    private ItemList markers;
    private String url = null;
    private int pageTurns;
    private byte mode = 1;
    private byte kind;
    private byte layout;
    private String title;
    private String baseUrl;
    private String nodeKey;
    private byte[] data;
    private ItemList items;
    private BookPage parent;
    private ItemList children;
    private int offset = 0;

    private int totalHeight;
    private int viewHeight;

    public int scrollPos;
    public int currentIndex;
    public int startIndex;
    private int lastVisible;

    private boolean initialized;
    private javax.microedition.lcdui.Font font;
    private int spacing;
    public boolean active;

    public boolean redraw;
    public ItemList entries;
    public boolean wholePage;
    public boolean highlighted;

    private int retryCount;

    public void setInitialized(boolean value) {
        initialized = value;
    }

    public void resetPageTurns(int value) {
        pageTurns = 0;
    }

    public BookPage() {
        new ItemList(2, 1);
    }

    public void setUrl(String u) {
        url = u;
    }

    public String getUrl() {
        return url;
    }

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

    public void reset() {
        baseUrl = null;
        parent = null;
        items = null;
        children = null;
        data = null;
    }

    /**
     * Moves created's parent and children onto old and detaches created. active is cleared on the
     * receiving page, not on either argument.
     */
    public BookPage mergeNodes(BookPage created, BookPage old) {
        old.parent = created.parent;
        old.children = created.children;
        if (old.children != null) {
            for (int i = 0; i < old.children.size(); i++) {
                BookPage child = (BookPage) old.children.get(i);
                child.parent = old;
            }
        }
        if (created.parent != null && created.parent.children != null) {
            created.parent.children.remove(created);
        }
        if (old.parent != null) {
            // old is appended to the end of the parent's children, not at created's former
            // position.
            old.parent.addChild(old);
        }
        created.parent = null;
        created.children = null;
        created.reset();
        active = false;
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
        // Boxed explicitly, since markers hold objects.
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

    public int getOffset() {
        return offset;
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

    public void cacheData(byte[] d, String key) {
        // Persist parsed data for later view and navigation
        if (d == null) return;
        if (!AccountService.isChapterKey(key)) {
            data = d;
        } else {
            // Chapter data goes to the background store rather than memory. The key is built as
            // page, book, chapter, and getData must build it in the same order to find it.
            int bookId = AccountService.getBookId(key);
            int chapterId = AccountService.getChapterId(key);
            int pageId = AccountService.getPageId(key);
            String storeKey = AccountService.buildKey(pageId, bookId, chapterId);
            BackgroundTasks.ensureOpen();
            BackgroundTasks.save(storeKey, d);
            BookPageLoader q = BookPageLoader.getInstance(MkBookApp.controller);
            // Records the stored key in the loader's done queue; getData removes it again when the
            // data is read back.
            q.getDone().enqueue(storeKey);
        }
    }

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
        // Loading is one-shot. The stored copy and its queue entry are removed, so later calls are
        // served from the data field.
        byte[] result = BackgroundTasks.load(storeKey);
        data = result;
        BackgroundTasks.ensureOpen();
        BackgroundTasks.remove(storeKey);
        BookPageLoader q = BookPageLoader.getInstance(MkBookApp.controller);
        q.getDone().removeEntry(storeKey);
        return result;
    }

    public void clearData(byte[] value) {
        data = null;
    }

    public ItemList getItems() {
        if (items == null) {
            items = new ItemList(8, 1);
        }
        return items;
    }

    public void asLinkItem(ItemList list) {
        items = list;
    }

    public void addOffset(int delta) {
        // A zero delta resets offset to 0 rather than leaving it unchanged.
        if (delta == 0) {
            offset = delta;
        } else {
            offset += delta;
        }
    }

    public ItemList getChildren() {
        return children;
    }

    /**
     * Returns this only when its key matches and items exist. Otherwise it searches children
     * depth-first and returns the first match.
     */
    public BookPage findNode(String key) {
        BookPage self = this;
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
                    BookPage node = child;
                    // Leaf children with book URLs match when nid, bid, cid and page all agree,
                    // whatever other parameters differ. Other leaves need an exact match.
                    String value = child.nodeKey;
                    if (UrlUtil.isBookUrl(value)) {
                        String a = key;
                        String b = value;
                        String ai = AccountService.getParam(a, "nid");
                        String bi = AccountService.getParam(a, "bid");
                        String ci = AccountService.getParam(a, "cid");
                        String di = AccountService.getParam(a, "page");
                        String ai_ = AccountService.getParam(b, "nid");
                        String bi_ = AccountService.getParam(b, "bid");
                        String ci_ = AccountService.getParam(b, "cid");
                        String di_ = AccountService.getParam(b, "page");
                        boolean same = ai.equals(ai_) && bi.equals(bi_) && ci.equals(ci_) && di.equals(di_);
                        if (same) {
                            return node;
                        }
                    } else if (key.equals(value)) {
                        return node;
                    }
                }
            }
            return null;
        }
        return null;
    }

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

    public void resetState() {
        // Clearing initialized makes needsRelayout report true.
        scrollPos = 0;
        currentIndex = 0;
        startIndex = 0;
        lastVisible = 0;
        totalHeight = 0;
        viewHeight = 0;
        initialized = false;
    }

    public void resetItemStates(boolean reset) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem mc = (MenuItem) items.get(i);
            mc.startIndex = -1;
            mc.endIndex = -1;
            if (mc.itemType == 9) {
                TextPage tp = (TextPage) mc;
                tp.reset(true);
            }
        }

        new ItemList(2, 1);
    }

    public void initPage() {
        redraw = false;
        initialized = true;
        font = AppConfig.font;
        spacing = AppConfig.lineGap;

        if (nodeKey.indexOf("na=Dir_Page") == -1) {
            return;
        }

        // Directory pages focus the first link whose URL contains "&p=" plus the page size, e.g.
        // "&p=20" for size 20. nodeKey and items must be set.
        String q = "&p=" + AppConfig.pageSize;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.get(i);
            if (item.itemType == 2) {
                LinkItem li = (LinkItem) item;
                if (li.url.indexOf(q) != -1) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    public boolean needsRelayout() {
        BookPage self = this;
        // The short-circuit keeps font from being read before initPage has stored it. A font
        // height or spacing change since then forces a relayout.
        return !self.initialized
                || self.font.getHeight() != AppConfig.font.getHeight()
                || self.spacing != AppConfig.lineGap;
    }

    public void selectDirPage(String nodeKey) {
        if (nodeKey.indexOf("na=Dir_Page") == -1) {
            return;
        }

        String q = "&p=" + AppConfig.pageSize;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.get(i);
            if (item.itemType == 2) {
                LinkItem li = (LinkItem) item;
                if (li.url.indexOf(q) != -1) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    public void onTap(int action, int keyCode, int x) {
        if (currentIndex == -1) {
            notifyItem(action, x);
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
            BookView view = MkBookApp.controller.currentView.textView;
            int step = scrollStep;
            boolean hasNext = hasNextChapter();
            int act = action;
            BookPage page = PageManager.getInstance().getCurrentPage();
            ItemList list = page.getItems();

            if (act == 8 || act == AppConfig.fireKey) {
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
                    // Key code 53 is the '5' key. A book page link without "&nomenu" opens the
                    // book menu on it; any other key falls through as a fire action.
                    if (ti.url.indexOf("na=B_Page") != -1 && ti.url.indexOf("&nomenu") == -1 && keyCode == 53) {
                        PageMenu.getInstance().showBookMenu(ti.url);
                    } else {
                        act = AppConfig.fireKey;
                    }
                }
            }

            // Only follow the link when the focused item is on screen; chapter links also need a next chapter
            MenuItem pcurI;
            if (act == AppConfig.fireKey
                    && (pcurI = (MenuItem) list.get(page.currentIndex)).endIndex + AppConfig.lineGap < page.scrollPos + AppConfig.textAreaHeight
                    && pcurI.endIndex + ti.measureHeight(step) > page.scrollPos
                    && (ti.text.indexOf("下一章") == -1 && ti.text.indexOf("上一章") == -1 || hasNext)) {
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
                        if (AppConfig.localEnabled) {
                            PageManager.getInstance().renderPage(MkBookApp.controller);
                        }
                        break;
                    }
                    if (ti.url.startsWith("alert")) {
                        // "&isreg=" alerts show only to a user with a non-empty userId. Others get
                        // the login form only when the URL carries "&isreg=1" and not "&isreg=0".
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
                    // Any other scheme outside http/mark/last/page does nothing.
                    break;
                }
                if (ti.url.startsWith("mark")) {
                    PageMenu.getInstance().showMarkMenu(ti);
                    break;
                }
                if (ti.url.startsWith("last")) {
                    PageMenu.getInstance().showItemMenu((MenuItem) ti);
                    break;
                }
                // A "page" link keeps its prefix, so every tap turns auto page flipping on.
                String link = ti.url;
                if (link.startsWith("page")) {
                    link = link.substring(link.indexOf("page") + 4);
                    AppConfig.autoFlip = true;
                }
                // Links carrying "&rf=" go through controller.openPage and are not highlighted.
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
            InputField ii = (InputField) mc;
            ii.openEditor(action);
            break;
        case 6:
            SubmitItem bz = (SubmitItem) mc;
            bz.submit(action, currentIndex, items, false);
            break;
        default:
            break;
        }

        // Runs after every branch that breaks out of the switch; only the early return above skips
        // it.
        notifyItem(action, x);
    }

    public boolean hasNextChapter() {
        // While pageLoading is set, each call returns false and counts. Calls one to four raise
        // retryCount to 4; the fifth sees 4 > 3, clears pageLoading and scans.
        if (retryCount > 3) {
            AppConfig.pageLoading = false;
            retryCount = 0;
        }
        if (AppConfig.pageLoading == true) {
            ++retryCount;
            return false;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            MenuItem nextMenu = (MenuItem) items.get(i);
            TextPage nextMenuLinkItem = asLinkItem(nextMenu);
            // The last item is never considered. The answer comes from the nearest earlier text
            // item: true only if its text is non-empty and it is loaded.
            if (nextMenuLinkItem != null && i != items.size() - 1) {
                return !(nextMenuLinkItem.text == null || nextMenuLinkItem.text.equals("") || !nextMenuLinkItem.loaded);
            }
        }
        return false;
    }

    public void scrollForward(int delta) {

        if (MkBookApp.controller.busy) {
            return;
        }
        if (scrollPos + delta >= totalHeight) {
            return;
        }
        computeVisibleRange();

        for (int i = startIndex; i <= lastVisible; i++) {
            notifyItem(6, i);
        }

        // The delta argument only gates the move; the scroll always advances by scrollStep, which
        // is fixed when the page is constructed.
        scrollPos += scrollStep;

        // Find the first item that stays visible after moving down
        int i2 = startIndex;
        int curItemIdx = startIndex;
        int i5 = startIndex;
        // Picks the new startIndex. Items whose startIndex is -1 have no layout yet and are
        // skipped. endIndex is used as an item's top and endIndex plus its measured height as its
        // bottom.
        search: while (true) {
            MenuItem curItem = getItem(i5);
            if (curItem == null) {
                break;
            }

            // If every item after startIndex is unlaid, the walk runs off the end and falls into
            // the inner loop with i5 equal to items.size().
            if (curItem.startIndex == -1) {
                i5++;
                if (i5 < items.size()) {
                    continue;
                }
            }

            do {
                MenuItem menu = (MenuItem) items.get(curItemIdx);
                if (menu.startIndex != -1) {
                    if (menu.endIndex < scrollPos) {
                        int menuHeight = menu.narrow().measureHeight(scrollStep);
                        // An item that begins above the new scrollPos but reaches past it is the
                        // partially visible top item, so it becomes the start.
                        if (menu.endIndex + menuHeight > scrollPos) {
                            startIndex = curItemIdx;
                            break search;
                        }

                        // i2 remembers the last item on a different row from curItem. It is the
                        // fallback start when no item straddles scrollPos.
                        if (menu.endIndex != curItem.endIndex) {
                            i2 = curItemIdx;
                        }

                        curItemIdx++;
                    } else {
                        // The item starts exactly at scrollPos. A text item at i5 that already
                        // ends at or above scrollPos yields to curItemIdx; otherwise the start
                        // stays on i5 when curItemIdx is also a text item.
                        if (menu.endIndex == scrollPos) {
                            MenuItem curMenu = (MenuItem) items.get(i5);
                            MenuItem menuItem = (MenuItem) items.get(curItemIdx);

                            TextPage curLinkItem = asLinkItem(curMenu);
                            if (curLinkItem != null) {
                                if (curItem.endIndex + curLinkItem.measureHeight(scrollStep) <= scrollPos) {
                                    startIndex = curItemIdx;
                                    break search;
                                }
                                TextPage l = asLinkItem(menuItem);
                                if (null != l) {
                                    startIndex = i5;
                                }
                                break search;
                            }
                            startIndex = curItemIdx;
                            break search;
                        }

                        // The first item below scrollPos ends the search. The earlier row i2 is
                        // kept only when it is more than one scrollStep above this item and has a
                        // layout.
                        if (menu.endIndex > scrollPos) {
                            if (startIndex != curItemIdx) {
                                MenuItem prevMenu = (MenuItem) items.get(i2);
                                if (prevMenu.startIndex != -1 && menu.endIndex - scrollStep > prevMenu.endIndex) {
                                    startIndex = i2;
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

            // The inner loop ran out of items without a decision, so the remembered earlier row
            // becomes the start.
            startIndex = i2;
            break;
        }

        pageTurns++;
    }

    public void scrollBackward() {

        if (MkBookApp.controller.busy) {
            return;
        }
        if (scrollPos <= viewHeight || startIndex < 0) {
            return;
        }
        computeVisibleRange();

        for (int i = startIndex; i <= lastVisible; i++) {
            notifyItem(1, i);
        }

        scrollPos -= scrollStep;

        // Walks upward from the old start. Items of type 8 are never measured here, and unlaid
        // items are stepped over.
        int startI = startIndex;
        int curItemIdx = startIndex;
        while (true) {
            MenuItem curMenu = (MenuItem) items.get(curItemIdx);
            // Keep consecutive password inputs together
            if (curMenu.itemType == 8) {
                InputItem curInputItem = (InputItem) curMenu;
                // An input with validationType 5 pulls the start back to the nearest earlier input
                // of the same kind, so the pair scrolls into view together.
                if (curInputItem.validationType == 5) {
                    int upIdx = -1;
                    for (int k = curItemIdx - 1; k >= 0; k--) {
                        MenuItem upCurMenu = (MenuItem) items.get(k);
                        if (upCurMenu.itemType == 8) {
                            InputItem upInputItem = (InputItem) upCurMenu;
                            if (upInputItem.validationType == 5) {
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
            if (curMenu.startIndex != -1 && curMenu.endIndex != -1 && curMenu.itemType != 8) {
                int h = curMenu.narrow().measureHeight(scrollStep);
                // The item still reaches below the new scrollPos, so the start may move up to it.
                // The first item lying wholly above the view fixes the start at the lowest such
                // overlapping item.
                if (curMenu.endIndex + h > scrollPos) {
                    startI = curItemIdx;
                    curItemIdx--;
                } else if (curMenu.endIndex + h <= scrollPos) {
                    startIndex = startI;
                    break;
                }
            } else {
                curItemIdx--;
            }

            // Reaching the top of the list keeps the topmost overlapping item as the start.
            if (curItemIdx < 0) {
                startIndex = startI;
                break;
            }
        }

        pageTurns++;
    }

    private int findPrevItem(int startIdx, int offsetTarget, boolean passedBottom, boolean scrollComplete) {
        if (scrollComplete) {
            scrollBackward();

            return currentIndex;
        }

        boolean wasAbovePos = false;
        int idx = 0;
        int startIdxCopy = currentIndex - 1;
        try {
            // Scans upward from the item just above the focus toward startIdx and returns either a
            // new focus index or currentIndex unchanged.
            for (; startIdxCopy >= startIdx; startIdxCopy--) {
                MenuItem c = (MenuItem) items.get(startIdxCopy);

                // A non-input item lying wholly above the view ends the scan without moving focus,
                // even if a candidate was already found.
                if (c.itemType != 8 && c.itemType != 7
                        && c.endIndex + c.narrow().measureHeight(scrollStep) <= scrollPos) {
                    return currentIndex;
                }
                if (c.startIndex == -1 && c.focusable) {
                    return wasAbovePos ? idx : currentIndex;
                }
                if (c.focusable) {
                    MenuItem curMenu = (MenuItem) items.get(currentIndex);
                    if ((c.isInteractive() || c.hasUrl()) && c.endIndex >= scrollPos) {
                        // pageDown passes 2, which takes the first selectable item still in view
                        // at once.
                        if (currentIndex == -1 || offsetTarget == 2) {
                            return startIdxCopy;
                        }
                        // Items on the focused item's row are skipped. The first item on another
                        // row becomes the candidate, later items on that same row may replace it,
                        // and a different row ends the scan.
                        if (curMenu.focusable && c.endIndex == curMenu.endIndex) {
                            if (wasAbovePos) {
                                return idx;
                            }
                        } else if (!wasAbovePos) {
                            wasAbovePos = true;
                            idx = startIdxCopy;
                        } else {
                            if (c.endIndex != ((MenuItem) items.get(idx)).endIndex) {
                                return idx;
                            }
                            if (curMenu.focusable && c.startIndex + 2 < curMenu.startIndex) {
                                return idx;
                            }
                            idx = startIdxCopy;
                        }
                        if (startIdxCopy <= startIndex) {
                            return wasAbovePos ? idx : currentIndex;
                        }
                    }
                }
            }
            return wasAbovePos ? idx : currentIndex;
        } catch (Exception e) {

            return currentIndex;
        }
    }

    public int findNextItem(int i, int i2, boolean pageDownOnEmpty, boolean scrollComplete, int scrollDelta) {
        if (scrollComplete) {
            scrollForward(scrollDelta);
            return currentIndex;
        }
        int idx = 0;
        int answer = 0;
        // Scans forward from i+1. Without a qualifying item it returns currentIndex, scrolling
        // first when pageDownOnEmpty is set.
        for (int i3 = i + 1; i3 < items.size(); i3++) {
            MenuItem curMenu = (MenuItem) items.get(i3);
            if (curMenu.focusable) {
                if (curMenu.startIndex == -1 && curMenu.focusable) {
                    if (idx != 0) {
                        return answer;
                    }
                    if (pageDownOnEmpty) {
                        scrollForward(scrollDelta);
                    }
                    return currentIndex;
                }
                // Cutoff example: scrollPos 600, textAreaHeight 300, scrollStep 30 gives 600 + 300 -
                // 10 = 890. An item whose endIndex is 890 or more counts as below the view.
                if ((curMenu.endIndex >= scrollPos + AppConfig.textAreaHeight - (scrollStep / 3))) {
                    if (idx != 0) {
                        return answer;
                    }
                    if (pageDownOnEmpty) {
                        scrollForward(scrollDelta);
                    }
                    return currentIndex;
                }

                // Example: endIndex 640, baseHeight 20, scrollPos 600 gives h = 60. A selectable
                // or navigable item qualifies when 15 <= h <= scrollDelta, or whenever the next
                // scroll would reach totalHeight.
                int h = (curMenu.endIndex + curMenu.baseHeight) - scrollPos;
                if (curMenu.isInteractive() || curMenu.hasUrl() ? ((h <= scrollDelta && h >= 15) || scrollPos + scrollDelta >= totalHeight) : false) {

                    // pageUp passes 5 and so takes the first qualifying item. Otherwise the
                    // same-row rules mirror findPrevItem.
                    if (currentIndex != -1 && i2 != 5) {
                        MenuItem curMenu2 = (MenuItem) items.get(currentIndex);
                        if (curMenu2.focusable && curMenu.endIndex == curMenu2.endIndex) {
                            if (idx != 0) {
                                return answer;
                            }
                        } else if (idx == 0) {
                            idx = 1;
                            answer = i3;
                        } else {
                            if (curMenu.endIndex == ((MenuItem) items.get(answer)).endIndex) {
                                if (!curMenu2.focusable || curMenu.startIndex - 2 <= curMenu2.startIndex) {
                                    answer = i3;
                                } else {
                                    return answer;
                                }
                            } else {
                                return answer;
                            }
                        }
                    } else {
                        return i3;
                    }
                }
            }
        }

        if (idx != 0) {
            return answer;
        }
        if (pageDownOnEmpty) {
            scrollForward(scrollDelta);
        }
        return currentIndex;
    }

    public void updateScrollbar(int heigth, int top) {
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
        // Scrollable range. Example: heigth 200 and h 800 give a bar of 200*200/800 = 50 and a
        // travel of 150 spread over h - heigth = 600.
        int h = (totalHeight - viewHeight + AppConfig.lineGap + AppConfig.lineHeight);
        // Content that fits hides the bar. Past this point h > heigth, so the divisor below is
        // positive.
        if (h <= heigth) {
            sb.barHeight = 0;
            sb.top = 0;
            return;

        }
        sb.barHeight = heigth * heigth / h;
        int temp = (scrollPos - top - (viewHeight));
        sb.top = (heigth - sb.barHeight) * temp / (h - heigth);

        // Only negative positions are clamped. Integer division truncates toward zero.
        if (sb.top <= 0) {
            sb.top = 0;
        }
    }

    public boolean handleLinkTap(int action, int x) {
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
            return item.acceptsKey(action, x);
        } catch (Exception e) {
            return false;
        }
    }

    public void setPendingFocus() {
        MenuItem mc = (MenuItem) items.get(startIndex);
        int i = 0;
        // Keeps the first line offset of a focusable text item at the top so the reload can resume
        // at that line.
        if (mc.startIndex != -1 && mc.focusable && mc.itemType == 9) {
            TextPage tp = (TextPage) mc;
            i = tp.lineRanges[tp.firstVisible][0];
        }

        scrollPos = 0;
        resetItemStates(true);
        AppConfig.isFullScreen = true;
        // Whole pages and W_Page/Guide_Page nodes reload from the top with all scroll state
        // cleared.
        if (wholePage || nodeKey.indexOf("na=W_Page") != -1
                || nodeKey.indexOf("na=Guide_Page") != -1) {
            resetState();
            MkBookApp.controller.layoutPage(0, 0, false, true, null);
        } else {
            MkBookApp.controller.layoutPage(startIndex, i, false, true, null);
        }
        currentIndex = findVisibleIndex(startIndex);
    }

    public void pageDown(boolean flag, int mId, int state) {
        BookPage page = this;
        if (MkBookApp.controller.busy) {
            return;
        }
        // Moves focus to an earlier item, or scrolls backward when focus would not change.
        int i = findPrevItem(page.startIndex, 2, false, flag);
        if (i == page.currentIndex && !flag) {
            scrollBackward();
        } else {
            clearFocus();
            page.currentIndex = i;
        }
        page.updateScrollbar(mId, state);
    }

    public void pageUp(boolean flag, int delta, int state) {
        BookPage page = this;

        try {
            if (MkBookApp.controller.busy) {
                return;
            }

            // Moves focus to a later item, or scrolls forward when focus would not change.
            int i = findNextItem(page.currentIndex, 5, false, flag, delta);
            if (i == page.currentIndex && !flag) {
                scrollForward(delta);
            } else {
                clearFocus();
                page.currentIndex = i;
            }
            page.updateScrollbar(delta, state);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scrollBy(int k, int delta, int state) {
        if (MkBookApp.controller.busy) {
            return;
        }

        // Near the top it steps back pageLineCount-1 times, e.g. twice for pageLineCount 3, and then focuses
        // the first selectable item.
        if (scrollPos == 0 || scrollPos < delta) {
            // scrollBackward returns early while scrollPos <= viewHeight, so these steps may not
            // move the view.
            for (int i = 0; i < AppConfig.pageLineCount - 1; i++) {
                scrollBackward();
            }

            currentIndex = findVisibleIndex(0);
            updateScrollbar(delta, state);
            return;

        }
        int prevIndex = currentIndex;
        if (!DialogHelper.hasFlaggedEntry()) {

            BookPage page = this;
            if (page.scrollPos <= page.viewHeight) {
                page.currentIndex = page.findPrevItem(page.startIndex, k, false, false);
            } else if (!MkBookApp.controller.busy) {
                for (int i1 = 0; i1 < AppConfig.pageLineCount - 1; i1++) {
                    page.scrollBackward();
                }
                page.currentIndex = page.findNextItem(page.startIndex, k, true, false, delta);
            }
        } else if (hasPendingBreak() && prevIndex == currentIndex) {
            if (MkBookApp.controller.busy) {
                return;
            }
            for (int i = 0; i < AppConfig.pageLineCount - 1; i++) {
                scrollBackward();
            }
            currentIndex = findPrevItem(currentIndex, k, false, false);
        }

        updateScrollbar(delta, state);
    }

    public boolean processScroll(int k, int delta, int state) {
        boolean nextPage = false;
        if (MkBookApp.controller.busy) {
            return false;
        }

        // findVisibleIndex returns an index from currentIndex + 1 onward.
        int prevIndex = findVisibleIndex(currentIndex + 1);
        if (prevIndex == currentIndex) {
            return false;
        }

        if (!DialogHelper.hasFlaggedEntry()) {
            BookPage page = this;

            // At the bottom, focus moves to the last selectable item without scrolling.
            if (page.scrollPos + AppConfig.textAreaHeight >= page.totalHeight) {
                int j = page.currentIndex;
                for (int i = page.items.size() - 1; i >= 0; i--) {
                    MenuItem mc = (MenuItem) page.items.get(i);
                    if (mc.isInteractive()) {
                        j = i;
                        break;
                    }
                }
                page.currentIndex = j;
            } else if (!MkBookApp.controller.busy) {
                for (int i1 = 0; i1 < AppConfig.pageLineCount - 1; i1++) {
                    page.scrollForward(delta);
                }
                page.currentIndex = page.findNextItem(page.startIndex, k, true, false, delta);
            }
        } else if (scrollPos + AppConfig.textAreaHeight < totalHeight) {
            if (hasPendingBreak()) {
                // A page turn is needed when no wrapped text item remains below the focus
                boolean requiresPageTurn;
                MenuItem mc = getItem(currentIndex);
                // A page turn is needed only when the focused item is already within the view and
                // no text item of type 9 lies from the focus onward.
                if (mc != null && scrollPos + AppConfig.textAreaHeight >= mc.endIndex) {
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

                // Returns true only when a next-page link was actually opened.
                if (requiresPageTurn && MkBookApp.controller.isReady() && hasNextChapter()) {
                    nextPage = openNextPage();
                } else {
                    if (MkBookApp.controller.busy) {
                        return false;
                    }

                    for (int i = 0; i < AppConfig.pageLineCount - 1; i++) {
                        scrollForward(delta);
                    }
                    currentIndex = findNextItem(startIndex, k, false, false, delta);
                }
            }
        } else if (MkBookApp.controller.isReady() && hasNextChapter()) {
            nextPage = openNextPage();
        }
        updateScrollbar(delta, state);
        return nextPage;
    }

    private boolean openNextPage() {
        if (AppConfig.pageLoading) {
            return false;
        }

        for (int i = 0; i < items.size(); i++) {
            MenuItem mc = (MenuItem) items.get(i);
            if (mc.itemType == 2) {
                LinkItem ti0 = (LinkItem) mc;
                // Matches only the first link of type 2 whose text is the next-page label or
                // contains the next-chapter label.
                if (ti0.text.equals("下一页") || ti0.text.indexOf("下一章") != -1) {
                    PageManager.getInstance().openUrl(ti0.url, false);
                    return true;
                }
            }
        }
        return false;
    }

    private MenuItem getItem(int idx) {
        if (items == null || items.size() == 0 || idx >= items.size()) {
            return null;
        }
        return (MenuItem) items.get(idx);
    }

    private void clearFocus() {
        MenuItem mc = getItem(currentIndex);
        if (mc == null) {
            return;
        }

        // These are static fields, so leaving one of these items clears the selection state shared
        // by every page.
        if (mc != null && mc.itemType == 5) {
            SelectListItem.navIndex = -1;
        }

        if (mc != null && mc.itemType == 17) {
            OptionItem.defaultIndex = -1;
        }
    }

    private static TextPage asLinkItem(MenuItem mc) {
        if (mc == null || mc.itemType != 9) {
            return null;
        }
        return (TextPage) mc;
    }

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

        // With nothing selectable it returns start itself, which may be past the end of the list.
        return start;
    }

    private boolean hasPendingBreak() {
        int i = startIndex;

        for (MenuItem mc = getItem(i); mc != null; mc = getItem(i)) {
            if (!mc.focusable) {
                i++;
            } else {
                // The first focusable item below the view ends the search with false. True needs a
                // focusable text item to appear before it.
                if (mc.endIndex - AppConfig.textAreaHeight > scrollPos) {
                    return false;
                }

                TextPage item = asLinkItem(mc);
                if (null != item) {
                    return true;
                }

                i++;
            }
        }

        return false;
    }

    private void computeVisibleRange() {
        int i = startIndex;

        for (MenuItem mc = getItem(i); mc != null; mc = getItem(i)) {
            if (mc.startIndex == -1 && mc.focusable) {
                break;
            }

            if (!mc.focusable) {
                i++;
            } else {
                // Stops at the first focusable item reaching below the view or lacking layout.
                // lastVisible is not reset, so it keeps its earlier value when nothing qualifies.
                if (mc.endIndex - AppConfig.textAreaHeight >= scrollPos) {
                    break;
                }

                lastVisible = i;
                i++;
            }
        }
    }

    private void notifyItem(int key, int idx) {
        TextPage tc = asLinkItem(getItem(idx));
        // Only text items with non-empty text receive the key.
        if (tc != null && !tc.text.equals("")) {
            tc.handleKey(key, idx);
        }
    }

}
