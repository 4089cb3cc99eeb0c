/*
 * Receives each volume value the ramper computes on every step.
 */
package com.bravevel.rk_r810s.control;

public interface VolumeListener {
    void onVolumeChanged(int volume);
}
