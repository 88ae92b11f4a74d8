/*
 * Picks a message class from two ids: unit_type_id must map to RTSP, then msg_type_id selects a
 * status change or an event. Any other unit type or message type gives null. A missing or
 * non-integer id throws JSONException.
 */
package app.gateway.parse.json;

import app.gateway.model.BaseMessage;
import app.gateway.model.FsmMessage;
import app.gateway.model.rtsp.RtspEvent;
import app.gateway.model.rtsp.RtspStatus;
import app.gateway.parse.MessageParser;
import app.gateway.types.UnitType;
import app.gateway.types.rtsp.RtspMessageType;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessageParser implements MessageParser {

    /**
     * e.g. a msg_type_id mapping to STATUS_CHANGE builds an RtspStatus, which reads its own fields
     * from msg_data.
     */
    private FsmMessage createMessage(JSONObject jobj) throws JSONException {
        RtspMessageType msgCode = RtspMessageType.fromCode(jobj.getInt("msg_type_id"));
        switch (msgCode) {
            case STATUS_CHANGE:
                return new RtspStatus(jobj);
            case EVENT:
                return new RtspEvent(jobj);
            default:
                return null;
        }
    }

    @Override
    public BaseMessage parse(JSONObject jobj) throws JSONException {
        // Unlisted codes map to UNKNOWN, so e.g. 4 reaches createMessage while 7 returns null.
        UnitType unitType = UnitType.fromCode(jobj.getInt("unit_type_id"));
        if (unitType == UnitType.RTSP) {
            return createMessage(jobj);
        }
        return null;
    }
}
