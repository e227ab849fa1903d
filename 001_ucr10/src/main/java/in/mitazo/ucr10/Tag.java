/*
 * Holds one tag read, built only inside the package. The constructor keeps the raw RSSI, derives
 * the dBm value from it through Ucr10Reader.rssiDbm, and turns null data into an empty string.
 */
package in.mitazo.ucr10;

/**
 * One read of a tag. Immutable.
 */
public final class Tag {

    public final String epc;

    /** dBm, converted from {@link #rawRssi}. */
    public final int rssi;

    /** RSSI value as the reader sent it. */
    public final int rawRssi;

    /** kHz. */
    public final int frequencyKhz;

    public final int phase;

    /** Never null; empty when the read carries no data. */
    public final String data;

    public final long timestamp;

    Tag(String epc, int rawRssi, int frequencyKhz, int phase, String data, long timestamp) {
        this.epc = epc;
        this.rawRssi = rawRssi;
        this.rssi = Ucr10Reader.rssiDbm(rawRssi);
        this.frequencyKhz = frequencyKhz;
        this.phase = phase;
        this.data = data == null ? "" : data;
        this.timestamp = timestamp;
    }

    /**
     * Copies every field except data and recomputes the dBm value from rawRssi, so the two RSSI
     * fields stay in step.
     */
    Tag withData(String d) {
        return new Tag(epc, rawRssi, frequencyKhz, phase, d, timestamp);
    }

    @Override
    public String toString() {
        return epc + " " + rssi + " dBm" + (data.isEmpty() ? "" : " data=" + data);
    }
}
