/*
 * Converts between disconnect cause codes, numbered without gaps from 0 (NORMAL) to 10
 * (CTP_DISCONNECTED), and their constants. fromCode scans values() in order, so fromCode(7)
 * returns USER_BUSY and fromCode(11) returns INVALID_VALUE.
 */
package app.gateway.types;

public enum DisconnectCause {
    NORMAL(0),
    UNKNOWN(1),
    REJECTED(2),
    DIVERTED(3),
    DEVICE_NOT_EXIST(4),
    USER_NOT_FOUND(5),
    SYSTEM_BUSY(6),
    USER_BUSY(7),
    NON_SELECTED(8),
    UNEXPECTED_MSG(9),
    CTP_DISCONNECTED(10),
    INVALID_VALUE(-1);

    private final int code;

    DisconnectCause(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static DisconnectCause fromCode(int code) {
        for (DisconnectCause val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
