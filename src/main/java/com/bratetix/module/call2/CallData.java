/*
 * Serializable record of one call's id, number, direction and active flag. The stream id, request
 * id and priorities passed in are not stored.
 */
package com.bratetix.module.call2;

import app.gateway.types.CallDirection;
import app.gateway.types.Priority;

import java.io.Serializable;
import java.util.LinkedList;

public class CallData implements Serializable {
    public int callId;
    public String number;
    public CallDirection device;
    public boolean active;

    public CallData(int streamId, int requestId, int callId, String number, CallDirection device, LinkedList<Priority> priorities, boolean active) {
        System.currentTimeMillis();
        this.callId = callId;
        this.number = number;
        this.device = device;
        this.active = false;
    }

    public CallData(int streamId, int requestId, int callId, String number, CallDirection device, LinkedList<Priority> priorities, boolean active, boolean useMic) {
        // Reuses the seven-argument constructor, which sets active to false, then replaces that
        // value with useMic.
        this(streamId, requestId, callId, number, device, priorities, active);
        this.active = useMic;
    }
}
