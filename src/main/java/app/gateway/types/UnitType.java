/*
 * Unit types keyed by numeric code. fromCode returns the matching constant, else UNKNOWN: e.g. 4
 * gives RTSP, -1 gives NONE, 5 gives UNKNOWN.
 */
package app.gateway.types;

public enum UnitType {
    NONE(-1),
    VIP(0),
    SAFE(1),
    HOME_AUTOMATION(2),
    TVCC(3),
    RTSP(4),
    UNKNOWN(100);

    private int code;

    UnitType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static UnitType fromCode(int code)
    {
        for (UnitType val : values())
            if (val.getCode() == code)
                return val;
        return UNKNOWN;
    }
}
