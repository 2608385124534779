/*
 * Stand-in for the reader's servers (entrance, page index, book store, partner WML pages),
 * which cannot be had here. Run: java -cp target/classes server.StubServer <port>
 * and start the emulator JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>:
 * requests then arrive as proxy requests with absolute URLs; they are routed by path and query,
 * whatever host they name. Every reply is computed from the catalogue in data/ and the request.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

    static final String SESSION_COOKIE = "GGSID";

    /** A reply: body, content type and extra headers. */
    static final class Reply {
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(byte[] body, String type) {
            this.body = body;
            this.type = type;
        }

        static Reply binary(byte[] body) {
            return new Reply(body, "application/octet-stream");
        }
    }

    private final HttpServer http;
    /** path prefix -> handler of other stand-in parts (checked before the own routes) */
    private final Map<String, HttpHandler> parts = new LinkedHashMap<String, HttpHandler>();
    final Catalog catalog;
    final State state = new State();
    final BookStore store;
    final PartnerPages partner;

    public StubServer(int port, File dataDir) throws IOException {
        catalog = new Catalog(dataDir);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                dispatch(ex);
            }
        });
        store = new BookStore(this);
        partner = new PartnerPages(this);
        registerParts();
    }

    /** Other stand-in parts register here, one line each. */
    private void registerParts() {
        register("/PayServer", new PayServer());
    }

    public void register(String pathPrefix, HttpHandler handler) {
        parts.put(pathPrefix, handler);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** host:port the stand-in names for itself (entrance list) */
    String self() {
        return "127.0.0.1:" + getPort();
    }

    void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            for (Map.Entry<String, HttpHandler> e : parts.entrySet()) {
                if (path != null && path.startsWith(e.getKey())) {
                    e.getValue().handle(ex);
                    return;
                }
            }
            Req r = Req.of(ex);
            Reply reply = route(r);
            log(r, reply);
            if (reply == null) {
                send(ex, 404, new Reply("not found".getBytes("UTF-8"), "text/plain"));
            } else {
                send(ex, 200, reply);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, new Reply(String.valueOf(e).getBytes("UTF-8"), "text/plain"));
        } finally {
            ex.close();
        }
    }

    Reply route(Req r) throws IOException {
        String p = r.path;
        if (p.endsWith("/serverinfo/entrance")) {
            return Reply.binary(entrance(r));
        }
        if (p.endsWith("/getyd.jsp")) {
            return Reply.binary(partner.pageIndex(r));
        }
        if (p.endsWith("/book30/Auto")) {
            return store.handle(r);
        }
        if (p.endsWith("VacodeJPG.aspx")) {
            return new Reply(Captcha.png(state.newCode(r.get("vps"))), "image/png");
        }
        if (p.endsWith("/readbook.jsp") || p.endsWith("/viewbook.jsp") || p.endsWith("/doSearch.jsp")) {
            return partner.handle(r);
        }
        return null;
    }

    /**
     * Service list (reply to type 14, app.util.ServerList): int groups; per group int kind
     * (1 entrance, 2 book, 3 alternative book, 4 page index), int n, n host[:port] strings.
     * Every group names this server.
     */
    byte[] entrance(Req r) {
        PageOut o = new PageOut();
        o.writeInt(4);
        for (int kind = 1; kind <= 4; kind++) {
            o.writeInt(kind);
            o.writeInt(1);
            o.utf(self());
        }
        return o.bytes();
    }

    private static void send(HttpExchange ex, int code, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(code, reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static void log(Req r, Reply reply) {
        Map<String, String> shown = new LinkedHashMap<String, String>(r.params);
        for (Map.Entry<String, String> e : shown.entrySet()) {
            if (e.getKey().toLowerCase().contains("pw")) {
                e.setValue("***");
            }
        }
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + r.method + " "
                + r.nodeKey + (shown.isEmpty() ? "" : " " + shown) + " -> "
                + (reply == null ? "404" : reply.body.length + " bytes"));
    }

    /** data/ next to this class' source (stubs/server/data), or -Dstub.data=<dir> */
    static File dataDir() throws IOException {
        String prop = System.getProperty("stub.data");
        if (prop != null) {
            return new File(prop);
        }
        File cwd = new File("stubs/server/data");
        if (cwd.isDirectory()) {
            return cwd;
        }
        try {
            // target/classes/server/StubServer.class -> <project>/stubs/server/data
            File classes = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File project = classes.getParentFile().getParentFile();
            File d = new File(project, "stubs/server/data");
            if (d.isDirectory()) {
                return d;
            }
        } catch (URISyntaxException e) {
            // fall through
        }
        throw new IOException("data directory not found; start from the project root or set -Dstub.data");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        System.setProperty("java.awt.headless", "true");
        StubServer s = new StubServer(port, dataDir());
        s.start();
        System.out.println("stand-in server on " + s.self() + ", " + s.catalog.books.size() + " books");
    }
}
