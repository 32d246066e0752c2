/*
 * Decodes one received M-Bus style radio frame into public fields, and edits the key table held by
 * an MBusCrypto object. Interpret is the entry point: it reads the length and control bytes, then
 * runs InterpretELL, InterpretAFL, InterpretTPL and InterpretLL in that fixed order, since each
 * later step reads start indices, lengths, CI values or flags that the earlier ones leave in
 * instance fields. It then copies the frame, deciphers it when needed and parses data records into
 * parallel arrays. The CryptoKeys methods change MBC.KeyArray directly, treating each key type as
 * a run of 32-byte slots with a live count and a capacity.
 */
package com.velvemex.mbusracxv2;

import android.content.Context;

import java.util.Calendar;

/**
 * Results are published only through public fields, which every Interpret call overwrites, so a
 * caller must read them before passing the next frame to the same instance.
 */
public final class MBus
{

    public               String      LibVersion                        = "1.03";

    /**
     * Stored only so it can be handed to the MBusCrypto constructor.
     */
    private Context        MainAppContext;
    private MBusCrypto     MBC;                         // object for cryptography
    private MBusText       MBT;                         // object for vif text

    /**
     * Set again from the device clock on each Interpret call; the Rec* fields are read from it, so
     * they give the time of parsing, not any time carried inside the frame.
     */
    private              Calendar    Calend;

    public               int         AddrInterpretation;

    // # L-field ###############################################################
    public               int         RecYear, RecMonth, RecDay, RecHour, RecMinute, RecSecond;  // Date and Time of Receipt
    /**
     * Counts the bytes after itself, so the whole frame is LField+1 bytes long; that is the amount
     * Interpret copies, and LField+1 is the end bound InterpretDR parses up to.
     */
    public               int         LField;                          // Length of Frame

    // # C-field ###############################################################
    public               int         CField;                          // Control Field

    // # LL-field ##############################################################
    public               String      ManFieldLL;                      // Manufacturer ID
    /**
     * Address format selector returned by ManufactType: 1, 2, 3, 4 and 5 pick the SPDE, MPR, EDF,
     * TCH and real-data address decoders in InterpretLL, and 0 picks the default four-byte layout.
     */
    private              int         ManFieldType;
    public               String      AdrFieldLL;                      // Address Nr
    public               int         VerFieldLL, DevFieldLL;          // Version, Device


    /**
     * Filled only from a CI 0x72 long TPL header; when no such header exists, InterpretLL copies
     * the link-layer identity here, and these two strings are what Interpret passes to every
     * decipher call.
     */
    public               String      ManFieldTPL;                     // TPL-Manufacturer ID
    public               String      AdrFieldTPL;                     // TPL-Address Nr
    public               int         VerFieldTPL, DevFieldTPL;        // TPL-Version, Device

    // ELL extended link layer  ###############################################
    private              int         ELLStartIndx;                    // Start Index of ELL
    /**
     * 0 when no ELL is present, else 1 to 4 for CI bytes 0x8C to 0x8F; the type fixes the ELL
     * length (3, 9, 11 or 17 bytes) and whether Interpret takes the session-number decipher path
     * (types 2 and 4).
     */
    public                 int       ELLType;                         // Extended Link Layer Type
    /**
     * ELLCC keeps the raw control byte, and each split field is 0 or 1 from one of bits 1 to 7;
     * bit 0 is not split out.
     */
    public                 int       ELLCC, ELLCC_RepAccess, ELLCC_Accessib;  // Communication Control
    public                 int       ELLCC_Priority, ELLCC_HopCtr, ELLCC_Synchr, ELLCC_Delay, ELLCC_BiDi;
    public                 int       ELLACC;                                  // Access Number
    /**
     * ELLSN is the 4-byte little-endian session number; _Enc holds bits 29-31, _Time bits 4-28,
     * _Session bits 0-3, and _CRC the two bytes after it. A nonzero _Enc is what makes Interpret
     * call the decipher routine for ELL types 2 and 4.
     */
    public                 int       ELLSN, ELLSN_Enc, ELLSN_Time, ELLSN_Session, ELLSN_CRC;  // Session Number / Enc / Time/ ...
    public                 String    ELLMan;                                  // Manufacturer ID
    public                 String    ELLAdr;                                  // Address Nr
    public                 int       ELLVer, ELLDev;                          // Version, Device

    // AFL Authentication and Fragmentation Layer ############################
    private              int         AFLStartIndx;                  // Start Index of AFL
    public                 int       AFLCI;                         // Control Information
    public                 int       AFLLen;                        // Length
    public                 int       AFLFCL;                        // Fragment control Field (Bits: 14=more 13=MCL 12=ML 11=MCR 10=MAC 9=KI 7:0 FID)
    /**
     * Each is 0 or 1 from a single AFLFCL bit, and each presence flag decides whether InterpretAFL
     * reads that optional field and steps past it.
     */
    public                 int       AFLFCL_FID, AFLFCL_KIP, AFLFCL_MACP, AFLFCL_MCRP, AFLFCL_MLP, AFLFCL_MCLP, AFLFCL_MF;
    public                 int       AFLMCL;                        // Message Control Field (bits: 6=MLM 5=MCM 4=KIM 3:0 AT)
    public                 int       AFLMCL_AT, AFLMCL_KIMP, AFLMCL_MCMP, AFLMCL_MLMP;
    /**
     * AFLKI is read as two little-endian bytes; KID is bits 0-3, KDFS bits 4-5 and KVer bits 8-15.
     */
    public                 int       AFLKI, AFLKI_KID, AFLKI_KDFS, AFLKI_KVer;
    /**
     * Read as a 4-byte little-endian counter; for TPL security mode 7, Interpret copies it into
     * MBC before deciphering.
     */
    public                 int       AFLMCR;                        // Message Counter
    /**
     * Allocated once with 16 bytes; only the first AFLMACLen bytes belong to the current frame,
     * and InterpretAFL zeroes all 16 before filling them.
     */
    public                 byte[]    AFLMAC;                        // Message Authentication Code (up to 16 bytes)
    /**
     * Built by InterpretTPL for each frame and handed to MBC.IV by reference just before
     * deciphering, so its layout must match the decipher mode chosen in Interpret.
     */
    private              byte[]      TPLIV;                         // IV for deciphering
    /**
     * 0 when no MAC is present or the AT nibble is outside 4..7, otherwise 4, 8, 12 or 16.
     */
    public                 int       AFLMACLen;                     // AFL MAC length depending on the AT
    public                 int       AFLML;                         // Message Length

    // TPL Transport Layer ###################################################
    private              int         TPLStartIndx;                    // Start Index of TPL
    /**
     * Absolute index into the caller's FrameBuf of the TPL access byte; the status byte and the
     * two config bytes follow it directly.
     */
    private              int         TPLAccIndx;                      // Index of TPL Access Count Byte
    public                 int       TPLCI;                           // Control Information

    public                 int       TPLAcc;                          // TPL Access Number
    public                 int       TPLStatus;                       // TPL Status

    /**
     * Two little-endian bytes after access and status; bits 8-12 give TPLConfig_Mode, which
     * decides how the remaining bits are split and where deciphering and records start.
     */
    public                 int       TPLConfig;                       // TPL Configuration Bytes
    public                 int       TPLConfig_Mode, TPLConfig_EncBytes, TPLConfig_HopCtr, TPLConfig_RepAccess, TPLConfig_ContentMessage;
    public                 int       TPLConfig_ContentIndex, TPLConfig_Synchr, TPLConfig_Accessib, TPLConfig_BiDi;
    /**
     * Set to 1 from config bit 13, and only in security mode 7.
     */
    public                 int       TPLConfig_CtrSize;

    /**
     * Present only in mode 7, as one byte after the config word: KID is bits 0-3, KDFS bits 4-5
     * and Ver bit 6.
     */
    public                 int       TPLConfigExt;                    // TPL Extended Long Configuration Field
    public                 int       TPLConfigExt_KID, TPLConfigExt_KDFS, TPLConfigExt_Ver, TPLConfigExt_PType;
    /**
     * True for security modes other than 0, 5 and 7, or for mode 0 with an all-zero config word;
     * it changes ManufactType's lookup and, with the cipher flag below, the decipher mode.
     */
    public               boolean     TPLConfig_RealData;              // Real Data
    public               boolean     TPLConfig_RealDataCiph;          // Real Data Cipher



    // DataRecord #############################################################
    public                 int       DRCount;                         // # of Data Records
    /**
     * DRVIB and DRDIB hold the raw VIB and DIB bytes as uppercase hex text, two characters per
     * byte.
     */
    public                 String[]  DRVIB;
    public                 String[]  DRDIB;
    public                 String[]  DRVIFTxt;
    /**
     * Number of decimal places for the value, taken from the MBusText table for the VIF code, or 0
     * for plain-text VIFs.
     */
    public                 int[]     DRVIFComma;
    public                 int[]     DRDIF_Dat, DRDIF_Func, DRDIF_Unit, DRDIF_Tariff, DRDIF_Storage;
    /**
     * VIF code in a 0..511 scheme: the base VIF plus 0x80, 0x100 or 0x180 when an extension table
     * applies (see ExtractVIB); it indexes the MBusText tables.
     */
    public                 int[]     DRVIF;
    public                 String[]  DRValueStr;
    // ########################################################################
    public               byte[]      Frame, FrameDeCiphered;                  // the actual / deciphered frame

    // helper #################################################################
    private              String[]    HexToAscii;                    // [0..F] -> "0".."F"
    /**
     * DRStartIndx and CIPDeciphCheckIndx are absolute indices into the FrameBuf given to
     * Interpret, so Interpret and InterpretDR subtract PayloadStart before using them on the
     * copies; CIPCTRBlockCtrIndx is passed to MBusCrypto unchanged.
     */
    private              int         DRStartIndx , CIPCTRBlockCtrIndx, CIPDeciphCheckIndx;
    /**
     * IsValid turns true only when Interpret finishes without an index error; CIPDeciphOK tells
     * whether the payload was readable, and records are parsed only when it is true.
     */
    public               boolean     IsValid, CIPDeciphOK;

    // === lib methods ========================================================
    // ========================================================================
    // ========================================================================
    // ========================================================================
    // ========================================================================
    public MBus (Context AppContext, byte[] KeyFileKey)
    {
        int i;

        MainAppContext = AppContext;

        IsValid = false;
        // The context and KeyFileKey go straight to MBusCrypto; all key methods below work on the
        // KeyArray and counters of this one object.
        MBC = new MBusCrypto(MainAppContext,KeyFileKey);
        MBT = new MBusText();
        AddrInterpretation = 0;

        // Placeholder receipt time, kept only until the first Interpret call replaces it with the
        // current clock.
        RecYear = 2010;
        RecMonth = 1;
        RecDay = 1;
        RecHour = 0;
        RecMinute = 0;
        RecSecond = 0;
        LField = 0;
        CField = 0;

        ManFieldLL = ""; ManFieldType = 0; AdrFieldLL = "";  VerFieldLL = 0;  DevFieldLL = 0;
        ManFieldTPL= ""; AdrFieldTPL = ""; VerFieldTPL = 0; DevFieldTPL = 0;

        ELLStartIndx = 0;   ELLType = 0;   ELLCC = 0;  ELLCC_RepAccess = 0;  ELLCC_Accessib = 0;
        ELLCC_Priority= 0;  ELLCC_HopCtr = 0;  ELLCC_Synchr = 0;  ELLCC_Delay = 0;  ELLCC_BiDi = 0;  ELLACC = 0;
        ELLSN = 0;  ELLSN_Enc = 0;   ELLSN_Time = 0;  ELLSN_Session = 0;  ELLSN_CRC = 0;
        ELLMan = "";  ELLAdr="";  ELLVer=0;  ELLDev=0;


        AFLStartIndx = 0;      AFLCI = 0;     AFLLen = 0;     AFLFCL = 0;    AFLFCL_FID = 0;      AFLFCL_KIP = 0;
        AFLFCL_MACP = 0;       AFLFCL_MCRP = 0;    AFLFCL_MLP = 0;    AFLFCL_MCLP = 0;    AFLFCL_MF = 0;     AFLMCL = 0;
        AFLMCL_AT = 0;         AFLMCL_KIMP = 0;    AFLMCL_MCMP = 0;    AFLMCL_MLMP = 0;    AFLKI = 0;         AFLKI_KID = 0;
        // AFLMAC and TPLIV are allocated once here; InterpretAFL and InterpretTPL refill them in
        // place on every frame instead of creating new arrays.
        AFLKI_KDFS = 0;        AFLKI_KVer = 0;     AFLMCR = 0;     AFLMAC = new byte [16];
        TPLIV = new byte[16];
        for ( i = 0; i < 16; i++ )    {  AFLMAC[i]=0; TPLIV[i]=0;  }
        AFLMACLen = 0;          AFLML = 0;

        TPLStartIndx = 0;             TPLAccIndx = 0;            TPLCI = 0;
        TPLAcc = 0;                   TPLStatus = 0;             TPLConfig = 0;
        TPLConfig_Mode = 0;           TPLConfig_EncBytes = 0;    TPLConfig_HopCtr = 0;
        TPLConfig_RepAccess = 0;      TPLConfig_ContentMessage=0;TPLConfig_ContentIndex = 0;
        TPLConfig_Synchr = 0;         TPLConfig_Accessib = 0;    TPLConfig_BiDi = 0;
        TPLConfig_CtrSize = 0;        TPLConfigExt = 0;          TPLConfigExt_KID = 0;
        TPLConfigExt_KDFS = 0;        TPLConfigExt_Ver = 0;      TPLConfigExt_PType = 0;
        TPLConfig_RealData = false;   TPLConfig_RealDataCiph = false;

        DRCount = 0;
        // 40 is the record capacity: InterpretDR stops at DRCount 40 and ExtractDIB and ExtractVIB
        // refuse rec >= 40, so all the DR arrays must keep this same length.
        DRVIB = new String[40];
        DRDIB = new String[40];
        DRVIFTxt = new String[40];
        DRVIFComma = new int[40];
        DRDIF_Dat = new int[40];
        DRDIF_Func = new int[40];
        DRDIF_Unit = new int[40];
        DRDIF_Tariff = new int[40];
        DRDIF_Storage = new int[40];
        DRVIF = new int[40];
        DRValueStr = new String[40];

        DRStartIndx = 0;     CIPDeciphCheckIndx=0;      CIPCTRBlockCtrIndx=0;
        CIPDeciphOK = false;

        // Lookup for one nibble; callers pass (b>>4)&0x0F and b&0x0F, so negative bytes still map
        // into 0..15 and print as uppercase hex.
        HexToAscii = new String[16];
        HexToAscii[0] = "0";   HexToAscii[1] = "1";   HexToAscii[2] = "2";   HexToAscii[3] = "3";
        HexToAscii[4] = "4";   HexToAscii[5] = "5";   HexToAscii[6] = "6";   HexToAscii[7] = "7";
        HexToAscii[8] = "8";   HexToAscii[9] = "9";   HexToAscii[10] = "A";  HexToAscii[11] = "B";
        HexToAscii[12] = "C";  HexToAscii[13] = "D";  HexToAscii[14] = "E";  HexToAscii[15] = "F";

        // 300 bytes is more than the largest copy Interpret makes, which is L+1 with L at most
        // 255, so 256 bytes.
        Frame = new  byte[300];
        FrameDeCiphered = new  byte[300];

    }
    // ========================================================================
    // ========================================================================
    // ========================================================================
    // ========================================================================
    public void Destroy ( )
    {

        // Only forwards to the crypto object's Destroy; the parser fields here need no cleanup.
        MBC.Destroy();


    }
    // ========================================================================
    // ========================================================================
    // ===========lib methods =================================================================
    public String GetVifText (int VIF)
    {
        // Looks up the name for a code in the 0..511 scheme ExtractVIB builds; codes outside that
        // range give an empty string instead of an index error.
        if ((VIF < 0) || (VIF >= 512))
            return "";
        return MBT.VIFText[VIF];
    }
    // ========================================================================
    // ========================================================================
    // ===========lib methods =================================================================
    public int GetVifComma (int VIF)
    {
        // Same range guard as GetVifText; the result is the number of decimal places the record
        // formatters use, or 0 for codes outside 0..511.
        if ((VIF < 0) || (VIF >= 512))
            return 0;
        return MBT.VIFMulti[VIF];
    }


    // ========================================================================
    // ========================================================================
    // ========================================================================
    // ========================================================================
    private void StringToByteArr (String InStr, byte[] OutArr, int MaxLen)
    {
        int i;
        int c;

        // Takes two characters per output byte, the first as high nibble and the next as low
        // nibble; characters other than 0-9, A-F and a-f count as 0, so "G1" gives 0x01.
        for ( i=0; i<InStr.length(); i ++ )  // convert to hex
        {
            c = InStr.charAt (i);
            if (c<0) c+=256;
            if ((c>='0') && (c<='9'))      c = c-'0';
            else if ((c>='A') && (c<='F')) c = c-'A'+10;
            else if ((c>='a') && (c<='f')) c = c-'a'+10;
            else                           c = 0;
            // Scales the high nibble, then advances i to the second character here, so that the
            // loop's own i++ moves on to the next pair.
            c *= 16;
            i ++ ;
            // An odd-length string gives a final byte with low nibble 0, so "1A2" yields 0x1A,
            // 0x20.
            if (i<InStr.length())
            {
                int c2 = InStr.charAt (i);
                if (c2<0) c2+=256;
                if ((c2>='0') && (c2<='9'))      c2 = c2-'0';
                else if ((c2>='A') && (c2<='F')) c2 = c2-'A'+10;
                else if ((c2>='a') && (c2<='f')) c2 = c2-'a'+10;
                else                             c2 = 0;
                c += c2;
            }

            // i now points at the second character of the pair, so i/2 is that pair's byte index:
            // i=1 gives 0, i=3 gives 1, and for "1A2" the lone last char leaves i at 3, again
            // index 1. Bytes past MaxLen are dropped, and OutArr bytes beyond the string keep what
            // they held.
            if (i/2 < MaxLen )  OutArr[i/2] = (byte) c;
        }
    }
    // ========================================================================
    // ========================================================================
    // ===========lib methods =================================================================
    public void CryptoKeysWrite (  )
    {
        // The add, modify and delete methods in this class change MBC.KeyArray and its counters
        // without calling this.
        MBC.MBusCryptoKeysWrite();
    }
    // ========================================================================
    // ========================================================================
    // ===========lib methods =================================================================
    public int CryptoKeysGetKeyCount (int KeyType )
    {
        // Reports the live count of stored keys for types 0 to 3, not the capacity; any other type
        // gives -1.
        switch (KeyType) {
            case 0:     return MBC.KeyGeneral128Len;
            case 1:     return MBC.KeyGeneral64Len;
            case 2:     return MBC.KeyManufactLen;
            case 3:     return MBC.KeySerialLen;
        }
        return -1;
    }
    // ========================================================================
    // ========================================================================
    // ===========lib methods =================================================================
    public String CryptoKeysGetKey (int KeyType , int KeyIndx )
    {
        String  OutStr = "";
        byte[]  Key = new byte[16];

        switch (KeyType)
        {
            // Type 0 slots start at KeyGeneral128Start and lie 32 bytes apart, with the key in the
            // first 16 bytes of a slot. The index is compared with the capacity Max, not the
            // count, so a slot beyond the stored keys can still be read.
            case 0:        if (KeyIndx >= MBC.KeyGeneral128Max )   { return ""; }
                           System.arraycopy (MBC.KeyArray , MBC.KeyGeneral128Start + KeyIndx * 32,
                                             Key, 0, 16);              break;
            // Type 1 keys occupy only the first 8 bytes of their 32-byte slot.
            case 1:        if (KeyIndx >= MBC.KeyGeneral64Max )    { return ""; }
                           System.arraycopy (MBC.KeyArray , MBC.KeyGeneral64Start + KeyIndx * 32,
                                             Key, 0, 8);               break;
            case 2:        if (KeyIndx >= MBC.KeyManufactMax )     { return ""; }
                           // Manufacturer and serial slots keep key1 in their first 16 bytes and a
                           // second part at offset 16, which CryptoKeysGetKey2 reads.
                           System.arraycopy (MBC.KeyArray , MBC.KeyManufactStart + KeyIndx * 32,
                                             Key, 0, 16);              break;
            case 3:        if (KeyIndx >= MBC.KeySerialMax )       { return ""; }
                           System.arraycopy (MBC.KeyArray , MBC.KeySerialStart + KeyIndx * 32,
                                             Key, 0, 16);              break;
        }
        // Each byte becomes two uppercase hex characters, high nibble first; masking after the
        // shift keeps negative bytes in range, so (byte)0xA5 gives "A5".
        OutStr += HexToAscii[(Key[0]>>4)&0x0F];  OutStr += HexToAscii[Key[0]&0x0F];
        OutStr += HexToAscii[(Key[1]>>4)&0x0F];  OutStr += HexToAscii[Key[1]&0x0F];
        OutStr += HexToAscii[(Key[2]>>4)&0x0F];  OutStr += HexToAscii[Key[2]&0x0F];
        OutStr += HexToAscii[(Key[3]>>4)&0x0F];  OutStr += HexToAscii[Key[3]&0x0F];
        OutStr += HexToAscii[(Key[4]>>4)&0x0F];  OutStr += HexToAscii[Key[4]&0x0F];
        OutStr += HexToAscii[(Key[5]>>4)&0x0F];  OutStr += HexToAscii[Key[5]&0x0F];
        OutStr += HexToAscii[(Key[6]>>4)&0x0F];  OutStr += HexToAscii[Key[6]&0x0F];
        OutStr += HexToAscii[(Key[7]>>4)&0x0F];  OutStr += HexToAscii[Key[7]&0x0F];
        // Type 1 stops after 8 bytes, giving 16 hex characters; the other types give 32.
        if ( KeyType != 1 )
        {
            OutStr += HexToAscii[(Key[8]>>4)&0x0F];  OutStr += HexToAscii[Key[8]&0x0F];
            OutStr += HexToAscii[(Key[9]>>4)&0x0F];  OutStr += HexToAscii[Key[9]&0x0F];
            OutStr += HexToAscii[(Key[10]>>4)&0x0F];  OutStr += HexToAscii[Key[10]&0x0F];
            OutStr += HexToAscii[(Key[11]>>4)&0x0F];  OutStr += HexToAscii[Key[11]&0x0F];
            OutStr += HexToAscii[(Key[12]>>4)&0x0F];  OutStr += HexToAscii[Key[12]&0x0F];
            OutStr += HexToAscii[(Key[13]>>4)&0x0F];  OutStr += HexToAscii[Key[13]&0x0F];
            OutStr += HexToAscii[(Key[14]>>4)&0x0F];  OutStr += HexToAscii[Key[14]&0x0F];
            OutStr += HexToAscii[(Key[15]>>4)&0x0F];  OutStr += HexToAscii[Key[15]&0x0F];
        }
        return OutStr;
    }
    // ========================================================================
    // ========================================================================
    // ===========lib methods =================================================================
    public String CryptoKeysGetKey2 (int KeyType , int KeyIndx )
    {
        String  OutStr = "";
        byte[]  Key = new byte[16]; // key2 is stored behind key1 (offset 16) in the key array

        switch (KeyType)
        {
            case 0:
            // Only manufacturer slots (type 2) and serial slots (type 3) carry a second part;
            // types 0 and 1 report none.
            case 1:       return "";

            case 2:        if (KeyIndx >= MBC.KeyManufactMax )     { return ""; }
                           // Copies the 3 bytes at slot offset 16 and turns each byte into one
                           // character, so the result is always 3 characters long.
                           System.arraycopy (MBC.KeyArray , MBC.KeyManufactStart + KeyIndx * 32 + 16,
                                             Key, 0, 3);
                           OutStr = "";
                           OutStr += (char)Key[0];
                           OutStr += (char)Key[1];
                           OutStr += (char)Key[2];                   break;
            case 3:        if (KeyIndx >= MBC.KeySerialMax )       { return ""; }
                           // Serial slots keep 8 bytes at offset 16, returned as an 8-character
                           // string in stored order.
                           System.arraycopy (MBC.KeyArray , MBC.KeySerialStart + KeyIndx * 32 + 16,
                                             Key, 0, 8);
                           OutStr = "";
                           OutStr += (char)Key[0];
                           OutStr += (char)Key[1];
                           OutStr += (char)Key[2];
                           OutStr += (char)Key[3];
                           OutStr += (char)Key[4];
                           OutStr += (char)Key[5];
                           OutStr += (char)Key[6];
                           OutStr += (char)Key[7];                   break;
        }
        // Any type other than 0 to 3 falls through with the initial empty string.
        return OutStr;
    }
    // ========================================================================
    // ========================================================================
    // ===========lib methods =================================================================
    public boolean CryptoKeysDelete (int KeyType , int KeyIndx )
    {

        switch (KeyType)
        {
            // The index must name a stored key, 0 <= KeyIndx < Len. Every later 32-byte slot, key
            // and second part together, moves one slot down, then the count drops. With Len 3,
            // deleting 0 copies slot 1 to 0 and slot 2 to 1, and Len becomes 2; the old last
            // slot's bytes stay in KeyArray beyond the count.
            case 0:        if ( (KeyIndx < 0)  ||  (KeyIndx >= MBC.KeyGeneral128Len) )  { return false; }
                           for ( int i=KeyIndx; i < MBC.KeyGeneral128Len-1; i++ )
                               System.arraycopy ( MBC.KeyArray, MBC.KeyGeneral128Start + i * 32 + 32,
                                               MBC.KeyArray, MBC.KeyGeneral128Start + i * 32,
                                               32 );
                           if (MBC.KeyGeneral128Len > 0)  MBC.KeyGeneral128Len -- ;
                           return true;

            // Same shift for 8-byte keys; whole 32-byte slots are moved, so slot alignment is
            // kept.
            case 1:        if ( (KeyIndx < 0)  ||  (KeyIndx >= MBC.KeyGeneral64Len) )  { return false; }
                           for ( int i=KeyIndx; i < MBC.KeyGeneral64Len-1; i++ )
                               System.arraycopy ( MBC.KeyArray, MBC.KeyGeneral64Start + i * 32 + 32,
                                               MBC.KeyArray, MBC.KeyGeneral64Start + i * 32,
                                               32 );
                           if (MBC.KeyGeneral64Len > 0)  MBC.KeyGeneral64Len -- ;
                           return true;

            // Deleting a manufacturer key also removes its 3-byte second part, since that part
            // lives in the same slot.
            case 2:        if ( (KeyIndx < 0)  ||  (KeyIndx >= MBC.KeyManufactLen) )  { return false; }
                           for ( int i=KeyIndx; i < MBC.KeyManufactLen-1; i++ )
                               System.arraycopy ( MBC.KeyArray, MBC.KeyManufactStart + i * 32 + 32,
                                               MBC.KeyArray, MBC.KeyManufactStart + i * 32,
                                               32 );
                           if (MBC.KeyManufactLen > 0)  MBC.KeyManufactLen -- ;
                           return true;

            // Serial slots move together with their 8-byte second part, as for manufacturer slots.
            case 3:        if ( (KeyIndx < 0)  ||  (KeyIndx >= MBC.KeySerialLen) )  { return false; }
                           for ( int i=KeyIndx; i < MBC.KeySerialLen-1; i++ )
                               System.arraycopy ( MBC.KeyArray, MBC.KeySerialStart + i * 32 + 32,
                                               MBC.KeyArray, MBC.KeySerialStart + i * 32,
                                               32 );
                           if (MBC.KeySerialLen > 0)  MBC.KeySerialLen -- ;
                           return true;
        }
        // Unknown key types change nothing and report false.
        return false;
    }
    // ========================================================================
    // ========================================================================
    // ===========lib methods =================================================================
    public boolean CryptoKeysAddOrModify  (int KeyType , int KeyIndx , String KeyStr ,  String Key2Str )
    {
        int ArrIndx;
        byte[]  Key = new byte[16];

        switch (KeyType)
        {
            // A negative KeyIndx appends at slot Len if Len is below Max; a non-negative one must
            // name an existing slot (< Len), which is overwritten. The count grows only on append,
            // after the bytes are written, so a refused call leaves the table as it was.
            case 0:    if ( KeyIndx < 0 )  {  if (MBC.KeyGeneral128Len >= MBC.KeyGeneral128Max)   return false;
                                              ArrIndx = MBC.KeyGeneral128Start + MBC.KeyGeneral128Len * 32;  }
                       else                {  if (KeyIndx >= MBC.KeyGeneral128Len)  return false;
                                              ArrIndx = MBC.KeyGeneral128Start + KeyIndx * 32;      }
                       // Key starts zeroed, so a KeyStr shorter than 32 hex characters leaves the
                       // tail of the stored key as zero bytes.
                       StringToByteArr (KeyStr, Key, 16);
                       System.arraycopy (Key, 0, MBC.KeyArray, ArrIndx, 16);
                       if ( KeyIndx < 0 )  MBC.KeyGeneral128Len++;
                       return true;

            case 1:    if ( KeyIndx < 0 )  {  if (MBC.KeyGeneral64Len >= MBC.KeyGeneral64Max)   return false;
                                              ArrIndx = MBC.KeyGeneral64Start + MBC.KeyGeneral64Len * 32; } // only 8 Bytes of key used
                       else                {  if (KeyIndx >= MBC.KeyGeneral64Len)  return false;
                                              ArrIndx = MBC.KeyGeneral64Start + KeyIndx * 32;      }
                       // Only 8 bytes are parsed and written; the other 24 bytes of the slot keep
                       // their old content.
                       StringToByteArr (KeyStr, Key, 8);
                       System.arraycopy (Key, 0, MBC.KeyArray, ArrIndx, 8);
                       if ( KeyIndx < 0 )  MBC.KeyGeneral64Len++;
                       return true;

            case 2:    if ( KeyIndx < 0 )  {  if (MBC.KeyManufactLen >= MBC.KeyManufactMax)   return false;
                                              ArrIndx = MBC.KeyManufactStart + MBC.KeyManufactLen * 32; }
                       else                {  if (KeyIndx >= MBC.KeyManufactLen)  return false;
                                              ArrIndx = MBC.KeyManufactStart + KeyIndx * 32;      }
                       StringToByteArr (KeyStr, Key, 16);
                       System.arraycopy (Key, 0, MBC.KeyArray, ArrIndx, 16);   // key1
                       // Key2Str needs at least 3 characters, otherwise charAt throws
                       // StringIndexOutOfBoundsException after key1 has already been written and
                       // before the count is raised. Each character is narrowed to its low byte by
                       // the cast.
                       Key[0] = (byte)Key2Str.charAt(0);
                       Key[1] = (byte)Key2Str.charAt(1);
                       Key[2] = (byte)Key2Str.charAt(2);
                       System.arraycopy (Key, 0, MBC.KeyArray, ArrIndx + 16, 3); // key2
                       if ( KeyIndx < 0 )  MBC.KeyManufactLen++;
                       return true;

            case 3:    if (KeyIndx < 0)    {  if (MBC.KeySerialLen >= MBC.KeySerialMax)   return false;
                                              ArrIndx = MBC.KeySerialStart + MBC.KeySerialLen * 32;   }
                       else                {  if (KeyIndx >= MBC.KeySerialLen)  return false;
                                              ArrIndx = MBC.KeySerialStart + KeyIndx * 32;      }
                       StringToByteArr (KeyStr, Key, 16);
                       System.arraycopy (Key, 0, MBC.KeyArray, ArrIndx, 16);   // key1
                       // Serial slots need at least 8 characters in Key2Str, stored one byte per
                       // character at offset 16; Key is reused, so only its first 8 bytes are
                       // overwritten.
                       Key[0] = (byte)Key2Str.charAt(0);
                       Key[1] = (byte)Key2Str.charAt(1);
                       Key[2] = (byte)Key2Str.charAt(2);
                       Key[3] = (byte)Key2Str.charAt(3);
                       Key[4] = (byte)Key2Str.charAt(4);
                       Key[5] = (byte)Key2Str.charAt(5);
                       Key[6] = (byte)Key2Str.charAt(6);
                       Key[7] = (byte)Key2Str.charAt(7);
                       System.arraycopy (Key, 0, MBC.KeyArray, ArrIndx + 16, 8);
                       if (KeyIndx < 0)  MBC.KeySerialLen++;
                       return true;
        }
        // Unknown key types write nothing and report false.
        return false;
    }
    // ========================================================================
    // ========================================================================
    // ===========lib methods =================================================================
    public boolean  Interpret (  byte[] FrameBuf , int PayloadStart , int PayloadLen , boolean DeCiphOFF)
    {
        int  i;

        // IsValid stays false on both early returns and on an index error; only the normal end of
        // the method sets it true.
        IsValid = false;
        // A payload under 8 bytes is refused before any field is reset, so the fields from the
        // previous frame stay as they were.
        if (PayloadLen < 8 )  return false;
        // L counts the bytes after itself, so the frame needs L+1 bytes, and L > PayloadLen-1
        // means it is cut short; with PayloadLen 20, L may be at most 19.
        if ( MBConvertByteToInt(FrameBuf,PayloadStart) > (PayloadLen-1) )     return IsValid;
        // Clears all 40 record slots so values from the previous frame can't show up in slots this
        // frame doesn't fill; the header-message cases in InterpretDR append to DRVIB[0] with +=
        // and depend on this.
        DRCount = 0;
        for ( i = 0; i < 40; i++ )
        {
            DRVIB[i]     = "";
            DRDIB[i]     = "";
            DRVIFTxt[i]  = "";
            DRVIFComma[i]= 0;
            DRDIF_Dat[i]  = 0;
            DRDIF_Func[i]  = 0;
            DRDIF_Unit[i]  = 0;
            DRDIF_Tariff[i]  = 0;
            DRDIF_Storage[i]  = 0;
            DRVIF[i]     = 0;
            DRValueStr[i]= "";
        }

        // evaluate Date & Time
        Calend = Calendar.getInstance();
        RecSecond = Calend.get(Calendar.SECOND);
        RecMinute = Calend.get(Calendar.MINUTE);
        RecHour   = Calend.get(Calendar.HOUR_OF_DAY);
        RecDay  = Calend.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, hence the +1.
        RecMonth  = Calend.get(Calendar.MONTH) + 1;
        RecYear  = Calend.get(Calendar.YEAR);

        // L and C are the first two payload bytes; every later position is derived from
        // PayloadStart.
        LField = MBConvertByteToInt(FrameBuf,PayloadStart+0);   // Length
        CField = MBConvertByteToInt(FrameBuf,PayloadStart+1);   // Control Field



        // All indices the sub-interpreters compute come from frame bytes, so a malformed frame can
        // point past FrameBuf; the catch below turns that into an invalid result rather than
        // letting the exception reach the caller.
        try
        {
        // ELL sets ELLType and ELLStartIndx, which AFL and TPL use to find their start; AFL sets
        // AFLLen, which TPL uses to skip over it; TPL sets TPLCI and TPLConfig_RealData, read by
        // ManufactType inside InterpretLL, and clears ManFieldTPL, which InterpretLL then fills if
        // no long header did.
        InterpretELL (FrameBuf, PayloadStart, PayloadLen);
        InterpretAFL (FrameBuf, PayloadStart, PayloadLen);
        InterpretTPL (FrameBuf, PayloadStart, PayloadLen);

        // It may also change CIPCTRBlockCtrIndx for some frames, so it has to run before the
        // decipher call below.
        InterpretLL (FrameBuf, PayloadStart, PayloadLen);

        // Copies the whole frame, L+1 bytes, to index 0 of both buffers; from here on, a position
        // in Frame is an absolute FrameBuf index minus PayloadStart.
        i = MBConvertByteToInt(FrameBuf,PayloadStart) + 1;
        System.arraycopy (FrameBuf, PayloadStart, Frame, 0, i);
        System.arraycopy (FrameBuf, PayloadStart, FrameDeCiphered, 0, i);


        // Deciphering runs only when InterpretTPL left it pending (CIPDeciphOK false), the caller
        // has not switched it off, and a check index inside the frame was set. Unknown TPL CI
        // values leave that index at 0, so such frames are neither deciphered nor parsed into
        // records.
        if ( (CIPDeciphOK == false) && (DeCiphOFF == false) && (CIPDeciphCheckIndx > PayloadStart) )
        {
            // ELL types 2 and 4 carry a session number in the ELL and take the branch further
            // below; all other frames choose a mode from the TPL settings.
            if ( (ELLType != 2) && (ELLType != 4) )
            {

                // The first matching branch picks the MBusCryptoDecipher mode: 3 for real-data
                // frames with the cipher bit, 4 for header CIs, then 2 for TPL mode 7 and 0 for
                // the rest. Each call gets the check index relative to Frame, the byte count from
                // InterpretTPL, both buffers and the TPL identity, with TPLIV handed over first
                // through MBC.IV.
                if (TPLConfig_RealData && TPLConfig_RealDataCiph)  {
                    MBC.IV = TPLIV;
                    CIPDeciphOK = MBC.MBusCryptoDecipher (3, Frame, CIPDeciphCheckIndx - PayloadStart,TPLConfig_EncBytes,FrameDeCiphered, AdrFieldTPL, ManFieldTPL);
                }
                else if (  (TPLCI >= 0xA0)     &&     (TPLCI <= 0xB7)  ) {    // header msg types
                    MBC.IV = TPLIV;
                    CIPDeciphOK = MBC.MBusCryptoDecipher (4, Frame, CIPDeciphCheckIndx - PayloadStart,TPLConfig_EncBytes,FrameDeCiphered, AdrFieldTPL, ManFieldTPL);
                }
                else {
                    MBC.IV = TPLIV;
                    if (TPLConfig_Mode != 7)         CIPDeciphOK = MBC.MBusCryptoDecipher (0, Frame, CIPDeciphCheckIndx - PayloadStart, TPLConfig_EncBytes,
                                                                                            FrameDeCiphered, AdrFieldTPL, ManFieldTPL);
                    else {
                        // Mode 2 also needs the AFL message counter and an AFL position;
                        // AFLStartIndx is an absolute FrameBuf index, and 5 is subtracted before
                        // it is handed over.
                        MBC.AFLMCR = AFLMCR;
                        MBC.AFLStartIndx = AFLStartIndx-5;
                        CIPDeciphOK = MBC.MBusCryptoDecipher (2, Frame, CIPDeciphCheckIndx - PayloadStart, TPLConfig_EncBytes,
                                                              FrameDeCiphered, AdrFieldTPL, ManFieldTPL);
                    }
                }
            }
            else
            {
                if (ELLSN_Enc == 0x00)   CIPDeciphOK = true;   // encryption not enabled
                else
                {
                    MBC.IV = TPLIV;
                    // The block counter index comes from InterpretTPL and may have been lowered by
                    // InterpretLL for some manufacturer and version pairs.
                    MBC.CTRBCndx = CIPCTRBlockCtrIndx;
                    CIPDeciphOK = MBC.MBusCryptoDecipher (1, Frame, CIPDeciphCheckIndx - PayloadStart,TPLConfig_EncBytes,FrameDeCiphered, AdrFieldTPL, ManFieldTPL);
                }
                // For ELL types 2 and 4 the check index points at the ELL CRC bytes, so check+2 is
                // where the TPL CI sits; the plaintext there must be 0x78, the CI InterpretTPL
                // treats as a record stream without TPL header. The test applies even when
                // encryption is off.
                if ( FrameDeCiphered[CIPDeciphCheckIndx-PayloadStart+2] != 0x78 )  CIPDeciphOK = false;
            }
        }
        // Records are parsed from FrameDeCiphered even for unencrypted frames, since it holds a
        // plain copy; the third argument lets InterpretDR turn DRStartIndx into an offset in that
        // buffer.
        if ( CIPDeciphOK )   InterpretDR (FrameDeCiphered, 0, PayloadStart);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            DRCount = 0;            // frame fields point outside the received data
            CIPDeciphOK = false;
            return IsValid;
        }


        // Reached whenever no index error occurred, even if deciphering failed or was switched
        // off, so callers need CIPDeciphOK to know whether the record arrays were filled.
        IsValid = true;
        return true;
    }
    // ========================================================================
    // ========================================================================
    // === helper methods =================================================================
    private int    MBConvertByteToInt (byte[] MBStruct, int Start )
    {
        // Returns the byte as unsigned 0..255; the multi-byte readers below build little-endian
        // values the same way.
        if (MBStruct[Start]<0)  return MBStruct[Start] + 256;
        return MBStruct[Start];
    }
    // ========================================================================
    // ========================================================================
    // === helper methods =================================================================
    private int    MBConvertByte2ToInt (byte[] MBStruct, int Start )
    {
        int wert;

        // Little-endian: bytes 0x34, 0x12 give 0x1234 = 4660, always in 0..65535.
        if (MBStruct[Start]<0)   wert = (int)MBStruct[Start] + 256;
        else                     wert = (int)MBStruct[Start];
        if (MBStruct[Start+1]<0) return ( wert + ((int)MBStruct[Start+1] + 256) * 256);
        return  ( wert + (int)MBStruct[Start+1] * 256 );
    }
    // ========================================================================
    // ========================================================================
    // === helper methods =================================================================
    private int    MBConvertByte3ToInt (byte[] MBStruct, int Start )
    {
        int wert;

        // Three little-endian bytes, always in 0..16777215, so the int can't overflow.
        if (MBStruct[Start]<0)   wert = (int)MBStruct[Start] + 256;
        else                     wert = (int)MBStruct[Start];
        if (MBStruct[Start+1]<0) wert = ( wert + (((int)MBStruct[Start+1]) + 256) * 256 );
        else                     wert = ( wert + ((int)MBStruct[Start+1]) * 256 );
        if (MBStruct[Start+2]<0) return ( wert + (((int)MBStruct[Start+2]) + 256) * 65536 );
        return  ( wert + ((int)MBStruct[Start+2]) * 65536 );
    }
    // ========================================================================
    // ========================================================================
    // === helper methods =================================================================
    private int    MBConvertByte4ToInt (byte[] MBStruct, int Start )
    {
        int wert;

        if (MBStruct[Start]<0)   wert = (int)MBStruct[Start] + 256;
        else                     wert = (int)MBStruct[Start];
        if (MBStruct[Start+1]<0) wert = ( wert + (((int)MBStruct[Start+1]) + 256) * 256 );
        else                     wert = ( wert + ((int)MBStruct[Start+1]) * 256 );
        if (MBStruct[Start+2]<0) wert = ( wert + (((int)MBStruct[Start+2]) + 256) * 65536 );
        else                     wert = ( wert + ((int)MBStruct[Start+2]) * 65536 );
        // The top byte times 16777216 can exceed the int range, so a top byte of 0x80..0xFF wraps
        // the result negative: bytes 00 00 00 FF give -16777216. ConvertIntBArrToStr then prints a
        // minus sign, which amounts to a signed 32-bit reading.
        if (MBStruct[Start+3]<0) return ( wert + (((int)MBStruct[Start+3]) + 256) * 16777216 );
        return  ( wert + ((int)MBStruct[Start+3]) * 16777216 );
    }
    // ========================================================================
    // ========================================================================
    // === helper methods =================================================================
    private long    MBConvertByte6ToLong (byte[] MBStruct, int Start )
    {
        long wert;

        // Six bytes fit easily in a long, so the result is always between 0 and 2^48-1.
        if (MBStruct[Start]<0)   wert = (long)MBStruct[Start] + 256L;
        else                     wert = (long)MBStruct[Start];
        if (MBStruct[Start+1]<0) wert = ( wert + (((long)MBStruct[Start+1]) + 256L) * 256L );
        else                     wert = ( wert + ((long)MBStruct[Start+1]) * 256L );
        if (MBStruct[Start+2]<0) wert = ( wert + (((long)MBStruct[Start+2]) + 256L) * 65536L );
        else                     wert = ( wert + ((long)MBStruct[Start+2]) * 65536L );
        if (MBStruct[Start+3]<0) wert = ( wert + (((long)MBStruct[Start+3]) + 256L) * 16777216L );
        else                     wert = ( wert + ((long)MBStruct[Start+3]) * 16777216L );
        if (MBStruct[Start+4]<0) wert = ( wert + (((long)MBStruct[Start+4]) + 256L) * 4294967296L );
        else                     wert = ( wert + ((long)MBStruct[Start+4]) * 4294967296L );
        if (MBStruct[Start+5]<0) return ( wert + (((long)MBStruct[Start+5]) + 256L) * 1099511627776L );
        return  ( wert + ((long)MBStruct[Start+5]) * 1099511627776L );
    }
    // ========================================================================
    // ========================================================================
    // === helper methods =================================================================
    private long    MBConvertByte8ToLong (byte[] MBStruct, int Start )
    {
        long wert;

        if (MBStruct[Start]<0)   wert = (long)MBStruct[Start] + 256L;
        else                     wert = (long)MBStruct[Start];
        if (MBStruct[Start+1]<0) wert = ( wert + (((long)MBStruct[Start+1]) + 256L) * 256L );
        else                     wert = ( wert + ((long)MBStruct[Start+1]) * 256L );
        if (MBStruct[Start+2]<0) wert = ( wert + (((long)MBStruct[Start+2]) + 256L) * 65536L );
        else                     wert = ( wert + ((long)MBStruct[Start+2]) * 65536L );
        if (MBStruct[Start+3]<0) wert = ( wert + (((long)MBStruct[Start+3]) + 256L) * 16777216L );
        else                     wert = ( wert + ((long)MBStruct[Start+3]) * 16777216L );
        if (MBStruct[Start+4]<0) wert = ( wert + (((long)MBStruct[Start+4]) + 256L) * 4294967296L );
        else                     wert = ( wert + ((long)MBStruct[Start+4]) * 4294967296L );
        if (MBStruct[Start+5]<0) wert = ( wert + (((long)MBStruct[Start+5]) + 256L) * 1099511627776L );
        else                     wert = ( wert + ((long)MBStruct[Start+5]) * 1099511627776L );
        if (MBStruct[Start+6]<0) wert = ( wert + (((long)MBStruct[Start+6]) + 256L) * 281474976710656L );
        else                     wert = ( wert + ((long)MBStruct[Start+6]) * 281474976710656L );
        // The top byte's weight is 2^56, so a top byte of 0x80 or more pushes the sum past
        // Long.MAX_VALUE and the result wraps negative.
        if (MBStruct[Start+7]<0) return ( wert + (((long)MBStruct[Start+7]) + 256L) * 72057594037927936L );
        return  ( wert + ((long)MBStruct[Start+7]) * 72057594037927936L );
    }
    // ========================================================================
    // ========================================================================
    // === work methods =================================================================
    private int   ManufactType (String ManufFld)
    {

        // Returns the selector for InterpretLL's address switch. MPR gives 2 in every case; the
        // other codes count only under a header CI (0xA0..0xB7) or in real-data mode, and can
        // differ between the two, as SAP gives 1 in one and 5 in the other. Anything else gives 0,
        // so this must run after InterpretTPL.
        if (ManufFld.equals("MPR")) return 2;
        if ( (TPLCI >= 0xA0 )  &&  (TPLCI <= 0xB7)  ) // header msg types
        {
            if (ManufFld.equals("SAP")) return 1;   // Specific Type SPDE
            if (ManufFld.equals("CBB")) return 1;
            if (ManufFld.equals("SPL")) return 1;
            if (ManufFld.equals("MON")) return 1;
            if (ManufFld.equals("CRT")) return 1;
            if (ManufFld.equals("DME")) return 5;   // DME = Diehl only !
            if (ManufFld.equals("DMG")) return 5;   // Diehl
            if (ManufFld.equals("HYD")) return 5;
            if (ManufFld.equals("EDF")) return 3;
            if (ManufFld.equals("TCH")) return 4;   // Techem

        }
        else if ( TPLConfig_RealData  )
        {
            if (ManufFld.equals("HYD")) return 5;
            if (ManufFld.equals("SAP")) return 5;
            if (ManufFld.equals("DMG")) return 5;   // Diehl
            if (ManufFld.equals("DME")) return 5;   // DME = Diehl only !
            if (ManufFld.equals("MDE")) return 5;
            if (ManufFld.equals("SPL")) return 5;
            if (ManufFld.equals("HYG")) return 5;

        }
        return 0;
    }
    // ====================================================================
    // ====================================================================

    private void   InterpretLLAddr_OMS (byte[] frame, int start)
    {
        int     wert;
        char[] OMSAdr = {'x','x','x','x','x','x','x','x'};

        // The four address bytes are read little-endian and printed high nibble first, each nibble
        // added to '0', so BCD bytes 78 56 34 12 give "12345678".
        wert = MBConvertByte4ToInt(frame,start);
        OMSAdr[0] = (char)( 48 + ( (wert>>28) & 0x0F ) );
        OMSAdr[1] = (char)( 48 + ( (wert>>24) & 0x0F ) );
        OMSAdr[2] = (char)( 48 + ( (wert>>20) & 0x0F ) );
        OMSAdr[3] = (char)( 48 + ( (wert>>16) & 0x0F ) );
        OMSAdr[4] = (char)( 48 + ( (wert>>12) & 0x0F ) );
        OMSAdr[5] = (char)( 48 + ( (wert>>8)  & 0x0F ) );
        OMSAdr[6] = (char)( 48 + ( (wert>>4)  & 0x0F ) );
        OMSAdr[7] = (char)( 48 + ( wert&0x0F ) );
        AdrFieldLL = String.valueOf(OMSAdr);
        // Version and device follow the four address bytes in this layout.
        VerFieldLL = MBConvertByteToInt(frame,start+4);    // version
        DevFieldLL = MBConvertByteToInt(frame,start+5);    // Device
    }
    // ====================================================================
    // ====================================================================

    private void   InterpretLLAddr_RealData (byte[] frame, int start)
    {
        int     wert;
        char[] OMSAdr = {'x','x','x','x','x','x','x','x'};

        // This layout puts version and device first and the four-byte address after them, the
        // reverse of the default layout.
        VerFieldLL = MBConvertByteToInt(frame,start);    // version
        DevFieldLL = MBConvertByteToInt(frame,start+1);    // Device
        wert = MBConvertByte4ToInt(frame,start+2);
        OMSAdr[0] = (char)( 48 + ( (wert>>28) & 0x0F ) );
        OMSAdr[1] = (char)( 48 + ( (wert>>24) & 0x0F ) );
        OMSAdr[2] = (char)( 48 + ( (wert>>20) & 0x0F ) );
        OMSAdr[3] = (char)( 48 + ( (wert>>16) & 0x0F ) );
        OMSAdr[4] = (char)( 48 + ( (wert>>12) & 0x0F ) );
        OMSAdr[5] = (char)( 48 + ( (wert>>8)  & 0x0F ) );
        OMSAdr[6] = (char)( 48 + ( (wert>>4)  & 0x0F ) );
        OMSAdr[7] = (char)( 48 + ( wert&0x0F ) );
        AdrFieldLL = String.valueOf(OMSAdr);
    }
    // ====================================================================
    // ====================================================================

    private void   InterpretLLAddr_TCH (byte[] frame, int start)
    {
        VerFieldLL = 0xFF;    // set dummy
        DevFieldLL = 0xFF;
        AdrFieldLL = "";
        // Prints all six bytes as hex from the last one back to the first, so bytes 01 02 03 04 05
        // 06 give "060504030201".
        AdrFieldLL += HexToAscii[(frame[start+5]>>4)&0x0F];
        AdrFieldLL += HexToAscii[frame[start+5]&0x0F];
        AdrFieldLL += HexToAscii[(frame[start+4]>>4)&0x0F];
        AdrFieldLL += HexToAscii[frame[start+4]&0x0F];
        AdrFieldLL += HexToAscii[(frame[start+3]>>4)&0x0F];
        AdrFieldLL += HexToAscii[frame[start+3]&0x0F];
        AdrFieldLL += HexToAscii[(frame[start+2]>>4)&0x0F];
        AdrFieldLL += HexToAscii[frame[start+2]&0x0F];
        AdrFieldLL += HexToAscii[(frame[start+1]>>4)&0x0F];
        AdrFieldLL += HexToAscii[frame[start+1]&0x0F];
        AdrFieldLL += HexToAscii[(frame[start+0]>>4)&0x0F];
        AdrFieldLL += HexToAscii[frame[start+0]&0x0F];
    }
    // ====================================================================
    // ====================================================================

    private void   InterpretLLAddr_EDF (byte[] frame, int start)
    {
        VerFieldLL = 0xFF;    // set dummy
        // The six bytes are one little-endian unsigned number printed in decimal; DevFieldLL keeps
        // the 0 InterpretLL set before this call.
        AdrFieldLL = String.valueOf(MBConvertByte6ToLong (frame,start));
    }
    // ====================================================================
    // ====================================================================

    private void   InterpretLLAddr_MPR (byte[] frame, int start)
    {
        VerFieldLL = 0xFF;    // set dummy
        DevFieldLL = 0xFF;
        AdrFieldLL = "";
        // Same six bytes as the TCH layout but in stored order, so 01 02 03 04 05 06 give
        // "010203040506".
        AdrFieldLL += HexToAscii[(frame[start+0]>>4)&0x0F];
        AdrFieldLL += HexToAscii[frame[start+0]&0x0F];
        AdrFieldLL += HexToAscii[(frame[start+1]>>4)&0x0F];
        AdrFieldLL += HexToAscii[frame[start+1]&0x0F];
        AdrFieldLL += HexToAscii[(frame[start+2]>>4)&0x0F];
        AdrFieldLL += HexToAscii[frame[start+2]&0x0F];
        AdrFieldLL += HexToAscii[(frame[start+3]>>4)&0x0F];
        AdrFieldLL += HexToAscii[frame[start+3]&0x0F];
        AdrFieldLL += HexToAscii[(frame[start+4]>>4)&0x0F];
        AdrFieldLL += HexToAscii[frame[start+4]&0x0F];
        AdrFieldLL += HexToAscii[(frame[start+5]>>4)&0x0F];
        AdrFieldLL += HexToAscii[frame[start+5]&0x0F];
    }
    // ====================================================================
    // ====================================================================

    private void   InterpretLLAddr_SPDE (byte[] frame, int start)
    {
        int     r;
        String  DSerialNr8;

        VerFieldLL = 0xFF;    // set dummy
        DevFieldLL = 0xFF;

        // The low 28 bits of the four-byte value form the numeric part, zero-padded and cut to
        // exactly 8 digits, so 123456 becomes "00123456".
        r = MBConvertByte4ToInt (frame, start) & 0x0fffffff;
        DSerialNr8 = "00000000" + String.valueOf(r);  // prepend ZEROs
        DSerialNr8 = DSerialNr8.substring(DSerialNr8.length() - 8);   // only use last 8 elements

        // Bytes 3 to 5 as a 24-bit value, shifted right by 5, leave 19 bits holding three 5-bit
        // letter codes at bits 10-14, 5-9 and 0-4, each +64 so 1 is 'A'. Byte 3 is shared with the
        // numeric value above, whose top 4 bits the mask dropped.
        r = (MBConvertByte3ToInt (frame, start+3) >> 5) ;

        if (r != 0)
        {
            AdrFieldLL ="";
            // When only the top letter code is set, that letter goes between digits 2-6 and digit
            // 7: "00123456" with r = 1<<10 gives "12345" + "A" + "6" = "12345A6".
            if ( (r & 0x3FF) == 0 )    // check for exception
            {
                AdrFieldLL += DSerialNr8.substring(2,7);      // only use elements 2..6 as number
                AdrFieldLL += String.valueOf((char)(((r>>10)&0x1F) + 64));  // A..Z
                AdrFieldLL += DSerialNr8.substring(7,8);      // last element
            }
            else {
                // Otherwise the result is letter, digits 0-1, two letters, digits 2-7, eleven
                // characters before zero stripping.
                AdrFieldLL += String.valueOf((char)(((r>>10)&0x1F) + 64));  // place A..Z as first char
                AdrFieldLL += DSerialNr8.substring(0,2);      // only use elements 0..1 as number
                AdrFieldLL += String.valueOf((char)(((r>>5)&0x1F) + 64));   // place A..Z as second char
                AdrFieldLL += String.valueOf((char)((r&0x1F) + 64));        // place A..Z as third char
                AdrFieldLL += DSerialNr8.substring(2,8);      // only use elements 2..7 as number
            }
        }
        else    AdrFieldLL = DSerialNr8;      // no conversion needed

        // strip leading zeros, keep at least one char
        r = 0;
        while (r < AdrFieldLL.length()  && AdrFieldLL.charAt(r)=='0')  r++;
        // An all-zero string keeps its last '0' instead of becoming empty, so "00000000" becomes
        // "0".
        if (r == AdrFieldLL.length() )  r--;
        if (r > 0)        AdrFieldLL = AdrFieldLL.substring(r);

    }
    // ====================================================================
    // ========================================================================
    // === work methods =================================================================
    private void   InterpretLL (byte[] frame, int start, int size)
    {
        int     r;
        char[] Man = {'x','x','x'};

        // Resets the link-layer identity so a frame whose address decoder fills only some fields
        // can't keep values from the previous frame.
        ManFieldLL = "";  AdrFieldLL = "";   VerFieldLL = 0;   DevFieldLL = 0;

        // The manufacturer is two little-endian bytes holding three 5-bit letter codes, each +64;
        // bytes 0x43, 0x04 give 0x0443, whose fields 1, 2 and 3 spell "ABC".
        r = MBConvertByte2ToInt (frame,start+2);  // Manufacturer
        Man[2] = (char)( 64 + ( r & 0x1F ) );  r = r >> 5;
        Man[1] = (char)( 64 + ( r & 0x1F ) );  r = r >> 5;
        Man[0] = (char)( 64 + ( r & 0x1F ) );
        ManFieldLL = String.valueOf(Man);

        // 0x0F is the value InterpretTPL sets for ELL types 2 and 4, so this test only affects
        // those frames; the version byte sits at start+8.
        if ( (CIPCTRBlockCtrIndx == 0x0F) && (ManFieldLL.equals("KAM")) )     // KAM frames with these versions use another CTR block counter index
        {
            r = MBConvertByteToInt (frame,start+8);   // version field
            if ( (r == 0x17) || (r == 0x0D) || (r == 0x1E) ) CIPCTRBlockCtrIndx = 0x0E;
        }


        // Reads TPLCI and TPLConfig_RealData, which is why InterpretTPL must run first.
        ManFieldType = ManufactType(ManFieldLL);

        // Every address decoder receives the six bytes at start+4, right after L, C and the
        // manufacturer.
        switch   ( ManFieldType )
        {
           case 1:  InterpretLLAddr_SPDE (frame, start+4);    // Address
                    break;
           case 2:  InterpretLLAddr_MPR (frame, start+4);     // Address
                    break;
           case 3:  InterpretLLAddr_EDF (frame, start+4);     // Address
                    break;
           case 4:  InterpretLLAddr_TCH (frame, start+4);     // Address
                    break;
           case 5:  InterpretLLAddr_RealData (frame, start+4);    // Address
                    break;
           default: InterpretLLAddr_OMS (frame, start+4);     // Address
        }

        if (ManFieldTPL.isEmpty())   // no TPL address: take the link layer one
        {  ManFieldTPL = ManFieldLL;  AdrFieldTPL = AdrFieldLL;  VerFieldTPL = VerFieldLL;  DevFieldTPL = DevFieldLL; }


    }
    // ====================================================================
    // ====================================================================
    // === work methods =================================================================
    private void   InterpretELL (byte[] frame, int start, int size)
    {
        int  r;

        // Resets every ELL field so a frame without ELL reports zeros and empty strings rather
        // than the previous frame's values.
        ELLType = 0; ELLCC = 0; ELLCC_RepAccess = 0; ELLCC_Accessib = 0; ELLCC_Priority= 0; ELLCC_HopCtr = 0; ELLCC_Synchr = 0; ELLCC_Delay = 0; ELLCC_BiDi = 0;
        ELLACC = 0; ELLSN = 0; ELLSN_Enc = 0; ELLSN_Time = 0; ELLSN_Session = 0; ELLSN_CRC = 0;
        ELLMan = ""; ELLAdr=""; ELLVer=0; ELLDev=0;
        // The ELL CI follows the 10-byte link header (L, C, 2 manufacturer bytes, 6 address
        // bytes), so it sits at start+10.
        ELLStartIndx = start+10;

        // Only these four CI bytes mark an ELL; any other byte leaves ELLType 0, and AFL and TPL
        // then start at start+10.
        if (frame[ELLStartIndx] == (byte) 0x8C)          ELLType = 1;
        if (frame[ELLStartIndx] == (byte) 0x8D)          ELLType = 2;
        if (frame[ELLStartIndx] == (byte) 0x8E)          ELLType = 3;
        if (frame[ELLStartIndx] == (byte) 0x8F)          ELLType = 4;
        if (ELLType == 0)      return;

        // Communication control and access number are the two bytes after the CI for every ELL
        // type.
        ELLCC = MBConvertByteToInt(frame, ELLStartIndx+1);
        if ( (ELLCC & 0x2) == 0x2)    ELLCC_RepAccess = 1;
        if ( (ELLCC & 0x4) == 0x4)    ELLCC_Accessib = 1;
        if ( (ELLCC & 0x8) == 0x8)    ELLCC_Priority = 1;
        if ( (ELLCC & 0x10) == 0x10)  ELLCC_HopCtr = 1;
        if ( (ELLCC & 0x20) == 0x20)  ELLCC_Synchr = 1;
        if ( (ELLCC & 0x40) == 0x40)  ELLCC_Delay  = 1;
        if ( (ELLCC & 0x80) == 0x80)  ELLCC_BiDi   = 1;

        ELLACC = MBConvertByteToInt(frame, ELLStartIndx+2);

        // Type 2 puts the session number right after CC and ACC, then a 2-byte CRC. SN 0x20000015
        // splits into Enc 1, Time 1 and Session 5.
        if ( ELLType == 2 )
        {
            ELLSN = MBConvertByte4ToInt (frame, ELLStartIndx+3);
            ELLSN_Enc = (ELLSN>>29)&0x07;
            ELLSN_Time = (ELLSN>>4)&0x1FFFFFF;
            ELLSN_Session = ELLSN&0x0F;
            ELLSN_CRC = MBConvertByte2ToInt (frame, ELLStartIndx+7);
        }
        // Types 3 and 4 carry a full identity like the link header: manufacturer, four-byte
        // address, version and device.
        if ( ELLType == 3 ||  ELLType == 4 )
        {
            char[] Man = {'x','x','x'};
            char[] OMSAdr = {'x','x','x','x','x','x','x','x'};

            r = MBConvertByte2ToInt (frame,ELLStartIndx+3);  // Manufacturer
            Man[2] = (char)( 64 + ( r & 0x1F ) );  r = r >> 5;
            Man[1] = (char)( 64 + ( r & 0x1F ) );  r = r >> 5;
            Man[0] = (char)( 64 + ( r & 0x1F ) );
            ELLMan = String.valueOf(Man);

            r = MBConvertByte4ToInt(frame,ELLStartIndx+5);    // Address
            OMSAdr[0] = (char)( 48 + ( (r>>28) & 0x0F ) );
            OMSAdr[1] = (char)( 48 + ( (r>>24) & 0x0F ) );
            OMSAdr[2] = (char)( 48 + ( (r>>20) & 0x0F ) );
            OMSAdr[3] = (char)( 48 + ( (r>>16) & 0x0F ) );
            OMSAdr[4] = (char)( 48 + ( (r>>12) & 0x0F ) );
            OMSAdr[5] = (char)( 48 + ( (r>>8)  & 0x0F ) );
            OMSAdr[6] = (char)( 48 + ( (r>>4)  & 0x0F ) );
            OMSAdr[7] = (char)( 48 + ( r & 0x0F ) );

            ELLAdr = String.valueOf(OMSAdr);
            ELLVer = MBConvertByteToInt(frame, ELLStartIndx+9);    // version
            ELLDev = MBConvertByteToInt(frame, ELLStartIndx+10);    // Device
        }
        // Type 4 places the session number after that identity, at +11, with the CRC at +15.
        if ( ELLType == 4 )
        {
            ELLSN = MBConvertByte4ToInt (frame, ELLStartIndx+11);
            ELLSN_Enc = (ELLSN>>29)&0x07;
            ELLSN_Time = (ELLSN>>4)&0x1FFFFFF;
            ELLSN_Session = ELLSN&0x0F;
            ELLSN_CRC = MBConvertByte2ToInt (frame, ELLStartIndx+15);
        }
    }
    // ====================================================================
    // ====================================================================
    // === work methods =================================================================
    private void   InterpretAFL (byte[] frame, int start, int size)
    {
        int  r;
        int  i;

        // Resets every AFL field; AFLLen must end 0 when no AFL is present, because InterpretTPL
        // adds it to its start index unchecked.
        AFLStartIndx = 0;      AFLCI = 0;     AFLLen = 0;     AFLFCL = 0;    AFLFCL_FID = 0;      AFLFCL_KIP = 0;
        AFLFCL_MACP = 0;       AFLFCL_MCRP = 0;    AFLFCL_MLP = 0;    AFLFCL_MCLP = 0;    AFLFCL_MF = 0;     AFLMCL = 0;
        AFLMCL_AT = 0;         AFLMCL_KIMP = 0;    AFLMCL_MCMP = 0;    AFLMCL_MLMP = 0;    AFLKI = 0;         AFLKI_KID = 0;
        AFLKI_KDFS = 0;        AFLKI_KVer = 0;     AFLMCR = 0;
        for (i = 0; i < 16; i++ )    AFLMAC[i]=0;     AFLMACLen = 0;          AFLML = 0;

        // The AFL follows the ELL, whose length by type is 3, 9, 11 or 17 bytes; without an ELL it
        // sits right after the 10-byte link header.
        switch (ELLType)
        {
            case 1:  AFLStartIndx= ELLStartIndx+3;   break;
            case 2:  AFLStartIndx= ELLStartIndx+9;   break;
            case 3:  AFLStartIndx= ELLStartIndx+11;  break;
            case 4:  AFLStartIndx= ELLStartIndx+17;  break;
            default: AFLStartIndx= start+10;
        }

        // 0x90 is the only byte that marks an AFL, stored as 144; any other leaves every AFL field
        // at its reset value.
        if (frame[AFLStartIndx] == (byte) 0x90)          AFLCI = 144;
        if (AFLCI == 0)      return;

        // InterpretTPL skips AFLLen+2 bytes, treating this length as the count of bytes after the
        // CI and length bytes.
        AFLLen = MBConvertByteToInt(frame, AFLStartIndx+1);
        AFLFCL = MBConvertByte2ToInt(frame, AFLStartIndx+2);

        AFLFCL_FID  = (AFLFCL>>0) & 0xFF;
        if ( ( AFLFCL & 0x200) == 0x200)     AFLFCL_KIP = 1;
        if ( ( AFLFCL & 0x400) == 0x400)     AFLFCL_MACP = 1;
        if ( ( AFLFCL & 0x800) == 0x800)     AFLFCL_MCRP = 1;
        if ( ( AFLFCL & 0x1000) == 0x1000)   AFLFCL_MLP  = 1;
        if ( ( AFLFCL & 0x2000) == 0x2000)   AFLFCL_MCLP = 1;
        if ( ( AFLFCL & 0x4000) == 0x4000)   AFLFCL_MF   = 1;

        // Optional fields follow the four fixed bytes in the order MCL, KI, MCR, MAC, ML, each
        // present only if its FCL bit is set; r steps past each, so reordering these blocks would
        // misread all later fields.
        r = AFLStartIndx + 4;    //  Index for next field
        if (AFLFCL_MCLP == 1)
        {
            AFLMCL = MBConvertByteToInt(frame, r);
            AFLMCL_AT = (AFLMCL>>0)&0xF;
            if ( ( AFLMCL & 0x10) == 0x10 )     AFLMCL_KIMP = 1;
            if ( ( AFLMCL & 0x20) == 0x20 )     AFLMCL_MCMP = 1;
            if ( ( AFLMCL & 0x40) == 0x40 )     AFLMCL_MLMP = 1;
            r = r + 1;
        }
        if (AFLFCL_KIP == 1)
        {
            AFLKI = MBConvertByte2ToInt(frame, r);
            AFLKI_KID   = (AFLKI>>0)&0x0F;
            AFLKI_KDFS  = (AFLKI>>4)&0x03;
            AFLKI_KVer  = (AFLKI>>8)&0xFF;
            r = r + 2;
        }
        if (AFLFCL_MCRP == 1)
        {
            AFLMCR = MBConvertByte4ToInt(frame, r);
            r = r + 4;
        }
        if (AFLFCL_MACP == 1)
        {
            // The MAC length comes from the AT nibble of MCL: 4, 5, 6 and 7 give 4, 8, 12 and 16
            // bytes, while any other AT, or no MCL, leaves length 0 and copies nothing.
            switch (AFLMCL_AT)
            {
                case 4:  AFLMACLen = 4;   break;
                case 5:  AFLMACLen = 8;   break;
                case 6:  AFLMACLen = 12;  break;
                case 7:  AFLMACLen = 16;  break;
            }
            for (i = 0; i < AFLMACLen; i++ )  { AFLMAC[i] = frame[r+i]; }
            r = r + AFLMACLen;
        }
        if (AFLFCL_MLP == 1)
        {
            // ML is the last optional field, so r isn't advanced past it.
            AFLML = MBConvertByte2ToInt(frame, r);
        }
    }
    // ====================================================================
    // ====================================================================
    // === work methods =================================================================
    private void   InterpretTPL (byte[] frame, int start, int size)
    {
        int     r;

        // Resets all TPL and cipher state, including CIPDeciphOK, DRStartIndx and the TPL
        // identity, so only what this call sets drives deciphering and record parsing.
        TPLStartIndx = 0;             TPLAccIndx = 0;            TPLCI = 0;
        TPLAcc = 0;                   TPLStatus = 0;             TPLConfig = 0;
        TPLConfig_Mode = 0;           TPLConfig_EncBytes = 0;    TPLConfig_HopCtr = 0;
        TPLConfig_RepAccess = 0;      TPLConfig_ContentMessage=0;TPLConfig_ContentIndex = 0;
        TPLConfig_Synchr = 0;         TPLConfig_Accessib = 0;    TPLConfig_BiDi = 0;
        TPLConfig_CtrSize = 0;        TPLConfigExt = 0;          TPLConfigExt_KID = 0;
        TPLConfigExt_KDFS = 0;        TPLConfigExt_Ver = 0;      TPLConfigExt_PType = 0;
        TPLConfig_RealData = false;   TPLConfig_RealDataCiph = false;
        for (r = 0; r < 16; r++ )     TPLIV[r]=0;
        CIPDeciphCheckIndx = 0;       CIPCTRBlockCtrIndx=0;
        CIPDeciphOK = false;          DRStartIndx = 0;
        ManFieldTPL= ""; AdrFieldTPL = ""; VerFieldTPL = 0; DevFieldTPL = 0;

        // The TPL base index follows the ELL exactly as the AFL start does, so with an AFL present
        // both begin at the same byte.
        switch (ELLType)
        {
            case 1:  TPLStartIndx = ELLStartIndx+3;  break;
            // ELL with session number: deciphering starts at the ELL CRC (+7), records start at
            // +10, and the TPL CI is never read, so TPLCI stays 0. L counts bytes after itself and
            // 16 of them lie before the check index, so L-16 bytes remain; L 0x30 gives 32.
            case 2:
                     TPLStartIndx = ELLStartIndx+9;
                     CIPDeciphCheckIndx = ELLStartIndx+7;
                     DRStartIndx = ELLStartIndx+10;
                     TPLConfig_EncBytes = LField - 16;
                     // The IV is link-header bytes start+2 to start+9, the ELL CC byte at
                     // start+11, the four session-number bytes at start+13 to start+16, then three
                     // zeros.
                     TPLIV[0] = frame[start+2];               // manufacturer
                     TPLIV[1] = frame[start+3];               // manufacturer
                     TPLIV[2] = frame[start+4];               // address
                     TPLIV[3] = frame[start+5];               // address
                     TPLIV[4] = frame[start+6];
                     TPLIV[5] = frame[start+7];
                     TPLIV[6] = frame[start+8];
                     TPLIV[7] = frame[start+9];               // device
                     TPLIV[8] = frame[start+11];              // communication control
                     TPLIV[9] = frame[start+13];              // session number
                     TPLIV[10] = frame[start+14];
                     TPLIV[11] = frame[start+15];
                     TPLIV[12] = frame[start+16];
                     TPLIV[13] = 0;
                     TPLIV[14] = 0;
                     TPLIV[15] = 0;
                     // Passed to MBusCrypto for the decipher call; InterpretLL may lower it to
                     // 0x0E.
                     CIPCTRBlockCtrIndx = 0x0F;
                     // Returns early, so AFL, TPL header and security config are not parsed for
                     // this ELL type.
                     return;
            case 3:  TPLStartIndx = ELLStartIndx+11; break;
            // Same scheme with the 17-byte ELL: check index +15, records +18, and 24 bytes between
            // the L field and the check index, hence L-24.
            case 4:
                     TPLStartIndx = ELLStartIndx+17;
                     CIPDeciphCheckIndx = ELLStartIndx+15;
                     DRStartIndx = ELLStartIndx+18;
                     TPLConfig_EncBytes = LField - 24;
                     TPLIV[0] = frame[start+2];               // manufacturer
                     TPLIV[1] = frame[start+3];               // manufacturer
                     TPLIV[2] = frame[start+4];               // address
                     TPLIV[3] = frame[start+5];               // address
                     TPLIV[4] = frame[start+6];
                     TPLIV[5] = frame[start+7];
                     TPLIV[6] = frame[start+8];
                     TPLIV[7] = frame[start+9];               // device
                     TPLIV[8] = frame[start+11];              // communication control
                     TPLIV[9] = frame[start+13];              // session number
                     TPLIV[10] = frame[start+14];
                     TPLIV[11] = frame[start+15];
                     TPLIV[12] = frame[start+16];
                     TPLIV[13] = 0;
                     TPLIV[14] = 0;
                     TPLIV[15] = 0;
                     CIPCTRBlockCtrIndx = 0x0F;
                     return;
            default: TPLStartIndx = start+10;
        }
        TPLStartIndx = TPLStartIndx + AFLLen;     // if no AFL is present, AFLLen is 0 !
        if (AFLLen > 0)   TPLStartIndx += 2;      // skip AFL CI and length bytes

        // The CI byte after any AFL decides the header layout below.
        TPLCI = MBConvertByteToInt(frame, TPLStartIndx);
        // Header CIs read no access or config bytes: the check index is TPL+5 and records start at
        // TPL+6, where InterpretDR finds a four-byte value whose VIF byte sits at TPL+4. Without
        // ELL or AFL, 14 bytes lie between the L field and the check index, hence L-14.
        if ( TPLCI>=0xA0  &&  TPLCI<=0xB7 )       // header msg types
        {
            CIPDeciphCheckIndx = TPLStartIndx + 5;
            DRStartIndx = TPLStartIndx + 6;
            TPLConfig_EncBytes = LField - 14;
            // This IV reverses the byte order inside three four-byte groups of the frame head
            // (start+2..5, start+6..9, start+10..13), followed by four zero bytes.
            TPLIV[0] = frame[start+5];
            TPLIV[1] = frame[start+4];
            TPLIV[2] = frame[start+3];
            TPLIV[3] = frame[start+2];
            TPLIV[4] = frame[start+9];
            TPLIV[5] = frame[start+8];
            TPLIV[6] = frame[start+7];
            TPLIV[7] = frame[start+6];
            TPLIV[8] = frame[start+13];
            TPLIV[9] = frame[start+12];
            TPLIV[10] = frame[start+11];
            TPLIV[11] = frame[start+10];
            TPLIV[12] = 0;
            TPLIV[13] = 0;
            TPLIV[14] = 0;
            TPLIV[15] = 0;
            return;
        }
        switch (TPLCI)
        {
            // Short header: the access byte comes right after the CI, and the IV is link-header
            // bytes start+2 to start+9 followed by the access byte eight times.
            case 0x7A:
            {  TPLAccIndx = TPLStartIndx+1;
               TPLIV[0] = frame[start+2];               // manufacturer
               TPLIV[1] = frame[start+3];               // manufacturer
               TPLIV[2] = frame[start+4];               // address
               TPLIV[3] = frame[start+5];               // address
               TPLIV[4] = frame[start+6];
               TPLIV[5] = frame[start+7];
               TPLIV[6] = frame[start+8];
               TPLIV[7] = frame[start+9];               // device
               TPLIV[8] = frame[TPLAccIndx];            // tpl access
               TPLIV[9] = frame[TPLAccIndx];            // tpl access
               TPLIV[10] = frame[TPLAccIndx];           // tpl access
               TPLIV[11] = frame[TPLAccIndx];           // tpl access
               TPLIV[12] = frame[TPLAccIndx];           // tpl access
               TPLIV[13] = frame[TPLAccIndx];           // tpl access
               TPLIV[14] = frame[TPLAccIndx];           // tpl access
               TPLIV[15] = frame[TPLAccIndx];           // tpl access
               break;
            }
            // Long header: its own four-byte address, manufacturer, version and device lie before
            // the access byte at TPL+9; they become the TPL identity, so InterpretLL won't replace
            // it with link-layer values.
            case 0x72:
            {
               char[] Man = {'x','x','x'};
               char[] OMSAdr = {'x','x','x','x','x','x','x','x'};

               r = MBConvertByte4ToInt (frame, TPLStartIndx+1);   // 32 bit address
               OMSAdr[0] = (char)( 48 + ( (r>>28) & 0x0F ) );
               OMSAdr[1] = (char)( 48 + ( (r>>24) & 0x0F ) );
               OMSAdr[2] = (char)( 48 + ( (r>>20) & 0x0F ) );
               OMSAdr[3] = (char)( 48 + ( (r>>16) & 0x0F ) );
               OMSAdr[4] = (char)( 48 + ( (r>>12) & 0x0F ) );
               OMSAdr[5] = (char)( 48 + ( (r>>8)  & 0x0F ) );
               OMSAdr[6] = (char)( 48 + ( (r>>4)  & 0x0F ) );
               OMSAdr[7] = (char)( 48 + ( r & 0x0F ) );
               AdrFieldTPL = String.valueOf(OMSAdr);

               r = MBConvertByte2ToInt (frame, TPLStartIndx+5);     // Manufacturer
               Man[2] = (char)( 64 + ( r & 0x1F ) );  r = r >> 5;
               Man[1] = (char)( 64 + ( r & 0x1F ) );  r = r >> 5;
               Man[0] = (char)( 64 + ( r & 0x1F ) );
               ManFieldTPL = String.valueOf(Man);

               VerFieldTPL = MBConvertByteToInt(frame, TPLStartIndx+7);    // version
               DevFieldTPL = MBConvertByteToInt(frame, TPLStartIndx+8);    // Device

               TPLAccIndx = TPLStartIndx+9;
               // The IV takes the identity from the TPL header, not the link header, ordered
               // manufacturer, address, version and device, then the access byte eight times.
               TPLIV[0] = frame[TPLStartIndx+5];  TPLIV[1] = frame[TPLStartIndx+6];  //manuf
               TPLIV[2] = frame[TPLStartIndx+1];  TPLIV[3] = frame[TPLStartIndx+2];  //addr
               TPLIV[4] = frame[TPLStartIndx+3];  TPLIV[5] = frame[TPLStartIndx+4];  //
               TPLIV[6] = frame[TPLStartIndx+7];  TPLIV[7] = frame[TPLStartIndx+8];  //version, device
               TPLIV[8] = frame[TPLAccIndx];   TPLIV[9] = frame[TPLAccIndx];   TPLIV[10] = frame[TPLAccIndx];   TPLIV[11] = frame[TPLAccIndx];
               TPLIV[12] = frame[TPLAccIndx];  TPLIV[13] = frame[TPLAccIndx];  TPLIV[14] = frame[TPLAccIndx];  TPLIV[15] = frame[TPLAccIndx];
               break;
            }
            // Nothing is encrypted here: records start right after the CI, and CIPDeciphOK true
            // stops Interpret from deciphering.
            case 0x78:
            {   CIPDeciphOK = true;
                CIPDeciphCheckIndx = 0;
                DRStartIndx = TPLStartIndx+1;
                return;
            }
            // Any other CI leaves CIPDeciphOK false and the check index 0, so Interpret neither
            // deciphers nor parses records.
            default:    return;
        }
        // Access, status and the config word follow each other from TPLAccIndx, for both the short
        // and the long header.
        TPLAcc = MBConvertByteToInt(frame, TPLAccIndx);
        TPLStatus = MBConvertByteToInt(frame, TPLAccIndx+1);
        TPLConfig = MBConvertByte2ToInt(frame, TPLAccIndx+2);
        TPLConfig_Mode = (TPLConfig>>8) & 0x1F;

        switch (TPLConfig_Mode)
        {
            // Mode 5: bits 4-7 count the encrypted 16-byte blocks, so masking with 0xF0 gives the
            // byte count directly; a low byte of 0x30 means 48 bytes. Deciphering starts right
            // after the config word (+4), records at +6.
            case 0x05:     TPLConfig_EncBytes = TPLConfig & 0xF0;
                           if ( (TPLConfig & 0x1) == 0x1 )      TPLConfig_HopCtr = 1;
                           if ( (TPLConfig & 0x2) == 0x2 )      TPLConfig_RepAccess = 1;
                           TPLConfig_ContentMessage=(TPLConfig>>2)&0x03;
                           if ( (TPLConfig & 0x2000) == 0x2000 )  TPLConfig_Synchr = 1;
                           if ( (TPLConfig & 0x4000) == 0x4000 )  TPLConfig_Accessib = 1;
                           if ( (TPLConfig & 0x8000) == 0x8000 )  TPLConfig_BiDi = 1;
                           CIPDeciphCheckIndx = TPLAccIndx+4;
                           DRStartIndx = TPLAccIndx+6;
                           break;
            // Mode 7 has one more config byte at +4, which moves the check index to +5 and the
            // records to +7; Interpret also passes the AFL counter and position for this mode.
            case 0x07:     TPLConfig_EncBytes = TPLConfig & 0xF0;
                           TPLConfig_ContentMessage=(TPLConfig>>14)&0x03;
                           if ( (TPLConfig & 0x2000) == 0x2000 )    TPLConfig_CtrSize = 1;
                           TPLConfig_ContentIndex = (TPLConfig & 0xF);
                           TPLConfigExt = MBConvertByteToInt(frame, TPLAccIndx+4);
                           TPLConfigExt_KID =  (TPLConfigExt & 0x0F);
                           TPLConfigExt_KDFS =  (TPLConfigExt>>4) & 0x03;
                           if ( (TPLConfigExt & 0x40) == 0x40 )   TPLConfigExt_Ver = 1;
                           CIPDeciphCheckIndx = TPLAccIndx+5;
                           DRStartIndx = TPLAccIndx+7;
                           break;
            // Mode 0 means no encryption; a config word of exactly 0 also sets real-data mode,
            // which changes ManufactType's lookup. Records follow the config word at +4.
            case 0x00:     if ( (TPLConfig & 0x1) == 0x1 )        TPLConfig_HopCtr = 1;
                           if ( (TPLConfig & 0x2) == 0x2 )        TPLConfig_RepAccess = 1;
                           TPLConfig_ContentMessage=(TPLConfig>>2)&0x03;
                           if ( (TPLConfig & 0x2000) == 0x2000 )  TPLConfig_Synchr = 1;
                           if ( (TPLConfig & 0x4000) == 0x4000 )  TPLConfig_Accessib = 1;
                           if ( (TPLConfig & 0x8000) == 0x8000 )  TPLConfig_BiDi = 1;
                           if ( TPLConfig == 0 )                  TPLConfig_RealData = true;
                           CIPDeciphOK = true;                    // no encryption
                           CIPDeciphCheckIndx = 0;
                           DRStartIndx = TPLAccIndx+4;
                           break;
            // Every other mode counts as real data: bit 12 marks it ciphered, the low byte gives
            // the encrypted byte count, the check index is the second config byte (+3) and records
            // start at +4. The IV is built like the header-CI IV.
            default:       TPLConfig_RealData = true;             // real data mode
                           if ( (TPLConfig & 0x1000) == 0x1000 )  TPLConfig_RealDataCiph = true;
                           TPLConfig_EncBytes = TPLConfig & 0xFF;
                           CIPDeciphCheckIndx = TPLAccIndx+3;
                           DRStartIndx = TPLAccIndx+4;
                           TPLIV[0] = frame[start+5];
                           TPLIV[1] = frame[start+4];
                           TPLIV[2] = frame[start+3];
                           TPLIV[3] = frame[start+2];
                           TPLIV[4] = frame[start+9];
                           TPLIV[5] = frame[start+8];
                           TPLIV[6] = frame[start+7];
                           TPLIV[7] = frame[start+6];
                           TPLIV[8] = frame[start+13];
                           TPLIV[9] = frame[start+12];
                           TPLIV[10] = frame[start+11];
                           TPLIV[11] = frame[start+10];
                           TPLIV[12] = 0;
                           TPLIV[13] = 0;
                           TPLIV[14] = 0;
                           TPLIV[15] = 0;
                           break;
        }
    }
    // ====================================================================
    // ====================================================================
    // === util methods =================================================================
    private String  ConvertIntBArrToStr (byte[] frame, int start, int size, int comma)
    {
        long wert;
        int  sign = 0;
        String  wertstr;

        wert = 0;
        // Sizes 1 to 4, 6 and 8 are read little-endian, and any other size leaves the value 0;
        // only the 4- and 8-byte readers can give negative values.
        switch (size) {
            case 1:        wert = (long)MBConvertByteToInt(frame, start);
                           break;
            case 2:        wert = (long)MBConvertByte2ToInt(frame, start);
                           break;
            case 3:        wert = (long)MBConvertByte3ToInt(frame, start);
                           break;
            case 4:        wert = (long)MBConvertByte4ToInt(frame, start);
                           break;
            case 6:        wert = MBConvertByte6ToLong(frame, start);
                           break;
            case 8:        wert = MBConvertByte8ToLong(frame, start);
                           break;
        }
        // The sign is removed so that padding and the decimal point work on digits only, then
        // added back at the end.
        if (wert < 0)  {  wert= -wert; sign = 1;  }
        wertstr = Long.toString (wert);
        // comma is the number of decimal places: zeros are prefixed until at least one digit
        // stands before the point, then '.' goes comma places from the right. Value 5 with comma 3
        // needs 3 zeros, "0005" becomes "0.005"; 12345 with comma 2 needs none and becomes
        // "123.45".
        if ( comma > 0 )   {
            switch (comma +1 -wertstr.length())
            {
                case 1:  wertstr = "0" + wertstr;          break;
                case 2:  wertstr = "00" + wertstr;         break;
                case 3:  wertstr = "000" + wertstr;        break;
                case 4:  wertstr = "0000" + wertstr;       break;
                case 5:  wertstr = "00000" + wertstr;      break;
                case 6:  wertstr = "000000" + wertstr;     break;
                case 7:  wertstr = "0000000" + wertstr;    break;
                case 8:  wertstr = "00000000" + wertstr;   break;
                case 9:  wertstr = "000000000" + wertstr;  break;
            }
            wertstr = new StringBuilder(wertstr).insert(wertstr.length()-comma, ".").toString();
        }
        if (sign == 1)  wertstr = "-"+wertstr;
        return wertstr;
    }
    // ====================================================================
    // ====================================================================
    // === util methods =================================================================
    private String  ConvertBCDBArrToStr (byte[] frame, int start, int size, int comma)
    {
        int  bcd;
        int  i;
        int  sign = 0;
        int  high = 0;
        String  wertstr;

        wertstr = "";
        // Bytes are little-endian BCD: each byte's low digit, then its high digit, is prepended,
        // so the last byte ends up first; 0x34, 0x12 give "1234", and with comma 2, "12.34".
        for ( i = 0; i < size; i++)
        {
            bcd = frame[start+i];
            switch (bcd & 0xF) {
                // Nibbles A to E stay as letters and set high, which skips the zero stripping and
                // decimal point below; F adds no character but marks the value negative.
                case 10:   wertstr = "A" + wertstr;  high = 1;   break;
                case 11:   wertstr = "B" + wertstr;  high = 1;   break;
                case 12:   wertstr = "C" + wertstr;  high = 1;   break;
                case 13:   wertstr = "D" + wertstr;  high = 1;   break;
                case 14:   wertstr = "E" + wertstr;  high = 1;   break;
                case 15:   sign = 1;                 break;
                default:   wertstr = (char)((bcd & 0xF)|0x30) + wertstr;
            }
            switch ((bcd >> 4) & 0xF) {
                case 10:   wertstr = "A" + wertstr;  high = 1;   break;
                case 11:   wertstr = "B" + wertstr;  high = 1;   break;
                case 12:   wertstr = "C" + wertstr;  high = 1;   break;
                case 13:   wertstr = "D" + wertstr;  high = 1;   break;
                case 14:   wertstr = "E" + wertstr;  high = 1;   break;
                case 15:   sign = 1;                 break;
                default:   wertstr = (char)(((bcd >> 4) & 0xF)|0x30) + wertstr;
            }
        }

        if (high == 0)
        {
            // Leading zeros are stripped, leaving "0" for an all-zero value, before the same
            // padding and point insertion as ConvertIntBArrToStr.
            wertstr = wertstr.replaceFirst("^0*", "");
            if (wertstr.isEmpty())   {   wertstr = "0";  }
            if ( comma > 0 )   {
                switch (comma +1 -wertstr.length())
                {
                    case 1:  wertstr = "0" + wertstr;          break;
                    case 2:  wertstr = "00" + wertstr;         break;
                    case 3:  wertstr = "000" + wertstr;        break;
                    case 4:  wertstr = "0000" + wertstr;       break;
                    case 5:  wertstr = "00000" + wertstr;      break;
                    case 6:  wertstr = "000000" + wertstr;     break;
                    case 7:  wertstr = "0000000" + wertstr;    break;
                    case 8:  wertstr = "00000000" + wertstr;   break;
                    case 9:  wertstr = "000000000" + wertstr;  break;
                }
                wertstr = new StringBuilder(wertstr).insert(wertstr.length()-comma, ".").toString();
            }
        }
        if (sign == 1)  wertstr = "-"+wertstr;
        return wertstr;
    }
    // ====================================================================
    // ====================================================================
    // === util methods =================================================================
    private String  ConvertVarBArrToStr (byte[] frame, int start)
    {
        int  i, bcd;
        int   size;

        String  wertstr = "";
        // The first byte chooses the form: below 0xC0 it is a character count, 0xC0 to 0xCF a
        // count of BCD bytes, 0xD0 to 0xDF a count of negative BCD bytes; every other value gives
        // an empty string here.
        size = MBConvertByteToInt(frame, start);
        if ( size < 0xC0 )
        {
            // Characters are read from the last byte back to the first, so a count of 3 followed
            // by 'C', 'B', 'A' gives "ABC".
            for ( i = size + start; i > start; i-- )       wertstr += (char)frame[i];
        }
        else if ( size < 0xD0 )
        {
            // BCD bytes in little-endian order as in ConvertBCDBArrToStr, but F nibbles show as
            // '-' and no zeros are stripped and no point is inserted.
            for ( i = 0; i < size - 0xC0; i++)
            {
                bcd = frame[start+1+i] ;
                switch (bcd & 0xF) {
                    case 10:   wertstr = "A" + wertstr;   break;
                    case 11:   wertstr = "B" + wertstr;   break;
                    case 12:   wertstr = "C" + wertstr;   break;
                    case 13:   wertstr = "D" + wertstr;   break;
                    case 14:   wertstr = "E" + wertstr;   break;
                    case 15:   wertstr = "-" + wertstr;   break;
                    default:   wertstr = (char)((bcd & 0xF)|0x30) + wertstr;
                }
                switch ((bcd >> 4) & 0xF) {
                    case 10:   wertstr = "A" + wertstr;   break;
                    case 11:   wertstr = "B" + wertstr;   break;
                    case 12:   wertstr = "C" + wertstr;   break;
                    case 13:   wertstr = "D" + wertstr;   break;
                    case 14:   wertstr = "E" + wertstr;   break;
                    case 15:   wertstr = "-" + wertstr;   break;
                    default:   wertstr = (char)(((bcd >> 4) & 0xF)|0x30) + wertstr;
                }
            }
        }
        else if ( size < 0xE0 )
        {
            for ( i = 0; i < size - 0xD0; i++)
            {
                bcd = frame[start+1+i] ;
                switch (bcd & 0xF) {
                    case 10:   wertstr = "A" + wertstr;   break;
                    case 11:   wertstr = "B" + wertstr;   break;
                    case 12:   wertstr = "C" + wertstr;   break;
                    case 13:   wertstr = "D" + wertstr;   break;
                    case 14:   wertstr = "E" + wertstr;   break;
                    case 15:   wertstr = "-" + wertstr;   break;
                    default:   wertstr = (char)((bcd & 0xF)|0x30) + wertstr;
                }
                switch ((bcd >> 4) & 0xF) {
                    case 10:   wertstr = "A" + wertstr;   break;
                    case 11:   wertstr = "B" + wertstr;   break;
                    case 12:   wertstr = "C" + wertstr;   break;
                    case 13:   wertstr = "D" + wertstr;   break;
                    case 14:   wertstr = "E" + wertstr;   break;
                    case 15:   wertstr = "-" + wertstr;   break;
                    default:   wertstr = (char)(((bcd >> 4) & 0xF)|0x30) + wertstr;
                }
            }
            // The 0xD0 range marks the whole value negative with one leading '-'.
            wertstr = "-" + wertstr;
        }
        return wertstr;
    }
    // ========================================================================
    // ========================================================================
    // === util methods =================================================================
    private int   ConvertVarBArrToStrNextIndex (byte[] frame, int start)
    {
        int   size;

        // Returns how many bytes the field takes including this length byte, so 0xC3 gives 4. 0xE0
        // to 0xEF count bytes directly, 0xF0 to 0xF4 count four-byte blocks from 0xEC (0xF0 gives
        // 17), 0xF5 gives 7, 0xF6 gives 9, and anything higher only the length byte itself.
        size = MBConvertByteToInt(frame, start);
        if ( size < 0xC0 )   {   return  size+1;  }
        if ( size < 0xD0 )   {   return  size-0xC0+1;  }
        if ( size < 0xE0 )   {   return  size-0xD0+1;  }
        else                 {   if ( size < 0xF0 )   {   return  size-0xE0+1;  }
                                 if ( size < 0xF5 )   {   return  (size-0xEC)*4+1;  }
                                 if ( size < 0xF6 )   {   return  7;            }
                                 if ( size < 0xF7 )   {   return  9;            }
                                 return  1;
                             }
    }
    // ========================================================================
    // ========================================================================
    // === util methods =================================================================
    private String  ConvertTime16BArrToStr (byte[] frame, int start)
    {
        String  wertstr = "";
        int   bcd;

        // Two little-endian bytes: day in bits 0-4, month in bits 8-11, and a 7-bit year joined
        // from bits 12-15 (high part) and 5-7 (low part). The text is "20", the year, then month
        // and day with a leading zero below 10; a month above 12 prints "xx".
        bcd =  MBConvertByte2ToInt(frame, start);
        // Bits 12-15 move to bits 3-6 and bits 5-7 to bits 0-2, so a raw 0x1020 gives 8 | 1 = 9;
        // years below 10 get an extra zero after "20".
        bcd = ((bcd & 0xF000) >> 9) | ((bcd & 0x00E0) >> 5);
        if ( bcd < 10)  wertstr = "200";
        else            wertstr = "20";
        wertstr += Integer.toString (bcd) + "-";

        bcd =  MBConvertByte2ToInt(frame, start);
        bcd = (bcd & 0x0F00) >> 8;
        if ( bcd > 12)        wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        wertstr += "-";

        bcd =  MBConvertByte2ToInt(frame, start);
        bcd = (bcd & 0x001F);
        if ( bcd > 31 )       wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        return wertstr;
    }
    // ========================================================================
    // ========================================================================
    // === util methods =================================================================
    private String  ConvertTime24BArrToStr (byte[] frame, int start)
    {
        String  wertstr = "";
        int   bcd;

        // Three little-endian bytes: seconds in bits 0-5, minutes in bits 8-13, hours in bits
        // 16-20; any part over its maximum prints "xx", and the text is hh:mm:ss.
        bcd =  MBConvertByte3ToInt(frame, start);

        bcd = (bcd & 0x001F0000) >> 16;
        if ( bcd > 23 )       wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        wertstr += ":";

        bcd =  MBConvertByte3ToInt(frame, start);
        bcd = (bcd & 0x00003F00) >> 8;
        if ( bcd > 59 )       wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        wertstr += ":";

        bcd =  MBConvertByte3ToInt(frame, start);
        bcd =  bcd & 0x0000003F;
        if ( bcd > 59 )       wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        return wertstr;
    }
    // ========================================================================
    // ========================================================================
   // === util methods =================================================================
    private String  ConvertTime32BArrToStr (byte[] frame, int start)
    {
        String  wertstr = "";
        int   bcd;

        // Four little-endian bytes: minute bits 0-5, hour bits 8-12, day bits 16-20, month bits
        // 24-27, and a year joined from bits 28-31 (high) and 21-23 (low). The text is
        // year-month-day, a space, then hour:minute, with "xx" for parts over their maximum.
        bcd =  MBConvertByte4ToInt(frame, start);

        bcd = ((bcd & 0xF0000000) >> 25) | ((bcd & 0x00E00000) >> 21);
        if ( bcd < 10)  wertstr = "200";
        else            wertstr = "20";
        wertstr += Integer.toString (bcd) + "-";

        bcd =  MBConvertByte4ToInt(frame, start);
        bcd = (bcd & 0x0F000000) >> 24;
        if ( bcd > 12)        wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        wertstr += "-";

        bcd =  MBConvertByte4ToInt(frame, start);
        bcd = (bcd & 0x001F0000) >> 16;
        if ( bcd > 31 )       wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        wertstr += " ";

        bcd =  MBConvertByte4ToInt(frame, start);
        bcd = (bcd & 0x00001F00) >> 8;
        if ( bcd > 23 )       wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        wertstr += ":";

        bcd =  MBConvertByte4ToInt(frame, start);
        bcd = (bcd & 0x0000003F);
        if ( bcd > 59 )       wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        return wertstr;
    }
    // ========================================================================
    // ========================================================================
    // === util methods =================================================================
    private String  ConvertTime48BArrToStr (byte[] frame, int start)
    {
        String  wertstr = "";
        int   bcd;

        // The first byte carries the seconds in bits 0-5, and the next four bytes use the same
        // layout as ConvertTime32BArrToStr; the seconds are appended last as ":ss". The sixth byte
        // of the field is not read.
        bcd =  MBConvertByte4ToInt(frame, start+1);

        bcd = ((bcd & 0xF0000000) >> 25) | ((bcd & 0x00E00000) >> 21);
        if ( bcd < 10)  wertstr = "200";
        else            wertstr = "20";
        wertstr += Integer.toString (bcd) + "-";

        bcd =  MBConvertByte4ToInt(frame, start+1);
        bcd = (bcd & 0x0F000000) >> 24;
        if ( bcd > 12)        wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        wertstr += "-";

        bcd =  MBConvertByte4ToInt(frame, start+1);
        bcd = (bcd & 0x001F0000) >> 16;
        if ( bcd > 31 )       wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        wertstr += " ";

        bcd =  MBConvertByte4ToInt(frame, start+1);
        bcd = (bcd & 0x00001F00) >> 8;
        if ( bcd > 23 )       wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        wertstr += ":";

        bcd =  MBConvertByte4ToInt(frame, start+1);
        bcd =  bcd & 0x3F;
        if ( bcd > 59 )       wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        wertstr += ":";

        bcd =  MBConvertByteToInt (frame, start) & 0x3F;
        if ( bcd > 59 )       wertstr += "xx";
        else if ( bcd < 10 )  wertstr +=  "0" + Integer.toString (bcd);
        else                  wertstr +=  Integer.toString (bcd);

        return wertstr;
    }
    // ====================================================================
    // ====================================================================
    // === interpret methods =================================================================
    private int     StripIdleFiller2F (byte[] frame, int start, int end )
    {
        // Skips 0x2F filler bytes and returns the first other index, or end when only filler
        // remains.
        while (( MBConvertByteToInt(frame, start)) == 0x2F  &&  (start < end))
            start ++;
        return start;
    }
    // ====================================================================
    // ====================================================================
    // === interpret methods =================================================================
    private int     ExtractDIB (byte[] frame, int start, int rec)
    {
        int  i, ii, pos, dife;

        // rec must be below the 40-slot capacity; otherwise nothing is written and 275 is returned
        // as the next index.
        if (rec >= 40)   return 275;     // return MB-FE-DREC-MAX
        pos = start - 1;
        DRDIB[rec] = "";
        DRDIF_Dat[rec]=0;
        DRDIF_Func[rec]=0;
        DRDIF_Unit[rec]=0;
        DRDIF_Tariff[rec]=0;
        DRDIF_Storage[rec]=0;

        i=0;
        do
        {
            pos += 1;
            ii = MBConvertByteToInt(frame, pos);
            // Any byte whose low nibble is F ends the DIB at once: Dat is forced to 0x0F, which
            // makes InterpretDR hand the rest of the frame to ExtractVIB0F as hex, and the index
            // after that byte is returned.
            if ( (ii & 0xF) == 0x0F )
            {
                DRDIB[rec] += HexToAscii[(ii>>4)&0x0F];
                DRDIB[rec] += HexToAscii[ii&0x0F];
                DRDIF_Dat[rec] = 0x0F;
                return  pos+1;
            }
            DRDIB[rec] += HexToAscii[(ii>>4)&0x0F];
            DRDIB[rec] += HexToAscii[ii&0x0F];
            if ( i==0 )
            {
                DRDIF_Dat[rec]=(ii & 0xF);        // bit 0-3 DIF data field
                DRDIF_Func[rec]=( (ii>>4) & 0x03);      //     4-5 instant,max,min,error
                DRDIF_Storage[rec]=( (ii>>6) & 0x01);   //     6   storage number LSB
            }
            else
            {
                // Each DIFE adds 4 storage bits above the DIF's bit, 2 tariff bits and 1 unit bit,
                // shifted by its position: the first DIFE puts storage at bits 1-4, tariff at 0-1
                // and unit at 0, the second at 5-8, 2-3 and 1. DIF 0x84 with DIFE 0x12 gives
                // storage 4 and tariff 1.
                dife = (ii & 0xF) << 1;                 //     0-3 storage number bits
                for (int x=1; x < i;   x++)   dife = dife << 4;
                DRDIF_Storage[rec] |= dife;
                dife = (ii>>4) & 0x03;                  //     4-5 tariff bits
                for (int x=1; x < i;   x++)   dife = dife << 2;
                DRDIF_Tariff[rec] |= dife;
                dife = (ii>>6) & 0x01;                  //     6   device unit bit
                for (int x=1; x < i;   x++)   dife = dife << 1;
                DRDIF_Unit[rec] |= dife;
            }
            i++;
        } while ( ((ii & 0x80) == 0x80) && (pos - start <12) );    // extension bit set, at most 12 bytes
        // Returns the index of the first VIB byte.
        return  pos+1;
    }
    // ====================================================================
    // ====================================================================
    // === interpret methods =================================================================
    private int     ExtractVIB (byte[] frame, int start, int rec)
    {
        int  i, ii, c, pos;
        boolean  First = true;
        boolean  FB = false;
        boolean  FD = false;
        boolean  Ext3D = false;
        String  VIFStr = "";

        // Same capacity guard and return value as ExtractDIB.
        if (rec >= 40)   return 275;

        pos = start - 1;
        DRVIB[rec] = "";
        DRVIF[rec] = 0;
        DRVIFTxt[rec] = "";
        DRVIFComma[rec] = 0;

        do
        {
            // Every byte read, VIF or VIFE, goes into DRVIB as hex; the loop goes on while the
            // byte in i has bit 7 set, and for plain text i is still the VIF byte, so its bit
            // decides whether VIFEs follow the text.
            pos += 1;  i = MBConvertByteToInt(frame, pos);

            DRVIB[rec] += HexToAscii[(i>>4)&0x0F];
            DRVIB[rec] += HexToAscii[i&0x0F];
            // 0xFB and 0xFD only mark an extension table and keep First set, so the byte after
            // them is taken as the VIF, of which only the low 7 bits are kept.
            if (First)     // primary vif, optionally preceded by 0xFB / 0xFD
            {
                if      (i == 0xFB) FB = true;
                else if (i == 0xFD) FD = true;
                else
                {
                    DRVIF[rec] = (i & 0x7F);
                    // Plain-text VIF (0x7C or 0xFC): the next byte is a length and that many
                    // characters follow; each one is prepended, so text stored
                    // last-character-first reads forward, and all of it is added to DRVIB too.
                    if (DRVIF[rec] == 0x7C)      // plain text vif
                    {
                        pos += 1;
                        ii = MBConvertByteToInt(frame, pos);
                        DRVIB[rec] += HexToAscii[(ii>>4)&0x0F];
                        DRVIB[rec] += HexToAscii[ii&0x0F];
                        for (int x=0; x < ii;   x++)
                        {
                            pos += 1;
                            c = MBConvertByteToInt(frame, pos);
                            DRVIB[rec] += HexToAscii[(c>>4)&0x0F];
                            DRVIB[rec] += HexToAscii[c&0x0F];
                            VIFStr = (char)c + VIFStr;
                        }
                    }
                    First = false;
                }
            }
            else if ((i & 0x7F) == 0x3D)  Ext3D = true;
        } while (   (i & 0x80) == 0x80  &&  (pos - start < 260)  );

        // Folds the table into one 0..511 code: +0x80 after 0xFB, +0x100 after 0xFD, +0x180 when a
        // later byte is 0x3D or 0xBD. Each step needs the code still below 0x80, so only the first
        // that applies counts; FD 17 gives 0x117.
        if (FB &&  DRVIF[rec] < 0x80 )  DRVIF[rec] += 0x80;
        if (FD &&  DRVIF[rec] < 0x80 )  DRVIF[rec] += 0x100;
        if (Ext3D &&  DRVIF[rec] < 0x80 )  DRVIF[rec] += 0x180;    // fill 0x80 gap

        // The code indexes the MBusText tables for name and decimal places; a plain-text VIF then
        // replaces the name and sets the decimal places to 0.
        if ((DRVIF[rec] >=0) && (DRVIF[rec] < 512)) {
            DRVIFTxt[rec] = MBT.VIFText[DRVIF[rec]];
            DRVIFComma[rec] = MBT.VIFMulti[DRVIF[rec]];
        }
        if ( VIFStr.isEmpty() == false)
        {
            DRVIFTxt[rec] = VIFStr;
            DRVIFComma[rec] = 0;
        }

        return  pos+1;    // return next index position

    }
    // ====================================================================
    // ====================================================================
    // === interpret methods =================================================================
    private int     ExtractVIB0F (byte[] frame, int start, int end, int rec)
    {
        int  i;

        // Clears the VIB fields of this record and stores every byte from start up to end as hex
        // text in DRValueStr; returning end makes InterpretDR's loop stop.
        DRValueStr[rec] = "";
        DRVIB[rec] = "";
        DRVIF[rec] = 0;
        DRVIFTxt[rec] = "";
        DRVIFComma[rec] = 0;
        while ( start < end )
        {
            i = MBConvertByteToInt(frame, start);
            DRValueStr[rec] += HexToAscii[(i>>4)&0x0F];
            DRValueStr[rec] += HexToAscii[i&0x0F];
            start += 1;
        }
        return  start;      // return next index position
    }
    // ====================================================================
    // ====================================================================
    // === interpret methods =================================================================
    private void    InterpretDR (byte[] frame, int start, int frcstart)
    {
        int  ndr, ins;

        DRCount = 0;
        // frame is FrameDeCiphered, which starts at the L field, while DRStartIndx indexes the
        // caller's FrameBuf; subtracting frcstart (PayloadStart) gives the offset in this buffer.
        ins = DRStartIndx - frcstart;
        // Listed header CIs get fixed record layouts; every other CI, including header values not
        // listed here, goes through the generic DIB/VIB parser in default.
        switch (TPLCI)
        {
           // One four-byte value at ins, whose VIF byte sits two bytes before it; DRVIB[0] is
           // appended to, relying on Interpret having cleared it.
           case 0xA1:    // header msg
           case 0xA2:
           case 0xA3:
           case 0xA4:
           case 0xA5:
           case 0xA7:
           {    DRCount = 1;
                DRDIB[0] = "04";
                DRDIF_Dat[0] = 4;
                DRDIF_Func[0] = 0;  DRDIF_Unit[0] = 0;  DRDIF_Tariff[0] = 0;  DRDIF_Storage[0] = 0;
                ndr = MBConvertByteToInt (frame, ins-2);
                DRVIB[0] +=  HexToAscii[(ndr>>4)&0x0F];    // VIB
                DRVIB[0] +=  HexToAscii[ndr&0x0F];         // VIB
                DRVIF[0] =   ndr;                          // DRVIF
                DRVIFTxt[0] = MBT.VIFText[DRVIF[0]];
                DRVIFComma[0] = MBT.VIFMulti[DRVIF[0]];
                DRValueStr[0] = ConvertIntBArrToStr(frame, ins, 4,  DRVIFComma[0]);
                ins += 4;
                // With L of 0x19 (25) or more, two records follow: a second four-byte value with
                // the same VIF and storage number 1, then a two-byte date at ins+4 with VIF 0x6C,
                // also storage 1.
                if (LField >= 0x19)
                {
                    DRCount = 3;
                    DRDIB[1] = "44";
                    DRDIF_Dat[1] = 4;
                    DRDIF_Func[1] = 0;  DRDIF_Unit[1] = 0;  DRDIF_Tariff[1] = 0;  DRDIF_Storage[1] = 1;
                    DRVIB[1] = DRVIB[0];
                    DRVIF[1] = DRVIF[0];
                    DRVIFTxt[1] = DRVIFTxt[0];
                    DRVIFComma[1] = DRVIFComma[0];
                    DRValueStr[1] = ConvertIntBArrToStr(frame, ins, 4,  DRVIFComma[1]);
                    DRDIB[2] = "42";
                    DRDIF_Dat[2] = 2;
                    DRDIF_Func[2] = 0;  DRDIF_Unit[2] = 0;  DRDIF_Tariff[2] = 0;  DRDIF_Storage[2] = 1;
                    DRVIB[2] = "6C";
                    DRVIF[2] = 108;
                    DRVIFTxt[2] = MBT.VIFText[DRVIF[2]];
                    DRVIFComma[2] = MBT.VIFMulti[DRVIF[2]];
                    DRValueStr[2] = ConvertTime16BArrToStr (frame, ins+4);
                }
                break;
            }
            // Four records: the first value, a second four-byte value with VIF 0x13, a one-byte
            // value with VIF 0x5B printed as byte minus 32, and a one-byte value with VIF 0x63
            // printed as byte divided by 2; byte 0x3C prints as 28 and as 30.
            case 0xA6:    // header msg
            {    DRCount = 4;
                 DRDIB[0] = "04";
                 DRDIF_Dat[0] = 4;
                 DRDIF_Func[0] = 0;  DRDIF_Unit[0] = 0;  DRDIF_Tariff[0] = 0;  DRDIF_Storage[0] = 0;
                 ndr = MBConvertByteToInt (frame, ins-2);
                 DRVIB[0] +=  HexToAscii[(ndr>>4)&0x0F];    // VIB
                 DRVIB[0] +=  HexToAscii[ndr&0x0F];         // VIB
                 DRVIF[0] =   ndr;                          // DRVIF
                 DRVIFTxt[0] = MBT.VIFText[DRVIF[0]];
                 DRVIFComma[0] = MBT.VIFMulti[DRVIF[0]];
                 DRValueStr[0] = ConvertIntBArrToStr(frame, ins, 4,  DRVIFComma[0]);
                 ins += 4;

                 DRDIB[1] = "04";
                 DRDIF_Dat[1] = 4;
                 DRDIF_Func[1] = 0;  DRDIF_Unit[1] = 0;  DRDIF_Tariff[1] = 0;  DRDIF_Storage[1] = 0;
                 // The VIB text is built from the lookup to read "13", matching DRVIF 0x13; the
                 // two must be changed together.
                 DRVIB[1] = HexToAscii[1];  DRVIB[1] += HexToAscii[3];
                 DRVIF[1] = 0x13;
                 DRVIFTxt[1] = MBT.VIFText[DRVIF[1]];
                 DRVIFComma[1] = MBT.VIFMulti[DRVIF[1]];
                 DRValueStr[1] = ConvertIntBArrToStr(frame, ins, 4,  DRVIFComma[1]);
                 ins += 4;

                 DRDIB[2] = "01";
                 DRDIF_Dat[2] = 1;
                 DRDIF_Func[2] = 0;  DRDIF_Unit[2] = 0;  DRDIF_Tariff[2] = 0;  DRDIF_Storage[2] = 0;
                 DRVIB[2] = HexToAscii[5];  DRVIB[2] += HexToAscii[11];
                 DRVIF[2] = 0x5B;
                 DRVIFTxt[2] = MBT.VIFText[DRVIF[2]];
                 DRVIFComma[2] = MBT.VIFMulti[DRVIF[2]];
                 ndr = MBConvertByteToInt (frame, ins);
                 if ( ndr < 0 )  ndr = ndr + 256;
                 ndr = ndr - 32;
                 DRValueStr[2] = Integer.toString(ndr);
                 ins += 1;

                 DRDIB[3] = "01";
                 DRDIF_Dat[3] = 1;
                 DRDIF_Func[3] = 0;  DRDIF_Unit[3] = 0;  DRDIF_Tariff[3] = 0;  DRDIF_Storage[3] = 0;
                 DRVIB[3] = HexToAscii[6];  DRVIB[3] += HexToAscii[3];
                 DRVIF[3] = 0x63;
                 DRVIFTxt[3] = MBT.VIFText[DRVIF[3]];
                 DRVIFComma[3] = MBT.VIFMulti[DRVIF[3]];
                 ndr = MBConvertByteToInt (frame, ins);
                 if ( ndr < 0 )  ndr = ndr + 256;
                 ndr = (ndr)/2;
                 DRValueStr[3] = Integer.toString(ndr);
                 break;
            }
            // A single four-byte value with its VIF two bytes before it, as in the first header
            // layout, without the optional extra records.
            case 0xA0:     // header msg
            case 0xB0:
            case 0xB5:
            case 0xB6:
            case 0xB7:
            {    DRCount = 1;
                 DRDIB[0] = "04";
                 DRDIF_Dat[0] = 4;
                 DRDIF_Func[0] = 0;  DRDIF_Unit[0] = 0;  DRDIF_Tariff[0] = 0;  DRDIF_Storage[0] = 0;
                 ndr = MBConvertByteToInt (frame, ins-2);
                 DRVIB[0] +=  HexToAscii[(ndr>>4)&0x0F];    // VIB
                 DRVIB[0] +=  HexToAscii[ndr&0x0F];         // VIB
                 DRVIF[0] =   ndr;                          // DRVIF
                 DRVIFTxt[0] = MBT.VIFText[DRVIF[0]];
                 DRVIFComma[0] = MBT.VIFMulti[DRVIF[0]];
                 DRValueStr[0] = ConvertIntBArrToStr(frame, ins, 4,  DRVIFComma[0]);
                 break;
            }
            default:
            {
                 DRCount = 0;
                 do
                 {
                      // LField + start + 1 is one past the frame's last byte; filler between
                      // records is skipped, and reaching the end stops parsing before another
                      // record is counted.
                      ins = StripIdleFiller2F (frame, ins, LField + start + 1);    // strip idle filler after record
                      if (ins >= (LField + start + 1))  break;
                      // The DIB comes first; its data nibble in DRDIF_Dat decides how many value
                      // bytes follow the VIB.
                      ins = ExtractDIB (frame, ins, DRCount);
                      switch ( DRDIF_Dat[DRCount] )
                      {
                         // Nibbles 0 and 8 carry no value bytes, so the record gets its VIB and an
                         // empty value.
                         case 0:                                              // no data
                         case 8:     ins = ExtractVIB (frame, ins, DRCount);  // selection for readout
                                     break;
                         // For nibbles 1 to 4 and 6 the nibble equals the byte count. VIFs 0x6C
                         // and 0x6D choose a date or time formatter by size; one-byte ones and
                         // every other VIF print as integers with DRVIFComma decimals.
                         case 2:   // 2 byte int
                         case 3:   // 3 byte int
                         case 6:   // 6 byte int
                         case 1:   // 1 byte int
                         case 4:   // 4 byte int
                                     ins = ExtractVIB (frame, ins, DRCount);
                                     ndr = DRCount;
                                     if ( DRVIF[ndr] == 0x6C   ||   DRVIF[ndr] == 0x6D )
                                     {
                                          switch ( DRDIF_Dat[ndr] )
                                          {
                                              case 2:     DRValueStr[ndr] = ConvertTime16BArrToStr (frame, ins);   break;
                                              case 3:     DRValueStr[ndr] = ConvertTime24BArrToStr (frame, ins);   break;
                                              case 4:     DRValueStr[ndr] = ConvertTime32BArrToStr (frame, ins);   break;
                                              case 6:     DRValueStr[ndr] = ConvertTime48BArrToStr (frame, ins);   break;
                                              default:    DRValueStr[ndr] = ConvertIntBArrToStr(frame, ins, DRDIF_Dat[ndr], DRVIFComma[ndr]);  break;
                                          }
                                     }
                                     else    DRValueStr[ndr] = ConvertIntBArrToStr(frame, ins, DRDIF_Dat[ndr], DRVIFComma[ndr]);
                                     // Moves past the value by its byte count.
                                     ins += DRDIF_Dat[DRCount];
                                     break;
                         // Four-byte real values are skipped and their value string left empty.
                         case 5:   // 4 byte real
                                     ins = ExtractVIB (frame, ins, DRCount);
                                     DRValueStr[DRCount] = "";  ins += 4;
                                     break;
                         case 7:   // 8 byte int
                                     ins = ExtractVIB (frame, ins, DRCount);
                                     DRValueStr[DRCount] = ConvertIntBArrToStr(frame, ins, 8, DRVIFComma[DRCount]);
                                     ins += 8;
                                     break;
                         // BCD nibbles 9 to 12 and 14 map to 1 to 4 and 6 bytes (nibble minus 8),
                         // that is 2 to 8 and 12 digits.
                         case 12:  // 8 digit BCD
                         case 14:  // 12 digit BCD
                         case 11:  // 6 digit BCD
                         case 10:  // 4 digit BCD
                         case 9:   // 2 digit BCD
                                     ins = ExtractVIB (frame, ins, DRCount);
                                     DRValueStr[DRCount] = ConvertBCDBArrToStr(frame, ins, DRDIF_Dat[DRCount]-8, DRVIFComma[DRCount]);
                                     ins += (DRDIF_Dat[DRCount]-8);
                                     break;
                         // The value and its length both come from the length byte at ins, so the
                         // two calls must read the same position.
                         case 13:  // variable length
                                     ins = ExtractVIB (frame, ins, DRCount);
                                     DRValueStr[DRCount] = ConvertVarBArrToStr(frame, ins);
                                     ndr = ConvertVarBArrToStrNextIndex(frame, ins);
                                     ins += ndr;
                                     break;
                         // Only nibble 15 lands here, including DIF special functions; the rest of
                         // the frame becomes hex text and parsing ends.
                         default:    ins = ExtractVIB0F (frame, ins, LField + start + 1,  DRCount);
                             break;
                      }
                      // A record is counted only after its value is consumed; the loop also stops
                      // at 40 records, the array capacity.
                      DRCount++;
                      if (ins >= (LField + start + 1))  break;
                 } while (ins < (LField + start + 1) && (DRCount < 40) );
            }
        }
    }
}
