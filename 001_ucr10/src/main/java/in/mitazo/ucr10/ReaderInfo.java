/*
 * Holds the reader details as final fields. The package-private constructor turns a null serial
 * into an empty string, so toString can test it without a null check.
 */
package in.mitazo.ucr10;

/** Reader details: firmware, serial, power, region, module type. */
public final class ReaderInfo {

    public final String firmware;
    /** Never null; may be empty. */
    public final String serial;
    public final int powerDbm;
    public final Region region;
    public final int moduleType;

    ReaderInfo(String firmware, String serial, int powerDbm, Region region, int moduleType) {
        this.firmware = firmware;
        this.serial = serial == null ? "" : serial;
        this.powerDbm = powerDbm;
        this.region = region;
        this.moduleType = moduleType;
    }

    @Override
    public String toString() {
        // Shows only the firmware and the serial, and drops the serial part when it is empty.
        return "UCR10 · FW " + firmware
                + (serial.isEmpty() ? "" : " · SN " + serial);
    }
}
