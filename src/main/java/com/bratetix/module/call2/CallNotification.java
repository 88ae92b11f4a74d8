package com.bratetix.module.call2;

import app.gateway.sdk.types.Protocol;

import java.io.Serializable;

public class CallNotification implements Serializable {

    public CallNotification(int callId, int streamId, String originator, String destination, Protocol protocol) {
        System.currentTimeMillis();
    }
}
