package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui3.DataDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in server's rules, asked through it as an HTTP proxy the way the reader asks. */
public class StubServerTest {
    private StubServer server;

    @Before
    public void start() throws IOException {
        server = new StubServer(0, new File("stubs/server/data"));
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private DataInputStream post(String query, String body) throws IOException {
        URL url = new URL("http://reader.example:80/book30/Auto?" + query + "&proID=140&cs=8&vps=t1&ref=&if=0&fm=shw");
        HttpURLConnection c = (HttpURLConnection) url.openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort())));
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("&pver=3&softid=14&ps=10&down=1" + body).getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return new DataInputStream(new java.io.ByteArrayInputStream(b.toByteArray()));
    }

    /** Reads a one-page reply 1; returns "text:…", "link:caption>url" and "page:…" entries. */
    private static List<String> page(DataInputStream in) throws IOException {
        assertEquals(1, in.readByte());
        in.readInt();
        assertEquals(1, in.readByte());
        in.readByte();
        in.readByte();
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readByte();
        in.readInt();
        List<String> items = new ArrayList<String>();
        for (int tag; (tag = in.readByte()) != 0; ) {
            if (tag == 1) {
                items.add("text:" + in.readUTF());
                in.readByte();
            } else if (tag == 2) {
                items.add("link:" + in.readUTF() + ">" + in.readUTF());
                in.readByte();
            } else if (tag == 7) {
                in.readUTF();
                in.readUTF();
            } else if (tag == 8) {
                in.readByte();
                in.readByte();
            } else if (tag == 9) {
                byte enc = in.readByte();
                in.readUTF();
                if (enc == 1) {
                    in.readInt();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    items.add("page:" + new String(DataDecoder.decode(data), "UTF-8"));
                } else {
                    items.add("page:" + in.readUTF());
                }
            } else {
                throw new IOException("tag " + tag);
            }
        }
        assertEquals(0, in.readInt());
        return items;
    }

    private static int count(List<String> items, String prefix) {
        int n = 0;
        for (String s : items) {
            if (s.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void chapterIsPagedByLsAndMn() throws IOException {
        // chapter 1 of book 1001 has 7 paragraphs
        List<String> first = page(post("na=Book_Page&bookid=1001&p=1&lS=0&Mn=5", "&useTime=0&gzip=1"));
        assertEquals(5, count(first, "page:"));
        assertTrue(first.contains("page:" + server.catalog.book("1001").chapter(1).paragraphs.get(0)));
        assertTrue(first.contains("link:下一页>http://reader.example:80/book30/Auto?funid=4&bookid=1001&p=1&lS=5&Mn=5"));

        List<String> second = page(post("funid=4&bookid=1001&p=1&lS=5&Mn=5", ""));
        assertEquals(2, count(second, "page:"));
        assertEquals(0, count(second, "link:下一页"));
        assertEquals(2, count(second, "link:下一章>http://reader.example:80/book30/Auto?na=Book_Page&bookid=1001&p=2&lS=0&Mn=5"));
    }

    @Test
    public void bookshelfBelongsToItsUser() throws IOException {
        String a = "&ggnum=" + server.state.register("pw11").number + "&sid=";
        String b = "&ggnum=" + server.state.register("pw22").number + "&sid=";
        DataInputStream added = post("funid=5&na=Bag_Page&ac=1&pn=1&bookid=1003", a);
        assertEquals(2, added.readByte());
        assertTrue(added.readUTF().indexOf("共有1本") > 0);

        assertEquals(1, count(page(post("na=Bag_Page", a)), "link:《青石巷的猫》"));
        assertEquals(0, count(page(post("na=Bag_Page", b)), "link:《"));

        post("na=Bag_Page&ac=2&bookid=1003", a);
        assertEquals(0, count(page(post("na=Bag_Page", a)), "link:《"));
    }
}
