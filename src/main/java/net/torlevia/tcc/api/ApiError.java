/*
 * Serializable error value holding a numeric code and a user-facing message, filled through the
 * no-argument constructor and setters or through the three-argument constructor.
 */
package net.torlevia.tcc.api;

import java.io.Serializable;

public class ApiError implements Serializable {

    private int code;
    private String message;

    public ApiError() {}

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

    public void setTitle(String title) {
        // The title is not kept.
    }

    /**
     * The title argument is accepted but is not stored in any field.
     */
    public ApiError(int code, String title, String message) {
        this.code = code;
        this.message = message;
    }
}
