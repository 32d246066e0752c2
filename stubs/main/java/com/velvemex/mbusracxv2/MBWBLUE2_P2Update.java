package com.velvemex.mbusracxv2;

// Stand-in for the vendor's MBWBLUE receiver firmware image, code part 2 (not to be had): a blank image,
// never written since MBWBLUE.BTCMDMBWBLUEFirmwareUpdate declines the blank header part's version 0.000.
public final class MBWBLUE2_P2Update
{
    public int[]  FWCode      = new int[0];
}
