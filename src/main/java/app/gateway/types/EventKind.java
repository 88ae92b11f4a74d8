/*
 * Converts between the event codes 0 to 6 that EventMessage reads from event_id and their
 * constants; fromCode(3) returns RELEASED. Codes 0 and 1 carry the same names as in RtspEventType.
 */
package app.gateway.types;

public enum EventKind {
    TIMER_EXPIRED(0),
    CONNECTION_ERROR(1),
    HANDLE_MEDIAREQ(2),
    RELEASED(3),
    CAP_REPORT(4),
    IN_DIVERTED(5),
    OUT_DIVERTED(6),
    INVALID_VALUE(-1);

    private final int code;

    EventKind(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static EventKind fromCode(int code) {
        for (EventKind val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
