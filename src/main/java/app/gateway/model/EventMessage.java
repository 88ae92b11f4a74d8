/*
 * Base class for gateway messages that carry an event: once FsmMessage's constructor has run, the
 * event_id field of the inherited msgData is converted to an EventKind.
 */
package app.gateway.model;

import app.gateway.parse.JsonUtils;
import app.gateway.types.EventKind;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventMessage extends FsmMessage {
    protected EventKind eventId;

    public EventMessage (JSONObject jobj) throws JSONException {
        super(jobj);
        // A missing or non-numeric event_id becomes -1 before the lookup.
        this.eventId = EventKind.fromCode(JsonUtils.optIntField(msgData, "event_id"));
    }
}
