/*
 * Contract for turning a device's notification bytes into an action name, plus one shared map from
 * device name to its UUID sets.
 */
package com.melmelix.wbg.roadsafety.bean.device;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

public interface ParticularDevice {
    public static HashMap<String,UUIDCombination> combination = new HashMap<>();
    public String parseData(byte[] data, BluetoothDevice device);
}
