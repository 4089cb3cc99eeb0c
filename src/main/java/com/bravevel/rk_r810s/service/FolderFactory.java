package com.bravevel.rk_r810s.service;

import android.content.Context;

import com.bravevel.rk_r810s.util.PrefsHelper;

public class FolderFactory {

    /**
     * Load folder entry from SharedPreferences.
     *
     * @param context application context
     * @param index folder index
     * @return loaded FolderEntry
     */
    public static FolderEntry loadFolder(Context context, int index) {
        FolderEntry entry = new FolderEntry();
        // Keys are "<index>-<field>" in the "folder_data" prefs, so index 3 gives
        // "3-folderCluster". Each cast assumes the stored value has the same type as its default,
        // and a missing key yields 0, "" or false.
        entry.setCluster((Integer) PrefsHelper.getPref(context, "folder_data", String.format("%d-folderCluster", index), 0));
        entry.setTrackStart((Integer) PrefsHelper.getPref(context, "folder_data", String.format("%d-trackStartIndex", index), 0));
        entry.setTrackEndIndex((Integer) PrefsHelper.getPref(context, "folder_data", String.format("%d-trackEndIndex", index), 0));
        entry.setTrackNum((Integer) PrefsHelper.getPref(context, "folder_data", String.format("%d-trackNum", index), 0));
        entry.setName((String) PrefsHelper.getPref(context, "folder_data", String.format("%d-folderString", index), ""));
        entry.setComplete((Boolean) PrefsHelper.getPref(context, "folder_data", String.format("%d-isChecked", index), false));
        entry.setReady((Boolean) PrefsHelper.getPref(context, "folder_data", String.format("%d-isListed", index), false));
        return entry;
    }

    /**
     * Save folder entry to SharedPreferences.
     *
     * @param context application context
     * @param index folder index
     * @param entry folder entry to save
     */
    public static void saveFolder(Context context, int index, FolderEntry entry) {
        // These keys must match loadFolder exactly, including the name key "folderString", or
        // saved values load as defaults.
        PrefsHelper.putPref(context, "folder_data", String.format("%d-folderCluster", index), entry.getCluster());
        PrefsHelper.putPref(context, "folder_data", String.format("%d-trackStartIndex", index), entry.getStartIndex());
        PrefsHelper.putPref(context, "folder_data", String.format("%d-trackEndIndex", index), entry.getTrackEndIndex());
        PrefsHelper.putPref(context, "folder_data", String.format("%d-trackNum", index), entry.getTrackNum());
        // Seven separate puts are made, so a reader running between them can see a mix of old and
        // new fields for this index.
        PrefsHelper.putPref(context, "folder_data", String.format("%d-folderString", index), entry.getName());
        PrefsHelper.putPref(context, "folder_data", String.format("%d-isChecked", index), entry.isComplete());
        PrefsHelper.putPref(context, "folder_data", String.format("%d-isListed", index), entry.isAvailable());
    }

    /**
     * Load just the folder name.
     *
     * @param context application context
     * @param index folder index
     * @return folder name or empty string
     */
    public static String getFolderKey(Context context, int index) {
        // This reads the same key as loadFolder, and a folder never saved returns "".
        return (String) PrefsHelper.getPref(context, "folder_data", String.format("%d-folderString", index), "");
    }
}
