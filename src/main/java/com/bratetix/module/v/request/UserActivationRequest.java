/*
 * Builds a "user-activation" request carrying an activation code, and parses the reply into a
 * LoginResponse.
 */
package com.bratetix.module.v.request;

import org.json.JSONObject;

import com.bratetix.module.response.LoginResponse;
import com.bratetix.vipcomelit.model.channel.ConfigSource;

public class UserActivationRequest extends Request {

    private static int messageCounter = 0;

    String activationCode;


    public UserActivationRequest(int channelId, ConfigSource connection, String code){
        // Ids cycle from 10000 to 10899.
        super(channelId, connection, 10000 + (messageCounter++ % 900));
        this.activationCode = code;
    }

    @Override
    public String toJson(){
        JSONObject wrapper = buildEnvelope("user-activation");
        if (wrapper == null) {
            return null;
        }

        try {
            // A failure while adding the code makes toJson return null instead of a message
            // without the code.
            wrapper.put("activation-code", this.activationCode);
        } catch (Exception exc) {
            return null;
        }

        return wrapper.toString();
    }

    @Override
    public LoginResponse parseResponse(String json){
        return LoginResponse.parse(this, messageId, json);
    }

    @Override
    public String getType() {
        return "user-activation";
    }
}
