/*
 * Stand-in for the intercom gateway (the building's door-entry server that the native intercom
 * engine talks to). Holds the gateway's state in memory: its configuration (the apartment's
 * address books), the activation codes it accepts, the user tokens it issued, the push
 * registrations, and the state of its doors and relays. It answers the viper-channel requests
 * (server-info, user-activation, access, get-configuration, push-info) from that state.
 * The setting -Dvipcomelit.gateway.config=FILE loads a starting state from a JSON file:
 * {"activation-codes": ["..."], "vip": {apt-address, apt-subaddress, user-parameters{...}}}.
 */
package stubs.intercom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class IntercomGateway {

    private static final IntercomGateway INSTANCE = new IntercomGateway();

    public static IntercomGateway get() {
        return INSTANCE;
    }

    private final Set<String> activationCodes = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    /** channel (system) ids whose user passed the access request */
    private final Set<Integer> authorized = new HashSet<>();
    private final List<JSONObject> pushRegistrations = new ArrayList<>();
    private final Map<String, Integer> doorOpenings = new HashMap<>();
    private final Map<String, Integer> relayCommands = new HashMap<>();
    private JSONObject vip = new JSONObject();

    private IntercomGateway() {
        reset();
        String file = System.getProperty("vipcomelit.gateway.config");
        if (file != null && !file.isEmpty()) {
            try {
                load(new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)),
                        java.nio.charset.StandardCharsets.UTF_8)));
            } catch (java.io.IOException | JSONException e) {
                throw new IllegalStateException("cannot load gateway configuration " + file, e);
            }
        }
    }

    /** Takes the activation codes and the apartment configuration from a JSON description. */
    public synchronized void load(JSONObject description) throws JSONException {
        JSONArray codes = description.optJSONArray("activation-codes");
        for (int i = 0; codes != null && i < codes.length(); i++) activationCodes.add(codes.getString(i));
        if (description.has("vip")) vip = description.getJSONObject("vip").put("enabled", true);
    }

    /** Empties the gateway: no codes, no tokens, an apartment with empty address books. */
    public synchronized void reset() {
        activationCodes.clear();
        tokens.clear();
        authorized.clear();
        pushRegistrations.clear();
        doorOpenings.clear();
        relayCommands.clear();
        try {
            vip = new JSONObject().put("enabled", true).put("apt-address", "00000001").put("apt-subaddress", "1");
            JSONObject params = new JSONObject().put("forced", false);
            for (String book : new String[]{"apt-address-book", "entrance-address-book", "switchboard-address-book",
                    "camera-address-book", "rtsp-camera-address-book", "actuator-address-book", "opendoor-address-book", "opendoor-actions"}) {
                params.put(book, new JSONArray());
            }
            vip.put("user-parameters", params);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void addActivationCode(String code) {
        activationCodes.add(code);
    }

    public synchronized void setApartment(String address, String subaddress) throws JSONException {
        vip.put("apt-address", address).put("apt-subaddress", subaddress);
    }

    /** Adds an entry to one of the user-parameters address books, e.g. "entrance-address-book". */
    public synchronized void addEntry(String book, JSONObject entry) throws JSONException {
        vip.getJSONObject("user-parameters").getJSONArray(book).put(entry);
    }

    public synchronized List<JSONObject> getPushRegistrations() {
        return Collections.unmodifiableList(new ArrayList<>(pushRegistrations));
    }

    /** How often the door of the given unit address and output was opened. */
    public synchronized int getDoorOpenings(String address, int output) {
        Integer n = doorOpenings.get(address + "#" + output);
        return n == null ? 0 : n;
    }

    public synchronized int getRelayCommands(String address, int module, int output) {
        Integer n = relayCommands.get(address + "#" + module + "#" + output);
        return n == null ? 0 : n;
    }

    synchronized void openDoor(String address, int output) {
        doorOpenings.merge(address + "#" + output, 1, Integer::sum);
    }

    synchronized void switchRelay(String address, int module, int output) {
        relayCommands.merge(address + "#" + module + "#" + output, 1, Integer::sum);
    }

    synchronized boolean hasEntrance(String address) {
        try {
            JSONArray book = vip.getJSONObject("user-parameters").getJSONArray("entrance-address-book");
            for (int i = 0; i < book.length(); i++) {
                if (address.equalsIgnoreCase(book.getJSONObject(i).getString("apt-address"))) return true;
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    /** The reply to one request sent on a viper channel, or null when the text is no request. */
    synchronized String answer(int channel, String requestText) {
        try {
            JSONObject request = new JSONObject(requestText);
            if (!"request".equals(request.optString("message-type"))) return null;
            String name = request.getString("message");
            JSONObject reply = new JSONObject()
                    .put("message", name)
                    .put("message-type", "response")
                    .put("message-id", request.getInt("message-id"));
            int code = 200;
            switch (name) {
                case "server-info":
                    reply.put("model", "stand-in").put("version", "1.0")
                            .put("capabilities", new JSONArray().put("user-auth-channel").put("configuration-channel"))
                            .put("user-auth-channel", new JSONObject().put("encryption-required", false));
                    break;
                case "user-activation":
                    if (activationCodes.contains(request.optString("activation-code"))) {
                        String token = UUID.randomUUID().toString();
                        tokens.add(token);
                        reply.put("user-token", token);
                    } else {
                        code = 403;
                    }
                    break;
                case "access":
                    if (tokens.contains(request.optString("user-token"))) {
                        authorized.add(channel);
                    } else {
                        code = 401;
                    }
                    break;
                case "get-configuration":
                    if (authorized.contains(channel)) {
                        reply.put("vip", new JSONObject(vip.toString()));
                    } else {
                        code = 401;
                    }
                    break;
                case "push-info":
                    if (authorized.contains(channel)) {
                        pushRegistrations.add(request);
                    } else {
                        code = 401;
                    }
                    break;
                default:
                    code = 404;
                    break;
            }
            reply.put("response-code", code).put("response-string", code == 200 ? "OK" : "ERROR");
            return reply.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
