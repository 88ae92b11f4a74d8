/*
 * Builds an "access" request carrying a user token and turns the reply into an AckResponse.
 */
package com.bratetix.module.v.request;

import org.json.JSONObject;

import com.bratetix.module.response.AckResponse;
import com.bratetix.vipcomelit.model.channel.ConfigSource;

public class AccessRequest extends Request {

    private static int messageCounter = 0;

    String userToken;


    public AccessRequest(int channelId, ConfigSource connection, String token){
        // Message ids cycle from 11000 to 11899 per process; the 901st request gets 11000 again.
        super(channelId, connection, 11000 + (messageCounter++ % 900));
        this.userToken = token;
    }

    @Override
    public String toJson(){
        JSONObject wrapper = buildEnvelope("access");
        if (wrapper == null) {
            return null;
        }

        try {
            // A failure while adding the token makes toJson return null, just as a failed envelope
            // does.
            wrapper.put("user-token", this.userToken);
        } catch (Exception exc) {
            return null;
        }

        return wrapper.toString();
    }

    @Override
    public AckResponse parseResponse(String json){
        return AckResponse.parse(this, messageId, json);
    }

    @Override
    public String getType() {
        return "access";
    }
}
