/*
 * Describes the outcome of a call toward a peer. It splits the required peer_logaddr into owner
 * and unit parts and derives the direction and action result from the event id.
 */
package com.bratetix.vipcomelit.events.connection;

import app.gateway.model.EventMessage;
import app.gateway.parse.JsonUtils;
import app.gateway.types.ActionResult;
import app.gateway.types.Direction;
import app.gateway.types.EventKind;

import org.json.JSONException;
import org.json.JSONObject;

public final class PeerCallEvent extends EventMessage {
    public PeerCallEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // getString throws JSONException when peer_logaddr is missing, before the event id is
        // looked at.
        String peerLogAddr = msgData.getString("peer_logaddr");
        peerLogAddrOwner = JsonUtils.beforeHash(peerLogAddr);
        peerLogAddrUnit = JsonUtils.afterHash(peerLogAddr);

        // a diverted incoming call is taken as completed without reading an action result
        if (eventId == EventKind.IN_DIVERTED) {
            actionResult = ActionResult.COMPLETED;
            direction = Direction.IN;
        } else {
            // Every event id other than IN_DIVERTED counts as outgoing and needs action_result_id
            // in the message, which ActionResult.fromCode maps.
            actionResult = ActionResult.fromCode(JsonUtils.parseIntField(msgData, "action_result_id"));
            direction = Direction.OUT;
        }
    }

    private final Direction direction;
    private final ActionResult actionResult;
    private final String peerLogAddrUnit;
    private final String peerLogAddrOwner;

    public Direction getDirection() {
        return direction;
    }


    public ActionResult getActionResult() {
        return actionResult;
    }

    public String getPeerLogAddrUnit() {
        return peerLogAddrUnit;
    }

    public String getPeerLogAddrOwner() {
        return peerLogAddrOwner;
    }
}
