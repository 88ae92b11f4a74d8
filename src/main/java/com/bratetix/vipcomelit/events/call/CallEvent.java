/*
 * Represents one unit's call state, built either from explicit values or from a JSON message. Both
 * constructors set the role before calling applyFsmStatus, because the mapping from state machine
 * status to connection state reads the role. The JSON path also collects priority and flag markers
 * into pendingMessages and splits the peer address into label and detail.
 */
package com.bratetix.vipcomelit.events.call;

import com.bratetix.vipcomelit.model.call.CallFsmStatus;

import app.gateway.model.StatefulUnit;
import app.gateway.parse.JsonUtils;
import app.gateway.types.CallDirection;
import app.gateway.types.CallMode;
import app.gateway.types.ConnState;
import app.gateway.types.Priority;
import app.gateway.types.UnitKind;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallEvent extends StatefulUnit {
    /**
     * id, dbId, callFsmId, label and detail go to the parent, role and direction are set here, and
     * status is derived from callFsmStatus.
     */
    public CallEvent(int id, int dbId, CallFsmStatus callFsmStatus, int callFsmId, String label, String detail, UnitKind role, CallMode callMode, CallDirection callDirection) {
        super(id, dbId, callFsmId, label, detail);

        this.role = role;
        direction = callDirection;

        // the status mapping depends on the role, so it is applied once the role is set
        applyFsmStatus(callFsmStatus);
    }

    /**
     * Maps the state machine status to a ConnState. Only OUT_ALERTING depends on the role: a CPS
     * or INT_UNIT unit shows as IDLE and any other role as WAIT_OUT, so the role must be set
     * before this runs.
     */
    private void applyFsmStatus(CallFsmStatus callFsmStatus) {
        switch (callFsmStatus) {
            case IDLE -> status = ConnState.IDLE;
            case OUT_INITIATED -> status = ConnState.WAIT_OUT;
            case OUT_ALERTING -> {
                if (getRole() == UnitKind.CPS || getRole() == UnitKind.INT_UNIT) {
                    status = ConnState.IDLE;
                } else {
                    status = ConnState.WAIT_OUT;
                }
            }
            case IN_ALERTING -> status = ConnState.WAIT_IN;
            case CONNECTED -> status = ConnState.CONNECTED;
            case CLOSED -> status = ConnState.CLOSED;
        }
    }

    /**
     * what role is the unit acting
     */
    private final UnitKind role;

    public UnitKind getRole() {
        return role;
    }


    public CallEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        CallFsmStatus callFsmStatus = CallFsmStatus.fromCode(JsonUtils.parseIntField(msgData, "call_fsm_status_id"));
        // Only the three ringing states OUT_INITIATED, IN_ALERTING and OUT_ALERTING read call
        // details; every other status leaves direction and role as INVALID_VALUE.
        switch (callFsmStatus) {
            default -> {
                direction = CallDirection.INVALID_VALUE;
                CallMode callType = CallMode.INVALID_VALUE;
                role = UnitKind.INVALID_VALUE;
            }
            case OUT_INITIATED, IN_ALERTING, OUT_ALERTING -> {
                CallMode callType = CallMode.fromCode(JsonUtils.optIntField(msgData, "call_type_id"));

                // Each flag equal to 1 appends its marker in this fixed order, so with priocall2
                // and group both set the list becomes [PRIORITY_2, GROUP].
                if (JsonUtils.optIntField(msgData, "call_flag_priocall1") == 1) {
                    pendingMessages.add(Priority.PRIORITY_1);
                }
                if (JsonUtils.optIntField(msgData, "call_flag_priocall2") == 1) {
                    pendingMessages.add(Priority.PRIORITY_2);
                }
                if (JsonUtils.optIntField(msgData, "call_flag_priocall3") == 1) {
                    pendingMessages.add(Priority.PRIORITY_3);
                }
                if (JsonUtils.optIntField(msgData, "call_flag_priocall4") == 1) {
                    pendingMessages.add(Priority.PRIORITY_4);
                }
                if (JsonUtils.optIntField(msgData, "call_flag_captured") == 1) {
                    pendingMessages.add(Priority.CAPTURED);
                }
                if (JsonUtils.optIntField(msgData, "call_flag_diverted") == 1) {
                    pendingMessages.add(Priority.DIVERTED);
                }
                if (JsonUtils.optIntField(msgData, "call_flag_group") == 1) {
                    pendingMessages.add(Priority.GROUP);
                }

                direction = CallDirection.fromCode(JsonUtils.optIntField(msgData, "call_direction_id"));

                // role_id is read with parseIntField, unlike the optional fields above, and has to
                // be set before applyFsmStatus runs at the end.
                role = UnitKind.fromCode(JsonUtils.parseIntField(msgData, "role_id"));
            }
        }

        // getString throws JSONException when peer_logaddr is missing, even for states that skip
        // the call details.
        String peerLogAddr = msgData.getString("peer_logaddr");
        setLabel(JsonUtils.beforeHash(peerLogAddr));
        setDetail(JsonUtils.afterHash(peerLogAddr));

        applyFsmStatus(callFsmStatus);
    }

    @Override
    public boolean isRoutable() {
        return true;
    }
}
