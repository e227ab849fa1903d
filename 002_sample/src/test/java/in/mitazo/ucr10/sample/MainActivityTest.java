/*
 * MainActivity's jobs against the stand-in UCR10 of stubs/, one test a job. Only the first test
 * answers a permission dialog: Ucr10 registers its permission receiver once per process, and
 * Robolectric gives each test a new Application; the others plug the reader in with permission.
 */
package in.mitazo.ucr10.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import in.mitazo.ucr10.Ucr10Reader;
import in.mitazo.ucr10.stubs.ShadowUcr10UsbManager;
import in.mitazo.ucr10.stubs.SimulatedUcr10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Each test builds MainActivity on the main looper and checks only what its views show or what the
 * simulator records.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * NEAR answers at -45 dBm and the other tag at -70 dBm, so NEAR is the nearest tag and carries
     * TID.
     */
    static final String NEAR = "E28011700000020D1A2B3C4D", TID = "E2801170200012345678ABCD";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SimulatedUcr10 ucr10 = new SimulatedUcr10()
            .placeTag(NEAR, TID, -45).placeTag("300833B2DDD9014000000001", null, -70);
    /**
     * Set by each test, or by the helpers below, before text or enabled reads from it.
     */
    private MainActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    /** Runs the main looper until the condition holds; fails after 5 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop idles the main looper before each check, so UI updates posted from the worker
        // are applied. It sleeps 5 ms between tries.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Plugs the reader in with permission and builds the activity with its worker held busy until
     * the latch opens, so that the open queued on create, and the calls after it, wait.
     */
    private ActivityController<MainActivity> buildWithWorkerHeld(CountDownLatch latch) {
        ucr10.plug(app, true);
        // get() only constructs the activity and does not call onCreate, so the blocking task is
        // queued before setup queues the open.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        worker().execute(() -> {
            try {
                // The worker stays in this task until the test counts the latch down.
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that an interrupted worker can still end.
                Thread.currentThread().interrupt();
            }
        });
        return controller;
    }

    private ExecutorService worker() {
        // Reads the activity's private worker executor by reflection.
        return ReflectionHelpers.getField(activity, "worker");
    }

    private void openWithPermission() throws InterruptedException {
        ucr10.plug(app, true);
        // setup() runs create, start and resume, and with permission held the open goes straight
        // to the worker.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> text(R.id.status).startsWith("UCR10"));
    }

    @Test
    public void asksPermissionThenShowsTheReader() throws Exception {
        // Without permission, onCreate is expected to show the dialog and wait for an answer.
        ucr10.plug(app, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Allow access to the UCR10…", text(R.id.status));
        // Granting the permission lets the queued open go ahead.
        assertTrue(ShadowUcr10UsbManager.answer(true));
        await(() -> text(R.id.status).startsWith("UCR10"));
        // The simulator starts in keyboard mode, so the status also reports the switch. Its region
        // reads as EU.
        assertEquals("UCR10 · FW 2.4.1 · SN UC10A0042\n(switched out of keyboard mode)\nRegion EU · 865–868 MHz",
                text(R.id.status));
        // With the reader open, Connect is disabled and the reader buttons are enabled.
        assertFalse(enabled(R.id.btn_connect));
        assertTrue(enabled(R.id.btn_inventory));
        assertEquals("26 dBm", text(R.id.power_value));
    }

    @Test
    public void connectTappedWhileOpeningOpensTheReaderOnce() throws Exception {
        CountDownLatch opening = new CountDownLatch(1);
        buildWithWorkerHeld(opening).setup();
        // The click comes while the first open is still held behind the latch. The expected status
        // shows one open reader and no error from a second one.
        activity.findViewById(R.id.btn_connect).performClick();
        opening.countDown();
        // Waiting on an empty task submitted last gives the worker time to finish the open and the
        // click before the status is read.
        worker().submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UCR10 · FW 2.4.1 · SN UC10A0042\n(switched out of keyboard mode)\nRegion EU · 865–868 MHz",
                text(R.id.status));
    }

    @Test
    public void destroyWhileOpeningClosesTheReader() throws Exception {
        CountDownLatch opening = new CountDownLatch(1);
        // The activity is destroyed while the open is still held, so the reader, if it opens at
        // all, opens after destroy.
        buildWithWorkerHeld(opening).setup().destroy();
        opening.countDown();
        // awaitTermination returns true only if destroy has shut the worker down and its tasks
        // have finished.
        assertTrue(worker().awaitTermination(5, TimeUnit.SECONDS));
        Ucr10Reader reader = ReflectionHelpers.getField(activity, "reader");
        // The activity either never stored a reader or closed the one that the late open produced.
        assertTrue(reader == null || !reader.isOpen());
    }

    @Test
    public void inventoryListsTheTagsUntilStopped() throws Exception {
        openWithPermission();
        // Starting the inventory turns the button into Stop and disables Nearest until the
        // inventory ends.
        activity.findViewById(R.id.btn_inventory).performClick();
        assertEquals("Stop", text(R.id.btn_inventory));
        assertFalse(enabled(R.id.btn_nearest));
        ListView list = activity.findViewById(R.id.list);
        // The summary must count both tags and at least 4 reads. The pattern accepts a single
        // digit 4 to 9, or any number of two or more digits.
        await(() -> list.getCount() == 2 && text(R.id.summary).matches("2 tags · ([4-9]|\\d\\d+) reads"));
        // Each row shows the EPC, then a line with "×" and the read count, three spaces and the
        // RSSI.
        assertTrue(list.getItemAtPosition(0).toString().matches(NEAR + "\n×\\d+   -45 dBm"));

        activity.findViewById(R.id.btn_inventory).performClick();
        // The label returns to Inventory only when the inventory reports that it has stopped.
        await(() -> text(R.id.btn_inventory).equals("Inventory"));
        assertTrue(enabled(R.id.btn_nearest));
    }

    @Test
    public void nearestTagShowsItsTid() throws Exception {
        openWithPermission();
        // Nearest runs findNearestTag on the worker, and the result is posted back to the status
        // view.
        activity.findViewById(R.id.btn_nearest).performClick();
        await(() -> text(R.id.status).startsWith("EPC"));
        // The TID shown here is the whole TID, so the nearest-tag read must cover all of the TID
        // bank.
        assertEquals("EPC " + NEAR + "\nTID " + TID + " · -45 dBm", text(R.id.status));
    }

    @Test
    public void releasingThePowerSliderSetsThePower() throws Exception {
        openWithPermission();
        SeekBar power = activity.findViewById(R.id.power);
        // The label follows the progress at once, with progress 15 reading as 20 dBm. Nothing is
        // sent to the reader yet.
        power.setProgress(15);
        assertEquals("20 dBm", text(R.id.power_value));
        // Robolectric does not produce touch events, so the release is delivered by calling the
        // listener directly.
        shadowOf(power).getOnSeekBarChangeListener().onStopTrackingTouch(power);
        // The power is written on the worker, so the test waits for the simulator to record it.
        await(() -> ucr10.power == 20);
    }

    @Test
    public void unplugDisablesTheReaderButtons() throws Exception {
        openWithPermission();
        // The detach broadcast alone is expected to close the reader and update the views.
        ucr10.unplug(app);
        await(() -> text(R.id.status).equals("UCR10 unplugged"));
        assertFalse(enabled(R.id.btn_inventory));
        assertFalse(enabled(R.id.btn_nearest));
        assertFalse(enabled(R.id.power));
        // Connect is enabled again so that the reader can be reopened after it is plugged back in.
        assertTrue(enabled(R.id.btn_connect));
    }

    @Test
    public void noReaderAsksToPlugOneIn() {
        // Nothing is plugged in, so there is nothing to find, and no dialog or open takes place.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No UCR10 — plug it into the phone's USB-C port", text(R.id.status));
        assertFalse(enabled(R.id.btn_inventory));
    }
}
