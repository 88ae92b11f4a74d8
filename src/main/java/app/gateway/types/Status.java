/*
 * Converts between the status codes 0 (CLOSED) and 1 (OPEN) and their constants; fromCode(1)
 * returns OPEN.
 */
package app.gateway.types;

public enum Status {
    CLOSED(0),
    OPEN(1),
    INVALID_VALUE(-1);

    private final int code;

    Status(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static Status fromCode(int code) {
        for (Status val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
