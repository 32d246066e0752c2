// Stand-in for the MBWBLUE receiver, the Bluetooth wireless M-Bus receiver the app reads meters through (a device
// these machines lack). It is paired on Robolectric's Bluetooth adapter, and the RFCOMM socket that MBWBLUE.BTConnect
// opens talks to it: each command MBWBLUE sends is checked by its CRC-16 and answered within the write that carries
// it (Robolectric's SystemClock.sleep does not wait), in the reply length and layout MBWBLUE reads, with its CRC-16.
// It serves the wireless M-Bus telegrams it is given (hex, L field first, without block CRCs), one per read radio.
// Robolectric hands out one RFCOMM socket for all devices, so the receiver paired last is the one that answers.
package cz.calsatix.mbwblueqiconnector.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MBWBLUEReceiver {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Firmware version as the receiver reports it ("3.012": one digit, point, three digits). */
    public volatile String firmware = "3.012";
    /** Device type byte: 0x58 MBWBLUE 868 V3, 0x59 434 V3, 0x54/0x55 the V2 receivers, 0x50/0x51 MBT1BLUE. */
    public volatile int type = 0x58;
    /** Serial number held in the first 8 bytes of the ROM. */
    public volatile String serial = "MBW20001";
    public volatile int rssi = 178;
    /** Commands (byte 3 of the frame) this receiver leaves unanswered. */
    public final Set<Integer> unanswered = ConcurrentHashMap.newKeySet();
    private final ConcurrentLinkedQueue<byte[]> telegrams = new ConcurrentLinkedQueue<>();
    private volatile boolean drained, off;
    // receiver mode byte last set (0x00/0x01 868 MHz, 0x10/0x11 434 MHz), -1 before
    private volatile int mode = -1;
    private int goodFramesTS, goodFramesCA;
    private OutputStream link;

    /** Switches a receiver on and pairs it with the phone under the given name and address. */
    public static MBWBLUEReceiver pair(String name, String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);

        MBWBLUEReceiver receiver = new MBWBLUEReceiver();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        receiver.link = shadowOf(socket).getInputStreamFeeder();
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                receiver.command(Arrays.copyOfRange(b, off, off + len));
            }
        });
        return receiver;
    }

    /** Puts a telegram (hex, spaces allowed) into the radio buffer. */
    public synchronized void add(String hex) {
        hex = hex.replaceAll("\\s", "");
        byte[] t = new byte[hex.length() / 2];
        for (int i = 0; i < t.length; i++) t[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        drained = false;
        telegrams.add(t);
    }

    /** True once a read radio has found the buffer empty, with nothing added since. */
    public boolean drained() {
        return drained;
    }

    /** The CRC-16 of wireless M-Bus (polynomial 0x3D65, start 0, not inverted), as MBWBLUE computes it. */
    static int crc(byte[] b, int len) {
        int c = 0;
        for (int i = 0; i < len; i++) {
            c ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) c = ((c & 0x8000) != 0 ? (c << 1) ^ 0x3D65 : c << 1) & 0xFFFF;
        }
        return c;
    }

    private synchronized void command(byte[] c) throws IOException {
        int n = c.length;
        if (off || n < 6 || c[0] != 0x01 || c[1] != (byte) 0xFE || (c[2] & 0xFF) != n
                || crc(c, n - 2) != ((c[n - 2] & 0xFF) << 8 | (c[n - 1] & 0xFF))) return;
        int cmd = c[3] & 0xFF;
        if (unanswered.contains(cmd)) return;
        byte[] r;
        byte[] t;
        switch (cmd) {
            case 0x09: // firmware version
                r = reply(11, cmd);
                r[4] = (byte) firmware.charAt(0);
                for (int i = 0; i < 3; i++) r[5 + i] = (byte) firmware.charAt(2 + i);
                r[8] = (byte) type;
                break;
            case 0x00: // ROM, 0x20 words
                r = reply(70, cmd);
                for (int i = 0; i < 8; i++) r[4 + i] = (byte) serial.charAt(i);
                break;
            case 0x15: // receiver mode
                mode = c[4] & 0xFF;
                r = reply(7, cmd);
                break;
            case 0x45: // clear radio buffer and statistics
                telegrams.clear();
                goodFramesTS = goodFramesCA = 0;
                r = reply(7, cmd);
                break;
            case 0x40: // read radio: status, telegram from byte 5, RSSI, time, statistics
                r = reply(296, cmd);
                t = next();
                if (t != null) {
                    System.arraycopy(t, 0, r, 5, Math.min(t.length, 256));
                    r[261] = (byte) rssi;
                    Calendar now = Calendar.getInstance();
                    r[262] = 0x01;
                    r[263] = (byte) (now.get(Calendar.YEAR) - 2000);
                    r[264] = (byte) (now.get(Calendar.MONTH) + 1);
                    r[265] = (byte) now.get(Calendar.DAY_OF_MONTH);
                    int4(r, 266, now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND));
                    int4(r, 270, now.get(Calendar.MILLISECOND) * 1000);
                }
                int4(r, 274, goodFramesTS);
                int4(r, 278, goodFramesCA);
                break;
            case 0x10: // legacy read radio: status (0xFF none), time in microseconds, RSSI, telegram from byte 12
                r = reply(255, cmd);
                t = next();
                if (t == null) {
                    r[4] = (byte) 0xFF;
                } else {
                    int4(r, 6, (int) (System.nanoTime() / 1000));
                    r[11] = (byte) rssi;
                    System.arraycopy(t, 0, r, 12, Math.min(t.length, 241));
                }
                break;
            case 0x7F: // switch off: answers, then stays silent
                off = true;
                r = reply(7, cmd);
                break;
            case 0x7E: // firmware write (4-byte address, 128 bytes): acknowledged
                r = reply(7, cmd);
                break;
            default:
                return;
        }
        int v = crc(r, r.length - 2);
        r[r.length - 2] = (byte) (v >> 8);
        r[r.length - 1] = (byte) v;
        link.write(r);
    }

    private byte[] next() {
        byte[] t = telegrams.poll();
        if (t == null) {
            drained = true;
        } else if ((mode & 1) == 0) {
            goodFramesTS++;
        } else {
            goodFramesCA++;
        }
        return t;
    }

    private static byte[] reply(int len, int cmd) {
        byte[] r = new byte[len];
        r[0] = 0x01;
        r[1] = (byte) 0xFE;
        r[2] = (byte) len;
        r[3] = (byte) cmd;
        return r;
    }

    private static void int4(byte[] r, int pos, int v) {
        for (int i = 0; i < 4; i++) r[pos + i] = (byte) (v >> (8 * i));
    }
}
