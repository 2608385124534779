/*
 * Serializes a BookPage into a byte array made of a fixed header, the page's header fields, then
 * an int length and a body. The body is the page's cached data copied as it is, or, when there is
 * none, one tagged record per known item followed by five zero bytes. encodedSize runs the same
 * record writers into a scratch buffer first, so the length can be written before the records;
 * both passes must make the same writer calls for that length to match the body. Any exception
 * that escapes a writer makes encodePageData return null instead of partial bytes.
 */
package app.book.io;

import app.book.BookPage;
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

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 将 BookPage 的条目序列化为字节数据（二进制协议）
 */
public final class RecordEncoder {

    /**
     * After the three fixed values, the page header uses the same field order that
     * StreamLoader.load reads: mode, URL and node key only for mode 22, kind, title, base URL,
     * node key again, layout, then an int length.
     */
    public final byte[] encodePageData(BookPage page) {
        ItemList items = page.getItems();
        DataOutputStream out = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);

            // Header
            out.writeByte(1);
            out.writeInt(1000);
            out.writeByte(1);
            // Mode 22 pages carry the URL and node key before the kind byte, and the node key is
            // written a second time below, so such pages hold it twice.
            out.writeByte(page.getMode());
            if (22 == page.getMode()) {
                out.writeUTF(page.getUrl());
                out.writeUTF(page.getNodeKey());
            }
            out.writeByte(page.getKind());
            out.writeUTF(page.getTitle());
            out.writeUTF(page.getBaseUrl());
            out.writeUTF(page.getNodeKey());
            out.writeByte(page.getLayout());

            // Cached bytes take priority: when the page holds data, the items are ignored, and the
            // data goes out behind its own length with no five trailing zero bytes.
            if (page.getData() != null) {
                byte[] data = page.getData();
                out.writeInt(data.length);
                out.write(data);
            } else {
                // 内容长度，含末尾 5 个 0 字节
                int contentLength = encodedSize(items, page.getMode()) + 5;
                // Example: for a single text item "ab", encodedSize gives 1 tag + 2 length + 2
                // chars + 1 display mode = 6, so 11 is written here, and the 6 record bytes plus
                // the 5 zeros follow.
                out.writeInt(contentLength);
                // Item types with no case here or in encodedSize write nothing. The casts assume
                // itemType matches the item's class; a mismatch throws ClassCastException already
                // inside encodedSize, and the method returns null.
                for (int i = 0; i < items.size(); i++) {
                    MenuItem item = (MenuItem) items.get(i);
                    switch (item.itemType) {
                        case 1:
                            TextBlock tb = (TextBlock) item;
                            writeTextRecord(out, tb.displayMode, false, tb.text);
                            break;
                        case 2:
                            LinkItem li = (LinkItem) item;
                            writeLinkRecord(out, li.displayMode, li.text, li.url);
                            break;
                        case 3:
                            ImageItem ii = (ImageItem) item;
                            // Keys starting with local or http are written unchanged. Any other
                            // key is replaced by an empty key, which writeImageRecord follows
                            // with an int 0. A null key throws here, and encode then returns null.
                            if (ii.imageKey.startsWith("local")) {
                                writeImageRecord(out, ii.displayMode, ii.imageKey, ii.imageName, ii.url, 0, null);
                            } else if (ii.imageKey.startsWith("http")) {
                                writeImageRecord(out, ii.displayMode, ii.imageKey, ii.imageName, ii.url, 0, null);
                            } else {
                                writeImageRecord(out, ii.displayMode, "", ii.imageName, ii.url, 0, null);
                            }
                            break;
                        case 4:
                            InputField inf = (InputField) item;
                            // The page mode, not anything on the item, decides whether the field
                            // record carries its second int.
                            writeFieldRecord(out, inf.displayMode, inf.paramName, inf.value, inf.alignment,
                                    inf.inputType, inf.minWidth, inf.minHeight, page.getMode());
                            break;
                        case 5:
                            SelectListItem si = (SelectListItem) item;
                            writeSelectRecord(out, si.displayMode, si.paramName, si.selectedIndex,
                                    si.items.length, si.items, si.itemEnabled);
                            break;
                        case 6:
                            SubmitItem sti = (SubmitItem) item;
                            writeFormRecord(out, sti.displayMode, sti.text, sti.url, sti.usePost,
                                    sti.fields.length, sti.fields);
                            break;
                        case 7:
                            HeadingItem hi = (HeadingItem) item;
                            writePropertyRecord(out, hi.title, hi.note);
                            break;
                        case 8:
                            InputItem breakItem = (InputItem) item;
                            // Marker type 4 carries its string value, and any other type carries
                            // the single marker byte.
                            if (breakItem.markerType != 4) {
                                writeBreakRecord(out, breakItem.markerType, breakItem.markerValue);
                            } else {
                                writeBreakTextRecord(out, breakItem.markerType, breakItem.value);
                            }
                            break;
                        case 9:
                            TextPage tp = (TextPage) item;
                            writeTextValueRecord(out, tp.recordKey, tp.text);
                            break;
                        case 18:
                            DataItem di = (DataItem) item;
                            writeBlobRecord(out, di.displayMode, di.text, di.url, di.data);
                            break;
                    }
                }
                // These bytes come after the records, so encodedSize does not count them; the +5
                // above covers them.
                out.writeByte(0);
                out.writeByte(0);
                out.writeByte(0);
                out.writeByte(0);
                out.writeByte(0);
            }
        } catch (Exception e) {
            // An exception from the header writes, encodedSize or the loop ends encoding; the
            // partial buffer is discarded and the caller gets null.
            e.printStackTrace();
            return null;
        }
        return baos.toByteArray();
    }

    /**
     * Measures the record bytes by encoding every item into a throwaway buffer, with the same
     * writers and arguments as encodePageData. Its switch must change together with that one, or
     * the length prefix no longer matches the body. A writer that swallows an exception cuts its
     * record short at the same point in both passes. Exceptions not caught by a writer propagate
     * from here, so encodePageData returns null.
     */
    private static int encodedSize(ItemList items, byte mode) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.get(i);
            switch (item.itemType) {
                case 1:
                    TextBlock tb = (TextBlock) item;
                    writeTextRecord(out, tb.displayMode, false, tb.text);
                    break;
                case 2:
                    LinkItem li = (LinkItem) item;
                    writeLinkRecord(out, li.displayMode, li.text, li.url);
                    break;
                case 3:
                    ImageItem ii = (ImageItem) item;
                    if (ii.imageKey.startsWith("local")) {
                        writeImageRecord(out, ii.displayMode, ii.imageKey, ii.imageName, ii.url, 0, null);
                    } else if (ii.imageKey.startsWith("http")) {
                        writeImageRecord(out, ii.displayMode, ii.imageKey, ii.imageName, ii.url, 0, null);
                    } else {
                        writeImageRecord(out, ii.displayMode, "", ii.imageName, ii.url, 0, null);
                    }
                    break;
                case 4:
                    InputField inf = (InputField) item;
                    writeFieldRecord(out, inf.displayMode, inf.paramName, inf.value, inf.alignment,
                            inf.inputType, inf.minWidth, inf.minHeight, mode);
                    break;
                case 5:
                    SelectListItem si = (SelectListItem) item;
                    writeSelectRecord(out, si.displayMode, si.paramName, si.selectedIndex,
                            si.items.length, si.items, si.itemEnabled);
                    break;
                case 6:
                    SubmitItem sti = (SubmitItem) item;
                    writeFormRecord(out, sti.displayMode, sti.text, sti.url, sti.usePost,
                            sti.fields.length, sti.fields);
                    break;
                case 7:
                    HeadingItem hi = (HeadingItem) item;
                    writePropertyRecord(out, hi.title, hi.note);
                    break;
                case 8:
                    InputItem breakItem = (InputItem) item;
                    if (breakItem.markerType != 4) {
                        writeBreakRecord(out, breakItem.markerType, breakItem.markerValue);
                    } else {
                        writeBreakTextRecord(out, breakItem.markerType, breakItem.value);
                    }
                    break;
                case 9:
                    TextPage tp = (TextPage) item;
                    writeTextValueRecord(out, tp.recordKey, tp.text);
                    break;
                case 18:
                    DataItem di = (DataItem) item;
                    writeBlobRecord(out, di.displayMode, di.text, di.url, di.data);
                    break;
            }
        }
        // Only the size is kept; the bytes are thrown away and produced again by the second pass.
        return baos.toByteArray().length;
    }

    /**
     * Writes tag 1, the text, then the display mode. An exception, such as a null text or a text
     * over writeUTF's 65535 bytes, reaches encode, which then returns null.
     */
    private static void writeTextRecord(DataOutputStream out, byte displayMode, boolean flag, String text) throws IOException {
        out.writeByte(1);
        out.writeUTF(text);
        out.writeByte(displayMode);
    }

    /**
     * The zero byte after the tag is fixed. A null key is written as an empty string; the value is
     * not substituted, and a value over writeUTF's 65535 bytes reaches encode.
     */
    private static void writeTextValueRecord(DataOutputStream out, String key, String value) throws IOException {
        out.writeByte(9);
        out.writeByte(0);
        if (key != null) {
            out.writeUTF(key);
        } else {
            out.writeUTF("");
        }
        out.writeUTF(value);
    }

    /**
     * Writes tag 2, text, url, then display mode. Only IOException is caught here, so a null text
     * or url, which makes writeUTF throw NullPointerException, propagates out of encodedSize and
     * encodePageData returns null.
     */
    private static void writeLinkRecord(DataOutputStream out, byte displayMode, String text, String url) {
        try {
            out.writeByte(2);
            out.writeUTF(text);
            out.writeUTF(url);
            out.writeByte(displayMode);
        } catch (IOException e) {
        }
    }

    /**
     * Writes tag 3, key, name, url and display mode, and puts an int 0 right after an empty key.
     * Exceptions are swallowed, so a null name or url ends the record early in both passes while
     * encoding continues with the next item.
     */
    private static void writeImageRecord(DataOutputStream out, byte displayMode, String imageKey,
                                  String imageName, String url, int width, byte[] imageData) {
        try {
            out.writeByte(3);
            out.writeUTF(imageKey);
            if (imageKey.equals("")) {
                out.writeInt(0);
            }
            out.writeUTF(imageName);
            out.writeUTF(url);
            out.writeByte(displayMode);
        } catch (Exception e) {
        }
    }

    /**
     * Wire order differs from parameter order: the input type byte comes before alignment, and the
     * display mode sits between the two ints. The second int is present only in mode 22.
     */
    private static void writeFieldRecord(DataOutputStream out, byte displayMode, String tip,
                                        String value, byte alignment, byte inputType,
                                        int minWidth, int minHeight, byte mode) {
        // Exceptions are dropped here, so a null tip or value ends the record early in both passes
        // without reaching encodePageData.
        try {
            out.writeByte(4);
            out.writeUTF(tip);
            out.writeUTF(value);
            out.writeByte(inputType);
            out.writeByte(alignment);
            out.writeInt(minWidth);
            out.writeByte(displayMode);
            if (22 == mode) {
                out.writeInt(minHeight);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes count rows after the display mode, each row two strings and a flag. options and
     * enabled need at least count entries, and each row needs at least two columns.
     */
    private static void writeSelectRecord(DataOutputStream out, byte displayMode, String paramName,
                               int selectedIndex, int count, String[][] options,
                               boolean[] enabled) {
        try {
            out.writeByte(5);
            out.writeUTF(paramName);
            out.writeInt(selectedIndex);
            out.writeInt(count);
            out.writeByte(displayMode);
            // Example: with count 2, two rows of options[i][0], options[i][1] and enabled[i]
            // follow the display mode. An index past either array's bounds throws, is swallowed,
            // and the record stops at that point.
            for (int i = 0; i < count; i++) {
                out.writeUTF(options[i][0]);
                out.writeUTF(options[i][1]);
                out.writeBoolean(enabled[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes tag 6, text, url, the usePost byte and count, then count name and value pairs from
     * columns 0 and 1 of fields. The display mode comes last, after the pairs, unlike the select
     * record, which writes it before its rows.
     */
    private static void writeFormRecord(DataOutputStream out, byte displayMode, String text,
                              String url, byte usePost, int count, String[][] fields) {
        try {
            out.writeByte(6);
            out.writeUTF(text);
            out.writeUTF(url);
            out.writeByte(usePost);
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF(fields[i][0]);
                out.writeUTF(fields[i][1]);
            }
            out.writeByte(displayMode);
        } catch (Exception e) {
        }
    }

    /**
     * Tag 7 carries only title and note, with no display mode byte.
     */
    private static void writePropertyRecord(DataOutputStream out, String title, String note) {
        try {
            out.writeByte(7);
            out.writeUTF(title);
            out.writeUTF(note);
        } catch (Exception e) {
        }
    }

    /**
     * Writes tag 8, the marker type and one value byte. writeBreakTextRecord uses the same tag and
     * type but follows with a string, and encodePageData writes that form exactly when the type is
     * 4.
     */
    private static void writeBreakRecord(DataOutputStream out, byte type, byte markerValue) {
        try {
            out.writeByte(8);
            out.writeByte(type);
            out.writeByte(markerValue);
        } catch (Exception e) {
        }
    }

    private static void writeBreakTextRecord(DataOutputStream out, byte type, String value) {
        try {
            out.writeByte(8);
            out.writeByte(type);
            out.writeUTF(value);
        } catch (Exception e) {
        }
    }

    /**
     * Writes a 16 byte and an int 0 ahead of tag 18, then text, url, display mode, and the data
     * behind its length. A null data array throws after the earlier fields are already written;
     * the trace is printed and encoding continues with the next item.
     */
    private static void writeBlobRecord(DataOutputStream out, byte displayMode, String text, String url, byte[] data) {
        try {
            out.writeByte(16);
            out.writeInt(0);
            out.writeByte(18);
            out.writeUTF(text);
            out.writeUTF(url);
            out.writeByte(displayMode);
            out.writeInt(data.length);
            out.write(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
