/*
 * Converts between RTSP state machine status codes 0 (IDLE) to 6 (CLOSED) and their constants;
 * fromCode(5) returns CONNECTED, and any code outside 0 to 6 returns INVALID_VALUE.
 */
package app.gateway.types.rtsp;

public enum RtspFsmStatus {
    IDLE(0),
    WAIT_FOR_CONN(1),
    WAIT_OPT(2),
    WAIT_DSC(3),
    WAIT_SET(4),
    CONNECTED(5),
    CLOSED(6),
    INVALID_VALUE(-1);

    private final int code;

    RtspFsmStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static RtspFsmStatus fromCode(int code) {
        for (RtspFsmStatus val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
