/*
 * Base for notification types: keeps the protocol version given at construction and parses raw
 * text into JSON, returning null on malformed text or a wrong message type.
 */
package com.bratetix.module.notification3;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationParser {

    private int protocolVersion;

    public NotificationParser(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    protected JSONObject parseNotification(String notification) {
        try {
            JSONObject json = new JSONObject(new String(notification));
            // optString gives an empty string when message-type is absent, so a missing type is
            // also rejected.
            if (!json.optString("message-type").equalsIgnoreCase("notification")) {
                return null;
            }
            json.optInt("message-id");
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }
}
