/*
 * Drives a paired Bluetooth radio receiver over an RFCOMM serial socket with a request/reply frame
 * protocol protected by a table-driven 16-bit checksum. Callers list bonded devices whose names
 * contain a type filter, connect by address, and then call command methods. Each command fills
 * BTOutBuffer, sets BTInBufferLen to the exact reply length it expects, and calls BTSend. BTSend
 * appends the checksum, writes the frame, waits for exactly that many bytes, reads them and
 * verifies the reply checksum. Results land in public fields such as version, device type, serial
 * number, telegram timing and statistics, not in return values. The firmware update chains many
 * such writes, streaming 128-byte blocks from four code-holder objects while advancing BTProgress.
 */
package com.velvemex.mbusracxv2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public final class MBWBLUE
{

    /**
     * Request frame built by the command methods; BTCalcOutCRC writes two checksum bytes at
     * BTOutBufferLen and BTOutBufferLen+1, so a request body may use at most 1022 of the 1024
     * bytes.
     */
    public byte[] BTOutBuffer;
    public byte[] BTInBuffer;
    /**
     * BTInBufferLen must be set before BTSend to the full expected reply length, including its two
     * trailing checksum bytes; BTSend reads only when exactly that many bytes are waiting.
     */
    public int BTOutBufferLen, BTInBufferLen;

    // CRC-16 lookup table
    private	int[] CRCTable = {0, 15717, 31434, 18351, 62868, 51441, 36702, 45627, 54861, 60200, 44167, 37346, 9177, 7868, 22803, 25718,
                                            37375, 44186, 60213, 54864, 25707, 22798, 7841, 9156, 18354, 31447, 15736, 29, 45606, 36675, 51436, 62857,
                                            7835, 9214, 25681, 22836, 60175, 54890, 37317, 44192, 51414, 62899, 45596, 36729, 15682, 39, 18312, 31469,
                                            36708, 45569, 62894, 51403, 31472, 18325, 58, 15711, 22825, 25676, 9187, 7814, 44221, 37336, 54903, 60178,
                                            15670, 83, 18428, 31385, 51362, 62919, 45672, 36621, 60283, 54814, 37297, 44244, 7919, 9098, 25637, 22848,
                                            44233, 37292, 54787, 60262, 22877, 25656, 9111, 7922, 31364, 18401, 78, 15659, 36624, 45685, 62938, 51391,
                                            9133, 7880, 22887, 25602, 54841, 60252, 44275, 37270, 62944, 51333, 36650, 45647, 116, 15633, 31422, 18395,
                                            45650, 36663, 51352, 62973, 18374, 31395, 15628, 105, 25631, 22906, 7893, 9136, 37259, 44270, 60225, 54820,
                                            31340, 18185, 166, 15811, 36856, 45725, 62770, 51287, 44065, 37188, 55019, 60302, 22965, 25808, 9087, 7706,
                                            60307, 55030, 37209, 44092, 7687, 9058, 25805, 22952, 15838, 187, 18196, 31345, 51274, 62767, 45696, 36837,
                                            25847, 22930, 7741, 9048, 37219, 44038, 60329, 54988, 45754, 36831, 51312, 62741, 18222, 31307, 15844, 129,
                                            62728, 51309, 36802, 45735, 156, 15865, 31318, 18227, 9029, 7712, 22927, 25834, 54993, 60340, 44059, 37246,
                                            18266, 31295, 15760, 245, 45774, 36779, 51204, 62817, 37143, 44146, 60381, 54968, 25731, 23014, 7753, 9004,
                                            54949, 60352, 44143, 37130, 9009, 7764, 23035, 25758, 232, 15757, 31266, 18247, 62844, 51225, 36790, 45779,
                                            22977, 25764, 8971, 7790, 44117, 37168, 54943, 60410, 36748, 45801, 62790, 51235, 31256, 18301, 210, 15799,
                                            51262, 62811, 45812, 36753, 15786, 207, 18272, 31237, 7795, 8982, 25785, 23004, 60391, 54914, 37165, 44104};

    /**
     * Running checksum shared by the outgoing and incoming calculations, so each calculation
     * overwrites the other's result.
     */
    private int CRCValue;

    public String BTSerialNumber;

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when BTConnect opens the socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Substring filter for bonded device names; assigned only when an adapter exists, and set to
     * "MBWBLUE" when the constructor gets an empty string.
     */
    private String DeviceTypeName;

    /**
     * Scratch value holding the name of the last bonded device examined by AvailableDevicesList.
     */
    private String PairedDeviceName;

    /**
     * Fixed list of 100 name/address slots. ADCount stops rising at 99, so the 100th and every
     * later Add overwrite slot 99 while the count stays at 99.
     */
    private class AvailDev
    {
        public int ADCount;
        public String[] Name;
        public String[] Address;

        public AvailDev()
        {
            ADCount = 0;
            Name = new String[100];
            Address = new String[100];
            Clear();
        }

        /**
         * Resets the count and fills every slot with "" so that reading a slot past the count
         * yields an empty string rather than null.
         */
        public void Clear()
        {
            ADCount = 0;
            int x;
            for (x=0; x<100; x++)
            {
                Name[x] = "";
                Address[x] = "";
            }
        }
        public void Add(String AddName, String AddAddress)
        {
            Name[ADCount] = AddName;
            Address[ADCount] = AddAddress;
            if (ADCount < 99) ADCount++;
        }
    }
    private AvailDev AvailableDevices;

    private BluetoothAdapter BTAdapter;
    private Set<BluetoothDevice> BTPairedDevices;
    private BluetoothSocket BTSocket;
    private OutputStream BTOutStream;
    private InputStream BTInStream;

    /**
     * Firmware code holders; each supplies a FWCode int array, and P0 also supplies the version
     * string and the address and length fields that the update computes from.
     */
    private MBWBLUE2_P0Update BTUpdateP0;
    private MBWBLUE2_P1Update BTUpdateP1;
    private MBWBLUE2_P2Update BTUpdateP2;
    private MBWBLUE2_P3Update BTUpdateP3;
    private MBWBLUE2_P4Update BTUpdateP4;

    public String BTUpdateFWVersion;

    /**
     * Starts at 100 so an idle instance reads as complete; the firmware update resets it to 0 and
     * raises it as blocks are acknowledged.
     */
    public int BTProgress; // read: 0-100 %

    public boolean BTAdapterOK;
    public String BTFWVersion;
    public String BTDevType;
    /**
     * Set to 1 only for device type codes 0x58 and 0x59 in the version reply, otherwise 0.
     */
    public int BTGen3;
    public int BTFreq;

    /**
     * Together with BTCurReceiverFreq this selects the mode byte sent by BTCMDReceiverModeLeg;
     * only the values 0 and 1 with 868 or 434 map to a byte.
     */
    public int BTCurReceiveMode;
    public int BTCurReceiverFreq;

    public String BTDeviceName;
    public String BTMACAddress;

    /**
     * Telegram timing and radio statistics, filled by BTCMDReadRadio and BTCMDReadRadioLeg and
     * zeroed by the mode and clear commands.
     */
    public int BTTelgRSSI;
    public int BTTelgTimeType;
    public int BTTelgYear;
    public int BTTelgMonth;
    public int BTTelgDay;
    public int BTTelgSeconds;
    public int BTTelgMicrosec;
    public int BTStatisticsGoodFrameTS;
    public int BTStatisticsGoodFrameCA;
    public int BTStatisticsGoodFrameCB;
    public int BTStatisticsError36;
    public int BTStatisticsErrorCRC;

    private int MBWThreadStep;
    public boolean MBWThreadRuns;
    public boolean MBWThreadBreak;

    /**
     * Sets every field to its default and looks up the default adapter, which is null on hardware
     * without Bluetooth; BTAdapterOK records that result. Without an adapter DeviceTypeName stays
     * unset, but AvailableDevicesList returns before it uses the name.
     */
    public MBWBLUE(String DTN)
    {
        AvailableDevices = new AvailDev();

        BTUpdateP0 = new MBWBLUE2_P0Update();
        BTUpdateP1 = new MBWBLUE2_P1Update();
        BTUpdateP2 = new MBWBLUE2_P2Update();
        BTUpdateP3 = new MBWBLUE2_P3Update();
        BTUpdateP4 = new MBWBLUE2_P4Update();

        // Exposes the bundled firmware version for display before any device has been contacted.
        BTUpdateFWVersion = BTUpdateP0.FWVersion;

        BTProgress = 100;

        BTFWVersion = "";
        BTDevType = "";
        BTCurReceiveMode = 0;

        BTTelgRSSI = 0;
        BTTelgTimeType = 0;
        BTTelgYear = 0;
        BTTelgMonth = 0;
        BTTelgDay = 0;
        BTTelgSeconds = 0;
        BTTelgMicrosec = 0;
        BTStatisticsGoodFrameTS = 0;
        BTStatisticsGoodFrameCA = 0;
        BTStatisticsGoodFrameCB = 0;
        BTStatisticsError36 = 0;
        BTStatisticsErrorCRC = 0;

        BTDeviceName = "";
        BTMACAddress = "";
        PairedDeviceName = "";

        // Defaults to 868 until a version reply reports the device's actual band.
        BTFreq = 868;
        BTCurReceiverFreq = BTFreq;
        BTGen3 = 0;

        BTOutBuffer = new byte[1024];
        BTInBuffer = new byte[1024];

        BTAdapter = null;
        BTSocket = null;
        BTOutStream = null;
        BTInStream = null;

        MBWThreadStep = 0;
        MBWThreadRuns = false;
        MBWThreadBreak = false;

        BTAdapter = BluetoothAdapter.getDefaultAdapter();
        if(BTAdapter == null)
        {
            BTAdapterOK = false;
        }
        else
        {
            BTAdapterOK = true;
            DeviceTypeName = DTN;
            if ("".equals(DTN)) DeviceTypeName = "MBWBLUE";
        }
    }

    /**
     * Must be the last call on an instance, because the command methods write into the buffers
     * this nulls. The socket and streams are closed with their IOExceptions ignored.
     */
    public void Destroy()
    {
        if (null != AvailableDevices) { AvailableDevices = null; }
        if (null != BTOutBuffer) { BTOutBuffer = null; }
        if (null != BTInBuffer) { BTInBuffer = null; }

        MBWThreadBreak = true;
        try { if (null != BTSocket) BTSocket.close(); } catch (IOException e) { }
        try { if (null != BTOutStream) BTOutStream.close(); } catch (IOException e) { }
        try { if (null != BTInStream) BTInStream.close(); } catch (IOException e) { }
    }

    /**
     * Rebuilds the list from bonded devices whose names contain DeviceTypeName; devices with a
     * null name are skipped. For example, the filter "MBWBLUE" keeps "MBWBLUE 1234" and drops
     * "Headset". The list stays empty when there is no adapter.
     */
    public void AvailableDevicesList()
    {
        AvailableDevices.Clear();
        if (false == BTAdapterOK) return;
        BTPairedDevices = BTAdapter.getBondedDevices();
        for(BluetoothDevice DEV : BTPairedDevices)
        {
            PairedDeviceName = DEV.getName();
            if (null != PairedDeviceName && PairedDeviceName.contains(DeviceTypeName)) AvailableDevices.Add(DEV.getName(), DEV.getAddress());
        }
    }
    public int AvailableDevicesCount()
    {
        return AvailableDevices.ADCount;
    }

    /**
     * Returns "" only when x is greater than the count; x equal to the count reads the slot Clear
     * filled with "", and a negative x throws.
     */
    public String AvailableDevicesName(int x)
    {
        if (x > AvailableDevices.ADCount) return "";
        return AvailableDevices.Name[x];
    }

    public String AvailableDevicesAddress(int x)
    {
        if (x > AvailableDevices.ADCount) return "";
        return AvailableDevices.Address[x];
    }

    /**
     * Returns the address of the first entry whose name contains Name as a substring, or "" when
     * no entry matches.
     */
    public String AvailableDevicesGetAddressFromName(String Name)
    {
        int x;
        for(x=0; x<AvailableDevicesCount(); x++)
        {
            if (AvailableDevices.Name[x].contains(Name)) return AvailableDevices.Address[x];
        }
        return "";
    }

    /**
     * Closes any previous session first so the streams never outlive their socket. It then opens
     * an RFCOMM socket to the device at inAddress and returns false if creating or connecting the
     * socket fails. BTMACAddress is set only after a successful connect.
     */
    public boolean BTConnect(String inAddress)
    {
        boolean Connected = true;

        BTMACAddress = "";

        try { if (null != BTSocket) { BTSocket.close(); BTSocket = null; }} catch (IOException e) { }
        try { if (null != BTOutStream) { BTOutStream.close(); BTOutStream = null; }} catch (IOException e) { }
        try { if (null != BTInStream) { BTInStream.close(); BTInStream = null; }} catch (IOException e) { }

        BluetoothDevice device = BTAdapter.getRemoteDevice(inAddress);
        try { BTSocket = device.createRfcommSocketToServiceRecord(SPP_UUID); } catch (IOException e) { return false; }

        // Discovery is cancelled because an active scan slows or disrupts RFCOMM connects.
        BTAdapter.cancelDiscovery();
        try { BTSocket.connect(); } catch (IOException e)
        {
            try
            {
                if (null != BTSocket) { BTSocket.close(); BTSocket = null; }
                return false;
            }
            catch (IOException e2)
            {
            }
        }
        // A socket can return from connect without being connected, so it is checked again and
        // everything is torn down if it is not.
        if (false == BTSocket.isConnected())
        {
            try { if (null != BTSocket) { BTSocket.close(); BTSocket = null; }} catch (IOException e) { }
            try { if (null != BTOutStream) { BTOutStream.close(); BTOutStream = null; } } catch (IOException e) { }
            try { if (null != BTInStream) { BTInStream.close(); BTInStream = null; } } catch (IOException e) { }
            return false;
        }

        // If a stream cannot be obtained it stays null, and every command method then refuses to
        // run.
        try { BTOutStream = BTSocket.getOutputStream(); } catch (IOException e) { }
        try { BTInStream = BTSocket.getInputStream(); } catch (IOException e) { }

        BTMACAddress = inAddress;

        return Connected;
    }
    public void BTDisConnect()
    {
        try { if (null != BTSocket) { BTSocket.close(); BTSocket = null; }} catch (IOException e) { }
        try { if (null != BTOutStream) { BTOutStream.close(); BTOutStream = null; }} catch (IOException e) { }
        try { if (null != BTInStream) { BTInStream.close(); BTInStream = null; }} catch (IOException e) { }
    }
    public boolean BTIsConnected()
    {
        if (null == BTSocket) return false;
        if (false == BTSocket.isConnected()) return false;
        return true;
    }

    /**
     * Runs the table-driven checksum over BTOutBuffer[0..BTOutBufferLen) and appends it high byte
     * first, extending the frame by two. For a single byte 0x01 starting from 0, the index is 1,
     * so CRCValue = CRCTable[1] = 15717, which is appended as 61 then 101.
     */
    private void BTCalcOutCRC()
    {
        CRCValue = 0;
        for (int x=0; x<BTOutBufferLen; x++)
        {
            // Java binds & tighter than ^, so the index is (byte & 0xFF) ^ (high byte of CRC) and
            // always falls in 0..255.
            CRCValue = CRCTable[ (0xFF& BTOutBuffer[x] ^ ((CRCValue>>8) & 0xFF)) ] ^ ((CRCValue<<8) & 0xFF00);
        }

        // Out CRC
        BTOutBuffer[BTOutBufferLen++] = (byte)((CRCValue>>8) & 0xFF);
        BTOutBuffer[BTOutBufferLen++] = (byte)(CRCValue & 0xFF);
    }

    /**
     * Needs at least one data byte plus the two checksum bytes. It recomputes the checksum over
     * everything except the last two bytes and compares the high byte, then the low byte.
     */
    private boolean BTCalcInCRC()
    {
        if (BTInBufferLen < 3) return false;

        CRCValue = 0;
        for (int x=0; x<BTInBufferLen-2; x++)
        {
            CRCValue = CRCTable[ (0xFF& BTInBuffer[x] ^ ((CRCValue>>8) & 0xFF)) ] ^ ((CRCValue<<8) & 0xFF00);
        }

        if ( BTInBuffer[BTInBufferLen-2] != (byte)((CRCValue>>8) & 0xFF) ) return false;
        if ( BTInBuffer[BTInBufferLen-1] != (byte)(CRCValue & 0xFF) ) return false;
        return true;
    }

    /**
     * Requires an open socket and both streams. The checksum is appended once, before the loop, so
     * every retry resends the same frame; appending inside the loop would add it again each time.
     * Each try discards stale input, writes the frame, and polls every 100 ms for up to 20 polls
     * until exactly BTInBufferLen bytes are waiting. Write errors are ignored and show up only as
     * a timeout, so the worst case is about 6 seconds.
     */
    public boolean BTSend() // Synchronous Send, 3 tries with 2,000ms timeout each
    {
        int RetryCounter = 0;
        int Available, Timeout;

        if (null == BTSocket) return false;
        if (null == BTOutStream) return false;
        if (null == BTInStream) return false;
        BTCalcOutCRC();

        while(true)
        {
            try { Available = BTInStream.available(); BTInStream.skip(Available); } catch (IOException e) { }
            try { BTOutStream.write(BTOutBuffer, 0, BTOutBufferLen); } catch (IOException e) { }
            Timeout = 20; // 20*100ms Timeout
            Available = 0;
            while(true)
            {
                try { Available = BTInStream.available(); } catch (IOException e) { }
                // Exact equality: if more bytes than expected arrive, this never matches, the try
                // times out, and the bytes are discarded below.
                if (Available == BTInBufferLen) break;
                SystemClock.sleep(100);
                Timeout--;
                if (Timeout <= 0) break;
            }
            try
            {
                if ((Available == BTInBufferLen) && (BTInBufferLen < 1023))
                {
                    BTInStream.read(BTInBuffer, 0, BTInBufferLen);
                    if ( BTCalcInCRC() ) return true;
                }
                else
                {
                    // Whatever arrived is skipped so the next try starts with an empty input
                    // stream.
                    if (Available > 0)
                    {
                        BTInStream.skip(Available);
                    }
                }
            } catch (IOException e) { }
            RetryCounter++;
            if (RetryCounter >= 3) break;
        }
        return false;
    }

    /**
     * Unsigned byte reads. The multi-byte variants are little-endian: bytes 0x34, 0x12 give 0x1234
     * = 4660.
     */
    private int BTConvertByteToInt(byte[] buff, int pos)
    {
        int Result = 0;
        // Adding 256 turns a negative byte into its unsigned value: (byte)0xC8 is -56 and becomes
        // 200.
        if (buff[pos]<0) Result = 256 + buff[pos]; else Result = buff[pos];
        return Result;
    }

    private int BTConvertByte2ToInt(byte[] buff, int pos)
    {
        int Result = 0;
        if (buff[pos]<0) Result = 256 + buff[pos]; else Result = buff[pos];
        if (buff[pos+1]<0) Result += (256 + buff[pos+1])*256; else Result += buff[pos+1]*256;
        return Result;
    }

    private int BTConvertByte3ToInt(byte[] buff, int pos)
    {
        int Result = 0;
        if (buff[pos]<0) Result = 256 + buff[pos]; else Result = buff[pos];
        if (buff[pos+1]<0) Result += (256 + buff[pos+1])*256; else Result += buff[pos+1]*256;
        if (buff[pos+2]<0) Result += (256 + buff[pos+2])*65536; else Result += buff[pos+2]*65536;
        return Result;
    }

    /**
     * Values with the top byte at 0x80 or above wrap to a negative int; four 0xFF bytes give -1.
     */
    private int BTConvertByte4ToInt(byte[] buff, int pos)
    {
        int Result = 0;
        if (buff[pos]<0) Result = 256 + buff[pos]; else Result = buff[pos];
        if (buff[pos+1]<0) Result += (256 + buff[pos+1])*256; else Result += buff[pos+1]*256;
        if (buff[pos+2]<0) Result += (256 + buff[pos+2])*65536; else Result += buff[pos+2]*65536;
        if (buff[pos+3]<0) Result += (256 + buff[pos+3])*16777216; else Result += buff[pos+3]*16777216;
        return Result;
    }

    /**
     * Clears version, type and band first, so a failed exchange leaves them empty or zero. The
     * reply is 11 bytes, and characters 4 to 7 are formatted as d.ddd, so '1','2','3','4' gives
     * "1.234". An unknown type byte at index 8 leaves BTDevType empty and BTFreq at 0, yet the
     * method still returns true.
     */
    public boolean BTCMDRequestFirmwareVersionLeg()
    {
        if (null == BTSocket) return false;
        if (null == BTOutStream) return false;
        if (null == BTInStream) return false;
        if (false == BTIsConnected()) return false;

        char FWV[] = new char[5];

        BTFreq = 0;
        BTGen3 = 0;
        BTFWVersion = "";
        BTDevType = "";

        BTOutBuffer[0] = 0x01;
        BTOutBuffer[1] = (byte)0xfe;
        BTOutBuffer[2] = 0x06;
        BTOutBuffer[3] = 0x09;
        BTOutBufferLen = 4;
        BTInBufferLen = 11;

        if (false == BTSend()) return false;
        if (BTInBufferLen != 11) return false;

        FWV[0] = (char) BTInBuffer[4];
        FWV[1] = '.';
        FWV[2] = (char)BTInBuffer[5];
        FWV[3] = (char) BTInBuffer[6];
        FWV[4] = (char)BTInBuffer[7];
        BTFWVersion = String.valueOf(FWV);
        if      (BTInBuffer[8]== 0x58) { BTDevType = "MBWBLUE 868 V3"; BTFreq = 868; BTGen3 = 1; }
        else if (BTInBuffer[8]== 0x59) { BTDevType = "MBWBLUE 434 V3"; BTFreq = 434; BTGen3 = 1; }
        else if (BTInBuffer[8]== 0x54) { BTDevType = "MBWBLUE 868 V2"; BTFreq = 868; BTGen3 = 0; }
        else if (BTInBuffer[8]== 0x55) { BTDevType = "MBWBLUE 434 V2"; BTFreq = 434; BTGen3 = 0; }
        else if (BTInBuffer[8]== 0x50) { BTDevType = "MBT1BLUE 868" ; BTFreq = 868; BTGen3 = 0; }
        else if (BTInBuffer[8]== 0x51) { BTDevType = "MBT1BLUE 434" ; BTFreq = 434; BTGen3 = 0; }
        return true;
    }

    /**
     * Expects a 70-byte reply and takes the eight characters at indexes 4 to 11 as the serial
     * number; BTSerialNumber stays "" on failure.
     */
    public boolean BTCMDReadROMLeg()
    {
        if (null == BTSocket) return false;
        if (null == BTOutStream) return false;
        if (null == BTInStream) return false;
        if (false == BTIsConnected()) return false;

        char SN[] = new char[8];
        BTSerialNumber = "";

        BTOutBuffer[0] = 0x01;
        BTOutBuffer[1] = (byte)0xfe;
        BTOutBuffer[2] = 0x07;
        BTOutBuffer[3] = 0x00;
        BTOutBuffer[4] = 0x20;
        BTOutBufferLen = 5;
        BTInBufferLen = 70;

        if (false == BTSend()) return false;
        if (BTInBufferLen != 70) return false;

        SN[0] = (char) BTInBuffer[ 4];
        SN[1] = (char) BTInBuffer[ 5];
        SN[2] = (char) BTInBuffer[ 6];
        SN[3] = (char) BTInBuffer[ 7];
        SN[4] = (char) BTInBuffer[ 8];
        SN[5] = (char) BTInBuffer[ 9];
        SN[6] = (char) BTInBuffer[10];
        SN[7] = (char) BTInBuffer[11];
        BTSerialNumber = String.valueOf(SN);
        return true;
    }

    /**
     * Resets the statistics and sends the mode byte chosen from the current band and mode; the
     * reply is 7 bytes.
     */
    public boolean BTCMDReceiverModeLeg()
    {
        if (null == BTSocket) return false;
        if (null == BTOutStream) return false;
        if (null == BTInStream) return false;
        if (false == BTIsConnected()) return false;

        BTStatisticsGoodFrameTS = 0;
        BTStatisticsGoodFrameCA = 0;
        BTStatisticsGoodFrameCB = 0;
        BTStatisticsError36 = 0;
        BTStatisticsErrorCRC = 0;

        BTOutBuffer[0] = 0x01;
        BTOutBuffer[1] = (byte)0xfe;
        BTOutBuffer[2] = 0x07;
        BTOutBuffer[3] = 0x15;

        // The high nibble comes from the band (0 for 868, 1 for 434) and the low nibble from the
        // mode, so 434 with mode 1 gives 0x11.
        if ((BTCurReceiverFreq == 868) && (BTCurReceiveMode == 0)) BTOutBuffer[4] = 0x00;
        else if ((BTCurReceiverFreq == 868) && (BTCurReceiveMode == 1)) BTOutBuffer[4] = 0x01;
        else if ((BTCurReceiverFreq == 434) && (BTCurReceiveMode == 0)) BTOutBuffer[4] = 0x10;
        else if ((BTCurReceiverFreq == 434) && (BTCurReceiveMode == 1)) BTOutBuffer[4] = 0x11;
        BTOutBufferLen = 5;
        BTInBufferLen = 7;

        if (false == BTSend()) return false;
        if (BTInBufferLen != 7) return false;

        return true;
    }

    /**
     * Zeroes the local statistics and sends a 4-byte request that expects a 7-byte reply.
     */
    public boolean BTCMDClearRadioFrameBuffer()
    {
        if (null == BTSocket) return false;
        if (null == BTOutStream) return false;
        if (null == BTInStream) return false;
        if (false == BTIsConnected()) return false;

        BTStatisticsGoodFrameTS = 0;
        BTStatisticsGoodFrameCA = 0;
        BTStatisticsGoodFrameCB = 0;
        BTStatisticsError36 = 0;
        BTStatisticsErrorCRC = 0;

        BTOutBuffer[0] = 0x01;
        BTOutBuffer[1] = (byte)0xfe;
        BTOutBuffer[2] = 0x06;
        BTOutBuffer[3] = 0x45;
        BTOutBufferLen = 4;
        BTInBufferLen = 7;

        if (false == BTSend()) return false;
        if (BTInBufferLen != 7) return false;

        return true;
    }

    /**
     * Expects a 255-byte reply whose bytes 0, 1 and 3 echo the request header. A byte 4 of 0xFF
     * makes it return false. RSSI is read from index 11 and the microsecond counter from the four
     * bytes at 6. Date fields become -1 and the statistics 0, because this reply does not carry
     * them.
     */
    public boolean BTCMDReadRadioLeg()
    {
        if (null == BTSocket) return false;
        if (null == BTOutStream) return false;
        if (null == BTInStream) return false;
        if (false == BTIsConnected()) return false;

        BTOutBuffer[0] = 0x01;
        BTOutBuffer[1] = (byte)0xfe;
        BTOutBuffer[2] = 0x06;
        BTOutBuffer[3] = 0x10;
        BTOutBufferLen = 4;
        BTInBufferLen = 255;

        if (false == BTSend()) return false;
        if (BTInBufferLen != 255) return false;

        if (BTInBuffer[ 0] != 0x01) return false;
        if (BTInBuffer[ 1] != (byte)0xFE) return false;
        if (BTInBuffer[ 3] != 0x10) return false;
        if (BTInBuffer[ 4] == (byte)0xFF) return false;

        BTTelgRSSI = BTConvertByteToInt (BTInBuffer, 11);
        BTTelgTimeType = 0x10;
        BTTelgYear = -1;
        BTTelgMonth = -1;
        BTTelgDay = -1;
        BTTelgSeconds = 0;
        BTTelgMicrosec = -1;
        BTTelgMicrosec = BTConvertByte4ToInt (BTInBuffer, 6);
        BTStatisticsGoodFrameTS = 0;
        BTStatisticsGoodFrameCA = 0;
        BTStatisticsGoodFrameCB = 0;
        BTStatisticsError36 = 0;
        BTStatisticsErrorCRC = 0;
        return true;
    }

    /**
     * Expects a 296-byte reply with byte 4 equal to 0 and byte 5 nonzero. The trailer holds single
     * bytes for RSSI, time type, year, month and day at 261 to 265, then seven 4-byte values from
     * 266 to 293. The last of these ends at 293, and the checksum fills 294 and 295, giving 296
     * bytes.
     */
    public boolean BTCMDReadRadio()
    {
        if (null == BTSocket) return false;
        if (null == BTOutStream) return false;
        if (null == BTInStream) return false;
        if (false == BTIsConnected()) return false;

        BTOutBuffer[0] = 0x01;
        BTOutBuffer[1] = (byte)0xfe;
        BTOutBuffer[2] = 0x06;
        BTOutBuffer[3] = 0x40;
        BTOutBufferLen = 4;
        BTInBufferLen = 296;

        if (false == BTSend()) return false;
        if (BTInBufferLen != 296) return false;

        if (BTInBuffer[ 0] != 0x01) return false;
        if (BTInBuffer[ 1] != (byte)0xFE) return false;
        if (BTInBuffer[ 3] != 0x40) return false;
        if (BTInBuffer[ 4] != 0x00) return false;
        if (BTInBuffer[ 5] == 0x00) return false;

        BTTelgRSSI = BTConvertByteToInt (BTInBuffer, 261);
        BTTelgTimeType = BTConvertByteToInt (BTInBuffer, 262);
        BTTelgYear = BTConvertByteToInt (BTInBuffer, 263);
        BTTelgMonth = BTConvertByteToInt (BTInBuffer, 264);
        BTTelgDay = BTConvertByteToInt (BTInBuffer, 265);
        BTTelgSeconds = BTConvertByte4ToInt (BTInBuffer, 266);
        BTTelgMicrosec = BTConvertByte4ToInt (BTInBuffer, 270);
        BTStatisticsGoodFrameTS = BTConvertByte4ToInt (BTInBuffer, 274);
        BTStatisticsGoodFrameCA = BTConvertByte4ToInt (BTInBuffer, 278);
        BTStatisticsGoodFrameCB = BTConvertByte4ToInt (BTInBuffer, 282);
        BTStatisticsError36 = BTConvertByte4ToInt (BTInBuffer, 286);
        BTStatisticsErrorCRC = BTConvertByte4ToInt (BTInBuffer, 290);

        return true;
    }

    /**
     * Sends a 4-byte request and succeeds once its 7-byte reply passes the checksum.
     */
    public boolean BTCMDSwitchOff()
    {
        if (null == BTSocket) return false;
        if (null == BTOutStream) return false;
        if (null == BTInStream) return false;
        if (false == BTIsConnected()) return false;

        BTOutBuffer[0] = 0x01;
        BTOutBuffer[1] = (byte)0xfe;
        BTOutBuffer[2] = 0x06;
        BTOutBuffer[3] = 0x7f;
        BTOutBufferLen = 4;
        BTInBufferLen = 7;

        if (false == BTSend()) return false;
        if (BTInBufferLen != 7) return false;
        return true;
    }

    /**
     * Checks the connection and reads the device version, then compares it with the bundled one.
     * It writes one 128-byte block of 0xFF near the top of the image and streams four code
     * quarters. Any failed write returns false with BTProgress left at its current value.
     */
    public boolean BTCMDMBWBLUEFirmwareUpdate()
    {
        long FirmwareAddress, FirmwareMaxAddress;
        int DataPos;
        long MskDiv4;

        BTProgress = 0;

        if (null == BTSocket) return false;
        if (null == BTOutStream) return false;
        if (null == BTInStream) return false;
        if (false == BTIsConnected()) return false;

        BTProgress ++; // 1

        if (false == BTCMDRequestFirmwareVersionLeg()) return false;
        BTProgress ++; // 2

        if (BTFWVersion.isEmpty()) return false;
        BTProgress ++; // 3

        // The small epsilon makes an equal version count as newer. Device "1.234" becomes
        // 1.2340001, which is above a bundled 1.234, so the method returns false; only a strictly
        // newer bundled version proceeds. A version string that does not parse throws
        // NumberFormatException out of this method.
        Double FWV = Double.parseDouble(BTFWVersion) + 0.0000001;
        Double FV = Double.parseDouble(BTUpdateP0.FWVersion);
        if (FV < FWV) return false;

        // Target of the first block: the upper address plus one, masked to 24 bits, plus the
        // buffer length, minus 2048.
        FirmwareAddress = (BTUpdateP0.FWUprAddr + 1) & 0xFFFFFF;
        FirmwareAddress += BTUpdateP0.FWBufferlen;
        FirmwareAddress -= 2048;

        // Each write frame is 4 fixed bytes, a 4-byte little-endian address, and 128 data bytes,
        // making 136 bytes, or 138 once the checksum is added.
        BTOutBuffer[0] = 0x01;
        BTOutBuffer[1] = (byte)0xfe;
        BTOutBuffer[2] = (byte)0x8a;
        BTOutBuffer[3] = (byte)0x7e;
        BTOutBuffer[4] = (byte)(FirmwareAddress & 0xFF);
        BTOutBuffer[5] = (byte)((FirmwareAddress >> 8) & 0xFF);
        BTOutBuffer[6] = (byte)((FirmwareAddress >> 16) & 0xFF);
        BTOutBuffer[7] = (byte)((FirmwareAddress >> 24) & 0xFF);

        for (int y=0; y<128; y++)
        {
            BTOutBuffer[8+y] = (byte)0xFF;
        }
        BTOutBufferLen = 8+128;
        BTInBufferLen = 7;

        if (false == BTSend()) return false;
        if (BTInBufferLen != 7) return false;
        // A byte 4 of 0xFF in the 7-byte acknowledgement makes the update stop with false.
        if (BTInBuffer[4] == (byte)0xFF) return false;
        BTProgress ++; // 4

        // Each of the four phases covers MskDiv4 = FWBufferlen / 4 address bytes in 128-byte
        // blocks, starting from the low address plus the buffer length.
        FirmwareAddress = (BTUpdateP0.FWLowAddr & 0xFFFFFF) + BTUpdateP0.FWBufferlen;
        MskDiv4 = BTUpdateP0.FWBufferlen >> 2;
        FirmwareMaxAddress = FirmwareAddress + MskDiv4;

        int s = 0;
        while(true)
        {
            if (FirmwareAddress >= FirmwareMaxAddress) break;

            BTOutBuffer[0] = 0x01;
            BTOutBuffer[1] = (byte)0xfe;
            BTOutBuffer[2] = (byte)0x8a;
            BTOutBuffer[3] = (byte)0x7e;
            BTOutBuffer[4] = (byte)(FirmwareAddress & 0xFF);
            BTOutBuffer[5] = (byte)((FirmwareAddress >> 8) & 0xFF);
            BTOutBuffer[6] = (byte)((FirmwareAddress >> 16) & 0xFF);
            BTOutBuffer[7] = (byte)((FirmwareAddress >> 24) & 0xFF);

            for (int y=0; y<32; y++)
            {
                // The address is folded into a 128 KiB window and turned into a word index. If the
                // start is 0x20000, the first index is (0x20000 & 0x1FFFF) >> 2 = 0, and words 0
                // to 31 fill the block.
                DataPos = (int)(FirmwareAddress & 0x1FFFF);
                DataPos = DataPos >> 2;
                int Value = BTUpdateP1.FWCode[DataPos+y];
                BTOutBuffer[8 + y*4 + 0] = (byte)(Value & 0xFF);
                BTOutBuffer[8 + y*4 + 1] = (byte)((Value >> 8) & 0xFF);
                BTOutBuffer[8 + y*4 + 2] = (byte)((Value >> 16) & 0xFF);
                BTOutBuffer[8 + y*4 + 3] = (byte)((Value >> 24) & 0xFF);
            }
            BTOutBufferLen = 8+128;
            BTInBufferLen = 7;
            if (false == BTSend()) return false;
            if (BTInBufferLen != 7) return false;
            if (BTInBuffer[4] == (byte)0xFF) return false;

            // One block is 32 words, which is 128 bytes, so the address advances by 128.
            FirmwareAddress += 128;

            s++;
            // The counter s carries across all four phases and raises BTProgress by one every 11
            // acknowledged blocks.
            if (s>10) { BTProgress ++; s=0; }

        }

        // Each phase ends MskDiv4 bytes after the address where the previous phase stopped.
        FirmwareMaxAddress = FirmwareAddress + MskDiv4;
        while(true)
        {
            if (FirmwareAddress >= FirmwareMaxAddress) break;

            BTOutBuffer[0] = 0x01;
            BTOutBuffer[1] = (byte)0xfe;
            BTOutBuffer[2] = (byte)0x8a;
            BTOutBuffer[3] = (byte)0x7e;
            BTOutBuffer[4] = (byte)(FirmwareAddress & 0xFF);
            BTOutBuffer[5] = (byte)((FirmwareAddress >> 8) & 0xFF);
            BTOutBuffer[6] = (byte)((FirmwareAddress >> 16) & 0xFF);
            BTOutBuffer[7] = (byte)((FirmwareAddress >> 24) & 0xFF);

            for (int y=0; y<32; y++)
            {
                // Subtracting one quarter maps this phase's start back to the same window offset.
                // With a start of 0x20000 and a quarter of 0x8000, phase two begins at 0x28000,
                // and 0x28000 - 0x8000 gives index 0 into the P2 array again.
                DataPos = (int)((FirmwareAddress-MskDiv4) & 0x1FFFF);
                DataPos = DataPos >> 2;
                int Value = BTUpdateP2.FWCode[DataPos+y];
                BTOutBuffer[8 + y*4 + 0] = (byte)(Value & 0xFF);
                BTOutBuffer[8 + y*4 + 1] = (byte)((Value >> 8) & 0xFF);
                BTOutBuffer[8 + y*4 + 2] = (byte)((Value >> 16) & 0xFF);
                BTOutBuffer[8 + y*4 + 3] = (byte)((Value >> 24) & 0xFF);
            }
            BTOutBufferLen = 8+128;
            BTInBufferLen = 7;
            if (false == BTSend()) return false;
            if (BTInBufferLen != 7) return false;
            if (BTInBuffer[4] == (byte)0xFF) return false;

            FirmwareAddress += 128;

            s++;
            if (s>10) { BTProgress ++; s=0; }

        }

        FirmwareMaxAddress = FirmwareAddress + MskDiv4;
        while(true)
        {
            if (FirmwareAddress >= FirmwareMaxAddress) break;

            BTOutBuffer[0] = 0x01;
            BTOutBuffer[1] = (byte)0xfe;
            BTOutBuffer[2] = (byte)0x8a;
            BTOutBuffer[3] = (byte)0x7e;
            BTOutBuffer[4] = (byte)(FirmwareAddress & 0xFF);
            BTOutBuffer[5] = (byte)((FirmwareAddress >> 8) & 0xFF);
            BTOutBuffer[6] = (byte)((FirmwareAddress >> 16) & 0xFF);
            BTOutBuffer[7] = (byte)((FirmwareAddress >> 24) & 0xFF);

            for (int y=0; y<32; y++)
            {
                // Two quarters are subtracted, so the P3 array is also indexed from 0 at this
                // phase's start.
                DataPos = (int)((FirmwareAddress-2*MskDiv4) & 0x1FFFF);
                DataPos = DataPos >> 2;
                int Value = BTUpdateP3.FWCode[DataPos+y];
                BTOutBuffer[8 + y*4 + 0] = (byte)(Value & 0xFF);
                BTOutBuffer[8 + y*4 + 1] = (byte)((Value >> 8) & 0xFF);
                BTOutBuffer[8 + y*4 + 2] = (byte)((Value >> 16) & 0xFF);
                BTOutBuffer[8 + y*4 + 3] = (byte)((Value >> 24) & 0xFF);
            }
            BTOutBufferLen = 8+128;
            BTInBufferLen = 7;
            if (false == BTSend()) return false;
            if (BTInBufferLen != 7) return false;
            if (BTInBuffer[4] == (byte)0xFF) return false;

            FirmwareAddress += 128;

            s++;
            if (s>10) { BTProgress ++; s=0; }
        }

        FirmwareMaxAddress = FirmwareAddress + MskDiv4;
        while(true)
        {
            if (FirmwareAddress >= FirmwareMaxAddress) break;

            BTOutBuffer[0] = 0x01;
            BTOutBuffer[1] = (byte)0xfe;
            BTOutBuffer[2] = (byte)0x8a;
            BTOutBuffer[3] = (byte)0x7e;
            BTOutBuffer[4] = (byte)(FirmwareAddress & 0xFF);
            BTOutBuffer[5] = (byte)((FirmwareAddress >> 8) & 0xFF);
            BTOutBuffer[6] = (byte)((FirmwareAddress >> 16) & 0xFF);
            BTOutBuffer[7] = (byte)((FirmwareAddress >> 24) & 0xFF);

            for (int y=0; y<32; y++)
            {
                // Three quarters are subtracted for the final phase, which reads from the P4
                // array.
                DataPos = (int)((FirmwareAddress-3*MskDiv4) & 0x1FFFF);
                DataPos = DataPos >> 2;
                int Value = BTUpdateP4.FWCode[DataPos+y];
                BTOutBuffer[8 + y*4 + 0] = (byte)(Value & 0xFF);
                BTOutBuffer[8 + y*4 + 1] = (byte)((Value >> 8) & 0xFF);
                BTOutBuffer[8 + y*4 + 2] = (byte)((Value >> 16) & 0xFF);
                BTOutBuffer[8 + y*4 + 3] = (byte)((Value >> 24) & 0xFF);
            }
            BTOutBufferLen = 8+128;
            BTInBufferLen = 7;
            if (false == BTSend()) return false;
            if (BTInBufferLen != 7) return false;
            if (BTInBuffer[4] == (byte)0xFF) return false;

            FirmwareAddress += 128;

            s++;
            if (s>10) { BTProgress ++; s=0; }
        }

        // Set to 100 on completion regardless of how many steps were counted, since the per-block
        // increments do not add up to exactly 100.
        BTProgress = 100;
        return true;
    }

}
