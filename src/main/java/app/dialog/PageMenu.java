/*
 * Builds the reader's locally generated pages (about, help, password change, bookmarks, history)
 * and its pop-up menus and input forms. Full pages are `BookPage` objects that are pushed into the
 * `PageManager` history and then laid out by `MkBookApp.controller`. Pop-ups are `ItemList`s
 * handed to `controller.showMessageList` together with soft-key labels, key codes, a submit URL
 * and a waiting message. The menus read static `AppConfig` fields such as `userName`, `lastQuery`
 * and `touchMode`, and a few of them write `AppConfig` fields back. `getInstance` lazily creates
 * the one instance on which the non-static methods run.
 */
package app.dialog;

import app.book.BookPage;
import app.book.PageManager;
import app.book.WidgetFactory;
import app.book.io.ResponseHandler;
import app.reader2.DataItem;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.SelectListItem;
import app.ui2.ReaderScreen;
import app.ui3.AccountService;
import app.ui3.AppConfig;
import app.ui3.ItemList;

import midlet.MkBookApp;

/**
 *  构建本地页面（关于、帮助、书签、历史）以及各类弹出菜单和表单
 */

public final class PageMenu {
    /**
     * Each row holds a menu label and a base URL from `ServerUrls`; the URLs are read once, when
     * the singleton is built. `showBookMenu` appends the book id and per-row suffixes by index, so
     * rows 1, 2 and 4 must stay in this order. The row count is also reused as the initial
     * capacity of several pop-up lists.
     */
    private String[][] items =
            {{"返回简介", ServerUrls.getInstance().getBookPageBase()},
             {"立即阅读", ServerUrls.getInstance().getBookDetailUrl()},
             {"加入书包", ServerUrls.getInstance().getBagEntryUrl()},
             {"返回目录", ServerUrls.getInstance().getDirPageUrl()},
             {"最新章节", ServerUrls.getInstance().getBookInfoUrl()}};

    /**
     * Created on the first `getInstance` call and kept for the life of the class; there is no way
     * to reset it.
     */
    private static PageMenu instance;

    public static PageMenu getInstance() {
        if (instance == null)
            instance = new PageMenu();
        return instance;
    }

    public final void showAboutPage() {
        BookPage page;

        page = new BookPage();
        page.setModified(true);
        page.setMode((byte) 3);
        page.setTitle("关于GGBOOK");
        page.setBaseUrl("");
        page.setNodeKey("local://about");
        ItemList items;
        items = new ItemList();

        // Leading spacer, so the text does not start flush at the top of the page.
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));
        items.add(WidgetFactory
                .createTextItem("GGBook For Java MIDP2.0§版本：5.0 §build 20100708§客服电话："
                                +
                                "000-00000000§客服邮箱：service@mail.example§版权所有： 蓝鲸科技§" +
                                "Copyright (C) 蓝鲸科技.All rights reserved.",
                                (byte) 1));

        page.setItems(items);

        openPage(page);
    }

    /**
     * Builds the help page from four text blocks with spacers and links between them, then opens
     * it through `openPage`.
     */
    public final void showHelpPage() {
        BookPage page;

        page = new BookPage();
        page.setModified(true);
        page.setMode((byte) 20);
        page.setTitle("帮助信息");
        page.setBaseUrl("");
        page.setNodeKey("local://help");

        ItemList items;
        items = new ItemList();

        // One buffer is reused for every text block. Each block is cleared with `delete(0,
        // length)` before it is refilled; without that, the later text items would repeat all
        // earlier text.
        StringBuffer buf;
        buf = new StringBuffer();
        buf.append(
                "欢迎使用GGBook手机阅读软件!§【产品简介】§GGBook是蓝鲸科技推出的集搜书、网上看书等多功能于一体的手机阅读软件；"
                        +
                        "GGBook为您开创移动阅读的新时代!");

        items.add(WidgetFactory
                .createTextItem(buf.toString(), (byte) 1));

        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));

        buf.delete(0, buf.length());
        buf.append(" 为了您的帐号安全，请：");
        items.add(WidgetFactory
                .createTextItem(buf.toString(), (byte) 1));
        items.add(WidgetFactory
                .createLinkItem("绑定GG号", "local://na=bangding", (byte) 1));

        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));

        buf.delete(0, buf.length());
        buf.append(" 如果您忘记了密码，请点击此处：");

        items.add(WidgetFactory
                .createTextItem(buf.toString(), (byte) 1));
        // The page link carries `AppConfig.userName` as its `sid` parameter, read when the page is
        // built. A later change of user needs the page to be rebuilt before the link reflects it.
        items.add(WidgetFactory
                .createLinkItem("找回密码",
                                "outx://passport.reader.example/ForgetPass.aspx?sid=" +
                                AppConfig.userName,
                                (byte) 1));

        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));

        buf.delete(0, buf.length());
        buf.append(
                "§1.资费说明§GGBook网上看书部分书籍需付费，具体金额以当前书籍页面提示为准；但由于网上看书需连接网络，因此会产生GPRS流量费，其具体收费标准请咨询当地移动运营商；GPRS流量费由移动运营商收取，与蓝鲸科技无关；建议您选择WAP包月套餐并在上网时选择CMWAP连接点或WAP over GPRS方式，这将为您大幅度节省GPRS流量费用。§2.网上看书注册登录§一些个性化服务如书包等必须登录才能使用；蓝鲸科技网老用户可直接使用原帐号登录；您也可以免费注册一个帐号,GGBook将为您自动登录。§3.基本操作§方向键用于滚动和翻页；左软键用于切换至GGBook功能菜单，右软键返回；§4.快捷键操作§为了方便您使用，GGBook默认设置了一些快捷键，快捷键如下：");
        // Account-specific text from `AccountService` is spliced between the fixed sections, so
        // this page's content can vary with the account state.
        buf.append(AccountService.getAccountNote());
        buf.append(
                "【常见问题】§§一、如何注册会员§1、首次启动GGBook会弹出注册页面，只需输入密码和验证码即可免费注册会员；§2、在GGBook首页顶部找到注册入口即可进行注册；§");
        buf.append(
                "二、手机关联§    成功登录后在个人中心进行手机关联操作，通过选择运营商发送短信（短信按运营商正常费用收取），可以将手机号与GG号关联。§手机关联后的好处：§    手机关联后，可使用手机号登录；§    关联手机后可快速取回帐号与密码服务。§");
        buf.append(
                "三、如何充值§1、在登录界面通过GG号或手机号成功登录GGBook；§2、在个人中心可对账号进行充值，您可以通过银联、移动神州行、短信和支付宝进行充值。（1元=100谷粒）§");
        buf.append(
                "四、如何购买书籍§1、免费注册成为GGBook会员；§2、成功登录后在个人中心为账号充值；§3、在书籍简介页点击全本购买或在目录中按章节购买即可享受付费内容阅读。§4、书籍购买的两种方式：§   按章节购买，您可以按章节购买书籍，购买金额从您的帐户中扣除。您每次可购买1个或多个章节，章节的价格因章节总字数的不同而不同。3谷粒/千字，章节字数按整千字收费，超过部分不足1000字不收费，例如，某章节为3999字，那么该章节按3千字收费9谷粒。§   全本购买：您可以一次性购买完本书籍，购买金额从您的帐户中扣除。§");

        buf.append(
                "五、书籍打赏§在原创书籍的章节末尾处可对该书进行打赏，打赏分为四种：§意思一下（18谷粒）；§十分给力（188谷粒）；§哥不差钱（1888谷粒）；§倾囊相送（个人账户所有谷粒）。§注：打赏谷粒的操作不能退还。§");

        buf.append(
                "六、注销§   注销当前用户账户，可更换账户登录。§");

        buf.append(
                "七、购买收费章节后，下一次看还需要付费吗？§A:不用！用户购买的收费章节后，信息系统将永久记录，只要登录账户，所有已经购买的收费章节都可以直接阅读。§");

        buf.append(
                "八、怎样查看是否已经购买过的章节？§A:登录账户后，在收费书籍的目录页，已经购买的章节会用图标标识；§");

        buf.append(
                "九、怎样查消费记录/充值记录？§A:登录成功后，在个人中心的消费记录/充值记录中即可查到。§");

        items.add(WidgetFactory
                .createTextItem(buf.toString(), (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));
        items.add(WidgetFactory.createLinkItem("关于", "local://about", (byte) 1));

        page.setItems(items);
        openPage(page);
    }

    /**
     * Builds a form with three input fields: the old password, the new password and its
     * confirmation. A confirm item submits them.
     */
    public final void showChangePasswordPage() {
        BookPage page;

        page = new BookPage();
        page.setModified(true);
        page.setMode((byte) 23);
        page.setKind((byte) 0);
        page.setTitle("密码修改");
        page.setBaseUrl("");
        page.setNodeKey("local://changePassword");
        ItemList items;
        items = new ItemList();

        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 2));
        items.add(WidgetFactory.createSpacer((byte) 2, (byte) 2));

        items.add(WidgetFactory
                .createTextItem("原始密码:", (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));
        items.add(WidgetFactory
                .createButtonItem("GGOldPw", "", "",
                                  (byte) 2, (byte) 1,
                                  -1, (byte) 1));

        // One row per input field. Each maps the submitted parameter name to `$` plus the field
        // name, which is then passed to the confirm item. All three rows must be filled before the
        // select item is created, because the array is handed over with exactly three entries.
        String[][] submap;
        submap = new String[3][2];
        submap[0][0] = "GGOldPw";
        submap[0][1] = "$GGOldPw";

        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 2));
        items.add(WidgetFactory.createSpacer((byte) 2, (byte) 2));

        items.add(WidgetFactory
                .createTextItem("新密码:", (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));
        items.add(WidgetFactory
                .createButtonItem("GGNewPw1", "", "",
                                  (byte) 2, (byte) 1,
                                  -1, (byte) 2));
        submap[1][0] = "GGNewPw1";
        submap[1][1] = "$GGNewPw1";

        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 2));
        items.add(WidgetFactory.createSpacer((byte) 2, (byte) 2));

        items.add(WidgetFactory
                .createTextItem("确认新密码:", (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));
        items.add(WidgetFactory
                .createButtonItem("GGNewPw2", "", "", (byte) 2,
                                  (byte) 1, -1,
                                  (byte) 3));
        submap[2][0] = "GGNewPw2";
        submap[2][1] = "$GGNewPw2";

        items.add(WidgetFactory
                .createSelectItem("确定", "http://GGChangePW", (byte) 2,
                                  submap, (byte) 2));
        page.setItems(items);
        openPage(page);
    }

    /**
     * Each row of `marks` must have at least four columns: [0] is the link label, [1] the mark
     * value, [2] the `mp` value and [3] the `mt` value. Fewer columns throw
     * `ArrayIndexOutOfBoundsException`. A null array shows the empty-list text; an empty array
     * shows no entries and no message.
     */
    public final void showBookmarkPage(String[][] marks) {

        BookPage page;
        page = new BookPage();
        page.setModified(true);
        page.setMode((byte) 0);
        page.setTitle("书签");
        page.setBaseUrl("");
        page.setNodeKey("local://showBookMark");
        page.setLayout((byte) 100);

        ItemList items;
        items = new ItemList();
        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));

        if (marks == null) {
            items.add(WidgetFactory.createTextItem("书签列表为空",
                    (byte) 1));
        } else {
            for (int i = 0; i < marks.length; i++) {
                items.add(WidgetFactory.createImageItem("local://face/20",
                        null, "", (byte) 1, null));

                // Builds the link URL from the row. For the row {"Ch1", "x", "p", "t"} the link
                // becomes "mark&mp=p&mt=t&mark=x", labelled "Ch1".
                StringBuffer buffer = new StringBuffer();
                buffer.append("mark&mp=");
                buffer.append(marks[i][2]);
                buffer.append("&mt=");
                buffer.append(marks[i][3]);
                buffer.append("&mark=");
                buffer.append(marks[i][1]);

                items.add(WidgetFactory.createLinkItem(marks[i][0],
                        buffer.toString(),
                        (byte) 1));
                items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));
            }
        }

        // The footer of spacers, a return link and the row of section links is the same as the one
        // on the history page; the two must be edited together to stay alike.
        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));

        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 2));
        items.add(WidgetFactory
                .createLinkItem("返回网上看书", "local://return",
                                (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 2));

        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));
        items.add(WidgetFactory
                .createLinkItem("首页", "http://books.reader.example:80/book30/Auto?na=W_Page",
                                (byte) 1));
        items.add(WidgetFactory.createTextItem(" | ",
                                               (byte) 1));
        items.add(WidgetFactory
                .createLinkItem("分类", "http://books.reader.example:80/book30/Auto?na=Fenlei_Page",
                                (byte) 1));
        items.add(WidgetFactory.createTextItem(" | ",
                                               (byte) 1));
        items.add(WidgetFactory
                .createLinkItem("排行", "http://books.reader.example:80/book30/Auto?na=paihang1_Page",
                                (byte) 1));
        items.add(WidgetFactory.createTextItem(" | ",
                                               (byte) 1));
        items.add(WidgetFactory
                .createLinkItem("搜书", "http://books.reader.example:80/book30/Auto?na=search",
                                (byte) 1));
        items.add(WidgetFactory.createTextItem(" | ",
                                               (byte) 1));
        items.add(WidgetFactory
                .createLinkItem("精品导读", "http://books.reader.example:80/book30/Auto?na=Guide_Page",
                                (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));

        page.setItems(items);
        openPage(page);
    }

    /**
     * Lists the pages held in `PageManager` slots, newest first, as a local page. Unlike the other
     * local pages it pushes itself into history inline rather than through `openPage`, so
     * `updateMenuState` is not called here.
     */
    public final void showHistoryPage() {
        Object[] slots;
        slots = PageManager.getInstance().getSlots();

        String[][] entries;
        entries = new String[slots.length][2];

        int len;
        len = 0;

        // Stops at the first null slot, so `len` counts only the filled prefix of the slots. Slots
        // after a gap are ignored.
        for (int i = 0; i < entries.length; i++) {
            if (slots[i] == null)
                break;
            else
                len++;

            // A `BookPage` slot gets a fresh two-element row holding its title and node key. Any
            // other slot must already be a `String[]`, or the cast throws `ClassCastException`.
            if (slots[i] instanceof BookPage) {
                entries[i][0] = ((BookPage) slots[i]).getTitle();
                entries[i][1] = ((BookPage) slots[i]).getNodeKey();

            } else {
                // This row is the slot's own array, not a copy. Filling in a missing title below
                // therefore writes "页面" into the array still held by `PageManager`.
                entries[i] = (String[]) slots[i];
            }
        }

        String[][] pages;
        pages = new String[len][2];

        for (int i = 0; i < len; i++) {
            pages[i] = entries[i];

            if (pages[i][0] == null) {
                pages[i][0] = "页面";
            }
        }

        // 倒序，最近的页面排在最前
        String[][] reversed;
        // With filled slots [A, B, C], `len` is 3 and `k` starts at 2, so `reversed` becomes [C,
        // B, A].
        reversed = new String[len][2];

        int k;
        k = len - 1;

        for (int i = 0; i < len; i++) {
            reversed[i] = pages[k];
            k--;
        }

        pages = reversed;

        // Sets these two shared flags before the page is pushed; other code reading `AppConfig`
        // sees them from this point on.
        AppConfig.isDirty = true;
        AppConfig.isSearching = true;

        BookPage top;

        // Same top-of-history rule as in `openPage`: the entry at index 0 is dropped unless its
        // mode is 2 or 3 or its node key contains `na=Guide_Page`. The new list page then replaces
        // it instead of stacking on it.
        if (PageManager.getInstance().getHistory().size() > 0) {
            top = (BookPage) PageManager.getInstance().getHistory().get(0);
            if (top.getMode() != 2 &&
                top.getMode() != 3 &&
                top.getNodeKey().indexOf("na=Guide_Page") == -1) {
                if (PageManager.getInstance().getHistory().size() > 0) {
                    PageManager.getInstance().getHistory().remove(0);
                }
            }
        }

        PageManager.getInstance().setEnabled(false);


        BookPage page;
        page = new BookPage();
        page.setModified(true);
        page.setMode((byte) 0);
        page.setTitle("历史页面");
        page.setBaseUrl("");
        page.setNodeKey("local://showPageLst");
        page.setLayout((byte) 100);

        ItemList items;
        items = new ItemList();
        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));

        if (pages == null) {
            items.add(WidgetFactory.createTextItem("历史列表为空",
                    (byte) 1));
        } else {
            for (int i = 0; i < pages.length; i++) {
                String src = "local://face/1";

                items.add(WidgetFactory.createImageItem(src, null, "",
                        (byte) 1, null));

                // Each link URL is "page" followed by the stored node key. A slot whose key was
                // null therefore yields the URL "pagenull".
                items.add(WidgetFactory
                          .createLinkItem(pages[i][0], "page" + pages[i][1],
                                          (byte) 1));
                items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));
            }
        }

        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));

        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 2));
        items.add(WidgetFactory
                .createLinkItem("返回网上看书", "local://return",
                                (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 1, (byte) 2));

        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));
        items.add(WidgetFactory
                .createLinkItem("首页", "http://books.reader.example:80/book30/Auto?na=W_Page",
                                (byte) 1));
        items.add(WidgetFactory.createTextItem(" | ",
                                               (byte) 1));
        items.add(WidgetFactory
                .createLinkItem("分类", "http://books.reader.example:80/book30/Auto?na=Fenlei_Page",
                                (byte) 1));
        items.add(WidgetFactory.createTextItem(" | ",
                                               (byte) 1));
        items.add(WidgetFactory
                .createLinkItem("排行", "http://books.reader.example:80/book30/Auto?na=paihang1_Page",
                                (byte) 1));
        items.add(WidgetFactory.createTextItem(" | ",
                                               (byte) 1));
        items.add(WidgetFactory
                .createLinkItem("搜书", "http://books.reader.example:80/book30/Auto?na=search",
                                (byte) 1));
        items.add(WidgetFactory.createTextItem(" | ",
                                               (byte) 1));
        items.add(WidgetFactory
                .createLinkItem("精品导读", "http://books.reader.example:80/book30/Auto?na=Guide_Page",
                                (byte) 1));
        items.add(WidgetFactory.createSpacer((byte) 3, (byte) 1));

        page.setItems(items);

        // The history page is added with the same flag `openPage` uses. It is then laid out from
        // position 0, 0.
        PageManager.getInstance().addToHistory(page, true);

        MkBookApp.controller.layoutPage(0, 0, false, true, null);
    }

    /**
     * Shared by the local pages to replace or stack onto the current history top. It assumes that
     * the entry at index 0 is a `BookPage` with a non-null node key; otherwise the cast or
     * `indexOf` throws.
     */
    private static void openPage(BookPage page) {

        BookPage top;
        if (PageManager.getInstance().getHistory().size() > 0) {
            top = (BookPage) PageManager.getInstance().getHistory().get(0);

            // Pages in mode 2 or 3, and pages whose key contains `na=Guide_Page`, are kept under
            // the new page. Any other top entry is removed, so switching between local pages does
            // not pile them up in history.
            if (top.getMode() != 2 &&
                top.getMode() != 3 &&
                top.getNodeKey().indexOf("na=Guide_Page") == -1) {
                if (PageManager.getInstance().getHistory().size() > 0) {
                    PageManager.getInstance().getHistory().remove(0);
                }
            }
        }

        // Disabled before `addToHistory`, with the same order as in `showHistoryPage`. Layout and
        // the menu-state refresh run after the push so they see the new page.
        PageManager.getInstance().setEnabled(false);

        PageManager.getInstance().addToHistory(page, true);

        MkBookApp.controller.layoutPage(0, 0, false, true, null);
        MkBookApp.controller.updateMenuState();

    }

    /**
     * Builds a pop-up of book actions from the `items` table for the book whose id is extracted
     * from `markUrl`. Each link is the row's base URL, then the id, then a per-row suffix.
     */
    public final void showBookMenu(String markUrl) {

        ItemList content;

        content = new ItemList(items.length);

        content.add(WidgetFactory.createSpacer((byte) 1, (byte) 1));

        String bookId = ServerUrls.extractBookId(markUrl);

        boolean isInBag = false;
        // Decides from the current page's node key whether the user is already in the bag view.
        // `getCurrentPage` must return a page with a non-null key.
        if (PageManager.getInstance().getCurrentPage().getNodeKey().indexOf(
                "na=Bag_Page") != -1) {
            isInBag = true;
        }

        for (int i = 0; i < items.length; i++) {
            // 书包页面中不显示“加入书包”
            if (i == 2 && isInBag) {
                continue;
            }

            LinkItem link;
            link = new LinkItem();
            link.text = items[i][0];
            // For example, with book id 42 the row-1 link becomes the detail URL plus
            // "42&p=1&lS=0&Mn=5". Rows 0 and 3 get no suffix.
            link.url = items[i][1] + bookId;

            if (i == 1) {
                link.url += "&p=1&lS=0&Mn=5";
            } else if (i == 2) {
                link.url += "&ac=1&pn=1";
            } else if (i == 4) {
                link.url += "&p=-1&lS=0&Mn=5";
            }

            link.displayMode = 2;
            content.add(link);
            // A spacer follows every link, including the last one, so the list ends with a gap.
            content.add(WidgetFactory.createSpacer((byte) 9,
                                                   (byte) 2));
        }

        MkBookApp.controller
                .showMessageList(content, "确定", "返回",
                                 (byte) 2, (byte) 10,
                                 null, null, false);

    }

    /**
     * Reads the labels and actions for a confirmation dialog from query-style fields of `markUrl`.
     * The dialog is shown only for items of type 18; any other item type returns without showing
     * anything.
     */
    public static void showAlert(String markUrl,
                                    MenuItem item) {
        String lstr = AccountService.extractValue(markUrl, "lstr");
        String rstr = AccountService.extractValue(markUrl, "rstr");

        // `linfo` is the text between "linfo" and "&rinfo", while `rinfo` runs to the end of its
        // value. When "&anchor" appears at index 7 or later, the first four characters are
        // replaced by "anchor". A match at index 7 or later guarantees the string is long enough
        // for `substring(4)`.
        String linfo = AccountService.extractField(markUrl, "linfo", "&rinfo");
        if (linfo.indexOf("&anchor", 7) >= 0) {
            linfo = "anchor" + linfo.substring(4);
        }

        String rinfo = AccountService.extractValue(markUrl, "rinfo");
        if (rinfo.indexOf("&anchor", 7) >= 0) {
            rinfo = "anchor" + rinfo.substring(4);
        }

        if (item.itemType == 18) {
            ItemList content;
            content = null;

            DataItem dataItem;
            dataItem = (DataItem) item;

            // Without data the list stays null, and the message list is given null content. With
            // data, the item text is parsed by `ResponseHandler` into a list created with capacity
            // 6.
            if (dataItem.data != null) {
                content = new ItemList(6, 1);
                ResponseHandler handler = new ResponseHandler(MkBookApp.controller);
                handler.readItems(AccountService.toText(dataItem.data),
                                    false, content);
            }

            byte leftCode;
            // The soft-key codes come from the action strings themselves. `linfo` is also passed
            // as the dialog's submit URL.
            leftCode = AccountService.parseCode(linfo);
            byte rightCode;
            rightCode = AccountService.parseCode(rinfo);

            MkBookApp.controller.showMessageList(content, lstr, rstr,
                                                leftCode, rightCode,
                                                linfo,
                                                "正在提交，请稍候...", false);
        }
    }

    /**
     * The argument must be a `LinkItem`, or the cast throws. The "open" entry reuses its URL; the
     * "delete" entry carries a plain key instead of an address.
     */
    public final void showItemMenu(MenuItem menuItem) {
        LinkItem item;
        item = (LinkItem) menuItem;

        ItemList content;
        content = new ItemList(items.length);

        LinkItem link1;
        link1 = new LinkItem();
        link1.text = "打  开";
        link1.url = item.url;
        link1.displayMode = 2;
        content.add(link1);

        LinkItem link2;
        link2 = new LinkItem();
        link2.text = "删  除";
        link2.url = "lastDelect";
        link2.displayMode = 2;
        content.add(link2);

        // An empty left label with code -1 leaves only the right key, which returns.
        MkBookApp.controller.showMessageList(content, "", "返回",
                                             (byte) -1,
                                             (byte) 10,
                                             null, null, false);

    }

    /**
     * A three-entry mark menu: "open" reuses the mark's URL, while "edit" and "delete" carry bare
     * keys with no scheme. Only the right soft key is active, as in `showItemMenu`.
     */
    public final void showMarkMenu(LinkItem markLink) {
        String markUrl;
        markUrl = markLink.url;
        ItemList content;
        content = new ItemList(items.length);

        LinkItem link1;
        link1 = new LinkItem();
        link1.text = "打  开";
        link1.url = markUrl;
        link1.displayMode = 2;
        content.add(link1);

        LinkItem link2;
        link2 = new LinkItem();
        link2.text = "编  辑";
        link2.url = "markEdit";
        link2.displayMode = 2;
        content.add(link2);

        LinkItem link3;
        link3 = new LinkItem();
        link3.text = "删  除";
        link3.url = "markDelect";
        link3.displayMode = 2;
        content.add(link3);

        MkBookApp.controller.showMessageList(content, "", "返回",
                                             (byte) -1,
                                             (byte) 10,
                                             null, null, false);
    }

    /**
     * Opens the comment form only on pages that `AccountService` treats as comment pages, or on
     * pages whose key contains `na=B_Page`. Pages without a node key do nothing.
     */
    public final void showCommentEntry() {
        String pageKey;
        pageKey = PageManager.getInstance().getCurrentPage().getNodeKey();

        if (pageKey == null || pageKey == "")
            return;

        if (AccountService.isCommentPage(pageKey) || 
                        pageKey.indexOf("na=B_Page") != -1) {
            // The submit URL is derived from the current page key, so the comment goes to the page
            // being viewed.
            String url = ServerUrls.getInstance().getAddCommentUrl(pageKey);
            showCommentForm(url);
        }
    }

    /**
     * A tab bar named `pc` offers five ratings whose submitted values run from 2 down to -2. Index
     * 0 is preselected.
     */
    public final void showRatingForm(String markUrl) {
        ItemList content;
        content = new ItemList(2);

        content.add(WidgetFactory.createTextItem("欢迎给书评分！请选择",
                                                 (byte) 1));
        content.add(
                WidgetFactory.createSpacer((byte) 1,
                                           (byte) 1));

        String[][] choices;
        choices = new String[5][2];

        choices[0][0] = "非常好，我喜欢（＋2）";
        choices[0][1] = "2";
        choices[1][0] = "比较好，可以看（＋1）";
        choices[1][1] = "1";
        choices[2][0] = "一般般，没兴趣（＋0）";
        choices[2][1] = "0";
        choices[3][0] = "不太好，我不看（－1）";
        choices[3][1] = "-1";
        choices[4][0] = "太烂啦，没法看（－2）";
        choices[4][1] = "-2";

        SelectListItem slistItem =
                WidgetFactory.createTabBar("pc", 0,
                                           (byte) 1,
                                           choices);
        // Type 55 replaces the type set by `createTabBar`. All four choice forms in this class
        // apply it the same way.
        slistItem.itemType = 55;
        content.add(slistItem);

        content.add(
                WidgetFactory.createSpacer((byte) 9,
                                           (byte) 2));

        // The user id is appended to the caller's URL. For example, a `markUrl` ending in "?b=1"
        // with user "u1" submits to "?b=1&sid=u1".
        String ids = "&sid=" + AppConfig.userName;
        MkBookApp.controller
                .showMessageList(content, "提交", "返回",
                                 (byte) 21, (byte) 10,
                                 markUrl + ids,
                                 "请稍候，正在提交评分…", false);
    }

    /**
     * The same layout as the rating form, but the field is named `errid` and submits values "1" to
     * "5". It also appends `&sid` to `markUrl`.
     */
    public final void showErrorReportForm(String markUrl) {
        ItemList content;
        content = new ItemList(2);

        content.add(WidgetFactory.createTextItem("书籍故障反馈！请选择",
                                                 (byte) 1));
        content.add(
                WidgetFactory.createSpacer((byte) 1,
                                           (byte) 1));

        String[][] choices;
        choices = new String[5][2];

        choices[0][0] = "内容重复或顺序错乱";
        choices[0][1] = "1";
        choices[1][0] = "章节内容缺失";
        choices[1][1] = "2";
        choices[2][0] = "书籍同步中或找不到内容";
        choices[2][1] = "3";
        choices[3][0] = "经常出现网络繁忙";
        choices[3][1] = "4";
        choices[4][0] = "乱码或非法字符";
        choices[4][1] = "5";

        SelectListItem slistItem = WidgetFactory.createTabBar("errid", 0,
                (byte) 1, choices);
        slistItem.itemType = 55;
        content.add(slistItem);

        content.add(
                WidgetFactory.createSpacer((byte) 9,
                                           (byte) 2));

        String ids = "&sid=" + AppConfig.userName;
        MkBookApp.controller
                .showMessageList(content, "提交", "返回",
                                 (byte) 21, (byte) 10,
                                 markUrl + ids,
                                 "请稍候，正在提交建议…", false);
    }

    /**
     * Offers every month of one year, from the derived month back to January, and submits the
     * chosen value to a fixed fee-history address.
     */
    public final void showFeeHistoryMonths() {
        ItemList content;
        content = new ItemList(2);

        content.add(
                WidgetFactory.createTextItem("请选择要查询的月份：",
                                             (byte) 1));

        content.add(
                WidgetFactory.createSpacer((byte) 1,
                                           (byte) 1));

        String bookDesc;

        bookDesc = AppConfig.bookDesc;

        String monthText;

        String year;

        int monthCount;

        // monthText holds the month digits and year the leading four characters. With no stored
        // value, the current year-month is read with its month at characters 5–6. A single-digit
        // month followed by '.' has that character dropped, so "3." becomes "3". A stored
        // bookDesc instead has a two-character month at characters 4–5, so it needs at least 6
        // characters and the fallback needs 7, or substring throws.
        if (bookDesc == null) {
            bookDesc = AccountService.getCurrentYearMonth();
            monthText = bookDesc.substring(5, 7);

            if (monthText.indexOf(".") != -1) {
                monthText = monthText.substring(0, 1);
            }
        } else {
            monthText = bookDesc.substring(4, 6);
        }

        year = bookDesc.substring(0, 4);

        // Throws `NumberFormatException` if the extracted characters are not digits. A month of 0
        // gives an empty choice list.
        monthCount = Integer.parseInt(monthText);

        String[][] choices;
        choices = new String[monthCount][2];

        // The list runs newest month first. With monthCount 3 the labels end in 3月, 2月 and 1月 and
        // the values end in "03", "02" and "01". The zero padding keeps every value at four year
        // characters plus two month digits.
        for (int i = 0; i < monthCount; i++) {
            choices[i][0] = year + "年" + (monthCount - i) + "月";

            // For months 10 to 12 no padding is added. With `monthCount` 11 the first value is the
            // year plus "11", and month 9 further down becomes the year plus "09".
            if ((monthCount - i) < 10) {
                choices[i][1] = year + "0" + (monthCount - i);
            } else {
                choices[i][1] = year + "" + (monthCount - i);
            }
        }

        SelectListItem slistItem = WidgetFactory.createTabBar("m", 0,
                (byte) 1, choices);
        slistItem.itemType = 55;
        content.add(slistItem);

        MkBookApp.controller
                .showMessageList(content, "确定", "返回",
                                 (byte) 21, (byte) 10,
                                 "http://203.0.113.51/book30/Auto?na=FeeHistory&t=A",
                                 "正在提交，请稍候...", false);
    }

    public final void showSkinMenu() {
        System.out.println("===selNeedTipMode===");
        String leftLabel;
        leftLabel = "确定";
        String rightLabel;
        rightLabel = "取消";
        String markUrl = "local://changeSkin";
        String tabName = "mode";

        String contents[] = new String[] {"酷炫模式", "白色模式", "夜间模式"};

        ReaderScreen screen = MkBookApp.controller;
        WidgetFactory factory;
        factory = WidgetFactory.getInstance();

        ItemList itemList = new ItemList(2);
        String[][] choices;
        choices = new String[contents.length][2];

        // Each value is its index as a string, so the submitted value matches the position in
        // `contents`.
        for (int i = 0; i < contents.length; i++) {
            choices[i][0] = contents[i];

            choices[i][1] = i + "";
        }

        SelectListItem slistItem =
                factory.createTabBar(tabName, AppConfig.touchMode,
                                     (byte) 1, choices);

        slistItem.itemType = 55;
        itemList.add(slistItem);

        itemList.add(
                factory.createSpacer((byte) 9,
                                     (byte) 2));
        screen.showMessageList(itemList, leftLabel, rightLabel, (byte) 11,
                             (byte) 10, markUrl, null, false);
    }

    /**
     * Shows how to bind a phone: three operator links share one SMS target and one message body
     * and differ only in label.
     */
    public static void showBindPhoneInfo() {
        ReaderScreen screen = MkBookApp.controller;
        WidgetFactory factory = WidgetFactory.getInstance();

        ItemList itemList;
        itemList = new ItemList();

        itemList.add(
                factory.createSpacer((byte) 1,
                        (byte) 2));
        itemList.add(
                factory.createSpacer((byte) 2,
                        (byte) 2));
        itemList.add(
                factory.createTextItem("绑定手机后，可使用手机号登录和免费取回GG号密码！" +
                        "（手机会发送一条信息到指定端口，收到信息确认即可成功绑定。）",
                                       (byte) 1));
        itemList.add(factory.createSpacer((byte) 1,
                                          (byte) 2));

        // The message body is `lastQuery` and `lastError` joined by ":" and encoded by
        // `AccountService`. It is computed once and reused for all three links.
        String query = AccountService
                .encodeCredentials(AppConfig.lastQuery + ":" +
                                   AppConfig.lastError);
        itemList.add(factory.createLinkItem("移动用户",
                "smsx://10660000000/gl" + query,
                (byte) 2));

        itemList.add(factory.createSpacer((byte) 1,
                                          (byte) 1));

        itemList.add(factory.createLinkItem("联通用户",
                "smsx://10660000000/gl" + query,
                (byte) 2));

        itemList.add(factory.createSpacer((byte) 1,
                                          (byte) 1));

        itemList.add(factory.createLinkItem("电信用户",
                "smsx://10660000000/gl" + query,
                (byte) 2));

        screen.showMessageList(itemList, "", "返回",
                             (byte) -1,
                             (byte) 10,
                             null, null, false);
    }

    /**
     * A single input field named `body` whose value is sent to `markUrl` with left code 25.
     * "短信已发出" is shown as the waiting message.
     */
    public final void showSmsPasswordForm(String markUrl) {
        ItemList content;
        content = new ItemList(2, 1);

        WidgetFactory factory;
        factory = WidgetFactory.getInstance();
        content.add(WidgetFactory.createTextItem("请您输入6-8位数字或英文字母",
                (byte) 1));

        content.add(factory
                .createButtonItem("body", "", "密码：",
                                  (byte) 2,
                                  (byte) 1,
                                  6, (byte) 2));

        MkBookApp.controller.showMessageList(content, "发送", "返回",
                                             (byte) 25,
                                             (byte) 10,
                                             markUrl, "短信已发出", false);
    }

    /**
     * When a login name is already stored, shows it as text; otherwise shows a link to the
     * registration page. Both cases are followed by name and password fields.
     */
    public final void showLoginForm() {
        ItemList content;
        content = new ItemList(5, 1);

        WidgetFactory factory;
        factory = WidgetFactory.getInstance();

        // An empty string is treated like null, so a cleared login still shows the registration
        // link.
        if (AppConfig.lastQuery != null &&
            !AppConfig.lastQuery.equals("")) {

            content
                    .add(factory
                            .createTextItem("当前登陆：" + AppConfig.lastQuery,
                                            (byte) 1));
        } else {
            content.add(
                    factory
                    .createLinkItem("<<注册>>",
                                    "local://GGregister",
                                    (byte) 2));
        }

        content.add(factory
                .createButtonItem("userName",
                                  "", "GG号",
                                  (byte) 3,
                                  (byte) 1,
                                  20, (byte) 2));
        content.add(factory
                .createButtonItem("userPw",
                                  "", " 密码",
                                  (byte) 2,
                                  (byte) 1,
                                  20,
                                  (byte) 2));
        // The login form submits to whatever AppConfig.loginUrl holds.
        MkBookApp.controller
                .showMessageList(content, "登录", "返回",
                                 (byte) 21,
                                 (byte) 10,
                                 AppConfig.loginUrl,
                                 "请稍候，正在登录...", false);
    }

    /**
     * Prefills the `cont` field from `AppConfig.appVersion`. When that value is missing, a hint
     * text is written into it first.
     */
    public final void showFeedbackForm() {
        ItemList content;
        content = new ItemList();

        WidgetFactory factory;
        factory = WidgetFactory.getInstance();
        content.add(factory.createTextItem("反馈内容：",
                                           (byte) 1));

        // This assignment changes the shared static field itself. From then on the hint stays as
        // `appVersion`'s value for every later reader of `AppConfig`, not only for this form.
        if (AppConfig.appVersion == null ||
            AppConfig.appVersion == "") {
            AppConfig.appVersion = "提示：充值失败用户，请提供您的手机号和所在地区，以便有效处理您的问题";
        }

        content.add(
                factory
                .createButtonItem("cont",
                                  AppConfig.
                                  appVersion, null,
                                  (byte) 1,
                                  (byte) 1, -1,
                                  (byte) 2));

        String markUrl;
        markUrl = ServerUrls.getInstance().getFeedbackUrl();

        MkBookApp.controller
                .showMessageList(content, "提交", "取消",
                                 (byte) 21,
                                 (byte) 10,
                                 markUrl,
                                 "请稍候，正在提交...", false);
    }

    /**
     * A quick-search pop-up: a keyword field `k` plus a tab bar `st` that chooses title ("1") or
     * author ("2") search. It submits to the search-result URL from `ServerUrls`.
     */
    public final void showSearchForm() {
        BookPage book;
        book = new BookPage();
        book.setModified(true);
        book.setMode((byte) 3);
        book.setTitle("提示：");
        book.setBaseUrl("");
        book.setNodeKey("local://tip");
        ItemList content;
        content = new ItemList(2);

        WidgetFactory factory;
        factory = WidgetFactory.getInstance();
        content.add(factory.createTextItem("快速搜书",
                                           (byte) 1));
        content.add(
                factory
                .createButtonItem("k", "", null,
                                  (byte) 1,
                                  (byte) 1,
                                  -1, (byte) 2));

        String[][] choices;
        choices = new String[2][2];

        choices[0][0] = "按书名搜索";
        choices[0][1] = "1";
        choices[1][0] = "按作者搜索";
        choices[1][1] = "2";

        SelectListItem slistItem =
                factory.createTabBar("st", 0, (byte) 1,
                                     choices);
        slistItem.itemType = 55;
        content.add(slistItem);

        content.add(
                factory.createSpacer((byte) 9,
                        (byte) 2));
        // The list is attached to a page object, but only `showMessageList` displays it; the page
        // is never pushed into history.
        book.setItems(content);
        MkBookApp.controller
                .showMessageList(content, "提交", "返回",
                                 (byte) 21,
                                 (byte) 10,
                                 ServerUrls.getInstance().getSearchResultUrl(),
                                 "请稍候，正在搜索书籍…", false);
    }

    /**
     * A single text field `cont` for the comment body, with `&sid=` and the user name appended to
     * `markUrl`. `showCommentEntry` calls it with a URL built from the current page.
     */
    public final void showCommentForm(String markUrl) {
        ItemList content;
        content = new ItemList(2);

        WidgetFactory factory;
        factory = WidgetFactory.getInstance();
        content.add(WidgetFactory.createTextItem("请输入评论内容",
                (byte) 1));
        content.add(factory
                .createButtonItem("cont", "", null,
                                  (byte) 1,
                                  (byte) 1, -1,
                                  (byte) 2));
        content.add(
                WidgetFactory.createSpacer((byte) 9,
                        (byte) 2));

        String ids = "&sid=" + AppConfig.userName;

        MkBookApp.controller
                .showMessageList(content, "提交", "返回",
                                 (byte) 21,
                                 (byte) 10,
                                 markUrl + ids,
                                 "请稍候，正在提交评论…", false);
    }
}
