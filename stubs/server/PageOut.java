/*
 * Stand-in server part (see StubServer): writes the reader's binary replies with a
 * DataOutputStream, in the layouts app.book.io.StreamLoader / ResponseHandler read:
 * a leading reply byte (1 page list, 2 message, 4 account blocks, 6 notice), page headers and
 * item records (tag byte, ..., tag 0).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

final class PageOut {
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(buf);

    byte[] bytes() {
        return buf.toByteArray();
    }

    int size() {
        return buf.size();
    }

    // ---- item records (ResponseHandler.readItems) ----

    PageOut text(String text) {
        return text(text, 1);
    }

    PageOut text(String text, int mode) {
        writeByte(1);
        utf(text);
        writeByte(mode);
        return this;
    }

    PageOut link(String text, String url) {
        writeByte(2);
        utf(text);
        utf(url);
        writeByte(1);
        return this;
    }

    /** tag 8, kind 1: line break */
    PageOut br() {
        writeByte(8);
        writeByte(1);
        writeByte(1);
        return this;
    }

    /** tag 7: heading entry (prev/next navigation of the page) */
    PageOut heading(String title, String url) {
        writeByte(7);
        utf(title);
        utf(url);
        return this;
    }

    /** tag 3 with an empty key: PNG bytes inline */
    PageOut image(byte[] png, String name, String url) {
        writeByte(3);
        utf("");
        try {
            out.writeInt(png.length);
            out.write(png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        utf(name);
        utf(url);
        writeByte(1);
        return this;
    }

    /** tag 4: input field; type 1 text, 2 password, 3 numeric */
    PageOut input(String name, String value, int type) {
        writeByte(4);
        utf(name);
        utf(value);
        writeByte(type);
        writeByte(1);
        writeInt(-1);
        writeByte(2);
        return this;
    }

    /** tag 5: select list of label/value pairs */
    PageOut select(String name, int selected, String[][] choices) {
        writeByte(5);
        utf(name);
        writeInt(selected);
        writeInt(choices.length);
        writeByte(1);
        for (String[] c : choices) {
            utf(c[0]);
            utf(c[1]);
            writeByte(0);
        }
        return this;
    }

    /** tag 6: form button; fields are name/value pairs, "$x" takes the value of field x */
    PageOut form(String text, String url, boolean post, String[][] fields) {
        writeByte(6);
        utf(text);
        utf(url);
        writeByte(post ? 1 : 2);
        writeInt(fields.length);
        for (String[] f : fields) {
            utf(f[0]);
            utf(f[1]);
        }
        writeByte(1);
        return this;
    }

    /** tag 9: chapter text; gzip = encoding 1 (app.ui3.DataDecoder inflates it) */
    PageOut textPage(String recordKey, String content, boolean gzip) {
        writeByte(9);
        writeByte(gzip ? 1 : 0);
        utf(recordKey);
        if (gzip) {
            byte[] raw = content.getBytes(StandardCharsets.UTF_8);
            byte[] packed = gzip(raw);
            writeInt(raw.length);
            writeInt(packed.length);
            try {
                out.write(packed);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            utf(content);
        }
        return this;
    }

    static byte[] gzip(byte[] raw) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            GZIPOutputStream z = new GZIPOutputStream(b);
            z.write(raw);
            z.close();
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- whole replies ----

    /**
     * Reply 1 with one page: int (unused, 1000 as RecordEncoder writes), page count 1, the page
     * header, int length of the body, the items, end tag 0 and an empty image section.
     */
    static byte[] page(String title, String baseUrl, String nodeKey, PageOut items) {
        PageOut p = new PageOut();
        p.writeByte(1);
        p.writeInt(1000);
        p.writeByte(1);
        // mode 1: a page of the reader's page tree, where back and forward find it
        p.writeByte(1);
        p.writeByte(0);
        p.utf(title);
        p.utf(baseUrl);
        p.utf(nodeKey);
        // page type 1: it stays in the reader's page cache for a while
        p.writeByte(1);
        p.writeInt(items.size() + 5);
        try {
            p.out.write(items.bytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        p.writeByte(0);
        p.writeInt(0);
        return p.bytes();
    }

    /** Reply 2: message text, button set (1..6), action URL */
    static byte[] message(String text, int buttons, String url) {
        PageOut p = new PageOut();
        p.writeByte(2);
        p.utf(text);
        p.writeByte(buttons);
        p.utf(url);
        return p.bytes();
    }

    void writeByte(int b) {
        try {
            out.writeByte(b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void writeInt(int v) {
        try {
            out.writeInt(v);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void utf(String s) {
        try {
            out.writeUTF(s == null ? "" : s);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void raw(byte[] b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
