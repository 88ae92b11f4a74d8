/*
 * Reads why a connection ended. The required cause_id field is mapped through
 * DisconnectCause.fromCode when the message is built, and the result is kept for getCause.
 */
package com.bratetix.vipcomelit.events.connection;

import app.gateway.model.EventMessage;
import app.gateway.parse.JsonUtils;
import app.gateway.types.DisconnectCause;

import org.json.JSONException;
import org.json.JSONObject;

public final class DisconnectCauseEvent extends EventMessage {
    public DisconnectCauseEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        cause = DisconnectCause.fromCode(JsonUtils.parseIntField(msgData, "cause_id"));
    }

    private final DisconnectCause cause;

    public DisconnectCause getCause() {
        return cause;
    }
}
