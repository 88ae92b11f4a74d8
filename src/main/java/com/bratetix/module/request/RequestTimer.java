/*
 * Declares the reasons a request can time out; expiry is the only one.
 */
package com.bratetix.module.request;

import com.bratetix.module.v.request.Request;

public class RequestTimer {

    public enum TimeoutReason {
        TIMEOUT_EXPIRED
    }

    public RequestTimer(TimeoutReason timeoutReason, Request session) {
    }
}
