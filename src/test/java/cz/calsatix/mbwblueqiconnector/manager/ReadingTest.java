/*
 * Runs whole readings end to end: MBWBLUEReceiver.pair provides a receiver by name and address,
 * add queues hex frames on it, MainActivity is launched with requests, and run pumps the main
 * looper until a condition holds or 20 seconds pass. Outcomes are read from the activity's result,
 * code 100 with values in EXTRA_TEXT, and from the reader singleton's log, flattened by log into
 * caption|message|status lines. Failure tests empty the bonded set, replace the Bluetooth device
 * shadow, or leave chosen receiver commands unanswered, then check the connection error row. The
 * last test calls MBWBLUE directly for commands the reading does not use.
 */
package cz.calsatix.mbwblueqiconnector.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.velvemex.mbusracxv2.MBWBLUE;
import com.velvemex.mbusracxv2.MBusTest;

import cz.calsatix.mbwblueqiconnector.MainActivity;
import cz.calsatix.mbwblueqiconnector.R;
import cz.calsatix.mbwblueqiconnector.model.LogItem;
import cz.calsatix.mbwblueqiconnector.receiver.MBWBLUEReceiver;
import cz.calsatix.mbwblueqiconnector.receiver.ReadingStart;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /**
     * Its frames below are expected to read 6.408 (KAM_FULL) and 6.409 (KAM_COMPACT).
     */
    private static final String KAM = "76348799;28F64A24988064A079AA2C807D6102AE";
    private static final String KAM_FULL = "2A442D2C998734761B168D2091D37CAC21E1D68CDAFFCD3DC452BD802913FF7B1706CA9E355D6C2701CC24";
    private static final String KAM_COMPACT = "23442D2C998734761B168D20983081B2227A6FA1F10E1B79B5EB4B17E81F930E937EE06C";
    /**
     * Telegrams for this request are built by mode5 from its own key.
     */
    private static final String ZRI = "12345678;000102030405060708090A0B0C0D0E0F";
    // volume, 4-byte integer, VIF 0x13 (10^-3 m3): 12345
    private static final String VOLUME = "041339300000";

    /**
     * Set by the tests that pair a receiver; tests that build the Bluetooth devices themselves
     * leave it null.
     */
    private MBWBLUEReceiver receiver;

    /**
     * Does not idle the looper; callers reach a settled state through run.
     */
    private Activity start(String text) {
        Intent intent = new Intent(MBWBLUEReader.INTENT_ACTION).putExtra(Intent.EXTRA_TEXT, text);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void run(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms, idling the main looper so results posted from other threads reach the
        // UI; after 20 s it stops without failing, leaving the caller's assertions to show what is
        // missing.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle after the condition holds runs whatever was posted on the way there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String log() {
        StringBuilder s = new StringBuilder();
        for (LogItem item : MBWBLUEReader.getInstance().logItems) {
            s.append(item.caption.get()).append('|').append(item.message.get()).append('|').append(item.status.get()).append('\n');
        }
        return s.toString();
    }

    private static String result(Activity activity) {
        // Both full and partial returns in these tests finish with code 100.
        assertEquals(100, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A mode 5 telegram (AES-CBC, TPL long header) of the meter "id;key", its records enciphered with that key. */
    private static String mode5(String man, String request, String records) throws Exception {
        // request is id;key: characters 0 to 7 are the id and everything after the separator at
        // index 8 is the key, e.g. ZRI gives "12345678" and the 32 hex digits after it.
        return MBusTest.mode5(man, request.substring(0, 8), true, records, request.substring(9));
    }

    @Test
    public void readsRequestedMetersAndReturnsTheirValues() throws Exception {
        receiver = MBWBLUEReceiver.pair("MBWBLUE 868", "00:1A:7D:DA:71:13");
        receiver.add(KAM_FULL);
        receiver.add(mode5("ZRI", ZRI, VOLUME));
        Activity activity = start(KAM + "|" + ZRI);
        // The activity finishing on its own shows that every request was filled.
        run(activity::isFinishing);

        assertTrue(activity.isFinishing());
        // Values are appended in request order with four decimals: 6.408 becomes ;6.4080, and
        // VOLUME's 12345 at 10^-3 gives 12.345, written ;12.3450.
        assertEquals(KAM + ";6.4080|" + ZRI + ";12.3450", result(activity));
        String log = log();
        assertTrue(log, log.contains("Meter read|76348799: 6.408|SUCCESS"));
        assertTrue(log, log.contains("Meter read|12345678: 12.345|SUCCESS"));
        assertTrue(log, log.contains("Receiver connection|MBWBLUE 868: 00:1A:7D:DA:71:13|SUCCESS"));
    }

    @Test
    public void telegramOfAnotherMeterChangesNothingAndEndReadingReturnsWhatIsRead() throws Exception {
        receiver = MBWBLUEReceiver.pair("MBWBLUE 868", "00:1A:7D:DA:71:13");
        // deciphered with the general key the app stores (16 zero bytes): readable, but not requested
        receiver.add(mode5("ELR", "87654321;00000000000000000000000000000000", VOLUME));
        // ZRI comes first, so requests.get(0) below is its entry.
        Activity activity = start(ZRI + "|" + KAM);
        // Waits for the receiver to give up its frames rather than for finishing, since a foreign
        // meter fills nothing.
        run(receiver::drained);

        assertFalse(activity.isFinishing());
        assertFalse(log(), log().contains("Meter read"));
        // The foreign telegram matched no request, so no log row and no value.
        assertNull(MBWBLUEReader.getInstance().requests.get(0).value.get());

        receiver.add(mode5("ZRI", ZRI, VOLUME));
        run(receiver::drained);
        assertFalse(activity.isFinishing());
        // ReadingStart.click finds the button by its text; the "(1/2)" count confirms one of two
        // requests was filled before pressing.
        assertTrue(ReadingStart.click(activity.getWindow().getDecorView(), activity.getString(R.string.end_reading) + " (1/2)"));
        assertTrue(activity.isFinishing());
        // The unread request is returned as bare id;key.
        assertEquals(ZRI + ";12.3450|" + KAM, result(activity));
    }

    @Test
    public void kamstrupCompactFrameFillsItsRequest() throws Exception {
        receiver = MBWBLUEReceiver.pair("MBWBLUE 868", "00:1A:7D:DA:71:13");
        receiver.add(KAM_COMPACT);
        Activity activity = start(KAM);
        run(activity::isFinishing);

        // The compact frame alone fills the single request, finishing the reading.
        assertEquals(KAM + ";6.4090", result(activity));
        assertTrue(log(), log().contains("Meter read|76348799: 6.409|SUCCESS"));
    }

    /**
     * Starts a reading of KAM and waits for the connection row with the given message and ERROR; a
     * failed connection must read no meter and leave the activity open.
     */
    private void assertErrorRow(int message) throws Exception {
        Activity activity = start(KAM);
        String row = activity.getString(R.string.task_btconnection_title) + "|" + activity.getString(message) + "|ERROR";
        run(() -> log().contains(row));
        assertTrue(log(), log().contains(row));
        assertFalse(log(), log().contains("Meter read"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noPairedReceiverIsLogged() throws Exception {
        // An empty bonded set leaves no receiver to connect to.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        assertErrorRow(R.string.task_btconnection_not_paired_message);
    }

    /** A paired device that offers no RFCOMM channel. */
    @Implements(BluetoothDevice.class)
    public static class NoRfcommChannel extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Every device under this shadow throws the real method's checked exception, so
            // connecting fails after the device is found.
            throw new IOException("no RFCOMM channel");
        }
    }

    @Test
    @Config(shadows = NoRfcommChannel.class)
    public void receiverWithoutAnRfcommChannelFailsTheConnection() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:1A:7D:DA:71:13");
        // The name matters: the last test shows an unnamed bonded device is not counted.
        shadowOf(device).setName("MBWBLUE 868");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device)));
        Activity activity = start(KAM);
        // For this failure the row's message is the device address, not a resource string.
        String row = activity.getString(R.string.task_btconnection_title) + "|00:1A:7D:DA:71:13|ERROR";
        run(() -> log().contains(row));
        assertTrue(log(), log().contains(row));
    }

    @Test
    public void silentReceiverFailsTheFirmwareRequest() throws Exception {
        receiver = MBWBLUEReceiver.pair("MBWBLUE 868", "00:1A:7D:DA:71:13");
        // Every one of the 256 command codes goes unanswered, which the app logs with the firmware
        // message.
        for (int command = 0; command < 256; command++) receiver.unanswered.add(command);
        receiver.add(KAM_FULL);
        assertErrorRow(R.string.task_btconnection_firmware_message);
    }

    @Test
    public void receiverOfAnotherGenerationIsRefused() throws Exception {
        receiver = MBWBLUEReceiver.pair("MBWBLUE 868", "00:1A:7D:DA:71:13");
        // Only the reported type changes; that alone gets the receiver refused with the notgen3
        // message.
        receiver.type = 0x54;
        receiver.add(KAM_FULL);
        assertErrorRow(R.string.task_btconnection_notgen3_message);
    }

    @Test
    public void receiverRefusingTheReceiverModeIsLogged() throws Exception {
        receiver = MBWBLUEReceiver.pair("MBWBLUE 868", "00:1A:7D:DA:71:13");
        // With only 0x15 unanswered, the connection fails with the receiver-mode message rather
        // than the firmware one.
        receiver.unanswered.add(0x15);
        receiver.add(KAM_FULL);
        assertErrorRow(R.string.task_btconnection_receivermode_message);
    }

    @Test
    public void receiverCommandsTheAppDoesNotUse() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice("00:1A:7D:DA:71:00"))));    // no name
        MBWBLUEReceiver.pair("MBWBLUE 868 A", "00:1A:7D:DA:71:01");
        MBWBLUEReceiver.pair("Headset", "00:1A:7D:DA:71:02");
        receiver = MBWBLUEReceiver.pair("MBWBLUE 434 B", "00:1A:7D:DA:71:03");
        receiver.serial = "MBW40017";
        // Used outside any activity; of the unnamed device, the 868 and 434 receivers and the
        // headset, only the two receivers are counted.
        MBWBLUE mbl = new MBWBLUE("");
        mbl.AvailableDevicesList();
        assertEquals(2, mbl.AvailableDevicesCount());
        // Lookup by part of a name: "434" finds that receiver, while a name of another device
        // gives the empty string.
        assertEquals("00:1A:7D:DA:71:03", mbl.AvailableDevicesGetAddressFromName("434"));
        assertEquals("", mbl.AvailableDevicesGetAddressFromName("Headset"));
        assertTrue(mbl.BTConnect("00:1A:7D:DA:71:03"));

        assertTrue(mbl.BTCMDReadROMLeg());
        // BTCMDReadROMLeg fills BTSerialNumber from the receiver's serial.
        assertEquals("MBW40017", mbl.BTSerialNumber);

        receiver.add(KAM_FULL);
        assertTrue(mbl.BTCMDClearRadioFrameBuffer());
        assertFalse(mbl.BTCMDReadRadio());

        receiver.add(KAM_COMPACT);
        assertTrue(mbl.BTCMDReadRadioLeg());
        assertEquals(receiver.rssi, mbl.BTTelgRSSI);
        // The frame is expected at offset 12 of BTInBuffer, its byte length half the hex length:
        // 72 hex digits give 36 bytes, compared over indices 12 to 48.
        assertEquals(KAM_COMPACT, MBWBLUEReader.bytesToHex(Arrays.copyOfRange(mbl.BTInBuffer, 12, 12 + KAM_COMPACT.length() / 2)));
        // With the only queued frame taken, another read returns false.
        assertFalse(mbl.BTCMDReadRadioLeg());

        assertTrue(mbl.BTCMDSwitchOff());
        // After BTCMDSwitchOff the firmware request fails.
        assertFalse(mbl.BTCMDRequestFirmwareVersionLeg());
    }
}
