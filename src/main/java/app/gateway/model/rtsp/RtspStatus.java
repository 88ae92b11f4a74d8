/*
 * Status-change message for an RTSP unit. It reads rtsp_fsm_status_id from msgData, maps the RTSP
 * state to the generic ConnState and marks the direction OUT. Unlike BaseMessage, it is routable.
 */
package app.gateway.model.rtsp;

import app.gateway.model.StatefulUnit;
import app.gateway.parse.JsonUtils;
import app.gateway.types.CallDirection;
import app.gateway.types.ConnState;
import app.gateway.types.rtsp.RtspFsmStatus;

import org.json.JSONException;
import org.json.JSONObject;

public final class RtspStatus extends StatefulUnit {

    public RtspStatus(JSONObject jobj) throws JSONException {
        super(jobj);
        mapStatus(RtspFsmStatus.fromCode(JsonUtils.parseIntField(msgData, "rtsp_fsm_status_id")));
        this.setDirection(CallDirection.OUT);
    }

    private void mapStatus(RtspFsmStatus code) {
        switch (code) {
            case IDLE:
                this.status = ConnState.IDLE;
                break;
            case CONNECTED:
                this.status = ConnState.CONNECTED;
                break;
            // All four waiting states collapse into the single WAIT_OUT state.
            case WAIT_FOR_CONN:
            case WAIT_OPT:
            case WAIT_DSC:
            case WAIT_SET:
                this.status = ConnState.WAIT_OUT;
                break;
            case CLOSED:
                this.status = ConnState.CLOSED;
                break;
            // Any other code leaves status unset, so getStatus returns null.
            default:
                break;
        }
    }

    @Override
    public boolean isRoutable() {
        return true;
    }
}
