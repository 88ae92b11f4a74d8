package app.gateway.model;

import app.gateway.parse.JsonUtils;
import app.gateway.types.EventId;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Event2 extends FsmMessage {
    protected EventId eventId;

    public Event2 (JSONObject jobj) throws JSONException {
        super(jobj);
        // A missing or non-numeric event_id becomes -1 before the lookup.
        this.eventId = EventId.fromCode(JsonUtils.optIntField(msgData, "event_id"));
    }
}
