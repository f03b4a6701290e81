/*
 * Decodes TenPi button notifications into action names and registers the device's UUIDs under the
 * all-actions key at class load. A first byte of 0xaa marks a button event, and the second byte
 * chooses double click, hold or single click. Any other input gives an empty string, never null.
 */
package com.melmelix.wbg.roadsafety.bean.device;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

public class TenPiDevice implements ParticularDevice {
    private String TAG = TenPiDevice.class.getName();
    /**
     * Overwritten by every parseData call, so it only ever holds the most recent result.
     */
    private String action_performed;

    static {
        String[] UUIDs = {ApplicationStringHolder.TENPI_SERVICE_UUID, ApplicationStringHolder.TENPI_CHARACTERISTIC_UUID};
        UUIDCombination uuidCombination = new UUIDCombination();
        uuidCombination.UUIDMap.put(ApplicationStringHolder.DEVICE_ALL_ACTION_NAME, UUIDs);
        combination.put(ApplicationStringHolder.TENPI_DEVICE_NAME,uuidCombination);
    }


    @Override
    public String parseData(byte[] data, BluetoothDevice device) {
        // Two bytes are read before any check, so data shorter than two bytes throws
        // ArrayIndexOutOfBoundsException.
        Log.i(TAG, "tenpi: " + data[0] + "---" + data[1]);
        switch (data[0]) {
            // Java bytes are signed, so 0xaa (170) arrives as 170 - 256 = -86.
            case -86://0xaa
                if (data[1] == 1) {
                    action_performed = ApplicationStringHolder.DEVICE_DOUBLE_CLICK_ACTION_NAME;
                } else if (data[1] == 2) {
                    action_performed = ApplicationStringHolder.DEVICE_HOLD_ACTION_NAME;
                } else if (data[1] == 3) {
                    action_performed = ApplicationStringHolder.DEVICE_SINGLE_CLICK_ACTION_NAME;
                } else {
                    action_performed = "";
                }
                break;
            default:
                action_performed = "";
                break;
        }
        return action_performed;
    }
}
