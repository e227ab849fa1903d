/*
 * The rules that the keyboard-format job rests on: KeyboardFormat's ranges, rounding, typeable
 * text and fromBytes fallbacks, and the text Ucr10Exception gives a reader status.
 */
package in.mitazo.ucr10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * Each test builds its input through KeyboardFormat's with-methods or fromBytes. The asserts pin
 * the ranges, the rounding and the fallbacks that the reader's SET_KEYBOARD and GET_KEYBOARD
 * blocks depend on.
 */
public class KeyboardFormatTest {

    /**
     * DEFAULT is the base of every with-chain here. fromBytes is expected to return this same
     * instance when it cannot read a block.
     */
    private static final KeyboardFormat D = KeyboardFormat.DEFAULT;

    /**
     * Each out-of-range or untypeable value must throw IllegalArgumentException. Values inside the
     * range are expected to be rounded, not rejected.
     */
    @Test
    public void settersCheckRangesAndRound() {
        assertThrows(IllegalArgumentException.class, () -> D.withKeyIntervalMs(0));
        assertThrows(IllegalArgumentException.class, () -> D.withTagIntervalMs(2551));
        assertThrows(IllegalArgumentException.class, () -> D.withCut(0, 65, false));
        assertThrows(IllegalArgumentException.class, () -> D.withPrefix("123456789"));
        assertThrows(IllegalArgumentException.class, () -> D.withSuffix("é"));
        assertThrows(IllegalArgumentException.class, () -> D.withEncoding(null));
        // Rounding is expected to go to the nearest 10 ms step: 2545 becomes 2550 and 14 becomes
        // 10. So 2550 is the top value that still passes.
        assertEquals(2550, D.withTagIntervalMs(2545).tagIntervalMs);
        assertEquals(10, D.withTagIntervalMs(14).tagIntervalMs);
        // 49 ms is expected to round down to 0 in steps of 50, which leaves the filter off.
        assertEquals(0, D.withRepeatFilterMs(49).repeatFilterMs);
        // A null prefix is expected to be stored as the empty string, not rejected.
        assertEquals("", D.withPrefix(null).prefix);
        assertEquals("\t\n", D.withSuffix("\t\n").suffix);
    }

    @Test
    public void blockRoundTripsAndFallsBack() {
        // Every field is set at the top of its range, so the round trip must keep each extreme
        // value.
        KeyboardFormat f = D.withEncoding(KeyboardFormat.Encoding.DECIMAL_PADDED).withPrefix("12345678")
                .withSuffix("\n").withCut(64, 8, true).withKeyIntervalMs(255)
                .withTagIntervalMs(2550).withRepeatFilterMs(25500);
        assertEquals(f, KeyboardFormat.fromBytes(f.toBytes(), KeyboardFormat.BLOCK_SIZE));
        // With only 23 bytes given, the prefix is still expected to come through in full.
        assertEquals("12345678", KeyboardFormat.fromBytes(f.toBytes(), 23).prefix);

        // A 22-byte length is expected to be too short for any block, so DEFAULT comes back as the
        // same instance.
        assertSame(D, KeyboardFormat.fromBytes(new byte[22], 22));
        assertSame(D, KeyboardFormat.fromBytes(null, 32));
        byte[] b = new byte[32];
        b[1] = (byte) 200;
        b[3] = 9;
        // Only two bytes are set. The asserts give what is expected from such a block: HEX
        // encoding, a cut offset of 64 and a key interval of 3.
        KeyboardFormat odd = KeyboardFormat.fromBytes(b, 32);
        assertEquals(KeyboardFormat.Encoding.HEX, odd.encoding);
        assertEquals(64, odd.cutOffset);
        assertEquals(3, odd.keyIntervalMs);
    }

    @Test
    public void statusesReadAsText() {
        // For TAG_ERROR, the second constructor argument is the tag's error code. It chooses the
        // text after "tag error:".
        assertEquals("tag error: memory is locked",
                new Ucr10Exception(Ucr10Exception.TAG_ERROR, 0x104).getMessage());
        assertEquals("tag error: unspecified", Ucr10Exception.describe(Ucr10Exception.TAG_ERROR, 0x77));
        // A status with no name is expected to read as its hex value.
        assertEquals("error 0x42", Ucr10Exception.describe(0x42, 0));
        assertEquals("no reply from the reader", Ucr10Exception.describe(Ucr10Exception.NO_REPLY, 0));
    }
}
