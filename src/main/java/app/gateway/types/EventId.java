/*
 * Converts between event codes 0 to 6 and their constants; fromCode(5) returns FIRE_ALERT.
 * UNEXPECTED_MSG and CTP_DISCONNECTED carry codes 9 and 10 in DisconnectCause, so matching codes
 * does not map one enum to the other.
 */
package app.gateway.types;

public enum EventId {
    RECEIVED_STATUS(0),
    RELEASE(1),
    UNEXPECTED_MSG(2),
    CTP_DISCONNECTED(3),
    CFP_CALL(4),
    FIRE_ALERT(5),
    SET_VIRT_INP(6),
    INVALID_VALUE(-1);

    private final int code;

    EventId(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static EventId fromCode(int code) {
        for (EventId val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
