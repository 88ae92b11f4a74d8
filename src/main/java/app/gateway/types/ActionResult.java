/*
 * Converts between the action outcome codes 0 (COMPLETED) and 1 (FAILED) and their constants;
 * fromCode scans values() in order, so fromCode(1) returns FAILED.
 */
package app.gateway.types;

public enum ActionResult {
    COMPLETED(0),
    FAILED(1),
    INVALID_VALUE(-1);

    private final int code;

    ActionResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static ActionResult fromCode(int code) {
        for (ActionResult val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
