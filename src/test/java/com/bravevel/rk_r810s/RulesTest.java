/*
 * Checks the two volume encodings in RateTables by round-tripping every volume in range and
 * decoding values at and just below each offset.
 */
package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;

import com.bravevel.rk_r810s.util.RateTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Value encodings sent to the amplifier. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void offsetEncodingRoundTripsMusicVolumesAndFlagsAt500() {
        for (int vol = 0; vol <= 100; vol++) {
            // Without the flag, a volume is offset by 500; with the flag the encoded form differs,
            // but decoding still gives the same volume back.
            assertEquals(vol + 500, RateTables.encodeOffset(false, vol));
            assertEquals(vol, RateTables.decodeOffset(RateTables.encodeOffset(false, vol)));
            assertEquals(vol, RateTables.decodeOffset(RateTables.encodeOffset(true, vol)));
        }
        // A value under 500 decodes as itself, and 500 decodes to 0.
        assertEquals(499, RateTables.decodeOffset(499));
        assertEquals(0, RateTables.decodeOffset(500));
    }

    @Test
    public void scaledEncodingRoundTripsMainVolumesAndFlagsAt5000() {
        for (int vol = 0; vol <= 106; vol++) {
            // Without the flag a main volume becomes vol * 10 + 5000, so 106 encodes as 6060.
            assertEquals(vol * 10 + 5000, RateTables.encodeScaled(false, vol));
            assertEquals(vol, RateTables.decodeScaled(RateTables.encodeScaled(false, vol)));
            assertEquals(vol, RateTables.decodeScaled(RateTables.encodeScaled(true, vol)));
        }
        // A value under 5000 comes back divided by ten with no offset removed, so 4999 gives 499;
        // above the offset the remainder is cut off, so 5129 gives 129 / 10 = 12.
        assertEquals(499, RateTables.decodeScaled(4999));
        assertEquals(0, RateTables.decodeScaled(5000));
        assertEquals(12, RateTables.decodeScaled(5129));
    }
}
