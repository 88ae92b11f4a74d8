/*
 * Adds an FSM id to the base message; from JSON it is read from msgData's fsm_id through
 * JsonUtils.parseIntField, so it is -1 when missing or not an int.
 */
package app.gateway.model;

import app.gateway.parse.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Super-class for all messages that carry a FSM id
 */
public abstract class FsmMessage extends BaseMessage {
    private int fsmId;

    public FsmMessage(int systemId, int unitId, int fsmId) {
        super(systemId, unitId);
        this.fsmId = fsmId;
    }

    public int getFsmId() {
        return fsmId;
    }

    public FsmMessage(JSONObject jobj) throws JSONException {
        super(jobj);
        fsmId = JsonUtils.parseIntField(msgData, "fsm_id");
    }
}
