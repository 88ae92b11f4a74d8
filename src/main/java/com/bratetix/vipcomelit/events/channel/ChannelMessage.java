package com.bratetix.vipcomelit.events.channel;

import app.gateway.model.BaseMessage;
import app.gateway.parse.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message received on a viper channel; message is the JSON text of the reply or notification.
 */
public final class ChannelMessage extends BaseMessage {

    private final int channelId;
    private final String message;

    public ChannelMessage(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        channelId = JsonUtils.parseIntField(msgData, "channel_id");
        message = msgData.getString("message");
    }

    public int getChannelId() {
        return channelId;
    }

    public String getMessage() {
        return message;
    }
}
