/*
 * Builds a release event from a log event, with the same mapping from event id to cause as
 * OocEvent. RELEASE reads cause_id, while UNEXPECTED_MSG and CTP_DISCONNECTED use fixed causes.
 */
package com.bratetix.vipcomelit.events.status;

import app.gateway.parse.JsonUtils;
import app.gateway.types.DisconnectCause;

import com.bratetix.vipcomelit.events.LogEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseEvent extends LogEvent {
    public ReleaseEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        switch (eventId) {
            case RELEASE -> cause = DisconnectCause.fromCode(JsonUtils.parseIntField(msgData, "cause_id"));
            case UNEXPECTED_MSG -> cause = DisconnectCause.UNEXPECTED_MSG;
            case CTP_DISCONNECTED -> cause = DisconnectCause.CTP_DISCONNECTED;
            // Any other id throws JSONException, so no ReleaseEvent with an INVALID_VALUE cause
            // reaches a caller.
            default -> {
                this.cause = DisconnectCause.INVALID_VALUE;
                throw new JSONException("received invalid event id");
            }
        }
    }

    private final DisconnectCause cause;

    public DisconnectCause getCause() {
        return cause;
    }

}
