package standin.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loopback stand-in for the app's own servers that can't be had here: the cloud functions
 * assetGetLocAndTyp (AssetLocAndTyp) and getFieldDependency (FieldDependency), and the legacy
 * push endpoint fcm/send (FcmSend). One HTTP server on 127.0.0.1, ephemeral port; every answer is
 * computed from the stand-in database. start() returns the base URL, "http://127.0.0.1:<port>/".
 */
public final class StandInServer {

    static final Gson GSON = new Gson();
    private static String baseUrl;

    private StandInServer() {
    }

    public static synchronized String start() throws IOException {
        if (baseUrl != null) return baseUrl;
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/assetGetLocAndTyp", new AssetLocAndTyp());
        server.createContext("/getFieldDependency", new FieldDependency());
        server.createContext("/fcm/send", new FcmSend());
        // Started from a daemon thread, so the server's own thread is a daemon too and never keeps
        // the process alive.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /** a=1&b=2 -> {a:1, b:2} */
    static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    static void answer(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] bytes = (json instanceof String ? (String) json : GSON.toJson(json)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The children of a database node (a map, or a list the database made of 0..n-1 keys) in key order. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        Map<String, Object> children = new LinkedHashMap<>();
        if (node instanceof List) {
            List<Object> list = (List<Object>) node;
            for (int i = 0; i < list.size(); i++) if (list.get(i) != null) children.put(String.valueOf(i), list.get(i));
        } else if (node instanceof Map) {
            List<String> keys = new ArrayList<>(((Map<String, Object>) node).keySet());
            keys.sort(KEY_ORDER);
            for (String key : keys) children.put(key, ((Map<String, Object>) node).get(key));
        }
        return children;
    }

    /** The database's key order: integer keys first by value, then the others as text. */
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            boolean ia = a.matches("-?\\d{1,18}"), ib = b.matches("-?\\d{1,18}");
            if (ia && ib) return Long.compare(Long.parseLong(a), Long.parseLong(b));
            return ia ? -1 : ib ? 1 : a.compareTo(b);
        }
    };
}
