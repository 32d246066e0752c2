package com.velvemex.mbusracxv2;

// Stand-in for the vendor's MBWBLUE receiver firmware image, header part (not to be had): a blank image.
// Its version 0.000 is below any receiver's, so MBWBLUE.BTCMDMBWBLUEFirmwareUpdate declines to write it.
public final class MBWBLUE2_P0Update
{
    public String FWVersion   = "0.000";
    public int    FWUprAddr   = 0;
    public int    FWLowAddr   = 0;
    public int    FWBufferlen = 0;
}
