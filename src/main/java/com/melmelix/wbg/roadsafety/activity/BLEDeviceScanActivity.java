/*
 * Lets the user pick a BLE device. onCreate checks for BLE and switches Bluetooth on, wires a list
 * adapter over deviceList and registers a scan callback. Scanning runs between onResume and
 * onPause, and each result is added once per MAC address. A tap stops the scan, starts a GATT
 * connection and hands the device to ApplicationDataHolder before the screen closes. The adapter
 * and the click handler share deviceList, so list positions and rows match.
 */
package com.melmelix.wbg.roadsafety.activity;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.bledevice.DeviceListener;
import com.melmelix.wbg.roadsafety.bledevice.DeviceScanCallBack;
import com.melmelix.wbg.roadsafety.bledevice.IdeationDevice;
import com.melmelix.wbg.roadsafety.bledevice.IdeationDeviceScanManager;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for BLE devices and lists them; the tapped one is connected, kept in ApplicationDataHolder
 * and the screen closes, back to Config.
 */
public class BLEDeviceScanActivity extends AppCompatActivity {
    private String TAG = BLEDeviceScanActivity.class.getName();
    private IdeationDeviceScanManager scanManager;
    private List<BluetoothDevice> deviceList = new ArrayList<>();
    private ArrayAdapter<BluetoothDevice> deviceListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device_scan);

        scanManager = IdeationDeviceScanManager.createInstance(getApplicationContext());
        // Without BLE the screen closes at once, returning before the adapter and the scan
        // callback are set up.
        if (!scanManager.supportBle()) {
            LogWriter.appendLog(TAG, "BLE not supported");
            finish();
            return;
        }
        if (!scanManager.bluetoothIsEnable()) {
            scanManager.swithOnBluetooth();
        }

        // The adapter is backed by deviceList itself, so adding to the list and calling
        // notifyDataSetChanged is enough to show a new row.
        deviceListAdapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.ble_device_list_item, deviceList) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Rows are recycled: a new row is inflated only when the ListView has none to
                // reuse, and both texts are always overwritten.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.ble_device_list_item, parent, false);
                }
                BluetoothDevice device = getItem(position);
                ((TextView) view.findViewById(R.id.ble_device_item_name)).setText(device.getName());
                ((TextView) view.findViewById(R.id.ble_device_item_address)).setText(device.getAddress());
                return view;
            }
        };
        ListView listView = findViewById(R.id.ble_device_list_view);
        listView.setAdapter(deviceListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes deviceList directly because the adapter shows that same
                // list in the same order.
                pairDevice(deviceList.get(position));
            }
        });

        scanManager.setScanCallBack(new DeviceScanCallBack() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The scan result is handed to the UI thread because deviceList and the adapter
                // are changed only there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addDevice(device);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning runs only while the screen is in the foreground; onPause stops it again.
        scanManager.startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanManager.stopScan();
    }

    private void addDevice(BluetoothDevice device) {
        // Devices are matched by MAC address, so repeated advertisements from one device, each a
        // separate callback, still give a single row.
        for (BluetoothDevice listed : deviceList) {
            if (listed.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        LogWriter.appendLog(TAG, "found: " + device.getName() + " " + device.getAddress());
        deviceList.add(device);
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * TroubleContactsFragment takes over as listener when Config resumes, so this one only logs.
     */
    private void pairDevice(BluetoothDevice device) {
        // Scanning stops before the connection is started, and finish follows, so no more rows are
        // added.
        scanManager.stopScan();
        LogWriter.appendLog(TAG, "pairing: " + device.getName() + " " + device.getAddress());
        IdeationDevice ideationDevice = new IdeationDevice(getApplicationContext(), device.getAddress(), device.getName(), device, new DeviceListener() {
            @Override
            public void onConnected(String mac, BluetoothDevice device) {
                LogWriter.appendLog(TAG, "onConnected: " + mac);
            }

            @Override
            public void onDisconnected(String mac, BluetoothDevice device) {
                LogWriter.appendLog(TAG, "onDisconnected: " + mac);
            }

            @Override
            public void onGetValue(String macAddress, byte[] value, BluetoothDevice device) {
            }

            @Override
            public void onWriteSuccess(String macAddress, byte[] value, BluetoothDevice device) {
            }

            @Override
            public void onGetRssi(String macAddress, int rssi, BluetoothDevice device) {
            }
        });
        // connectGatt only starts the connection; the device is stored and the screen closed
        // without waiting for onConnected.
        ideationDevice.connectGatt();
        ApplicationDataHolder.getInstance().setIdeationDevice(ideationDevice);
        finish();
    }
}
