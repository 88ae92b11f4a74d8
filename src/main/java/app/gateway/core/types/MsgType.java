/*
 * Converts between the integer message-type codes 0 to 3 and their constants; INVALID_VALUE
 * carries -1.
 */
package app.gateway.core.types;

public enum MsgType {
    VIPER_CONNECTION_EVENT(0),
    VIPER_CHANNEL_OPEN_RES(1),
    VIPER_CHANNEL_MSG(2),
    LIBRARY_STATUS_MSG(3),
    INVALID_VALUE(-1);

    private final int code;

    MsgType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static MsgType fromCode(int code) {
        // Linear scan in declaration order: fromCode(2) gives VIPER_CHANNEL_MSG, and fromCode(-1)
        // matches INVALID_VALUE directly.
        for (MsgType val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
