package com.bravevel.rk_r810s.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bravevel.rk_r810s.util.DebugLog;

/**
 * Broadcast receiver for phone call state changes.
 * <p>
 * Registers a phone state listener and reports the start and end
 * of a call to the registered callback.
 */
public class PhoneReceiver extends BroadcastReceiver {

    /** Call state callback listener */
    private static CallStateListener callback;
    
    /** Whether phone call is currently active */
    private static boolean inCall = false;


    /**
     * Set callback for call state changes.
     * 
     * @param listener callback to notify on call state changes
     */
    public static void setCallback(CallStateListener listener) {
        // callback and inCall are static, so every receiver instance shares them; a later
        // setCallback replaces the earlier listener.
        callback = listener;
    }


    /**
     * Phone state listener for monitoring telephony state.
     */
    static PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // RINGING and OFFHOOK both count as "in call", so an answered incoming call (RINGING
            // then OFFHOOK) reports connected only once. IDLE reports disconnected only after one
            // of them, so repeated IDLE states are ignored.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Call ended
                    if (inCall) {
                        inCall = false;
                        notifyCallState(incomingNumber);
                    }
                    break;
                    
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Call connected
                    if (!inCall) {
                        inCall = true;
                        notifyCallState(incomingNumber);
                    }
                    break;
                    
                case TelephonyManager.CALL_STATE_RINGING:
                    // Phone ringing
                    if (!inCall) {
                        inCall = true;
                        notifyCallState(incomingNumber);
                    }
                    break;
            }
        }
    };


    /**
     * Notify callback of call state change.
     * 
     * @param incomingNumber the phone number (may be null/empty)
     */
    private static void notifyCallState(String incomingNumber) {
        // inCall has already been updated and decides which callback fires. With no callback set,
        // inCall still changes, so the next transition is judged against it.
        if (callback != null) {
            if (inCall) {
                DebugLog.logInfo("PhoneReceiver", "=== 电话接听: " + incomingNumber);
                callback.onCallConnected();
            } else {
                DebugLog.logInfo("PhoneReceiver", "=== 电话挂断: " + incomingNumber);
                callback.onCallDisconnected();
            }
        }
    }


    /**
     * Handle broadcast intents.
     * <p>
     * Filters outgoing call intents and listens for phone state changes.
     * 
     * @param context the application context
     * @param intent the received broadcast intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // Ignore outgoing call intents
        } else {
            // Register phone state listener for all other events
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Every broadcast other than ACTION_NEW_OUTGOING_CALL calls listen with the one shared
            // listener, so repeated broadcasts register no more listeners. Call states then arrive
            // through onCallStateChanged, not from the intent itself.
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
