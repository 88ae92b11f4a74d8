/*
 * Serializable call record built from call id, slot, users, number and disconnect cause. It
 * declares no fields.
 */
package com.bratetix.module.call2;

import app.gateway.types.DisconnectCause;

import java.io.Serializable;

public class CallRecord implements Serializable {

    public CallRecord(int callId, int slot, String users, String number, DisconnectCause protocol) {
        System.currentTimeMillis();
    }

}
