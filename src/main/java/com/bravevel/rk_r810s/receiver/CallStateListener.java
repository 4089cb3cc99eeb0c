package com.bravevel.rk_r810s.receiver;

/**
 * Callback interface for phone call state changes.
 */
public interface CallStateListener {

    /** Called when the phone starts ringing or goes off hook */
    void onCallConnected();

    /** Called when a phone call disconnects */
    void onCallDisconnected();
}
