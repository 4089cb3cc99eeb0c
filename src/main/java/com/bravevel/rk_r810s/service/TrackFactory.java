package com.bravevel.rk_r810s.service;

import android.content.Context;

import com.bravevel.rk_r810s.util.PrefsHelper;

public class TrackFactory {

    /**
     * Load track entry from SharedPreferences.
     *
     * @param context application context
     * @param index track index
     * @return loaded TrackEntry
     */
    public static TrackEntry loadTrack(Context context, int index) {
        TrackEntry entry = new TrackEntry();
        // Keys are "<index>-<field>" in the "track_data" prefs, so index 12 gives
        // "12-folderIndex". A missing key yields 0, "" or false, and each cast assumes the stored
        // type matches its default.
        entry.setCluster((Integer) PrefsHelper.getPref(context, "track_data", String.format("%d-trackCluster", index), 0));
        entry.setFolderIndex((Integer) PrefsHelper.getPref(context, "track_data", String.format("%d-folderIndex", index), 0));
        entry.setName((String) PrefsHelper.getPref(context, "track_data", String.format("%d-trackString", index), ""));
        entry.setId3Read((Boolean) PrefsHelper.getPref(context, "track_data", String.format("%d-isChecked", index), false));
        return entry;
    }

    /**
     * Save track entry to SharedPreferences.
     *
     * @param context application context
     * @param index track index
     * @param entry track entry to save
     */
    public static void saveTrack(Context context, int index, TrackEntry entry) {
        // These keys must match loadTrack exactly, including "trackString" for the name, or saved
        // values load as defaults.
        PrefsHelper.putPref(context, "track_data", String.format("%d-trackCluster", index), entry.getCluster());
        PrefsHelper.putPref(context, "track_data", String.format("%d-folderIndex", index), entry.getFolderIndex());
        PrefsHelper.putPref(context, "track_data", String.format("%d-trackString", index), entry.getName());
        PrefsHelper.putPref(context, "track_data", String.format("%d-isChecked", index), entry.isId3Read());
    }

    /**
     * Load just the track name.
     *
     * @param context application context
     * @param index track index
     * @return track name or empty string
     */
    public static String getTrackKey(Context context, int index) {
        return (String) PrefsHelper.getPref(context, "track_data", String.format("%d-trackString", index), "");
    }

    /**
     * Load just the folder index for a track.
     *
     * @param context application context
     * @param index track index
     * @return folder index or 0
     */
    public static int getFolderIndex(Context context, int index) {
        // A missing key returns 0, which cannot be told apart from a track stored with folder
        // index 0.
        return (Integer) PrefsHelper.getPref(context, "track_data", String.format("%d-folderIndex", index), 0);
    }
}
