package com.bratetix.module.request;

import com.bratetix.module.v.request.Request;

/**
 * Pairs a request with the time it was last sent and its remaining retries; both change when it is
 * resent.
 */
public class PendingRequest {

    private long timestamp;
    private Request session;
    private int timeout;

    public PendingRequest(Request session,long timestamp, int timeout) {
        this.timestamp = timestamp;
        this.timeout = timeout;
        this.session = session;
    }

    public Request getSession() {
        return session;
    }

    public int getTimeout() {
        return timeout;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
