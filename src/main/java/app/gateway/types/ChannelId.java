/*
 * Converts between channel codes 0 (AUDIO) and 1 (VIDEO) and their constants; a code such as 2
 * finds no match and falls through to INVALID_VALUE.
 */
package app.gateway.types;

public enum ChannelId {
    AUDIO(0),
    VIDEO(1),
    INVALID_VALUE(-1);

    private final int code;

    ChannelId(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static ChannelId fromCode(int code) {
        for (ChannelId val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
