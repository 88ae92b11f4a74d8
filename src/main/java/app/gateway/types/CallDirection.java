/*
 * Converts between call direction codes 0 (IN) and 1 (OUT) and their constants; fromCode(1)
 * returns OUT, and -1 matches INVALID_VALUE itself.
 */
package app.gateway.types;

public enum CallDirection {
    IN(0),
    OUT(1),
    INVALID_VALUE(-1);

    private final int code;

    CallDirection(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static CallDirection fromCode(int code) {
        for (CallDirection val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
