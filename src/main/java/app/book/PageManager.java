/*
 * Keeps the reader's loaded pages in a tree rooted at rootPage, with currentPage as the page on
 * screen, plus a 10-entry slot array with a cursor for back and forward steps and a history list
 * used while the manager is disabled. openUrl normalizes a link and looks up its key in the tree:
 * it hands unknown or near-empty pages to the controller to fetch, and otherwise shows the cached
 * data and makes the page current through loadPageFromUrl. insertPage places a page in the tree by
 * comparing getMode values and then ages out idle leaves. showPage and renderPage move the cursor
 * forward and back. Removing a page turns its slot into a {title, key} pair that stepCursor later
 * reloads by URL.
 */
package app.book;

import app.store.UrlUtil;
import app.dialog.DialogHelper;
import app.dialog.PageMenu;
import app.dialog.ServerUrls;
import midlet.MkBookApp;
import app.ui2.ReaderScreen;
import app.ui3.AccountService;
import app.ui3.AppConfig;
import app.ui3.ItemList;
import app.store2.BackgroundTasks;
import app.ui.screen.ScreenManager;

/**
 * Reached through the lazily created instance from getInstance, and it also calls getInstance
 * internally, so state is shared app-wide.
 */
public final class PageManager {

    /**
     * The page the tree operations work from; insertPage climbs from it and getCurrentPage returns
     * it while enabled.
     */
    private BookPage currentPage = null;
    /**
     * Page whose content was last sent to a screen by openUrl, showPage or renderPage.
     */
    private BookPage pendingPage = null;
    private static PageManager instance;
    /**
     * When false, getCurrentPage returns the head of history instead of currentPage;
     * setEnabled(true) also clears several AppConfig flags.
     */
    private boolean enabled = true;
    /**
     * Top of the page tree; findPage searches it and the prune, mark and release walks start from
     * it.
     */
    private BookPage rootPage = null;
    // navigation slots; a released page is kept here as {title, key}
    private Object[] slots = null;
    /**
     * Pages shown while disabled; index 0 is the one getCurrentPage returns in that mode.
     */
    private ItemList history = null;
    /**
     * Index into slots of the page being viewed, or -1 before any page is stored; kept within
     * 0..9.
     */
    private int cursor = -1;
    /**
     * Accumulator returned by collectPages; it lives as long as the instance.
     */
    private ItemList collectedPages = new ItemList(1, 1);
    private GameState state = new GameState();

    /**
     * Age above which releasePages drops an idle leaf; updateCacheSize sets it from
     * AppConfig.cacheSizeIndex.
     */
    private static int maxCachedPages = 10;

    public final BookPage getRootPage() {
        return rootPage;
    }
    
    /**
     * A null page leaves root and current untouched; otherwise both point to it.
     */
    private void setRootPage(BookPage page) {
        if (page == null) {
            return;
        }

        this.rootPage = page;
        currentPage = page;
    }

    /**
     * In history mode with an empty history this returns null, so callers that dereference the
     * result need enabled set or a non-empty history.
     */
    public final BookPage getCurrentPage() {
        if (this.enabled) {
            return this.currentPage;
        } else if (this.history.size() == 0) {
            return null;
        } else {
            return (BookPage) this.history.elementAt(0);
        }
    }

    public final BookPage getPendingPage() {
        return this.pendingPage;
    }

    public final void setPendingPage(BookPage page) {
        this.pendingPage = page;
    }

    /**
     * Climbs from currentPage toward the root until the new page's mode fits: a higher mode
     * becomes a child, an equal mode merges by key or becomes a sibling, and a lower mode on a
     * parentless page becomes the new root. For example, inserting mode 2 while current is mode 1
     * adds it under current, and inserting mode 1 while current is mode 2 climbs to current's
     * parent first.
     */
    public final void insertPage(BookPage page, boolean keepCurrent) {
        // With keepCurrent, the climb below still moves currentPage; it is put back afterwards.
        BookPage kept = null;
        while (true) {
            if (page == null) {
                return;
            }

            // The first page inserted becomes both root and current, regardless of keepCurrent.
            if (this.rootPage == null) {
                this.setRootPage(page);
                break;
            }

            // A root with no items absorbs a mode 0 page by merging rather than nesting.
            if (this.rootPage.getItems().size() == 0 && page.getMode() == 0) {
                this.rootPage = this.rootPage.mergeNodes(this.rootPage, page);
                if (!keepCurrent) {
                    this.currentPage = this.rootPage;
                }
                break;
            }

            // The new page goes below current and also adopts current's children whose mode is
            // lower than its own.
            if (page.getMode() > this.currentPage.getMode()) {
                for (int i = 0; i < this.currentPage.getChildCount(); ++i) {
                    if (((BookPage) this.currentPage.getChildren().elementAt(i)).getMode() < page.getMode()) {
                        BookPage child;
                        (child = (BookPage) this.currentPage.getChildren()
                                .removeAt(i)).setParent(page);
                        page.addChild(child);
                        // the next child has moved into index i
                        --i;
                    }
                }

                this.currentPage.addChild(page);
                page.setParent(this.currentPage);
                if (!keepCurrent) {
                    this.currentPage = page;
                }
                break;
            }

            if (page.getMode() == this.currentPage.getMode()) {
                // Same mode and same key is treated as the same page, so it is merged rather than
                // duplicated; with keepCurrent the arriving copy is dropped.
                if (this.currentPage.getNodeKey().equals(page.getNodeKey())) {
                    if (!keepCurrent) {
                        this.currentPage = this.currentPage.mergeNodes(this.currentPage, page);
                        // When the merge produced the root's key, the old root is reset and the
                        // merged page takes its place.
                        if (this.rootPage.getNodeKey().equals(this.currentPage.getNodeKey())) {
                            this.rootPage.reset();
                            this.rootPage = this.currentPage;
                        }
                    }
                } else {
                    BookPage sibling;
                    if ((sibling = this.currentPage.getParent()) != null) {
                        page.setParent(sibling);
                        sibling.addChild(page);
                        if (!keepCurrent) {
                            this.currentPage = page;
                        }
                    } else if (!keepCurrent) {
                        // A current page without a parent is the root, which the new page replaces.
                        this.currentPage = this.rootPage = this.rootPage.mergeNodes(this.rootPage, page);
                    } else {
                        // A prefetched page next to a parentless root is kept under the root.
                        page.setParent(this.currentPage);
                        this.currentPage.addChild(page);
                    }
                }

                // Runs only on the equal-mode path and drops pages that markPagedPages flagged
                // earlier.
                this.removeMarkedPages(this.rootPage);
                break;
            }

            BookPage parent;
            // The mode is lower than current's and there is nowhere left to climb, so the new page
            // becomes the parent of the old root.
            if ((parent = this.currentPage.getParent()) == null) {
                this.currentPage.setParent(page);
                page.addChild(this.currentPage);
                this.setRootPage(page);
                break;
            }

            // Only the first climb step is remembered, so after several steps current returns to
            // where it started.
            if (keepCurrent && kept == null) {
                kept = this.currentPage;
            }
            this.currentPage = parent;
        }

        if (kept != null) {
            this.currentPage = kept;
        }

        // Only a page that became current is recorded for back/forward; autoFlip instead resets
        // the cursor to 0 and clears the flag.
        if (!keepCurrent) {
            if (!AppConfig.autoFlip) {
                this.storeInSlots(page);
            } else {
                this.setCursor(0);
            }
        }

        // Every insert ages the leaves, so a leaf not visited for more than maxCachedPages inserts
        // can be dropped.
        this.releasePages(this.rootPage, false);
    }

    /**
     * Resetting the cursor also turns autoFlip off, so the next navigation goes through
     * storeInSlots again.
     */
    private void setCursor(int value) {
        this.cursor = value;
        AppConfig.autoFlip = false;
    }

    /**
     * Searches the whole tree from the root by key; the page argument is not used, and a null key
     * or empty tree gives null.
     */
    public final BookPage findPage(BookPage page, String key) {
        if (key == null) {
            return null;
        }

        BookPage root;
        if ((root = this.rootPage) == null) {
            return null;
        }

        return root.findNode(key);
    }

    /**
     * atFront puts the page at index 0, where getCurrentPage reads it in history mode.
     */
    public final void addToHistory(BookPage page, boolean atFront) {
        if (atFront) {
            this.history.insertAt(0, page);
            return;
        }

        this.history.addElement(page);
    }

    /**
     * Records a page that just became current in the slot array, similar to a browser's back
     * stack.
     */
    private void storeInSlots(BookPage page) {
        int i;
        for (i = 0; i < this.slots.length; ++i) {
            // A released entry with the same key is replaced by the live page and the cursor jumps
            // to it, so a page reloaded from a slot returns to the same slot.
            if (this.slots[i] != null && !(this.slots[i] instanceof BookPage) && ((String[]) this.slots[i])[1].equals(page.getNodeKey())) {
                this.slots[i] = page;
                this.cursor = i;
                return;
            }
        }

        // With a cursor set, the page either overwrites the current slot or is pushed after it.
        if (this.cursor >= 0) {
            String key;
            if (this.slots[this.cursor] instanceof BookPage) {
                key = ((BookPage) this.slots[this.cursor]).getNodeKey();
            } else {
                key = ((String[]) this.slots[this.cursor])[1];
            }

            // A different key pushes a new entry, unless both keys are paged URLs or both are book
            // URLs; those overwrite the current slot, so flipping through one book's pages uses a
            // single slot.
            if (!page.getNodeKey().equals(key) && (!AccountService.isPagedUrl(key)
                    || !AccountService.isPagedUrl(page.getNodeKey()))
                    && (!UrlUtil.isBookUrl(key)
                    || !UrlUtil.isBookUrl(page.getNodeKey()))) {
                ++this.cursor;
                // All 10 slots are full: the oldest entry is dropped by shifting left and the page
                // goes into slot 9. With cursor 9 the loop copies slots 1..9 into 0..8.
                if (this.cursor == 10) {
                    --this.cursor;

                    for (i = 0; i < this.cursor; ++i) {
                        this.slots[i] = this.slots[i + 1];
                    }
                } else {
                    // Pushing after a back step discards the forward entries: with cursor 3 moving
                    // to 4, slots 4..9 are cleared before slot 4 gets the page.
                    for (i = this.cursor; i < 10; ++i) {
                        this.slots[i] = null;
                    }
                }

                this.slots[this.cursor] = page;
                return;
            }

            // Same key, or same paged or book family, replaces the entry in place.
            this.slots[this.cursor] = page;
        } else {
            // Nothing recorded yet, so the page starts the list at slot 0.
            this.slots[0] = page;
            this.cursor = 0;
        }
    }

    /**
     * Moves the cursor one slot back or forward and returns the live page there; for released or
     * empty entries it starts a reload and returns null.
     */
    private BookPage stepCursor(boolean back) {
        this.cursor += back ? -1 : 1;
        // Stepping past either end undoes the move, so cursor stays within 0..9.
        if (this.cursor < 0 || this.cursor >= 10) {
            this.cursor -= back ? -1 : 1;
            return null;
        }

        Object entry;
        String url;
        if ((entry = this.slots[this.cursor]) != null && entry instanceof BookPage) {
            BookPage page;
            url = (page = (BookPage) entry).getNodeKey();
            // A live page with items simply becomes current; one with no items is only
            // re-requested when its key contains the W_Page marker.
            if (page.getItems() != null && page.getItems().size() != 0) {
                this.currentPage = page;
            } else if (url != null && url.indexOf("na=W_Page") != -1) {
                refreshPageCache(url);
                MkBookApp.controller.openUrl(url, null, 3, (byte) 1);
            }

            return page;
        }

        // A released entry is reopened through the controller, and the cursor goes back to its old
        // value below.
        if (entry != null) {
            // a released page: reload it from its stored key
            if (entry instanceof String[]) {
                url = ((String[]) entry)[1];
            } else {
                url = (String) entry;
            }

            refreshPageCache(url);
            // URLs containing "cmread" are opened with request type 8 and all others with type 1.
            if (url.indexOf("cmread") != -1) {
                MkBookApp.controller.openUrl(url, null, 3, (byte) 8);
            } else {
                MkBookApp.controller.openUrl(url, null, 3, (byte) 1);
            }
        }

        // Both a null slot and a reload leave the cursor where it was; a reloaded page later
        // reaches storeInSlots, which can find this entry by key.
        this.cursor -= back ? -1 : 1;
        return null;
    }

    /**
     * Paged (&p=) and book URLs reset the shared BookPageLoader before the reload is requested.
     */
    private static void refreshPageCache(String url) {
        if (url.indexOf("&p=") != -1 || UrlUtil.isBookUrl(url)) {
            BookPageLoader.getInstance(MkBookApp.controller).reset();
        }
    }

    /**
     * Ages and drops leaves under the given page; non-leaves are walked recursively except for
     * children whose key is a book URL.
     */
    private void releasePages(BookPage page, boolean force) {
        if (page == null) {
            return;
        }

        if (page.isEmpty()) {
            // The current page is never aged or dropped here.
            if (page == this.currentPage) {
                return;
            }

            page.addAge(1);
            // A leaf survives when not forced, its layout is not 0 and its age after this
            // increment is at most maxCachedPages; a key that is both a paged and a book URL
            // survives regardless. For example, with a limit of 6 a layout 1 leaf reaching age 7
            // is removed.
            if (!force && page.getLayout() != 0 && page.getAge() <= maxCachedPages
                    || AccountService.isPagedUrl(page.getNodeKey())
                    && UrlUtil.isBookUrl(page.getNodeKey())) {
                return;
            }

            this.removePage(page);
        } else {
            // Inner pages call addAge with 0 and are never removed by this method.
            page.addAge(0);

            for (int i = 0; i < page.getChildCount(); ++i) {
                BookPage child;
                if (!UrlUtil.isBookUrl((child = page.getChild(i)).getNodeKey())) {
                    this.releasePages(child, force);
                }
            }
        }
    }

    /**
     * Removes paged-URL children whose page number, read between "&p=" and the next "&", is below
     * minPage. For example, a key containing &p=12&... is dropped when minPage is 15. The key must
     * have an "&" after the number, or parseInt or substring throws.
     */
    public final void prunePagesBefore(BookPage page, int minPage) {
        if (page == null) {
            return;
        }

        if (page.isEmpty()) {
            if (page == this.currentPage) {
                return;
            }
        } else {
            for (int i = 0; i < page.getChildCount(); ++i) {
                BookPage child;
                if (AccountService.isPagedUrl((child = page.getChild(i)).getNodeKey())) {
                    String key;
                    String rest = (key = child.getNodeKey()).substring(key.indexOf("&p=") + 3);
                    int pageNo = Integer.parseInt(rest.substring(0, rest.indexOf("&")));
                    if (pageNo < minPage) {
                        this.removePage(child);
                        --i;
                    }
                }

                // The walk continues into each child, including one just removed.
                this.prunePagesBefore(child, minPage);
            }
        }
    }

    /**
     * Compares each book-URL child with the bid, cid and page values of the target url and removes
     * children from a different book, or earlier in the same book.
     */
    private void prunePagesByChapter(BookPage page, String url) {
        if (page == null) {
            return;
        }

        if (page.isEmpty()) {
            if (page == this.currentPage) {
                return;
            }
        } else {
            for (int i = 0; i < page.getChildCount(); ++i) {
                BookPage child;
                String childKey;
                if (UrlUtil.isBookUrl(childKey = (child = page.getChild(i)).getNodeKey())) {
                    try {
                        // Values are read from the target url on each child, and any parse failure
                        // is caught below, so that child is kept.
                        String cid = UrlUtil.substringBetween(url, "cid=", "&");
                        String bid = UrlUtil.substringBetween(url, "bid=", "&");
                        String pageParam = UrlUtil.substringBetween(url, "page=", "&");
                        String childCid = null;
                        String childBid = null;
                        String childPage = null;
                        if (-1 != childKey.indexOf("cid=")) {
                            childCid = UrlUtil.substringBetween(childKey, "cid=", "&");
                        }

                        if (-1 != childKey.indexOf("bid=")) {
                            childBid = UrlUtil.substringBetween(childKey, "bid=", "&");
                        }

                        if (-1 != childKey.indexOf("page=")) {
                            childPage = UrlUtil.substringBetween(childKey, "page=", "&");
                        }

                        // Nothing is compared unless both book ids were found.
                        if (childBid != null && childBid != ""
                                && bid != null && bid != "") {
                            int bookId = Integer.parseInt(bid);
                            int childBookId = Integer.parseInt(childBid);
                            // A child from another book is dropped outright; the later checks
                            // require equal book ids, so they cannot remove it a second time.
                            if (bookId != childBookId) {
                                this.removePage(child);
                            }

                            if (childCid != null && childCid != ""
                                    && cid != null && cid != "") {
                                int chapterId = Integer.parseInt(cid);
                                int childChapterId = Integer.parseInt(childCid);
                                // With url bid=5&cid=30, a child with bid=5&cid=28 is removed as
                                // an earlier chapter.
                                if (chapterId > childChapterId
                                        && bookId == childBookId) {
                                    this.removePage(child);
                                }

                                if (childPage != null && childPage != ""
                                        && pageParam != null && pageParam != "") {
                                    int pageNo = Integer.parseInt(pageParam);
                                    int childPageNo = Integer.parseInt(childPage);
                                    // Within the same book and chapter, a lower page number is
                                    // removed, such as page=1 when the url has page=2.
                                    if (pageNo > childPageNo
                                            && bookId == childBookId
                                            && chapterId == childChapterId) {
                                        this.removePage(child);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("==PageManager==delNodeByChpID==" + e.getMessage());
                    }

                    // a removed child leaves its index to the next one
                    if (page.getChild(i) != child) {
                        --i;
                    }
                }

                // Recursion runs on every child, including one just removed.
                this.prunePagesByChapter(child, url);
            }
        }
    }

    public final void prunePagesExceptCurrent(BookPage page) {
        if (page == null) {
            return;
        }

        if (page.isEmpty()) {
            if (page == this.currentPage) {
                return;
            }
        } else {
            for (int i = 0; i < page.getChildCount(); ++i) {
                BookPage child;
                String key;
                // Removes every book-URL child whose key differs from the current page's key, so
                // that one book page stays in the tree.
                if (UrlUtil.isBookUrl(key = (child = page.getChild(i)).getNodeKey())
                        && !key.equals(getInstance().getCurrentPage().getNodeKey())) {
                    this.removePage(child);
                    --i;
                }

                this.prunePagesExceptCurrent(child);
            }
        }
    }

    /**
     * Sets marked on each paged-URL descendant. removeMarkedPages later removes those pages.
     */
    public final void markPagedPages(BookPage page) {
        if (page == null) {
            return;
        }

        if (page.isEmpty()) {
            if (page == this.currentPage) {
                return;
            }
        } else {
            // A leaf that is the current page is left unmarked, but a paged-URL child is marked
            // even when it is current; removeMarkedPages skips it then.
            for (int i = 0; i < page.getChildCount(); ++i) {
                BookPage child;
                if (AccountService.isPagedUrl((child = page.getChild(i)).getNodeKey())) {
                    child.marked = true;
                }

                this.markPagedPages(child);
            }
        }
    }

    /**
     * Removes every page flagged by markPagedPages except the current one, and deletes its cache
     * entry built from its book, chapter and page ids.
     */
    private void removeMarkedPages(BookPage page) {
        if (page == null) {
            return;
        }

        if (page.isEmpty()) {
            if (page == this.currentPage) {
                return;
            }
        } else {
            for (int i = 0; i < page.getChildCount(); ++i) {
                BookPage child;
                // The page is removed first and its key is still read afterwards, so the cache key
                // below uses the detached child's URL.
                if ((child = page.getChild(i)).marked && child != this.currentPage) {
                    this.removePage(child);
                    int chapterId = AccountService.getChapterId(child.getNodeKey());
                    int pageId = AccountService.getPageId(child.getNodeKey());
                    int bookId = AccountService.getBookId(child.getNodeKey());
                    String cacheKey = AccountService.buildCacheKey(bookId, chapterId, pageId);
                    BackgroundTasks.getInstance();
                    BackgroundTasks.deleteCache(cacheKey);
                    // The flag is cleared so the page is not removed again if it is later
                    // re-inserted.
                    child.marked = false;
                    // Removal shifts the next child into index i, so the index steps back.
                    --i;
                }

                this.removeMarkedPages(child);
            }
        }
    }


    /**
     * Detaches a page from its parent, turns any slot that holds it into a {title, key} pair, then
     * resets it.
     */
    private void removePage(BookPage page) {
        BookPage parent;
        if ((parent = page.getParent()) != null) {
            parent.removeChild(page);
            page.setParent(null);
        }

        // Only the first slot holding the page is converted; stepCursor later reopens it from the
        // stored key at index 1.
        if (page != null && this.slots != null && this.slots.length != 0) {
            for (int i = 0; i < this.slots.length; ++i) {
                if (page == this.slots[i]) {
                    this.slots[i] = new String[]{page.getTitle(), page.getNodeKey()};
                    break;
                }
            }
        }

        // The reset happens after the slot copy, so the title and key are read before the page is
        // cleared.
        page.reset();
    }

    /**
     * Switching back on clears the search, dirty, network-busy and border flags so the screen
     * starts from a neutral state.
     */
    public final void setEnabled(boolean value) {
        this.enabled = value;
        if (value) {
            AppConfig.isSearching = false;
            AppConfig.isDirty = false;
            AppConfig.isNetworkBusy = false;
            AppConfig.hasBorder = false;
        }

    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Allocates the 10 navigation slots and the history list that the rest of the class indexes
     * without null checks.
     */
    public PageManager() {
        if (this.slots == null) {
            this.slots = new Object[10];
        }
        if (this.history == null) {
            this.history = new ItemList(1, 1);
        }
    }

    /**
     * Lazily creates the shared instance and sets the cache limit once at that point.
     */
    public static PageManager getInstance() {
        if (instance == null) {
            instance = new PageManager();
            updateCacheSize();
        }
        return instance;
    }

    /**
     * Starts navigation with a fresh root page for the given URL and mode, stored in slot 0 with
     * the cursor on it.
     */
    public final void initHomePage(String url, byte mode) {
        BookPage node = new BookPage();
        node.setMode(mode);
        node.setNodeKey(url);
        // renderPage compares titles with this same literal to recognize the home page when it has
        // no data.
        node.setTitle("首页");
        node.setLayout((byte) 0);
        this.setRootPage(node);
        this.slots[0] = node;
        this.cursor = 0;
    }

    /**
     * Maps cacheSizeIndex 0..4 to a limit of 2, 4, 6, 8 or 10 pages. Any other value keeps the
     * previous limit. getInstance only calls this when it creates the instance, so a later change
     * of style needs an explicit call.
     */
    public static void updateCacheSize() {
        switch (AppConfig.cacheSizeIndex) {
            case 0:
                maxCachedPages = 2;
                return;
            case 1:
                maxCachedPages = 4;
                return;
            case 2:
                maxCachedPages = 6;
                return;
            case 3:
                maxCachedPages = 8;
                return;
            case 4:
                maxCachedPages = 10;
            default:
        }
    }

    public final Object[] getSlots() {
        return slots;
    }

    public final int getCursor() {
        return cursor;
    }

    public final ItemList getHistory() {
        return history;
    }

    public final GameState getState() {
        return state;
    }

    /**
     * Adds paged-URL pages other than the current page to the shared collectedPages and returns
     * that same list. Nothing here clears it, so results pile up across calls.
     */
    public final ItemList collectPages(BookPage page) {
        if (page == null) {
            return collectedPages;
        }
        if (page.isEmpty()) {
            if (page == currentPage) {
                return collectedPages;
            }
        } else {
            for (int i = 0; i < page.getChildCount(); i++) {
                BookPage child = page.getChild(i);
                // a child with children of its own adds itself in the call below
                if (child.isEmpty() && AccountService.isPagedUrl(child.getNodeKey())
                        && !child.getNodeKey().equals(currentPage.getNodeKey())) {
                    collectedPages.addElement(child);
                }
                collectPages(child);
            }
            // An inner page is added after its subtree, provided it is a paged URL and is not the
            // current page.
            if (AccountService.isPagedUrl(page.getNodeKey())
                    && !page.getNodeKey().equals(currentPage.getNodeKey())) {
                collectedPages.addElement(page);
            }
        }
        return collectedPages;
    }

    /**
     * Removes all non-current descendants whose layout equals type; for type 1, pages whose key
     * contains Dir_Page are kept.
     */
    public final void removePagesOfType(BookPage page, byte type) {
        if (page == null) return;
        try {
            if (page.isEmpty()) {
                // leaf, skip
            } else {
                int i = 0;
                while (i < page.getChildCount()) {
                    BookPage child = page.getChild(i);
                    if (child.getLayout() == type
                            && child != currentPage
                            && (type != 1 || child.getNodeKey().indexOf("na=Dir_Page") == -1)) {
                        removePage(child);
                        // The next child has moved into index i, so the loop checks that index
                        // again without advancing.
                        continue;
                    }
                    removePagesOfType(child, type);
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forward navigation: advances the cursor and shows the page found there, then either rebuilds
     * the layout or keeps the view.
     */
    public final void showPage(ReaderScreen screen) {
        BookPage page = this.stepCursor(false);
        if (page != null) {
            screen.refreshLayout();
            BookPage now = this.getCurrentPage();
            // Shows the current page's cached data; a page reached from a slot is only made
            // current in stepCursor when it has items.
            if (now.getData() != null) {
                this.setEnabled(true);
                this.pendingPage = now;
                screen.showContent(AccountService.decodeContent(now.getData()),
                        (byte) 0, (byte) 1, false,
                        AccountService.normalizeUrl(now.getNodeKey()), false, false);
            }
            if (this.getCurrentPage().needsRelayout()) {
                this.getCurrentPage().resetState();
                this.getCurrentPage().resetItemStates(true);
                screen.layoutPage(0, 0, false, true, null);
            } else {
                screen.checkView();
            }
        }
        // The menu is updated even when there was no next page to show.
        screen.updateMenuState();
    }

    /**
     * On a saved-state resume this steps back through renderPage and may persist a LocalSetting
     * entry; the return value is false on every path.
     */
    public final boolean handleResume(ReaderScreen screen) {
        if (AppConfig.isSaved) {
            renderPage(screen);
            if (this.history.size() == 0) {
                this.setEnabled(true);
            }
            if (AppConfig.renderQuality == 0) {
                BackgroundTasks tasks = BackgroundTasks.getInstance();
                tasks.saveSetting("LocalSetting", 23, 0, (byte) 1, 0, null, null, true);
            }
        }
        return false;
    }

    /**
     * Back navigation. While enabled it steps the cursor back through the slots; while disabled it
     * consumes the history list instead.
     */
    public final void renderPage(ReaderScreen screen) {
        if (screen == null) {
            return;
        }
        if (this.enabled) {
            // stepCursor already restores the cursor on failure; the saved copy decides below
            // whether the user was on the first slot.
            int savedCursor = this.cursor;
            BookPage page;
            if ((page = this.stepCursor(true)) != null) {
                screen.refreshLayout();
                BookPage current = this.getCurrentPage();
                if (current.getData() != null) {
                    this.setEnabled(true);
                    current.setModified(false);
                    this.pendingPage = current;
                    screen.showContent(AccountService.decodeContent(current.getData()), (byte) 0, (byte) 1,
                            false, AccountService.normalizeUrl(current.getNodeKey()), false, false);
                    // After the cached data is shown with flag 0, the same URL is sent again with
                    // null content and flag 1.
                    screen.showContent(null, (byte) 1, (byte) 1, false,
                            AccountService.normalizeUrl(current.getNodeKey()), false, false);
                }

                if (!this.getCurrentPage().needsRelayout()) {
                    screen.updateMenuState();
                    screen.checkView();
                    return;
                }

                this.getCurrentPage().resetState();
                this.getCurrentPage().resetItemStates(true);
                screen.layoutPage(0, 0, false, true, null);
            } else {
                this.cursor = savedCursor;
                // Going back from slot 0 has no earlier page, so the W page URL is opened instead.
                if (savedCursor == 0) {
                    PageManager.getInstance().openUrl(
                            ServerUrls.getInstance().getWPageUrl(), false);
                }
            }

        } else {

            int historySize;
            // With only one history entry left, the manager switches back on before the page is
            // chosen, so getCurrentPage then returns currentPage.
            if ((historySize = this.history.size()) == 1) {
                this.setEnabled(true);
            }

            BookPage page;
            // A saved-state resume with more than one entry shows the second history entry instead
            // of the head.
            if (AppConfig.isSaved && historySize > 1) {
                page = (BookPage) this.history.elementAt(1);
            } else {
                page = this.getCurrentPage();
            }

            // No page at all: stay in history mode and load the W page URL.
            if (page == null) {
                this.setEnabled(false);
                this.openUrl(ServerUrls.getInstance().getWPageUrl(), false);
            } else if (page.getData() != null) {
                page.setModified(false);
                this.pendingPage = page;
                screen.showContent(AccountService.decodeContent(page.getData()), (byte) 0, (byte) 1,
                        false, AccountService.normalizeUrl(page.getNodeKey()), false, false);
                screen.showContent(null, (byte) 1, (byte) 1, false,
                        AccountService.normalizeUrl(page.getNodeKey()), false, false);
                // The shown page is removed from history: by identity for the saved-state case,
                // otherwise by dropping the head.
                if (historySize > 0) {
                    if (AppConfig.isSaved && historySize > 1) {
                        this.history.removeElement(page);
                    } else {
                        this.history.removeAt(0);
                    }
                }

                if (historySize == 0) {
                    this.setEnabled(true);
                }
            } else {
                if (historySize > 0) {
                    if (AppConfig.isSaved && historySize > 1) {
                        this.history.removeElement(page);
                    } else {
                        this.history.removeAt(0);
                        // A home page without data cannot be redrawn, so it is fetched again and
                        // the rest of this method is skipped.
                        if (page.getTitle().equals("首页") && null == page.getData()) {
                            this.setEnabled(false);
                            this.openUrl(ServerUrls.getInstance().getWPageUrl(), false);
                            return;
                        }
                    }
                }

                if (historySize == 0) {
                    this.setEnabled(true);
                }
            }

            screen.refreshLayout();
            if (page != null && page.needsRelayout()) {
                getCurrentPage().resetState();
                getCurrentPage().resetItemStates(true);
                screen.layoutPage(0, 0, false, true, null);
            } else {
                screen.checkView();
            }

            AppConfig.isSearching = false;
            AppConfig.isDirty = false;
            AppConfig.isNetworkBusy = false;
            // The saved-state flag lasts for one back step only.
            if (AppConfig.isSaved) {
                AppConfig.isSaved = false;
            }

            screen.updateMenuState();
        }
    }

    /**
     * Makes the given page current, leaving history mode first if needed. A book URL prunes
     * earlier chapters and pages. A chapter page prunes pages before its p value and sets offline
     * mode.
     */
    private void loadPageFromUrl(BookPage page, String url) {
        // Leaving history mode drops the head entry that was on screen.
        if (!this.enabled) {
            if (this.history.size() > 0) {
                this.history.removeAt(0);
            }

            this.setEnabled(true);
        }

        if (page != null) {
            this.currentPage = page;
        }

        this.currentPage.resetState();
        MkBookApp.controller.refreshLayout();
        this.currentPage.selectDirPage(url);
        // Chapter pages and book URLs both trigger pruning of earlier content, so only the newest
        // part of the book stays in memory.
        if (DialogHelper.isChapterPage() || UrlUtil.isBookUrl(url)) {
            if (UrlUtil.isBookUrl(url)) {
                this.prunePagesByChapter(this.rootPage, url);
                BookPageLoader.getInstance(MkBookApp.controller).processQueue();
            } else {
                String pageNo;
                // Takes the text between "&p=" and the next "&"; a url with &p=7&... prunes pages
                // before 7.
                pageNo = (pageNo = url.substring(url.indexOf("&p=") + 3)).substring(0, pageNo.indexOf("&"));
                this.prunePagesBefore(this.rootPage, Integer.parseInt(pageNo));
                AppConfig.isOffline = true;
            }
        }

        // Without a relayout the current index moves to the next item using the screen height;
        // otherwise item states are reset and the page is laid out from the top.
        if (!this.currentPage.needsRelayout() && !DialogHelper.isChapterPage()) {
            MkBookApp.controller.updateMenuState();
            this.currentPage.currentIndex = this.currentPage
                    .findNextItem(this.getCurrentPage().currentIndex, 6, true, false, ScreenManager.screenHeight);
        } else {
            this.currentPage.resetItemStates(true);
            MkBookApp.controller.layoutPage(0, 0, false, true, null);
        }

        // Records the page for back/forward unless autoFlip is set, which resets the cursor
        // instead.
        if (!AppConfig.autoFlip) {
            this.storeInSlots(page);
        } else {
            this.setCursor(0);
        }
    }

    /**
     * Opens a link from the page tree when it is cached with usable content, and otherwise passes
     * it to the controller to fetch; exceptions are printed and swallowed.
     */
    public final void openUrl(String url, boolean keepHistory) {
       
        try {
            // Removes the 7-character "&nomenu" marker, so "a?x=1&nomenu&y=2" becomes "a?x=1&y=2".
            if (url.indexOf("&nomenu") != -1) {
                url = url.substring(0, url.indexOf("&nomenu"))
                        + url.substring(url.indexOf("&nomenu") + 7);
            } else if (url.indexOf("na=newestList") != -1) {
                PageMenu.getInstance();
                if (AppConfig.currentBook != null) {
                    BookPage top;
                    // The head of history is replaced unless it has layout 2 or 3 or is a guide
                    // page; those stay under the current book.
                    if (getInstance().history.size() > 0
                            && (top = (BookPage) getInstance().history.elementAt(0))
                                    .getLayout() != 2
                            && top.getLayout() != 3
                            && top.getNodeKey().indexOf("na=Guide_Page")
                                    == -1
                            && getInstance().history.size() > 0) {
                        getInstance().history.removeAt(0);
                    }

                    // The newest-list link switches to history mode with the current book at the
                    // front and returns without fetching, even when there is no current book.
                    getInstance().setEnabled(false);
                    getInstance().addToHistory(AppConfig.currentBook, true);
                    MkBookApp.controller.layoutPage(0, 0, false, true, null);
                    MkBookApp.controller.updateMenuState();
                }

                return;
            }

            String currentKey;
            String key;
            // A directory link opened from a paged page keeps that page's number: p=23 is stored
            // as pageSize and the link is cut after "&pn=" and ends with (23-1)/10+1 = 3.
            if (url.indexOf("na=Dir_Page") != -1
                    && AccountService.isPagedUrl(currentKey = this.getCurrentPage().getNodeKey())) {
                key = currentKey.substring(currentKey.indexOf("&p=") + 3);
                if (key.indexOf("&") != -1) {
                    key = key.substring(0, key.indexOf("&"));
                }

                AppConfig.pageSize = Integer.parseInt(key);
                // Everything after the "&pn=" value in the original link is discarded.
                url = url.substring(0, url.indexOf("&pn=") + 4)
                        + ((Integer.parseInt(key) - 1) / 10 + 1);
            }

            // Builds the lookup key; cmread-prefixed links are resolved and extended, all others
            // are normalized.
            if (url.startsWith("cmread")) {
                key = UrlUtil.appendCmParam(UrlUtil.resolveUrl(url));
            } else {
                key = AccountService.normalizeUrl(url);
            }

            BookPage page;
            // Fetches instead of using the cache when the key is unknown, the page has no items
            // and 6 bytes of data or less, or the key contains the order page address.
            if ((page = this.findPage(null, key)) == null
                    || page.getItems().size() == 0
                    && (page.getData() == null || page.getData().length <= 6)
                    || -1 != key.indexOf("http://wap.cmread.com/iread/wml/l/order.jsp")) {
                MkBookApp.controller.openLink(url);
                return;
            }

            if (page.getData() != null || UrlUtil.isBookUrl(key) && page.getItems().size() > 0) {
                this.setEnabled(true);
                this.pendingPage = page;
                boolean prefetched = false;
                // A prefetched page tells the loader its request is finished, and the flag is
                // passed on to showContent.
                if (page.prefetched) {
                    prefetched = true;
                    BookPageLoader.getInstance(MkBookApp.controller).onRequestDone();
                }

                // Book URLs are not passed to showContent here; loadPageFromUrl handles them
                // through the chapter pruning path.
                if (!UrlUtil.isBookUrl(key)) {
                    MkBookApp.controller.showContent(AccountService.decodeContent(page.getData()),
                            (byte) 0, (byte) 1, false,
                            AccountService.normalizeUrl(page.getNodeKey()), false, prefetched);
                }
            }

            // W pages have their login bar items filled with the saved user name and last query
            // before they become current.
            if (-1 != key.indexOf("na=W_Page")) {
                WidgetFactory.getInstance();
                WidgetFactory.populateLoginBar(page.getItems(), AppConfig.userName, AppConfig.lastQuery);
            }

            // Every cached hit ends here, making the page current and recording it in the slots.
            loadPageFromUrl(page, url);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
