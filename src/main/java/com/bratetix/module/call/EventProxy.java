/*
 * Holds events for the UI until the receiver says it is ready, then posts them to the event hub in
 * arrival order and posts later events directly. Once shut down it drops everything.
 */
package com.bratetix.module.call;

import android.util.Log;

import app.gateway.EventHub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventProxy implements Serializable {
    private EventHub receiver;
    /**
     * Volatile so isShutDown sees the latest value without taking the lock.
     */
    private volatile boolean shutDown = false;
    private boolean ready = false;
    private List<Object> pendingEvents = new ArrayList<>();

    public EventProxy(EventHub receiver) {
        this.receiver = receiver;
    }

    /**
     * Synchronized with markReady, so no event can be queued after the flush has emptied the list
     * and left unsent.
     */
    public synchronized void dispatch(Object arg) {
        if (this.isShutDown()) {
            Log.w("CALL_EVT_PROXY", "Received event but proxy was shutted up");
            return;
        }
        if (ready) {
            Log.i("CALL_EVT_PROXY", "receiver ready send event " + arg   + " instance: " +  this);
            this.receiver.post(arg);
        } else {
            Log.i("CALL_EVT_PROXY", "receiver not ready store event " + arg + " instance: " +  this);
            this.pendingEvents.add(arg);
        }
    }

    public synchronized void markReady() {
        if (this.isShutDown()) {
            Log.w("CALL_EVT_PROXY", "Received event but proxy was shutted up");
            return;
        }
        Log.i("CALL_EVT_PROXY", "receiver is now ready, stored events: " + this.pendingEvents  + " is list empty: " + this.pendingEvents.isEmpty()  + " instance: " +  this);
        // Removing from the front keeps arrival order; null entries are skipped.
        while (!pendingEvents.isEmpty()) {
            Object evt = pendingEvents.remove(0);
            if (evt != null) {
                Log.i("CALL_EVT_PROXY", "forward event " + evt + " instance: " + this);
                receiver.post(evt);
            }
        }

        // Set only after the flush and under the same lock, so direct posts never overtake events
        // still held.
        this.ready = true;
    }

    public boolean isShutDown() {
        return this.shutDown;
    }

    public synchronized void setShutDown(boolean arg) {
        this.shutDown = arg;
    }

}
