/*
 * Serializable call notification built from call and stream ids, both parties and a disconnect
 * cause. It declares no fields.
 */
package com.bratetix.module.call2;

import app.gateway.types.DisconnectCause;

import java.io.Serializable;

public class CallNotification implements Serializable {

    public CallNotification(int callId, int streamId, String originator, String destination, DisconnectCause protocol) {
        System.currentTimeMillis();
    }
}
