/*
 * Parses the engine's channel-open reply from msgData into a channel id, a connection kind and an
 * OK/ERROR status, all fixed at construction.
 */
package com.bratetix.vipcomelit.events.channel;

import app.gateway.model.BaseMessage;
import app.gateway.parse.JsonUtils;

import com.bratetix.vipcomelit.model.channel.ConfigSource;
import com.bratetix.vipcomelit.model.channel.SessionNonce;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's answer to opening a connection on a viper channel.
 */
public final class ChannelOpenResponse extends BaseMessage {

    private final int channelId;
    private final ConfigSource connection;
    private final SessionNonce status;

    public ChannelOpenResponse(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        channelId = JsonUtils.parseIntField(msgData, "channel_id");
        // An id with no ConfigSource constant, such as 9, becomes INVALID_VALUE rather than an
        // exception.
        connection = ConfigSource.fromId(JsonUtils.parseIntField(msgData, "connection_id"));
        // Only status code 0 gives OK; any other code becomes ERROR.
        status = SessionNonce.fromCode(JsonUtils.parseIntField(msgData, "status_id"));
    }

    public int getChannelId() {
        return channelId;
    }

    public ConfigSource getConnection() {
        return connection;
    }

    public SessionNonce getStatus() {
        return status;
    }
}
