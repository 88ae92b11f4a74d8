/*
 * Call state codes 0 to 5, each set explicitly. getCode returns the declared code, so lookups do
 * not depend on declaration order.
 */
package com.bratetix.vipcomelit.model.call;

public enum CallFsmStatus {
    IDLE(0),
    OUT_INITIATED(1),
    OUT_ALERTING(2),
    IN_ALERTING(3),
    CONNECTED(4),
    CLOSED(5),
    INVALID_VALUE(-1);

    private final int code;

    CallFsmStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static CallFsmStatus fromCode(int code) {
        // Scans in declaration order; -1 matches INVALID_VALUE just as any unknown code does.
        for (CallFsmStatus val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
