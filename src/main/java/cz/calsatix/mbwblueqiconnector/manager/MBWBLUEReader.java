/*
 * Handles a GET intent by parsing its text into meter requests, then reads radio frames over
 * Bluetooth on a background thread until every request is fulfilled or the run is finished.
 * Incoming frames are decoded by the MBus object and handed to the main thread, which matches the
 * frame address against the requests and pulls out a value chosen by manufacturer code. Each step
 * is logged as a LogItem through postTask into logItems on the main thread. sendResult returns the
 * requests' text as the activity result. The single instance is created by init and read through
 * getInstance.
 */
package cz.calsatix.mbwblueqiconnector.manager;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableList;

import com.velvemex.mbusracxv2.MBWBLUE;
import com.velvemex.mbusracxv2.MBus;

import cz.calsatix.mbwblueqiconnector.R;
import cz.calsatix.mbwblueqiconnector.model.LogItem;
import cz.calsatix.mbwblueqiconnector.model.MBSRequest;
import cz.calsatix.mbwblueqiconnector.model.MBSRequestList;

public class MBWBLUEReader {
    /**
     * Used both to accept incoming intents and as the action of the result intent.
     */
    public static final String INTENT_ACTION = "cz.ljezny.mbwblueqiconnector.GET";
    private static MBWBLUEReader instance;
    private Activity context;
    private MBWBLUE MBL;
    private MBus MBS;
    private byte[] KeyFileKey;
    /**
     * Set by sendResult; the reading loop checks it so that it stops after the result has been
     * sent.
     */
    private boolean finished = false;
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Main-thread list for the UI, newest entry first; postTask is its only writer.
     */
    public final ObservableList<LogItem> logItems = new ObservableArrayList<>();
    public final MBSRequestList requests = new MBSRequestList();

    public MBWBLUEReader(Activity context) {
        this.context = context;

        //init library
        MBL = new MBWBLUE("");
        KeyFileKey = new byte[16];
        for (int i = 0; i < 16; i++)
            KeyFileKey[i] = 0;
        // MBus gets the 16-byte key array built just above.
        MBS = new MBus(context, KeyFileKey);

        if (!MBL.BTAdapterOK) {
            postTask(getString(R.string.task_bluetoothadapter_title), getString(R.string.task_bluetoothadapter_message), LogItem.TaskResult.ERROR);
        } else {
            postTask(getString(R.string.task_bluetoothadapter_title), getString(R.string.task_bluetoothadapter_message), LogItem.TaskResult.SUCCESS);
        }

        // Adds one default key entry with type 0 and no id. setupKeys later adds request keys with
        // type 3 and the request id.
        MBS.CryptoKeysAddOrModify(0, -1, "00000000000000000000000000000000", "");
    }

    public static void init(Activity context) {
        instance = new MBWBLUEReader(context);
    }

    public static MBWBLUEReader getInstance() {
        return instance;
    }

    // UI handler
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Each byte becomes two uppercase hex digits, high nibble first. For example, byte -1 masks to
     * 255 and gives "FF", and 0x3A gives "3A". An empty array gives "", and a null array throws.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    private void startForRequest() {
        // Keys are installed on the calling thread before the reader starts, so frames can be
        // deciphered from the first read.
        setupKeys();

        Thread t = new Thread(() -> {

            //make discovery of available paired devices
            this.MBL.AvailableDevicesList();

            if (this.MBL.AvailableDevicesCount() > 0) {
                // Only the first paired device in the list is used.
                postTask(getString(R.string.task_btconnection_title), this.MBL.AvailableDevicesName(0) + ": " + this.MBL.AvailableDevicesAddress(0), LogItem.TaskResult.SUCCESS);
                if (this.MBL.BTConnect(this.MBL.AvailableDevicesAddress(0))) {
                    //connected

                    //test for generation 3
                    if (MBL.BTCMDRequestFirmwareVersionLeg()) {
                        if (MBL.BTCMDReceiverModeLeg()) {

                            if (MBL.BTGen3 == 1) {

                                //read from radio
                                while (!this.requests.isFulfilled() && !finished) {
                                    // Runs until every request is satisfied or sendResult sets
                                    // finished. Each pass that gets a frame may interpret it.
                                    if (this.MBL.BTCMDReadRadio()) {
                                        //we have some frame

                                        //wait for frame to be parsed
                                        while (MBS.IsValid) {
                                            SystemClock.sleep(10);
                                        }

                                        if (MBS.Interpret(MBL.BTInBuffer, 5, 256, false)) {
                                            mainHandler.post(() -> {

                                                //if TPL Address is requested, then fulfill this request with TPL FRAME
                                                if (fulfillRequest(MBS.AdrFieldTPL, (String) null)) {
                                                    postTask(getString(R.string.task_btreading_title), MBS.AdrFieldTPL, LogItem.TaskResult.SUCCESS);
                                                }

                                                if (MBS.DRCount > 0) {
                                                    String value = null;
                                                    // The record index depends on the manufacturer code:
                                                    // KAM reads the second record, while ELR, IMT and
                                                    // ZRI read the first. Any other code leaves value
                                                    // null, and nothing is fulfilled.
                                                    if ("KAM".equals(MBS.ManFieldTPL)) {
                                                        value = MBS.DRValueStr[1];
                                                    } else if ("ELR".equals(MBS.ManFieldTPL)) {
                                                        value = MBS.DRValueStr[0];
                                                    } else if ("IMT".equals(MBS.ManFieldTPL)) {
                                                        value = MBS.DRValueStr[0];
                                                    }
                                                    if ("ZRI".equals(MBS.ManFieldTPL)) {
                                                        value = MBS.DRValueStr[0];
                                                    }


                                                    if (value != null) {
                                                        if (fulfillRequest(MBS.AdrFieldTPL, value)) {
                                                            postTask(getString(R.string.task_btreading_title), MBS.AdrFieldTPL + ": " + value, LogItem.TaskResult.SUCCESS);
                                                        }
                                                    }
                                                } else if ("KAM".equals(MBS.ManFieldTPL)) {
                                                    // Used when a KAM frame has no data records. Only a
                                                    // deciphered frame whose byte 19 equals 121 is read
                                                    // here.
                                                    if (MBS.FrameDeCiphered[19] == 121) {
                                                        int n = 0;
                                                        for (int k = 10; k > 6; k--) {
                                                            // Bytes 29 down to 26 are combined with byte 29 as
                                                            // the most significant. For example, bytes 26..29 =
                                                            // 0x10, 0x27, 0, 0 give n = 0x2710 = 10000, so the
                                                            // value is 10.0. A top byte of 0x80 or more makes n
                                                            // negative.
                                                            n = (n << 8) + (MBS.FrameDeCiphered[k + 19] & 0xFF);
                                                        }
                                                        Double value = n / 1000.0;
                                                        if (fulfillRequest(MBS.AdrFieldTPL, value)) {
                                                            postTask(getString(R.string.task_btreading_title), MBS.AdrFieldTPL + ": " + value, LogItem.TaskResult.SUCCESS);
                                                        }
                                                    }
                                                }

                                                // Clears the handshake so the reader thread may
                                                // decode the next frame.
                                                MBS.IsValid = false;
                                            });
                                        }
                                    }
                                }
                            } else {
                                postTask(getString(R.string.task_btconnection_title), getString(R.string.task_btconnection_notgen3_message), LogItem.TaskResult.ERROR);
                            }
                        } else {
                            postTask(getString(R.string.task_btconnection_title), getString(R.string.task_btconnection_receivermode_message), LogItem.TaskResult.ERROR);
                        }
                    } else {
                        postTask(getString(R.string.task_btconnection_title), getString(R.string.task_btconnection_firmware_message), LogItem.TaskResult.ERROR);
                    }

                } else {
                    postTask(getString(R.string.task_btconnection_title), this.MBL.AvailableDevicesAddress(0), LogItem.TaskResult.ERROR);
                }
                // Reached after any connect attempt, successful or not, so the link is closed
                // before the result is checked.
                this.MBL.BTDisConnect();
            } else {
                postTask(getString(R.string.task_btconnection_title), getString(R.string.task_btconnection_not_paired_message), LogItem.TaskResult.ERROR);
            }

            // When requests are still open, for example because the link failed, no result is sent
            // and the activity stays open.
            if (this.requests.isFulfilled()) {
                sendResult();
            }
        });
        t.start();
    }

    private void setupKeys() {
        if (requests.size() == 0) {
            postTask(getString(R.string.task_keyssetup_title), getString(R.string.task_keyssetup_no_keys_title), LogItem.TaskResult.ERROR);
        } else {
            for (MBSRequest request : requests) {
                // Each request's key is registered under its id, and its success or failure is
                // logged separately.
                boolean r = this.MBS.CryptoKeysAddOrModify(3, -1, request.getKey(), request.getId());
                postTask(getString(R.string.task_keyssetup_title), request.getId(), r ? LogItem.TaskResult.SUCCESS : LogItem.TaskResult.ERROR);
            }
        }
    }

    private void startForRequest(String data) {
        postTask(getString(R.string.task_intent_title), data, LogItem.TaskResult.SUCCESS);
        // A text that yields no requests is logged as an error and starts no reading.
        this.requests.parse(data);
        postTask(getString(R.string.task_intent_title), getString(R.string.task_intent_parse_message), this.requests.size() > 0 ? LogItem.TaskResult.SUCCESS : LogItem.TaskResult.ERROR);

        if (this.requests.size() > 0) {
            startForRequest();
        }
    }

    public void sendResult() {
        Intent result = new Intent(INTENT_ACTION);
        result.putExtra(Intent.EXTRA_TEXT, this.requests.toExtraText());
        // Result code 100 carries the requests' text; finishing the activity is followed by
        // setting finished to stop the loop.
        context.setResult(100, result);
        context.finish();
        this.finished = true;
    }

    private boolean fulfillRequest(String adr, Double value) {
        MBSRequestList.FullfilTypeEnum fulfillType = this.requests.fulfillRequest(adr, value);
        // FULLFILLED with a value plays the sound. Any outcome other than NONE counts as a match
        // for logging.
        if (fulfillType == MBSRequestList.FullfilTypeEnum.FULLFILLED && value != null) {
            playNotificationSound();
        }
        return fulfillType != MBSRequestList.FullfilTypeEnum.NONE;
    }

    private boolean fulfillRequest(String adr, String value) {
        Double v;
        try {
            // Non-numeric text such as "abc" throws NumberFormatException and returns false. A
            // null value is passed on as null.
            v = value == null ? null : Double.parseDouble(value);
            return fulfillRequest(adr, v);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public LogItem postTask(String caption, String message, LogItem.TaskResult result) {
        // The item is built on the caller's thread and returned at once, possibly before the main
        // thread has inserted it at index 0.
        final LogItem item = new LogItem(context, caption, message, result);
        mainHandler.post(() -> {
            logItems.add(0, item);
        });
        return item;
    }

    public void handleIntent(Intent data) {
        if (INTENT_ACTION.equals(data.getAction())) {
            if (data.hasExtra(Intent.EXTRA_TEXT)) {
                startForRequest(data.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                // A missing extra is logged with the extra's key name as the message.
                postTask(getString(R.string.task_intent_title), Intent.EXTRA_TEXT, LogItem.TaskResult.ERROR);
            }
        } else {
            // An intent with no action is also rejected here, and its null action becomes the log
            // message.
            postTask(getString(R.string.task_intent_title), data.getAction(), LogItem.TaskResult.ERROR);
        }
    }

    private String getString(int id) {
        return context.getString(id);
    }

    public void playNotificationSound() {
        try {
            // MediaPlayer.create returns null when the sound cannot be loaded; the following
            // NullPointerException is caught below, so a failed sound never stops a reading.
            MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.success);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
