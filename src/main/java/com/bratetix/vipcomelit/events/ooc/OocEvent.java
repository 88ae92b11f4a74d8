/*
 * Builds a disconnect event from a log event and chooses its cause by event id. RELEASE reads
 * cause_id from the message, UNEXPECTED_MSG and CTP_DISCONNECTED use fixed causes, and any other
 * id aborts construction.
 */
package com.bratetix.vipcomelit.events.ooc;

import app.gateway.parse.JsonUtils;
import app.gateway.types.DisconnectCause;

import com.bratetix.vipcomelit.events.LogEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class OocEvent extends LogEvent {
    public OocEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        switch (eventId) {
            case RELEASE -> cause = DisconnectCause.fromCode(JsonUtils.parseIntField(msgData, "cause_id"));
            case UNEXPECTED_MSG -> cause = DisconnectCause.UNEXPECTED_MSG;
            case CTP_DISCONNECTED -> cause = DisconnectCause.CTP_DISCONNECTED;
            // The exception means a caller never gets an instance holding INVALID_VALUE.
            default -> {
                this.cause = DisconnectCause.INVALID_VALUE;
                throw new JSONException("invalid ooc event received!");
            }
        }
    }

    private final DisconnectCause cause;

    public DisconnectCause getCause() {
        return cause;
    }
}
