/*
 * Reads a channel and the action applied to it from an event message. channel_id is mapped with
 * ChannelId.fromCode, while action_id is mapped with ControlCommand.fromIndex.
 */
package com.bratetix.vipcomelit.events.connection;

import app.gateway.model.EventMessage;
import app.gateway.parse.JsonUtils;
import app.gateway.types.ChannelId;
import app.gateway.types.ControlCommand;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelActionEvent extends EventMessage {
    public ChannelActionEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        channelId = ChannelId.fromCode(JsonUtils.parseIntField(msgData, "channel_id"));
        actionId = ControlCommand.fromIndex(JsonUtils.parseIntField(msgData, "action_id"));
    }

    private final ChannelId channelId;
    private final ControlCommand actionId;

    public ControlCommand getActionId() {
        return actionId;
    }

    public ChannelId getChannelId() {
        return channelId;
    }
}
