/*
 * Callback through which the list screen reports folder and track taps by list position, plus back
 * and refresh presses.
 */
package com.bravevel.rk_r810s.dsp;

public interface PlayControlListener {

    void onFolderClick(int position);
    void onTrackClick(int position);

    void onBack();
    void onRefresh();

}
