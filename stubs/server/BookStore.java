/*
 * Stand-in server part (see StubServer): the book store behind "book30/Auto". Each na=/funid=
 * page the reader asks for is built from the catalogue and the request: home and start pages,
 * categories, ranking, search, book intro, table of contents, chapter text pages, bookshelf,
 * personal center, comments, ratings, error reports, feedback, the stats reply with the account
 * blocks, the prefetch notice, sign-in (a plain stand-in that keeps the users it registered) and
 * the fee history (billing stand-in: nothing is ever paid).
 */
package server;

import server.Catalog.Book;
import server.Catalog.Chapter;
import server.State.Comment;
import server.State.User;
import server.StubServer.Reply;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class BookStore {
    /** chapter paragraphs (text records) per page when the request names no Mn */
    static final int DEFAULT_MN = 5;
    /** chapters per table-of-contents page (the reader computes pn = (p-1)/10+1) */
    static final int DIR_PAGE = 10;
    /** the reader's scheme for partner WML pages (ReaderScreen.openLink, MenuBuilder) */
    static final String PARTNER_SCHEME = "cmread";

    private final StubServer server;
    private final Catalog cat;
    private final State state;

    BookStore(StubServer server) {
        this.server = server;
        this.cat = server.catalog;
        this.state = server.state;
    }

    Reply handle(Req r) {
        String na = r.get("na");
        int funid = r.getInt("funid", 0);
        if (funid == 2) {
            return Reply.binary(stats(r));
        }
        if (funid == 10) {
            return Reply.binary(notice(r));
        }
        if (funid == 4 || na.equals("Book_Page")) {
            return Reply.binary(chapter(r));
        }
        if (funid == 5 || na.equals("Bag_Page")) {
            return Reply.binary(bag(r));
        }
        if (funid == 7 || na.equals("AddCommentForm")) {
            return Reply.binary(addComment(r));
        }
        switch (na) {
            case "W_Page": return Reply.binary(home(r));
            case "One_Page": return Reply.binary(start(r));
            case "Guide_Page": return Reply.binary(guide(r));
            case "AD_Page": return Reply.binary(featured(r));
            case "More_Page": return Reply.binary(more(r));
            case "Update": return Reply.binary(update(r));
            case "Fenlei_Page": return Reply.binary(categories(r));
            case "paihang1_Page": return Reply.binary(ranking(r));
            case "search": return Reply.binary(searchForm(r));
            case "search_result": return Reply.binary(searchResult(r));
            case "B_Page": return Reply.binary(intro(r));
            case "Dir_Page": return Reply.binary(contents(r));
            case "Comment_Page": return Reply.binary(comments(r));
            case "CommentGradeForm_Page": return Reply.binary(rate(r));
            case "UserSuggest": return Reply.binary(errorReport(r));
            case "feedback": return Reply.binary(feedback(r));
            case "pCenter": return Reply.binary(personal(r));
            case "FeeHistory": return Reply.binary(feeHistory(r));
            case "logon": return logon(r);
            case "GGregister": return register(r);
            case "GGChangePW": return changePassword(r);
            case "logout": return logout(r);
            default:
                return Reply.binary(PageOut.message("抱歉，没有找到您要的页面。", 2, url(r, "na=W_Page")));
        }
    }

    // ---------------------------------------------------------------- URLs

    static String url(Req r, String query) {
        return r.base + "/book30/Auto?" + query;
    }

    static String bookUrl(Req r, Book b) {
        return url(r, "na=B_Page&bookid=" + b.id);
    }

    static String chapterUrl(Req r, Book b, int p, int lS, int mn) {
        return url(r, "na=Book_Page&bookid=" + b.id + "&p=" + p + "&lS=" + lS + "&Mn=" + mn);
    }

    /** later pages of a chapter, and each text record's key */
    static String segmentUrl(Req r, Book b, int p, int lS, int mn) {
        return url(r, "funid=4&bookid=" + b.id + "&p=" + p + "&lS=" + lS + "&Mn=" + mn);
    }

    /** pn stays last: PageManager.openUrl rewrites the text after "&pn=" */
    static String dirUrl(Req r, Book b, int pn) {
        return url(r, "na=Dir_Page&bookid=" + b.id + "&pn=" + pn);
    }

    String partnerUrl(String pathAndQuery) {
        return PARTNER_SCHEME + "://" + PartnerPages.HOST + PartnerPages.DIR + pathAndQuery;
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- shared pieces

    private static void nav(Req r, PageOut o) {
        o.link("首页", url(r, "na=W_Page")).text(" | ")
                .link("分类", url(r, "na=Fenlei_Page")).text(" | ")
                .link("排行", url(r, "na=paihang1_Page")).text(" | ")
                .link("搜书", url(r, "na=search")).text(" | ")
                .link("导读", url(r, "na=Guide_Page")).br();
    }

    private void bookLine(Req r, PageOut o, Book b, String extra) {
        o.link("《" + b.title + "》", bookUrl(r, b));
        o.text(" " + b.author + " / " + cat.categories.get(b.category) + (extra == null ? "" : " " + extra));
        o.br();
    }

    private static int pageCount(int items, int size) {
        return Math.max(1, (items + size - 1) / size);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** list page size: the request's ps (10 per zoom step), 10 without one */
    private static int listSize(Req r) {
        return clamp(r.getInt("ps", 10), 1, 30);
    }

    /** 上一页/下一页 links of a paged list; query has no pn */
    private static void pager(Req r, PageOut o, String query, int pn, int pages) {
        if (pages <= 1) {
            return;
        }
        if (pn > 1) {
            o.link("上一页", url(r, query + "&pn=" + (pn - 1))).text(" ");
        }
        o.text("第" + pn + "/" + pages + "页");
        if (pn < pages) {
            o.text(" ").link("下一页", url(r, query + "&pn=" + (pn + 1)));
        }
        o.br();
    }

    private String rating(Book b) {
        int n = state.raters(b.id);
        if (n == 0) {
            return "暂无评分";
        }
        int avg = state.averageTimes10(b.id);
        return (avg < 0 ? "-" : "") + Math.abs(avg) / 10 + "." + Math.abs(avg) % 10 + "分（" + n + "人）";
    }

    private Book bookOf(Req r) {
        return cat.book(r.get("bookid"));
    }

    private byte[] noBook(Req r) {
        return PageOut.message("抱歉，没有找到这本书（bookid=" + r.get("bookid") + "）。", 2, url(r, "na=W_Page"));
    }

    private static String vps(Req r) {
        return r.get("vps");
    }

    /** books ordered by a ranking: 1 reads, 2 rating, 3 bookshelves */
    private List<Book> ranked(final int t) {
        List<Book> l = new ArrayList<Book>(cat.books.values());
        Collections.sort(l, new Comparator<Book>() {
            public int compare(Book a, Book b) {
                int d = Integer.compare(metric(b, t), metric(a, t));
                return d != 0 ? d : Integer.compare(a.id, b.id);
            }
        });
        return l;
    }

    private int metric(Book b, int t) {
        if (t == 2) {
            return state.raters(b.id) == 0 ? Integer.MIN_VALUE : state.averageTimes10(b.id);
        }
        return t == 3 ? state.bagCount(b.id) : state.readsOf(b.id);
    }

    // ---------------------------------------------------------------- start, home, lists

    /** na=One_Page: the first page after the first start */
    private byte[] start(Req r) {
        PageOut o = new PageOut();
        o.text("欢迎使用手机书城！").br();
        o.text("书城现有" + cat.books.size() + "本书，分为" + cat.categories.size() + "个分类，全部免费阅读。").br();
        o.link("进入书城首页", url(r, "na=W_Page")).br();
        o.link("免费注册", "local://GGregister").text(" | ").link("登录", "local://na=logon").br();
        Book top = ranked(1).get(0);
        o.text("【今日推荐】").br();
        bookLine(r, o, top, null);
        o.text(top.intro.get(0)).br();
        o.link("立即阅读", chapterUrl(r, top, 1, 0, DEFAULT_MN)).br();
        nav(r, o);
        return PageOut.page("欢迎", "", r.nodeKey, o);
    }

    /** na=W_Page: home (the reader puts its login bar in front) */
    private byte[] home(Req r) {
        PageOut o = new PageOut();
        nav(r, o);
        o.text("【点击排行】").br();
        List<Book> top = ranked(1);
        for (int i = 0; i < Math.min(3, top.size()); i++) {
            bookLine(r, o, top.get(i), "点击" + state.readsOf(top.get(i).id));
        }
        o.text("【分类浏览】").br();
        for (int cid : cat.categories.keySet()) {
            o.link(cat.categories.get(cid) + "(" + cat.inCategory(cid).size() + ")",
                    url(r, "na=Fenlei_Page&cid=" + cid + "&pn=1")).text(" ");
        }
        o.br();
        o.link("精品导读", url(r, "na=Guide_Page")).text(" | ").link("活动推荐", url(r, "na=AD_Page"))
                .text(" | ").link("更多", url(r, "na=More_Page")).br();
        return PageOut.page("书城首页", "", r.nodeKey, o);
    }

    /** na=Guide_Page: every book with its first intro line, most read first */
    private byte[] guide(Req r) {
        PageOut o = new PageOut();
        o.text("精品导读").br();
        for (Book b : ranked(1)) {
            bookLine(r, o, b, null);
            o.text(b.intro.get(0)).br();
            o.link("立即阅读", chapterUrl(r, b, 1, 0, DEFAULT_MN)).br();
        }
        nav(r, o);
        return PageOut.page("精品导读", "", r.nodeKey, o);
    }

    /** na=AD_Page: the best rated book (most read without ratings) */
    private byte[] featured(Req r) {
        Book b = ranked(2).get(0);
        PageOut o = new PageOut();
        o.text("【活动推荐】本期好书：").br();
        bookLine(r, o, b, rating(b));
        for (String s : b.intro) {
            o.text(s).br();
        }
        o.link("立即阅读", chapterUrl(r, b, 1, 0, DEFAULT_MN)).text(" | ")
                .link("加入书包", url(r, "funid=5&na=Bag_Page&ac=1&pn=1&bookid=" + b.id)).br();
        nav(r, o);
        return PageOut.page("活动推荐", "", r.nodeKey, o);
    }

    /** na=More_Page (ServerUrls.getMorePageUrl): every section with what it holds now */
    private byte[] more(Req r) {
        PageOut o = new PageOut();
        o.text("更多栏目").br();
        o.link("分类浏览（" + cat.categories.size() + "类）", url(r, "na=Fenlei_Page")).br();
        o.link("点击榜", url(r, "na=paihang1_Page&t=1")).text(" | ").link("评分榜", url(r, "na=paihang1_Page&t=2"))
                .text(" | ").link("收藏榜", url(r, "na=paihang1_Page&t=3")).br();
        o.link("精品导读（" + cat.books.size() + "本）", url(r, "na=Guide_Page")).br();
        o.link("搜索书籍", url(r, "na=search")).br();
        o.link("我的书包", url(r, "na=Bag_Page")).text(" | ").link("个人中心", url(r, "na=pCenter&rf=")).br();
        o.link("伙伴书站", partnerUrl("doSearch.jsp")).br();
        // the reader asks before dialling a "telx://" number
        o.text("客服热线：").link("000-00000000", "telx://000-00000000").br();
        o.link("检查更新", url(r, "na=Update")).br();
        nav(r, o);
        return PageOut.page("更多", "", r.nodeKey, o);
    }

    /** na=Update: reply 2 on the version the reader sends (ver); this stand-in knows no newer one */
    private byte[] update(Req r) {
        return PageOut.message("您使用的版本" + r.get("ver") + "已是最新版本。", 2, url(r, "na=W_Page"));
    }

    /** na=Fenlei_Page: the categories, or one category's books (cid, pn, ps) */
    private byte[] categories(Req r) {
        PageOut o = new PageOut();
        int cid = r.getInt("cid", 0);
        String name = cat.categories.get(cid);
        if (name == null) {
            o.text("图书分类").br();
            for (int id : cat.categories.keySet()) {
                o.link(cat.categories.get(id), url(r, "na=Fenlei_Page&cid=" + id + "&pn=1"))
                        .text("（" + cat.inCategory(id).size() + "本）").br();
            }
            nav(r, o);
            return PageOut.page("分类", "", r.nodeKey, o);
        }
        List<Book> books = cat.inCategory(cid);
        int ps = listSize(r);
        int pages = pageCount(books.size(), ps);
        int pn = clamp(r.getInt("pn", 1), 1, pages);
        o.text(name + "（共" + books.size() + "本）").br();
        for (Book b : books.subList((pn - 1) * ps, Math.min(books.size(), pn * ps))) {
            bookLine(r, o, b, b.status);
        }
        pager(r, o, "na=Fenlei_Page&cid=" + cid, pn, pages);
        o.link("返回分类", url(r, "na=Fenlei_Page")).br();
        nav(r, o);
        return PageOut.page(name, "", r.nodeKey, o);
    }

    /** na=paihang1_Page: ranking t=1 reads, 2 rating, 3 bookshelves; pn, ps */
    private byte[] ranking(Req r) {
        int t = clamp(r.getInt("t", 1), 1, 3);
        String[] names = {"点击榜", "评分榜", "收藏榜"};
        PageOut o = new PageOut();
        for (int i = 1; i <= 3; i++) {
            if (i == t) {
                o.text("[" + names[i - 1] + "]");
            } else {
                o.link(names[i - 1], url(r, "na=paihang1_Page&t=" + i));
            }
            o.text(" ");
        }
        o.br();
        List<Book> books = ranked(t);
        int ps = listSize(r);
        int pages = pageCount(books.size(), ps);
        int pn = clamp(r.getInt("pn", 1), 1, pages);
        int rank = (pn - 1) * ps + 1;
        for (Book b : books.subList((pn - 1) * ps, Math.min(books.size(), pn * ps))) {
            String m = t == 1 ? "点击" + state.readsOf(b.id) : t == 2 ? rating(b) : "收藏" + state.bagCount(b.id);
            o.text(rank++ + ". ");
            bookLine(r, o, b, m);
        }
        pager(r, o, "na=paihang1_Page&t=" + t, pn, pages);
        nav(r, o);
        return PageOut.page(names[t - 1], "", r.nodeKey, o);
    }

    /** na=search: the search form; the reader's SubmitItem posts k and st to search_result */
    private byte[] searchForm(Req r) {
        PageOut o = new PageOut();
        o.text("搜索书籍").br();
        o.input("k", "", 1);
        o.select("st", 0, new String[][] {{"按书名搜索", "1"}, {"按作者搜索", "2"}});
        o.form("搜索", url(r, "na=search_result&isyc=1&pn=1&ps=" + listSize(r)), true,
                new String[][] {{"k", "$k"}, {"st", "$st"}}).br();
        o.text("热门作者：").br();
        Set<String> authors = new LinkedHashSet<String>();
        for (Book b : ranked(1)) {
            authors.add(b.author);
        }
        for (String a : authors) {
            o.link(a, url(r, "na=search_result&isyc=1&k=" + enc(a) + "&st=2&pn=1")).text(" ");
        }
        o.br();
        nav(r, o);
        return PageOut.page("搜书", "", r.nodeKey, o);
    }

    /** na=search_result: k, st (1 title, 2 author), pn, ps */
    private byte[] searchResult(Req r) {
        String k = r.get("k");
        int st = r.getInt("st", 1) == 2 ? 2 : 1;
        PageOut o = new PageOut();
        if (k.length() == 0) {
            o.text("请输入要搜索的书名或作者。").br();
            o.link("重新搜索", url(r, "na=search")).br();
            nav(r, o);
            return PageOut.page("搜索结果", "", r.nodeKey, o);
        }
        List<Book> found = cat.search(k, st);
        int ps = listSize(r);
        int pages = pageCount(found.size(), ps);
        int pn = clamp(r.getInt("pn", 1), 1, pages);
        o.text((st == 2 ? "作者" : "书名") + "含“" + k + "”的书：共" + found.size() + "本").br();
        if (found.isEmpty()) {
            o.text("没有找到相关的书，换个关键字试试吧。").br();
        }
        for (Book b : found.subList(Math.min(found.size(), (pn - 1) * ps), Math.min(found.size(), pn * ps))) {
            bookLine(r, o, b, null);
        }
        pager(r, o, "na=search_result&isyc=1&k=" + enc(k) + "&st=" + st + "&ps=" + ps, pn, pages);
        o.link("重新搜索", url(r, "na=search")).br();
        nav(r, o);
        return PageOut.page("搜索结果", "", r.nodeKey, o);
    }

    // ---------------------------------------------------------------- one book

    /** na=B_Page: intro, heading entries (contents, first, latest chapter) and the book's links */
    private byte[] intro(Req r) {
        Book b = bookOf(r);
        if (b == null) {
            return noBook(r);
        }
        int last = b.chapters.size();
        PageOut o = new PageOut();
        o.heading("目录", dirUrl(r, b, 1));
        o.heading("开始阅读", chapterUrl(r, b, 1, 0, DEFAULT_MN));
        o.heading("最新章节", chapterUrl(r, b, -1, 0, DEFAULT_MN));
        o.text("《" + b.title + "》").br();
        o.text("作者：" + b.author).br();
        o.text("分类：" + cat.categories.get(b.category) + "  状态：" + b.status).br();
        o.text("章节：" + last + "章  字数：" + b.words()).br();
        o.text("点击：" + state.readsOf(b.id) + "  收藏：" + state.bagCount(b.id) + "  评分：" + rating(b)).br();
        o.text("简介：" + String.join("§", b.intro)).br();
        o.link("立即阅读", chapterUrl(r, b, 1, 0, DEFAULT_MN)).text(" | ")
                .link("目录", dirUrl(r, b, 1)).text(" | ")
                .link("最新章节", chapterUrl(r, b, -1, 0, DEFAULT_MN)).br();
        o.text("最新：" + b.chapter(last).title).br();
        o.link("加入书包", url(r, "funid=5&na=Bag_Page&ac=1&pn=1&bookid=" + b.id)).text(" | ")
                .link("发表评论", url(r, "funid=7&na=AddCommentForm&bookid=" + b.id)).text(" | ")
                .link("评分", url(r, "na=CommentGradeForm_Page&bookid=" + b.id)).br();
        o.link("在伙伴书站阅读", partnerUrl("viewbook.jsp?bid=" + b.id)).br();
        List<Comment> cs = state.commentsOf(b.id);
        o.text("书友评论（" + cs.size() + "条）").br();
        for (Comment c : cs.subList(0, Math.min(3, cs.size()))) {
            o.text(c.user + "：" + c.text).br();
        }
        if (!cs.isEmpty()) {
            o.link("查看全部评论", url(r, "na=Comment_Page&bookid=" + b.id + "&pn=1")).br();
        }
        o.link("报错", url(r, "na=UserSuggest&bookid=" + b.id)).br();
        nav(r, o);
        return PageOut.page(b.title, "", r.nodeKey, o);
    }

    /** na=Dir_Page: table of contents, DIR_PAGE chapters per pn */
    private byte[] contents(Req r) {
        Book b = bookOf(r);
        if (b == null) {
            return noBook(r);
        }
        int n = b.chapters.size();
        int pages = pageCount(n, DIR_PAGE);
        int pn = clamp(r.getInt("pn", 1), 1, pages);
        PageOut o = new PageOut();
        o.heading("书页", bookUrl(r, b));
        o.heading("开始阅读", chapterUrl(r, b, 1, 0, DEFAULT_MN));
        o.text("《" + b.title + "》目录（共" + n + "章）").br();
        for (Chapter c : b.chapters.subList((pn - 1) * DIR_PAGE, Math.min(n, pn * DIR_PAGE))) {
            o.link(c.title, chapterUrl(r, b, c.no, 0, DEFAULT_MN)).br();
        }
        pager(r, o, "na=Dir_Page&bookid=" + b.id, pn, pages);
        o.link("返回书页", bookUrl(r, b)).br();
        nav(r, o);
        return PageOut.page(b.title + "目录", "", r.nodeKey, o);
    }

    /**
     * na=Book_Page / funid=4: one page of a chapter (mode 1). p is the chapter (-1 = latest), lS
     * the first paragraph, Mn how many. Each paragraph is a text record whose key asks for that
     * paragraph alone; gzip=1 sends them with encoding 1. On the chapter's last page the chapter
     * links appear twice: the reader takes the first "下一章" for its base URL and prefetches the
     * second.
     */
    private byte[] chapter(Req r) {
        Book b = bookOf(r);
        if (b == null) {
            return noBook(r);
        }
        int last = b.chapters.size();
        int p = r.getInt("p", 1);
        if (p < 0) {
            p = last;
        }
        Chapter c = b.chapter(p == 0 ? 1 : p);
        if (c == null) {
            return PageOut.message("《" + b.title + "》共" + last + "章，已经是最后一章了。", 2, bookUrl(r, b));
        }
        p = c.no;
        int n = c.paragraphs.size();
        int mn = clamp(r.getInt("Mn", DEFAULT_MN), 1, 10);
        int lS = Math.max(0, r.getInt("lS", 0));
        int end = Math.min(n, lS + mn);
        boolean gzip = r.get("gzip").equals("1");
        if (lS == 0) {
            state.countRead(b.id);
        }
        state.count(state.chaptersServed, vps(r), 1);

        String prev = p > 1 ? chapterUrl(r, b, p - 1, 0, mn) : null;
        String next = p < last ? chapterUrl(r, b, p + 1, 0, mn) : null;
        PageOut o = new PageOut();
        o.heading(prev != null ? "上一章" : "返回书页", prev != null ? prev : bookUrl(r, b));
        o.heading(next != null ? "下一章" : "返回目录", next != null ? next : dirUrl(r, b, (p - 1) / DIR_PAGE + 1));
        o.text(c.title).br();
        // above the text "下一章" only on the chapter's last page: the reader turns to the first
        // "下一页" or "下一章" link at the end of a page
        chapterLinks(r, o, b, p, prev, end < n ? null : next);
        for (int i = lS; i < end; i++) {
            o.textPage(segmentUrl(r, b, p, i, 1), c.paragraphs.get(i), gzip);
        }
        o.br();
        int pages = pageCount(n, mn);
        if (lS > 0) {
            o.link("上一页", lS - mn <= 0 ? chapterUrl(r, b, p, 0, mn) : segmentUrl(r, b, p, lS - mn, mn)).text(" ");
        }
        o.text(lS < n ? "第" + (lS / mn + 1) + "/" + pages + "页" : "本章完");
        if (end < n) {
            o.text(" ").link("下一页", segmentUrl(r, b, p, end, mn));
        }
        o.br();
        chapterLinks(r, o, b, p, prev, next);
        o.link("书页", bookUrl(r, b)).text(" | ").link("报错", url(r, "na=UserSuggest&bookid=" + b.id + "&cp=" + p)).br();
        return PageOut.page(b.title, " 第" + p + "章", r.nodeKey, o);
    }

    private static void chapterLinks(Req r, PageOut o, Book b, int p, String prev, String next) {
        if (prev != null) {
            o.link("上一章", prev).text(" | ");
        }
        o.link("目录", dirUrl(r, b, (p - 1) / DIR_PAGE + 1));
        if (next != null) {
            o.text(" | ").link("下一章", next);
        }
        o.br();
    }

    /** na=Comment_Page: a book's comments, newest first */
    private byte[] comments(Req r) {
        Book b = bookOf(r);
        if (b == null) {
            return noBook(r);
        }
        List<Comment> cs = state.commentsOf(b.id);
        int ps = listSize(r);
        int pages = pageCount(cs.size(), ps);
        int pn = clamp(r.getInt("pn", 1), 1, pages);
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm");
        PageOut o = new PageOut();
        o.text("《" + b.title + "》书友评论（" + cs.size() + "条）").br();
        for (Comment c : cs.subList(Math.min(cs.size(), (pn - 1) * ps), Math.min(cs.size(), pn * ps))) {
            o.text(c.user + " " + f.format(new Date(c.time)) + "：" + c.text).br();
        }
        pager(r, o, "na=Comment_Page&bookid=" + b.id, pn, pages);
        o.link("发表评论", url(r, "funid=7&na=AddCommentForm&bookid=" + b.id)).text(" | ")
                .link("返回书页", bookUrl(r, b)).br();
        return PageOut.page("书友评论", "", r.nodeKey, o);
    }

    /** funid=7&na=AddCommentForm: stores cont; without cont the form page */
    private byte[] addComment(Req r) {
        Book b = bookOf(r);
        if (b == null) {
            return noBook(r);
        }
        String cont = r.get("cont");
        if (cont.length() == 0) {
            PageOut o = new PageOut();
            o.text("评论《" + b.title + "》").br();
            o.input("cont", "", 1);
            o.form("提交", url(r, "funid=7&na=AddCommentForm&bookid=" + b.id), true, new String[][] {{"cont", "$cont"}});
            return PageOut.page("发表评论", "", r.nodeKey, o);
        }
        User u = state.userOf(r);
        int n = state.addComment(b.id, u == null ? "游客" : "书友" + u.number, cont);
        return done(r, "发表评论", "评论发表成功！《" + b.title + "》现有" + n + "条评论。", "返回书页", bookUrl(r, b) + "&rf=");
    }

    /** na=CommentGradeForm_Page: records pc (2..-2) once per user (or device); without pc the form */
    private byte[] rate(Req r) {
        Book b = bookOf(r);
        if (b == null) {
            return noBook(r);
        }
        if (!r.has("pc")) {
            PageOut o = new PageOut();
            o.text("给《" + b.title + "》评分，当前" + rating(b)).br();
            o.select("pc", 0, new String[][] {{"+2", "2"}, {"+1", "1"}, {"0", "0"}, {"-1", "-1"}, {"-2", "-2"}});
            o.form("确定", url(r, "na=CommentGradeForm_Page&bookid=" + b.id), true, new String[][] {{"pc", "$pc"}});
            return PageOut.page("评分", "", r.nodeKey, o);
        }
        int pc = clamp(r.getInt("pc", 0), -2, 2);
        User u = state.userOf(r);
        state.rate(b.id, u != null ? u.number : "vps:" + vps(r), pc);
        return done(r, "评分", "评分成功！《" + b.title + "》当前" + rating(b) + "。", "返回书页", bookUrl(r, b) + "&rf=");
    }

    /** na=UserSuggest: error report (errid, bookid, cp: the chapter, not p, so the answer is no chapter page) */
    private byte[] errorReport(Req r) {
        Book b = bookOf(r);
        if (b == null) {
            return noBook(r);
        }
        int n = state.reportError(b.id);
        String where = r.has("cp") ? "第" + r.get("cp") + "章" : "";
        return done(r, "报错", "感谢您的报错！《" + b.title + "》" + where + "的问题已记录，本书共收到" + n + "条报错。", "返回书页", bookUrl(r, b) + "&rf=");
    }

    /** na=feedback (ServerUrls.getFeedbackUrl): stores cont */
    private byte[] feedback(Req r) {
        String cont = r.get("cont");
        if (cont.length() == 0) {
            return PageOut.message("反馈内容不能为空。", 2, "");
        }
        int n = state.addFeedback(cont);
        return done(r, "用户反馈", "感谢您的反馈！这是我们收到的第" + n + "条意见，我们会尽快处理。", "个人中心", url(r, "na=pCenter&rf="));
    }

    /**
     * The answer to a form the reader sent from a popup: a page, since the reader puts the answer
     * to such a request (type 1) in place of the page it was sent from. A link back to a page
     * the form changed carries "&rf=", so the reader fetches that page again.
     */
    private static byte[] done(Req r, String title, String text, String back, String backUrl) {
        PageOut o = new PageOut();
        o.text(text).br();
        o.link(back, backUrl).br();
        nav(r, o);
        return PageOut.page(title, "", r.nodeKey, o);
    }

    // ---------------------------------------------------------------- user pages

    /** na=Bag_Page: the user's bookshelf; ac=1 adds bookid, ac=2 deletes it */
    private byte[] bag(Req r) {
        String bagUrl = url(r, "na=Bag_Page");
        User u = state.userOf(r);
        if (u == null) {
            // no return address: going back to the bookshelf would only bring this message again
            return PageOut.message("请先登录，登录后才能使用书包。", 2, "");
        }
        int ac = r.getInt("ac", 0);
        if (ac == 1 || ac == 2) {
            Book b = bookOf(r);
            if (b == null) {
                return noBook(r);
            }
            if (ac == 1) {
                boolean added = state.bagAdd(u, b.id);
                return PageOut.message((added ? "《" + b.title + "》已加入书包" : "《" + b.title + "》已经在书包里了")
                        + "，书包里共有" + state.bagOf(u).size() + "本书。", 2, bagUrl);
            }
            boolean removed = state.bagRemove(u, b.id);
            return PageOut.message((removed ? "已将《" + b.title + "》移出书包" : "书包里没有《" + b.title + "》")
                    + "，书包里还有" + state.bagOf(u).size() + "本书。", 2, bagUrl);
        }
        List<Integer> ids = state.bagOf(u);
        int ps = listSize(r);
        int pages = pageCount(ids.size(), ps);
        int pn = clamp(r.getInt("pn", 1), 1, pages);
        PageOut o = new PageOut();
        o.text("书友" + u.number + "的书包（共" + ids.size() + "本）").br();
        if (ids.isEmpty()) {
            o.text("书包是空的，在书页上点“加入书包”即可收藏。").br();
        }
        for (int id : ids.subList(Math.min(ids.size(), (pn - 1) * ps), Math.min(ids.size(), pn * ps))) {
            Book b = cat.books.get(id);
            bookLine(r, o, b, null);
            o.link("继续阅读", chapterUrl(r, b, 1, 0, DEFAULT_MN)).text(" | ")
                    .link("删除", url(r, "na=Bag_Page&ac=2&bookid=" + b.id)).br();
        }
        pager(r, o, "na=Bag_Page", pn, pages);
        nav(r, o);
        return PageOut.page("我的书包", "", r.nodeKey, o);
    }

    /** na=pCenter: personal center (the reader appends its own feedback link) */
    private byte[] personal(Req r) {
        User u = state.userOf(r);
        PageOut o = new PageOut();
        if (u == null) {
            o.text("您还没有登录。").br();
            o.link("登录", "local://na=logon").text(" | ").link("注册", "local://GGregister").br();
        } else {
            o.text("书友号：" + u.number).br();
            o.text("书包：" + state.bagOf(u).size() + "本  评论：" + state.commentsBy("书友" + u.number) + "条").br();
            o.text("账户余额：0谷粒").br();
            o.link("我的书包", url(r, "na=Bag_Page")).text(" | ").link("消费记录", url(r, "na=FeeHistory&t=A")).br();
        }
        o.text("本机累计浏览：" + state.get(state.pageViews, vps(r)) + "页").br();
        nav(r, o);
        o.link("返回首页", url(r, "na=W_Page"));
        return PageOut.page("个人中心", "", r.nodeKey, o);
    }

    /** na=FeeHistory: the month's records (m=yyyymm); the billing stand-in has no paid records */
    private byte[] feeHistory(Req r) {
        String m = r.get("m");
        if (!m.matches("\\d{6}")) {
            m = new SimpleDateFormat("yyyyMM").format(new Date());
        }
        User u = state.userOf(r);
        PageOut o = new PageOut();
        String month = m.substring(0, 4) + "年" + Integer.parseInt(m.substring(4)) + "月";
        if (u == null) {
            o.text("请先登录后再查询消费记录。").br();
            o.link("登录", "local://na=logon").br();
        } else {
            o.text("书友" + u.number + " " + month + "消费记录：").br();
            o.text("本月没有消费记录。").br();
            o.text("账户余额：0谷粒（未充值）").br();
        }
        o.link("个人中心", url(r, "na=pCenter&rf=")).br();
        return PageOut.page("消费记录", "", r.nodeKey, o);
    }

    // ---------------------------------------------------------------- sign-in stand-in

    private Reply signedIn(Req r, User u, String text) {
        String sid = state.signIn(u);
        Reply reply = Reply.binary(PageOut.message(text, 2,
                url(r, "na=pCenter&rf=&ggnum=" + u.number + "&sid=" + sid)));
        reply.headers.put("Set-Cookie", StubServer.SESSION_COOKIE + "=" + sid + "; Path=/");
        return reply;
    }

    /** na=logon: userName (the user number) and userPw, posted to the login URL of the stats reply */
    private Reply logon(Req r) {
        String number = r.get("userName");
        String pw = r.get("userPw");
        User u;
        synchronized (state) {
            u = state.users.get(number);
        }
        if (u == null || !u.password.equals(pw)) {
            return Reply.binary(PageOut.message(u == null ? "书友号" + number + "不存在，请先注册。" : "密码错误，请重新输入。", 2, ""));
        }
        return signedIn(r, u, "登录成功！§书友号：" + u.number);
    }

    /**
     * na=GGregister (the register URL of the stats reply): without passwords the form with a
     * code image; with ggpw1, ggpw2 and ucode a new user, signed in at once.
     */
    private Reply register(Req r) {
        String pw1 = r.get("ggpw1");
        if (pw1.length() == 0) {
            String code = state.newCode(vps(r));
            PageOut o = new PageOut();
            o.text("免费注册，书友号由系统分配。").br();
            o.text("密码：").input("ggpw1", "", 2).br();
            o.text("确认密码：").input("ggpw2", "", 2).br();
            o.text("验证码：").image(Captcha.png(code), "验证码", "").input("ucode", "", 3).br();
            o.form("注册", url(r, "na=GGregister"), true,
                    new String[][] {{"ggpw1", "$ggpw1"}, {"ggpw2", "$ggpw2"}, {"ucode", "$ucode"}});
            return Reply.binary(PageOut.page("注册", "", r.nodeKey, o));
        }
        String again = url(r, "na=GGregister");
        if (!pw1.equals(r.get("ggpw2"))) {
            return Reply.binary(PageOut.message("两次输入的密码不一致，请重新输入。", 2, again));
        }
        if (pw1.length() < 4 || pw1.length() > 16) {
            return Reply.binary(PageOut.message("密码应为4到16位。", 2, again));
        }
        if (!state.checkCode(vps(r), r.get("ucode"))) {
            return Reply.binary(PageOut.message("验证码错误，请重新注册。", 2, again));
        }
        User u = state.register(pw1);
        return signedIn(r, u, "注册成功！§您的书友号：" + u.number + "§请牢记您的密码。");
    }

    /**
     * na=GGChangePW: GGOldPw, GGNewPw1 (GGNewPw2 if sent must match) for the signed-in user; an
     * accepted change names the user and a session, as a sign-in does
     */
    private Reply changePassword(Req r) {
        User u = state.userOf(r);
        if (u == null) {
            return Reply.binary(PageOut.message("请先登录。", 2, ""));
        }
        String np = r.get("GGNewPw1");
        if (r.has("GGNewPw2") && !np.equals(r.get("GGNewPw2"))) {
            return Reply.binary(PageOut.message("新密码两次输入不一致，请重新输入！", 2, ""));
        }
        synchronized (state) {
            if (!u.password.equals(r.get("GGOldPw"))) {
                return Reply.binary(PageOut.message("原始密码错误，请重新输入！", 2, ""));
            }
            if (np.length() < 4 || np.length() > 16) {
                return Reply.binary(PageOut.message("新密码应为4到16位。", 2, ""));
            }
            u.password = np;
            state.save();
        }
        return signedIn(r, u, "密码修改成功！书友号" + u.number + "下次请用新密码登录。");
    }

    /** na=logout: ends the session named by sid or the cookie */
    private Reply logout(Req r) {
        state.signOut(r.get("sid"));
        state.signOut(r.cookie(StubServer.SESSION_COOKIE));
        Reply reply = Reply.binary(PageOut.message("您已注销。", 2, url(r, "na=W_Page")));
        reply.headers.put("Set-Cookie", StubServer.SESSION_COOKIE + "=; Path=/; Max-Age=0");
        return reply;
    }

    // ---------------------------------------------------------------- stats and notices

    /**
     * funid=2 (stats, sent after the page index): logs the report and answers reply 4 with
     * block 1 (register URL, sign-in request flag, login URL, nickname, -, -, account protection
     * page for the phone's browser, own host:port),
     * block 5 (feedback hint), block 6 (server date yyyyMMdd), end 0. The flag is set when the
     * client sends a user number without a live session, so it signs in again.
     */
    private byte[] stats(Req r) {
        state.count(state.statsReports, vps(r), 1);
        User u = state.userOf(r);
        String flag = r.has("ggnum") && !state.liveSession(r) ? "1" : "";
        PageOut block = new PageOut();
        block.writeByte(0);
        block.writeInt(8);
        block.utf(url(r, "na=GGregister"));
        block.utf(flag);
        block.utf(url(r, "na=logon"));
        block.utf(u == null ? "" : "书友" + u.number);
        block.utf("");
        block.utf("");
        block.utf("outx://" + server.self() + "/passport/protect");
        block.utf(server.self());
        PageOut o = new PageOut();
        o.writeByte(4);
        o.writeByte(1);
        o.writeInt(block.size());
        o.raw(block.bytes());
        o.writeByte(5);
        o.writeInt(0);
        o.writeInt(0);
        o.utf("提示：请写下您遇到的问题和您的书友号，我们会尽快处理。");
        o.writeByte(6);
        o.writeInt(0);
        o.utf(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        o.writeByte(0);
        return o.bytes();
    }

    /**
     * funid=10 (after a prefetch run): reply 6 notice with the chapter pages sent since the last
     * one, to this device, or to all when the request names none (the reader sends it bare), and
     * an OK key; its link deletes the downloads.
     */
    private byte[] notice(Req r) {
        int n = 0;
        synchronized (state) {
            if (r.has("vps")) {
                n = state.get(state.chaptersServed, vps(r));
                state.chaptersServed.remove(vps(r));
            } else {
                for (int v : state.chaptersServed.values()) {
                    n += v;
                }
                state.chaptersServed.clear();
            }
        }
        PageOut o = new PageOut();
        o.writeByte(6);
        o.writeByte(1);
        o.writeInt(0);
        // the popup's keys: left label and action URL (none), right label and action URL
        // ("anchor" closes the popup)
        o.utf("");
        o.utf("");
        o.utf("确定");
        o.utf("anchor");
        o.text("已为您准备好" + n + "页章节内容，可以离线阅读了。").br();
        o.link("删除所有下载任务", "local://deleteDownloads");
        o.writeByte(0);
        return o.bytes();
    }
}
