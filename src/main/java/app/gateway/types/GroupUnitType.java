/*
 * Group unit kinds, each with a fixed numeric code from getCode; UNKNOWN uses 100.
 */
package app.gateway.types;

public enum GroupUnitType {
    GU_VIP(0),
    GU_SAFE(1),
    GU_TVCC(2),
    GU_RTSP(3),
    GU_SAFE_PLAYBACK(4),
    UNKNOWN(100);

    private int code;

    GroupUnitType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
