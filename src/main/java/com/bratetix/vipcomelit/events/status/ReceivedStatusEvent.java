/*
 * Reads a unit's reported status from a log event, accepting only the RECEIVED_STATUS id and
 * mapping status_id through Status.fromCode.
 */
package com.bratetix.vipcomelit.events.status;

import app.gateway.parse.JsonUtils;
import app.gateway.types.EventId;
import app.gateway.types.Status;

import com.bratetix.vipcomelit.events.LogEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReceivedStatusEvent extends LogEvent {

    public ReceivedStatusEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        // The id check comes first, so status_id is never read from a message of another kind. On
        // a mismatch the exception keeps the INVALID_VALUE status from reaching callers.
        if (eventId != EventId.RECEIVED_STATUS) {
            this.status = Status.INVALID_VALUE;
            throw new JSONException("received invalid event id");
        }
        status = Status.fromCode(JsonUtils.parseIntField(msgData, "status_id"));
    }

    private final Status status;

    public Status getStatus() {
        return status;
    }
}
