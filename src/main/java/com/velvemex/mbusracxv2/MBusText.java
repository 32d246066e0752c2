package com.velvemex.mbusracxv2;

// VIF texts and decimals per EN 13757-3, indexed as MBus.ExtractVIB does:
// 0x000..0x07F primary VIF, 0x080..0x0FF after 0xFB, 0x100..0x17F after 0xFD,
// 0x180..0x1FF primary VIF with the combinable VIFE 0x3D (multiplicative correction 10^3)
final class MBusText
{
    /**
     * Indexed by the 9-bit code laid out in the header comment; a code set nowhere below keeps an
     * empty text.
     */
    public String[] VIFText;                    // quantity and unit
    /**
     * Digits after the decimal point, never negative. A code set nowhere below, and every time
     * code, keeps 0.
     */
    public int[]    VIFMulti;                   // decimals of the raw value in that unit

    private static final String[] TimeUnit  = { "s", "min", "h", "d" };
    private static final String[] TimeUnit2 = { "h", "d", "month", "year" };

    MBusText()
    {
        int i;

        // 512 entries: four blocks of 0x80, one for each code space listed above.
        VIFText = new String[512];
        VIFMulti = new int[512];
        // Every entry starts filled, so no lookup in range returns null.
        for ( i = 0; i < 512; i++ )  { VIFText[i] = ""; VIFMulti[i] = 0; }

        // === primary VIF ====================================================
        Range(0x00, 8, "Energy Wh", 3);
        Range(0x08, 8, "Energy J", 0);
        // Example: 0x13 gets 6 - 3 = 3 decimals, so a raw 123456 reads as 123.456 m3.
        Range(0x10, 8, "Volume m3", 6);
        Range(0x18, 8, "Mass kg", 3);
        Times(0x20, "On time", TimeUnit);
        Times(0x24, "Operating time", TimeUnit);
        Range(0x28, 8, "Power W", 3);
        Range(0x30, 8, "Power J/h", 0);
        Range(0x38, 8, "Volume flow m3/h", 6);
        Range(0x40, 8, "Volume flow m3/min", 7);
        Range(0x48, 8, "Volume flow m3/s", 9);
        Range(0x50, 8, "Mass flow kg/h", 3);
        Range(0x58, 4, "Flow temperature °C", 3);
        Range(0x5C, 4, "Return temperature °C", 3);
        Range(0x60, 4, "Temperature difference K", 3);
        Range(0x64, 4, "External temperature °C", 3);
        Range(0x68, 4, "Pressure bar", 3);
        VIFText[0x6C] = "Date";
        VIFText[0x6D] = "Date time";
        VIFText[0x6E] = "Units for H.C.A.";
        Times(0x70, "Averaging duration", TimeUnit);
        Times(0x74, "Actuality duration", TimeUnit);
        VIFText[0x78] = "Fabrication no";
        VIFText[0x79] = "Enhanced identification";
        VIFText[0x7A] = "Address";
        VIFText[0x7C] = "Plain text";
        VIFText[0x7E] = "Any VIF";
        VIFText[0x7F] = "Manufacturer specific";

        // === extension 0xFB =================================================
        Range(0x80, 2, "Energy MWh", 1);
        Range(0x82, 2, "Reactive energy kVARh", 0);
        Range(0x84, 4, "Apparent energy kVAh", 0);
        Range(0x88, 2, "Energy GJ", 1);
        Range(0x8C, 4, "Energy MCal", 1);
        Range(0x90, 2, "Volume m3", 0);
        Range(0x94, 4, "Reactive power kVAR", 3);
        Range(0x98, 2, "Mass t", 0);
        Range(0x9A, 2, "Relative humidity %", 1);
        VIFText[0xA0] = "Volume feet3";
        Range(0xA1, 1, "Volume feet3", 1);
        Range(0xA8, 2, "Power MW", 1);
        Range(0xAA, 1, "Phase U-U °", 1);
        Range(0xAB, 1, "Phase U-I °", 1);
        Range(0xAC, 4, "Frequency Hz", 3);
        Range(0xB0, 2, "Power GJ/h", 1);
        Range(0xB4, 4, "Apparent power kVA", 3);
        Range(0xD8, 4, "Flow temperature °F", 3);
        Range(0xDC, 4, "Return temperature °F", 3);
        Range(0xE0, 4, "Temperature difference °F", 3);
        Range(0xE4, 4, "External temperature °F", 3);
        Range(0xF0, 4, "Cold/warm temperature limit °F", 3);
        Range(0xF4, 4, "Cold/warm temperature limit °C", 3);
        Range(0xF8, 8, "Cumul. count max power W", 3);

        // === extension 0xFD =================================================
        Range(0x100, 4, "Credit currency units", 3);
        Range(0x104, 4, "Debit currency units", 3);
        String[] Txt = { "Unique message identification", "Device type", "Manufacturer", "Parameter set identification",
                         "Model/Version", "Hardware version", "Metrology (firmware) version", "Other software version",
                         "Customer location", "Customer", "Access code user", "Access code operator",
                         "Access code system operator", "Access code developer", "Password", "Error flags",
                         "Error mask", "Security key", "Digital output", "Digital input",
                         "Baud rate", "Response delay time", "Retry", "Remote control",
                         "First storage number for cyclic storage", "Last storage number for cyclic storage",
                         "Size of storage block", "Descriptor for tariff and subunit" };
        // 28 texts fill 0x108..0x123 in order, so Error flags lands on 0x117. Inserting a text
        // shifts every later code.
        for ( i = 0; i < Txt.length; i++ )  VIFText[0x108 + i] = Txt[i];
        Times(0x124, "Storage interval", TimeUnit);
        VIFText[0x128] = "Storage interval month";
        VIFText[0x129] = "Storage interval year";
        VIFText[0x12A] = "Operator specific data";
        VIFText[0x12B] = "Time point second";
        Times(0x12C, "Duration since last readout", TimeUnit);
        Times(0x130, "Duration of tariff", TimeUnit);
        VIFText[0x130] = "Start of tariff";
        Times(0x134, "Period of tariff", TimeUnit);
        VIFText[0x138] = "Period of tariff month";
        VIFText[0x139] = "Period of tariff year";
        VIFText[0x13A] = "Dimensionless";
        VIFText[0x13B] = "Data container for wireless M-Bus protocol";
        Times(0x13C, "Period of nominal data transmissions", TimeUnit);
        // 16 codes. Example: 0x148 gets 9 - 8 = 1 decimal, so a raw 2278 reads as 227.8 V.
        Range(0x140, 16, "Voltage V", 9);
        Range(0x150, 16, "Current A", 12);
        String[] Txt2 = { "Reset counter", "Cumulation counter", "Control signal", "Day of week",
                          "Week number", "Time point of day change", "State of parameter activation", "Special supplier information" };
        // Eight texts fill 0x160..0x167, just before the block that starts at 0x168.
        for ( i = 0; i < Txt2.length; i++ )  VIFText[0x160 + i] = Txt2[i];
        Times(0x168, "Duration since last cumulation", TimeUnit2);
        Times(0x16C, "Operating time battery", TimeUnit2);
        String[] Txt3 = { "Date and time of battery change", "RF level dBm", "Daylight saving", "Listening window management",
                          "Remaining battery life time d", "Number of times the meter was stopped", "Data container for manufacturer specific protocol" };
        // Seven texts fill 0x170..0x176.
        for ( i = 0; i < Txt3.length; i++ )  VIFText[0x170 + i] = Txt3[i];

        // === primary VIF with VIFE 0x3D: value times 10^3 ===================
        for ( i = 0; i < 0x80; i++ )
        {
            // This runs last because it copies entries that must already be set.
            VIFText[0x180 + i] = VIFText[i];
            // Example: 0x193 copies 0x13 with 3 - 3 = 0 decimals. A result below zero is held at
            // 0.
            VIFMulti[0x180 + i] = Math.max(0, VIFMulti[i] - 3);
        }
    }

    // n codes from start, power of ten rising from -first: decimals first, first-1, ... never below 0
    private void Range (int start, int n, String text, int first)
    {
        // Example: Range(0x00, 8, ..., 3) gives 3, 2, 1, 0, 0, 0, 0, 0 decimals, so exponents
        // above zero also show no decimals. start + n must not pass 512.
        for ( int i = 0; i < n; i++ )
        {
            VIFText[start + i] = text;
            VIFMulti[start + i] = Math.max(0, first - i);
        }
    }

    // four codes from start, the last two bits choosing the time unit
    private void Times (int start, String text, String[] unit)
    {
        // Only the texts are set, so these codes keep 0 decimals. unit must have at least four
        // entries.
        for ( int i = 0; i < 4; i++ )  VIFText[start + i] = text + " " + unit[i];
    }
}
