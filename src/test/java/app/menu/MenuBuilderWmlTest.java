package app.menu;

import static org.junit.Assert.*;

import app.cache.PageIndex;
import app.cache.PageLinks;
import app.filter.ElementFilter;
import app.reader2.InputField;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.SubmitItem;
import app.reader2.TextPage;
import app.ui3.ItemList;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import midlet.EmulatorHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import wml.parser.WmlParser;

@RunWith(EmulatorHarness.Fresh.class) // PageIndex is built once per class loader
public class MenuBuilderWmlTest {
    @Test
    public void partnerPageBecomesItemsByPageIndexRules() throws Exception {
        // page index (type 13): a group for readbook pages whose head ends at the chapter title,
        // whose tail starts at the next-page link and keeps only its first text
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeByte(2);
        out.writeInt(0);
        out.writeInt(1);
        out.writeByte(1);
        out.writeInt(0);
        out.writeUTF("readbook");
        out.writeInt(3);
        out.writeByte(1);
        out.writeUTF("t#\u7b2c1\u7ae0");
        out.writeByte(2);
        out.writeUTF("a#\u4e0b\u4e00\u9875");
        out.writeByte(4);
        out.writeUTF("t#1,x");
        PageIndex.getInstance(bytes.toByteArray());
        String url = "http://partner.example/wml/readbook.jsp?bid=1&page=1";

        String wml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><wml><card title=\"\u7b2c1\u7ae0\"><p>"
                + "<a href=\"/\">\u9996\u9875</a><br/>\u7b2c1\u7ae0<br/>The first paragraph &amp; more.<br/>"
                + "<input name=\"kw\"/><anchor>Search<go href=\"/wml/doSearch.jsp\" method=\"post\">"
                + "<postfield name=\"kw\" value=\"$kw\"/></go></anchor><br/>"
                + "<a href=\"/wml/readbook.jsp?bid=1&amp;page=2\">\u4e0b\u4e00\u9875</a><br/>"
                + "The last paragraph of the page.<a href=\"/ad\">Ad</a></p></card></wml>";
        WmlParser parser = WmlParser.newInstance();
        parser.loadStream(new ByteArrayInputStream(wml.getBytes("UTF-8")), "utf-8");
        parser.parse();
        ItemList items = MenuBuilder.getInstance().buildItems(parser.getNodes(),
                new ElementFilter(PageIndex.parseLinks(url)), "http://partner.example", url);

        // 1 title, 9 text page, 4 input, 6 form, 2 link, 8 breaks; the head link and the tail ad
        // are left out, and the text after the next-page link ends the page
        byte[] types = { 1, 8, 9, 8, 4, 6, 8, 2, 8, 9, 8 };
        assertEquals(types.length, items.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals("item " + i, types[i], ((MenuItem) items.get(i)).itemType);
        }
        assertEquals("The first paragraph & more.\u00a7", ((TextPage) items.get(2)).text);
        assertEquals("kw", ((InputField) items.get(4)).paramName);
        SubmitItem form = (SubmitItem) items.get(5);
        assertEquals("Search", form.text);
        assertEquals("cmread/wml/doSearch.jsp", form.url);
        assertEquals(1, form.usePost);
        assertEquals("$kw", form.fields[0][1]);
        assertEquals("cmread/wml/readbook.jsp?bid=1&page=2", ((LinkItem) items.get(7)).url);
        assertEquals("The last paragraph of the page.\u00a7", ((TextPage) items.get(9)).text);
    }

    @Test
    public void tasksFillOnlyTheirOwnFormsAndLinks() throws Exception {
        // a do without label in a card without event, a form whose caption goes on after its go,
        // a do without label going back, a form on an image and a secure link
        ItemList items = build("<wml><card><p><do type=\"accept\"><go href=\"/ok\" method=\"post\">"
                + "<postfield name=\"a\" value=\"1\"/></go></do>Head<anchor>Send<go href=\"/s\" method=\"post\">"
                + "<postfield name=\"kw\" value=\"$kw\"/></go> now</anchor><do type=\"prev\"><prev/></do>"
                + "<anchor><img src=\"/c.png\"/><go href=\"/c\"/></anchor>"
                + "<a href=\"https://partner.example/x\">Secure</a></p></card></wml>");
        // the text, the form and its caption's rest, the link and a break; the dos and the form on
        // an image make no item
        byte[] types = { 1, 6, 6, 2, 8 };
        assertEquals(types.length, items.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals("item " + i, types[i], ((MenuItem) items.get(i)).itemType);
        }
        for (int i = 1; i <= 2; i++) {
            SubmitItem form = (SubmitItem) items.get(i);
            assertEquals("cmread/s", form.url);
            assertEquals(1, form.usePost);
            assertEquals(1, form.fields.length);
        }
        assertEquals("now", ((SubmitItem) items.get(2)).text);
        assertEquals("cmread://partner.example/x", ((LinkItem) items.get(3)).url);
    }

    private static ItemList build(String wml) throws Exception {
        WmlParser parser = WmlParser.newInstance();
        parser.loadStream(new ByteArrayInputStream(wml.getBytes("UTF-8")), "utf-8");
        assertTrue(parser.parse());
        return MenuBuilder.getInstance().buildItems(parser.getNodes(), new ElementFilter(new PageLinks()),
                "http://partner.example", "http://partner.example/wml/index.jsp");
    }
}
