/*
 * Builds a fire alert from a log event and rejects any message whose event id is not FIRE_ALERT.
 */
package com.bratetix.vipcomelit.events.alert;

import app.gateway.parse.JsonUtils;
import app.gateway.types.EventId;

import com.bratetix.vipcomelit.events.LogEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class FireAlertEvent extends LogEvent {
    public FireAlertEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        // The check runs after super, so logaddr and event_id are already parsed; a mismatch
        // aborts construction with JSONException.
        if (eventId != EventId.FIRE_ALERT) {
            throw new JSONException("not a FIRE_ALERT event!!!!!");
        }

        JsonUtils.parseIntField(msgData, "type");
    }
}
