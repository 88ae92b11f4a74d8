/*
 * Turns a connection failure event into an error type.
 */
package com.bratetix.vipcomelit.events.connection;

import app.gateway.model.EventMessage;
import app.gateway.types.ErrorType;
import app.gateway.types.EventKind;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectionFailureEvent extends EventMessage {
    public ConnectionFailureEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Only an event id of CONNECTION_ERROR gives CONNECTION_ERROR; every other id gives
        // TIMEOUT_EXPIRED.
        result = this.eventId == EventKind.CONNECTION_ERROR ? ErrorType.CONNECTION_ERROR : ErrorType.TIMEOUT_EXPIRED;
    }

    private final ErrorType result;

    public ErrorType getResult() {
        return result;
    }
}
