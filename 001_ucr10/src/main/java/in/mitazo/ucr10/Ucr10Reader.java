/*
 * An open UCR10 in command mode. The reader talks in fixed 64-byte reports over one USB interface:
 * each command goes out by bulkTransfer on the OUT endpoint, and every reply comes in through one
 * UsbRequest on the IN endpoint, which a receiver thread keeps queued and whose reports it puts in a
 * queue. A call waits on that queue for the reply that names its command, at most REPLY_TIMEOUT_MS,
 * else NO_REPLY. Both directions use one layout:
 *
 *   [command, status, data length, data...]
 *
 * The status is 0 in a command; in a reply it is the reader's status (0 OK, else one of
 * Ucr10Exception's reader codes; TAG_ERROR carries the tag's error code as its first data byte).
 *
 *   0x01 get mode                   -> [mode]: 0 command mode, 1 keyboard mode
 *   0x02 set mode [mode]
 *   0x03 get info                   -> [power dBm, region code, module type, n,
 *                                       firmware (n ASCII bytes), serial (ASCII, the rest)]
 *   0x04 set power [dBm]
 *   0x05 one inventory round [bank (0xFF none), word offset, word count]
 *                                   -> a reply per tag: [raw RSSI, frequency kHz (3 bytes,
 *                                      big-endian), phase, n, EPC (n bytes), bank words (the rest)],
 *                                      then a reply with no data that ends the round
 *   0x06 get keyboard block         -> the 32-byte KeyboardFormat block
 *   0x07 set keyboard block [32 bytes]
 *
 * An inventory runs on its own thread, one round after another, until it is stopped. Calls that
 * talk to the reader hold the io lock, so one exchange never interleaves with another.
 */
package in.mitazo.ucr10;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An open UCR10: inventories, nearest-tag reads, power and keyboard-mode format. Get one from
 * {@link Ucr10#open}; {@link #close} it when done.
 */
public final class Ucr10Reader {

    private static final int REPORT_SIZE = 64;
    private static final int GET_MODE = 0x01, SET_MODE = 0x02, GET_INFO = 0x03, SET_POWER = 0x04,
            INVENTORY = 0x05, GET_KEYBOARD = 0x06, SET_KEYBOARD = 0x07;
    private static final int MODE_KEYBOARD = 1;
    private static final int NO_BANK = 0xFF;
    private static final long REPLY_TIMEOUT_MS = 1000;
    /** Queued by the receiver thread when the IN endpoint stops delivering. */
    private static final byte[] GONE = new byte[0];

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbRequest in = new UsbRequest();
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final Object io = new Object();
    private UsbEndpoint out;
    private boolean claimed;

    private volatile boolean open = true;
    private boolean wasInKeyboardMode;
    private ReaderInfo info;
    private volatile int power;
    /** [bank or NO_BANK, word offset, word count], sent with every inventory round. */
    private volatile byte[] embeddedRead = {(byte) NO_BANK, 0, 0};

    /** The running inventory's thread, or null. Guarded by this. */
    private Thread inventory;
    private volatile boolean stopRequested;

    private Ucr10Reader(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
    }

    /**
     * Opens the device, switches it out of keyboard mode when needed and reads its info. Any
     * failure closes the connection before it is thrown.
     */
    static Ucr10Reader connect(UsbDevice device, UsbManager manager) throws Ucr10Exception {
        UsbDeviceConnection c = manager.openDevice(device);
        if (c == null) throw new Ucr10Exception(Ucr10Exception.NOT_OPEN, "the UCR10 could not be opened");
        Ucr10Reader r = new Ucr10Reader(c, device.getInterfaceCount() > 0 ? device.getInterface(0) : null);
        try {
            r.start();
            return r;
        } catch (Ucr10Exception | RuntimeException e) {
            r.close();
            throw e;
        }
    }

    private void start() throws Ucr10Exception {
        UsbEndpoint inEndpoint = null;
        for (int i = 0; usbInterface != null && i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint e = usbInterface.getEndpoint(i);
            if (e.getDirection() == UsbConstants.USB_DIR_IN) inEndpoint = e; else out = e;
        }
        if (inEndpoint == null || out == null || !(claimed = connection.claimInterface(usbInterface, true))
                || !in.initialize(connection, inEndpoint)) {
            throw new Ucr10Exception(Ucr10Exception.NOT_OPEN, "the UCR10's USB interface could not be claimed");
        }
        Thread t = new Thread(this::receive, "ucr10-in");
        t.setDaemon(true);
        t.start();

        if (transact(GET_MODE)[0] == MODE_KEYBOARD) {
            transact(SET_MODE, (byte) 0);
            wasInKeyboardMode = true;
        }
        byte[] d = transact(GET_INFO);
        int n = d[3] & 0xFF;
        power = d[0];
        info = new ReaderInfo(new String(d, 4, n, StandardCharsets.US_ASCII),
                new String(d, 4 + n, d.length - 4 - n, StandardCharsets.US_ASCII),
                power, Region.fromCode(d[1] & 0xFF), d[2] & 0xFF);
    }

    /** The dBm of a raw RSSI: the reader sends dBm as a two's-complement byte. */
    static int rssiDbm(int raw) {
        return (byte) raw;
    }

    public boolean isOpen() {
        return open;
    }

    /** What the reader reported when it was opened. */
    public ReaderInfo getInfo() {
        return info;
    }

    /** The reader was in keyboard mode when opened, and was switched to command mode. */
    public boolean wasInKeyboardMode() {
        return wasInKeyboardMode;
    }

    /** The reader's UHF region, or null when the SDK doesn't know its code. */
    public Region getRegion() {
        return info.region;
    }

    /** Transmit power in dBm. */
    public int getPower() {
        return power;
    }

    /** Sets the transmit power. A level the reader refuses throws with its status. */
    public void setPower(int dBm) throws Ucr10Exception {
        checkIdle();
        transact(SET_POWER, (byte) dBm);
        power = dBm;
    }

    /** How the reader types tags in keyboard mode. */
    public KeyboardFormat getKeyboardFormat() throws Ucr10Exception {
        checkIdle();
        byte[] b = transact(GET_KEYBOARD);
        return KeyboardFormat.fromBytes(b, b.length);
    }

    public void setKeyboardFormat(KeyboardFormat format) throws Ucr10Exception {
        checkIdle();
        transact(SET_KEYBOARD, format.toBytes());
    }

    /**
     * Reads {@code length} 16-bit words of {@code bank} from {@code offset} with every tag of the
     * following inventory rounds, into {@link Tag#data}. A null bank reads none.
     */
    public void setEmbeddedRead(MemoryBank bank, int offset, int length) {
        embeddedRead = new byte[] {(byte) (bank == null ? NO_BANK : bank.ordinal()), (byte) offset, (byte) length};
    }

    public synchronized boolean isInventoryRunning() {
        return inventory != null;
    }

    /**
     * Starts an inventory and returns at once. Rounds repeat on a reader thread, each round's reads
     * going to onTags as one batch, until stopInventory, close, onDetached or an error.
     */
    public synchronized void startInventory(InventoryListener listener) throws Ucr10Exception {
        if (!open) throw new Ucr10Exception(Ucr10Exception.NOT_OPEN);
        if (inventory != null) throw new Ucr10Exception(Ucr10Exception.BUSY);
        stopRequested = false;
        inventory = new Thread(() -> runInventory(listener), "ucr10-inventory");
        inventory.setDaemon(true);
        inventory.start();
    }

    private void runInventory(InventoryListener listener) {
        try {
            while (!stopRequested) {
                List<Tag> tags = round();
                if (!tags.isEmpty()) listener.onTags(tags);
            }
        } catch (Ucr10Exception e) {
            if (!stopRequested) listener.onError(e);
        } finally {
            synchronized (this) {
                inventory = null;
            }
            listener.onStopped();
        }
    }

    /** Ends the running inventory after its current round. */
    public void stopInventory() {
        stopRequested = true;
    }

    /**
     * Runs rounds until one reads a tag and returns that round's strongest read, or null when no
     * tag answered within timeoutMs. Uses the embedded read that is set.
     */
    public Tag findNearestTag(int timeoutMs) throws Ucr10Exception {
        checkIdle();
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            Tag best = null;
            for (Tag t : round()) if (best == null || t.rssi > best.rssi) best = t;
            if (best != null) return best;
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Ends a running inventory, releases the interface and closes the connection. Idempotent. */
    public void close() {
        shutdown(false);
    }

    /** The device is gone: closes without talking to it, releasing a read that is waiting. */
    public void onDetached() {
        shutdown(true);
    }

    private void shutdown(boolean gone) {
        Thread t;
        synchronized (this) {
            if (!open) return;
            open = false;
            stopRequested = true;
            t = inventory;
        }
        if (gone) in.close();
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2 * REPLY_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!gone) in.close();
        if (claimed) connection.releaseInterface(usbInterface);
        connection.close();
    }

    private void checkIdle() throws Ucr10Exception {
        if (!open) throw new Ucr10Exception(Ucr10Exception.NOT_OPEN);
        if (isInventoryRunning()) throw new Ucr10Exception(Ucr10Exception.BUSY);
    }

    /** One inventory round: a tag per reply until the reply with no data. */
    private List<Tag> round() throws Ucr10Exception {
        List<Tag> tags = new ArrayList<>();
        synchronized (io) {
            send(INVENTORY, embeddedRead);
            for (byte[] d; (d = reply(INVENTORY)).length > 0; ) {
                int n = d[5] & 0xFF;
                Tag t = new Tag(hex(d, 6, n), d[0] & 0xFF,
                        (d[1] & 0xFF) << 16 | (d[2] & 0xFF) << 8 | d[3] & 0xFF, d[4] & 0xFF, null,
                        System.currentTimeMillis());
                tags.add(d.length > 6 + n ? t.withData(hex(d, 6 + n, d.length - 6 - n)) : t);
            }
        }
        return tags;
    }

    private byte[] transact(int command, byte... data) throws Ucr10Exception {
        synchronized (io) {
            send(command, data);
            return reply(command);
        }
    }

    private void send(int command, byte[] data) throws Ucr10Exception {
        if (!open) throw new Ucr10Exception(Ucr10Exception.NOT_OPEN);
        byte[] report = new byte[REPORT_SIZE];
        report[0] = (byte) command;
        report[2] = (byte) data.length;
        System.arraycopy(data, 0, report, 3, data.length);
        if (connection.bulkTransfer(out, report, REPORT_SIZE, (int) REPLY_TIMEOUT_MS) != REPORT_SIZE) {
            throw new Ucr10Exception(Ucr10Exception.NO_REPLY);
        }
    }

    /** The data of the next reply to {@code command}; replies to other commands are skipped. */
    private byte[] reply(int command) throws Ucr10Exception {
        while (true) {
            byte[] r;
            try {
                r = replies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                r = null;
            }
            if (r == null) throw new Ucr10Exception(Ucr10Exception.NO_REPLY);
            if (r == GONE) {
                replies.add(GONE);   // for whoever waits next
                throw new Ucr10Exception(Ucr10Exception.NOT_OPEN);
            }
            if ((r[0] & 0xFF) != command) continue;
            int status = r[1] & 0xFF, length = Math.min(r[2] & 0xFF, REPORT_SIZE - 3);
            if (status != 0) {
                throw new Ucr10Exception(status,
                        status == Ucr10Exception.TAG_ERROR && length > 0 ? r[3] & 0xFF : 0);
            }
            return Arrays.copyOfRange(r, 3, 3 + length);
        }
    }

    /** The receiver thread: keeps the UsbRequest queued until the connection ends. */
    private void receive() {
        ByteBuffer buffer = ByteBuffer.allocate(REPORT_SIZE);
        try {
            while (open) {
                buffer.clear();
                if (!in.queue(buffer) || connection.requestWait() != in) break;
                replies.add(Arrays.copyOf(buffer.array(), REPORT_SIZE));
            }
        } catch (RuntimeException e) {
            // The connection was closed under the wait.
        } finally {
            replies.add(GONE);
        }
    }

    private static String hex(byte[] b, int from, int length) {
        StringBuilder sb = new StringBuilder(2 * length);
        for (int i = from; i < from + length; i++) sb.append(String.format(Locale.US, "%02X", b[i] & 0xFF));
        return sb.toString();
    }
}
