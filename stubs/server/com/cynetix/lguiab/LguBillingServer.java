// Stand-in for the LG U+ in-app billing server: plain JDK HTTP on 127.0.0.1, started in-process by tests.
// It reads the <request type=".."> XML that com.cynetix.lguiab.xml.XmlBuilder writes and answers the
// <response> XML that com.cynetix.lguiab.manager.net.ServerClient reads. It answers UNPAID by default
// (purchases refused, nothing bought); only a test's own setPaid(true) makes it answer paid.
package com.cynetix.lguiab;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class LguBillingServer {
    private final HttpServer server;
    private final Map<String, String[]> products = new ConcurrentHashMap<>();
    /** Every request received, as element name -> text (plus "type"). */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private volatile boolean paid = false;
    private int aids = 0;

    public LguBillingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the system property lguiab.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addProduct(String productId, String description, String price) {
        products.put(productId, new String[] {description, price});
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new ConcurrentHashMap<>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement();
            request.put("type", root.getAttribute("type"));
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                request.put(n.getNodeName(), n.getTextContent());
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        requests.add(request);
        byte[] body = answer(request).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(Map<String, String> request) {
        String type = request.get("type");
        String id = type.equals("USE_ITEM") ? request.get("itemId") : request.get("productId");
        if (type.equals("AUTH_ALL")) {
            if (!paid) {
                return status(9, "No purchased items", "");
            }
            StringBuilder items = new StringBuilder("<itemCount>" + products.size() + "</itemCount>");
            for (String productId : products.keySet()) {
                items.append(product(productId));
            }
            return status(0, "OK", items.toString());
        }
        if (!products.containsKey(id)) {
            return status(3, "Unknown product " + id, "");
        }
        switch (type) {
            case "BUY_CHECK":
                return status(0, "OK", product(id));
            case "PRODUCT_INFO":
                return paid ? status(0, "OK", product(id)) : status(9, "Not purchased", "");
            case "USE_ITEM":
                return paid ? status(0, "OK", "") : status(10, "No item to use", "");
            case "BUY_CONFIRM":
                return paid ? status(0, "Purchase complete", "") : status(5, "Payment not completed", "");
            case "FEE_CHARGING":
                return paid ? status(0, "OK", "<aid>AID" + (++aids) + "</aid>") : status(5, "Payment not completed", "");
            default:
                return status(99, "Unknown request " + type, "");
        }
    }

    private String product(String productId) {
        String[] p = products.get(productId);
        return "<product><itemId>" + esc(productId) + "</itemId><itemDesc>" + esc(p[0]) + "</itemDesc><itemPrice>"
                + esc(p[1]) + "</itemPrice><status>" + (paid ? "Y" : "N") + "</status></product>";
    }

    private static String status(int code, String message, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><statusCode>" + code + "</statusCode><subCode>0</subCode><message>"
                + esc(message) + "</message>" + body + "</response>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
