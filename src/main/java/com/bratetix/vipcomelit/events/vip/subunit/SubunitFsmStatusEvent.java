/*
 * Turns the subunit status code in msgData into a SubunitStatus at construction.
 */
package com.bratetix.vipcomelit.events.vip.subunit;

import app.gateway.model.BaseMessage;
import app.gateway.parse.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration state of a VIP unit on the engine.
 */
public final class SubunitFsmStatusEvent extends BaseMessage {

    public enum SubunitStatus {
        IDLE(0),
        REGISTERED(1),
        FAILWAIT(2),
        INVALID_VALUE(-1);

        private final int code;

        SubunitStatus(int code) {
            this.code = code;
        }

        /**
         * Matches by stored code: 1 gives REGISTERED, 2 gives FAILWAIT, and an unlisted code such
         * as 7 gives INVALID_VALUE.
         */
        public static SubunitStatus fromCode(int code) {
            for (SubunitStatus val : values())
                if (val.code == code)
                    return val;
            return INVALID_VALUE;
        }
    }

    private final SubunitStatus status;

    public SubunitFsmStatusEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // The code goes through parseIntField, then fromCode, so an unknown value is kept as
        // INVALID_VALUE rather than thrown.
        status = SubunitStatus.fromCode(JsonUtils.parseIntField(msgData, "subunit_fsm_status_id"));
    }

    public SubunitStatus getStatus() {
        return status;
    }
}
