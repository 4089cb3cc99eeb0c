package com.bravevel.rk_r810s.music;

import android.provider.MediaStore;

/**
 * One audio file from the media store.
 */
public class Song {
    private String path;
    /**
     * Never null when built by SongLoader, which stores an empty string for a missing title.
     */
    private String title;
    /**
     * May be null or MediaStore.UNKNOWN_STRING; use getArtistName for display.
     */
    private String artist;
    private long albumId;
    private int duration;

    public Song(String path, String title, String artist, long albumId, int duration) {
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.albumId = albumId;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * The artist for display; a missing or "<unknown>" artist shows as empty text.
     */
    public String getArtistName() {
        if (artist == null || MediaStore.UNKNOWN_STRING.equals(artist)) {
            return "";
        }
        return artist;
    }

    public long getAlbumId() {
        return albumId;
    }

    /**
     * Length in milliseconds.
     */
    public int getDuration() {
        return duration;
    }
}
