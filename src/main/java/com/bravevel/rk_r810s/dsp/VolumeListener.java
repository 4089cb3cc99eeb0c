/*
 * Receives the knob's whole-number value each time the user turns the knob.
 */
package com.bravevel.rk_r810s.dsp;

public interface VolumeListener {
    void onVolumeChanged(int vol);
}
