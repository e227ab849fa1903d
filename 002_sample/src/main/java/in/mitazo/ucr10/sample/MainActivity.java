/*
 * Drives a UCR10 RFID reader from one screen: finding it, getting USB permission and opening it,
 * running a continuous inventory, reading the nearest tag's TID and setting transmit power. Reader
 * calls that may block run on a single worker thread, so they execute one at a time in the order
 * they were submitted. Results and status text are posted back to the main looper. The reader
 * reference is set to null before a reader is closed, so UI code sees no reader while the close is
 * still queued. Inventory results build up per EPC in an insertion-ordered map that is redrawn
 * into the list.
 */
package in.mitazo.ucr10.sample;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import in.mitazo.ucr10.InventoryListener;
import in.mitazo.ucr10.MemoryBank;
import in.mitazo.ucr10.Tag;
import in.mitazo.ucr10.Ucr10;
import in.mitazo.ucr10.Ucr10Exception;
import in.mitazo.ucr10.Ucr10Monitor;
import in.mitazo.ucr10.Ucr10Reader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A one-screen tour of the UCR10 SDK.
 */
public class MainActivity extends Activity {

    /**
     * One thread keeps open, setPower, stopInventory, findNearestTag and close from overlapping,
     * and runs them in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler          main   = new Handler(Looper.getMainLooper());
    /**
     * Insertion order keeps the rows in first-seen order. Index 0 holds the read count and index 1
     * the latest RSSI. The map is only changed on the main thread.
     */
    private final Map<String, int[]> seen = new LinkedHashMap<>(); // EPC -> [reads, rssi]
    /**
     * Total read events across all tags. It is reset each time an inventory starts.
     */
    private long reads;

    private Ucr10Monitor monitor;
    /**
     * Volatile because it is written on the worker in connect and read on the main thread.
     */
    private volatile Ucr10Reader reader;

    private TextView   status, summary, powerValue;
    private Button     connectBtn, inventoryBtn, nearestBtn;
    private SeekBar    power;
    private ArrayAdapter<String> rows;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);

        status     = findViewById(R.id.status);
        summary    = findViewById(R.id.summary);
        powerValue = findViewById(R.id.power_value);
        connectBtn = findViewById(R.id.btn_connect);
        inventoryBtn = findViewById(R.id.btn_inventory);
        nearestBtn = findViewById(R.id.btn_nearest);
        power      = findViewById(R.id.power);

        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.list)).setAdapter(rows);
        ((TextView) findViewById(R.id.footer)).setText(
                "Mitazo UCR10 SDK " + Ucr10.SDK_VERSION + " \u00b7 \u00a9 2026 Example Company");

        connectBtn.setOnClickListener(v -> connect());
        inventoryBtn.setOnClickListener(v -> toggleInventory());
        nearestBtn.setOnClickListener(v -> readNearest());

        power.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Progress 0 maps to 5 dBm, so progress 20 shows 25 dBm.
                powerValue.setText((p + 5) + " dBm");
            }
            public void onStartTrackingTouch(SeekBar s) { }
            // Power is sent only when the touch ends, not on every step of the drag.
            public void onStopTrackingTouch(SeekBar s) { setPower(s.getProgress() + 5); }
        });

        // Automatic open/close on plug/unplug.
        monitor = Ucr10Monitor.start(this, new Ucr10Monitor.Listener() {
            public void onAttached(UsbDevice d) { connect(); }
            public void onDetached(UsbDevice d) {
                // The field is cleared first so that buttons and connect stop seeing this reader.
                // Close is queued on the worker behind any call already in flight.
                Ucr10Reader r = reader; reader = null;
                if (r != null) { r.onDetached(); worker.execute(r::close); }
                show("UCR10 unplugged"); refreshButtons();
                // An open still in flight stores its reader after this; it is closed behind that open.
                worker.execute(() -> {
                    Ucr10Reader late = reader; reader = null;
                    if (late == null) return;
                    late.close(); show("UCR10 unplugged"); main.post(() -> refreshButtons());
                });
            }
        });

        refreshButtons();
        connect();
    }

    private void connect() {
        Ucr10Reader current = reader;
        // The early return keeps repeated attach events or taps from opening the reader twice.
        if (current != null && current.isOpen()) return;

        UsbDevice device = Ucr10.find(this);
        if (device == null) {
            show("No UCR10 — plug it into the phone's USB-C port");
            return;
        }
        if (!Ucr10.hasPermission(this, device)) {
            show("Allow access to the UCR10…");
            // When permission is granted, the retry passes the permission check. When it is
            // denied, nothing is opened and the user can tap Connect to ask again.
            Ucr10.requestPermission(this, device, (d, granted) -> {
                if (granted) connect(); else show("USB access was not allowed — tap Connect to ask again");
            });
            return;
        }

        show("Connecting…");
        worker.execute(() -> {
            // An open queued earlier, by a second tap or an attach event, may have opened it already.
            Ucr10Reader opened = reader;
            if (opened != null && opened.isOpen()) return;
            try {
                Ucr10Reader r = Ucr10.open(this, device);
                // The field is published before posting, so refreshButtons in the posted task sees
                // an open reader.
                reader = r;
                main.post(() -> {
                    show(r.getInfo() + (r.wasInKeyboardMode() ? "\n(switched out of keyboard mode)" : "")
                            + (r.getRegion() != null ? "\nRegion " + r.getRegion() + " · " + r.getRegion().range : ""));
                    // Inverse of the +5 mapping, clamped at 0. A stored level of 3 dBm gives
                    // progress 0.
                    power.setProgress(Math.max(0, r.getPower() - 5)); // show the reader's real stored level
                    refreshButtons();
                });
            } catch (Ucr10Exception e) {
                // show posts to the main looper, so it can be called from the worker.
                show(e.getMessage());
            }
        });
    }

    private void toggleInventory() {
        Ucr10Reader r = reader;
        if (r == null) return;

        // The stop runs on the worker. The button label changes once onStopped posts
        // refreshButtons.
        if (r.isInventoryRunning()) { worker.execute(r::stopInventory); return; }

        // Counts from the previous run are dropped before the new run starts.
        seen.clear(); reads = 0; render();
        r.setEmbeddedRead(null, 0, 0); // plain inventory; the nearest-tag read embeds a TID read
        try {
            r.startInventory(new InventoryListener() {
                // Tags are posted to the main thread so that seen and rows change only there.
                public void onTags(List<Tag> tags) { main.post(() -> merge(tags)); }
                public void onError(Ucr10Exception e) { show(e.getMessage()); }
                public void onStopped() { main.post(() -> refreshButtons()); }
            });
        } catch (Ucr10Exception e) {
            show(e.getMessage());
        }
        // Switches the button label to Stop right after the start.
        refreshButtons();
    }

    private void readNearest() {
        Ucr10Reader r = reader;
        if (r == null) return;
        show("Reading the nearest tag…");
        worker.execute(() -> {
            try {
                // Adds a TID read at offset 0, length 6 to each tag reply. It is cleared
                // afterwards so later reads do not carry it. If an exception skips the clear,
                // toggleInventory still clears it before the next inventory.
                r.setEmbeddedRead(MemoryBank.TID, 0, 6);
                Tag t = r.findNearestTag(800);
                r.setEmbeddedRead(null, 0, 0);
                // Empty data means no TID came back with the reply.
                show(t == null ? "No tag in range"
                        : "EPC " + t.epc + "\nTID " + (t.data.isEmpty() ? "(not read)" : t.data) + " · " + t.rssi + " dBm");
            } catch (Ucr10Exception e) {
                show(e.getMessage());
            }
        });
    }

    private void setPower(int dbm) {
        Ucr10Reader r = reader;
        if (r == null) return;
        worker.execute(() -> {
            try { r.setPower(dbm); } catch (Ucr10Exception e) { show(e.getMessage()); }
        });
    }

    private void merge(List<Tag> tags) {
        for (Tag t : tags) {
            int[] v = seen.get(t.epc);
            // A new EPC starts at a count of 1. A repeat increments the count and keeps the latest
            // RSSI, so reads at -60 then -55 show ×2 -55 dBm.
            if (v == null) seen.put(t.epc, new int[] { 1, t.rssi });
            else { v[0]++; v[1] = t.rssi; }
            reads++;
        }
        render();
    }

    private void render() {
        // Auto-notify is turned off so the list redraws once at the end instead of once per add.
        rows.setNotifyOnChange(false);
        rows.clear();
        for (Map.Entry<String, int[]> e : seen.entrySet())
            rows.add(e.getKey() + "\n×" + e.getValue()[0] + "   " + e.getValue()[1] + " dBm");
        rows.notifyDataSetChanged();
        summary.setText(seen.size() + " tags · " + reads + " reads");
    }

    private void refreshButtons() {
        Ucr10Reader r = reader;
        // running can only be true when open is.
        boolean open = r != null && r.isOpen(), running = open && r.isInventoryRunning();
        connectBtn.setEnabled(!open);
        inventoryBtn.setEnabled(open);
        inventoryBtn.setText(running ? "Stop" : "Inventory");
        // Nearest-tag reading is disabled while an inventory is using the reader.
        nearestBtn.setEnabled(open && !running);
        power.setEnabled(open);
    }

    private void show(final String text) { main.post(() -> status.setText(text)); }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The monitor is stopped first, so an attach event cannot call connect after destroy.
        monitor.stop();
        // The reader is taken on the worker, behind any open still in flight, so that the reader
        // such an open stores is closed too.
        worker.execute(() -> { Ucr10Reader r = reader; reader = null; if (r != null) r.close(); });
        // shutdown still lets queued tasks, including the close, run to the end.
        worker.shutdown();
    }
}
