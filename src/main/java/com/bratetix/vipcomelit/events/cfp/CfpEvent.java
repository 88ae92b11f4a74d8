/*
 * Wraps a log event that must carry the CFP_CALL id and marks it as routable.
 */
package com.bratetix.vipcomelit.events.cfp;

import app.gateway.types.EventId;

import com.bratetix.vipcomelit.events.LogEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class CfpEvent extends LogEvent {

    public CfpEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        // Any other id aborts construction with JSONException.
        if (eventId != EventId.CFP_CALL) {
            throw new JSONException("not a cfp event!!!!!");
        }
    }

    @Override
    public boolean isRoutable() {
        return true;
    }
}
