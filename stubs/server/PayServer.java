/*
 * Stand-in for the payment platform the script page engine (app.ui App, app.net.PageLoader) talks
 * to, which cannot be had here: /PayServer/... under the engine's base URL. It serves the decks in
 * data/pay/ (written for this project) filled in from what the engine posts (service XML with
 * <param name value [safe]>), keeps the orders in memory, and never confirms a payment: every order
 * stays unpaid. safe="true" values use the engine's encoding (AttributeUtil.encrypt: UTF-8 bytes
 * XOR the key, as hex). Every reply carries the engine's marker "3G.CN.APPLY".
 *   index            first deck (the engine's local deck goes there); its history card lists the orders
 *   order            go: records an unpaid order, answers a result deck
 *   query            post: answers <params> status/fee/account of the latest order of the phone
 *   echo             remotepost: answers "received n bytes[text]"
 *   getStateServlet  the engine's error reports, logged
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayServer implements HttpHandler {

    static final String SECRET_KEY = "PaySecret";
    static final String SMS_NUMBER = "10658000";
    static final String SERVICE_TEL = "95000";

    private static final Pattern PARAM = Pattern.compile(
            "<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"(\\s+safe=\"true\")?");
    private static final Pattern ERROR = Pattern.compile("<error>(.*?)</error>.*?<!\\[CDATA\\[(.*?)\\]\\]>",
            Pattern.DOTALL);

    /** one recorded order */
    static final class Order {
        final int id;
        final String phone;
        final String product;

        Order(int id, String phone, String product) {
            this.id = id;
            this.phone = phone;
            this.product = product;
        }
    }

    private final List<Order> orders = new ArrayList<Order>();
    /** the error reports received, "code; note | card" */
    final List<String> errorReports = new ArrayList<String>();

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = readAll(ex.getRequestBody());
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, String> params = params(text);
        System.out.println("PayServer: " + ex.getRequestMethod() + " " + path + " " + params);
        String reply;
        String type = "text/xml; charset=utf-8";
        if (name.equals("index")) {
            reply = index();
        } else if (name.equals("order")) {
            reply = order(params);
        } else if (name.equals("query")) {
            reply = query(params);
        } else if (name.equals("echo")) {
            reply = "received " + body.length + " bytes[" + text + "]";
            type = "text/plain; charset=utf-8";
        } else if (name.equals("getStateServlet")) {
            Matcher m = ERROR.matcher(text);
            String report = m.find() ? unescape(m.group(1)) + " | " + m.group(2) : text;
            synchronized (errorReports) {
                errorReports.add(report);
            }
            System.out.println("PayServer: error report: " + report);
            reply = "<!-- 3G.CN.APPLY --><service version=\"1.1\" status=\"OK\"/>";
        } else {
            byte[] b = "not found".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, b.length);
            ex.getResponseBody().write(b);
            ex.getResponseBody().close();
            return;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private String index() throws IOException {
        Map<String, String> v = new LinkedHashMap<String, String>();
        v.put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        StringBuilder history = new StringBuilder();
        synchronized (orders) {
            v.put("orders", String.valueOf(orders.size()));
            for (Order o : orders) {
                String[] p = product(o.product);
                history.append("订单").append(o.id).append(' ').append(escape(o.phone)).append(' ')
                        .append(escape(p == null ? o.product : p[1] + ' ' + p[2] + "元")).append(" 未支付<br/>\n");
            }
        }
        v.put("history", history.length() == 0 ? "暂无订单<br/>" : history.toString());
        StringBuilder options = new StringBuilder();
        for (String[] p : products()) {
            options.append("<option value=\"").append(escape(p[0])).append("\">").append(escape(p[1])).append(' ')
                    .append(escape(p[2])).append("元</option>\n");
        }
        v.put("products", options.toString());
        v.put("smsto", SMS_NUMBER);
        v.put("tel", SERVICE_TEL);
        return fill("index.xml", v, false);
    }

    private String order(Map<String, String> params) throws IOException {
        String phone = value(params, "phone");
        String product = value(params, "product");
        String[] p = product(product);
        Order o;
        synchronized (orders) {
            o = new Order(1000 + orders.size() + 1, phone, product);
            orders.add(o);
        }
        String pwd = value(params, "pwd");
        Map<String, String> v = new LinkedHashMap<String, String>();
        v.put("orderId", String.valueOf(o.id));
        v.put("phone", phone);
        v.put("product", p == null ? product : p[1]);
        v.put("fee", p == null ? "0" : p[2]);
        v.put("pwd", pwd.length() == 0 ? "未填写" : "已收到(" + pwd.length() + "位)");
        v.put("status", "未支付");
        return fill("order.xml", v, true);
    }

    private String query(Map<String, String> params) throws IOException {
        String phone = value(params, "phone");
        String product = value(params, "product");
        Order last = null;
        synchronized (orders) {
            for (Order o : orders) {
                if (o.phone.equals(phone) && o.product.equals(product)) {
                    last = o;
                }
            }
        }
        String[] p = product(product);
        Map<String, String> v = new LinkedHashMap<String, String>();
        v.put("status", "POST");
        v.put("state", last == null ? "未订购" : "订单" + last.id + "未支付");
        v.put("fee", p == null ? "0" : p[2]);
        String account = phone.length() > 7 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
        v.put("account", encrypt(SECRET_KEY, account));
        return fill("query.xml", v, true);
    }

    /** the posted params; safe ones decrypted */
    static Map<String, String> params(String serviceXml) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        Matcher matcher = PARAM.matcher(serviceXml);
        while (matcher.find()) {
            String value = unescape(matcher.group(2));
            if (matcher.group(3) != null) {
                value = decrypt(SECRET_KEY, value);
            }
            m.put(unescape(matcher.group(1)), value);
        }
        return m;
    }

    private static String value(Map<String, String> params, String name) {
        String v = params.get(name);
        return v == null || v.equals("null") ? "" : v;
    }

    private List<String[]> products() throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dir(), "products.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0) {
                list.add(line.trim().split("\\|"));
            }
        }
        return list;
    }

    private String[] product(String id) throws IOException {
        for (String[] p : products()) {
            if (p[0].equals(id)) {
                return p;
            }
        }
        return null;
    }

    private static File dir() throws IOException {
        return new File(StubServer.dataDir(), "pay");
    }

    /** the deck with ${name} filled in (values XML-escaped) */
    private static String fill(String deck, Map<String, String> values, boolean escape) throws IOException {
        String s = new String(Files.readAllBytes(new File(dir(), deck).toPath()), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> e : values.entrySet()) {
            s = s.replace("${" + e.getKey() + "}", escape ? escape(e.getValue()) : e.getValue());
        }
        return s;
    }

    // safe="true" values: the UTF-8 bytes XOR the UTF-8 bytes of the key (repeated), as uppercase hex
    static String encrypt(String key, String value) {
        byte[] d = xor(key, value.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    static String decrypt(String key, String hex) {
        byte[] d = new byte[hex.length() / 2];
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(xor(key, d), StandardCharsets.UTF_8);
    }

    private static byte[] xor(String key, byte[] data) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= k[i % k.length];
        }
        return data;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
