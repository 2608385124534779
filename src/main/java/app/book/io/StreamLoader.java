/*
 * Reads a page bundle from a stream and routes each page to PageManager and the ReaderScreen.
 * configure must run before load. load reads an int, a page-count byte, and for each page a header
 * in the field order RecordEncoder writes, followed by an int body length. Depending on the flags,
 * a body is either read whole and cached on the page, or left in the stream for sink.showContent;
 * after showContent the loop reads the next header from wherever the sink left the stream. Any
 * exception drains the stream and reports a failure to the sink.
 */
package app.book.io;

import app.book.BookPage;
import app.book.BookPageLoader;
import app.book.PageManager;
import app.ui3.AccountService;
import app.ui.task.LoadListener;
import app.ui2.ReaderScreen;
import app.ui3.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import midlet.MkBookApp;

/**
 * 从 DataInputStream 读取页面记录，登记到 PageManager 并交给阅读界面解析的加载监听器。
 */
public final class StreamLoader implements LoadListener {
    /**
     * load passes this same stream to showContent, so the loader and the sink advance one shared
     * read position.
     */
    private DataInputStream input;
    /**
     * Compared in load with each page's normalized node key.
     */
    private String bookId;
    private ReaderScreen sink;
    /**
     * Passed unchanged to every showContent call.
     */
    private byte mode;
    /**
     * When set, load caches the first page's body and returns after that page.
     */
    private boolean loadingMode;
    private boolean autoOpen;
    private boolean replaceExisting;

    public StreamLoader(ReaderScreen sink) {
        this.sink = sink;
    }

    /** 配置加载参数 */
    public final void configure(DataInputStream stream, String bookId, byte layoutId,
            boolean loadingMode, boolean autoOpen, boolean replaceExisting) {
        this.input = stream;
        this.bookId = bookId;
        this.mode = layoutId;
        this.loadingMode = loadingMode;
        this.autoOpen = autoOpen;
        this.replaceExisting = replaceExisting;
    }

    public final void load() {
        try {
            DataInputStream input = this.input;
            // The leading int is skipped. The count is a signed byte, so a value above 127 reads
            // as negative and no page is processed.
            input.readInt();
            byte pageCount = input.readByte();
            BookPage currentPage = null;
            if (pageCount > 1) {
                // Set when the bundle holds more than one page; nothing here resets it.
                AppConfig.hasBorder = true;
            }
            boolean shown = false;
            for (int i = 0; i < pageCount; i++) {
                currentPage = new BookPage();
                currentPage.setMode(input.readByte());
                if (22 == currentPage.getMode()) {
                    currentPage.setUrl(input.readUTF());
                    currentPage.setNodeKey(input.readUTF());
                }
                currentPage.setKind(input.readByte());
                currentPage.setTitle(input.readUTF());
                currentPage.setBaseUrl(input.readUTF());
                String nodeKey = input.readUTF();
                currentPage.setLayout(input.readByte());
                // The key is normalized before it is stored and before the bookId comparison
                // below, and it replaces the key read earlier for mode 22.
                nodeKey = AccountService.normalizeKey(nodeKey);
                currentPage.setNodeKey(nodeKey);
                // Loading mode handles only the first page: the body is cached, a mode-1 page is
                // inserted and flagged, and the queue is processed. The return then skips the
                // remaining pages and both showContent calls at the end.
                if (this.loadingMode) {
                    byte[] data = readBlock(input, input.readInt());
                    currentPage.cacheData(data, currentPage.getNodeKey());
                    if (currentPage.getMode() == 1) {
                        currentPage.prefetched = true;
                        PageManager.getInstance().insertPage(currentPage, this.loadingMode);
                        currentPage.setModified(true);
                    }
                    BookPageLoader.getInstance(this.sink).resetRequesting(false);
                    // -1 means no pending selection. It is reset after use, so the selection loads
                    // only once.
                    if (AppConfig.selectedPage != -1) {
                        BookPageLoader.getInstance(MkBookApp.controller).loadPage(AppConfig.selectedPage, currentPage.getNodeKey());
                        AppConfig.selectedPage = -1;
                    }
                    BookPageLoader.getInstance(MkBookApp.controller).processQueue();
                    return;
                }
                // For a page other than bookId while replacing: mode-1 pages are cached unless
                // their key contains na=Guide_Page. The first other page goes to the sink, and
                // later ones are cached and added to history.
                if (!nodeKey.equals(this.bookId) && this.replaceExisting) {
                    if (currentPage.getMode() == 1 && -1 == currentPage.getNodeKey().indexOf("na=Guide_Page")) {
                        byte[] data = readBlock(input, input.readInt());
                        if (currentPage.getMode() == 1) {
                            PageManager.getInstance().insertPage(currentPage, this.loadingMode);
                        }
                        currentPage.cacheData(data, currentPage.getNodeKey());
                    } else if (!shown) {
                        shown = true;
                        // Only the length is consumed here; the body stays in the stream for
                        // showContent to read.
                        input.readInt();
                        if (!this.loadingMode) {
                            currentPage.setModified(true);
                            PageManager.getInstance().addToHistory(currentPage, false);
                            PageManager.getInstance().setEnabled(false);
                        }
                        currentPage.setModified(false);
                        PageManager.getInstance().setPendingPage(currentPage);
                        this.sink.showContent(input, (byte) 0, this.mode, this.loadingMode, this.bookId, this.autoOpen, this.replaceExisting);
                    } else {
                        currentPage.setModified(true);
                        PageManager.getInstance().setEnabled(false);
                        byte[] data = readBlock(input, input.readInt());
                        currentPage.cacheData(data, currentPage.getNodeKey());
                        PageManager.getInstance().addToHistory(currentPage, false);
                    }
                } else if (!shown || !this.replaceExisting) {
                    // This branch runs when the key matches bookId or replaceExisting is off.
                    // Without replaceExisting every such page goes to the sink; with it, only the
                    // first page does.
                    shown = true;
                    input.readInt();
                    if (currentPage.getMode() == 1) {
                        PageManager.getInstance().insertPage(currentPage, this.loadingMode);
                        PageManager.getInstance().setEnabled(true);
                    } else if (currentPage.getMode() == 22) {
                        PageManager.getInstance().insertPage(currentPage, false);
                        PageManager.getInstance().setEnabled(true);
                    } else if (!this.loadingMode) {
                        currentPage.setModified(true);
                        PageManager.getInstance().setEnabled(false);
                        if (currentPage.getMode() != 4 && currentPage.getMode() != 3) {
                            PageManager.getInstance().addToHistory(currentPage, false);
                        } else {
                            PageManager.getInstance().addToHistory(currentPage, true);
                        }
                    }
                    currentPage.setModified(false);
                    PageManager.getInstance().setPendingPage(currentPage);
                    this.sink.showContent(input, (byte) 0, this.mode, this.loadingMode, this.bookId, this.autoOpen, this.replaceExisting);
                }
            }
            // If no page went to the sink, the current page's stored data is shown instead,
            // through a new stream.
            if (!shown) {
                if (PageManager.getInstance().getHistory().size() > 0) {
                    PageManager.getInstance().setEnabled(false);
                }
                BookPage current = PageManager.getInstance().getCurrentPage();
                current.setModified(false);
                PageManager.getInstance().setPendingPage(current);
                DataInputStream in = AccountService.toStream(current.getData());
                this.sink.showContent(in, (byte) 0, this.mode, this.loadingMode, this.bookId, this.autoOpen, this.replaceExisting);
            }
            // Every path that finishes the loop reaches this call, which passes 1 instead of 0
            // together with the original stream.
            this.sink.showContent(input, (byte) 1, this.mode, this.loadingMode, this.bookId, this.autoOpen, this.replaceExisting);
        } catch (Exception ex) {
            ex.printStackTrace();
            // 读空剩余数据，直到流结束
            byte readByte;
            try {
                // Reads until readByte throws at the end of the stream, or until a byte reads as
                // -1, which is 0xFF.
                for(readByte = 0; readByte != -1; readByte = this.input.readByte()) {
                    ;
                }
            } catch (Exception end) {
                readByte = -1;
            }

            // The failure flag and error code 8 are set after draining, whatever the exception
            // was.
            AppConfig.replyFailed = true;
            this.sink.onError(app.net2.RequestDispatcher.current, 8);
        }
    }

    /**
     * Reads exactly length bytes in chunks of up to 4096, because read may return fewer bytes than
     * asked. The initial buffer is capped at 4096, so a large declared length does not preallocate
     * it. Example: 10000 takes at least three reads, such as 4096, 4096 and 1808. Zero returns an
     * empty array, while a negative length or an early end of stream throws.
     */
    private static byte[] readBlock(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid length: " + length);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] chunk = new byte[4096];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }
}
