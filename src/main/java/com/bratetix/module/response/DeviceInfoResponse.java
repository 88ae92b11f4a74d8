/*
 * Parses a device-info reply into model, version and a list of capabilities. The factory builds
 * the object and calls loadInfo, which validates the reply through the base class before reading
 * fields. A missing required key makes loadInfo return false, so the factory returns null.
 */
package com.bratetix.module.response;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bratetix.module.v.request.Request;

public class DeviceInfoResponse extends Response {

    private String model;
    private String version;
    /**
     * Starts empty and is never cleared, so a second loadInfo call on the same object adds the
     * capabilities again.
     */
    private LinkedList<Capability> capabilities = new LinkedList<>();

    protected DeviceInfoResponse(Request connection, int messageId) {
        super(connection, messageId);
    }

    public static DeviceInfoResponse parse(Request connection, int messageId, String rawResponse) {
        DeviceInfoResponse response = new DeviceInfoResponse(connection, messageId);
        if (!response.loadInfo(rawResponse)) {
            return null;
        }
        return response;
    }

    public boolean loadInfo(String rawResponse) {
        JSONObject response = super.parseResponse(rawResponse);
        if (response != null) {
            try {
                model = response.getString("model");
                version = response.getString("version");
                JSONArray capabilities = response.getJSONArray("capabilities");
                for (int i = 0; i < capabilities.length(); ++i) {
                    String capability = capabilities.getString(i);
                    if (capability.equalsIgnoreCase("encryption")) {
                        // push inserts at the head, so capabilities end up in reverse of their
                        // reply order; unrecognised strings are skipped without error.
                        this.capabilities.push(Capability.ENCRYPTION);
                    } else if (capability.equalsIgnoreCase("user-admin-channel")) {
                        this.capabilities.push(Capability.USER_ADMIN_CH);
                    } else if (capability.equalsIgnoreCase("user-auth-channel")) {
                        this.capabilities.push(Capability.USER_AUTH_CH);
                    } else if (capability.equalsIgnoreCase("configuration-channel")) {
                        this.capabilities.push(Capability.CONFIG_CH);
                    } else if (capability.equalsIgnoreCase("fast-activation-channel")) {
                        this.capabilities.push(Capability.FAST_ACT_CH);
                    }
                }

                // user-admin-channel may be absent, but if present its encryption-required flag
                // must be a boolean.
                JSONObject userAdmin = response.optJSONObject("user-admin-channel");
                if (userAdmin != null) {
                    boolean encryptionRequired = userAdmin.getBoolean("encryption-required");
                }

                // user-auth-channel is required; getJSONObject throws when it is absent, failing
                // the whole parse.
                JSONObject userAuth = response.getJSONObject("user-auth-channel");
                boolean encryptionRequired = userAuth.getBoolean("encryption-required");

                return true;
            } catch (JSONException e) {
                // model and version may already be set when a later key is missing.
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }
}
