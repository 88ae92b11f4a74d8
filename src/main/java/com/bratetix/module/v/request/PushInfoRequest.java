/*
 * Builds a "push-info" request that sends the device token, bundle id, profile id and apartment
 * address, and parses the reply as an AckResponse. All values are fixed in the constructor, and
 * toJson only copies them into the envelope.
 */
package com.bratetix.module.v.request;

import org.json.JSONObject;

import com.bratetix.module.response.AckResponse;
import com.bratetix.vipcomelit.model.channel.ConfigSource;

public class PushInfoRequest extends Request {

    private static int messageCounter = 0;


    private String bundleId;
    private String deviceToken;
    private final String profileId;

    private int aptSubaddress;
    private String aptAddress;


    public PushInfoRequest(int channelId, ConfigSource connection, String deviceToken, String packageName, String apartment, String subAddress, String profileId){
        // Ids cycle from 7000 to 7899.
        super(channelId, connection, 7000 + (messageCounter++ % 900));
        this.deviceToken = deviceToken;
        // For example, package "a.b" yields bundle id "a.b-android".
        this.bundleId = packageName + "-android";
        String currentChannel = "" + channelId;

        // A sub-address of "1" is stored as 49. A non-numeric sub-address makes parseInt throw
        // NumberFormatException, so no request is built.
        this.aptAddress = apartment;
        // numeric sub-address is sent as the character code of its digit
        this.aptSubaddress = Integer.parseInt(subAddress) + 48;

        this.profileId = profileId;
    }

    @Override
    public String toJson(){
        JSONObject wrapper = buildEnvelope("push-info");
        if (wrapper == null) {
            return null;
        }

        try {

            wrapper.put("os-type", "android");
            wrapper.put("device-token", this.deviceToken);
            wrapper.put("bundle-id", this.bundleId);
            wrapper.put("profile-id", this.profileId);
            wrapper.put("apt-address", this.aptAddress);
            wrapper.put("apt-subaddress", this.aptSubaddress);
        } catch (Exception exc) {
            // Any failed put makes toJson return null rather than a partial message.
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
        return "push-info";
    }
}
