/*
 * Pairs a result string with a session id; both are plain Strings stored and returned unchanged,
 * and both are null until set.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class SmartDeviceInfo implements Serializable {
    private String result;

    private String sessionId;

    public String getResult() {
        return result;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
