/*
 * Serializable error holder that keeps only a message; setKey and setCode discard their arguments.
 */
package com.jalletia.sphlib.api;

import java.io.Serializable;

public class LibApiError implements Serializable {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setKey(String key) {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(int code) {
    }
}
