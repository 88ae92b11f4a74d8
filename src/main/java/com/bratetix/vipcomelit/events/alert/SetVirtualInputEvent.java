/*
 * Builds a virtual input event from a log event, accepting only the SET_VIRT_INP event id and then
 * reading its mask and vals fields.
 */
package com.bratetix.vipcomelit.events.alert;

import app.gateway.parse.JsonUtils;
import app.gateway.types.EventId;

import com.bratetix.vipcomelit.events.LogEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class SetVirtualInputEvent extends LogEvent {
    public SetVirtualInputEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        // Any other event id aborts construction with JSONException before mask and vals are read.
        if (eventId != EventId.SET_VIRT_INP) {
            throw new JSONException("not a SET_VIRT_INP event!!!!!");
        }

        JsonUtils.parseIntField(msgData, "mask");
        JsonUtils.parseIntField(msgData, "vals");
    }
}
