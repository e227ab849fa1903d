/*
 * The UHF regions that the reader reports in its info, each with the code the reader sends and the
 * band it covers. fromCode gives null for a code the SDK doesn't know, so a newer reader's region
 * reads as unknown instead of failing the open.
 */
package in.mitazo.ucr10;

/** The UHF region the reader is set to. */
public enum Region {
    US(1, "902–928 MHz"),
    EU(2, "865–868 MHz"),
    CHINA(3, "920.5–924.5 MHz"),
    KOREA(4, "917–920.8 MHz"),
    JAPAN(5, "916.8–920.8 MHz"),
    INDIA(6, "865–867 MHz");

    /** The code the reader sends for this region. */
    final int code;
    /** The band the region covers, for display. */
    public final String range;

    Region(int code, String range) {
        this.code = code;
        this.range = range;
    }

    /** The region with this code, or null when the SDK doesn't know it. */
    static Region fromCode(int code) {
        for (Region r : values()) if (r.code == code) return r;
        return null;
    }
}
