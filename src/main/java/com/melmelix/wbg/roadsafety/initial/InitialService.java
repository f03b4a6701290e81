/*
 * Runs as a started, unbound Android service that keeps a paired BLE button device connected and
 * turns its button events into in-app broadcasts. On each start it reuses the device held in
 * ApplicationDataHolder or, if none, builds one from the stored user's name and MAC-address
 * properties and saves it back to the holder. Either way the service is the device's listener.
 * Each value the device reports is parsed by the handler registered for its device type in
 * RoadSafetyApplication.typeDeviceMap. The action string that handler returns is broadcast to
 * receivers in this app's package.
 */
package com.melmelix.wbg.roadsafety.initial;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.melmelix.wbg.roadsafety.application.RoadSafetyApplication;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserPropertiesObject;
import com.melmelix.wbg.roadsafety.bledevice.DeviceListener;
import com.melmelix.wbg.roadsafety.bledevice.IdeationDevice;
import com.melmelix.wbg.roadsafety.bledevice.IdeationDeviceScanManager;
import com.melmelix.wbg.roadsafety.helper.DataBaseHelper;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.util.List;

public class InitialService extends Service implements DeviceListener {

	private String TAG = InitialService.class.getName();
	private IdeationDevice ideationDevice;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through startService.
        return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			Log.i(TAG, "service started");
			startIdeationDeviceScan();
			// The scan runs synchronously on each start command before the default start mode of
			// Service is returned.
			return super.onStartCommand(intent, flags, startId);
	}

	private void startIdeationDeviceScan() {

		Log.i(TAG, "startIdeationDeviceScan()");

		ideationDevice = ApplicationDataHolder.getInstance().getIdeationDevice();

		if (ideationDevice == null) {
			Log.i(TAG, "ideationDevice null");
			SourcingUserObject sourcingUserObject = DataBaseHelper.createInstance(getApplicationContext()).getSourcingUserObject();

			String pairedBLEDeviceName = null, pairedBLEDeviceAddress = null;

			if (sourcingUserObject != null) {
				Log.i(TAG, "sourcingUserObject found");

				List<SourcingUserPropertiesObject> properties = sourcingUserObject.getProperties();
				// The name is collected in a separate first pass so that it is known when the ID
				// pass builds the device, whatever the property order; with duplicate name entries
				// the last one wins.
				for (SourcingUserPropertiesObject property : properties) {
					if (property.getProperty().equals(ApplicationStringHolder.SOURCE_USER_PROPERTY_BLE_DEVICE_NAME)){
						pairedBLEDeviceName = property.getValue();
						Log.i(TAG, "pairedBLEDeviceName found: " + pairedBLEDeviceName);
					}
				}

				// Each property carrying the device ID triggers its own MAC lookup, so with
				// several entries the last successful build is the one kept.
				for (SourcingUserPropertiesObject property : properties) {
					if (property.getProperty().equals(ApplicationStringHolder.SOURCE_USER_PROPERTY_BLE_DEVICE_ID)) {
						pairedBLEDeviceAddress = property.getValue();
						Log.i(TAG, "pairedBLEDeviceAddress found: " + pairedBLEDeviceAddress);

						if (pairedBLEDeviceAddress != null && !pairedBLEDeviceAddress.equals("")) {

							IdeationDeviceScanManager ideationDeviceScanManager = IdeationDeviceScanManager.createInstance(this);
							BluetoothDevice bleDevice = ideationDeviceScanManager.getDeviceByMacAddress(pairedBLEDeviceAddress);
							// A device is built only when both the MAC lookup and the stored name
							// succeed; otherwise a warning toast is shown.
							if (bleDevice != null && pairedBLEDeviceName != null) {
								// The service passes itself as the listener, so values from this
								// device arrive in onGetValue.
								ideationDevice = new IdeationDevice(getApplicationContext(), pairedBLEDeviceAddress, pairedBLEDeviceName, bleDevice, this);
								if (!ideationDevice.isConnected()) {
									ideationDevice.connectGatt();
								}
							} else {
								// A service has no window for a dialog, so the warning is a toast.
								Toast.makeText(this, "Unable to pair with your device! Please try again...", Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			// The device is shared through ApplicationDataHolder only when one was built, so a
			// failed pairing leaves the holder empty and the next start retries.
			if (ideationDevice != null) {
				Log.i(TAG, "ideationDevice: " + ideationDevice.getTag());
				ApplicationDataHolder.getInstance().setIdeationDevice(ideationDevice);
			}

		} else {
			// A reused device is reconnected if needed, and the listener is re-registered because
			// the holder's device may still point at an earlier service instance.
			if (!ideationDevice.isConnected()) {
				ideationDevice.connectGatt();
			}
			ideationDevice.setDeviceListener(this);
		}
	}

	@Override
	public void onGetValue(String tag, byte[] value, BluetoothDevice bleDevice) {
		// The type comes from the stored device rather than the bleDevice argument, so it selects
		// the parser for the paired device.
		String deviceType = ideationDevice.getDeviceType();
		Log.i(TAG, "particular device type: " + deviceType);

		// The parser maps raw bytes to an action name, such as the click or hold actions that
		// IdeationBroadcastReceiver compares against.
		String action_performed = RoadSafetyApplication.typeDeviceMap.get(deviceType).parseData(value, bleDevice);
		broadcastButtonAction(action_performed);
	}

	private void broadcastButtonAction(String action_performed) {
		Intent intent = new Intent();
		intent.setAction(action_performed);
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Connection, write and RSSI events are ignored; only received values lead to a broadcast.
	 */
	@Override
	public void onConnected(String tag, BluetoothDevice device) {

	}

	@Override
	public void onDisconnected(String tag, BluetoothDevice device) {

	}

	@Override
	public void onWriteSuccess(String tag, byte[] value, BluetoothDevice device) {

	}

	@Override
	public void onGetRssi(String tag, int rssi, BluetoothDevice device) {

	}

}
