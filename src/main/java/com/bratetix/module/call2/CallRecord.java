package com.bratetix.module.call2;

import app.gateway.sdk.types.Protocol;

import java.io.Serializable;

/**
 * Serializable, so instances can be written with Java object serialization.
 */
public class CallRecord implements Serializable {

    public CallRecord(int callId, int slot, String users, String number, Protocol protocol) {
        System.currentTimeMillis();
    }

}
