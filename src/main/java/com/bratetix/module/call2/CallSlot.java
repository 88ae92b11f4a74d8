/*
 * Keeps only the slot number given to its constructor.
 */
package com.bratetix.module.call2;

import app.gateway.types.CallDirection;

public class CallSlot {
    public int slot;

    public CallSlot(int callId, int streamId, int slot, CallDirection device) {
        this.slot = slot;
    }
}
