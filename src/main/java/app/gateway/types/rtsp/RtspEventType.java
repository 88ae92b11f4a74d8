/*
 * Converts between RTSP event codes and their constants; TIMER_EXPIRED (0) and CONNECTION_ERROR
 * (1) have the same names and codes as in EventKind, and fromCode(2) gives INVALID_VALUE.
 */
package app.gateway.types.rtsp;

public enum RtspEventType {
    TIMER_EXPIRED(0),
    CONNECTION_ERROR(1),
    INVALID_VALUE(-1);

    private final int code;

    RtspEventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static RtspEventType fromCode(int code) {
        for (RtspEventType val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
