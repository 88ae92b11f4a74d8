/*
 * Unit kinds keyed by numeric code, with UNKNOWN and INVALID_VALUE for codes outside the real
 * kinds.
 */
package app.gateway.types;

public enum UnitKind {
    PORTER(0),
    INT_UNIT(1),
    CPS(2),
    CFP(3),
    CAMERA(4),
    VID_OUT(5),
    IO(6),
    CAMERA_RTSP(99),
    UNKNOWN(100),
    INVALID_VALUE(-1);

    private int code;

    UnitKind(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values in order and returns the first match, else UNKNOWN; e.g. 99 gives CAMERA_RTSP,
     * 7 gives UNKNOWN, -1 gives INVALID_VALUE.
     */
    public static UnitKind fromCode(int code)
    {
        for (UnitKind val : values())
            if (val.getCode() == code)
                return val;
        return UNKNOWN;
    }
}
