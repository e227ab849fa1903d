/*
 * Stand-in for Android's USB permission dialog and the host side of openDevice, as a Robolectric
 * shadow of UsbManager, named in each module's robolectric.properties. Robolectric's own
 * ShadowUsbManager keeps the devices and permissions; this one hands SimulatedUcr10 each
 * connection that openDevice returns, and keeps each PendingIntent that requestPermission gets,
 * as an open dialog, until answer() allows or denies it the way Android does: the permission
 * recorded in UsbManager, the PendingIntent sent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
 * The dialogs belong to the application's UsbManager, so each Robolectric test starts with none.
 */
package in.mitazo.ucr10.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayDeque;
import java.util.Deque;

/** UsbManager with a permission dialog that a test or the sample's start answers. */
@Implements(UsbManager.class)
public class ShadowUcr10UsbManager extends ShadowUsbManager {

    private final Deque<Dialog> open = new ArrayDeque<>();
    private int shown;

    private record Dialog(UsbDevice device, PendingIntent answer) {
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection c = super.openDevice(device);
        SimulatedUcr10.opened(device, c);
        return c;
    }

    /** Shows the dialog: kept open until answer(). */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        synchronized (open) {
            open.add(new Dialog(device, pi));
            shown++;
        }
    }

    /** How many permission dialogs have been shown. */
    public static int dialogsShown() {
        ShadowUcr10UsbManager m = current();
        synchronized (m.open) {
            return m.shown;
        }
    }

    /** Answers the oldest open dialog; false when none is open. */
    public static boolean answer(boolean allow) {
        ShadowUcr10UsbManager m = current();
        Dialog d;
        synchronized (m.open) {
            d = m.open.poll();
        }
        if (d == null) return false;
        Context app = RuntimeEnvironment.getApplication();
        if (allow) app.getSystemService(UsbManager.class).grantPermission(d.device());
        try {
            d.answer().send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, d.device())
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
        return true;
    }

    private static ShadowUcr10UsbManager current() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }
}
