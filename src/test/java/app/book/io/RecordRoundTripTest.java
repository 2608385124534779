/*
 * Checks that a page's item records survive a round trip. RecordEncoder.encodePageData turns a
 * BookPage into bytes, and the test walks the header fields by hand. ResponseHandler.readItems
 * then parses the item block, and encoding the parsed items again on a fresh page with the same
 * header must give identical bytes. A second test checks that the length prefix matches the bytes
 * after it for a mode-22 page holding an input field. It also checks that a text too long for
 * writeUTF makes encodePageData return null.
 */
package app.book.io;

import static org.junit.Assert.*;

import app.book.BookPage;
import app.book.PageManager;
import app.reader2.DataItem;
import app.reader2.HeadingItem;
import app.reader2.ImageItem;
import app.reader2.InputField;
import app.reader2.InputItem;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.SelectListItem;
import app.reader2.SubmitItem;
import app.reader2.TextBlock;
import app.reader2.TextPage;
import app.ui3.ItemList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import midlet.EmulatorHarness;

/**
 * A page's item records written by RecordEncoder and read back by ResponseHandler make the same
 * page again (the PageData snapshot path).
 */
public class RecordRoundTripTest {

    @Test
    public void everyItemRecordSurvivesEncodeAndRead() throws Exception {
        EmulatorHarness.useEmulatorParts();
        BookPage page = page();
        page.setItems(allItems());
        // The PageManager singleton gets this page both as an inserted page and as the pending one
        // before anything is encoded or read.
        PageManager.getInstance().insertPage(page, false);
        PageManager.getInstance().setPendingPage(page);
        byte[] first = new RecordEncoder().encodePageData(page);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(first));
        // header, in StreamLoader's order after the response type byte
        assertEquals(1, in.readByte());
        // This int is read and dropped without a check, so its value does not affect the test.
        in.readInt();
        assertEquals(1, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals(0, in.readByte());
        assertEquals("书", in.readUTF());
        assertEquals("http://b/", in.readUTF());
        assertEquals("http://b/p?bookid=1", in.readUTF());
        assertEquals(0, in.readByte());
        // The prefix must equal every byte still unread, so it counts the item records plus the
        // closing int read after them.
        int length = in.readInt();
        assertEquals(in.available(), length);
        // ResponseHandler is built with null, so the parse depends only on the stream and the
        // shared page state.
        ItemList read = new ResponseHandler(null).readItems(in, false, new ItemList());
        // A zero int closes the item block, and after it the stream must be empty.
        assertEquals(0, in.readInt());
        assertEquals(0, in.available());

        // Twelve records come back, one per item that allItems builds and in the same order, so
        // index 8 is the heading and 11 the data item.
        assertEquals(12, read.size());
        assertTrue(read.get(8) instanceof HeadingItem);
        assertEquals("第二章", ((DataItem) read.get(11)).text);
        // Reading the heading record adds an entry to the page set pending above, and element 1 of
        // that entry holds the heading's note URL.
        String[] entry = (String[]) page.entries.get(0);
        assertEquals("http://b/c2", entry[1]);

        // A new page with the same header but the parsed items must encode to the very same bytes,
        // so no field may be lost or changed on the way through readItems.
        BookPage again = page();
        again.setItems(read);
        assertArrayEquals(first, new RecordEncoder().encodePageData(again));
    }

    /**
     * The length prefix counts an input field by the encoded page's mode (22 adds an int), not the
     * current page's; a text over writeUTF's limit fails the page instead of cutting its record.
     */
    @Test
    public void theLengthPrefixFitsAPartnerPageAndAnOverlongTextFailsThePage() throws Exception {
        EmulatorHarness.useEmulatorParts();
        PageManager.getInstance().insertPage(page(), false);
        BookPage partner = page();
        partner.setMode((byte) 22);
        partner.setUrl("http://b/w");
        ItemList items = new ItemList();
        InputField field = new InputField();
        field.paramName = "k";
        field.value = "";
        items.add(field);
        partner.setItems(items);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new RecordEncoder().encodePageData(partner)));
        in.skipBytes(7); // then URL, key, kind, title, base URL, key, layout
        in.readUTF();
        in.readUTF();
        in.readByte();
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readByte();
        // As in the first test, the prefix must equal all bytes left, here one input field with an
        // empty value plus the closing int.
        int length = in.readInt();
        assertEquals(in.available(), length);

        TextBlock text = new TextBlock();
        // 70000 'x' characters take 70000 bytes in modified UTF-8, above the 65535 bytes that
        // writeUTF can write.
        text.text = new String(new char[70000]).replace('\0', 'x');
        items.add(text);
        assertNull(new RecordEncoder().encodePageData(partner));
    }

    /**
     * Each call gives a new page with the same fixed header, so two pages can be compared by their
     * encoded bytes.
     */
    private static BookPage page() {
        BookPage page = new BookPage();
        page.setMode((byte) 1);
        page.setKind((byte) 0);
        page.setTitle("书");
        page.setBaseUrl("http://b/");
        page.setNodeKey("http://b/p?bookid=1");
        page.setLayout((byte) 0);
        return page;
    }

    /**
     * Builds twelve items of the record classes the test reads back, with non-default field
     * values, so a dropped field shows up as changed bytes.
     */
    private static ItemList allItems() {
        ItemList items = new ItemList();
        TextBlock text = new TextBlock();
        text.text = "正文";
        text.displayMode = 2;
        items.add(text);
        LinkItem link = new LinkItem();
        link.text = "目录";
        link.url = "http://b/dir";
        items.add(link);
        ImageItem remote = new ImageItem();
        remote.imageKey = "http://b/c.png";
        remote.imageName = "封面";
        remote.url = "http://b/book";
        items.add(remote);
        // Unlike the image above, this one has an empty key and an empty URL.
        ImageItem inline = new ImageItem();
        inline.imageKey = "";
        inline.imageName = "图";
        inline.url = "";
        inline.displayMode = 3;
        items.add(inline);
        InputField field = new InputField();
        field.paramName = "k";
        field.value = "abc";
        field.inputType = 3;
        field.alignment = 2;
        field.minWidth = 20;
        items.add(field);
        SelectListItem select = new SelectListItem();
        select.paramName = "st";
        select.selectedIndex = 1;
        select.items = new String[][] {{"书名", "1"}, {"作者", "2"}};
        select.itemEnabled = new boolean[] {true, false};
        items.add(select);
        SubmitItem submit = new SubmitItem();
        submit.itemType = 6;
        submit.text = "搜索";
        submit.url = "http://b/s";
        submit.usePost = 1;
        // The value $k refers to the input field named k above.
        submit.fields = new String[][] {{"k", "$k"}};
        items.add(submit);
        InputItem space = new InputItem();
        space.markerType = 1;
        space.markerValue = 2;
        items.add(space);
        HeadingItem heading = new HeadingItem();
        heading.title = "第二章";
        heading.note = "http://b/c2";
        items.add(heading);
        InputItem rule = new InputItem();
        rule.markerType = 4;
        rule.value = "-";
        items.add(rule);
        TextPage chapter = new TextPage();
        chapter.recordKey = "http://b/t?bookid=1&lS=0";
        chapter.text = "第一段§第二段";
        items.add(chapter);
        DataItem data = new DataItem();
        data.text = "第二章";
        data.url = "alert://x";
        data.data = new byte[] {1, 0, 2, 'h', 'i', 1, 0};
        items.add(data);
        return items;
    }
}
