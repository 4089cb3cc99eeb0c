/*
 * Pairs with a remote Bluetooth device and connects it as an A2DP audio sink, reporting progress
 * to a BluetoothAudioCallback. start reverses the colon-separated address, resolves the device,
 * asks for the A2DP profile proxy (which arrives later in profileListener) and registers
 * stateReceiver for connection and bond broadcasts. connect then bonds, or connects straight away
 * through the proxy if the device is already bonded. The receiver keeps the connected flag
 * current, forwards changes to the callback, and runs the A2DP connect once bonding finishes.
 * setCallback and start must both come before connect, and stop releases the proxy and the
 * receiver.
 */
package com.bravevel.rk_r810s.control;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.bravevel.rk_r810s.util.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothAudioExecutor {
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothAudioCallback callback;
    /**
     * Holds the reversed form of the address passed to start; it is the address used to look up
     * the device.
     */
    private String address;
    private boolean registered;
    /**
     * Set from the proxy's state when the profile connects, then updated by the receiver;
     * isConnected returns it.
     */
    private boolean connected;
    /**
     * Null until onServiceConnected delivers the proxy; until then connectA2dp logs and does
     * nothing.
     */
    private BluetoothA2dp a2dp = null;
    /**
     * Stays null if start got an address that fails the adapter's check; bond and connectA2dp then
     * return early.
     */
    private BluetoothDevice device;

    public BluetoothAudioExecutor() {
    }

    @SuppressLint("ValidFragment")
    public BluetoothAudioExecutor(Context context) {
        super();
        this.context = context;
    }

    /**
     * Reverses the order of the colon-separated groups, not the characters inside them:
     * "11:22:33:44:55:66" becomes "66:55:44:33:22:11".
     */
    private String reverseAddress(String address) {
        String[] addrArray = address.split(":");
        if (addrArray == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < addrArray.length; i++) {
            buffer.append(addrArray[addrArray.length - 1 - i]);
            // The separator goes only between groups, so the result has no trailing colon.
            if (i != addrArray.length - 1) {
                buffer.append(":");
            }
        }
        return buffer.toString();
    }

    /**
     * 配对蓝牙
     */
    private void bond() {
        if (device == null) {
            DebugLog.logInfo("BTAudioExecutor", "mBtDeviceToConnect == null");
            return;
        }
        // Fires before the bond state is checked, so the callback hears it on both paths; a
        // callback left unset here throws NullPointerException.
        callback.onBondRequested();
        // An already bonded device sends no further bond broadcast, so the connect has to be
        // started directly.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            DebugLog.logInfo("BTAudioExecutor", "createBond already - " + device.getAddress());
            connectA2dp();
        } else {
            DebugLog.logInfo("BTAudioExecutor", "createBond now - " + device.getAddress());
            // createBond runs only on API 19 and up; its result comes back through the BOND_BONDED
            // case of stateReceiver, which then calls connectA2dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                device.createBond();
            }
        }
    }

    /**
     * 连接A2dp
     */
    private void connectA2dp() {
        // The proxy comes asynchronously from getProfileProxy in start; a connect issued before it
        // arrives is dropped without any callback.
        if (a2dp == null) {
            DebugLog.logInfo("BTAudioExecutor", "mBta2dp == null");
            return;
        }
        if (device == null) {
            DebugLog.logInfo("BTAudioExecutor", "mBtDeviceToConnect == null");
            return;
        }
        DebugLog.logInfo("BTAudioExecutor", "connectBtDevice A2dp!");
        try {
            // The connect method is looked up by reflection; a failure is reported to the callback
            // as a disconnect.
            Method con = a2dp.getClass().getMethod("connect", BluetoothDevice.class);
            // The call's return value is ignored; success shows up only later as an
            // ACTION_CONNECTION_STATE_CHANGED broadcast handled by stateReceiver.
            con.invoke(a2dp, device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            callback.onDisconnected();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            callback.onDisconnected();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            callback.onDisconnected();
        }
    }

    /**
     * 停止蓝牙连接。
     */
    public void stop() {
        if (a2dp != null) {
            adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
        }
        // The flag stops a second stop from unregistering again, since unregisterReceiver throws
        // for a receiver that is not registered.
        if(registered) {
            registered = false;
            context.unregisterReceiver(stateReceiver);
        }
    }

    /**
     * 连接状态及配对状态广播接收
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the events of the device chosen in start() are handled.
            if (!intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(device)) {
                return;
            }
            switch (action) {
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing state extra gives -1, which matches no case, so such a broadcast
                    // is ignored.
                    switch (intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1)) {
                        case BluetoothA2dp.STATE_DISCONNECTED:
                            connected = false;
                            DebugLog.logInfo("BTAudioExecutor", "device: " + ((BluetoothDevice) intent.getParcelableExtra(
                                    BluetoothDevice.EXTRA_DEVICE)).getName() + " disconnected");
                            callback.onDisconnected();
                            break;
                        case BluetoothA2dp.STATE_CONNECTED:
                            connected = true;
                            DebugLog.logInfo("BTAudioExecutor", "device: " + ((BluetoothDevice) intent.getParcelableExtra(
                                    BluetoothDevice.EXTRA_DEVICE)).getName() + " connected");
                            callback.onConnected();
                            break;
                        case BluetoothA2dp.STATE_CONNECTING:
                            DebugLog.logInfo("BTAudioExecutor", "device: " + ((BluetoothDevice) intent.getParcelableExtra(
                                    BluetoothDevice.EXTRA_DEVICE)).getName() + " connecting");
                            break;
                        case BluetoothA2dp.STATE_DISCONNECTING:
                            DebugLog.logInfo("BTAudioExecutor", "device: " + ((BluetoothDevice) intent.getParcelableExtra(
                                    BluetoothDevice.EXTRA_DEVICE)).getName() + " disconnecting");
                            break;
                    }
                    break;

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // A missing bond state reads as BOND_NONE and is only logged.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    switch (bondState) {
                        case BluetoothDevice.BOND_NONE:
                            DebugLog.logInfo("BTAudioExecutor", "Device:" + btDevice.getName() + " not bonded.");
                            break;
                        // The chosen device reaching BOND_BONDED triggers connectA2dp.
                        case BluetoothDevice.BOND_BONDED:
                            DebugLog.logInfo("BTAudioExecutor", "Device:" + btDevice.getName() + " bonded.");
                            connectA2dp();
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            DebugLog.logInfo("BTAudioExecutor", "Device:" + btDevice.getName() + " bonding.");
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Stores the A2DP proxy once the system binds it and seeds connected from the device's current
     * state, counting CONNECTING as connected.
     */
    BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            DebugLog.logInfo("BTAudioExecutor", "onServiceConnected profile: " + profile);
            if (profile == BluetoothProfile.A2DP) {
                a2dp = (BluetoothA2dp) proxy;

                if (a2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED
                        || a2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING) {
                    connected = true;
                } else {
                    connected = false;
                }
            }
        }

        public void onServiceDisconnected(int profile) {
            DebugLog.logInfo("BTAudioExecutor", "onServiceDisconnected profile: " + profile);
        }
    };

    public void setCallback(BluetoothAudioCallback callback) {
        this.callback = callback;
    }

    /**
     * 启动蓝牙音频
     */
    public void start(String deviceAddress) {
        // The device is looked up by the reversed address; the original is kept only for logging.
        this.address = reverseAddress(deviceAddress);
        DebugLog.logInfo("BTAudioExecutor", "btAudioStart BT-Data - " + deviceAddress);
        DebugLog.logInfo("BTAudioExecutor", "btAudioStart BT-Audio - " + address);
        // a2dp
        adapter = BluetoothAdapter.getDefaultAdapter();
        // An address that fails the check leaves device as it was, which is null on the first
        // start.
        if (adapter.checkBluetoothAddress(address)) {
            device = adapter.getRemoteDevice(address);
        }

        // Returns at once; the proxy is handed to profileListener later, so a2dp may still be null
        // right after start.
        adapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
        IntentFilter intentFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(stateReceiver, intentFilter);
        // The connected flag is reset here and stays false until the proxy listener or the
        // receiver reports otherwise.
        registered = true;
        connected = false;
    }

    /**
     * Needs start first, so that device and, if possible, the proxy are set.
     */
    public void connect() {
        bond();
    }

    public boolean isConnected() {
        return connected;
    }
}
