package com.bravevel.rk_r810s.music;

/**
 * A song in the play list with its pinyin initial.
 */
public class SongListItem {
    private Song song;
    private int initialCode;
    private String initialLabel;

    public SongListItem(Song song) {
        this.song = song;
    }

    public Song getSong() {
        return song;
    }

    public void setInitialCode(int initialCode) {
        this.initialCode = initialCode;
    }

    public void setInitialLabel(String initialLabel) {
        this.initialLabel = initialLabel;
    }
}
