package stubs.news;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the news articles API that the remote configuration names (sphUrl). It answers
 * POST {"pub", "articleRange": [first, last], "sections", "additionalInfo": {"emailId"}} with the
 * articles of that publication at the one-based positions first..last of what it holds (newest
 * first, in the order added), and needs the configured key in the x-api-key header. The e-mail
 * addresses that readers agreed to share (additionalInfo.emailId) are kept as its readers.
 */
public final class NewsServer {

    private final Gson gson = new Gson();
    private final String apiKey;
    private final Map<String, List<JsonObject>> articles = new HashMap<>();
    private final Set<String> readers = new LinkedHashSet<>();
    private final HttpServer server;

    private NewsServer(String apiKey, HttpServer server) {
        this.apiKey = apiKey;
        this.server = server;
        server.createContext("/", this::handle);
    }

    /** Starts on a free port of 127.0.0.1, accepting requests that carry apiKey. */
    public static NewsServer start(String apiKey) throws IOException {
        NewsServer stub = new NewsServer(apiKey,
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        stub.server.start();
        return stub;
    }

    /** The articles URL, as the remote configuration gives it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/articles";
    }

    /** Adds an article (id, headline, date "yyyy-MM-dd'T'HH:mm:ss", body, ...) to a publication. */
    public synchronized void add(String publication, JsonObject article) {
        article.addProperty("publication", publication);
        articles.computeIfAbsent(publication, p -> new ArrayList<>()).add(article);
    }

    /** The e-mail addresses readers shared with their requests, in the order first seen. */
    public synchronized Set<String> readers() {
        return new LinkedHashSet<>(readers);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            error(exchange, 405, "Method not allowed");
            return;
        }
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            error(exchange, 403, "Forbidden");
            return;
        }
        JsonObject request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        JsonArray range = request == null ? null : request.getAsJsonArray("articleRange");
        if (range == null || range.size() != 2 || !request.has("pub")) {
            error(exchange, 400, "pub and articleRange [first, last] are required");
            return;
        }
        int first = range.get(0).getAsInt(), last = range.get(1).getAsInt();
        if (first < 1 || last < first) {
            error(exchange, 400, "articleRange must be 1 <= first <= last");
            return;
        }
        JsonObject info = request.getAsJsonObject("additionalInfo");
        if (info != null && info.has("emailId") && !info.get("emailId").isJsonNull()) {
            readers.add(info.get("emailId").getAsString());
        }
        List<JsonObject> held = articles.getOrDefault(request.get("pub").getAsString(), new ArrayList<>());
        JsonArray page = new JsonArray();
        for (int i = first - 1; i < last && i < held.size(); i++) {
            page.add(held.get(i));
        }
        send(exchange, 200, page);
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        send(exchange, code, o);
    }

    private void send(HttpExchange exchange, int code, JsonElement json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
