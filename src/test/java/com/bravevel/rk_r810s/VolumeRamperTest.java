package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravevel.rk_r810s.control.VolumeRamper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The ramp behind the held volume buttons; its Timer ticks in real time, so the test waits. */
@RunWith(RobolectricTestRunner.class)
public class VolumeRamperTest {
    private final List<Integer> heard = new ArrayList<>();

    /** Runs the main looper until {@code count} volumes have been reported (at most 10 s). */
    private void awaitVolumes(int count) throws InterruptedException {
        // The cap makes a stalled ramp fail the assert below instead of hanging the run.
        long end = System.currentTimeMillis() + 10_000;
        while (heard.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            AppHarness.idle();
        }
    }

    @Test
    public void holdingRampsFasterClampsAndReleaseStops() throws Exception {
        VolumeRamper ramper = new VolumeRamper(0, 35);
        ramper.setVolumeListener(heard::add);

        ramper.start(0);
        assertEquals(List.of(1), heard); // one step at once

        awaitVolumes(12); // then steps of 1, 1, 1, 3 x5, 10, clamped at the top
        // Each report adds its step to the last one: 4+3=7 and 19+10=29; 29+10=39 is held at the
        // top value, 35.
        assertEquals(List.of(1, 2, 3, 4, 7, 10, 13, 16, 19, 29, 35, 35), heard.subList(0, 12));
        ramper.stop();
        AppHarness.idle();
        int atStop = heard.size();
        // A tick reported after stop would grow the list during this wait.
        Thread.sleep(450);
        AppHarness.idle();
        assertEquals(atStop, heard.size());

        heard.clear();
        ramper.setVolume(4);
        ramper.start(1); // a fresh hold starts again with steps of 1, clamped at the bottom
        awaitVolumes(6);
        ramper.stop();
        // Steps past 0 stay at 0 and never go negative.
        assertEquals(List.of(3, 2, 1, 0, 0, 0), heard.subList(0, 6));
        assertTrue(heard.stream().allMatch(v -> v >= 0));
    }
}
