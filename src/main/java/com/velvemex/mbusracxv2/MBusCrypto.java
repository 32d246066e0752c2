/*
 * Keeps a table of decryption keys in a private app file and uses it to decipher received frame
 * data by trying stored keys until the plaintext passes the check for the chosen mode. The
 * constructor loads the table through MBusCryptoKeysRead, which deciphers the file with KeyFileKey
 * and verifies a CRC32, or falls back to MBusCryptoKeysInit; Destroy and MBusCryptoKeysWrite store
 * it again. MBusCryptoDecipher picks a mode, walks matching records with MBusCryptoGetKey, copies
 * each key into Key and calls the AES-CBC, AES-CTR, CMAC-checked AES-CBC or shift register
 * routine. Those routines read IV, CTRBCndx, AFLStartIndx and AFLMCR, which the caller sets
 * beforehand, and share the Key, IV, Work buffers and one Cipher field, so overlapping calls on
 * one instance overwrite each other's state.
 */
package com.velvemex.mbusracxv2;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class MBusCrypto {
    /**
     * Used only to open the key file "MBusRacXV2Keys" for reading and writing.
     */
    private Context MainAppContext;
    /**
     * Reassigned by every cipher step through Cipher.getInstance, so no cipher state carries over
     * from one call to the next.
     */
    private Cipher MBCiph;
    /**
     * Holds either the CRC32 stored in the key table or the one just computed over it, depending
     * on which method last set it.
     */
    private long CRCValue;
    /**
     * The 16-bit check computed by MBusCryptoAESCTRDecipher over the deciphered bytes; it is
     * compared against the first two plaintext bytes.
     */
    private int CRCValue16;
    /**
     * Lookup table with 256 entries, indexed by a data byte XOR the high byte of CRCValue16 in
     * MBusCryptoAESCTRDecipher.
     */
    private int[] CRCTable;
    private byte[] RDWork;

    /**** Crypto *****/
    public byte[] Key;          // Current key
    /**
     * Receives either Key or CMAC_KMAC in MBusCryptoCalcK1, and CMAC_KMAC in MBusCryptoCompMAC,
     * where it is the key of the MAC chain.
     */
    public byte[] WorkKey;      // Internal working key
    /**
     * Set by the caller before deciphering. AES-CBC uses all 16 bytes, AES-CTR overwrites byte
     * CTRBCndx with the block number, the CMAC key derivation reads bytes 2 to 5, and the shift
     * register cipher reads bytes 0 to 11. MBusCryptoKeysRead and MBusCryptoKeysWrite zero it, so
     * a frame IV must be set after any key file access.
     */
    public byte[] IV;           // Current IV
    /**
     * Zeroed before each use as the IV in the CMAC routines, so each single-block encryption there
     * acts as plain AES on that block.
     */
    public byte[] WorkIV;       // Internal working IV

    /**
     * Input block for the subkey derivation; MBusCryptoCalcK1 zeroes it and then encrypts it.
     */
    public byte[] WorkCMAC_K1;     // Internal working CMAC K1
    /**
     * Subkey produced by MBusCryptoCalcK1 and then shifted again in place by MBusCryptoCalcK2.
     * MBusCryptoCompMAC XORs its final content into the last MAC block.
     */
    public byte[] CMAC_K1;         // CMAC K1
    /**
     * Key derived by MBusCryptoCalcKEnc; MBusCryptoAESCMACDecipher deciphers the frame with it
     * once the MAC matches.
     */
    public byte[] CMAC_KEnc;       // CMAC Kenc
    /**
     * Assembled derivation block that is XORed with CMAC_K1 and then encrypted into CMAC_KEnc.
     */
    public byte[] WorkCMAC_KEnc;   // Temp working CMAC KEnc
    /**
     * Key derived by MBusCryptoCalcKMAC. It is the key for the MAC chain and the source of the
     * second MBusCryptoCalcK1 run.
     */
    public byte[] CMAC_KMAC;       // CMAC KMac
    /**
     * First holds the KMAC derivation block. MBusCryptoCompMAC then reuses it as the input block
     * of each chained encryption, so it holds no derivation data after a MAC check.
     */
    public byte[] WorkCMAC_KMAC;   // Temp working CMAC KMAC

    /**
     * Index in the received data where MBusCryptoCompMAC starts copying. The byte at offset 1 from
     * it is read as the length used to locate the MAC and to count the authenticated bytes.
     */
    public int AFLStartIndx;
    /**
     * Written little-endian into bytes 1 to 4 of both the KEnc and the KMAC derivation blocks, so
     * it must be set before a CMAC decipher.
     */
    public int AFLMCR;
    /**
     * Copy of the data to authenticate. MBusCryptoCompMAC caps the copy at 280 bytes so the 16
     * padding bytes written after it stay inside the 300-byte array.
     */
    private byte[] WorkBuffer;

    /**
     * Holds the last MAC block XORed with the subkey, ready for the final round.
     */
    private byte[] CMACBlockBuffer1;
    /**
     * Chains the CBC state between MAC rounds and finally holds the computed MAC, whose first 8
     * bytes are compared.
     */
    private byte[] CMACBlockBuffer2;

    /**
     * Which IV byte receives the block number in AES-CTR. Only the low 8 bits of the block number
     * fit, so counts above 255 wrap into that byte.
     */
    public int CTRBCndx;        // IV index of the CTR block counter
    /**
     * Each key group is described by a byte offset into KeyArray, a capacity in 32-byte records
     * and a count of valid records; MBusCryptoGetKey only returns indexes below the count. With
     * the values from MBusCryptoKeysInit the groups end where the next starts: 0+10*32=320,
     * 320+5*32=480, 480+50*32=2080, and 2080+933*32=31936, where the header begins.
     */
    public int KeyGeneral128Start;      // Start of the key index 0 = 0
    public int KeyGeneral128Max;        // Max records of the key (10)
    public int KeyGeneral128Len;        // Number of valid keys

    public int KeyGeneral64Start;      // Start of the key index 320 = 320
    public int KeyGeneral64Max;        // Max records of the key (5)
    public int KeyGeneral64Len;        // Number of valid keys

    public int KeyManufactStart;        // Start of the key index 480 = 480
    public int KeyManufactMax;          // Max records of the key (50)
    public int KeyManufactLen;          // Number of valid keys

    public int KeySerialStart;         // Start of the key index 2080 = 2080
    public int KeySerialMax;           // Max records of the key (933)
    public int KeySerialLen;           // Number of valid keys

    /**
     * 32000 bytes: key records, then twelve little-endian ints from 31936 to 31983 mirroring the
     * Start, Max and Len fields, and a CRC32 at 31996 to 31999. The size is 2000 whole AES blocks,
     * as AES/CBC/NoPadding over the whole array needs.
     */
    public byte[] KeyArray;     // Array of all keys shared by all functions. Each key record is 32 bytes

    /**
     * Reused for every CRC32; each use calls reset first, so no earlier input leaks into a new
     * value.
     */
    private CRC32 CRCC;
    /**
     * AES key for ciphering the key file. A caller's array is kept by reference, so changing its
     * contents later changes the key used by the next read or write.
     */
    public byte[] KeyFileKey;

    //--------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------
    public MBusCrypto(Context RcvdContext, byte[] RcvdKeyFileKey){

        // Stored before MBusCryptoKeysRead runs at the end of the constructor, which needs it to
        // open the file.
        MainAppContext = RcvdContext;

        Key = new byte[16];
        WorkKey = new byte[16];
        IV = new byte[16];
        WorkIV = new byte[16];

        WorkCMAC_K1 = new byte[16];
        CMAC_K1 = new byte[16];
        CMAC_KEnc = new byte[16];
        WorkCMAC_KEnc = new byte[16];
        CMAC_KMAC = new byte[16];
        WorkCMAC_KMAC = new byte[16];

        // 300 bytes leave room for the 280-byte capped data copy in MBusCryptoCompMAC plus its 16
        // padding bytes.
        WorkBuffer = new byte[300];
        CMACBlockBuffer1 = new byte[16];
        CMACBlockBuffer2 = new byte[16];

        // Use the default key file key if none is given
        KeyFileKey = new byte[16];
        // With a caller key the given array is used as is; otherwise the freshly allocated 16-byte
        // array is filled in below.
        if( RcvdKeyFileKey != null) {
            KeyFileKey = RcvdKeyFileKey;
        } else {
            KeyFileKey[0] = (byte) 0x00;
            KeyFileKey[1] = (byte) 0x00;
            KeyFileKey[2] = (byte) 0x00;
            KeyFileKey[3] = (byte) 0x00;
            KeyFileKey[4] = (byte) 0x00;
            KeyFileKey[5] = (byte) 0x00;
            KeyFileKey[6] = (byte) 0x00;
            KeyFileKey[7] = (byte) 0x00;
            KeyFileKey[8] = (byte) 0x00;
            KeyFileKey[9] = (byte) 0x00;
            KeyFileKey[10] = (byte) 0x00;
            KeyFileKey[11] = (byte) 0x00;
            KeyFileKey[12] = (byte) 0x00;
            KeyFileKey[13] = (byte) 0x00;
            KeyFileKey[14] = (byte) 0x00;
            KeyFileKey[15] = (byte) 0x00;
        }

        // The AES-CTR block number goes into IV byte 0 unless a caller changes this index.
        CTRBCndx = 0;

        // Init variables
        KeyGeneral128Start = 0;
        // These zeros last only until MBusCryptoKeysRead at the end of the constructor sets the
        // fields from the file or from MBusCryptoKeysInit.
        KeyGeneral128Max = 0;
        KeyGeneral128Len = 0;

        KeyGeneral64Start = 0;
        KeyGeneral64Max = 0;
        KeyGeneral64Len = 0;

        KeyManufactStart = 0;
        KeyManufactMax = 0;
        KeyManufactLen = 0;

        KeySerialStart = 0;
        KeySerialMax = 0;
        KeySerialLen = 0;

        // Allocated before the read because MBusCryptoKeysRead fills this array in place.
        KeyArray = new byte[32000];
        // Must exist before MBusCryptoKeysRead, which uses it for the CRC check.
        CRCC = new CRC32();

        // Table for the 16-bit check in MBusCryptoAESCTRDecipher; an entry is chosen by a value
        // from 0 to 255, so it must keep exactly 256 entries.
        CRCTable = new int[] {0

                ,15717

                ,31434

                ,18351

                ,62868

                ,51441

                ,36702

                ,45627

                ,54861

                ,60200

                ,44167

                ,37346

                ,9177

                ,7868

                ,22803

                ,25718

                ,37375

                ,44186

                ,60213

                ,54864

                ,25707

                ,22798

                ,7841

                ,9156

                ,18354

                ,31447

                ,15736

                ,29

                ,45606

                ,36675

                ,51436

                ,62857

                ,7835

                ,9214

                ,25681

                ,22836

                ,60175

                ,54890

                ,37317

                ,44192

                ,51414

                ,62899

                ,45596

                ,36729

                ,15682

                ,39

                ,18312

                ,31469

                ,36708

                ,45569

                ,62894

                ,51403

                ,31472

                ,18325

                ,58

                ,15711

                ,22825

                ,25676

                ,9187

                ,7814

                ,44221

                ,37336

                ,54903

                ,60178

                ,15670

                ,83

                ,18428

                ,31385

                ,51362

                ,62919

                ,45672

                ,36621

                ,60283

                ,54814

                ,37297

                ,44244

                ,7919

                ,9098

                ,25637

                ,22848

                ,44233

                ,37292

                ,54787

                ,60262

                ,22877

                ,25656

                ,9111

                ,7922

                ,31364

                ,18401

                ,78

                ,15659

                ,36624

                ,45685

                ,62938

                ,51391

                ,9133

                ,7880

                ,22887

                ,25602

                ,54841

                ,60252

                ,44275

                ,37270

                ,62944

                ,51333

                ,36650

                ,45647

                ,116

                ,15633

                ,31422

                ,18395

                ,45650

                ,36663

                ,51352

                ,62973

                ,18374

                ,31395

                ,15628

                ,105

                ,25631

                ,22906

                ,7893

                ,9136

                ,37259

                ,44270

                ,60225

                ,54820

                ,31340

                ,18185

                ,166

                ,15811

                ,36856

                ,45725

                ,62770

                ,51287

                ,44065

                ,37188

                ,55019

                ,60302

                ,22965

                ,25808

                ,9087

                ,7706

                ,60307

                ,55030

                ,37209

                ,44092

                ,7687

                ,9058

                ,25805

                ,22952

                ,15838

                ,187

                ,18196

                ,31345

                ,51274

                ,62767

                ,45696

                ,36837

                ,25847

                ,22930

                ,7741

                ,9048

                ,37219

                ,44038

                ,60329

                ,54988

                ,45754

                ,36831

                ,51312

                ,62741

                ,18222

                ,31307

                ,15844

                ,129

                ,62728

                ,51309

                ,36802

                ,45735

                ,156

                ,15865

                ,31318

                ,18227

                ,9029

                ,7712

                ,22927

                ,25834

                ,54993

                ,60340

                ,44059

                ,37246

                ,18266

                ,31295

                ,15760

                ,245

                ,45774

                ,36779

                ,51204

                ,62817

                ,37143

                ,44146

                ,60381

                ,54968

                ,25731

                ,23014

                ,7753

                ,9004

                ,54949

                ,60352

                ,44143

                ,37130

                ,9009

                ,7764

                ,23035

                ,25758

                ,232

                ,15757

                ,31266

                ,18247

                ,62844

                ,51225

                ,36790

                ,45779

                ,22977

                ,25764

                ,8971

                ,7790

                ,44117

                ,37168

                ,54943

                ,60410

                ,36748

                ,45801

                ,62790

                ,51235

                ,31256

                ,18301

                ,210

                ,15799

                ,51262

                ,62811

                ,45812

                ,36753

                ,15786

                ,207

                ,18272

                ,31237

                ,7795

                ,8982

                ,25785

                ,23004

                ,60391

                ,54914

                ,37165

                ,44104

        };

        // Runs last because it depends on KeyArray, CRCC, IV and KeyFileKey all being allocated
        // above. It never throws on a missing or damaged file; it rebuilds the table instead.
        MBusCryptoKeysRead();
    }

    //-------------------------------------------------------------------
    // Function to destroy the variables
    //-------------------------------------------------------------------
    public void Destroy(){
        // Writes the in-memory table back to the file. MBusCryptoKeysWrite ends by reading the
        // file again, so the fields reflect what was stored.
        MBusCryptoKeysWrite(); // Save keys
    }

    //-------------------------------------------------------------------
    // Changes a hex string to a hex array
    //-------------------------------------------------------------------
    private void StringToByteArr(String Ustring, byte[] UArr, int UArrLen){

        // Parses pairs of hex characters into bytes: the first character of a pair gives the high
        // nibble and the second the low nibble. A character that is not 0-9, A-F or a-f counts as
        // 0, and an odd final character gets a 0 low nibble. For "1A3", UArr[0] becomes 0x1A and
        // UArr[1] becomes 0x30.
        int StrIdx = 0;
        int BtHlp2 = 0;
        int RetBIdx = 0;
        int BtHlp = 0;

        // The loop variable also advances inside the body, so each pass consumes two characters.
        for(StrIdx=0;StrIdx < Ustring.length();StrIdx++){
            BtHlp = Ustring.charAt(StrIdx);
            if(BtHlp < 0){
                BtHlp += 256;
            }
            // '0' to '9' minus 48 gives 0 to 9, 'A' to 'F' minus 55 and 'a' to 'f' minus 87 both
            // give 10 to 15.
            if((BtHlp >= 48) && (BtHlp <= 57)){
                BtHlp -= 48;
            }else if((BtHlp >= 65) && (BtHlp <= 70)){
                BtHlp -= 55;
            }else if((BtHlp >= 97) && (BtHlp <= 102)){
                BtHlp -= 87;
            }else{
                BtHlp = 0;
            }
            // Multiplying by 16 moves the first digit into the high nibble before the second digit
            // is added.
            BtHlp *= 16;
            // Step onto the second character of the pair; if the string ends here the low nibble
            // stays 0.
            StrIdx++;
            if(StrIdx < Ustring.length()){
                BtHlp2 = Ustring.charAt(StrIdx);
                if(BtHlp2 < 0){
                    BtHlp2 += 256;
                }
                if((BtHlp2 >= 48) && (BtHlp2 <= 57)){
                    BtHlp2 -= 48;
                }else if((BtHlp2 >= 65) && (BtHlp2 <= 70)){
                    BtHlp2 -= 55;
                }else if((BtHlp2 >= 97) && (BtHlp2 <= 102)){
                    BtHlp2 -= 87;
                }else{
                    BtHlp2 = 0;
                }
            }else{
                BtHlp2 = 0;
            }
            BtHlp += BtHlp2;
            // StrIdx now points at the second character, so dividing by 2 gives the pair number;
            // for indexes 2 and 3 the result is 1.
            RetBIdx = (StrIdx) / 2;
            // Pairs beyond UArrLen are parsed but dropped, so a long string cannot write past the
            // array.
            if(RetBIdx < UArrLen){
                UArr[RetBIdx] = (byte)BtHlp;
            }
        }

    }

    //-------------------------------------------------------------------
    // Copies the characters of a string into a byte array
    //-------------------------------------------------------------------

    private void StringToAscArr(String AString, byte[] AArr, int AArrLen) {

        // Copies the first AArrLen characters, keeping only the low 8 bits of each; "ABC" gives
        // 0x41 0x42 0x43. The string must hold at least AArrLen characters or charAt throws.
        for(int StrIdx=0; StrIdx < AArrLen; StrIdx++){
            AArr[StrIdx] = (byte)AString.charAt(StrIdx);
        }

    }

    //-------------------------------------------------------------------
    // Function to initialise the Keyarray to ramp data to ID files
    //-------------------------------------------------------------------
    public void MBusCryptoKeysInit(){

        // The key array is filled with a ramp to be able to identify positions
        for(int KIIdx = 0; KIIdx < 32000; KIIdx++){
            // The cast keeps the low 8 bits of the index, so byte 300 holds 44; this marks every
            // position with a known pattern.
            KeyArray[KIIdx] = (byte)KIIdx;
        }

        // Sets the default group layout whose end offsets meet exactly, ending at 31936 where the
        // header starts.
        KeyGeneral128Start = 0;
        KeyGeneral128Max = 10;
        KeyGeneral128Len = 0;
        KeyGeneral64Start = 320;
        KeyGeneral64Max = 5;
        KeyGeneral64Len = 0;
        KeyManufactStart = 480;
        KeyManufactMax = 50;
        KeyManufactLen = 0;
        KeySerialStart = 2080;
        KeySerialMax = 933;
        KeySerialLen = 0;

        // Header values are written little-endian, four bytes each, in the same order
        // MBusCryptoKeysRead parses them and MBusCryptoKeysWrite rewrites them.
        KeyArray[31936] = (byte)(0x00 & 0xff); // Key count 128 start
        KeyArray[31937] = (byte)((0x00 >> 8) & 0xff);
        KeyArray[31938] = (byte)((0x00 >> 16) & 0xff);
        KeyArray[31939] = (byte)((0x00 >> 24) & 0xff);

        // 0x0A is 10, 0x140 below is 320, 0x1E0 is 480, 0x32 is 50, 0x820 is 2080 and 0x3A5 is
        // 933, matching the fields set above.
        KeyArray[31940] = (byte)(0x0A & 0xff); // Key count 128 maximum
        KeyArray[31941] = (byte)((0x0A >> 8) & 0xff);
        KeyArray[31942] = (byte)((0x0A >> 16) & 0xff);
        KeyArray[31943] = (byte)((0x0A >> 24) & 0xff);

        KeyArray[31944] = (byte)(0x00 & 0xff); // Key count 128 current length
        KeyArray[31945] = (byte)((0x00 >> 8) & 0xff);
        KeyArray[31946] = (byte)((0x00 >> 16) & 0xff);
        KeyArray[31947] = (byte)((0x00 >> 24) & 0xff);

        KeyArray[31948] = (byte)(0x140 & 0xff); // Key count 64 start
        KeyArray[31949] = (byte)((0x140 >> 8) & 0xff);
        KeyArray[31950] = (byte)((0x140 >> 16) & 0xff);
        KeyArray[31951] = (byte)((0x140 >> 24) & 0xff);

        KeyArray[31952] = (byte)(0x05 & 0xff); // Key count 64 maximum
        KeyArray[31953] = (byte)((0x05 >> 8) & 0xff);
        KeyArray[31954] = (byte)((0x05 >> 16) & 0xff);
        KeyArray[31955] = (byte)((0x05 >> 24) & 0xff);

        KeyArray[31956] = (byte)(0x00 & 0xff); // Key count 064 current length
        KeyArray[31957] = (byte)((0x00 >> 8) & 0xff);
        KeyArray[31958] = (byte)((0x00 >> 16) & 0xff);
        KeyArray[31959] = (byte)((0x00 >> 24) & 0xff);

        KeyArray[31960] = (byte)(0x1E0 & 0xff); // Key count Manufact start
        KeyArray[31961] = (byte)((0x1E0 >> 8) & 0xff);
        KeyArray[31962] = (byte)((0x1E0 >> 16) & 0xff);
        KeyArray[31963] = (byte)((0x1E0 >> 24) & 0xff);

        KeyArray[31964] = (byte)(0x32 & 0xff); // Key count Manufact maximum
        KeyArray[31965] = (byte)((0x32 >> 8) & 0xff);
        KeyArray[31966] = (byte)((0x32 >> 16) & 0xff);
        KeyArray[31967] = (byte)((0x32 >> 24) & 0xff);

        KeyArray[31968] = (byte)(0x00 & 0xff); // Key count Manufact current length
        KeyArray[31969] = (byte)((0x00 >> 8) & 0xff);
        KeyArray[31970] = (byte)((0x00 >> 16) & 0xff);
        KeyArray[31971] = (byte)((0x00 >> 24) & 0xff);

        KeyArray[31972] = (byte)(0x820 & 0xff); // Key count Serial start
        KeyArray[31973] = (byte)((0x820 >> 8) & 0xff);
        KeyArray[31974] = (byte)((0x820 >> 16) & 0xff);
        KeyArray[31975] = (byte)((0x820 >> 24) & 0xff);

        KeyArray[31976] = (byte)(0x3A5 & 0xff); // Key count Serial maximum
        KeyArray[31977] = (byte)((0x3A5 >> 8) & 0xff);
        KeyArray[31978] = (byte)((0x3A5 >> 16) & 0xff);
        KeyArray[31979] = (byte)((0x3A5 >> 24) & 0xff);

        KeyArray[31980] = (byte)(0x00 & 0xff); // Key count Serial current length
        KeyArray[31981] = (byte)((0x00 >> 8) & 0xff);
        KeyArray[31982] = (byte)((0x00 >> 16) & 0xff);
        KeyArray[31983] = (byte)((0x00 >> 24) & 0xff);

        // The CRC covers bytes 0 to 31995, including the ramp bytes 31984 to 31995 that no header
        // field uses. Only memory is updated here; the file changes on the next
        // MBusCryptoKeysWrite.
        CRCC.reset();
        CRCC.update(KeyArray, 0, 31996);
        CRCValue = CRCC.getValue();
        // Stored low byte first, the order MBusCryptoConvertByte4ToLong reads when
        // MBusCryptoKeysRead checks it.
        KeyArray[31996] = (byte)((CRCValue) & 0xFF); // CRC32 lower byte
        KeyArray[31997] = (byte)((CRCValue >> 8) & 0xFF);
        KeyArray[31998] = (byte)((CRCValue >> 16) & 0xFF);
        KeyArray[31999] = (byte)((CRCValue >> 24) & 0xFF); // CRC32 upper byte

    }

    //-------------------------------------------------------------------
    // Function to read the Key array to ramp data to ID files
    //-------------------------------------------------------------------
    public void MBusCryptoKeysRead(){

        // The key array read will return in Keyarray
        // Each key record is 32 bytes long, the table starts and counts are stored from 31936 on,
        // the CRC32 over the first 31996 bytes is stored at 31996

        try {
            // A missing file makes openFileInput throw FileNotFoundException, an IOException, so a
            // first start ends in MBusCryptoKeysInit.
            FileInputStream RIFS = MainAppContext.openFileInput("MBusRacXV2Keys");
            // A single read into the whole 32000-byte array; the bytes are still enciphered here.
            RIFS.read(KeyArray);
            RIFS.close();
        } catch( IOException e){
            // The early return skips the decipher and CRC check, since the table has just been
            // built in plaintext.
            MBusCryptoKeysInit(); // No readable file, reinitialise
            return;
        }

        // The file is ciphered with an all-zero IV in both directions. This also clears any frame
        // IV a caller had set.
        IV[0] = 0x00; //Init the IV
        IV[1] = 0x00;
        IV[2] = 0x00;
        IV[3] = 0x00;
        IV[4] = 0x00;
        IV[5] = 0x00;
        IV[6] = 0x00;
        IV[7] = 0x00;
        IV[8] = 0x00;
        IV[9] = 0x00;
        IV[10] = 0x00;
        IV[11] = 0x00;
        IV[12] = 0x00;
        IV[13] = 0x00;
        IV[14] = 0x00;
        IV[15] = 0x00;

        // Decipher
        try {
            // Deciphers the whole array in place with KeyFileKey; it must use the same mode, key
            // and IV as the encryption in MBusCryptoKeysWrite.
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KeyFileKey, "AES"), new IvParameterSpec(IV));

            MBCiph.doFinal(KeyArray,0,32000,KeyArray,0);
        } catch (Exception AEx){
        }

        // Check CRC
        CRCValue = MBusCryptoConvertByte4ToLong(KeyArray, 31996);
        // Recompute over the same 31996 bytes that MBusCryptoKeysWrite covered and compare with
        // the stored value read just above.
        CRCC.reset();
        CRCC.update(KeyArray, 0, 31996);
        // A wrong KeyFileKey, a damaged file or a file of another format all fail here and rebuild
        // an empty table in memory.
        if( CRCValue != CRCC.getValue()){
            // CRC mismatch, most likely invalid or new file
            MBusCryptoKeysInit();
        } else {
            // Loads the group layout and counts from the header, low byte first; values with bit
            // 31 set come back negative.
            KeyGeneral128Start      = MBusCryptoConvertByte4ToInt(KeyArray, 31936);
            KeyGeneral128Max        = MBusCryptoConvertByte4ToInt(KeyArray, 31940);
            KeyGeneral128Len        = MBusCryptoConvertByte4ToInt(KeyArray, 31944);
            KeyGeneral64Start      = MBusCryptoConvertByte4ToInt(KeyArray, 31948);
            KeyGeneral64Max        = MBusCryptoConvertByte4ToInt(KeyArray, 31952);
            KeyGeneral64Len        = MBusCryptoConvertByte4ToInt(KeyArray, 31956);
            KeyManufactStart      = MBusCryptoConvertByte4ToInt(KeyArray, 31960);
            KeyManufactMax        = MBusCryptoConvertByte4ToInt(KeyArray, 31964);
            KeyManufactLen        = MBusCryptoConvertByte4ToInt(KeyArray, 31968);
            KeySerialStart         = MBusCryptoConvertByte4ToInt(KeyArray, 31972);
            KeySerialMax           = MBusCryptoConvertByte4ToInt(KeyArray, 31976);
            KeySerialLen           = MBusCryptoConvertByte4ToInt(KeyArray, 31980);
        }
    }

    //--------------------------------------------------------------
    // Function to write the Keyarray
    //--------------------------------------------------------------

    public void MBusCryptoKeysWrite(){

        // Copies the current fields into the header first, so changes callers made to Start, Max
        // or Len are what get stored and checksummed.
        KeyArray[31936] = (byte)(KeyGeneral128Start & 0xff); // Key count 128 start
        KeyArray[31937] = (byte)((KeyGeneral128Start >> 8) & 0xff);
        KeyArray[31938] = (byte)((KeyGeneral128Start >> 16) & 0xff);
        KeyArray[31939] = (byte)((KeyGeneral128Start >> 24) & 0xff);

        KeyArray[31940] = (byte)(KeyGeneral128Max & 0xff); // Key count 128 maximum
        KeyArray[31941] = (byte)((KeyGeneral128Max >> 8) & 0xff);
        KeyArray[31942] = (byte)((KeyGeneral128Max >> 16) & 0xff);
        KeyArray[31943] = (byte)((KeyGeneral128Max >> 24) & 0xff);

        KeyArray[31944] = (byte)(KeyGeneral128Len & 0xff); // Key count 128 current length
        KeyArray[31945] = (byte)((KeyGeneral128Len >> 8) & 0xff);
        KeyArray[31946] = (byte)((KeyGeneral128Len >> 16) & 0xff);
        KeyArray[31947] = (byte)((KeyGeneral128Len >> 24) & 0xff);

        KeyArray[31948] = (byte)(KeyGeneral64Start & 0xff); // Key count 64 start
        KeyArray[31949] = (byte)((KeyGeneral64Start >> 8) & 0xff);
        KeyArray[31950] = (byte)((KeyGeneral64Start >> 16) & 0xff);
        KeyArray[31951] = (byte)((KeyGeneral64Start >> 24) & 0xff);

        KeyArray[31952] = (byte)(KeyGeneral64Max & 0xff); // Key count 64 maximum
        KeyArray[31953] = (byte)((KeyGeneral64Max >> 8) & 0xff);
        KeyArray[31954] = (byte)((KeyGeneral64Max >> 16) & 0xff);
        KeyArray[31955] = (byte)((KeyGeneral64Max >> 24) & 0xff);

        KeyArray[31956] = (byte)(KeyGeneral64Len & 0xff); // Key count 064 current length
        KeyArray[31957] = (byte)((KeyGeneral64Len >> 8) & 0xff);
        KeyArray[31958] = (byte)((KeyGeneral64Len >> 16) & 0xff);
        KeyArray[31959] = (byte)((KeyGeneral64Len >> 24) & 0xff);

        KeyArray[31960] = (byte)(KeyManufactStart & 0xff); // Key count Manufact start
        KeyArray[31961] = (byte)((KeyManufactStart >> 8) & 0xff);
        KeyArray[31962] = (byte)((KeyManufactStart >> 16) & 0xff);
        KeyArray[31963] = (byte)((KeyManufactStart >> 24) & 0xff);

        KeyArray[31964] = (byte)(KeyManufactMax & 0xff); // Key count Manufact maximum
        KeyArray[31965] = (byte)((KeyManufactMax >> 8) & 0xff);
        KeyArray[31966] = (byte)((KeyManufactMax >> 16) & 0xff);
        KeyArray[31967] = (byte)((KeyManufactMax >> 24) & 0xff);

        KeyArray[31968] = (byte)(KeyManufactLen & 0xff); // Key count Manufact current length
        KeyArray[31969] = (byte)((KeyManufactLen >> 8) & 0xff);
        KeyArray[31970] = (byte)((KeyManufactLen >> 16) & 0xff);
        KeyArray[31971] = (byte)((KeyManufactLen >> 24) & 0xff);

        KeyArray[31972] = (byte)(KeySerialStart & 0xff); // Key count Serial start
        KeyArray[31973] = (byte)((KeySerialStart >> 8) & 0xff);
        KeyArray[31974] = (byte)((KeySerialStart >> 16) & 0xff);
        KeyArray[31975] = (byte)((KeySerialStart >> 24) & 0xff);

        KeyArray[31976] = (byte)(KeySerialMax & 0xff); // Key count Serial maximum
        KeyArray[31977] = (byte)((KeySerialMax >> 8) & 0xff);
        KeyArray[31978] = (byte)((KeySerialMax >> 16) & 0xff);
        KeyArray[31979] = (byte)((KeySerialMax >> 24) & 0xff);

        KeyArray[31980] = (byte)(KeySerialLen & 0xff); // Key count Serial current length
        KeyArray[31981] = (byte)((KeySerialLen >> 8) & 0xff);
        KeyArray[31982] = (byte)((KeySerialLen >> 16) & 0xff);
        KeyArray[31983] = (byte)((KeySerialLen >> 24) & 0xff);

        // The CRC is taken after the header update so it covers the new counts, over the same
        // 31996 bytes that MBusCryptoKeysRead checks.
        CRCC.reset();
        CRCC.update(KeyArray, 0, 31996);
        CRCValue = CRCC.getValue();
        KeyArray[31996] = (byte)((CRCValue) & 0xFF); // CRC32 lower byte
        KeyArray[31997] = (byte)((CRCValue >> 8) & 0xFF);
        KeyArray[31998] = (byte)((CRCValue >> 16) & 0xFF);
        KeyArray[31999] = (byte)((CRCValue >> 24) & 0xFF); // CRC32 upper byte

        // Key is cleared here, so after a write it no longer holds the key of the last successful
        // decipher.
        Key[0] = (byte)0x00; //Init the Key
        Key[1] = (byte)0x00;
        Key[2] = (byte)0x00;
        Key[3] = (byte)0x00;
        Key[4] = (byte)0x00;
        Key[5] = (byte)0x00;
        Key[6] = (byte)0x00;
        Key[7] = (byte)0x00;
        Key[8] = (byte)0x00;
        Key[9] = (byte)0x00;
        Key[10] = (byte)0x00;
        Key[11] = (byte)0x00;
        Key[12] = (byte)0x00;
        Key[13] = (byte)0x00;
        Key[14] = (byte)0x00;
        Key[15] = (byte)0x00;

        // Zero IV to match the decipher in MBusCryptoKeysRead; any frame IV set by a caller is
        // lost.
        IV[0] = 0x00; //Init the IV
        IV[1] = 0x00;
        IV[2] = 0x00;
        IV[3] = 0x00;
        IV[4] = 0x00;
        IV[5] = 0x00;
        IV[6] = 0x00;
        IV[7] = 0x00;
        IV[8] = 0x00;
        IV[9] = 0x00;
        IV[10] = 0x00;
        IV[11] = 0x00;
        IV[12] = 0x00;
        IV[13] = 0x00;
        IV[14] = 0x00;
        IV[15] = 0x00;

        // Encipher into a copy, the key array stays deciphered
        byte[] FileArray = new byte[32000];
        // Encrypts into a separate array so KeyArray stays in plaintext for MBusCryptoGetKey and
        // the decipher routines.
        try {
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KeyFileKey, "AES"), new IvParameterSpec(IV));

            // 32000 bytes are an exact number of AES blocks, which NoPadding requires.
            MBCiph.doFinal(KeyArray,0,32000,FileArray,0);
        } catch (Exception AEx){
        }

        // Write the file
        try (FileOutputStream ROFS = MainAppContext.openFileOutput("MBusRacXV2Keys", Context.MODE_PRIVATE)) {
            // MODE_PRIVATE replaces any earlier file with the full 32000 enciphered bytes.
            ROFS.write(FileArray);
        } catch( IOException e){
            // On a failed write the re-read below is skipped. After a successful write the file is
            // read back, deciphered and checked, so a CRC mismatch on that read rebuilds the table
            // in memory.
            return; // not written, the keys stay as they are in the key array
        }

        // Read the file back
        MBusCryptoKeysRead();
    }

    //-------------------------------------------------------------------
    // Function to get the index of a key from the Key array
    //-------------------------------------------------------------------
    public int MBusCryptoGetKey(int KeyType, int StartIndx, String SerialNum, String Manufact){
        // Returns the next record index after StartIndx in the group chosen by KeyType, or -1 when
        // none is left; callers pass -1 to start and feed each result back. Types 0 and 1 just
        // step through the group: with KeyGeneral128Len 3, -1 gives 0, then 1, then 2, then -1.
        int Indx = -1;
        byte[] RecordArr;
        byte[] WantedArr;

            // A KeyType other than 0 to 3 falls through with Indx still -1.
            switch (KeyType) {
                case 0: // General 128 bit keys
                    // The index alone is returned; the caller reads the key bytes from the record.
                    Indx = StartIndx + 1;
                    if( Indx >= KeyGeneral128Len){
                        Indx = -1;
                    }
                    break;
                case 1: // General 64 bit keys
                    Indx = StartIndx + 1;
                    if( Indx >= KeyGeneral64Len){
                        Indx = -1;
                    }
                    break;
                case 2: // Manufacturer keys
                    // The first 3 characters of Manufact are compared with bytes 16 to 18 of each
                    // record, so Manufact must hold at least 3 characters.
                    WantedArr = new byte[3];
                    RecordArr = new byte[3];
                    StringToAscArr(Manufact, WantedArr, 3);
                    // The search starts after the previous hit, so repeated calls return each
                    // matching record in turn.
                    Indx = StartIndx + 1;
                    // StartIndx is reused below as the byte offset of the record's name field; for
                    // Indx 2 at the default start 480 it is 480+64+16=560.
                    while(Indx < KeyManufactLen) {
                        // Offset start by 16 bytes within and there are 32 bytes per entry
                        StartIndx = KeyManufactStart + (Indx * 32) + 16;
                        // Arrays.equals compares the 3 bytes by content.
                        System.arraycopy(KeyArray, StartIndx, RecordArr, 0, 3);
                        if( Arrays.equals(RecordArr, WantedArr )){
                            break;
                        }
                        Indx++;
                    }
                    // Running past the last valid record means no further match.
                    if( Indx >= KeyManufactLen){
                        Indx = -1;
                    }
                    break;
                case 3: // Serial number keys
                    // The first 8 characters of SerialNum are compared with bytes 16 to 23 of each
                    // record; for index 0 at the default start 2080 that is offsets 2096 to 2103.
                    WantedArr = new byte[8];
                    RecordArr = new byte[8];
                    StringToAscArr(SerialNum,WantedArr,8);
                    Indx = StartIndx + 1;
                    while(Indx < KeySerialLen) {
                        // Offset start by 16 bytes within and there are 32 bytes per entry
                        StartIndx = KeySerialStart + (Indx *32) + 16 ;
                        // A shorter SerialNum makes StringToAscArr throw before this copy.
                        System.arraycopy(KeyArray,StartIndx,RecordArr,0,8);
                        if( Arrays.equals(RecordArr, WantedArr )){
                            break;
                        }
                        Indx++;
                    }
                    if( Indx >= KeySerialLen){
                        Indx = -1;
                    }
                    break;
            }
            return Indx;
    }

    //-------------------------------------------------------------------
    // Function to decipher the data according to the mode
    // Returns true in case of success
    //-------------------------------------------------------------------
    public boolean MBusCryptoDecipher(int DecipherType, byte[] RData, int RDataStart, int RDataLen, byte[] RDWork, String SerialNum, String Manufact ){

        // Reports success of the last key tried. On success Key still holds the key that worked
        // and RDWork holds its plaintext; on failure RDWork holds the output of the last attempt.
        boolean bRet;
        int KeyIdx;

        bRet = false;
        KeyIdx = -1;

        // An unknown DecipherType matches no case and returns false without touching RDWork.
        switch (DecipherType) {
            case 0: // AES-CBC
                // Order for the AES modes: every record matching SerialNum, then every record
                // matching Manufact, then each general 128-bit key, stopping at the first that
                // passes the check.
                do {
                    KeyIdx = MBusCryptoGetKey(3, KeyIdx, SerialNum, Manufact);
                    if (KeyIdx >=0){
                        // The key occupies the first 16 bytes of a 32-byte record; the name field
                        // used for matching starts at byte 16.
                        System.arraycopy( KeyArray, KeySerialStart + (KeyIdx * 32), Key, 0, 16 );
                        bRet = MBusCryptoAESCBCDecipher( RData, RDataStart, RDataLen, RDWork);
                    }
                } while (KeyIdx >=0 && bRet == false);
                // KeyIdx is reset to -1 so the next group is searched from its first record.
                if( bRet == false){
                    // Try a manufacturer key
                    KeyIdx = -1;
                    do {
                        KeyIdx = MBusCryptoGetKey(2, KeyIdx, SerialNum, Manufact);
                        if (KeyIdx >=0){
                            System.arraycopy( KeyArray, KeyManufactStart + (KeyIdx * 32), Key, 0, 16 );
                            bRet = MBusCryptoAESCBCDecipher( RData, RDataStart, RDataLen, RDWork);
                        }
                    } while (KeyIdx >=0 && bRet == false);
                }
                if( bRet == false) {
                    // Try a 128 key
                    KeyIdx = -1;
                    do {
                        KeyIdx = MBusCryptoGetKey(0, KeyIdx, SerialNum, Manufact);
                        if (KeyIdx >= 0) {
                            System.arraycopy(KeyArray, KeyGeneral128Start + (KeyIdx * 32), Key, 0, 16);
                            bRet = MBusCryptoAESCBCDecipher(RData, RDataStart, RDataLen, RDWork);
                        }
                    } while (KeyIdx >= 0 && bRet == false);
                }
            break;
            // Same search order as AES-CBC, with the counter mode routine as the check.
            case 1: // AES-CTR
                do {
                    KeyIdx = MBusCryptoGetKey(3, KeyIdx, SerialNum, Manufact);
                    if (KeyIdx >=0){
                        System.arraycopy( KeyArray, KeySerialStart + (KeyIdx * 32), Key, 0, 16 );
                        bRet = MBusCryptoAESCTRDecipher( RData, RDataStart, RDataLen, RDWork);
                    }
                } while (KeyIdx >=0 && bRet == false);
                if( bRet == false){
                    // Try a manufacturer key
                    KeyIdx = -1;
                    do {
                        KeyIdx = MBusCryptoGetKey(2, KeyIdx, SerialNum, Manufact);
                        if (KeyIdx >=0){
                            System.arraycopy( KeyArray, KeyManufactStart + (KeyIdx * 32), Key, 0, 16 );
                            bRet = MBusCryptoAESCTRDecipher( RData, RDataStart, RDataLen, RDWork);
                        }
                    } while (KeyIdx >=0 && bRet == false);
                }
                if( bRet == false) {
                    // Try a 128 key
                    KeyIdx = -1;
                    do {
                        KeyIdx = MBusCryptoGetKey(0, KeyIdx, SerialNum, Manufact);
                        if (KeyIdx >= 0) {
                            System.arraycopy(KeyArray, KeyGeneral128Start + (KeyIdx * 32), Key, 0, 16);
                            bRet = MBusCryptoAESCTRDecipher(RData, RDataStart, RDataLen, RDWork);
                        }
                    } while (KeyIdx >= 0 && bRet == false);
                }
            break;
            // Same search order, using the routine that checks a MAC before deciphering.
            case 2: // AES-CBC with CMAC
                do {
                    KeyIdx = MBusCryptoGetKey(3, KeyIdx, SerialNum, Manufact);
                    if (KeyIdx >=0){
                        System.arraycopy( KeyArray, KeySerialStart + (KeyIdx * 32), Key, 0, 16 );
                        bRet = MBusCryptoAESCMACDecipher( RData, RDataStart, RDataLen, RDWork);
                    }
                } while (KeyIdx >=0 && bRet == false);
                if( bRet == false){
                    // Try a manufacturer key
                    KeyIdx = -1;
                    do {
                        KeyIdx = MBusCryptoGetKey(2, KeyIdx, SerialNum, Manufact);
                        if (KeyIdx >=0){
                            System.arraycopy( KeyArray, KeyManufactStart + (KeyIdx * 32), Key, 0, 16 );
                            bRet = MBusCryptoAESCMACDecipher( RData, RDataStart, RDataLen, RDWork);
                        }
                    } while (KeyIdx >=0 && bRet == false);
                }
                if( bRet == false) {
                    // Try a 128 key
                    KeyIdx = -1;
                    do {
                        KeyIdx = MBusCryptoGetKey(0, KeyIdx, SerialNum, Manufact);
                        if (KeyIdx >= 0) {
                            System.arraycopy(KeyArray, KeyGeneral128Start + (KeyIdx * 32), Key, 0, 16);
                            bRet = MBusCryptoAESCMACDecipher(RData, RDataStart, RDataLen, RDWork);
                        }
                    } while (KeyIdx >= 0 && bRet == false);
                }
                break;
            // Only the general 64-bit group is searched, and only 8 key bytes are copied; Key
            // bytes 8 to 15 keep earlier content, which the shift register routine does not read.
            case 3: // Shift register cipher, long frames
                do {
                        KeyIdx = MBusCryptoGetKey(1, KeyIdx, SerialNum, Manufact);
                        if (KeyIdx >= 0) {
                            System.arraycopy(KeyArray, KeyGeneral64Start + (KeyIdx * 32), Key, 0, 8);
                            // false selects long frame handling, which starts deciphering one byte
                            // after RDataStart.
                            bRet = MBusCryptoRealDataDecipher(RData, RDataStart, RDataLen, RDWork, false);
                        }
                } while (KeyIdx >= 0 && bRet == false);
            break;
            case 4: // Shift register cipher, compact frames
                do {
                        KeyIdx = MBusCryptoGetKey(1, KeyIdx, SerialNum, Manufact);
                        if (KeyIdx >= 0) {
                            System.arraycopy(KeyArray, KeyGeneral64Start + (KeyIdx * 32), Key, 0, 8);
                            // true selects compact frame handling with the register restart every
                            // 16 bytes.
                            bRet = MBusCryptoRealDataDecipher(RData, RDataStart, RDataLen, RDWork, true);
                        }
                } while (KeyIdx >= 0 && bRet == false);
                break;
        }
        return bRet;
    }

    //-------------------------------------------------------------------
    // Function to decipher the received encrypted data AES-CBC
    //-------------------------------------------------------------------
    public boolean MBusCryptoAESCBCDecipher(byte[] RData, int RDataStart, int RDataLen, byte[] RDWork){

        // Decipher
        try {
            // Uses Key and IV exactly as set, writing plaintext at the same offsets in RDWork.
            // RDataLen must be a multiple of 16, otherwise doFinal throws and the result is false.
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Key, "AES"), new IvParameterSpec(IV));

            // Success means the first two plaintext bytes are both 0x2F; any other output counts
            // as a wrong key.
            MBCiph.doFinal(RData,RDataStart,RDataLen,RDWork,RDataStart);
        } catch (Exception AEx){
            return false;
        }

        // Return true if // 2F 2F
        if( (RDWork[RDataStart] == 0x2F) && (RDWork[RDataStart+1] == 0x2F)){
            return true;
        } else {
            return false;
        }
    }

    //-------------------------------------------------------------------
    // Function to decipher the received encrypted data AES-CTR
    //-------------------------------------------------------------------
    public boolean MBusCryptoAESCTRDecipher( byte[] RData, int RDataStart, int RDataLen, byte[] RDWork){

        // Note: use RDWork as CRC test array
        int NoBlocks = 0; // Number of blocks to handle
        // Each 16-byte block is deciphered by a separate cipher with IV byte CTRBCndx set to the
        // block number. A final partial block still reads 16 bytes, so RData and RDWork must reach
        // RDataStart plus a whole number of blocks; for RDataLen 40 that is blocks 0, 1 and 2, up
        // to offset 48.
        int WCounter = 0; // Working counter
        int DataByte;

        // Decipher block by block, the block number is placed in the IV
        NoBlocks = 0;
        // IV byte CTRBCndx is left holding the last block number, so IV is changed after this
        // call.
        while (NoBlocks * 16 < RDataLen) {
            try {
                IV[CTRBCndx] = (byte)NoBlocks;
                MBCiph = Cipher.getInstance("AES/CTR/NoPadding");
                MBCiph.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Key, "AES"), new IvParameterSpec(IV));
                MBCiph.doFinal(RData, RDataStart + NoBlocks * 16, 16, RDWork, RDataStart + NoBlocks * 16);
                NoBlocks++;
            }catch (Exception RAEx){
                // A failing block ends the loop; later blocks stay undeciphered and the check
                // below then decides the result.
                break;
            }
        }

        // Check CRC, return true if ok
        CRCValue16 = 0x0000;
        // The check runs over plaintext bytes 2 to RDataLen-1, one table lookup per byte, with the
        // high byte of the running value folded into the index.
        for(WCounter=2;WCounter<RDataLen;WCounter++){
            DataByte = RDWork[RDataStart + WCounter];
            if( DataByte < 0){
                DataByte += 256;
            }
            // Masking with 0xFFFF keeps the running value in 16 bits after the shift.
            CRCValue16 = (CRCTable[(DataByte ^ ((CRCValue16 >> 8) &0xFF))] ^ ((CRCValue16 << 8) & 0xFF00)) & 0xFFFF;
        }
        // The first two plaintext bytes must be the complement of the check, low byte first; for a
        // check of 0x1234 they must be 0xCB then 0xED.
        if( RDWork[RDataStart] == (byte)(~CRCValue16) ){
            if(RDWork[RDataStart + 1] == (byte)(~(CRCValue16 >> 8))){
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    //-------------------------------------------------------------------
    // Function to decipher the received encrypted data with CMAC
    //-------------------------------------------------------------------
    public boolean MBusCryptoAESCMACDecipher( byte[] RData, int RDataStart, int RDataLen, byte[] RDWork){

        // K1 = (K << 1) ⊕ const_Rb
        // const_Rb = 0^120|| 10000111 = 0^120|| 87
        // From the standard: if the most significant bit of L is equal to 0, then K1 is the left shift of L by one bit; otherwise,
        // K1 is the exclusive-OR of const_Rb and the left shift of L by one bit.

        MBusCryptoCalcK1( false);
        // Order matters: K1 from Key must exist before KEnc and KMAC, which both XOR it in; then
        // K1 is recomputed from KMAC and shifted once more by MBusCryptoCalcK2 to give the subkey
        // that MBusCryptoCompMAC XORs into the last block.
        MBusCryptoCalcKEnc();
        MBusCryptoCalcKMAC();
        MBusCryptoCalcK1( true );
        MBusCryptoCalcK2(); // K2 is transformed K1

        // The MAC is verified before any deciphering, so a wrong key normally fails here without
        // touching RDWork.
        if (MBusCryptoCompMAC( RData, RDataStart, RDataLen)){
            // Mac ok, decipher
            WorkIV[0] = (byte)0x00;
            // Zero IV for the frame decipher with CMAC_KEnc; the caller's IV is not used here.
            WorkIV[1] = (byte)0x00;
            WorkIV[2] = (byte)0x00;
            WorkIV[3] = (byte)0x00;
            WorkIV[4] = (byte)0x00;
            WorkIV[5] = (byte)0x00;
            WorkIV[6] = (byte)0x00;
            WorkIV[7] = (byte)0x00;
            WorkIV[8] = (byte)0x00;
            WorkIV[9] = (byte)0x00;
            WorkIV[10] = (byte)0x00;
            WorkIV[11] = (byte)0x00;
            WorkIV[12] = (byte)0x00;
            WorkIV[13] = (byte)0x00;
            WorkIV[14] = (byte)0x00;
            WorkIV[15] = (byte)0x00;

            // Decipher

            try {
                // RDataLen must be a multiple of 16 for NoPadding, otherwise this throws and the
                // result is false.
                MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
                MBCiph.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CMAC_KEnc, "AES"), new IvParameterSpec(WorkIV));
                MBCiph.doFinal(RData,RDataStart,RDataLen,RDWork,RDataStart);
            } catch (Exception AEx){
                return false;
            }
        } else {
            return false; // MAC mismatch
        }
        // Same plaintext test as AES-CBC: both leading bytes must be 0x2F.
        if( (RDWork[RDataStart] == 0x2F) && (RDWork[RDataStart+1] == 0x2F)){
            return true;
        } else {
            return false;
        }
    }

    //-------------------------------------------------------------------
    // Function to decipher data with the shift register cipher
    // Returns true in case of success
    //-------------------------------------------------------------------
    public boolean MBusCryptoRealDataDecipher(byte[] RData, int RDataStart, int RDataLen, byte[] RDWork, boolean InCP){

        // Builds a 32-bit seed from IV and the 8-byte key, then XORs the data with a bit stream
        // from a shift register, 8 bits per byte with the first bit in the high position. A
        // checksum or a fixed first byte decides success.
        byte[] RShiftReg = new byte[4];
        long Seed;
        long ShiftReg;
        int RIdx;
        int CheckSum = 0;
        int ByteHelper;
        int FeedBack;

        // Get the seed
        RShiftReg[0] = IV[0];
        // Seed bytes start as IV bytes 0 to 3 and are XORed with IV bytes 4 to 7 and 8 to 11.
        RShiftReg[1] = IV[1];
        RShiftReg[2] = IV[2];
        RShiftReg[3] = IV[3];

        // Xor the seed
        RShiftReg[0] = (byte)(RShiftReg[0] ^ IV[4]);
        RShiftReg[1] = (byte)(RShiftReg[1] ^ IV[5]);
        RShiftReg[2] = (byte)(RShiftReg[2] ^ IV[6]);
        RShiftReg[3] = (byte)(RShiftReg[3] ^ IV[7]);
        RShiftReg[0] = (byte)(RShiftReg[0] ^ IV[8]);
        RShiftReg[1] = (byte)(RShiftReg[1] ^ IV[9]);
        RShiftReg[2] = (byte)(RShiftReg[2] ^ IV[10]);
        RShiftReg[3] = (byte)(RShiftReg[3] ^ IV[11]);
        // Key bytes go in reverse order within each 4-byte half: Key[3] into seed byte 0, Key[0]
        // into seed byte 3, and the same for Key[7] to Key[4].
        RShiftReg[0] = (byte)(RShiftReg[0] ^ Key[3]);
        RShiftReg[1] = (byte)(RShiftReg[1] ^ Key[2]);
        RShiftReg[2] = (byte)(RShiftReg[2] ^ Key[1]);
        RShiftReg[3] = (byte)(RShiftReg[3] ^ Key[0]);
        RShiftReg[0] = (byte)(RShiftReg[0] ^ Key[7]);
        RShiftReg[1] = (byte)(RShiftReg[1] ^ Key[6]);
        RShiftReg[2] = (byte)(RShiftReg[2] ^ Key[5]);
        RShiftReg[3] = (byte)(RShiftReg[3] ^ Key[4]);

        // RShiftReg[0] is the lowest byte of the shift register
        Seed = MBusCryptoConvertByte4ToLong(RShiftReg, 0);

        // Compact frames are deciphered from the first byte on, long frames from the second
        if(!InCP) {
            // Long frames start at the byte after RDataStart and still process RDataLen bytes, so
            // both arrays must reach RDataStart + RDataLen + 1.
            RIdx = RDataStart + 1;
        } else {
            RIdx = RDataStart;
        }

        // Each decipher run starts from the same seed, so the same key and IV give the same bit
        // stream.
        ShiftReg = Seed;
        for(int DataIdx = 0; DataIdx < RDataLen; DataIdx++){
            // Compact frames restart the shift register every 16 bytes
            if( InCP && (((DataIdx - 11) % 16) == 0)){
                // Resets at data indexes 11, 27, 43 and so on; Java's remainder of a negative
                // number is never 0 here, so indexes 0 to 10 never reset.
                ShiftReg = Seed;
            }
            // Collects 8 feedback bits, the first in the highest position, into one keystream
            // byte.
            ByteHelper = 0;
            for(int BitIdx = 0; BitIdx < 8; BitIdx++){
                // Feedback from the bits 1, 2, 11 and 31
                if( (ShiftReg & 0x02L) == 0x02L){
                    // The new bit is the XOR of register bits 1, 2, 11 and 31.
                    FeedBack = 1;
                } else {
                    FeedBack = 0;
                }
                if( (ShiftReg & 0x04L) == 0x04L){
                    FeedBack ^= 1;
                }
                if( (ShiftReg & 0x800L) == 0x800L){
                    FeedBack ^= 1;
                }
                if( (ShiftReg & 0x80000000L) == 0x80000000L){
                    FeedBack ^= 1;
                }
                // The long is not masked, but bits above 31 are never read, so it behaves as a
                // 32-bit register.
                ShiftReg = (ShiftReg << 1) + FeedBack;
                ByteHelper = (ByteHelper << 1) + FeedBack;
            }
            // Plaintext is the ciphertext XORed with the keystream byte, written at the same index
            // in RDWork.
            RDWork[RIdx] = (byte)((ByteHelper & 0xFF) ^ RData[RIdx]);
            // Sums signed bytes; only the low 8 bits count in the compare below.
            CheckSum += RDWork[RIdx];
            RIdx++;
        }

        // Compact frames pass when the first plaintext byte is 0x4B. Long frames pass when the
        // byte at RDataStart equals the low byte of the checksum with bit 4 set; a sum of 0x1A3
        // needs 0xB3.
        if(InCP){
            // Compact frames must start with 0x4B
            if( (RDWork[RDataStart] ) == 0x4B){
                return true;
            } else {
                return false;
            }

        } else {
            // The first byte must match the checksum with bit 4 set
            if( (RDWork[RDataStart] == (byte)((CheckSum | 0x10)&0xFF))){
                return true;
            } else {
                return false;
            }
        }

    }

    //-------------------------------------------------------------------
    // Function to convert byte array to long
    //-------------------------------------------------------------------
    private long MBusCryptoConvertByte4ToLong(byte[] RegArr, int RegArrOffset ){

        // Reads four bytes little-endian as an unsigned value from 0 to 4294967295, so bytes 0x78
        // 0x56 0x34 0x12 give 0x12345678; this range matches CRC32.getValue for the key table
        // check.
        long RegArrDouble = 0;
        long ByteHlp = 0;

        ByteHlp = (long)RegArr[RegArrOffset];
        if( ByteHlp < 0){
            ByteHlp += 256;
        }
        RegArrDouble = ByteHlp;
        ByteHlp = (long)RegArr[RegArrOffset + 1];
        if( ByteHlp < 0){
            ByteHlp += 256;
        }
        RegArrDouble += 256 * ByteHlp;
        ByteHlp = (long)RegArr[RegArrOffset + 2];
        if( ByteHlp < 0){
            ByteHlp += 256;
        }
        RegArrDouble += 65536 * ByteHlp;
        ByteHlp = (long)RegArr[RegArrOffset + 3];
        if( ByteHlp < 0){
            ByteHlp += 256;
        }
        RegArrDouble += 16777216 * ByteHlp;

        return RegArrDouble;
    }

    //-------------------------------------------------------------------
    // Function to convert byte array to int
    //-------------------------------------------------------------------
    private int MBusCryptoConvertByte4ToInt(byte[] RegArr, int RegArrOffset ){

        // Same little-endian reading into an int; the int multiply wraps when the top byte is 0x80
        // or more, so FF FF FF FF gives -1.
        int RegArrDouble = 0;
        int ByteHlp = 0;

        ByteHlp = (int)RegArr[RegArrOffset];
        if( ByteHlp < 0){
            ByteHlp += 256;
        }
        RegArrDouble = ByteHlp;
        ByteHlp = (int)RegArr[RegArrOffset + 1];
        if( ByteHlp < 0){
            ByteHlp += 256;
        }
        RegArrDouble += 256 * ByteHlp;
        ByteHlp = (int)RegArr[RegArrOffset + 2];
        if( ByteHlp < 0){
            ByteHlp += 256;
        }
        RegArrDouble += 65536 * ByteHlp;
        ByteHlp = (int)RegArr[RegArrOffset + 3];
        if( ByteHlp < 0){
            ByteHlp += 256;
        }
        RegArrDouble += 16777216 * ByteHlp;

        return RegArrDouble;
    }

    //-------------------------------------------------------------------
    // Function to Calc K1
    //-------------------------------------------------------------------
    private void MBusCryptoCalcK1(boolean UseKMAC){

        // Encrypts a zero block with Key, or with CMAC_KMAC when UseKMAC is true, then doubles the
        // result as a 128-bit number with byte 0 most significant, XORing 0x87 into byte 15 when a
        // bit falls off the top.
        int CLHelp = 0;
        int CLCarry = 0;

        for(int i = 0; i < 16; i++){
            WorkCMAC_K1[i] = 0;
        }
        // K1 = (K << 1) ⊕ const_Rb
        // UseKMAC selects KMAC instead of the current key

        if(UseKMAC){
            // Use CMAC key for the cipher
            for( int Idx = 0; Idx < 16; Idx++){
                // The second run uses the KMAC derived in MBusCryptoCalcKMAC, so it must follow
                // that call.
                WorkKey[Idx] = CMAC_KMAC[Idx];
            }
        } else {
            for (int Idx = 0; Idx < 16; Idx++) {
                WorkKey[Idx] = Key[Idx];
            }
        }
        WorkIV[0] = (byte)0x00;
        WorkIV[1] = (byte)0x00;
        WorkIV[2] = (byte)0x00;
        WorkIV[3] = (byte)0x00;
        WorkIV[4] = (byte)0x00;
        WorkIV[5] = (byte)0x00;
        WorkIV[6] = (byte)0x00;
        WorkIV[7] = (byte)0x00;
        WorkIV[8] = (byte)0x00;
        WorkIV[9] = (byte)0x00;
        WorkIV[10] = (byte)0x00;
        WorkIV[11] = (byte)0x00;
        WorkIV[12] = (byte)0x00;
        WorkIV[13] = (byte)0x00;
        WorkIV[14] = (byte)0x00;
        WorkIV[15] = (byte)0x00;

        try {
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(WorkKey, "AES"), new IvParameterSpec(WorkIV));

            MBCiph.doFinal(WorkCMAC_K1,0,16,CMAC_K1,0);
        } catch (Exception AEx){
        }

        // Shift the whole block left by one bit, the carry goes into the next lower index
        CLHelp = 0;
        // Walks from byte 15 up to byte 0 so each byte's top bit carries into the next more
        // significant byte; bytes 0x01 0x80 at 14 and 15 become 0x03 0x00.
        for( int IdxByte = 15; IdxByte > -1; IdxByte--){
            if((CMAC_K1[IdxByte] & 0x80) == 128){
                CLCarry = 1;
            } else {
                CLCarry = 0;
            }
            // The cast drops the sign extended bits of the shift, and the OR puts the carry from
            // the lower byte into bit 0.
            CMAC_K1[IdxByte] = (byte)(CMAC_K1[IdxByte] << 1);
            CMAC_K1[IdxByte] = (byte)(CMAC_K1[IdxByte] | CLHelp);
            CLHelp = CLCarry;
        }
        if( (CLHelp == 1)){
            CMAC_K1[15] ^= 0x87;
        }
    }

    /**
     * Doubles CMAC_K1 once more in place with the same carry and 0x87 rule. Calling it again would
     * shift again, so it must run exactly once after the last MBusCryptoCalcK1.
     */
    private void MBusCryptoCalcK2(){

        // K2 = (K1 << 1) ⊕ const_Rb

        int CLHelp = 0;
        int CLCarry = 0;

        // Same byte order as in MBusCryptoCalcK1, so the carry moves from byte 15 toward byte 0.
        for( int IdxByte = 15; IdxByte > -1; IdxByte--){
            if((CMAC_K1[IdxByte] & 0x80) == 128){
                CLCarry = 1;
            } else {
                CLCarry = 0;
            }
            CMAC_K1[IdxByte] = (byte)(CMAC_K1[IdxByte] << 1);
            CMAC_K1[IdxByte] = (byte)(CMAC_K1[IdxByte] | CLHelp);
            CLHelp = CLCarry;
        }
        if( (CLHelp == 1)){
            CMAC_K1[15] ^= 0x87;
        }
    }

    //-------------------------------------------------------------------
    // Function to Calc CMAC KEnc
    //-------------------------------------------------------------------
    private void MBusCryptoCalcKEnc(){

        // Generate KEnc = AES(Key, (00||MCR||IV[2..5]||07 07 07 07 07 07 07) ⊕ K1)

        WorkCMAC_KEnc[0] = (byte)0x00;

        // AFLMCR is stored low byte first in bytes 1 to 4; byte 0 is 0x00, which separates this
        // block from the KMAC block, which starts with 0x01.
        WorkCMAC_KEnc[1] = (byte)(AFLMCR & 0xFF);
        WorkCMAC_KEnc[2] = (byte)((AFLMCR >> 8) & 0xFF);
        WorkCMAC_KEnc[3] = (byte)((AFLMCR >> 16) & 0xFF);
        WorkCMAC_KEnc[4] = (byte)((AFLMCR >> 24) & 0xFF);

        // IV bytes 2 to 5 fill bytes 5 to 8, so the caller's IV must be set before this
        // derivation.
        WorkCMAC_KEnc[5] = IV[2];
        WorkCMAC_KEnc[6] = IV[3];
        WorkCMAC_KEnc[7] = IV[4];
        WorkCMAC_KEnc[8] = IV[5];

        // Bytes 9 to 15 are filled with 0x07.
        WorkCMAC_KEnc[9] = (byte)0x07;
        WorkCMAC_KEnc[10] = (byte)0x07;
        WorkCMAC_KEnc[11] = (byte)0x07;
        WorkCMAC_KEnc[12] = (byte)0x07;
        WorkCMAC_KEnc[13] = (byte)0x07;
        WorkCMAC_KEnc[14] = (byte)0x07;
        WorkCMAC_KEnc[15] = (byte)0x07;

        // Encipher the KEnc

        WorkIV[0] = (byte)0x00;
        // Zero IV makes the CBC encryption below a single plain AES block.
        WorkIV[1] = (byte)0x00;
        WorkIV[2] = (byte)0x00;
        WorkIV[3] = (byte)0x00;
        WorkIV[4] = (byte)0x00;
        WorkIV[5] = (byte)0x00;
        WorkIV[6] = (byte)0x00;
        WorkIV[7] = (byte)0x00;
        WorkIV[8] = (byte)0x00;
        WorkIV[9] = (byte)0x00;
        WorkIV[10] = (byte)0x00;
        WorkIV[11] = (byte)0x00;
        WorkIV[12] = (byte)0x00;
        WorkIV[13] = (byte)0x00;
        WorkIV[14] = (byte)0x00;
        WorkIV[15] = (byte)0x00;

        // Uses the CMAC_K1 computed from Key by the first MBusCryptoCalcK1 call; running this
        // after the KMAC-based K1 would derive a different KEnc.
        for( int i=0; i< 16; i++){
            WorkCMAC_KEnc[i] = (byte)(WorkCMAC_KEnc[i] ^ CMAC_K1[i]);
        }

        // Encipher

        try {
            // Encrypted with the frame key itself; CMAC_KEnc becomes the key for deciphering the
            // frame.
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Key, "AES"), new IvParameterSpec(WorkIV));

            MBCiph.doFinal(WorkCMAC_KEnc,0,16,CMAC_KEnc,0);
        } catch (Exception AEx){
        }
    }

    //-------------------------------------------------------------------
    // Function to Calc CMAC KMAC
    //-------------------------------------------------------------------
    private void MBusCryptoCalcKMAC(){

        // Generate KMac = AES(Key, (01||MCR||IV[2..5]||07 07 07 07 07 07 07) ⊕ K1)

        WorkCMAC_KMAC[0] = (byte)0x01;

        // Same layout as KEnc apart from the leading 0x01, so the two derived keys differ for the
        // same inputs.
        WorkCMAC_KMAC[1] = (byte)(AFLMCR & 0xFF);
        WorkCMAC_KMAC[2] = (byte)((AFLMCR >> 8) & 0xFF);
        WorkCMAC_KMAC[3] = (byte)((AFLMCR >> 16) & 0xFF);
        WorkCMAC_KMAC[4] = (byte)((AFLMCR >> 24) & 0xFF);

        WorkCMAC_KMAC[5] = IV[2];
        WorkCMAC_KMAC[6] = IV[3];
        WorkCMAC_KMAC[7] = IV[4];
        WorkCMAC_KMAC[8] = IV[5];

        WorkCMAC_KMAC[9] = (byte)0x07;
        WorkCMAC_KMAC[10] = (byte)0x07;
        WorkCMAC_KMAC[11] = (byte)0x07;
        WorkCMAC_KMAC[12] = (byte)0x07;
        WorkCMAC_KMAC[13] = (byte)0x07;
        WorkCMAC_KMAC[14] = (byte)0x07;
        WorkCMAC_KMAC[15] = (byte)0x07;

        // Encipher the KMAC

        WorkIV[0] = (byte)0x00;
        WorkIV[1] = (byte)0x00;
        WorkIV[2] = (byte)0x00;
        WorkIV[3] = (byte)0x00;
        WorkIV[4] = (byte)0x00;
        WorkIV[5] = (byte)0x00;
        WorkIV[6] = (byte)0x00;
        WorkIV[7] = (byte)0x00;
        WorkIV[8] = (byte)0x00;
        WorkIV[9] = (byte)0x00;
        WorkIV[10] = (byte)0x00;
        WorkIV[11] = (byte)0x00;
        WorkIV[12] = (byte)0x00;
        WorkIV[13] = (byte)0x00;
        WorkIV[14] = (byte)0x00;
        WorkIV[15] = (byte)0x00;

        // Also relies on the K1 from the first MBusCryptoCalcK1 call.
        for( int i=0; i< 16; i++){
            WorkCMAC_KMAC[i] = (byte)(WorkCMAC_KMAC[i] ^ CMAC_K1[i]);
        }

        // Encipher

        try {
            // CMAC_KMAC from this step is the key both for the second K1 and for the MAC chain.
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Key, "AES"), new IvParameterSpec(WorkIV));

            MBCiph.doFinal(WorkCMAC_KMAC,0,16,CMAC_KMAC,0);
        } catch (Exception AEx){
        }
    }

    //-------------------------------------------------------------------
    // Function to Calc CMAC
    //-------------------------------------------------------------------
    private boolean MBusCryptoCompMAC( byte[] RData, int RDataStart, int RDataLen){

        // Assemble the CMAC buffer first
        // CMAC buffer is in WorkBuffer
        // The steps are:
        // - concatenating all AFL blocks
        // except MAC fields to one block
        // - append padding bit (0x80) and zeros to make
        // the next step available
        // - calculate the CBC MAC for the data block(s):
        // CMAC = AES128-CBC(key=Kmac,
        // IV=0x00, data=MAC-data).

        int NoBlocks = 0;

        // Length from the AFL start to the end of the data
        RDataLen = RDataStart + RDataLen - AFLStartIndx;
        // WorkBuffer is 300 bytes long, room is kept for the padding
        if( RDataLen > (WorkBuffer.length - 20)){
            // RDataLen now counts bytes from AFLStartIndx to the end of the data, for example
            // 30+64-20=74; the cap keeps room for padding in WorkBuffer.
            RDataLen = WorkBuffer.length - 20;
        }
        // The data is copied so that the rearranging below leaves RData unchanged.
        System.arraycopy(RData, AFLStartIndx, WorkBuffer, 0, RDataLen);
        // Bytes to authenticate are the copied length minus the byte at offset 1 minus 2, plus the
        // 5 bytes moved in below; with 74 and a value of 10 that is 67, rounded up to 5 blocks of
        // 16.
        NoBlocks = RDataLen - (WorkBuffer[1] & 0xFF) - 2 + 5 ;  // Number of bytes to authenticate, WorkBuffer[1] is the MCL
        // Rounds up so a partial final block is counted.
        if( (NoBlocks % 16) != 0){
            NoBlocks = (NoBlocks / 16) + 1;
        } else {
            NoBlocks = (NoBlocks / 16);
        }

        // Insert padding bit
        WorkBuffer[RDataLen + 0 ] = (byte)0x80;
        // 0x80 followed by zeros pads the last partial block.
        WorkBuffer[RDataLen + 1 ] = (byte)0x00;
        WorkBuffer[RDataLen + 2 ] = (byte)0x00;
        WorkBuffer[RDataLen + 3 ] = (byte)0x00;
        WorkBuffer[RDataLen + 4 ] = (byte)0x00;
        WorkBuffer[RDataLen + 5 ] = (byte)0x00;
        WorkBuffer[RDataLen + 6 ] = (byte)0x00;
        WorkBuffer[RDataLen + 7 ] = (byte)0x00;
        WorkBuffer[RDataLen + 8 ] = (byte)0x00;
        WorkBuffer[RDataLen + 9 ] = (byte)0x00;
        WorkBuffer[RDataLen + 10 ] = (byte)0x00;
        WorkBuffer[RDataLen + 11 ] = (byte)0x00;
        WorkBuffer[RDataLen + 12 ] = (byte)0x00;
        WorkBuffer[RDataLen + 13 ] = (byte)0x00;
        WorkBuffer[RDataLen + 14 ] = (byte)0x00;
        WorkBuffer[RDataLen + 15 ] = (byte)0x00;

        // Prepare first parameter of AES CMAC, the MAC data starts at index 12

        WorkBuffer[12] = WorkBuffer[4]; // Move the MCR next to the data
        // Bytes 4 to 8 move to 12 to 16, so the MAC input starts at index 12 with these 5 bytes
        // followed by the data that already sits from 17 on.
        WorkBuffer[13] = WorkBuffer[5];
        WorkBuffer[14] = WorkBuffer[6];
        WorkBuffer[15] = WorkBuffer[7];

        WorkBuffer[16] = WorkBuffer[8];

        // Init
        for( int Idx = 0; Idx < 16;Idx++){
            // The chain uses KMAC as key and a zero IV for each single-block encryption.
            WorkKey[Idx] = CMAC_KMAC[Idx];            // Init the working key used for CMAC
            WorkIV[Idx] = (byte)0x00;                 // Init the IV
        }

        for( int Idx = 0; Idx < 16;Idx++){
            // The last block is taken now and XORed with the current CMAC_K1, which is the subkey
            // left by MBusCryptoCalcK2.
            CMACBlockBuffer1[Idx] = (byte)(WorkBuffer[12 + Idx + 16 * (NoBlocks -1)] ^ CMAC_K1[Idx]); // CMACblock1 = data XOR K1 counting with the last block
            CMACBlockBuffer2[Idx] = (byte)0x00 ; // Init for the first round                                  // CMACBlockBuffer = 16 x 00
        }

        // Calculate the CBC
        for(int Idx = 0; Idx < (NoBlocks -1);Idx++){                  // 1 less than all since the last is different
            // Builds the chain by hand: each block is XORed with the previous output, then
            // encrypted alone with a zero IV, giving the same result as one CBC pass.
            for( int Hidx = 0; Hidx < 16; Hidx++){
                WorkCMAC_KMAC[Hidx] = (byte)(WorkBuffer[12 + (Idx * 16) + Hidx] ^ CMACBlockBuffer2[Hidx]); // Xor the previous cipher block and the clear data
            }
            try {
                MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
                MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(WorkKey, "AES"), new IvParameterSpec(WorkIV));
                // Only the chained output is kept, in CMACBlockBuffer2.
                MBCiph.doFinal(WorkCMAC_KMAC,0,16,CMACBlockBuffer2,0);   // Encipher the clear data, saving in CMACBlock2 - no ciphered data needed

            } catch (Exception AEx){
            }
        }

        // Finalise the last block
        for( int Idx = 0; Idx < 16; Idx++){
            // The final round XORs the prepared last block with the chain output before one more
            // encryption.
            WorkCMAC_KMAC[Idx] = (byte)(CMACBlockBuffer1[Idx] ^ CMACBlockBuffer2[Idx]); // Xor the intermediate data and CMACBlock 1
        }
        try {
            MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
            MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(WorkKey, "AES"), new IvParameterSpec(WorkIV));
            MBCiph.doFinal(WorkCMAC_KMAC,0,16,CMACBlockBuffer2,0);
        } catch (Exception AEx){
        }

        // Compares the first 8 bytes of the computed MAC with 8 bytes of the received data
        // starting at AFLStartIndx plus the byte at offset 1, minus 6; with 10 there the MAC sits
        // at offsets 4 to 11 from AFLStartIndx.
        for( int Idx = 0; Idx < 8; Idx++){
            if( CMACBlockBuffer2[Idx] != RData[AFLStartIndx + (WorkBuffer[1] & 0xFF) - 6 + Idx]){
                // We are not ok and need to stop comparing quickly
                return false;
            }
        }

        // All 8 bytes matched.
        return true;
    }

}
