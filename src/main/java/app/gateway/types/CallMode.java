/*
 * Converts between call mode codes 0 (NORMAL) and 1 (CFP) and their constants; fromCode checks the
 * constants in declaration order, so fromCode(1) returns CFP.
 */
package app.gateway.types;

public enum CallMode {
    NORMAL(0),
    CFP(1),
    INVALID_VALUE(-1);

    private final int code;

    CallMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static CallMode fromCode(int code) {
        for (CallMode val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
