/*
 * Serves the device-session flow from one in-memory map of residents, keyed by the numeric
 * authentication id and created on first mention, so all state lives only in this instance. handle
 * is synchronized and matches routes by the last path segments alone, so any prefix before them is
 * accepted, and a non-numeric authentication id or trusted-device id ends in 404. The calls depend
 * on their order: renew sets a new session id and clears its device; authenticate binds the
 * library's device to whichever resident holds that session; a code from a POSTed request lets
 * associate record a device; POST trusted-devices then consumes that code. Request and device ids
 * share one counter across all residents.
 */
package stubs.devicesession;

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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device-session servers: the backend's device-session REST API (device renew,
 * trusted-device requests, trusted devices, associate-check; paths under "/api/") and the Vakten
 * client API that the native library calls (POST .../clientapi/N/authenticate and .../associate).
 * Everything is kept in memory, per resident (the authentication id in the path).
 *
 * <p>Rules: renew hands out a new session id; the library authenticates it for its device id
 * (status 1, or 2 for an unknown session); a trusted-device request carries a six-digit association
 * code valid for ten minutes; the library associates its device with a valid code (else HTTP 403);
 * POST trusted-devices then registers that device under the same code; associate-check answers
 * 200 when the device of the resident's authenticated session is one of its trusted devices, 400
 * when it is not, 406 when the session is not authenticated; GET trusted-devices lists them and
 * PUT trusted-devices/{id} renames one.
 */
public final class DeviceSessionServer {

    private static final long REQUEST_VALIDITY_MS = 10 * 60 * 1000;

    private static final class Resident {
        final String installationId = hex(8);
        String sessionId;
        String sessionDeviceId;
        final List<JsonObject> requests = new ArrayList<>();
        final Map<String, String> associatedDevices = new HashMap<>(); // association code -> device id
        final List<JsonObject> devices = new ArrayList<>();
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Gson gson = new Gson();
    private final Map<String, Resident> residents = new HashMap<>();
    private final HttpServer server;
    private long nextId = 1;

    private DeviceSessionServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
    }

    /** Starts on a free port of 127.0.0.1. */
    public static DeviceSessionServer start() throws IOException {
        DeviceSessionServer stub = new DeviceSessionServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        stub.server.start();
        return stub;
    }

    /** Base URL of the REST API, as the app's ServiceRequest holds it (ends in "/"). */
    public String restUrl() {
        return origin() + "/api/";
    }

    /** Value for the system property vakten.server, which points the Vakten library here. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The newest association code of a resident: what the office sends the resident. */
    public synchronized String associationCode(long authenticationId) {
        List<JsonObject> requests = resident(String.valueOf(authenticationId)).requests;
        return requests.isEmpty() ? null : requests.get(0).get("associationCode").getAsString();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves one request; another stand-in's server may hand device-session paths on to this. */
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "").split("/");
        String method = exchange.getRequestMethod();
        JsonObject body = null;
        if (!method.equals("GET")) {
            JsonElement parsed = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonElement.class);
            body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        }
        int n = path.length;
        try {
            if (n >= 4 && path[n - 4].equals("authentications") && path[n - 2].equals("device") && path[n - 1].equals("renew") && method.equals("PUT")) {
                renew(exchange, resident(path[n - 3]), Long.parseLong(path[n - 3]));
            } else if (n >= 3 && path[n - 3].equals("clientapi") && method.equals("POST")) {
                clientApi(exchange, path[n - 1], body);
            } else if (n >= 3 && path[n - 2].equals("trusted-device-requests") && path[n - 1].equals("associate-check") && method.equals("GET")) {
                associateCheck(exchange, resident(path[n - 3]));
            } else if (n >= 2 && path[n - 1].equals("trusted-device-requests")) {
                trustedDeviceRequests(exchange, resident(path[n - 2]), method);
            } else if (n >= 2 && path[n - 1].equals("trusted-devices") && method.equals("POST")) {
                addTrustedDevice(exchange, resident(path[n - 2]), body);
            } else if (n >= 2 && path[n - 1].equals("trusted-devices") && method.equals("GET")) {
                trustedDevices(exchange, resident(path[n - 2]));
            } else if (n >= 3 && path[n - 2].equals("trusted-devices") && method.equals("PUT")) {
                renameTrustedDevice(exchange, resident(path[n - 3]), Long.parseLong(path[n - 1]), body);
            } else {
                error(exchange, 404, "No such resource");
            }
        } catch (NumberFormatException e) {
            error(exchange, 404, "No such resource");
        }
    }

    private void renew(HttpExchange exchange, Resident resident, long authenticationId) throws IOException {
        resident.sessionId = hex(16);
        resident.sessionDeviceId = null;
        JsonObject entity = new JsonObject();
        entity.addProperty("id", authenticationId);
        entity.addProperty("installationId", resident.installationId);
        entity.addProperty("drarezaSessionId", resident.sessionId);
        entity.addProperty("devicePlatform", "ANDROID");
        send(exchange, 200, wrap("entity", entity));
    }

    private void clientApi(HttpExchange exchange, String operation, JsonObject body) throws IOException {
        String deviceId = string(body, "deviceId");
        JsonObject status = new JsonObject();
        if (operation.equals("authenticate")) {
            String sessionId = string(body, "sessionId");
            Resident owner = null;
            for (Resident r : residents.values()) {
                if (sessionId != null && sessionId.equals(r.sessionId)) owner = r;
            }
            if (owner != null) owner.sessionDeviceId = deviceId;
            status.addProperty("status", owner != null ? 1 : 2);
            send(exchange, 200, status);
        } else if (operation.equals("associate")) {
            String code = string(body, "code");
            for (Resident r : residents.values()) {
                for (JsonObject request : r.requests) {
                    if (request.get("associationCode").getAsString().equals(code)
                            && request.get("expiry").getAsLong() >= System.currentTimeMillis()) {
                        r.associatedDevices.put(code, deviceId);
                        status.addProperty("status", 1);
                        send(exchange, 200, status);
                        return;
                    }
                }
            }
            error(exchange, 403, "Invalid association code");
        } else {
            error(exchange, 404, "No such operation");
        }
    }

    private void associateCheck(HttpExchange exchange, Resident resident) throws IOException {
        if (resident.sessionDeviceId == null) {
            error(exchange, 406, "Device session is not authenticated");
            return;
        }
        for (JsonObject device : resident.devices) {
            if (device.get("deviceId").getAsString().equals(resident.sessionDeviceId)) {
                send(exchange, 200, wrap("entity", device));
                return;
            }
        }
        error(exchange, 400, "This device is not associated");
    }

    private void trustedDeviceRequests(HttpExchange exchange, Resident resident, String method) throws IOException {
        if (method.equals("POST")) {
            JsonObject request = new JsonObject();
            request.addProperty("id", nextId++);
            request.addProperty("associationCode", String.format("%06d", RANDOM.nextInt(1000000)));
            request.addProperty("expiry", System.currentTimeMillis() + REQUEST_VALIDITY_MS);
            resident.requests.add(0, request);
            send(exchange, 200, wrap("entity", request));
        } else if (method.equals("GET")) {
            JsonArray entities = new JsonArray();
            resident.requests.forEach(entities::add);
            send(exchange, 200, wrap("entities", entities));
        } else {
            error(exchange, 405, "Method not allowed");
        }
    }

    private void addTrustedDevice(HttpExchange exchange, Resident resident, JsonObject body) throws IOException {
        String displayName = string(body, "displayName");
        String code = string(body, "associationCode");
        if (displayName == null || displayName.trim().isEmpty()) {
            error(exchange, 400, "Display name is required");
            return;
        }
        String deviceId = resident.associatedDevices.remove(code);
        if (deviceId == null) {
            error(exchange, 400, "No device was associated with this code");
            return;
        }
        JsonObject device = new JsonObject();
        device.addProperty("id", nextId++);
        device.addProperty("installationId", resident.installationId);
        device.addProperty("deviceId", deviceId);
        device.addProperty("displayName", displayName);
        device.addProperty("modelName", string(body, "modelName"));
        device.addProperty("modelNumber", string(body, "modelNumber"));
        device.addProperty("isPrimaryDeivce", resident.devices.isEmpty());
        resident.devices.add(device);
        resident.requests.removeIf(r -> r.get("associationCode").getAsString().equals(code));
        send(exchange, 200, wrap("entity", device));
    }

    /** The resident's trusted devices, narrowed by the query's installationId and isPrimaryDeivce. */
    private void trustedDevices(HttpExchange exchange, Resident resident) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        JsonArray entities = new JsonArray();
        for (JsonObject device : resident.devices) {
            if (query.containsKey("installationId") && !query.get("installationId").equals(string(device, "installationId"))) continue;
            if (query.containsKey("isPrimaryDeivce") && !query.get("isPrimaryDeivce").equals(string(device, "isPrimaryDeivce"))) continue;
            entities.add(device);
        }
        send(exchange, 200, wrap("entities", entities));
    }

    /** A new display name (and the phone's model) for one of the resident's trusted devices. */
    private void renameTrustedDevice(HttpExchange exchange, Resident resident, long id, JsonObject body) throws IOException {
        String displayName = string(body, "displayName");
        if (displayName == null || displayName.trim().isEmpty()) {
            error(exchange, 400, "Display name is required");
            return;
        }
        for (JsonObject device : resident.devices) {
            if (device.get("id").getAsLong() == id) {
                device.addProperty("displayName", displayName);
                device.addProperty("modelName", string(body, "modelName"));
                device.addProperty("modelNumber", string(body, "modelNumber"));
                send(exchange, 200, wrap("entity", device));
                return;
            }
        }
        error(exchange, 404, "No such trusted device");
    }

    private Resident resident(String authenticationId) {
        Long.parseLong(authenticationId);
        return residents.computeIfAbsent(authenticationId, id -> new Resident());
    }

    private static String string(JsonObject body, String name) {
        JsonElement e = body == null ? null : body.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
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

    private static String hex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder s = new StringBuilder();
        for (byte b : raw) s.append(String.format("%02x", b));
        return s.toString();
    }
}
