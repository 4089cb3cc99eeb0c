/*
 * Scans for BLE devices from onStart until onStop with the platform's LE scan callback. Each
 * result is posted to the main thread, where addDevice appends its address and a display row to
 * two lists that share an index. A tapped row's position therefore maps straight to its address,
 * which goes to the listener given to setListener.
 */
package com.bravevel.rk_r810s.dialog;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravevel.rk_r810s.R;

import java.util.ArrayList;

/**
 * Lists the BLE devices found while the dialog is shown; a tapped row reports its address.
 */
public class DeviceListDialog extends DialogFragment {
    /**
     * The scan callback is not tied to the main thread, so it posts through this handler to keep
     * every change to the lists and the adapter on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Parallel to rows: index i of both lists describes the same device, because addDevice always
     * appends to both together.
     */
    private final ArrayList<String> addresses = new ArrayList<String>();
    /**
     * Backing list of the ArrayAdapter, so adding to it and then notifying is how the list view
     * grows.
     */
    private final ArrayList<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> listAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private DeviceSelectListener listener;

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Read on the callback's thread and captured as finals for the posted runnable.
            final String name = device.getName();
            final String address = device.getAddress();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addDevice(name, address);
                }
            });
        }
    };

    public DeviceListDialog() {
    }

    /**
     * The context is not kept; the dialog works with its activity once shown.
     */
    public DeviceListDialog(Context context) {
    }

    public void setListener(DeviceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_device_list, container, false);
        ListView listView = (ListView) contentView.findViewById(R.id.lv_device_list);
        listAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes addresses directly, which holds only while both lists grow
                // in step.
                listener.onDeviceSelected(addresses.get(position));
            }
        });
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Scanning starts each time the dialog becomes visible. The lists survive a stop and
        // restart, so devices already shown stay listed and are skipped when seen again.
        BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        bluetoothAdapter.startLeScan(scanCallback);
    }

    @Override
    public void onStop() {
        // The same callback object used to start the scan must be passed to stop it.
        bluetoothAdapter.stopLeScan(scanCallback);
        super.onStop();
    }

    /**
     * Runs on the main thread; a device already listed is skipped.
     */
    private void addDevice(String name, String address) {
        // Repeated advertisements from one device arrive many times; contains does a linear search
        // over the known addresses.
        if (address == null || addresses.contains(address)) {
            return;
        }
        addresses.add(address);
        // A device without a name shows only its address; one named "Amp" shows "Amp" and the
        // address on a second line.
        rows.add(name == null ? address : name + "\n" + address);
        listAdapter.notifyDataSetChanged();
    }
}
