/*
 * Extends FsmMessage with a label, detail, call direction, connection status and a list of pending
 * priorities. The JSON constructor sets none of these, so subclasses such as RtspStatus fill in
 * status and direction, and label and detail stay null. setDirection is public, while label and
 * detail can only be changed by subclasses.
 */
package app.gateway.model;

import app.gateway.types.CallDirection;
import app.gateway.types.ConnState;
import app.gateway.types.Priority;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatefulUnit extends FsmMessage {
    protected CallDirection direction;
    /**
     * getPendingMessages hands out this same list, so changes made by callers show up in the unit.
     */
    protected LinkedList<Priority> pendingMessages = new LinkedList<>();
    private String label;
    private String detail;
    protected ConnState status;

    public StatefulUnit(int systemId, int unitId, int fsmId, String label, String detail) {
        super(systemId, unitId, fsmId);
        this.label = label;
        this.detail = detail;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public LinkedList<Priority> getPendingMessages() {
        return pendingMessages;
    }

    public String getLabel() {
        return label;
    }

    public ConnState getStatus() {
        return status;
    }

    public String getDetail() {
        return detail;
    }

    public void setDirection(CallDirection direction) {
        this.direction = direction;
    }

    protected void setLabel(String label) {
        this.label = label;
    }

    protected void setDetail(String detail) {
        this.detail = detail;
    }

    public StatefulUnit(JSONObject jobj) throws JSONException {
        super(jobj);
    }
}
