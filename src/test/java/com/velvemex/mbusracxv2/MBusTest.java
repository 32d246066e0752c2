package com.velvemex.mbusracxv2;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MBusTest {
    private static final String KAM_KEY = "28F64A24988064A079AA2C807D6102AE";
    private static final String KAM_LONG = "2A442D2C998734761B168D2091D37CAC21E1D68CDAFFCD3DC452BD802913FF7B1706CA9E355D6C2701CC24";
    private static final String KAM_COMPACT = "23442D2C998734761B168D20983081B2227A6FA1F10E1B79B5EB4B17E81F930E937EE06C";
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";
    private static final String OTHER = "F0E0D0C0B0A090807060504030201000";

    /**
     * A new instance reads the stored keys. Only the same keyFileKey opens them; see the end of
     * keyStoreKeepsKeysInItsFile.
     */
    private static MBus mbus(byte[] keyFileKey) {
        return new MBus(RuntimeEnvironment.getApplication(), keyFileKey);
    }

    private static byte[] hex(String s) {
        // Two hex digits per byte. An odd trailing digit is dropped, and text that is not hex
        // throws NumberFormatException.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // as the receiver leaves it: a 5-byte head, then the telegram from its L field on
    private static boolean read(MBus m, String telegram) {
        // A telegram longer than 251 bytes does not fit behind the 5-byte head.
        byte[] buf = new byte[256], t = hex(telegram);
        System.arraycopy(t, 0, buf, 5, t.length);
        return m.Interpret(buf, 5, 256, false);
    }

    private static String man(String m) {
        // Each letter minus 64 (A = 1) fills one of three 5-bit fields, low byte first. "ABC"
        // gives 0x0443, written "4304". Only A..Z fit.
        int c = ((m.charAt(0) - 64) << 10) | ((m.charAt(1) - 64) << 5) | (m.charAt(2) - 64);
        return String.format("%02X%02X", c & 0xFF, c >> 8);
    }

    private static String adr(String id) {
        // Reverses the four digit pairs: "12345678" becomes "78563412".
        return id.substring(6) + id.substring(4, 6) + id.substring(2, 4) + id.substring(0, 2);
    }

    private static String withL(String rest) {
        // L counts the bytes that follow it. rest must stay under 256 bytes for L to fit in two
        // digits.
        return String.format("%02X", rest.length() / 2) + rest;
    }

    // mode 5: records behind 2F 2F, filled up with 2F to whole blocks, enciphered with AES-CBC;
    // IV: manufacturer, address, version, type, then the access number 8 times
    public static String mode5(String m, String id, boolean longHeader, String records, String key) throws Exception {
        // Padding with 2F continues until the length is a multiple of 32 hex digits, one 16-byte
        // AES block each.
        String plain = "2F2F" + records;
        while (plain.length() % 32 != 0) plain += "2F";
        String meter = man(m) + adr(id) + "01" + "07", acc = "5A";
        // The block count goes in the high nibble of the first byte: 2 blocks give "2005". More
        // than 15 blocks no longer fit.
        String cf = String.format("%02X05", (plain.length() / 32) << 4);
        // In the long header the link layer carries ABC and 11111111. The IV still uses the
        // meter's own fields, repeated after 72.
        String head = longHeader ? "44" + man("ABC") + "1111111100" + "00" + "72" + adr(id) + man(m) + "0107" + acc + "00" + cf
                                 : "44" + meter + "7A" + acc + "00" + cf;
        // No padding mode is needed because plain is already whole blocks.
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        // 8 meter bytes plus 8 access-number bytes make the 16-byte IV.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(key), "AES"),
               new IvParameterSpec(hex(meter + acc + acc + acc + acc + acc + acc + acc + acc)));
        StringBuilder s = new StringBuilder(head);
        for (byte b : c.doFinal(hex(plain))) s.append(String.format("%02X", b));
        return withL(s.toString());
    }

    @Test
    public void kamstrupTelegramDecodes() {
        MBus m = mbus(new byte[16]);
        // -1 adds a new key. For type 3, the second string is a meter address.
        m.CryptoKeysAddOrModify(3, -1, KAM_KEY, "76348799");
        assertTrue(read(m, KAM_LONG));
        assertEquals("KAM", m.ManFieldTPL);
        assertEquals("76348799", m.AdrFieldTPL);
        assertTrue(m.CIPDeciphOK);
        assertEquals("6.408", m.DRValueStr[1]);
        assertEquals("Volume m3", m.DRVIFTxt[1]);

        assertTrue(read(m, KAM_COMPACT));
        assertEquals(0x79, m.FrameDeCiphered[19]);
        int n = 0;
        // Bytes 26..29 are read little-endian, with byte 29 most significant.
        for (int k = 29; k >= 26; k--) n = (n << 8) | (m.FrameDeCiphered[k] & 0xFF);
        assertEquals(6409, n);
    }

    @Test
    public void kamstrupWithWrongKeyIsNotDeciphered() {
        MBus m = mbus(new byte[16]);
        m.CryptoKeysAddOrModify(3, -1, OTHER, "76348799");
        assertTrue(read(m, KAM_LONG));
        assertFalse(m.CIPDeciphOK);
        // Interpret still returns true. Only the records are missing.
        assertEquals(0, m.DRCount);
        assertTrue(read(m, KAM_COMPACT));
        assertNotEquals(0x79, m.FrameDeCiphered[19]);
    }

    @Test
    public void mode5TelegramsDecodeWithDecimals() throws Exception {
        MBus m = mbus(new byte[16]);
        for (String id : new String[] { "12345678", "23456789", "34567890" }) m.CryptoKeysAddOrModify(3, -1, KEY, id);

        // long header, one block: 4-byte volume 123456 * 10^-3 m3
        assertTrue(read(m, mode5("ZRI", "12345678", true, "041340E20100", KEY)));
        assertEquals("ZRI", m.ManFieldTPL);
        assertEquals("12345678", m.AdrFieldTPL);
        assertEquals(1, m.DRCount);
        // 0x13 has 3 decimals, so 123456 gives 123.456.
        assertEquals("123.456", m.DRValueStr[0]);

        // long header, two blocks: 8-digit BCD volume, date and time, error flags
        assertTrue(read(m, mode5("ELR", "23456789", true, "0C1378563412" + "046D2B0B7C2C" + "02FD170000", KEY)));
        assertEquals("ELR", m.ManFieldTPL);
        assertEquals(3, m.DRCount);
        // BCD digits 12345678 with 3 decimals.
        assertEquals("12345.678", m.DRValueStr[0]);
        // 0xFD codes are reported as 0x100 plus the code, here 0x117.
        assertEquals(0x117, m.DRVIF[2]);
        assertEquals("Error flags", m.DRVIFTxt[2]);

        // short header: IV from the link layer fields; BCD volume in 10^-2 m3
        assertTrue(read(m, mode5("IMT", "34567890", false, "0C1405000000", KEY)));
        assertEquals("IMT", m.ManFieldTPL);
        assertEquals("34567890", m.AdrFieldTPL);
        // 0x14 has 6 - 4 = 2 decimals, so BCD 5 gives 0.05.
        assertEquals("0.05", m.DRValueStr[0]);
    }

    @Test
    public void mode5WithWrongKeyHasNoRecords() throws Exception {
        MBus m = mbus(new byte[16]);
        m.CryptoKeysAddOrModify(3, -1, KEY, "12345678");
        assertTrue(read(m, mode5("ZRI", "12345678", true, "041340E20100", OTHER)));
        assertFalse(m.CIPDeciphOK);
        assertEquals(0, m.DRCount);
    }

    @Test
    public void mode7WithWrongMacIsNotDeciphered() {
        MBus m = mbus(new byte[16]);
        m.CryptoKeysAddOrModify(3, -1, KEY, "12345678");
        // AFL: FCL with MCL, MCR and MAC present, MCL: 8-byte MAC (zeros, not the frame's); TPL: mode 7, one block,
        // its data not enciphered
        assertTrue(read(m, withL("44" + man("ZRI") + adr("12345678") + "0107"
                + "900F002C05" + "01000000" + "0000000000000000"
                + "7A5A00100710" + "2F2F041340E20100" + "2F2F2F2F2F2F2F2F")));
        assertEquals("12345678", m.AdrFieldTPL);
        assertFalse(m.CIPDeciphOK);
        assertEquals(0, m.DRCount);
    }

    @Test
    public void receiptHourIsOnThe24HourClock() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone where it is 3 p.m. now
            TimeZone.setDefault(new SimpleTimeZone((15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) * 3600000, "afternoon"));
            MBus m = mbus(new byte[16]);
            assertTrue(read(m, withL("44" + man("ZRI") + adr("45678901") + "0107" + "78" + "025AC501")));
            assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), m.RecHour);
            // Rules out a 12-hour reading, which would give 3.
            assertTrue(m.RecHour >= 12);
        } finally {
            // Restores the default zone for the tests that follow.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void plainTelegramDecodesExtendedVifs() {
        MBus m = mbus(new byte[16]);
        // flow temperature 10^-1 °C; volume with VIFE 0x3D (10^-3 * 10^3 m3); 0xFB relative humidity 10^-1 %; 0xFD voltage 10^-1 V
        assertTrue(read(m, withL("44" + man("ZRI") + adr("45678901") + "0107" + "78"
                + "025AC501" + "04933DD2040000" + "02FB1A5802" + "02FD48E608")));
        assertTrue(m.CIPDeciphOK);
        assertEquals("45678901", m.AdrFieldTPL);
        assertEquals(4, m.DRCount);
        assertEquals("45.3", m.DRValueStr[0]);
        assertEquals("Flow temperature °C", m.DRVIFTxt[0]);
        // 0x180 + 0x13 has 3 - 3 = 0 decimals, so 1234 stays a whole number.
        assertEquals(0x193, m.DRVIF[1]);
        assertEquals("1234", m.DRValueStr[1]);
        assertEquals("Volume m3", m.DRVIFTxt[1]);
        assertEquals(0x9A, m.DRVIF[2]);
        // 0x80 + 0x1A has one decimal.
        assertEquals("60.0", m.DRValueStr[2]);
        assertEquals(0x148, m.DRVIF[3]);
        // 0x100 + 0x48 has 9 - 8 = 1 decimal.
        assertEquals("227.8", m.DRValueStr[3]);
    }

    @Test
    public void vifTextAndDecimals() {
        MBus m = mbus(new byte[16]);
        assertEquals("Volume m3", m.GetVifText(0x13));
        assertEquals(3, m.GetVifComma(0x13));
        assertEquals(0, m.GetVifComma(0x03));
        assertEquals(1, m.GetVifComma(0x5A));
        assertEquals(0, m.GetVifComma(0x0F));
        assertEquals("Energy MWh", m.GetVifText(0x80));
        assertEquals(1, m.GetVifComma(0x80));
        assertEquals("Error flags", m.GetVifText(0x117));
        assertEquals(0, m.GetVifComma(0x117));
        assertEquals("Volume m3", m.GetVifText(0x190));
        assertEquals(3, m.GetVifComma(0x190));
        assertEquals(0, m.GetVifComma(0x193));
        // A code with no entry, or one outside 0..511, gives an empty text and 0 decimals.
        assertEquals("", m.GetVifText(0x6F));
        assertEquals("", m.GetVifText(512));
        assertEquals(0, m.GetVifComma(-1));
    }

    @Test
    public void keyStoreKeepsKeysInItsFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MBus m = mbus(new byte[16]);
        assertTrue(m.CryptoKeysAddOrModify(0, -1, KEY, ""));
        assertTrue(m.CryptoKeysAddOrModify(1, -1, "0102030405060708", ""));
        assertTrue(m.CryptoKeysAddOrModify(2, -1, OTHER, "ZRI"));
        assertTrue(m.CryptoKeysAddOrModify(3, -1, KEY, "11111111"));
        assertTrue(m.CryptoKeysAddOrModify(3, -1, KEY, "22222222"));
        // Index 1 replaces the second type-3 entry. Index 2 is past the end, so that call fails.
        assertTrue(m.CryptoKeysAddOrModify(3, 1, OTHER, "33333333"));
        assertFalse(m.CryptoKeysAddOrModify(3, 2, OTHER, "44444444"));
        assertEquals(2, m.CryptoKeysGetKeyCount(3));
        // Deleting index 0 shifts the rest down, so index 1 no longer exists.
        assertTrue(m.CryptoKeysDelete(3, 0));
        assertFalse(m.CryptoKeysDelete(3, 1));
        m.CryptoKeysWrite();

        byte[] file = Files.readAllBytes(new File(ctx.getFilesDir(), "MBusRacXV2Keys").toPath());
        // ISO-8859-1 maps each byte to one char, so a plain-text copy of the deleted address would
        // show up here.
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("33333333"));

        MBus n = mbus(new byte[16]);
        // After the delete, each type holds exactly one entry.
        for (int t = 0; t < 4; t++) assertEquals(1, n.CryptoKeysGetKeyCount(t));
        assertEquals(KEY, n.CryptoKeysGetKey(0, 0));
        assertEquals("", n.CryptoKeysGetKey2(0, 0));
        assertEquals("0102030405060708", n.CryptoKeysGetKey(1, 0));
        assertEquals(OTHER, n.CryptoKeysGetKey(2, 0));
        assertEquals("ZRI", n.CryptoKeysGetKey2(2, 0));
        assertEquals(OTHER, n.CryptoKeysGetKey(3, 0));
        assertEquals("33333333", n.CryptoKeysGetKey2(3, 0));

        assertEquals(0, mbus(hex(KEY)).CryptoKeysGetKeyCount(3));    // another key file key cannot read it
    }

    @Test
    public void fullKeyTableRefusesOneMore() {
        MBus m = mbus(new byte[16]);
        // A type holds at most five keys. A sixth is refused and the table is left unchanged.
        for (int i = 0; i < 5; i++) assertTrue(m.CryptoKeysAddOrModify(1, -1, "010203040506070" + i, ""));
        assertFalse(m.CryptoKeysAddOrModify(1, -1, "0102030405060709", ""));
        assertEquals(5, m.CryptoKeysGetKeyCount(1));
        assertEquals("0102030405060704", m.CryptoKeysGetKey(1, 4));
    }
}
