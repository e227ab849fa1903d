/*
 * Passes UCR10 attach and detach broadcasts to a listener. start registers one receiver on the
 * application context for both actions and returns a monitor holding it. stop unregisters that
 * same receiver, so each started monitor must be stopped for its receiver to be released.
 */
package in.mitazo.ucr10;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Reports UCR10s being attached or detached.
 */
public final class Ucr10Monitor {

    /**
     * Called from the broadcast receiver whenever a UCR10 attaches or detaches. Other USB
     * devices are filtered out.
     */
    public interface Listener {
        void onAttached(UsbDevice device);

        void onDetached(UsbDevice device);
    }

    private final Context app;
    private final BroadcastReceiver receiver;

    private Ucr10Monitor(Context app, BroadcastReceiver receiver) {
        this.app = app;
        this.receiver = receiver;
    }

    /**
     * Starts forwarding attach/detach for UCR10s. Already-plugged devices are not reported —
     * call {@link Ucr10#findAll} for those. {@link #stop} ends it.
     */
    public static Ucr10Monitor start(Context ctx, Listener listener) {
        if (listener == null) throw new IllegalArgumentException("listener");
        Context app = ctx.getApplicationContext();

        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                UsbDevice d = Ucr10.device(i);
                // Devices other than UCR10s, intents without a device and intents without an
                // action are all dropped before dispatch.
                if (!Ucr10.isUcr10(d) || i.getAction() == null) return;
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(i.getAction())) {
                    listener.onAttached(d);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(i.getAction())) {
                    listener.onDetached(d);
                }
            }
        };

        IntentFilter f = new IntentFilter();
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        Ucr10.register(app, r, f, true);   // system broadcasts: export on Android 13
        // The monitor keeps the exact context and receiver because unregisterReceiver needs the
        // instance that was registered.
        return new Ucr10Monitor(app, r);
    }

    /** Stops forwarding. Idempotent. */
    public void stop() {
        try {
            // On a second stop, unregisterReceiver throws IllegalArgumentException for the unknown
            // receiver, and the exception is swallowed; this is what makes stop idempotent.
            app.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
