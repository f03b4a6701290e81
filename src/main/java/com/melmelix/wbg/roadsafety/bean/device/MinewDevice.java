/*
 * Registers the Minew device's service and characteristic UUIDs under the all-actions key at class
 * load. Its parser ignores the bytes and device and always returns null.
 */
package com.melmelix.wbg.roadsafety.bean.device;

import android.bluetooth.BluetoothDevice;

import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

public class MinewDevice implements ParticularDevice {
    static {
        // The same two-element order is used as for the other devices: service first, then
        // characteristic.
        String[] UUIDs = {ApplicationStringHolder.MINEW_SERVICE_UUID, ApplicationStringHolder.MINEW_CHARACTERISTIC_UUID};
        UUIDCombination uuidCombination = new UUIDCombination();
        uuidCombination.UUIDMap.put(ApplicationStringHolder.DEVICE_ALL_ACTION_NAME, UUIDs);
        combination.put(ApplicationStringHolder.MINEW_DEVICE_NAME, uuidCombination);
    }


    @Override
    public String parseData(byte[] data, BluetoothDevice device) {
        return null;
    }
}
