/*
 * Queries external audio media, keeps rows whose IS_MUSIC value is not 0, turns each row into a
 * Song and returns them sorted by the caller's comparator. A null cursor gives an empty list.
 */
package com.bravevel.rk_r810s.music;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the music files of the device from the media store.
 */
public class SongLoader {

    /**
     * Column order here does not matter, because indices are looked up by name below.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION
    };

    public static List<Song> loadSongs(Context context, Comparator<Song> comparator) {
        List<Song> songs = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, null);
        if (cursor == null) {
            return songs;
        }
        try {
            // A missing column throws IllegalArgumentException; the finally block still closes the
            // cursor.
            int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            int titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            int artistIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            int albumIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            while (cursor.moveToNext()) {
                // 标题为空时用空字符串，排序时不会出错
                String title = cursor.getString(titleIndex);
                songs.add(new Song(cursor.getString(pathIndex), title == null ? "" : title,
                        cursor.getString(artistIndex), cursor.getLong(albumIndex),
                        cursor.getInt(durationIndex)));
            }
        } finally {
            cursor.close();
        }
        // Sorting happens after the cursor is closed. Collections.sort is stable, so songs the
        // comparator ranks equal keep their query order.
        Collections.sort(songs, comparator);
        return songs;
    }
}
