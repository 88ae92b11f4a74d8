/*
 * Reads two codes from msgData into the Type and State enums at construction. Each lookup matches
 * the stored code, not the ordinal.
 */
package com.bratetix.vipcomelit.events.connection;

import app.gateway.model.BaseMessage;
import app.gateway.parse.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of the engine's link to the intercom gateway: the outcome of a P2P connect (type) and the
 * loss of an established link (state).
 */
public final class ConnectionEvent extends BaseMessage {

    public enum Type {
        P2P_CONNECTION_READY(0),
        CONNECTION_ERROR(1),
        INVALID_VALUE(-1);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        /**
         * Linear search over values(). An unmatched code such as 5 returns INVALID_VALUE, as does
         * -1 itself, so the two cases look the same.
         */
        public static Type fromCode(int code) {
            for (Type val : values())
                if (val.code == code)
                    return val;
            return INVALID_VALUE;
        }
    }

    public enum State {
        CONNECTED(0),
        CONNECTION_LOST(1),
        INVALID_VALUE(-1);

        private final int code;

        State(int code) {
            this.code = code;
        }

        /**
         * Same lookup as Type.fromCode: 0 is CONNECTED, 1 is CONNECTION_LOST, and anything else is
         * INVALID_VALUE.
         */
        public static State fromCode(int code) {
            for (State val : values())
                if (val.code == code)
                    return val;
            return INVALID_VALUE;
        }
    }

    private final Type type;
    private final State state;

    public ConnectionEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Both fields are read through optIntField rather than parseIntField. Each result then
        // goes through fromCode, where an unknown code ends as INVALID_VALUE instead of an error.
        type = Type.fromCode(JsonUtils.optIntField(msgData, "type_id"));
        state = State.fromCode(JsonUtils.optIntField(msgData, "state_id"));
    }

    public Type getType() {
        return type;
    }

    public State getState() {
        return state;
    }
}
