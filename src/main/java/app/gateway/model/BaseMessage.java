/*
 * Common base for parsed messages, holding system and unit ids and the msg_data object. Built from
 * ids directly, msgData stays null. Built from JSON, missing ids become 0 and a missing msg_data
 * throws JSONException. isRoutable is false unless a subclass overrides it.
 */
package app.gateway.model;

import app.gateway.Routable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Super-class for all messages
 */
public abstract class BaseMessage implements Serializable, Routable {
    private final int systemId;
    private final int unitId;
    protected JSONObject msgData;

    public BaseMessage(int systemId, int unitId) {
        this.systemId = systemId;
        this.unitId = unitId;
    }

    public int getSystemId() {
        return systemId;
    }

    public int getUnitId() {
        return unitId;
    }

    public BaseMessage(JSONObject jobj) throws JSONException {
        this.unitId = jobj.optInt("unit_id");
        this.systemId = jobj.optInt("system_id");
        this.msgData = jobj.getJSONObject("msg_data");
    }

    @Override
    public boolean isRoutable() {
        return false;
    }
}
