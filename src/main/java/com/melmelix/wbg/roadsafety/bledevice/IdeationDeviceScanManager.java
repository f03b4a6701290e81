/*
 * Wraps the system Bluetooth adapter in a process-wide singleton that asks for Bluetooth to be
 * enabled at creation, starts and stops LE scans, and looks up devices by MAC address. Scan
 * results reach one fixed LeScanCallback and are passed to the DeviceScanCallBack given to
 * setScanCallBack, so that must be set before startScan.
 */
package com.melmelix.wbg.roadsafety.bledevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class IdeationDeviceScanManager {
	/**
	 * Created lazily by createInstance; the first caller's Context is kept for the life of the
	 * process.
	 */
	private static IdeationDeviceScanManager instance;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private Context context;
	private DeviceScanCallBack scanCallBack;
	/**
	 * The same callback object goes to startLeScan and stopLeScan; stopLeScan only ends a scan
	 * started with that same object.
	 */
	private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
			Log.i("tenpi", "IdeationDeviceScanManager, LeScanCallback, onLeScan()");
			// Requires setScanCallBack to have been called; otherwise this throws a
			// NullPointerException on the first result.
			scanCallBack.onLeScan(device, i, bytes);
		}
	};

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static IdeationDeviceScanManager createInstance(Context context) {
        if (instance == null)
            instance = new IdeationDeviceScanManager(context);
		return instance;
	}

	private IdeationDeviceScanManager(Context context) {
		this.context = context;
		init();
	}

	public void setScanCallBack(DeviceScanCallBack scanCallBack) {
		this.scanCallBack = scanCallBack;
	}

	public boolean supportBle() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Initializes a Bluetooth adapter. For API level 18 and above, get a
	 * reference to BluetoothAdapter through BluetoothManager.
	 */
	private void init() {
		Log.i("tenpi", "IdeationDeviceScanManager, init()");
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		// enable() only starts the switch-on and returns at once, so bluetoothIsEnable can still
		// return false right after construction.
		if(bluetoothAdapter.isEnabled() == false)
			bluetoothAdapter.enable();
	}

	public boolean bluetoothIsEnable() {
		return bluetoothAdapter.isEnabled();
	}


	public void startScan() {
		Log.i("tenpi", "IdeationDeviceScanManager, startScan()");
		bluetoothAdapter.startLeScan(callback);
	}

	public void stopScan() {
		Log.i("tenpi", "IdeationDeviceScanManager, stopScan()");
		bluetoothAdapter.stopLeScan(callback);
	}

	/**
	 * Does nothing if already on; the log line means only that the request was made, not that
	 * Bluetooth is on yet.
	 */
	public void swithOnBluetooth(){
		if (!(bluetoothAdapter.isEnabled())) {
			bluetoothAdapter.enable();
			Log.i("tenpi", "IdeationDeviceScanManager, switched On Bluetooth, swithOnBluetooth()");
		}
	}

    /**
     * getRemoteDevice returns a device object even if nothing with that address is nearby, and
     * throws IllegalArgumentException for a malformed address.
     */
    public BluetoothDevice getDeviceByMacAddress(String address) {
		return bluetoothAdapter.getRemoteDevice(address);
	}

	
}
