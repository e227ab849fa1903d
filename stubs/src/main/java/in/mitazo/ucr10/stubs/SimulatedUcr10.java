/*
 * Stand-in for the UCR10 hardware under Robolectric, which has no USB devices: the device side of
 * the reader's USB protocol (64-byte reports [command, status, data length, data...], described
 * in Ucr10Reader's top comment), answered from this object's state. It uses no class of the SDK.
 * plug() builds the UsbDevice, adds it to Robolectric's UsbManager and broadcasts the attach, as
 * Android does; ShadowUcr10UsbManager hands it each connection that openDevice returns. One thread
 * per plug reads commands from that connection's OUT pipe and writes replies into its UsbRequest,
 * until unplug(). It is not the reader's firmware: it models no RF, so every tag reads at the one
 * frequency set here with phase 0, and a round takes ROUND_MS.
 */
package in.mitazo.ucr10.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** A simulated UCR10: its state is public, the tags in its field are placed and taken away. */
public final class SimulatedUcr10 {

    public static final int VENDOR_ID = 10473, PRODUCT_ID = 20993;
    private static final int REPORT = 64, ROUND_MS = 10;
    private static final int PARAMETER_ERROR = 0xFF, ILLEGAL_COMMAND = 0xFE, LENGTH_ERROR = 0xFD;
    private static final AtomicInteger NEXT_ADDRESS = new AtomicInteger(2);
    /** The plugged-in readers by device name, for ShadowUcr10UsbManager.openDevice. */
    private static final Map<String, SimulatedUcr10> PLUGGED = new ConcurrentHashMap<>();

    public volatile boolean keyboardMode = true;
    public volatile String firmware = "2.4.1", serial = "UC10A0042";
    public volatile int regionCode = 2, moduleType = 1, frequencyKhz = 866300;
    public volatile int power = 26, minPower = 5, maxPower = 30;
    /** The keyboard-mode block as shipped: suffix "\n", keys 3 ms apart, tags 10 ms, repeat 500 ms. */
    public final byte[] keyboardBlock = new byte[32];

    /** EPC hex -> banks (index = Gen2 bank number) and signal strength. */
    private final Map<String, FieldTag> field = new LinkedHashMap<>();
    private volatile UsbDevice device;
    private volatile UsbManager manager;
    private volatile UsbDeviceConnection connection;
    private volatile Thread thread;

    private record FieldTag(byte[][] banks, int rssiDbm) {
    }

    public SimulatedUcr10() {
        keyboardBlock[12] = '\n';
        keyboardBlock[20] = 3;
        keyboardBlock[21] = 1;
        keyboardBlock[22] = 5;
    }

    /** Puts a tag in the field; tidHex may be null for a tag whose TID isn't readable. */
    public synchronized SimulatedUcr10 placeTag(String epcHex, String tidHex, int rssiDbm) {
        byte[][] banks = new byte[4][];
        banks[1] = HexFormat.of().parseHex(epcHex);
        if (tidHex != null) banks[2] = HexFormat.of().parseHex(tidHex);
        field.put(epcHex, new FieldTag(banks, rssiDbm));
        return this;
    }

    public synchronized void takeTag(String epcHex) {
        field.remove(epcHex);
    }

    /** Plugs the reader in, powered up in keyboard mode, and broadcasts the attach. */
    public UsbDevice plug(Context ctx, boolean withPermission) {
        UsbDevice d = usbDevice(String.format("/dev/bus/usb/001/%03d", NEXT_ADDRESS.getAndIncrement()),
                VENDOR_ID, PRODUCT_ID, "UCR10");
        keyboardMode = true;
        device = d;
        manager = ctx.getSystemService(UsbManager.class);
        PLUGGED.put(d.getDeviceName(), this);
        shadowOf(manager).addOrUpdateUsbDevice(d, withPermission);
        Thread t = new Thread(this::serve, "simulated-ucr10");
        t.setDaemon(true);
        thread = t;
        t.start();
        ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
        return d;
    }

    /** Pulls the reader out: it leaves the UsbManager, the detach is broadcast, and it stops answering. */
    public void unplug(Context ctx) {
        UsbDevice d = device;
        Thread t = thread;
        thread = null;
        if (t != null) t.interrupt();
        PLUGGED.remove(d.getDeviceName());
        shadowOf(manager).removeUsbDevice(d);
        ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
    }

    /** A USB device with one interface: a 64-byte IN and a 64-byte OUT interrupt endpoint. */
    public static UsbDevice usbDevice(String name, int vendorId, int productId, String product) {
        UsbInterface usbInterface = new UsbInterface(0, 0, product, 3, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 3, REPORT, 1), new UsbEndpoint(0x01, 3, REPORT, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, product, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Mitazo", product, "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Called by ShadowUcr10UsbManager with the connection that openDevice returns. */
    static void opened(UsbDevice d, UsbDeviceConnection c) {
        SimulatedUcr10 reader = PLUGGED.get(d.getDeviceName());
        if (reader != null) reader.connection = c;
    }

    /**
     * The device thread: answers each command on the current connection once its interface is
     * claimed. Robolectric's pipes wake a waiting reader only on flush or after a second, so it
     * polls for a whole command and flushes each reply.
     */
    private void serve() {
        byte[] command = new byte[REPORT];
        while (thread == Thread.currentThread()) {
            UsbDeviceConnection c = connection;
            try {
                InputStream commands = c == null
                        || ReflectionHelpers.getField(shadowOf(c), "outgoingDataPipedInputStream") == null
                        ? null : shadowOf(c).getOutgoingDataStream();
                if (commands == null || commands.available() < REPORT) {
                    // Robolectric empties the UsbManager after each test: that unplugs this reader.
                    if (!manager.getDeviceList().containsKey(device.getDeviceName())) return;
                    Thread.sleep(2);
                    continue;
                }
                if (commands.read(command) < REPORT) continue;
                for (byte[] reply : answer(command)) {
                    if (thread != Thread.currentThread()) return;
                    shadowOf(c).writeIncomingData(reply);
                    Object request = ReflectionHelpers.getField(ReflectionHelpers.getField(shadowOf(c), "dataListener"), "this$0");
                    ((OutputStream) ReflectionHelpers.getField(request, "incomingDataPipedOutputStream")).flush();
                }
            } catch (IOException | RuntimeException e) {
                // The host released the interface under a reply: this connection is over.
                if (connection == c) connection = null;
            } catch (InterruptedException e) {
                return;   // unplugged
            }
        }
    }

    private List<byte[]> answer(byte[] c) throws InterruptedException {
        int command = c[0] & 0xFF;
        switch (command) {
            case 0x01:
                return List.of(reply(command, 0, (byte) (keyboardMode ? 1 : 0)));
            case 0x02:
                keyboardMode = c[3] != 0;
                return List.of(reply(command, 0));
            case 0x03: {
                byte[] fw = firmware.getBytes(StandardCharsets.US_ASCII), sn = serial.getBytes(StandardCharsets.US_ASCII);
                byte[] d = new byte[4 + fw.length + sn.length];
                d[0] = (byte) power;
                d[1] = (byte) regionCode;
                d[2] = (byte) moduleType;
                d[3] = (byte) fw.length;
                System.arraycopy(fw, 0, d, 4, fw.length);
                System.arraycopy(sn, 0, d, 4 + fw.length, sn.length);
                return List.of(reply(command, 0, d));
            }
            case 0x04:
                if (c[3] < minPower || c[3] > maxPower) return List.of(reply(command, PARAMETER_ERROR));
                power = c[3];
                return List.of(reply(command, 0));
            case 0x05:
                return inventoryRound(c[3] & 0xFF, c[4] & 0xFF, c[5] & 0xFF);
            case 0x06:
                synchronized (keyboardBlock) {
                    return List.of(reply(command, 0, keyboardBlock));
                }
            case 0x07:
                if ((c[2] & 0xFF) != keyboardBlock.length) return List.of(reply(command, LENGTH_ERROR));
                synchronized (keyboardBlock) {
                    System.arraycopy(c, 3, keyboardBlock, 0, keyboardBlock.length);
                }
                return List.of(reply(command, 0));
            default:
                return List.of(reply(command, ILLEGAL_COMMAND));
        }
    }

    /** A reply per tag in the field, with the asked bank words when the tag has them, then the end. */
    private synchronized List<byte[]> inventoryRound(int bank, int wordOffset, int words) throws InterruptedException {
        Thread.sleep(ROUND_MS);
        List<byte[]> replies = new ArrayList<>();
        for (FieldTag t : field.values()) {
            byte[] epc = t.banks()[1];
            byte[] memory = bank < 4 ? t.banks()[bank] : null;
            int from = 2 * wordOffset, length = 2 * words;
            if (memory == null || from + length > memory.length) length = 0;
            if (6 + epc.length + length > REPORT - 3) return List.of(reply(0x05, LENGTH_ERROR));
            byte[] d = new byte[6 + epc.length + length];
            d[0] = (byte) t.rssiDbm();
            d[1] = (byte) (frequencyKhz >> 16);
            d[2] = (byte) (frequencyKhz >> 8);
            d[3] = (byte) frequencyKhz;
            d[5] = (byte) epc.length;
            System.arraycopy(epc, 0, d, 6, epc.length);
            if (length > 0) System.arraycopy(memory, from, d, 6 + epc.length, length);
            replies.add(reply(0x05, 0, d));
        }
        replies.add(reply(0x05, 0));
        return replies;
    }

    private static byte[] reply(int command, int status, byte... data) {
        byte[] r = new byte[REPORT];
        r[0] = (byte) command;
        r[1] = (byte) status;
        r[2] = (byte) data.length;
        System.arraycopy(data, 0, r, 3, data.length);
        return r;
    }
}
