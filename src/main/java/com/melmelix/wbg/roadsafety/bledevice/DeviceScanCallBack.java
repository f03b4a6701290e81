/*
 * Receives each LE scan result, forwarded by IdeationDeviceScanManager.
 */
package com.melmelix.wbg.roadsafety.bledevice;

import android.bluetooth.BluetoothDevice;

public interface DeviceScanCallBack {
	void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
