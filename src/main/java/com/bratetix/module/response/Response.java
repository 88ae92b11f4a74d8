/*
 * Base for replies: stores the request and message id, and parseResponse accepts JSON only when it
 * is a response to that request, recording its response code.
 */
package com.bratetix.module.response;

import com.bratetix.module.v.request.Request;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Response {

    private Request connection;
    private int messageId;
    private int responseCode;

    protected Response(Request connection, int messageId) {
        this.connection = connection;
        this.messageId = messageId;
    }

    protected JSONObject parseResponse(String rawResponse) {
        try {
            JSONObject json = new JSONObject(new String(rawResponse));
            if (!json.optString("message-type").equalsIgnoreCase("response")) {
                return null;
            }

            // The message field must equal the request's type, ignoring case.
            if (!json.optString("message").equalsIgnoreCase(connection.getType())) {
                return null;
            }

            // optInt gives 0 when message-id is absent, so such a reply matches only a request
            // whose id is 0.
            if (json.optInt("message-id") != messageId) {
                return null;
            }

            responseCode = json.optInt("response-code");
            String responseString = json.optString("response-string");
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public Request getConnection() {
        return connection;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
