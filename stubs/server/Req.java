/*
 * Stand-in server part (see StubServer): one request as the stand-in sees it. Requests come
 * through the proxy with absolute URLs, or directly with a path and a Host header; the query
 * and the POST body (which the client starts with '&' or '?') are merged, the query winning.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {
    final String method;
    final String path;
    /** host[:port] the client asked for */
    final String authority;
    /** "http://" + authority */
    final String base;
    /** the requested URL as the client built it, cut at "&proID=" (the client's page key) */
    final String nodeKey;
    final Map<String, String> params = new LinkedHashMap<String, String>();
    final String cookie;

    Req(String method, String path, String authority, String rawQuery, byte[] body, String cookie) {
        this.method = method;
        this.path = path == null ? "" : path;
        this.authority = authority;
        this.base = "http://" + authority;
        this.cookie = cookie;
        parse(rawQuery);
        if (body != null && body.length > 0) {
            parse(new String(body, java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        this.nodeKey = pageKey(base + this.path + (rawQuery == null ? "" : "?" + rawQuery));
    }

    static Req of(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String authority = uri.getRawAuthority();
        if (authority == null) {
            authority = ex.getRequestHeaders().getFirst("Host");
        }
        if (authority == null) {
            authority = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        return new Req(ex.getRequestMethod(), uri.getRawPath(), authority, uri.getRawQuery(),
                readAll(ex.getRequestBody()), ex.getRequestHeaders().getFirst("Cookie"));
    }

    /** Cuts what the client appends to /book URLs ("&proID=..." on) and a trailing cm= it adds. */
    static String pageKey(String url) {
        int i = url.indexOf("&proID=");
        if (i >= 0) {
            url = url.substring(0, i);
        }
        int q = url.indexOf('?');
        int cm = Math.max(url.lastIndexOf("&cm="), url.lastIndexOf("?cm="));
        if (cm > 0 && cm >= q && url.indexOf('&', cm + 1) < 0) {
            url = url.substring(0, cm);
        }
        return url;
    }

    private void parse(String s) {
        if (s == null) {
            return;
        }
        String[] parts = s.split("[&?]");
        for (String part : parts) {
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq));
            String v = eq < 0 ? "" : decode(part.substring(eq + 1));
            if (!params.containsKey(k)) {
                params.put(k, v);
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    String get(String k) {
        String v = params.get(k);
        return v == null || v.equals("null") ? "" : v.trim();
    }

    int getInt(String k, int def) {
        try {
            return Integer.parseInt(get(k));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    boolean has(String k) {
        return get(k).length() > 0;
    }

    /** Value of a cookie, or "" */
    String cookie(String name) {
        if (cookie == null) {
            return "";
        }
        int i = cookie.indexOf(name + "=");
        if (i < 0) {
            return "";
        }
        String v = cookie.substring(i + name.length() + 1);
        int end = v.indexOf(';');
        return (end < 0 ? v : v.substring(0, end)).trim();
    }

    public String toString() {
        return method + " " + nodeKey;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
