/*
 * An open reader's jobs against the stand-in UCR10: inventory, nearest tag, power, keyboard
 * format, and its end by unplugging or close.
 */
package in.mitazo.ucr10;

import static in.mitazo.ucr10.Ucr10Test.assertStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import in.mitazo.ucr10.stubs.SimulatedUcr10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every test gets a reader opened in open() and closed in close(). Because close is idempotent, a
 * test that has already closed the reader still tears down without error.
 */
@RunWith(RobolectricTestRunner.class)
public class Ucr10ReaderTest {

    /**
     * NEAR answers at -48 dBm and FAR at -67 dBm, so NEAR is always the strongest read. TID is 24
     * hex characters, which is 12 bytes or 6 words, and belongs to NEAR only.
     */
    private static final String NEAR = "E28011700000020D1A2B3C4D", FAR = "300833B2DDD9014000000001",
            TID = "E2801170200012345678ABCD";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SimulatedUcr10 ucr10 = new SimulatedUcr10()
            .placeTag(NEAR, TID, -48)
            .placeTag(FAR, null, -67);
    private Ucr10Reader reader;

    /** Collects what an inventory hands on. */
    private static final class Recorder implements InventoryListener {
        /**
         * onTags runs on the ucr10-inventory thread while the test thread reads the results, which
         * is why a concurrent map and atomics are used. Each entry is keyed by EPC, so repeated
         * rounds overwrite it and the map ends with one entry per tag.
         */
        final Map<String, Integer> rssi = new ConcurrentHashMap<>();
        final AtomicInteger batches = new AtomicInteger(), stopped = new AtomicInteger();
        /**
         * error is written on the inventory thread and read on the test thread.
         */
        volatile Ucr10Exception error;

        /**
         * Each call carries one round's reads. round() returns nothing for an empty round, and no
         * call is made for it.
         */
        public void onTags(List<Tag> tags) {
            batches.incrementAndGet();
            for (Tag t : tags) rssi.put(t.epc, t.rssi);
        }

        public void onError(Ucr10Exception e) {
            error = e;
        }

        /**
         * runInventory calls this from its finally block. The count shows whether it fired exactly
         * once.
         */
        public void onStopped() {
            stopped.incrementAndGet();
        }
    }

    @Before
    public void open() throws Exception {
        // Ucr10's static state survives across Robolectric tests, so it is reset before every
        // open.
        Host.freshProcess();
        // The device is plugged with permission already held, so open needs no dialog.
        reader = Ucr10.open(app, ucr10.plug(app, true));
    }

    @After
    public void close() {
        reader.close();
    }

    @Test
    public void inventoryHandsOnBatchesUntilStopped() throws Exception {
        Recorder r = new Recorder();
        reader.startInventory(r);
        assertTrue(reader.isInventoryRunning());
        // While the inventory thread is set, startInventory and checkIdle both throw BUSY. Nothing
        // reaches the USB connection.
        assertStatus(Ucr10Exception.BUSY, () -> reader.startInventory(new Recorder()));
        assertStatus(Ucr10Exception.BUSY, () -> reader.setPower(20));
        assertStatus(Ucr10Exception.BUSY, () -> reader.findNearestTag(100));

        // Three batches mean at least three completed rounds.
        Host.await(() -> r.batches.get() >= 3);
        assertEquals(Map.of(NEAR, -48, FAR, -67), r.rssi);
        reader.stopInventory();
        // stopInventory only sets a flag. The thread ends after its current round, so the test
        // waits for onStopped.
        Host.await(() -> r.stopped.get() == 1);
        assertFalse(reader.isInventoryRunning());
        // Once stopRequested is set, runInventory suppresses onError, so a normal stop leaves this
        // null.
        assertNull(r.error);
        // The wait gives a second onStopped call time to appear if one were made.
        Thread.sleep(50);
        assertEquals(1, r.stopped.get());
    }

    @Test
    public void nearestTagIsTheStrongestWithItsTid() throws Exception {
        // Words 0 to 5 of the TID bank make 12 bytes, the whole 24-character TID.
        reader.setEmbeddedRead(MemoryBank.TID, 0, 6);
        Tag t = reader.findNearestTag(800);
        assertEquals(NEAR, t.epc);
        assertEquals(TID, t.data);
        assertEquals(-48, t.rssi);
        // round() assembles the frequency from three big-endian bytes. For example, 0x0D, 0x37 and
        // 0xFC give 13·65536 + 55·256 + 252 = 866300.
        assertEquals(866300, t.frequencyKhz);

        reader.setEmbeddedRead(MemoryBank.TID, 1, 2);
        // Word offset 1 skips the first 4 hex characters, and 2 words take the next 8, which gives
        // "11702000".
        assertEquals("11702000", reader.findNearestTag(800).data);
        reader.setEmbeddedRead(MemoryBank.TID, 4, 4);   // past the TID's end: no data
        assertEquals("", reader.findNearestTag(800).data);

        // With no tags placed, every round comes back empty, so findNearestTag keeps looping until
        // its deadline.
        ucr10.takeTag(NEAR);
        ucr10.takeTag(FAR);
        long start = System.currentTimeMillis();
        assertNull(reader.findNearestTag(200));
        // The do-while loop checks the deadline only after each round, so null never comes back
        // before 200 ms have passed.
        assertTrue(System.currentTimeMillis() - start >= 200);
    }

    @Test
    public void powerIsSetOrRefused() throws Exception {
        reader.setPower(18);
        assertEquals(18, reader.getPower());
        assertEquals(18, ucr10.power);

        // The reader refuses 33 dBm. transact throws before the line `power = dBm` runs, so both
        // the reader's copy and the simulator keep 18.
        assertStatus(Ucr10Exception.PARAMETER_ERROR, () -> reader.setPower(33));
        assertEquals(18, reader.getPower());
        assertEquals(18, ucr10.power);
    }

    @Test
    public void keyboardFormatIsWrittenAndReadBack() throws Exception {
        // A new SimulatedUcr10 is expected to hold the block that decodes to DEFAULT.
        assertEquals(KeyboardFormat.DEFAULT, reader.getKeyboardFormat());
        KeyboardFormat f = KeyboardFormat.DEFAULT.withEncoding(KeyboardFormat.Encoding.DECIMAL)
                .withPrefix("ID:").withSuffix("\t").withCut(2, 4, true).withRepeatFilterMs(1200);
        reader.setKeyboardFormat(f);
        assertEquals(f, reader.getKeyboardFormat());
        // A second read must still return the written format, which shows that reading does not
        // reset it.
        assertNotEquals(KeyboardFormat.DEFAULT, reader.getKeyboardFormat());
    }

    @Test
    public void unplugEndsTheInventoryAndLaterCallsFail() throws Exception {
        Recorder r = new Recorder();
        reader.startInventory(r);
        Host.await(() -> r.batches.get() >= 1);
        // After the unplug, onDetached runs shutdown(true). This closes the UsbRequest first, so a
        // round that is waiting gets GONE and ends, instead of blocking until the 1 s timeout.
        ucr10.unplug(app);
        reader.onDetached();
        Host.await(() -> r.stopped.get() == 1);
        assertFalse(reader.isOpen());
        assertFalse(reader.isInventoryRunning());
        // shutdown sets stopRequested before the round fails, so the NOT_OPEN error reaches no
        // onError call.
        assertNull(r.error);
        // Once open is false, checkIdle, startInventory and send all throw NOT_OPEN.
        assertStatus(Ucr10Exception.NOT_OPEN, () -> reader.setPower(20));
        assertStatus(Ucr10Exception.NOT_OPEN, () -> reader.startInventory(new Recorder()));
        assertStatus(Ucr10Exception.NOT_OPEN, reader::getKeyboardFormat);
    }

    @Test
    public void closeEndsTheInventoryAndIsIdempotent() throws Exception {
        Recorder r = new Recorder();
        reader.startInventory(r);
        // close joins the inventory thread for up to 2 s, so onStopped has already run when close
        // returns.
        reader.close();
        assertEquals(1, r.stopped.get());
        // The second close returns at once because open is already false.
        reader.close();
        assertFalse(reader.isOpen());
        assertStatus(Ucr10Exception.NOT_OPEN, () -> reader.findNearestTag(100));

        // The reader can be opened again after close.
        Ucr10Reader again = Ucr10.open(app, Ucr10.find(app));
        // The simulator's power was never changed in this test, so the reopened reader is expected
        // to report 26 dBm.
        assertEquals(26, again.getPower());
        again.close();
    }
}
