/*
 * Tests rules of WifiBandPolicy and P2pRetry through their static methods only, with fixed inputs
 * and expected outputs. The cases sit on the boundaries the assertions show: band edges in MHz,
 * SDK levels, empty or null arrays, and retry counts at and past the last allowed attempt.
 */
package com.bellanix.clonephone;

import static com.bellanix.clonephone.WifiBandPolicy.AUTO;
import static com.bellanix.clonephone.WifiBandPolicy.GHZ_24;
import static com.bellanix.clonephone.WifiBandPolicy.GHZ_5;
import static com.bellanix.clonephone.WifiBandPolicy.GHZ_6;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* Rules of WifiBandPolicy (which band a group may use) and P2pRetry (group creation retries). */
public class BandRulesTest {
    /**
     * A single false flag or an SDK level one below a passing case is enough to turn a selection
     * down. The band constant 7 fails even when every other argument is true.
     */
    @Test public void fixedBandsNeedBothSecurityModesSdkAndHardware() {
        assertTrue(WifiBandPolicy.canSelect(21, false, true, false, false, false, 0, AUTO));
        assertFalse(WifiBandPolicy.canSelect(35, false, false, true, true, true, 5975, AUTO));
        assertTrue(WifiBandPolicy.canSelect(29, true, true, true, false, false, 0, GHZ_24));
        assertFalse(WifiBandPolicy.canSelect(28, true, true, true, true, true, 5975, GHZ_24));
        assertFalse(WifiBandPolicy.canSelect(35, true, false, true, true, true, 5975, GHZ_5));
        assertFalse(WifiBandPolicy.canSelect(35, true, true, true, false, true, 5975, GHZ_5));
        assertTrue(WifiBandPolicy.canSelect(34, true, true, false, false, true, 5935, GHZ_6));
        assertFalse(WifiBandPolicy.canSelect(33, true, true, true, true, true, 5975, GHZ_6));
        assertFalse(WifiBandPolicy.canSelect(35, true, true, true, true, true, 5965, GHZ_6));
        assertFalse(WifiBandPolicy.canSelect(35, true, true, true, true, true, 5975, 7));
    }

    @Test public void bandsOrderFrequenciesAndSharedMasks() {
        // Bands come back fastest first, and a band appears only when its flag is true, so all
        // flags false gives an empty array.
        assertArrayEquals(new int[] {GHZ_6, GHZ_5, GHZ_24}, WifiBandPolicy.automaticBands(true, true, true));
        assertArrayEquals(new int[] {GHZ_5, GHZ_24}, WifiBandPolicy.automaticBands(false, true, true));
        assertArrayEquals(new int[] {GHZ_6}, WifiBandPolicy.automaticBands(true, false, false));
        assertArrayEquals(new int[0], WifiBandPolicy.automaticBands(false, false, false));
        // AUTO matches even the frequency -1.
        assertTrue(WifiBandPolicy.matches(AUTO, -1));
        // The 2.4 GHz range includes both ends, 2400 and 2500.
        assertTrue(WifiBandPolicy.matches(GHZ_24, 2400) && WifiBandPolicy.matches(GHZ_24, 2500));
        assertFalse(WifiBandPolicy.matches(GHZ_24, 2501) || WifiBandPolicy.matches(GHZ_24, 0));
        assertTrue(WifiBandPolicy.matches(GHZ_5, 4900) && WifiBandPolicy.matches(GHZ_5, 5924));
        assertFalse(WifiBandPolicy.matches(GHZ_5, 5925) || WifiBandPolicy.matches(GHZ_5, 4899));
        assertTrue(WifiBandPolicy.matches(GHZ_6, 5935) && WifiBandPolicy.matches(GHZ_6, 7115));
        // 6 GHz accepts 5935 and 7115 but not 5945, 5965 or 7135, so it is not a plain range
        // check; the unknown band 7 matches nothing.
        assertFalse(WifiBandPolicy.matches(GHZ_6, 5965) || WifiBandPolicy.matches(GHZ_6, 7135)
                || WifiBandPolicy.matches(GHZ_6, 5945) || WifiBandPolicy.matches(7, 5975));
        // Each pair of masks maps to the asserted band, and the last pair gets no common band, so
        // the result is AUTO.
        assertEquals(GHZ_5, WifiBandPolicy.fastestCommonBand(7, 3));
        assertEquals(GHZ_6, WifiBandPolicy.fastestCommonBand(5, 4));
        assertEquals(GHZ_24, WifiBandPolicy.fastestCommonBand(1, 5));
        assertEquals(AUTO, WifiBandPolicy.fastestCommonBand(4, 3));
    }

    @Test public void sixGhzChannelPrefersLowest80MHzPrimary() {
        int[] widths = {1, 1, 1, 1, 2};
        // With the same widths, two candidate lists give 6055 and 5955; the 5975 entry, the only
        // one with width 2, is never picked.
        assertEquals(6055, WifiBandPolicy.choose6GHzFrequency(new int[] {6135, 5955, 6055, 5965, 5975}, widths, 1));
        assertEquals(5955, WifiBandPolicy.choose6GHzFrequency(new int[] {6015, 5955, 5995, 5965, 5975}, widths, 1));
        // 0 means no choice: a lone width-2 candidate, a last argument of 0, an empty widths array
        // and null arrays all give 0.
        assertEquals(0, WifiBandPolicy.choose6GHzFrequency(new int[] {5955}, new int[] {2}, 1));
        assertEquals(0, WifiBandPolicy.choose6GHzFrequency(new int[] {5955}, new int[] {1}, 0));
        assertEquals(0, WifiBandPolicy.choose6GHzFrequency(new int[] {5955}, new int[0], 1));
        assertEquals(0, WifiBandPolicy.choose6GHzFrequency(null, null, 1));
    }

    @Test public void groupRetriesDoubleOnlyForBusyAndStopAfterThree() {
        // Delays for code 2 start at 750 ms and double with each attempt, 750 * 2^n, so attempt 2
        // gives 3000.
        assertEquals(750, P2pRetry.delay(2, 0));
        assertEquals(1500, P2pRetry.delay(2, 1));
        assertEquals(3000, P2pRetry.delay(2, 2));
        // Attempt 3, a negative attempt, and codes 0 and 1 all return -1, meaning no further
        // retry.
        assertEquals(-1, P2pRetry.delay(2, 3));
        assertEquals(-1, P2pRetry.delay(2, -1));
        assertEquals(-1, P2pRetry.delay(0, 0));
        assertEquals(-1, P2pRetry.delay(1, 1));
    }
}
