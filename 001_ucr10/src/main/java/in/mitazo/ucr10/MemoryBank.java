/*
 * The four memory banks of a Gen2 tag. The reader numbers them as Gen2 does, 0 to 3, which is the
 * order of the constants, so Ucr10Reader sends a bank's ordinal.
 */
package in.mitazo.ucr10;

/** A Gen2 tag memory bank. */
public enum MemoryBank {
    RESERVED, EPC, TID, USER
}
