/*
 * Receives mode taps (1 to 8) and encoded per-channel volume writes.
 */
package com.bravevel.rk_r810s.dsp;

public interface DspListener {
    void onModeChanged(int mode);
    void setChannelVolume(int id, int value);
}
