/*
 * Queues page-request URLs for one book and releases them one at a time to the network or the
 * reader screen, capping how many are outstanding. URLs enter the pending list through loadPage,
 * enqueue or queueUncached. processQueue takes the head and raises inFlight, and onRequestDone or
 * takeFromStore lower it again. Fetched page content is kept in BackgroundTasks under a key built
 * from book, chapter and page ids, and each key is also recorded in the done list so enqueue can
 * skip held pages and reset can delete them. restoreState rebuilds both lists and replays saved
 * page bodies through the reader screen.
 */
package app.book;

import app.dialog.ServerUrls;
import app.store.UrlUtil;
import app.store2.BackgroundTasks;
import app.ui2.ReaderScreen;
import app.ui3.AccountService;
import app.ui3.AppConfig;
import app.ui3.ItemList;
import java.io.DataInputStream;
import midlet.MkBookApp;

public final class BookPageLoader {
    private ReaderScreen loader;
    /**
     * Counts requests started plus pages stored and not yet taken back; processQueue starts
     * nothing new once it reaches AppConfig.preloadCount.
     */
    private byte inFlight;
    /**
     * Store keys of pages saved by saveToStore and not yet removed; enqueue checks candidate URLs
     * against these keys.
     */
    private ItemList done;
    /**
     * URLs waiting to be requested, consumed from index 0 so they go out in insertion order.
     */
    private ItemList pending;
    private int bookId;
    /**
     * Prefix for URLs built by loadPage; while setBaseUrl has not been called it adds nothing.
     */
    private String baseUrl = "";
    /**
     * Created on the first getInstance call; the ReaderScreen passed then is the one kept for
     * good.
     */
    private static BookPageLoader instance;
    /**
     * Set by processQueue when a request starts and cleared only by resetRequesting or reset.
     */
    private boolean requesting;
    /**
     * Set once a non-book URL has gone through the loader; with AppConfig.isSmsEnabled it lets
     * processQueue send the function-10 request.
     */
    private boolean waitingLast;

    public static BookPageLoader getInstance(ReaderScreen loader) {
        if (instance == null) {
            instance = new BookPageLoader(loader);
        }
        return instance;
    }

    private BookPageLoader(ReaderScreen loader) {
        this.loader = loader;
        this.done = new ItemList(1, 1);
        this.pending = new ItemList(1, 1);
    }

    /**
     * Splits total items into batches of ten and queues one URL per batch; -1, zero or a negative
     * total queue nothing. Example: total 25 with chapter id 13 gives offsets 0, 10, 20 and sizes
     * 10, 10, 5, all with p=14; only the first uses the Book_Page form and adds pn=(13-1)/10+1=2.
     */
    public final void loadPage(int total, String url) {
        if (total == -1) {
            return;
        }
        int remaining = total;
        int offset = 0;
        int startPage = AccountService.getChapterId(url);
        StringBuffer buffer = new StringBuffer();
        // Queue one request per batch of at most 10 items
        while (remaining > 0) {
            int batchSize = remaining > 10 ? 10 : remaining;
            buffer.append(this.baseUrl);
            if (offset == 0) {
                buffer.append("/book30/Auto?na=Book_Page&bookid=");
            } else {
                buffer.append("/book30/Auto?funid=4&bookid=");
            }
            buffer.append(this.bookId);
            buffer.append("&p=");
            buffer.append(startPage + 1);
            buffer.append("&lS=");
            buffer.append(offset);
            buffer.append("&Mn=");
            buffer.append(batchSize);
            if (offset == 0) {
                buffer.append("&pn=");
                buffer.append((startPage - 1) / 10 + 1);
            }
            buffer.append("&from=1");
            this.pending.add(buffer.toString());
            offset += 10;
            remaining -= 10;
            // Emptying the buffer lets it be reused so each queued URL holds only its own batch.
            buffer.delete(0, buffer.length());
        }
    }

    public final void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Queues url unless its page key is already in done, meaning its content is saved; repeats
     * already in pending are not checked.
     */
    public final void enqueue(String url) {
        int pageNo = AccountService.getChapterId(url);
        int pageSize = AccountService.getPageId(url);
        String key = AccountService.buildPageKey(AccountService.getBookId(url), pageNo, pageSize);
        for (int i = 0; i < this.done.size(); i++) {
            if (key.equals(this.done.get(i))) {
                return;
            }
        }
        this.pending.add(url);
    }

    /**
     * Unlike enqueue, this checks PageManager's in-memory pages rather than the store keys.
     */
    public final void queueUncached(String url) {
        BookPage cachedPage = PageManager.getInstance().findPage(null, url);
        if (cachedPage != null) {
            return;
        }
        this.pending.add(url);
    }

    /**
     * A null URL resets the book id to 0, so later loadPage URLs carry bookid=0.
     */
    public final void setBookId(String bookUrl) {
        if (bookUrl != null) {
            this.bookId = AccountService.getBookId(bookUrl);
        } else {
            this.bookId = 0;
        }
    }

    /**
     * Returns the stored content for url's page, then deletes it from the store and from done and
     * frees one inFlight slot; when nothing is stored it returns null and changes nothing.
     */
    public final String takeFromStore(String url) {
        int pageNo = AccountService.getChapterId(url);
        int pageSize = AccountService.getPageId(url);
        String key = AccountService.buildPageKey(AccountService.getBookId(url), pageNo, pageSize);
        BackgroundTasks.open();
        String content = BackgroundTasks.get(key);
        if (content != null) {
            BackgroundTasks.open();
            BackgroundTasks.remove(key);
            this.done.removeItem(key);
            this.inFlight--;
        }
        return content;
    }

    /**
     * Stores content under the page key and records the key in done; inFlight rises only while
     * AppConfig.isValidated is set.
     */
    public final void saveToStore(String url, String content) {
        int pageNo = AccountService.getChapterId(url);
        int pageSize = AccountService.getPageId(url);
        String key = AccountService.buildPageKey(AccountService.getBookId(url), pageNo, pageSize);
        BackgroundTasks.open();
        BackgroundTasks.put(key, content);
        this.done.add(key);
        if (AppConfig.isValidated) {
            this.inFlight++;
        }
    }

    /**
     * Uses the same store as the page content, under the fixed key LAST_RMS.
     */
    public static void saveLastRecord(String rmsName) {
        BackgroundTasks.open();
        BackgroundTasks.put("LAST_RMS", rmsName);
    }

    /**
     * Starts at most one request per call, and only while inFlight is below AppConfig.preloadCount.
     * Book URLs go through UrlUtil.sendRequest. Other URLs open through the loader and set
     * waitingLast.
     */
    public final void processQueue() {
        if (this.inFlight < AppConfig.preloadCount) {
            if (this.pending.size() > 0) {
                String url = (String)this.pending.get(0);
                this.pending.removeAt(0);
                this.requesting = true;
                if (UrlUtil.isBookUrl(url)) {
                    UrlUtil.sendRequest(url, null, 1, (byte)10);
                    this.inFlight++;
                    return;
                }
                this.loader.openUrl(url, null, 1, (byte)4);
                this.waitingLast = true;
                // pageLoading is cleared as soon as a non-book request is handed to the loader.
                AppConfig.pageLoading = false;
                this.inFlight++;
                return;
            }
            // With an empty queue, the function-10 request fires once: isSmsEnabled is cleared
            // first, so later calls skip this branch.
            if (AppConfig.isSmsEnabled && this.waitingLast) {
                AppConfig.isSmsEnabled = false;
                MkBookApp.controller.openRequest(ServerUrls.getInstance().getFunction10Url(), null, 3, (byte)6);
                AppConfig.pageLoading = false;
                AppConfig.soundOn = true;
            }
        } else if (AppConfig.isSmsEnabled && this.waitingLast) {
            AppConfig.isSmsEnabled = false;
            MkBookApp.controller.openRequest(ServerUrls.getInstance().getFunction10Url(), null, 3, (byte)6);
            AppConfig.pageLoading = false;
            AppConfig.soundOn = true;
        }
    }

    /**
     * Frees one slot so a later processQueue call may start another request.
     */
    public final void onRequestDone() {
        this.inFlight--;
    }

    public final void resetRequesting(boolean val) {
        this.requesting = false;
    }

    public final boolean isRequesting() {
        return this.requesting;
    }

    /**
     * Prunes PageManager pages other than the current one, empties the queue, deletes every stored
     * page listed in done and zeroes inFlight so processQueue starts fresh; also clears the
     * book-open and night-mode flags.
     */
    public final void reset() {
        PageManager.getInstance().markPagedPages(PageManager.getInstance().getRootPage());
        PageManager.getInstance().prunePagesExceptCurrent(PageManager.getInstance().getRootPage());
        this.pending.clear();
        this.pending = null;
        this.pending = new ItemList(1, 1);
        this.inFlight = 0;
        // Store entries are deleted before done is cleared, because done holds the only record of
        // their keys.
        for (int i = 0; i < this.done.size(); i++) {
            BackgroundTasks.open();
            BackgroundTasks.remove((String)this.done.get(i));
        }
        this.done.clear();
        this.done = null;
        this.done = new ItemList(1, 1);
        this.requesting = false;
        AppConfig.isBookOpen = false;
        AppConfig.isNightMode = false;
    }

    /**
     * Reads, in order, a pending count and that many UTF strings, a done count and its strings,
     * then a page count followed by length-prefixed page bodies.
     */
    public final void restoreState(DataInputStream dis) {
        ItemList[] lists = null;
        try {
            int count = dis.readInt();
            ItemList pendingList = new ItemList(1, 1);
            for (int i = 0; i < count; i++) {
                pendingList.add(dis.readUTF());
            }
            int doneCount = dis.readInt();
            ItemList doneList = new ItemList(1, 1);
            for (int i = 0; i < doneCount; i++) {
                doneList.add(dis.readUTF());
            }
            lists = new ItemList[]{pendingList, doneList};
        }
        catch (Exception e) {
            lists = null;
        }
        // If either list fails to read, the current lists are kept and no page data is read.
        if (lists == null) {
            return;
        }
        this.pending = lists[0];
        this.done = lists[1];
        try {
            int pageCount = dis.readInt();
            // One slot is counted per replayed page, so two saved pages leave inFlight at 2; a
            // failure midway keeps pages already parsed.
            this.inFlight = (byte)pageCount;
            for (int i = 0; i < pageCount; i++) {
                int dataLength = dis.readInt();
                byte[] data = new byte[dataLength];
                dis.readFully(data, 0, data.length);
                DataInputStream html = AccountService.toStream(data);
                this.loader.parseResponse(null, html, false, true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list; reset swaps in a new one, so a held reference goes stale.
     */
    public final ItemList getPending() {
        return this.pending;
    }

    public final ItemList getDone() {
        return this.done;
    }
}
