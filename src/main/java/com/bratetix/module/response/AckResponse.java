/*
 * Models a plain acknowledgement with no payload of its own; the factory returns it only when the
 * shared checks in the base class accept the raw reply, otherwise null.
 */
package com.bratetix.module.response;

import com.bratetix.module.v.request.Request;

public class AckResponse extends Response {

    protected AckResponse(Request connection, int messageId) {
        super(connection, messageId);
    }

    public static AckResponse parse(Request connection, int messageId, String rawResponse) {
        AckResponse response = new AckResponse(connection, messageId);
        if (!response.isValid(rawResponse)) {
            return null;
        }
        return response;
    }

    public boolean isValid(String rawResponse) {
        return super.parseResponse(rawResponse) != null;
    }
}
