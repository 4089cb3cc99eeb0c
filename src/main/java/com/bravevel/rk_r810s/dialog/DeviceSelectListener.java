/*
 * Receives the address of the device chosen in DeviceListDialog.
 */
package com.bravevel.rk_r810s.dialog;

public interface DeviceSelectListener {

    void onDeviceSelected(String address);
}
