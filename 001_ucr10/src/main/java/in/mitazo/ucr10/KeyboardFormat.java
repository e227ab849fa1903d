/*
 * Describes how the reader types a tag as keystrokes and converts that description to and from the
 * reader's 32-byte settings block. Each setter checks its argument and then builds a whole new
 * instance through the private constructor, so a value never changes once made. toBytes packs the
 * fields at fixed offsets and fromBytes unpacks them, clamping or replacing values a setter would
 * reject. equals and hashCode compare those packed bytes, so two formats that encode to the same
 * block are equal.
 */
package in.mitazo.ucr10;

import java.util.Arrays;

/**
 * How the reader types a tag as keystrokes: an optional prefix, the tag ID (optionally cut to a
 * byte range) in the chosen encoding, an optional suffix, plus the key, tag and repeat timings.
 * Immutable; the {@code with...} methods return changed copies. {@link #DEFAULT}: HEX encoding,
 * no cut, no prefix, suffix "\n", 3 ms between keys, 10 ms between tags, 500 ms repeat filter.
 */
public final class KeyboardFormat {

    /** How the tag ID is rendered as keystrokes. */
    public enum Encoding {HEX, ASCII, DECIMAL, DECIMAL_PADDED}

    /**
     * The key interval of 3 lies inside the 1..255 range that withKeyIntervalMs enforces, and
     * fromBytes falls back to it when a block carries 0 in that slot.
     */
    public static final KeyboardFormat DEFAULT =
            new KeyboardFormat(Encoding.HEX, "", "\n", false, false, 0, 0, 3, 10, 500);

    /**
     * toBytes always allocates this many bytes, but fromBytes reads only through offset 22, which
     * is why it accepts blocks as short as 23 bytes.
     */
    static final int BLOCK_SIZE = 32;

    public final Encoding encoding;
    /**
     * Never null, because typeable turns null into the empty string and caps the length at 8,
     * which keeps each text inside its 8-byte slot.
     */
    public final String prefix, suffix;
    /**
     * cutFromEnd has meaning only when cut is set, and withoutCut clears both together along with
     * offset and length.
     */
    public final boolean cut, cutFromEnd;
    public final int cutOffset, cutLength;
    /**
     * Written as a single byte, so the 1..255 range from withKeyIntervalMs is what fits.
     */
    public final int keyIntervalMs;
    /** After the current string, multiples of 10 ms, 0..2550. Rounded by the setters. */
    public final int tagIntervalMs;
    /** 0..25500 ms (multiples of 100). Rounded by the setters. */
    public final int repeatFilterMs;

    /**
     * Stores its values as given, with no checks; the public setters validate and round, and
     * fromBytes clamps, before they call it.
     */
    private KeyboardFormat(Encoding encoding, String prefix, String suffix, boolean cut,
                           boolean cutFromEnd, int cutOffset, int cutLength,
                           int keyIntervalMs, int tagIntervalMs, int repeatFilterMs) {
        this.encoding = encoding;
        this.prefix = prefix;
        this.suffix = suffix;
        this.cut = cut;
        this.cutFromEnd = cutFromEnd;
        this.cutOffset = cutOffset;
        this.cutLength = cutLength;
        this.keyIntervalMs = keyIntervalMs;
        this.tagIntervalMs = tagIntervalMs;
        this.repeatFilterMs = repeatFilterMs;
    }

    public KeyboardFormat withEncoding(Encoding e) {
        if (e == null) throw new IllegalArgumentException("encoding");
        return new KeyboardFormat(e, prefix, suffix, cut, cutFromEnd, cutOffset, cutLength,
                keyIntervalMs, tagIntervalMs, repeatFilterMs);
    }

    /** At most 8 characters: printable ASCII, \n or \t. Null means none. */
    public KeyboardFormat withPrefix(String text) {
        return new KeyboardFormat(encoding, typeable(text, "prefix"), suffix, cut, cutFromEnd,
                cutOffset, cutLength, keyIntervalMs, tagIntervalMs, repeatFilterMs);
    }

    /** At most 8 characters: printable ASCII, \n or \t. Null means none. */
    public KeyboardFormat withSuffix(String text) {
        return new KeyboardFormat(encoding, prefix, typeable(text, "suffix"), cut, cutFromEnd,
                cutOffset, cutLength, keyIntervalMs, tagIntervalMs, repeatFilterMs);
    }

    /** Offset and length in bytes, each 0..64. */
    public KeyboardFormat withCut(int offsetBytes, int lengthBytes, boolean fromEnd) {
        // Both limits are checked before any copy is made, so a failed call produces no partly
        // changed result.
        check(offsetBytes, 0, 64, "offsetBytes");
        check(lengthBytes, 0, 64, "lengthBytes");
        return new KeyboardFormat(encoding, prefix, suffix, true, fromEnd, offsetBytes,
                lengthBytes, keyIntervalMs, tagIntervalMs, repeatFilterMs);
    }

    public KeyboardFormat withoutCut() {
        return new KeyboardFormat(encoding, prefix, suffix, false, false, 0, 0,
                keyIntervalMs, tagIntervalMs, repeatFilterMs);
    }

    /** ms between keystrokes inside a tag, 1..255. */
    public KeyboardFormat withKeyIntervalMs(int ms) {
        check(ms, 1, 255, "keyIntervalMs");
        return new KeyboardFormat(encoding, prefix, suffix, cut, cutFromEnd, cutOffset, cutLength,
                ms, tagIntervalMs, repeatFilterMs);
    }

    /** ms after a finished string, 0..2550 — rounded to a multiple of 10. */
    public KeyboardFormat withTagIntervalMs(int ms) {
        check(ms, 0, 2550, "tagIntervalMs");
        // Math.round on the float quotient rounds halves up: 2545 gives 254.5, which rounds to 255
        // and stores 2550, while 14 gives 1.4 and stores 10.
        return new KeyboardFormat(encoding, prefix, suffix, cut, cutFromEnd, cutOffset, cutLength,
                keyIntervalMs, Math.round(ms / 10f) * 10, repeatFilterMs);
    }

    /** Repeat filter in ms, 0..25500 — rounded to a multiple of 100. */
    public KeyboardFormat withRepeatFilterMs(int ms) {
        check(ms, 0, 25500, "repeatFilterMs");
        // The rounding works the same way in steps of 100, so 25450 stores 25500 and 49 stores 0.
        return new KeyboardFormat(encoding, prefix, suffix, cut, cutFromEnd, cutOffset, cutLength,
                keyIntervalMs, tagIntervalMs, Math.round(ms / 100f) * 100);
    }

    /** The 32-byte block written to the reader. Layout: [flags, offset, length, type,
     *  prefix 8, suffix 8, key interval, tag interval/10, repeat/100, then zeros]. */
    byte[] toBytes() {
        byte[] b = new byte[BLOCK_SIZE];
        // Bit 0 holds cut and bit 1 holds cutFromEnd, so a cut from the end gives 3 and no cut
        // gives 0.
        b[0] = (byte) ((cut ? 1 : 0) | (cutFromEnd ? 2 : 0));
        b[1] = (byte) cutOffset;
        b[2] = (byte) cutLength;
        // The wire value is the enum ordinal (HEX 0, ASCII 1, DECIMAL 2, DECIMAL_PADDED 3), so
        // reordering Encoding changes what the reader receives.
        b[3] = (byte) encoding.ordinal();
        put(b, 4, prefix);
        put(b, 12, suffix);
        b[20] = (byte) keyIntervalMs;
        // The largest value, 2550, divides to 255, which the byte cast stores as 0xFF; fromBytes
        // masks it with 0xFF and multiplies it back to 2550.
        b[21] = (byte) (tagIntervalMs / 10);
        b[22] = (byte) (repeatFilterMs / 100);
        return b;
    }

    /** Parses a block read from the reader. 23+ bytes needed; fewer yields {@link #DEFAULT}. */
    static KeyboardFormat fromBytes(byte[] b, int len) {
        // Null or short input returns the shared DEFAULT instead of throwing.
        if (b == null || len < 23) return DEFAULT;
        int format = b[3] & 0xFF;
        // An encoding byte past the last ordinal falls back to HEX instead of failing.
        Encoding enc = format < Encoding.values().length ? Encoding.values()[format] : Encoding.HEX;
        int key = b[20] & 0xFF;
        // Cut offset and length are clamped to 64, and a key interval of 0 is replaced by
        // DEFAULT's 3. The two one-byte timings are scaled back up, so a byte of 25 at offset 21
        // becomes 250 ms.
        return new KeyboardFormat(enc, text(b, 4), text(b, 12),
                (b[0] & 1) != 0,
                (b[0] & 2) != 0,
                Math.min(64, b[1] & 0xFF),
                Math.min(64, b[2] & 0xFF),
                key == 0 ? KeyboardFormat.DEFAULT.keyIntervalMs : key,
                (b[21] & 0xFF) * 10,
                (b[22] & 0xFF) * 100);
    }

    private static void put(byte[] b, int at, String s) {
        // Writes nothing past the end of the string, so the unused slot bytes stay 0 from the
        // fresh array and act as terminators for text. The char-to-byte cast loses nothing because
        // typeable allowed only ASCII.
        for (int i = 0; i < s.length(); i++) b[at + i] = (byte) s.charAt(i);
    }

    /**
     * A full 8-character prefix leaves no 0x00 in its slot, so the at + 8 bound is what stops the
     * read from running into the suffix.
     */
    private static String text(byte[] b, int at) {
        StringBuilder sb = new StringBuilder(8);
        // up to 8 bytes, ending early at a 0x00 terminator
        for (int i = at; i < at + 8 && b[i] != 0; i++) sb.append((char) (b[i] & 0xFF));
        return sb.toString();
    }

    private static String typeable(String s, String what) {
        if (s == null) return "";
        if (s.length() > 8) throw new IllegalArgumentException(what + " can be at most 8 characters");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Allows 0x20 through 0x7E plus newline and tab, and rejects every other character,
            // including non-ASCII ones.
            if ((c < 0x20 || c > 0x7E) && c != '\n' && c != '\t') {
                throw new IllegalArgumentException(what + " can only hold plain ASCII characters, \\n and \\t");
            }
        }
        return s;
    }

    private static void check(int v, int min, int max, String what) {
        if (v < min || v > max)
            throw new IllegalArgumentException(what + " must be " + min + ".." + max);
    }

    @Override
    public boolean equals(Object o) {
        // Every field lands somewhere in the packed block, so comparing blocks gives the same
        // answer as comparing the fields one by one.
        return o instanceof KeyboardFormat && Arrays.equals(toBytes(), ((KeyboardFormat) o).toBytes());
    }

    @Override
    public int hashCode() {
        // Hashes the same bytes that equals compares, which keeps the two consistent.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public String toString() {
        // Leaves out the key and tag intervals, so two unequal formats can print alike.
        return "KeyboardFormat{" + encoding
                + ", prefix=\"" + escape(prefix) + "\""
                + ", suffix=\"" + escape(suffix) + "\""
                + (cut ? ", cut " + cutOffset + "+" + cutLength + (cutFromEnd ? " from end" : "") : "")
                + ", repeat " + repeatFilterMs + " ms}";
    }

    private static String escape(String s) {
        // Makes the allowed newline and tab visible in the toString output.
        return s.replace("\n", "\\n").replace("\t", "\\t");
    }
}
