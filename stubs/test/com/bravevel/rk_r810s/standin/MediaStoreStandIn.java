// Stand-in for the phone's MediaStore and its audio files: lists songs and lets the app play them.
package com.bravevel.rk_r810s.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Install with {@code MediaStoreStandIn.install(new Entry(path, title, artist, albumId, ms), ...)}
 * before the app starts; every song is then listed under the "media" authority and playable by
 * MediaPlayer and readable by MediaExtractor.
 */
public class MediaStoreStandIn extends ContentProvider {

    /** One audio file on the phone. */
    public static final class Entry {
        final String path;
        final String title;
        final String artist;
        final long albumId;
        final int durationMs;

        public Entry(String path, String title, String artist, long albumId, int durationMs) {
            this.path = path;
            this.title = title;
            this.artist = artist;
            this.albumId = albumId;
            this.durationMs = durationMs;
        }
    }

    private static final String[] COLUMNS = {
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION
    };

    private List<Entry> songs = Collections.emptyList();

    /** Registers the songs as the phone's music and makes each one playable. */
    public static MediaStoreStandIn install(Entry... songs) {
        MediaStoreStandIn provider =
                Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
        provider.songs = Arrays.asList(songs);
        for (Entry song : songs) {
            DataSource source = DataSource.toDataSource(song.path);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(song.durationMs, 0));
            MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 320000);
            ShadowMediaExtractor.addTrack(source, format, new byte[1024]);
        }
        return provider;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Only the external audio URI gets rows here and every other URI gives null, whereas
        // MediaStore also answers others such as internal audio, images and video.
        if (!MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return null;
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        // Selection, selection arguments and sort order are ignored, so every song comes back in
        // install order, where MediaStore would filter and sort.
        for (Entry song : songs) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(song, columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(Entry song, String column) {
        switch (column) {
            case MediaStore.Audio.Media.DATA: return song.path;
            case MediaStore.Audio.Media.TITLE: return song.title;
            case MediaStore.Audio.Media.ARTIST: return song.artist;
            case MediaStore.Audio.Media.ALBUM_ID: return song.albumId;
            case MediaStore.Audio.Media.DURATION: return song.durationMs;
            default: throw new IllegalArgumentException("no column " + column);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, unlike MediaStore, which reports MIME types for its URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update all throw here, while MediaStore supports them.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
