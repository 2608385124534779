/*
 * Parses one binary server reply and applies it to the reader's state. configure stores the stream
 * and request flags, then load, the LoadListener entry, passes them to handle. handle branches on
 * the response type: page items, an image batch for the pending page, a dialog, a single text
 * record, a sequence of startup blocks, or a notice page. Page content is a run of tagged items;
 * readItems hands each tag to a small reader that builds one MenuItem subclass and appends it to
 * an ItemList. Results go mostly into static AppConfig fields and the PageManager's pending page,
 * which must already be set when a page or image reply arrives. Read errors are mostly caught and
 * dropped, leaving items or pages partly filled.
 */
package app.book.io;

import app.book.BookPage;
import app.book.BookPageLoader;
import app.book.PageManager;
import app.book.WidgetFactory;
import app.dialog.DialogHelper;
import app.reader2.DataItem;
import app.reader2.HeadingItem;
import app.reader2.ImageItem;
import app.reader2.InputField;
import app.reader2.InputItem;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.OptionItem;
import app.reader2.SelectListItem;
import app.reader2.SubmitItem;
import app.reader2.TextBlock;
import app.reader2.TextPage;
import app.store2.BackgroundTasks;
import app.ui2.ReaderScreen;
import app.ui3.AccountService;
import app.ui3.AppConfig;
import app.ui3.DataDecoder;
import app.ui3.ItemList;
import app.ui3.SkinManager;
import app.ui.task.LoadListener;
import app.util.GradientPainter;
import midlet.MkBookApp;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One instance belongs to one reader screen and can be reused. configure overwrites all
 * per-request fields, but nextChapterFlag is not reset by it and keeps its value from one reply to
 * the next.
 */
public final class ResponseHandler implements LoadListener {
    /**
     * Chooses the branch in handle: 1 page or image data, 2 dialog, 3 single text value, 4 startup
     * blocks, 6 notice. Any other value drains the stream and reports error 8.
     */
    private byte responseType;
    /**
     * True when the reply is fetched ahead rather than shown. It skips layout and chapter pruning,
     * and it sends text content to storage in readTextValue instead of onto the page.
     */
    private boolean isPrefetch;
    /**
     * When true, the final layoutPage call for a shown page of type 1 and kind 0 is skipped.
     */
    private boolean suppressLayout;
    /**
     * Allows readLinkItem and readTextValue to queue more downloads through BookPageLoader.
     */
    private boolean autoDownload;
    private DataInputStream inputStream;
    private ReaderScreen screen;
    private String bookId;
    /**
     * Only used with response type 1: 0 means page items for the pending page, 1 means a batch of
     * images for its placeholders.
     */
    private byte requestKind;
    /**
     * Starts true, so the first next-chapter link parsed sets the loader's base URL. The second
     * one queues a download, and the flag keeps alternating after that.
     */
    private boolean nextChapterFlag = true;

    public ResponseHandler(ReaderScreen screen) {
        this.screen = screen;
    }

    /**
     * Must be called before load. Every argument is stored as given, and nothing else is reset.
     */
    public final void configure(DataInputStream stream, byte requestKind, byte type, boolean prefetch, String bookId, boolean suppressLayout, boolean autoDownload) {
        this.inputStream = stream;
        this.requestKind = requestKind;
        this.responseType = type;
        this.isPrefetch = prefetch;
        this.bookId = bookId;
        this.suppressLayout = suppressLayout;
        this.autoDownload = autoDownload;
    }

    public final void load() {
        // Cleared before parsing because readItems stops early and the type 1 branch changes
        // course when this flag is true during a prefetch. A value left over from an earlier reply
        // would otherwise cut this one short.
        AppConfig.hasBookmark = false;

        try {
            // Any exception that escapes handle is dropped, so state written before the failure
            // stays as it was.
            this.handle(this.inputStream, this.requestKind, this.responseType);
        } catch (Exception e) {
        }
    }

    /**
     * Branches on type; kind only matters for type 1. Startup block 3 calls this method again with
     * kind 0 on the same stream to read an embedded page.
     */
    private void handle(DataInputStream stream, byte kind, byte type) {
        switch(type) {
        case 1:
            if (kind == 0) {
                AppConfig.isSaved = false;

                try {
                    BookPage page;
                    (page = PageManager.getInstance().getPendingPage()).clearData(null);
                    // On pages whose node key contains na=W_Page, the login bar items are added
                    // before the server items, so they stay at the top.
                    if (page.getNodeKey().indexOf("na=W_Page") != -1) {
                        WidgetFactory.getInstance();
                        WidgetFactory.populateLoginBar(page.getItems(), AppConfig.userName, AppConfig.lastQuery);
                    }

                    // Items are appended to the page's own list, after any login bar items.
                    this.readItems(stream, false, page.getItems());
                    ItemList items;
                    Object lastItem;
                    if (page.getNodeKey().indexOf("na=pCenter") != -1) {
                        WidgetFactory.getInstance();
                        // append a feedback link unless the page already ends with one
                        if ((lastItem = (items = page.getItems()).elementAt(items.size() - 1)) instanceof LinkItem && !((LinkItem)lastItem).text.equals("用户反馈")) {
                            WidgetFactory.getInstance();
                            items.addElement(WidgetFactory.createSpacer((byte)1, (byte)1));
                            WidgetFactory.getInstance();
                            items.addElement(WidgetFactory.createLinkItem("用户反馈", "local://feedback", (byte)1));
                        }
                    }

                    // If a bookmark was flagged while prefetching, readItems stopped early. The
                    // book is then only marked open and page-mode handling is skipped.
                    if (AppConfig.hasBookmark && this.isPrefetch) {
                        AppConfig.hasBookmark = false;
                        AppConfig.isBookOpen = true;
                    } else {
                        // For a shown chapter page in mode 1, the page number comes from the node
                        // key. For example, "...&p=12&x=1" gives tail "12&x=1" and pageNumber 12,
                        // and pages before 12 under the root are pruned. If no "&" follows the
                        // number, substring throws and the outer catch skips the rest.
                        if (page.getMode() == 1) {
                            if (DialogHelper.isChapterPage()) {
                                if (!this.isPrefetch) {
                                    String nodeKey = page.getNodeKey();
                                    String tail = nodeKey.substring(nodeKey.indexOf("&p=") + 3);
                                    int pageNumber = Integer.parseInt(tail.substring(0, tail.indexOf("&")));
                                    PageManager.getInstance().prunePagesBefore(PageManager.getInstance().getRootPage(), pageNumber);
                                    BookPageLoader.getInstance(this.screen).setBookId(this.bookId);
                                    BackgroundTasks.getInstance().addRecent(page.getTitle(), nodeKey);
                                }

                                // Parsed as (!isNightMode && !isPrefetch) || isRequesting(). The
                                // book is marked open when a page is shown with isNightMode false,
                                // or while the loader has a request out. Otherwise the flag is
                                // cleared and the next queued download starts.
                                if (!AppConfig.isNightMode && !this.isPrefetch || BookPageLoader.getInstance(this.screen).isRequesting()) {
                                    AppConfig.isBookOpen = true;
                                } else {
                                    AppConfig.isNightMode = false;
                                    BookPageLoader.getInstance(this.screen).processQueue();
                                }
                            }
                        } else if (page.getMode() == 4 || page.getMode() == 3) {
                            // Pages in modes 3 and 4 turn the page manager off and are laid out at
                            // once from the top.
                            PageManager.getInstance().setEnabled(false);
                            this.screen.layoutPage(0, 0, false, true, null);
                        }
                    }
                } catch (Exception e) {
                }

                // A shown page is laid out from item 0, offset 0, unless a bookmark layout is
                // waiting or the pending page was prefetched. The return only skips the break at
                // the end of the case.
                if (!this.isPrefetch && !this.suppressLayout) {
                    if (!AppConfig.bookmarkPending) {
                        if (!PageManager.getInstance().getPendingPage().prefetched) {
                            this.screen.layoutPage(0, 0, false, true, null);
                            return;
                        }
                    }
                }
            } else if (kind == 1) {
                try {
                    // Image batches are read only when imageMode is 0. Layout: an image count,
                    // then for each image a byte length, a key string and the raw bytes.
                    if (stream != null && AppConfig.imageMode == 0) {
                        int imageCount = stream.readInt();

                        for(int n = 0; n < imageCount; ++n) {
                            int length = stream.readInt();
                            String imageKey = stream.readUTF();
                            byte[] data = new byte[length];
                            stream.readFully(data);
                            Image image = Image.createImage(data, 0, length);
                            ItemList items = PageManager.getInstance().getPendingPage().getItems();

                            // attach the image to every placeholder waiting for this key
                            for(int index = 0; index <= items.size() - 1; ++index) {
                                if (items.elementAt(index) instanceof ImageItem) {
                                    ImageItem imageItem;
                                    if ((imageItem = (ImageItem)items.elementAt(index)).imageKey.equals(imageKey)) {
                                        imageItem.image = image;
                                        imageItem.height = image.getHeight();
                                        imageItem.width = image.getWidth();
                                        imageItem.imageKey = "";
                                        PageManager.getInstance().getPendingPage().addMarker(index);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

                // Runs even when the batch failed part way. A pending selected page is loaded and
                // selectedPage is reset to -1. A waiting bookmark is laid out at its saved item
                // and offset, then the flag is cleared.
                PageManager.getInstance().getPendingPage().setModified(true);
                if (AppConfig.selectedPage != -1) {
                    BookPageLoader.getInstance(MkBookApp.controller).loadPage(AppConfig.selectedPage, PageManager.getInstance().getPendingPage().getNodeKey());
                    AppConfig.selectedPage = -1;
                }

                if (AppConfig.bookmarkPending) {
                    MkBookApp.controller.layoutPage(AppConfig.bookmarkItem, AppConfig.bookmarkOffset, false, true, null);
                    AppConfig.bookmarkPending = false;
                }

                System.gc();
                return;
            }
            break;
        case 2: {
            String text = null;

            try {
                // Dialog layout: message text, a button-set byte, then a URL that is passed on to
                // showDialog.
                text = stream.readUTF();
                byte buttons = stream.readByte();
                String url = stream.readUTF();
                // a login, registration or accepted password change answer names the user number
                // and session in its URL
                if (url.indexOf("&sid=") != -1) {
                    // ggnum is stored in lastQuery and sid in userName. These fields feed
                    // populateLoginBar and autoLogin elsewhere in this file. A waiting new
                    // password is moved into lastError before background tasks are flushed.
                    AppConfig.lastQuery = AccountService.getParam(url, "ggnum");
                    AppConfig.userName = AccountService.getParam(url, "sid");
                    if (AppConfig.newPassword != null) {
                        AppConfig.lastError = AppConfig.newPassword;
                    }
                    BackgroundTasks.getInstance().flush();
                }
                // Cleared for every dialog, whether or not the URL carried a session.
                AppConfig.newPassword = null;
                // Defaults: command 9 on the left with no label, command 10 on the right. Button
                // sets 1 to 6 override them; any other byte keeps the defaults. Sets 1, 4 and 6
                // also set controller.stopped, and set 5 sets busy.
                int leftCommand = 9;
                int rightCommand = 10;
                String leftLabel = "";
                String rightLabel = "返回";
                if (buttons == 1) {
                    leftCommand = 112;
                    rightCommand = 111;
                    leftLabel = "更新";
                    rightLabel = "退出";
                    MkBookApp.controller.stopped = true;
                } else if (buttons == 2) {
                    // For set 2, a bag page keeps the default left side but uses command 22 on the
                    // right.
                    if (url.indexOf("na=Bag_Page") != -1) {
                        leftCommand = 9;
                        rightCommand = 22;
                        leftLabel = "";
                        rightLabel = "返回";
                    } else {
                        leftCommand = 110;
                        rightCommand = 10;
                        leftLabel = "确定";
                        rightLabel = "返回";
                    }
                } else if (buttons == 3) {
                    leftCommand = 113;
                    rightCommand = 10;
                    leftLabel = "拨打";
                    rightLabel = "返回";
                } else if (buttons == 4) {
                    leftCommand = 9;
                    rightCommand = 111;
                    leftLabel = "";
                    rightLabel = "退出";
                    MkBookApp.controller.stopped = true;
                } else if (buttons == 5) {
                    leftCommand = 9;
                    rightCommand = 110;
                    leftLabel = "";
                    rightLabel = "确定";
                    MkBookApp.controller.busy = true;
                } else if (buttons == 6) {
                    leftCommand = 112;
                    rightCommand = 10;
                    leftLabel = "更新";
                    rightLabel = "取消";
                    MkBookApp.controller.stopped = true;
                }

                MkBookApp.controller.showDialog(text, leftLabel, rightLabel, (byte)leftCommand, (byte)rightCommand, url);
                break;
            } catch (Exception e) {
                // If the message text was read before the failure, it is still shown with only the
                // back button. Otherwise a fixed network error message is shown.
                if (text != null) {
                    MkBookApp.controller.showDialog(text, "", "返回", (byte)9, (byte)10, null);
                    break;
                }

                MkBookApp.controller.showDialog("抱歉，网络数据出错！电话投诉：000-00000000", "", "返回", (byte)9, (byte)10, null);
                return;
            }
        }
        case 3:
            try {
                // The reply is used only when its first byte is item tag 9. read() returns -1 at
                // end of stream, so an empty stream does nothing. The returned TextPage is
                // dropped, so only readTextValue's queueing or saving has any effect here.
                if (stream.read() == 9) {
                    this.readTextValue(stream);
                }
            } catch (Exception e) {
                return;
            }
            break;
        case 4:
            try {
                // Blocks follow one after another, each starting with a tag byte, and tag 0 ends
                // the reply. An unknown tag consumes only its own byte, so the next byte is read
                // as a new tag. Blocks 1 to 4 start with an int that skips the block when it is 0.
                while(true) {
                    switch(stream.readByte()) {
                    case 0:
                        return;
                    case 1: {
                        if (stream.readInt() == 0) {
                            break;
                        }

                        // Account block: a state byte, a field count, then eight strings in a
                        // fixed order. Fields past eight are skipped below; a count of eight or
                        // fewer skips none.
                        byte accountState = stream.readByte();
                        int fieldCount = stream.readInt();
                        AppConfig.registerUrl = stream.readUTF();
                        String email = stream.readUTF();
                        AppConfig.loginUrl = stream.readUTF();
                        AppConfig.nickname = stream.readUTF();
                        AppConfig.bookTitle = stream.readUTF();
                        AppConfig.avatarUrl = stream.readUTF();
                        if (AppConfig.avatarUrl.startsWith("http://")) {
                            AppConfig.avatarUrl = "outx://" + AppConfig.avatarUrl.substring(7) + "?sid=";
                        }

                        AppConfig.bookId = stream.readUTF();
                        AppConfig.serverUrl = stream.readUTF();
                        // Keeps the text before the first colon, so "host:8080" gives "host". With
                        // no colon, substring(0, -1) throws and the catch ends the whole block
                        // loop.
                        AppConfig.serverUrl = AppConfig.serverUrl.substring(0, AppConfig.serverUrl.indexOf(":"));
                        MkBookApp.controller.refreshClock();

                        // skip fields beyond the eight known ones
                        for(int n = 0; n < fieldCount - 8; ++n) {
                            stream.readUTF();
                        }

                        // The email is stored only when the state byte is 0. The check below reads
                        // AppConfig.email, which may still hold an earlier value.
                        if (accountState == 0) {
                            AppConfig.email = email;
                        }

                        // With an email on record: a saved user number cancels background tasks
                        // and logs in with lastQuery and lastError. Otherwise, a register URL with
                        // renderQuality 0 triggers an account check.
                        if (!AppConfig.email.equals("")) {
                            if (AppConfig.lastQuery != null && !AppConfig.lastQuery.equals("")) {
                                BackgroundTasks.getInstance().cancelAll();
                                AccountService.autoLogin(AppConfig.lastQuery, AppConfig.lastError);
                            } else if (AppConfig.registerUrl != null && !AppConfig.registerUrl.equals("") && AppConfig.renderQuality == 0) {
                                AccountService.checkAccount();
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (stream.readInt() == 0) {
                            break;
                        }

                        // Block 2 is read and thrown away: one int, a count, then that many string
                        // and byte pairs.
                        stream.readInt();
                        int entryCount = stream.readInt();

                        for(int n = 0; n < entryCount; ++n) {
                            stream.readUTF();
                            stream.readByte();
                        }
                        break;
                    }
                    case 3:
                        if (stream.readInt() == 0) {
                            break;
                        }

                        // Block 3 wraps a page reply. After one int, its type byte is handled as
                        // kind 0 on the same stream, and readItems stops at that page's own 0 tag.
                        stream.readInt();
                        this.handle(stream, (byte)0, stream.readByte());
                        break;
                    case 4: {
                        // The length counts the sub-tag byte plus the body. For example, length 20
                        // with an unknown sub-tag skips the remaining 19 bytes.
                        int length = stream.readInt();
                        if (length != 0) {
                            stream.readInt();
                            switch(stream.readByte()) {
                            case 1:
                                stream.readInt();
                                stream.readByte();
                                (AppConfig.currentBook = new BookPage()).setModified(true);
                                AppConfig.currentBook.setMode(stream.readByte());
                                AppConfig.currentBook.setKind(stream.readByte());
                                AppConfig.currentBook.setTitle(stream.readUTF());
                                AppConfig.currentBook.setBaseUrl(stream.readUTF());
                                AppConfig.currentBook.setNodeKey(stream.readUTF());
                                stream.readByte();
                                stream.readInt();
                                ItemList items = this.readItems(stream, false, new ItemList());
                                AppConfig.currentBook.setItems(items);
                                stream.readByte();
                                stream.readByte();
                                stream.readByte();
                                stream.readByte();
                                break;
                            default:
                                // skip the rest of an unknown block
                                stream.readFully(new byte[length - 1]);
                            }
                        }
                        break;
                    }
                    case 5:
                        // Block 5 holds the app version after two ints. Block 6 holds the book
                        // description after one int.
                        stream.readInt();
                        stream.readInt();
                        AppConfig.appVersion = stream.readUTF();
                        break;
                    case 6:
                        stream.readInt();
                        AppConfig.bookDesc = stream.readUTF();
                    }
                }
            } catch (Exception e) {
                // Any read failure ends the block loop here, including reaching the end of the
                // stream without a 0 tag.
                e.printStackTrace();
                return;
            }
        case 6:
            this.readNotice(stream);
            return;
        default: {
            // drain the stream until it ends
            int value = 0;

            // The rest of the stream is read and dropped so it is fully consumed. The failure is
            // then flagged and error 8 is reported to the screen with the current dispatcher.
            do {
                try {
                    value = stream.read();
                } catch (Exception e) {
                    value = -1;
                }
            } while(value != -1);

            AppConfig.replyFailed = true;
            this.screen.onError(app.net2.RequestDispatcher.current, 8);
            break;
        }
        }

    }

    /**
     * A notice starts with a section tag and a length-prefixed body, and only section 3 is kept.
     * Then come title, link, text and token strings. Unless prefetching, an item list follows and
     * is shown as a message list.
     */
    private void readNotice(DataInputStream stream) {
        try {
            int length;
            switch(stream.readByte()) {
            case 1:
                if ((length = stream.readInt()) > 0) {
                    stream.readFully(new byte[length]);
                }
                break;
            case 2:
                if ((length = stream.readInt()) > 0) {
                    stream.readFully(new byte[length]);
                }
                break;
            case 3:
                if ((length = stream.readInt()) > 0) {
                    // Section 3 reads three ints, then bufferOffset rows of two ints into
                    // pageTable. For example, bufferOffset 3 reads six more ints.
                    AppConfig.bufferSize = stream.readInt();
                    AppConfig.bufferLength = stream.readInt();
                    AppConfig.bufferOffset = stream.readInt();
                    AppConfig.pageTable = new int[AppConfig.bufferOffset][2];

                    for(int n = 0; n < AppConfig.bufferOffset; ++n) {
                        AppConfig.pageTable[n][0] = stream.readInt();
                        AppConfig.pageTable[n][1] = stream.readInt();
                    }
                }
                break;
            case 4:
                if ((length = stream.readInt()) > 0) {
                    stream.readFully(new byte[length]);
                }
                break;
            default:
                // An unknown section tag reads bytes until the stream ends, and any read error
                // counts as the end.
                byte value = 0;

                do {
                    try {
                        value = stream.readByte();
                    } catch (Exception e) {
                        value = -1;
                    }
                } while(value != -1);
            }

            String title = stream.readUTF();
            AppConfig.userId = stream.readUTF();
            if (AppConfig.userId.indexOf("&anchor", 7) >= 0) {
                AppConfig.userId = "anchor" + AppConfig.userId.substring(4);
            }

            String text = stream.readUTF();
            AppConfig.sessionToken = stream.readUTF();
            if (!this.isPrefetch) {
                // The items are wrapped in a mode 3 tip page. Its two commands come from the link
                // and the token.
                ItemList items = new ItemList(6, 1);
                this.readItems(stream, false, items);
                BookPage page;
                (page = new BookPage()).setModified(true);
                page.setMode((byte)3);
                page.setKind((byte)0);
                page.setTitle("提示：");
                page.setBaseUrl("");
                page.setNodeKey("local://tipPage");
                page.setItems(items);
                byte leftCommand = AccountService.commandTypeOf(AppConfig.userId);
                byte rightCommand = AccountService.commandTypeOf(AppConfig.sessionToken);
                MkBookApp.controller.showMessageList(page.getItems(), title, text, leftCommand, rightCommand, AppConfig.userId, "正在提交，请稍候...", false);
                OptionItem optionItem = null;

                // Each item is cast to MenuItem. The first item with itemType 17 is bound to the
                // bufferLength and pageTable read from section 3. With no such item, nothing is
                // bound.
                for(int index = 0; index < items.size(); ++index) {
                    MenuItem item;
                    if ((item = (MenuItem)items.elementAt(index)).itemType == 17) {
                        optionItem = (OptionItem)item;
                        break;
                    }
                }

                if (optionItem != null) {
                    AccountService.bindOptions(optionItem, items, AppConfig.bufferLength, AppConfig.pageTable);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads tagged items until tag 0, a read error, or a bookmark flagged during a prefetch.
     * Unknown tags, and tag 16 subtypes other than 17 and 18, add nothing. On an exception, the
     * list gathered so far is returned.
     */
    public final ItemList readItems(DataInputStream stream, boolean inlineImages, ItemList items) {
        try {
            MenuItem item = null;
            byte tag = 0;

            while((!AppConfig.hasBookmark || !this.isPrefetch) && stream != null && (tag = stream.readByte()) != 0) {
                switch(tag) {
                case 1:
                    item = readTextItem(stream);
                    break;
                case 2:
                    item = this.readLinkItem(stream);
                    break;
                case 3:
                    item = readImageItem(stream, false);
                    break;
                case 4:
                    item = readFieldItem(stream);
                    break;
                case 5:
                    item = readSelectItem(stream);
                    break;
                case 6:
                    item = readFormItem(stream);
                    break;
                case 7:
                    item = readPropertyItem(stream);
                    break;
                case 8:
                    item = readBreakItem(stream);
                    break;
                case 9:
                    item = this.readTextValue(stream);
                    break;
                case 16:
                    // Tag 16 is an extended item. Its length counts the subtype byte, so an
                    // unknown subtype skips length minus 1 bytes.
                    int length = stream.readInt();
                    switch(stream.readByte()) {
                    case 17:
                        item = readOptionItem(stream);
                        break;
                    case 18:
                        item = readBinaryItem(stream);
                        break;
                    default:
                        stream.skip(length - 1);
                    }
                }

                // item is reset after each pass, so a tag that builds nothing cannot add the
                // previous item again.
                if (item != null) {
                    items.addElement(item);
                }
                item = null;
            }

            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return items;
        }
    }

    /**
     * Text item: a string, then a display byte. An empty string is replaced with the literal
     * "null".
     */
    private static TextBlock readTextItem(DataInputStream stream) {
        TextBlock block = new TextBlock();

        try {
            block.text = stream.readUTF();
            if (block.text.equals("") || block.text == null) {
                block.text = "null";
            }

            block.displayMode = stream.readByte();
        } catch (IOException e) {
        }

        return block;
    }

    /**
     * Link item: text, URL, then a display byte. Empty text becomes "null" and a null URL becomes
     * "". Next-chapter links are handled only when no bookmark is flagged.
     */
    private LinkItem readLinkItem(DataInputStream stream) {
        LinkItem link = new LinkItem();

        try {
            String text = stream.readUTF();
            String url = stream.readUTF();
            if (text == null || text.equals("")) {
                text = "null";
            }

            if (url == null) {
                url = "";
            }

            if (text.indexOf("下一章") != -1 && !AppConfig.hasBookmark) {
                if (this.nextChapterFlag) {
                    this.nextChapterFlag = false;
                    // First next-chapter link: the loader's base URL is set from it. Second link:
                    // its URL is queued when autoDownload is on and the app is not busy. The flag
                    // then flips back.
                    BookPageLoader.getInstance(this.screen).setBaseUrl(AccountService.baseUrlOf(url));
                } else {
                    if (this.autoDownload && !AppConfig.isBusy) {
                        BookPageLoader.getInstance(this.screen).enqueue(url);
                    }

                    this.nextChapterFlag = true;
                }
            }

            link.url = url;
            link.text = text;
            link.displayMode = stream.readByte();
        } catch (Exception e) {
        }

        return link;
    }

    /**
     * The key decides what follows it. readItems always passes inlineData false, so here only http
     * keys depend on it.
     */
    private static ImageItem readImageItem(DataInputStream stream, boolean inlineData) {
        ImageItem item = new ImageItem();

        try {
            String key = stream.readUTF();
            item.imageKey = key;
            if (key.startsWith("local")) {
                // local icons are "local://<folder>/<index>"
                String path = key.substring(8);
                String folder = path.substring(0, path.indexOf("/"));
                String number = path.substring(path.indexOf("/") + 1);
                int iconIndex = Integer.parseInt(number);
                if (iconIndex < SkinManager.menuIcons.length) {
                    Image image;
                    if (SkinManager.menuIcons[iconIndex] != null) {
                        image = SkinManager.menuIcons[iconIndex];
                    } else {
                        image = GradientPainter.loadImage("/Skin/face/" + folder + number + ".png");
                        SkinManager.menuIcons[iconIndex] = image;
                    }

                    item.image = image;
                    item.height = image.getHeight();
                    item.width = image.getWidth();
                }

                item.imageName = stream.readUTF();
                item.url = stream.readUTF();
                item.displayMode = stream.readByte();
            } else if (key.startsWith("http")) {
                // Without inline data, only a placeholder size is set: 60 by 60 when imageMode is
                // 0, otherwise charWidth by lineHeight. The real image is attached later by a kind
                // 1 image batch with the same key.
                if (!inlineData) {
                    item.imageName = stream.readUTF();
                    item.url = stream.readUTF();
                    item.displayMode = stream.readByte();
                    if (AppConfig.imageMode == 0) {
                        item.height = 60;
                        item.width = 60;
                    } else {
                        item.height = AppConfig.charWidth;
                        item.width = AppConfig.lineHeight;
                    }
                } else {
                    int length;
                    if ((length = stream.readInt()) > 0) {
                        byte[] data = new byte[length];
                        stream.read(data);
                        if (AppConfig.imageMode == 0) {
                            Image image = Image.createImage(data, 0, length);
                            item.image = image;
                            item.height = image.getHeight();
                            item.width = image.getWidth();
                        }
                    }
                }
            } else if (!key.equals("")) {
                item.imageName = stream.readUTF();
                item.url = stream.readUTF();
                item.displayMode = stream.readByte();
                if (AppConfig.imageMode == 0) {
                    item.height = 60;
                    item.width = 60;
                } else {
                    item.height = AppConfig.charWidth;
                    item.width = AppConfig.lineHeight;
                }
            } else {
                // An empty key means the image bytes come inline, followed by name, URL and
                // display byte. With imageMode 1 the image is dropped and the size set to 1 by 1.
                int length;
                if ((length = stream.readInt()) > 0) {
                    byte[] data = new byte[length];
                    stream.readFully(data);
                    if (AppConfig.imageMode == 0) {
                        Image image = Image.createImage(data, 0, length);
                        item.image = image;
                        item.height = image.getHeight();
                        item.width = image.getWidth();
                    }
                }

                item.imageName = stream.readUTF();
                item.url = stream.readUTF();
                if (item.url == null) {
                    item.url = "";
                }

                item.displayMode = stream.readByte();
                if (AppConfig.imageMode == 1) {
                    item.image = null;
                    item.height = 1;
                    item.width = 1;
                }
            }
        } catch (Exception e) {
        }

        return item;
    }

    private static InputField readFieldItem(DataInputStream stream) {
        InputField field = new InputField();

        try {
            field.paramName = stream.readUTF();
            field.value = stream.readUTF();
            field.inputType = stream.readByte();
            field.alignment = stream.readByte();
            field.minWidth = stream.readInt();
            field.displayMode = stream.readByte();
            // The extra min-height int is present only when the current page, not the pending one,
            // is in mode 22.
            if (22 == PageManager.getInstance().getCurrentPage().getMode()) {
                field.minHeight = stream.readInt();
            }
        } catch (Exception e) {
        }

        return field;
    }

    private static SelectListItem readSelectItem(DataInputStream stream) {
        SelectListItem select = new SelectListItem();

        try {
            select.paramName = stream.readUTF();
            // The selected index is capped at count minus 1, so index 5 with 3 options becomes 2.
            // With 0 options it becomes -1.
            select.selectedIndex = stream.readInt();
            int count = stream.readInt();
            if (select.selectedIndex >= count) {
                select.selectedIndex = count - 1;
            }

            select.displayMode = stream.readByte();
            select.items = new String[count][2];
            select.itemEnabled = new boolean[count];

            for(int index = 0; index < count; ++index) {
                select.items[index][0] = stream.readUTF();
                select.items[index][1] = stream.readUTF();
                select.itemEnabled[index] = stream.readBoolean();
                // changed is cleared as soon as any option comes with its flag set to true.
                if (select.itemEnabled[index]) {
                    select.changed = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return select;
    }

    private static SubmitItem readFormItem(DataInputStream stream) {
        SubmitItem submit = new SubmitItem();

        try {
            // Form item: text, URL, a post byte, a count of name and value pairs, then a display
            // byte.
            submit.itemType = 6;
            submit.text = stream.readUTF();
            submit.url = stream.readUTF();
            submit.usePost = stream.readByte();
            int fieldCount = stream.readInt();
            submit.fields = new String[fieldCount][2];

            for(int index = 0; index < fieldCount; ++index) {
                submit.fields[index][0] = stream.readUTF();
                submit.fields[index][1] = stream.readUTF();
            }

            submit.displayMode = stream.readByte();
        } catch (Exception e) {
        }

        return submit;
    }

    private static HeadingItem readPropertyItem(DataInputStream stream) {
        HeadingItem heading = new HeadingItem();

        try {
            String[] entry;
            (entry = new String[2])[0] = heading.title = stream.readUTF();
            entry[1] = heading.note = stream.readUTF();
            if (PageManager.getInstance().getPendingPage().entries == null) {
                PageManager.getInstance().getPendingPage().entries = new ItemList(1, 1);
            }

            PageManager.getInstance().getPendingPage().entries.addElement(entry);
        } catch (Exception e) {
        }

        return heading;
    }

    private int itemCount = 0;

    private InputItem readBreakItem(DataInputStream stream) {
        ++this.itemCount;
        InputItem input = new InputItem();

        try {
            // Marker type 4 carries a string value; every other type carries one byte.
            input.markerType = stream.readByte();
            if (input.markerType != 4) {
                input.markerValue = stream.readByte();
            } else {
                input.value = stream.readUTF();
            }
        } catch (Exception e) {
        }

        return input;
    }

    /**
     * Encoding 1 skips an int, then reads length-prefixed bytes that DataDecoder turns into UTF-8
     * text, with length 0 giving the empty-data text. Other encodings read one string, and a read
     * error also gives the empty-data text.
     */
    private TextPage readTextValue(DataInputStream stream) {
        TextPage page = new TextPage();

        try {
            byte encoding = stream.readByte();
            page.recordKey = stream.readUTF();
            String content;
            if (encoding == 1) {
                stream.readInt();
                int length;
                if ((length = stream.readInt()) == 0) {
                    content = "空数据";
                } else {
                    byte[] data = new byte[length];
                    stream.readFully(data);
                    data = DataDecoder.decode(data);
                    content = new String(data, "UTF-8");
                }
            } else {
                try {
                    content = stream.readUTF();
                } catch (Exception e) {
                    content = "空数据";
                    e.printStackTrace();
                }
            }

            // For record type 0, empty content becomes the empty-data text. So only other record
            // types reach the queueing branch below.
            if (AccountService.recordTypeOf(page.recordKey) == 0 && content.equals("")) {
                content = "空数据";
            }

            int shouldQueue;
            // Empty content with autoDownload on and no bookmark queues the record and leaves the
            // text blank. It is not queued when a bookmark is waiting and the pending page has
            // fewer items than bookmarkItem, or when the pending page was prefetched while the app
            // is busy.
            if (content.equals("") && this.autoDownload && !AppConfig.hasBookmark) {
                shouldQueue = 1;
                if (AppConfig.bookmarkPending && PageManager.getInstance().getPendingPage().getItems().size() < AppConfig.bookmarkItem) {
                    shouldQueue = 0;
                }

                if (shouldQueue != 0 && (!PageManager.getInstance().getPendingPage().prefetched || !AppConfig.isBusy)) {
                    BookPageLoader.getInstance(this.screen).enqueue(page.recordKey);
                }

                page.text = "";
                return page;
            }

            // Shown pages, pages without autoDownload, and bookmark cases keep the content on the
            // returned page.
            if (!this.isPrefetch || !this.autoDownload || AppConfig.hasBookmark) {
                page.text = content;
                return page;
            }

            // prefetched content goes to the store instead of the page
            try {
                page.text = "";
                if (AppConfig.isUpdating) {
                    BookPageLoader.getInstance(this.screen);
                    BookPageLoader.saveLastRecord(content);
                    AppConfig.isUpdating = false;
                } else {
                    BookPageLoader.getInstance(this.screen).saveToStore(page.recordKey, content);
                    AppConfig.isValidated = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            BookPageLoader.getInstance(this.screen).resetRequesting(false);
            BookPageLoader.getInstance(this.screen).processQueue();
        } catch (Exception e) {
            // A failure in reading or decoding puts an error prefix plus the exception message
            // into the text.
            page.text = "数据编码出错" + e.getMessage();
        }

        return page;
    }

    private static OptionItem readOptionItem(DataInputStream stream) {
        OptionItem option = new OptionItem();

        try {
            // Option list: name, count, a size, then for each entry a label pair, a selected flag
            // and a payload byte, and finally a display byte.
            option.paramName = stream.readUTF();
            option.count = stream.readInt();
            int size = stream.readInt();
            option.options = new String[size][2];
            option.selectedFlags = new byte[size];
            option.payload = new byte[size];

            for(int index = 0; index < size; ++index) {
                option.options[index][0] = stream.readUTF();
                option.options[index][1] = stream.readUTF();
                option.selectedFlags[index] = stream.readByte();
                option.payload[index] = stream.readByte();
            }

            option.displayMode = stream.readByte();
        } catch (Exception e) {
        }

        return option;
    }

    private static DataItem readBinaryItem(DataInputStream stream) {
        DataItem item = new DataItem();

        try {
            // Binary item: text, URL, display byte, then length-prefixed raw bytes read in full.
            item.text = stream.readUTF();
            item.url = stream.readUTF();
            item.displayMode = stream.readByte();
            item.data = new byte[stream.readInt()];
            stream.readFully(item.data);
        } catch (Exception e) {
        }

        return item;
    }
}
