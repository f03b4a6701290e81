/*
 * Wraps one BluetoothDevice and runs its connection as a chain of GATT callbacks. connectGatt
 * opens the link, a connected state starts service discovery, and a successful discovery turns on
 * notifications for the device's type. From then on each notified value is passed to the listener.
 * connected mirrors the last reported state, and bluetoothGatt is null until connectGatt has run,
 * so disconnect and readRssi need connectGatt first.
 */
package com.melmelix.wbg.roadsafety.bledevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.melmelix.wbg.roadsafety.bean.device.ParticularDevice;
import com.melmelix.wbg.roadsafety.bean.device.UUIDCombination;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.util.UUID;

/**
 * GATT connection to one paired BLE button; reports connection changes, notified values, writes
 * and RSSI to its DeviceListener, tagged with the device's MAC address.
 */
public class IdeationDevice {

    private String TAG = IdeationDevice.class.getName();
    private Context context;
    private String address;
    private String name;
    private BluetoothDevice bluetoothDevice;
    /**
     * Read when each callback fires, so a listener set through setDeviceListener gets every later
     * event.
     */
    private DeviceListener deviceListener;
    private BluetoothGatt bluetoothGatt;
    /**
     * Changed only from the GATT callback, so it reflects the last state Android reported, not
     * whether connectGatt was called.
     */
    private boolean connected;

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogWriter.appendLog(TAG, "onConnectionStateChange: " + address + " state " + newState);
            // Connecting and disconnecting states fall through both branches and are only logged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                deviceListener.onConnected(address, bluetoothDevice);
                // Services are discovered only once the link is up, and notifications cannot be
                // enabled before onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                deviceListener.onDisconnected(address, bluetoothDevice);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogWriter.appendLog(TAG, "onServicesDiscovered: " + address + " status " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableNotification(gatt);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            deviceListener.onGetValue(address, characteristic.getValue(), bluetoothDevice);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                deviceListener.onWriteSuccess(address, characteristic.getValue(), bluetoothDevice);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor write started by enableNotification also lands here, so the
            // listener's onWriteSuccess gets the notification-enable bytes once notifications are
            // on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                deviceListener.onWriteSuccess(address, descriptor.getValue(), bluetoothDevice);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Reported whatever the status, so a failed read reaches the listener too.
            deviceListener.onGetRssi(address, rssi, bluetoothDevice);
        }
    };

    public IdeationDevice(Context context, String address, String name, BluetoothDevice bluetoothDevice, DeviceListener deviceListener) {
        this.context = context;
        this.address = address;
        this.name = name;
        this.bluetoothDevice = bluetoothDevice;
        this.deviceListener = deviceListener;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getTag() {
        return address;
    }

    /**
     * The typeDeviceMap key whose name pattern matches the whole device name, or null if none does
     * (an unnamed device matches none).
     */
    public String getDeviceType() {
        // A null name becomes "" so matches can run; matches needs the whole name to fit, and the
        // first pattern that fits decides the type.
        String deviceName = name == null ? "" : name;
        if (deviceName.matches(ApplicationStringHolder.TENPI_DEVICE_NAME_PATTERN)) {
            return ApplicationStringHolder.TENPI_DEVICE_NAME;
        } else if (deviceName.matches(ApplicationStringHolder.MINEW_DEVICE_NAME_PATTERN)) {
            return ApplicationStringHolder.MINEW_DEVICE_NAME;
        } else if (deviceName.matches(ApplicationStringHolder.FLIC_DEVICE_NAME_PATTERN)) {
            return ApplicationStringHolder.FLIC_DEVICE_NAME;
        }
        return null;
    }

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    public void connectGatt() {
        LogWriter.appendLog(TAG, "connectGatt: " + address);
        // autoConnect false asks for a direct connection now rather than waiting for the device to
        // appear; the returned handle is kept for disconnect and RSSI reads.
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        LogWriter.appendLog(TAG, "disconnect: " + address);
        bluetoothGatt.disconnect();
    }

    public void readRssi() {
        bluetoothGatt.readRemoteRssi();
    }

    /**
     * Turns on notifications for the service and characteristic registered for this device type.
     */
    private void enableNotification(BluetoothGatt gatt) {
        // A device whose type has no UUID entry stays connected but sends no values, since
        // notifications are never turned on.
        UUIDCombination uuidCombination = ParticularDevice.combination.get(getDeviceType());
        if (uuidCombination == null) {
            LogWriter.appendLog(TAG, "unknown device type: " + name);
            return;
        }
        // The first string is used as the service UUID and the second as its characteristic.
        String[] uuids = uuidCombination.UUIDMap.get(ApplicationStringHolder.DEVICE_ALL_ACTION_NAME);
        BluetoothGattService service = gatt.getService(UUID.fromString(uuids[0]));
        if (service == null) {
            LogWriter.appendLog(TAG, "service not found: " + uuids[0]);
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuids[1]));
        // Turning notification on locally is not enough: the device only sends once the descriptor
        // named by DESCRIPTOR_UUID is written with the enable value.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(ApplicationStringHolder.DESCRIPTOR_UUID));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }
}
