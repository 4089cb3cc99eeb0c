/*
 * Callback hooks through which the Bluetooth audio executor reports bond requests, connections and
 * disconnections.
 */
package com.bravevel.rk_r810s.control;

public interface BluetoothAudioCallback {
    void onBondRequested();

    void onConnected();

    void onDisconnected();
}
