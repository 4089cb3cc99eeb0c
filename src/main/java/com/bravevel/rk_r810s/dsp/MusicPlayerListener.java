package com.bravevel.rk_r810s.dsp;

/**
 * Callbacks from the music player screen; onControl receives the device control codes used by the
 * fragment.
 */
public interface MusicPlayerListener {
    void onPlay();
    void onControl(int id);
    void onPause();
    void onSeek(int index);

    void onSelectTrack(int index);

    void onVolumeChange(int volume);

    void onInputModeChange(int mode);
}
