/*
 * Login that also carries a free-form status string, which starts as the name of
 * Status.INVALID_VALUE.
 */
package com.bratetix.module.session.login;

import app.gateway.types.Status;

public class StatusLogin extends Login {
    private String status;

    public StatusLogin() {
        this.status = Status.INVALID_VALUE.name();
    }

    public String getStatus() {
        return status;
    }

    /**
     * Checks user and code with no index and hashes with zone and level -1.
     */
    public boolean verify(String u, String c) {
        if (!setCredentials(u, c, null))
            return false;
        if (!storeHash(-1, -1))
            return false;
        return true;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
