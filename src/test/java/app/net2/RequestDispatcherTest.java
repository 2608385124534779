package app.net2;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.dialog.ServerUrls;
import app.reader2.SubmitItem;
import app.store.CookieStore;
import app.store.UrlUtil;
import app.util.ServerList;

import midlet.EmulatorHarness;

/**
 * The reader's requests go out one at a time through a local server used as HTTP proxy.
 */
public class RequestDispatcherTest {

    /**
     * One line per request the server sees, made of method, URI, body and Cookie header, in
     * arrival order and filled on the server's threads.
     */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
    /**
     * The URL of each request the listener was told succeeded.
     */
    private final BlockingQueue<String> answered = new LinkedBlockingQueue<String>();
    private HttpServer server;

    /** what ReaderScreen does with a reply or a failure */
    private final RetryHandler retry = new RetryHandler();
    private final RequestListener screen = new RequestListener() {
        public void onResponse(ConnectionThread connection) {
            retry.resetRetry();
            // Type 14 is the entrance request, whose body is the service list holding the book
            // hosts.
            if (connection.request.type == 14) {
                ServerList.getInstance().loadServiceList(connection.inputStream);
            }
            answered.add(connection.request.getUrl());
        }

        public void onError(ConnectionThread connection, int code) {
            // The current request is finished and the next one sent before RetryHandler gets the
            // failed request and its code.
            RequestDispatcher.finishCurrent();
            RequestDispatcher.sendNext();
            retry.handleError(connection.request, code);
        }
    };

    /**
     * Undoes the global state the test changes: the proxy properties, the book host, which goes
     * back to reader.example:80, and the cookies.
     */
    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        ServerUrls.getInstance().setBookHost("reader.example:80");
        CookieStore.cookies = "";
    }

    @Test
    public void getAndPostReachTheServerWithTheCookieAndAFailingBookHostGivesWayToTheNextOne() throws Exception {
        EmulatorHarness.useEmulatorParts();
        // Port 0 lets the system choose a free port, which is read back when the proxy port is
        // set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The whole body is read so that the POST content can be put in the logged line.
                for (int b; (b = in.read()) != -1;) {
                    body.write(b);
                }
                String uri = exchange.getRequestURI().toString();
                seen.add(exchange.getRequestMethod() + " " + uri + " [" + body + "] "
                        + exchange.getRequestHeaders().getFirst("Cookie"));
                byte[] reply = { 2 };
                if (uri.indexOf("/serverinfo/entrance") != -1) {
                    exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
                    reply = serviceList();
                } else if (uri.startsWith("http://reader.example")) {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                    return;
                }
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        // java.net reads these properties, so plain HTTP connections go through the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // These statics feed the POST body that UrlUtil.buildPostBody builds, seen below as
        // &k=sea&st=1.
        SubmitItem.keyword = "sea";
        SubmitItem.stateParam = "1";
        String search = ServerUrls.getInstance().getSearchResultUrl();
        RequestDispatcher dispatcher = new RequestDispatcher();
        dispatcher.enqueue(new Request(ServerUrls.getInstance().getEntranceUrl(), null, 3, screen, (byte) 14));
        dispatcher.enqueue(new Request(search, UrlUtil.buildPostBody(), 3, screen, (byte) 1));

        // The first request carries no cookie yet, and the POSTs that follow carry the one the
        // entrance reply set.
        assertEquals("GET http://203.0.113.1:8080/serverinfo/entrance?pid=1 [] null", next());
        String post = "POST " + search + " [&k=sea&st=1] JSESSIONID=s1";
        // three tries on the first book host, then the next one of the list the entrance reply gave
        assertEquals(post, next());
        assertEquals(post, next());
        assertEquals(post, next());
        // The fourth try goes to the second book host of the service list, and the session cookie
        // is still sent.
        assertEquals(post.replace("reader.example:80", "203.0.113.9:80"), next());
        assertEquals(ServerUrls.getInstance().getEntranceUrl(), answered.poll(10, TimeUnit.SECONDS));
        assertEquals("http://203.0.113.9:80/book30/Auto?na=search_result&isyc=1&pn=1&ps=10",
                answered.poll(10, TimeUnit.SECONDS));
        // The switch of book host stays in ServerUrls after the request.
        assertEquals("http://203.0.113.9:80/", ServerUrls.getInstance().getBookHostBase());
    }

    private String next() throws InterruptedException {
        return seen.poll(10, TimeUnit.SECONDS);
    }

    /** entrance hosts and book hosts, as ServerList reads them */
    private static byte[] serviceList() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeInt(1);
        out.writeInt(2);
        out.writeUTF("203.0.113.1:8080");
        out.writeUTF("203.0.113.2:8080");
        out.writeInt(2);
        out.writeInt(2);
        out.writeUTF("reader.example:80");
        out.writeUTF("203.0.113.9:80");
        return bytes.toByteArray();
    }
}
