/*
 * Registers the Flic button's service and characteristic UUIDs under the all-actions key when the
 * class loads. Its parser returns null for any input, so no action is ever decoded.
 */
package com.melmelix.wbg.roadsafety.bean.device;

import android.bluetooth.BluetoothDevice;

import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

public class FlicDevice implements ParticularDevice {
    static {
        // The service UUID sits at index 0 and the characteristic UUID at index 1.
        String[] UUIDs = {ApplicationStringHolder.FLIC_SERVICE_UUID, ApplicationStringHolder.FLIC_CHARACTERISTIC_UUID};
        UUIDCombination uuidCombination = new UUIDCombination();
        uuidCombination.UUIDMap.put(ApplicationStringHolder.DEVICE_ALL_ACTION_NAME, UUIDs);
        combination.put(ApplicationStringHolder.FLIC_DEVICE_NAME,uuidCombination);
    }


    @Override
    public String parseData(byte[] data, BluetoothDevice device) {
        return null;
    }
}
