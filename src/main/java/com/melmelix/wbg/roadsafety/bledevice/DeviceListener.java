/*
 * Callback contract for per-device Bluetooth events (connection, disconnection, received values,
 * completed writes and signal strength), each tagged with the MAC address and BluetoothDevice.
 */
package com.melmelix.wbg.roadsafety.bledevice;

import android.bluetooth.BluetoothDevice;

public interface DeviceListener {
	void onConnected(String mac, BluetoothDevice device);
	void onDisconnected(String mac, BluetoothDevice device);
	void onGetValue(String macAddress, byte[] value, BluetoothDevice device);
	void onWriteSuccess(String macAddress, byte[] value, BluetoothDevice device);
	void onGetRssi(String macAddress, int rssi, BluetoothDevice device);
}
