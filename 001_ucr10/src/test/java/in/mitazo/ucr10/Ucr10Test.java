/*
 * Finding, permission, opening and monitoring UCR10s, through Ucr10's public calls, against the
 * stand-in reader of stubs/ and its permission dialog.
 */
package in.mitazo.ucr10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import in.mitazo.ucr10.stubs.ShadowUcr10UsbManager;
import in.mitazo.ucr10.stubs.SimulatedUcr10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * These tests cover only Ucr10's static calls and Ucr10Monitor. A new SimulatedUcr10 starts
 * unplugged in every test.
 */
@RunWith(RobolectricTestRunner.class)
public class Ucr10Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SimulatedUcr10 ucr10 = new SimulatedUcr10();

    @Before
    public void setUp() {
        // Clears receiversRegistered and PENDING, so no permission receiver or waiting request is
        // left from an earlier test.
        Host.freshProcess();
    }

    /**
     * Attaches a device that is not a UCR10, with permission and its attach broadcast. Finding,
     * opening and the monitor must all ignore it.
     */
    private void plugOther() {
        UsbDevice other = SimulatedUcr10.usbDevice("/dev/bus/usb/001/099", 0x1234, 0x5678, "Keyboard");
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(other, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
    }

    @Test
    public void findsOnlyUcr10s() {
        assertTrue(Ucr10.findAll(app).isEmpty());
        assertNull(Ucr10.find(app));

        plugOther();
        UsbDevice d = ucr10.plug(app, false);
        // Only the UCR10 is listed, even though the other device was attached first.
        assertEquals(List.of(d), Ucr10.findAll(app));
        assertEquals(d, Ucr10.find(app));
    }

    @Test
    public void twoRequestsShareOneDialogAndBothGetTheAnswer() throws Exception {
        UsbDevice d = ucr10.plug(app, false);
        // dialogsShown is a static count that carries across tests, so the test measures growth
        // from its value here.
        int before = ShadowUcr10UsbManager.dialogsShown();
        List<Boolean> answers = new ArrayList<>();
        Ucr10.requestPermission(app, d, (dev, granted) -> answers.add(granted));
        Ucr10.requestPermission(app, d, (dev, granted) -> answers.add(granted));
        // The second request, made while the first is still waiting, is expected to join it rather
        // than show another dialog.
        assertEquals(before + 1, ShadowUcr10UsbManager.dialogsShown());

        // answer returns true when a dialog was waiting for an answer.
        assertTrue(ShadowUcr10UsbManager.answer(true));
        // The answers arrive through the main looper, which Host.await idles on every pass.
        Host.await(() -> answers.size() == 2);
        assertEquals(List.of(true, true), answers);
        assertTrue(Ucr10.hasPermission(app, d));
    }

    @Test
    public void detachWhileWaitingAnswersDenied() throws Exception {
        UsbDevice d = ucr10.plug(app, false);
        List<Boolean> answers = new ArrayList<>();
        Ucr10.requestPermission(app, d, (dev, granted) -> answers.add(granted));
        // Unplugging while the request waits is expected to answer it with false, not leave it
        // pending.
        ucr10.unplug(app);
        Host.await(() -> answers.size() == 1);
        assertEquals(List.of(false), answers);
    }

    @Test
    public void permissionHeldAnswersGrantedOnTheMainThread() throws Exception {
        UsbDevice d = ucr10.plug(app, true);
        int before = ShadowUcr10UsbManager.dialogsShown();
        List<Thread> threads = new ArrayList<>();
        Ucr10.requestPermission(app, d, (dev, granted) -> {
            if (granted) threads.add(Thread.currentThread());
        });
        // Even with permission already held, the callback must not run inside requestPermission
        // itself.
        assertTrue("answered only after requestPermission returns", threads.isEmpty());
        Host.await(() -> threads.size() == 1);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        // Permission already held means no dialog is shown.
        assertEquals(before, ShadowUcr10UsbManager.dialogsShown());
    }

    @Test
    public void openNeedsPermissionAndADevice() {
        UsbDevice d = ucr10.plug(app, false);
        // open checks permission and the device before it talks to the reader. A null device gives
        // NOT_OPEN.
        assertStatus(Ucr10Exception.NO_PERMISSION, () -> Ucr10.open(app, d));
        assertStatus(Ucr10Exception.NOT_OPEN, () -> Ucr10.open(app, null));
        // Because the open failed, the mode switch in start() never ran and the reader stays in
        // keyboard mode.
        assertTrue(ucr10.keyboardMode);
    }

    @Test
    public void openReadsTheReaderAndLeavesKeyboardMode() throws Exception {
        // Region.fromCode maps code 1 to US. GET_INFO returns the power as its first byte.
        ucr10.regionCode = 1;
        ucr10.power = 22;
        Ucr10Reader r = Ucr10.open(app, ucr10.plug(app, true));
        try {
            assertTrue(r.isOpen());
            assertEquals("UCR10 · FW 2.4.1 · SN UC10A0042", r.getInfo().toString());
            assertEquals(Region.US, r.getRegion());
            assertEquals(22, r.getPower());
            assertEquals(1, r.getInfo().moduleType);
            // start() read mode 1 and sent SET_MODE 0, so the simulator is now in command mode.
            assertTrue(r.wasInKeyboardMode());
            assertFalse(ucr10.keyboardMode);
        } finally {
            r.close();
        }
        // Already in command mode: nothing to switch; an unknown region code reads as null.
        ucr10.regionCode = 0x7E;
        // The first open left the simulator in command mode, so there is nothing to switch. Code
        // 0x7E matches no Region constant, and fromCode returns null.
        Ucr10Reader again = Ucr10.open(app, Ucr10.find(app));
        assertFalse(again.wasInKeyboardMode());
        assertNull(again.getRegion());
        again.close();
    }

    @Test
    public void monitorReportsUcr10sUntilStopped() throws Exception {
        List<String> events = new ArrayList<>();
        Ucr10Monitor m = Ucr10Monitor.start(app, new Ucr10Monitor.Listener() {
            public void onAttached(UsbDevice d) { events.add("attached " + d.getProductId()); }
            public void onDetached(UsbDevice d) { events.add("detached " + d.getProductId()); }
        });
        // The other device must produce no event. Only the UCR10's attach and detach are expected.
        plugOther();
        ucr10.plug(app, false);
        ucr10.unplug(app);
        Host.await(() -> events.size() == 2);
        // 20993 is the product ID that SimulatedUcr10 gives the UCR10.
        assertEquals(List.of("attached 20993", "detached 20993"), events);

        // Stopping a second time is expected to do nothing and not throw.
        m.stop();
        m.stop();
        ucr10.plug(app, false);
        // After stop, the attach broadcast is expected to reach no listener, so the count stays at
        // 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
    }

    /**
     * A Runnable that can throw the checked Ucr10Exception, so calls can be passed as lambdas.
     */
    interface Call {
        void run() throws Ucr10Exception;
    }

    /**
     * fail throws an AssertionError, which the catch below does not take, so a call that returns
     * normally fails the test. The exception's message explains a wrong status.
     */
    static void assertStatus(int status, Call call) {
        try {
            call.run();
            fail("expected status " + status);
        } catch (Ucr10Exception e) {
            assertEquals(e.getMessage(), status, e.getStatus());
        }
    }
}
