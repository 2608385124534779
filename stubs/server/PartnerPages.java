/*
 * Stand-in server part (see StubServer): the page index (getyd.jsp, reply to type 13) and the
 * partner WML pages it describes (types 8, 10, 11): a book page, chapters split into WML pages
 * with a "下一页"/"下一章" link, and a search page (kw, st). Every WML page has the same frame,
 * which the link rules of the index describe (app.filter.ElementFilter): a head (search link,
 * notice), the header text HEADER, the content, the footer link FOOTER and a tail (a link, a
 * note).
 */
package server;

import server.Catalog.Book;
import server.Catalog.Chapter;
import server.StubServer.Reply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class PartnerPages {
    static final String HEADER = "伙伴书站";
    static final String FOOTER = "书站首页";
    static final String SEARCH = "书站搜索";
    /** the partner site's host and folder, as the reader names them (UrlUtil's search default) */
    static final String HOST = "wap.cmread.com";
    static final String DIR = "/iread/wml/l/";
    /** paragraphs per WML page */
    static final int PER_PAGE = 3;
    /** the partner's number for reading passwords sent by SMS */
    static final String SMS_NUMBER = "10658080";

    private final StubServer server;

    PartnerPages(StubServer server) {
        this.server = server;
    }

    /**
     * getyd.jsp?vps=&pv=: counts pv for the device and answers the index (app.cache.PageIndex):
     * header (1 cm of the device's channel, 2 search URL, 3 search mode 2 = own search, a partner
     * form's kw sent as k) and one group per WML page kind (type 1 = book view page) with the
     * frame's rules: 1 content starts at text HEADER, 2 ends at link FOOTER, 3 the head's search
     * link is kept, 4 of the tail only the first link.
     */
    byte[] pageIndex(Req r) {
        String vps = r.get("vps");
        server.state.count(server.state.pageViews, vps, Math.max(0, r.getInt("pv", 0)));
        PageOut o = new PageOut();
        o.writeInt(2);
        o.writeByte(1);
        o.writeInt(0);
        o.writeInt(3);
        o.writeByte(1);
        o.utf("cm=" + (20000 + Math.floorMod(vps.hashCode(), 10000)));
        o.writeByte(2);
        o.utf("http://" + HOST + DIR + "doSearch.jsp");
        o.writeByte(3);
        o.utf("2");
        o.writeByte(2);
        o.writeInt(0);
        o.writeInt(3);
        group(o, 1, "viewbook.jsp");
        group(o, 2, "readbook.jsp");
        group(o, 2, "doSearch.jsp");
        return o.bytes();
    }

    private static void group(PageOut o, int type, String name) {
        o.writeByte(type);
        o.writeInt(0);
        o.utf(name);
        o.writeInt(4);
        o.writeByte(1);
        o.utf("t#" + HEADER);
        o.writeByte(2);
        o.utf("a#" + FOOTER);
        o.writeByte(3);
        o.utf("a#" + SEARCH);
        o.writeByte(4);
        o.utf("a#1,x");
    }

    Reply handle(Req r) {
        String wml;
        if (r.path.endsWith("/readbook.jsp")) {
            wml = read(r);
        } else if (r.path.endsWith("/viewbook.jsp")) {
            wml = view(r);
        } else {
            wml = search(r);
        }
        return new Reply(wml.getBytes(StandardCharsets.UTF_8), "text/vnd.wap.wml; charset=utf-8");
    }

    /** readbook.jsp?bid=&cid=&page=: PER_PAGE paragraphs of a chapter */
    private String read(Req r) {
        Book b = server.catalog.book(r.get("bid"));
        if (b == null) {
            return card("没有这本书", text("没有找到这本书。"));
        }
        Chapter c = b.chapter(Math.max(1, r.getInt("cid", 1)));
        if (c == null) {
            c = b.chapter(b.chapters.size());
        }
        int pages = (c.paragraphs.size() + PER_PAGE - 1) / PER_PAGE;
        int page = Math.max(1, Math.min(pages, r.getInt("page", 1)));
        if (c.no == 1 && page == 1) {
            server.state.countRead(b.id);
        }
        StringBuilder s = new StringBuilder();
        s.append(text(c.title));
        List<String> ps = c.paragraphs.subList((page - 1) * PER_PAGE, Math.min(c.paragraphs.size(), page * PER_PAGE));
        for (String p : ps) {
            s.append(text(p));
        }
        if (page > 1) {
            s.append(link("上一页", readUrl(b, c.no, page - 1)));
        }
        if (page < pages) {
            s.append(link("下一页", readUrl(b, c.no, page + 1)));
        } else if (c.no < b.chapters.size()) {
            s.append(link("下一章", readUrl(b, c.no + 1, 1)));
        }
        s.append(link("目录", DIR + "viewbook.jsp?bid=" + b.id));
        return card(b.title, s.toString());
    }

    private static String readUrl(Book b, int cid, int page) {
        return DIR + "readbook.jsp?bid=" + b.id + "&cid=" + cid + "&page=" + page;
    }

    /** viewbook.jsp?bid=: the book with its chapter list */
    private String view(Req r) {
        Book b = server.catalog.book(r.get("bid"));
        if (b == null) {
            return card("没有这本书", text("没有找到这本书。"));
        }
        StringBuilder s = new StringBuilder();
        s.append(text("《" + b.title + "》 " + b.author));
        for (String p : b.intro) {
            s.append(text(p));
        }
        s.append(link("开始阅读", readUrl(b, 1, 1)));
        for (Chapter c : b.chapters) {
            s.append(link(c.title, readUrl(b, c.no, 1)));
        }
        s.append(link("搜索书籍", DIR + "doSearch.jsp"));
        // the reader offers a password form for "sms:" links and texts the password to the number
        s.append(link("短信设置阅读密码", "sms:" + SMS_NUMBER + "?body="));
        return card(b.title, s.toString());
    }

    /** doSearch.jsp: kw, st (1 title, 2 author), GET or POST; the form, and the results when kw is given */
    private String search(Req r) {
        String kw = r.get("kw");
        int st = r.getInt("st", 1) == 2 ? 2 : 1;
        StringBuilder s = new StringBuilder();
        s.append("<input name=\"kw\" title=\"关键字\" value=\"").append(esc(kw)).append("\"/><br/>\n");
        s.append("<anchor>搜索<go href=\"" + DIR + "doSearch.jsp\" method=\"post\">"
                + "<postfield name=\"kw\" value=\"$kw\"/><postfield name=\"st\" value=\"" + st + "\"/></go></anchor><br/>\n");
        if (kw.length() > 0) {
            List<Book> found = server.catalog.search(kw, st);
            s.append(text((st == 2 ? "作者" : "书名") + "含“" + kw + "”：" + found.size() + "本"));
            for (Book b : found) {
                s.append(link("《" + b.title + "》" + b.author, DIR + "viewbook.jsp?bid=" + b.id));
            }
        } else {
            // no keyword: every book, most read first
            List<Book> all = new ArrayList<Book>(server.catalog.books.values());
            Collections.sort(all, new Comparator<Book>() {
                public int compare(Book a, Book b) {
                    return Integer.compare(server.state.readsOf(b.id), server.state.readsOf(a.id));
                }
            });
            for (Book b : all) {
                s.append(link("《" + b.title + "》 点击" + server.state.readsOf(b.id), DIR + "viewbook.jsp?bid=" + b.id));
            }
        }
        return card("书站搜索", s.toString());
    }

    private static String card(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n"
                + "<wml>\n<card id=\"main\" title=\"" + esc(title) + "\">\n<p>\n"
                + link(SEARCH, DIR + "doSearch.jsp") + text("公告：本站书籍全部免费阅读")
                + text(HEADER) + body + link(FOOTER, DIR + "doSearch.jsp")
                + link("热门书籍", DIR + "doSearch.jsp?hot=1") + text("本站内容由书城提供")
                + "</p>\n</card>\n</wml>\n";
    }

    private static String text(String s) {
        return esc(s) + "<br/>\n";
    }

    private static String link(String label, String href) {
        return "<a href=\"" + esc(href) + "\">" + esc(label) + "</a><br/>\n";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
