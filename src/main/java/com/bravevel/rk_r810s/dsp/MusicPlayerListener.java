/*
 * Callbacks through which the player screen sends user actions, commands, volume and mode changes
 * to its owner.
 */
package com.bravevel.rk_r810s.dsp;

public interface MusicPlayerListener {
    void onBack();
    void onControl(int id);
    void onRefresh();
    void onListItemClick(int index);

    void onListItemTouch(int index);

    void onVolumeChange(int volume);

    void onInputModeChange(int mode);
}
