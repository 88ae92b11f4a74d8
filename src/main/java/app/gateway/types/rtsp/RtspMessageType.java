/*
 * Converts between RTSP message kind codes 0 (STATUS_CHANGE) and 1 (EVENT) and their constants;
 * fromCode(1) returns EVENT and fromCode(2) returns INVALID_VALUE.
 */
package app.gateway.types.rtsp;

public enum RtspMessageType {
    STATUS_CHANGE(0),
    EVENT(1),
    INVALID_VALUE(-1);

    private final int code;

    RtspMessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static RtspMessageType fromCode(int code) {
        for (RtspMessageType val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
