/*
 * Serializable holder for an HTTP error message and status code, filled in by ErrorMapper.
 */
package com.jalletia.drareza.api;

import java.io.Serializable;

public class ApiError implements Serializable {
    private String message;
    private int code;

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Stores nothing, so the key that fromResponse passes in is dropped.
     */
    public void setKey(String key) {
    }
}
