/*
 * Each flag is a distinct bit, so flags can be OR-ed into one mask; e.g. AUDIO_DST|VIDEO_DST is 5.
 */
package app.gateway.types;

public enum StreamFlags {
    AUDIO_DST(1),
    AUDIO_SRC(2),
    VIDEO_DST(4),
    VIDEO_SRC(8),
    OPENDOOR(16),
    MSTREAM(32),
    NONE(0);
    private int bit;

    StreamFlags(int bit) {
        this.bit = bit;
    }

    public int getBit() {
        return bit;
    }
}
