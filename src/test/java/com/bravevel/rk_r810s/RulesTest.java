package com.bravevel.rk_r810s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravevel.rk_r810s.service.FolderEntry;
import com.bravevel.rk_r810s.service.FolderFactory;
import com.bravevel.rk_r810s.service.TrackEntry;
import com.bravevel.rk_r810s.service.TrackFactory;
import com.bravevel.rk_r810s.util.RateTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Value encodings sent to the amplifier and the saved folder/track lists. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void offsetEncodingRoundTripsMusicVolumesAndFlagsAt500() {
        for (int vol = 0; vol <= 100; vol++) {
            assertEquals(vol + 500, RateTables.encodeOffset(false, vol));
            assertEquals(vol, RateTables.decodeOffset(RateTables.encodeOffset(false, vol)));
            assertEquals(vol, RateTables.decodeOffset(RateTables.encodeOffset(true, vol)));
        }
        assertEquals(499, RateTables.decodeOffset(499));
        assertEquals(0, RateTables.decodeOffset(500));
    }

    @Test
    public void scaledEncodingRoundTripsMainVolumesAndFlagsAt5000() {
        for (int vol = 0; vol <= 106; vol++) {
            assertEquals(vol * 10 + 5000, RateTables.encodeScaled(false, vol));
            assertEquals(vol, RateTables.decodeScaled(RateTables.encodeScaled(false, vol)));
            assertEquals(vol, RateTables.decodeScaled(RateTables.encodeScaled(true, vol)));
        }
        assertEquals(499, RateTables.decodeScaled(4999));
        assertEquals(0, RateTables.decodeScaled(5000));
        assertEquals(12, RateTables.decodeScaled(5129));
    }

    @Test
    public void savedFolderLoadsBackAndItsNameIsReadByKey() {
        FolderEntry f = new FolderEntry();
        f.setCluster(77);
        f.setTrackStart(40);
        f.setTrackEndIndex(52);
        f.setTrackNum(13);
        f.setName("Rock");
        f.setComplete(true);
        f.setReady(true);
        FolderFactory.saveFolder(context, 3, f);

        FolderEntry back = FolderFactory.loadFolder(context, 3);
        assertEquals(77, back.getCluster());
        assertEquals(40, back.getStartIndex());
        assertEquals(52, back.getTrackEndIndex());
        assertEquals(13, back.getTrackNum());
        assertEquals("Rock", back.getName());
        assertTrue(back.isComplete());
        assertTrue(back.isAvailable());
        assertEquals("Rock", FolderFactory.getFolderKey(context, 3));
        assertEquals("", FolderFactory.getFolderKey(context, 4));
        assertFalse(FolderFactory.loadFolder(context, 4).isAvailable());
    }

    @Test
    public void savedTrackLoadsBackAndItsNameAndFolderAreReadByKey() {
        TrackEntry t = new TrackEntry();
        t.setCluster(901);
        t.setFolderIndex(3);
        t.setName("Song 5");
        t.setId3Read(true);
        TrackFactory.saveTrack(context, 12, t);

        TrackEntry back = TrackFactory.loadTrack(context, 12);
        assertEquals(901, back.getCluster());
        assertEquals(3, back.getFolderIndex());
        assertEquals("Song 5", back.getName());
        assertTrue(back.isId3Read());
        assertEquals("Song 5", TrackFactory.getTrackKey(context, 12));
        assertEquals(3, TrackFactory.getFolderIndex(context, 12));
        assertEquals("", TrackFactory.getTrackKey(context, 1));
        assertEquals(0, TrackFactory.getFolderIndex(context, 1));
    }
}
