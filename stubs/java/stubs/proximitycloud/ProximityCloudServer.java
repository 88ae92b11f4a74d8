/*
 * One HTTP handler serves every request: it checks the Basic credentials, requires the
 * /v1/proximity/ prefix, splits the rest of the path on "/" and chooses the reply from the method
 * and the number and names of the parts, so an unknown method or shape ends in 404. The device,
 * tag, payload and analytics collections are shared with the setup methods and guarded by this
 * object's monitor: the setup methods are synchronized and the routing runs inside synchronized
 * (this). The credential and prefix checks run outside that lock. The exchange is closed in
 * finally whatever the outcome, and devices come back in the order they were first added.
 */
package stubs.proximitycloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the beacon vendor's proximity cloud (the REST interfaces in
 * com.estimote.proximity_sdk.internals.proximity.cloud.rest). It keeps in memory the devices
 * of one app, each with its tags and attachments, and answers:
 * GET proximity/attachments?page=N (pages of 100 devices with their attachments),
 * GET proximity/tags/{tag}/devices (ids of the devices carrying the tag),
 * GET proximity/secure/{hex} (the device a registered secure payload stands for),
 * POST proximity/analytics/events, POST proximity/analytics/telemetry and
 * GET proximity/analytics/devices/{id}/monitoring (recorded, answered with 204).
 * Every request needs Basic auth with the app id and token the server was started with.
 */
public final class ProximityCloudServer {

    private static final int PAGE_SIZE = 100;

    private final Gson gson = new Gson();
    private final String authorization;
    private final HttpServer server;
    private final Map<String, Set<String>> tagsByDevice = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> attachmentsByDevice = new LinkedHashMap<>();
    private final Map<String, JsonObject> securePayloads = new LinkedHashMap<>();
    private final List<String> analytics = new ArrayList<>();

    private ProximityCloudServer(String appId, String appToken, HttpServer server) {
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((appId + ":" + appToken).getBytes(StandardCharsets.UTF_8));
        this.server = server;
        server.createContext("/", this::handle);
    }

    /** Starts on a free port of 127.0.0.1 for the app with these credentials. */
    public static ProximityCloudServer start(String appId, String appToken) throws IOException {
        ProximityCloudServer stub = new ProximityCloudServer(appId, appToken,
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        stub.server.start();
        return stub;
    }

    /** The base URL the app's proximity.cloud.url setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    /** Adds a device with a tag and its attachments (key/value pairs). */
    public synchronized void addDevice(String deviceId, String tag, Map<String, String> attachments) {
        tagsByDevice.computeIfAbsent(deviceId, d -> new LinkedHashSet<>()).add(tag);
        attachmentsByDevice.computeIfAbsent(deviceId, d -> new LinkedHashMap<>()).putAll(attachments);
    }

    /** Makes a secure frame payload (hex) resolve to the location frame of deviceId. */
    public synchronized void addSecurePayload(String payloadHex, String deviceId, int major, int minor) {
        JsonObject packet = new JsonObject();
        packet.addProperty("major", major);
        packet.addProperty("identifier", deviceId);
        packet.addProperty("frame_type", "location");
        packet.addProperty("minor", minor);
        packet.addProperty("version", 0.1);
        securePayloads.put(payloadHex.toUpperCase(), packet);
    }

    /** Bodies (or paths) of the analytics requests received so far. */
    public synchronized List<String> analytics() {
        return new ArrayList<>(analytics);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("unauthorized"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String prefix = "/v1/proximity/";
            if (!path.startsWith(prefix)) {
                send(exchange, 404, error("not found"));
                return;
            }
            String[] parts = path.substring(prefix.length()).split("/");
            String method = exchange.getRequestMethod();
            synchronized (this) {
                if (method.equals("GET") && parts.length == 1 && parts[0].equals("attachments")) {
                    send(exchange, 200, attachmentsPage(page(exchange.getRequestURI().getRawQuery())));
                } else if (method.equals("GET") && parts.length == 3 && parts[0].equals("tags") && parts[2].equals("devices")) {
                    send(exchange, 200, devicesForTag(decode(parts[1])));
                } else if (method.equals("GET") && parts.length == 2 && parts[0].equals("secure")) {
                    JsonObject packet = securePayloads.get(decode(parts[1]).toUpperCase());
                    if (packet == null) {
                        send(exchange, 404, error("unknown secure payload"));
                    } else {
                        JsonObject body = new JsonObject();
                        body.add("data", packet);
                        send(exchange, 200, body);
                    }
                } else if (parts.length >= 2 && parts[0].equals("analytics")) {
                    analytics.add(method.equals("POST") ? read(exchange.getRequestBody()) : path);
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    send(exchange, 404, error("not found"));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private JsonObject attachmentsPage(int page) {
        List<String> devices = new ArrayList<>(attachmentsByDevice.keySet());
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(devices.size(), page * PAGE_SIZE); i++) {
            JsonObject device = new JsonObject();
            device.addProperty("identifier", devices.get(i));
            device.add("payload", gson.toJsonTree(attachmentsByDevice.get(devices.get(i))));
            data.add(device);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("page", page);
        meta.addProperty("total_count", devices.size());
        JsonObject body = new JsonObject();
        body.add("meta", meta);
        body.add("data", data);
        return body;
    }

    private JsonObject devicesForTag(String tag) {
        JsonArray ids = new JsonArray();
        for (Map.Entry<String, Set<String>> device : tagsByDevice.entrySet()) {
            if (device.getValue().contains(tag)) ids.add(device.getKey());
        }
        JsonObject devices = new JsonObject();
        devices.add("identifiers", ids);
        JsonObject body = new JsonObject();
        body.add("data", devices);
        return body;
    }

    private static int page(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("page=")) return Integer.parseInt(pair.substring(5));
            }
        }
        return 1;
    }

    private static String decode(String part) {
        return URLDecoder.decode(part, StandardCharsets.UTF_8);
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return body;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
