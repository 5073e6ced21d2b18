/*
 * Decides which Wi-Fi bands a device may pin, orders bands for automatic selection and checks
 * frequencies against bands. It also picks a 6 GHz channel and finds the fastest band two peers
 * share. All methods are static and stateless; band values are the constants AUTO, GHZ_24, GHZ_5
 * and GHZ_6, and frequencies are in MHz.
 */
package com.bellanix.clonephone;

public final class WifiBandPolicy {
    public static final int AUTO = 0;
    public static final int GHZ_24 = 24;
    public static final int GHZ_5 = 5;
    public static final int GHZ_6 = 6;
    /** Minimum SDK for selecting a fixed band. */
    private static final int MIN_ANY_BAND_SDK = 29;
    /** Minimum SDK for selecting 6 GHz. */
    private static final int MIN_6GHZ_SDK = 34;

    private WifiBandPolicy() {}

    public static boolean canSelect(
            int sdk,
            boolean legacy,
            boolean wpa3,
            boolean has24,
            boolean has5,
            boolean has6,
            int frequencyMhz,
            int band) {
        // AUTO needs only one of legacy or WPA3 support, while any fixed band needs both plus SDK
        // 29 or later; unknown band values fall through to false.
        if (band == AUTO) return legacy || wpa3;
        if (!legacy || !wpa3 || sdk < MIN_ANY_BAND_SDK) return false;
        if (band == GHZ_24) return has24;
        if (band == GHZ_5) return has5;
        // 6 GHz also needs SDK 34, hardware support and a frequency that valid6GHzFrequency
        // accepts.
        return band == GHZ_6 && sdk >= MIN_6GHZ_SDK && has6
                && valid6GHzFrequency(frequencyMhz);
    }

    /** Prefer 6 GHz, then 5 GHz, then 2.4 GHz. */
    public static int[] automaticBands(boolean has6, boolean has5, boolean has24) {
        // Sized to the number of true flags, so with only has5 and has24 set the result is {GHZ_5,
        // GHZ_24}, and with no flags it is empty.
        int[] result = new int[(has6 ? 1 : 0) + (has5 ? 1 : 0) + (has24 ? 1 : 0)];
        int index = 0;
        if (has6) result[index++] = GHZ_6;
        if (has5) result[index++] = GHZ_5;
        if (has24) result[index] = GHZ_24;
        return result;
    }

    public static boolean matches(int band, int frequencyMhz) {
        if (band == AUTO) return true;
        if (frequencyMhz <= 0) return false;
        if (band == GHZ_24) return frequencyMhz >= 2400 && frequencyMhz <= 2500;
        if (band == GHZ_5) return frequencyMhz >= 4900 && frequencyMhz < 5925;
        return band == GHZ_6 && valid6GHzFrequency(frequencyMhz);
    }

    public static boolean valid6GHzFrequency(int frequencyMhz) {
        // Accepts 5935 or the 20 MHz grid from 5955 to 7115, so 5975 passes and 5965 fails.
        return frequencyMhz == 5935
                || (frequencyMhz >= 5955 && frequencyMhz <= 7115
                && (frequencyMhz - 5955) % 20 == 0);
    }

    public static int choose6GHzFrequency(
            int[] frequencies, int[] widths, int contiguous80MHzMask) {
        if (frequencies == null || widths == null || frequencies.length != widths.length
                || contiguous80MHzMask == 0) {
            return 0;
        }
        int lowest = 0;
        int preferred80 = 0;
        for (int i = 0; i < frequencies.length; i++) {
            int frequency = frequencies[i];
            // Skips entries whose width bits share nothing with the mask or whose frequency is off
            // the 6 GHz grid.
            if ((widths[i] & contiguous80MHzMask) == 0 || !valid6GHzFrequency(frequency)) {
                continue;
            }
            if (lowest == 0 || frequency < lowest) lowest = frequency;
            // Entries on the 80 MHz grid starting at 5975 win over the plain lowest; given valid
            // 5955 and 6055, 6055 is chosen because 6055 minus 5975 is 80.
            boolean is80Primary = frequency >= 5975
                    && (frequency - 5975) % 80 == 0;
            if (is80Primary && (preferred80 == 0 || frequency < preferred80)) {
                preferred80 = frequency;
            }
        }
        // Returns 0 when no entry qualifies, just as for mismatched arrays or a zero mask.
        return preferred80 > 0 ? preferred80 : lowest;
    }

    /** Returns the highest band present in both masks, or AUTO if none is shared. */
    public static int fastestCommonBand(int senderMask, int receiverMask) {
        // Bit 4 maps to GHZ_6, bit 2 to GHZ_5 and bit 1 to GHZ_24; masks 7 and 3 share 3, giving
        // GHZ_5.
        int shared = senderMask & receiverMask;
        if ((shared & 4) != 0) return GHZ_6;
        if ((shared & 2) != 0) return GHZ_5;
        if ((shared & 1) != 0) return GHZ_24;
        return AUTO;
    }
}
