/*
 * Two-value status where only code 0 counts as OK. fromCode returns ERROR for -1 and for every
 * other code, such as 1 or 5.
 */
package com.bratetix.vipcomelit.model.channel;

public enum SessionNonce {
    OK(0),
    ERROR(-1);

    private final int code;

    SessionNonce(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give ERROR.
     */
    public static SessionNonce fromCode(int code) {
        for (SessionNonce val : values())
            if (val.getCode() == code)
                return val;
        return ERROR;
    }
}
