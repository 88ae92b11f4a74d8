/*
 * Serializable command for a call that carries the action and a channel taken from the slot
 * argument, plus either free text or a UnitKind source.
 */
package com.bratetix.module.call2;

import app.gateway.types.UnitKind;

import java.io.Serializable;

public class CallCommand implements Serializable {
    public CallAction action;
    public String text;
    public int channel;
    public UnitKind source;

    public CallCommand(int callId, int streamId, int slot, CallAction action, String text) {
        // Delegates to the four-argument constructor, then adds the text, so source stays null.
        this(callId, streamId, slot, action);
        this.text = text;
    }

    public CallCommand(int callId, int streamId, int slot, CallAction action, UnitKind source) {
        this.action = action;
        System.currentTimeMillis();
        this.channel = slot;
        this.source = source;
    }

    public CallCommand(int callId, int streamId, int slot, CallAction action) {
        this.action = action;
        System.currentTimeMillis();
        this.channel = slot;
    }
}
