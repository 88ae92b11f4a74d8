/*
 * Base class for channel requests. Each subclass fixes its message id in the constructor,
 * serialises itself on top of buildEnvelope and parses the reply into its own response type.
 * RequestHandler matches replies to requests only through getChannelId and getMessageId.
 */
package com.bratetix.module.v.request;

import org.json.JSONObject;

import com.bratetix.vipcomelit.model.channel.ConfigSource;

public abstract class Request {
    protected int messageId;
    protected int channelId;
    protected ConfigSource connection;

    protected Request(int channelId, ConfigSource connection, int messageId) {
        this.messageId = messageId;
        this.channelId = channelId;
        this.connection = connection;
    }

    public ConfigSource getConnection() {
        return connection;
    }

    public abstract String toJson();

    public abstract Object parseResponse(String json);

    public abstract String getType();

    /**
     * Returns null on failure, and each subclass's toJson passes that on as a null message.
     */
    protected JSONObject buildEnvelope(String msgId) {
        try {
            JSONObject message = new JSONObject();
            message.put("message", msgId);
            message.put("message-type", "request");
            message.put("message-id", messageId);

            return message;
        } catch (Exception exc) {
            return null;
        }
    }

    public int getMessageId() {
        return messageId;
    }

    public int getChannelId(){ return channelId;}
}
