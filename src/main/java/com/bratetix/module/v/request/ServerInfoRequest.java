/*
 * Builds a "server-info" request that has only the shared envelope, and parses the reply into a
 * DeviceInfoResponse.
 */
package com.bratetix.module.v.request;

import org.json.JSONObject;

import com.bratetix.module.response.DeviceInfoResponse;
import com.bratetix.vipcomelit.model.channel.ConfigSource;

public class ServerInfoRequest extends Request {

    private static int messageCounter = 0;

    public ServerInfoRequest(int channelId, ConfigSource connection){
        // Ids run from 9000 to 9899 and then wrap back to 9000.
        super(channelId, connection, 9000 + (messageCounter++ % 900));
    }

    @Override
    public String toJson(){
        JSONObject wrapper = buildEnvelope("server-info");
        if (wrapper == null) {
            return null;
        }

        return wrapper.toString();
    }

    @Override
    public DeviceInfoResponse parseResponse(String json){
        return DeviceInfoResponse.parse(this, messageId, json);
    }

    @Override
    public String getType() {
        return "server-info";
    }
}
