/*
 * Builds a "get-configuration" request that has only the shared envelope, and parses the reply
 * into a ConfigResponse.
 */
package com.bratetix.module.v.request;

import org.json.JSONObject;

import com.bratetix.module.response.ConfigResponse;
import com.bratetix.vipcomelit.model.channel.ConfigSource;

public class GetConfigurationRequest extends Request {

    private static int messageCounter = 0;

    public GetConfigurationRequest(int channelId, ConfigSource connection){
        // Ids run from 12000 to 12899 and then wrap, so the 901st request reuses 12000.
        super(channelId, connection, 12000 + (messageCounter++ % 900));
    }

    @Override
    public String toJson(){
        JSONObject wrapper = buildEnvelope("get-configuration");
        if (wrapper == null) {
            return null;
        }

        return wrapper.toString();
    }

    @Override
    public ConfigResponse parseResponse(String json){
        return ConfigResponse.parse(this, messageId, json);
    }

    @Override
    public String getType() {
        return "get-configuration";
    }
}
