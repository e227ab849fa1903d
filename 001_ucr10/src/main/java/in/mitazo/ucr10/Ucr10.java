/*
 * Finds attached UCR10 readers by USB vendor and product ID, gets USB permission for them and
 * opens them as Ucr10Reader objects. Permission requests share one static map of waiting callbacks
 * keyed by device name. The first request for a device creates the entry and asks UsbManager, and
 * later requests join that entry. Two receivers, registered lazily, remove the entry and run its
 * callbacks when the permission answer arrives or the device is detached. open requires permission
 * to be held already.
 */
package in.mitazo.ucr10;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Find UCR10 readers, ask for USB permission and open them.
 */
public final class Ucr10 {

    public static final int VENDOR_ID = 10473;
    public static final int PRODUCT_ID = 20993;

    public static final String SDK_VERSION = "1.1.0";

    private static final String TAG = "Ucr10";
    private static final String ACTION_PERMISSION = "in.mitazo.ucr10.action.USB_PERMISSION";

    private Ucr10() {
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Callbacks waiting for a permission answer, keyed by device name so several UCR10s can ask
     * at once. Guarded by the Ucr10 class lock; an entry exists exactly while a request for that
     * device name is waiting for its answer.
     */
    private static final Map<String, List<PermissionCallback>> PENDING = new HashMap<>();

    // ------------------------------------------------------------------
    // Discovery
    // ------------------------------------------------------------------

    /** True if the device has the UCR10's vendor and product ID. */
    public static boolean isUcr10(UsbDevice d) {
        // Returns false for null, so the receivers can pass the result of device(Intent) straight
        // in.
        return d != null && d.getVendorId() == VENDOR_ID && d.getProductId() == PRODUCT_ID;
    }

    /** All attached UCR10s, possibly empty. */
    public static List<UsbDevice> findAll(Context ctx) {
        List<UsbDevice> out = new ArrayList<>();
        // Any failure during enumeration is logged and the devices collected so far are returned,
        // so callers never see an exception here.
        try {
            UsbManager um = manager(ctx);
            if (um == null) return out;   // no USB host support
            for (UsbDevice d : um.getDeviceList().values()) {
                if (isUcr10(d)) out.add(d);
            }
        } catch (Throwable t) {
            Log.w(TAG, "USB enumeration failed: " + t);
        }
        return out;
    }

    /**
     * One attached UCR10, or null. With several plugged in the first is returned; multi-reader
     * code should use {@link #findAll}.
     */
    public static UsbDevice find(Context ctx) {
        List<UsbDevice> all = findAll(ctx);
        // Which device comes first follows the iteration order of the map that getDeviceList
        // returns.
        return all.isEmpty() ? null : all.get(0);
    }

    // ------------------------------------------------------------------
    // Permission
    // ------------------------------------------------------------------

    /** {@link #requestPermission} answer. */
    public interface PermissionCallback {
        void onPermissionResult(UsbDevice device, boolean granted);
    }

    /**
     * Ask for USB permission for a device. If it is already granted the callback is posted to
     * the main thread right away; if a request for the device is already pending the callback
     * joins it instead of opening another dialog.
     *
     * <p>{@code callback} may be null.
     */
    public static void requestPermission(Context ctx, UsbDevice device, PermissionCallback callback) {
        if (device == null) throw new IllegalArgumentException("device");
        Context app = ctx.getApplicationContext();

        if (hasPermission(app, device)) {
            // Posted rather than called directly, so the callback runs on the main thread after
            // requestPermission returns, as an answer from the dialog would.
            if (callback != null) MAIN.post(() -> callback.onPermissionResult(device, true));
            return;
        }

        synchronized (Ucr10.class) {
            // Registration happens inside the lock because receiversRegistered has no other guard.
            registerReceivers(app);
            List<PermissionCallback> waiting = PENDING.get(device.getDeviceName());
            if (waiting != null) {
                // Don't stack dialogs.
                if (callback != null) waiting.add(callback);
                return;
            }
            waiting = new ArrayList<>();
            if (callback != null) waiting.add(callback);
            // The entry is stored before UsbManager is asked, so an answer that arrives quickly
            // already finds its callbacks.
            PENDING.put(device.getDeviceName(), waiting);
        }

        // setPackage limits the answer broadcast to this app, which matches the not-exported
        // receiver that listens for it.
        Intent answer = new Intent(ACTION_PERMISSION).setPackage(app.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE   // UsbManager fills in extras
                : 0;
        manager(app).requestPermission(device, PendingIntent.getBroadcast(app, 0, answer, flags));
    }

    /** USB permission for this device is already granted. */
    public static boolean hasPermission(Context ctx, UsbDevice d) {
        try {
            UsbManager um = manager(ctx);
            return um != null && d != null && um.hasPermission(d);
        } catch (Throwable t) {
            // A failing USB stack counts as "no permission", not a crash.
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Open
    // ------------------------------------------------------------------

    /**
     * Open a UCR10. Throws Ucr10Exception NO_PERMISSION when permission is missing and
     * NOT_OPEN when the device is null or the phone has no USB host support.
     */
    public static Ucr10Reader open(Context ctx, UsbDevice device) throws Ucr10Exception {
        // The checks run in this order: missing device, then missing USB service, then missing
        // permission, and only then is the work handed to Ucr10Reader.connect.
        if (device == null) throw new Ucr10Exception(Ucr10Exception.NOT_OPEN, "no UCR10 attached");
        UsbManager um = manager(ctx);
        if (um == null) throw new Ucr10Exception(Ucr10Exception.NOT_OPEN, "this device has no USB host support");
        if (!um.hasPermission(device)) throw new Ucr10Exception(Ucr10Exception.NO_PERMISSION);
        return Ucr10Reader.connect(device, um);
    }

    // ------------------------------------------------------------------
    // Plumbing
    // ------------------------------------------------------------------

    static UsbManager manager(Context ctx) {
        return (UsbManager) ctx.getApplicationContext().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Read and set only inside the synchronized block in requestPermission, so the two receivers
     * are registered once per process.
     */
    private static boolean receiversRegistered;

    private static void registerReceivers(Context app) {
        if (receiversRegistered) return;
        receiversRegistered = true;
        register(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                UsbDevice d = device(i);
                if (d == null) return;
                // A missing granted extra counts as denied.
                finish(d, i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        }, new IntentFilter(ACTION_PERMISSION), false);

        // A UCR10 unplugged while its request is pending is answered as denied, so its entry
        // doesn't stay in the map.
        register(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                UsbDevice d = device(i);
                // A detach with no pending request also reaches finish, which then does nothing.
                if (isUcr10(d)) finish(d, false);
            }
        }, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), true);
    }

    /**
     * Both receivers use this. The entry is removed under the lock, but the callbacks run after
     * the lock is released. A callback that calls requestPermission again therefore creates a
     * fresh entry and dialog instead of joining the list being delivered.
     */
    private static void finish(UsbDevice d, boolean granted) {
        List<PermissionCallback> waiting;
        synchronized (Ucr10.class) {
            waiting = PENDING.remove(d.getDeviceName());
        }
        if (waiting == null) return;
        for (PermissionCallback cb : waiting) {
            try {
                cb.onPermissionResult(d, granted);
            } catch (Throwable t) {
                Log.w(TAG, "permission callback threw: " + t);   // one failing callback must not stop the rest
            }
        }
    }

    /**
     * Android 13 needs an export flag: exported for system broadcasts, not exported otherwise.
     * Also used by Ucr10Monitor.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    static void register(Context app, BroadcastReceiver r, IntentFilter f, boolean system) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(r, f, system ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(r, f);
        }
    }

    /** The typed getParcelableExtra exists from Android 13, where the untyped one is deprecated. */
    @SuppressWarnings("deprecation")
    static UsbDevice device(Intent i) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? i.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class)
                : i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }
}
