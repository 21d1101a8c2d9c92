// Stand-in for the SDK's ad server, for tests and local runs: answers from adserver/ads.json on 127.0.0.1.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers bid requests with the placements of the class-path resource adserver/ads.json, serves
 * the resources adserver/files/NAME, and records every bid request body and every other GET.
 */
public class StubAdServer {

    static final String HTML_OK = "<html><body>ok</body></html>";

    HttpServer server;
    String baseUrl;
    JSONObject data;
    final List<String> bidRequests = new ArrayList<String>();
    final List<String> hits = new ArrayList<String>();

    /**
     * Starts the server on 127.0.0.1; port 0 picks any free port. Every "${base}" in the data
     * file is replaced with getBaseUrl().
     */
    public StubAdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        byte[] bytes = readResource("adserver/ads.json");
        if (bytes == null) {
            throw new IOException("adserver/ads.json is not on the class path");
        }
        try {
            data = new JSONObject(new String(bytes, "UTF-8").replace("${base}", baseUrl));
        } catch (JSONException e) {
            throw new IOException("adserver/ads.json is not valid JSON", e);
        }

        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (JSONException e) {
                    // Thrown only before anything was sent, so the status can still go out.
                    send(exchange, 500, null, null);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAdUrl() {
        return baseUrl + "/ads";
    }

    /**
     * Returns a copy of the bid request bodies received so far, in order.
     */
    public List<String> getBidRequests() {
        synchronized (bidRequests) {
            return new ArrayList<String>(bidRequests);
        }
    }

    /**
     * Returns a copy of the path and query of every GET other than /files/ and /status/, in order.
     */
    public List<String> getHits() {
        synchronized (hits) {
            return new ArrayList<String>(hits);
        }
    }

    public void stop() {
        server.stop(0);
    }

    void route(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        byte[] body = readAll(exchange.getRequestBody());

        if ("POST".equals(method) && "/ads".equals(path)) {
            answerAds(exchange, new String(body, "UTF-8"));
        } else if (!"GET".equals(method)) {
            send(exchange, 405, null, null);
        } else if (path.startsWith("/files/")) {
            byte[] bytes = readResource("adserver/files/" + path.substring("/files/".length()));
            if (bytes == null) {
                send(exchange, 404, null, null);
            } else {
                send(exchange, 200, contentType(path), bytes);
            }
        } else if (path.startsWith("/status/")) {
            int code;
            try {
                code = Integer.parseInt(path.substring("/status/".length()));
            } catch (NumberFormatException e) {
                code = 400;
            }
            send(exchange, code, null, null);
        } else {
            String query = uri.getRawQuery();
            synchronized (hits) {
                hits.add(query == null ? path : path + "?" + query);
            }
            send(exchange, 200, "text/html; charset=utf-8", HTML_OK.getBytes("UTF-8"));
        }
    }

    /**
     * Answers the first placement.slots ads of the named placement with its layout page and the
     * config; an unknown placement gets no ads and no layout.
     */
    void answerAds(HttpExchange exchange, String body) throws IOException, JSONException {
        synchronized (bidRequests) {
            bidRequests.add(body);
        }

        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            send(exchange, 400, null, null);
            return;
        }

        JSONObject placement = request.optJSONObject("placement");
        String name = placement == null ? null : placement.optString("name", null);
        int slots = placement == null ? 0 : placement.optInt("slots");
        JSONObject entry = name == null ? null
                : data.getJSONObject("placements").optJSONObject(name);

        JSONObject response = new JSONObject();
        JSONArray ads = new JSONArray();
        if (entry != null) {
            JSONArray all = entry.getJSONArray("ads");
            for (int i = 0, size = Math.min(slots, all.length()); i < size; i++) {
                ads.put(all.get(i));
            }
            response.put("layout", entry.get("layout"));
        }
        response.put("ads", ads);
        response.put("config", data.get("config"));

        send(exchange, 200, "application/json; charset=utf-8",
             response.toString().getBytes("UTF-8"));
    }

    /**
     * Sends the status with the exact body length (none for a null or empty body) and closes the
     * body.
     */
    static void send(HttpExchange exchange, int code, String contentType, byte[] body)
            throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(code, empty ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (!empty) {
            out.write(body);
        }
        out.close();
    }

    static String contentType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (path.endsWith(".gif")) {
            return "image/gif";
        } else if (path.endsWith(".mp4")) {
            return "video/mp4";
        } else if (path.endsWith(".json")) {
            return "application/json";
        }
        return "application/octet-stream";
    }

    /**
     * Returns the bytes of a class-path resource, or null when there is none.
     */
    static byte[] readResource(String name) throws IOException {
        InputStream in = StubAdServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Starts the server on args[0] (default 8089), prints the ad URL and waits until the process
     * is ended.
     */
    public static void main(String[] args) throws Exception {
        StubAdServer server = new StubAdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(server.getAdUrl());
        Thread.currentThread().join();
    }
}
