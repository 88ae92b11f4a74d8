/*
 * Reads the user token from a login reply once the base class has confirmed that the reply belongs
 * to the request.
 */
package com.bratetix.module.response;

import com.bratetix.module.v.request.Request;

import org.json.JSONObject;

public class LoginResponse extends Response {

    private String token;

    protected LoginResponse(Request connection, int messageId) {
        super(connection, messageId);
    }

    public static LoginResponse parse(Request connection, int messageId, String rawResponse) {
        LoginResponse response = new LoginResponse(connection, messageId);
        if (!response.loadToken(rawResponse)) {
            return null;
        }
        return response;
    }

    public boolean loadToken(String rawResponse) {
        JSONObject response = super.parseResponse(rawResponse);
        if (response != null) {
            // optString yields an empty string when user-token is absent, so such a reply still
            // succeeds, with an empty token.
            token = response.optString("user-token");
            return true;
        }
        return false;
    }

    public String getToken() {
        return token;
    }
}
