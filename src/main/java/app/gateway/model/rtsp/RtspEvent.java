/*
 * RTSP event message; on top of FsmMessage's fields it reads msgData's event_id with
 * parseIntField, giving -1 when unreadable, and maps it through RtspEventType.fromCode.
 */
package app.gateway.model.rtsp;

import app.gateway.model.FsmMessage;
import app.gateway.parse.JsonUtils;
import app.gateway.types.rtsp.RtspEventType;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Message that maps to a RTSP Event
 */
public final class RtspEvent extends FsmMessage {

    public RtspEvent(JSONObject jobj) throws JSONException {
        super(jobj);
        RtspEventType code = RtspEventType.fromCode(JsonUtils.parseIntField(msgData, "event_id"));
    }
}
