/*
 * Drives button pairing end to end under Robolectric. The configuration screen opens the scan
 * screen, and a simulated advertisement from the host's Bluetooth adapter fills the device list.
 * Picking the device returns it to the configuration screen, and saving through OTP registration
 * stores its address and name as user properties. Each test starts from TestHost.start, a new app
 * process pointed at a new server stub, and TestHost.stop waits for the app's loopers and tasks
 * before stopping that stub.
 */
package com.melmelix.wbg.roadsafety.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.TestHost;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserPropertiesObject;
import com.melmelix.wbg.roadsafety.helper.DataBaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import stubs.server.AppServerStub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BLEDeviceScanActivityTest {
    /**
     * The address the simulated button advertises; it must appear in the scan list, on the
     * configuration screen and in the stored "ble.id" property.
     */
    private static final String MAC = "C4:7C:8D:6A:12:34";
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        // Reports Bluetooth LE support through the package manager shadow, after TestHost.start so
        // it applies to the new process.
        shadowOf(TestHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() throws InterruptedException {
        TestHost.stop(server);
    }

    /**
     * Looks the id up under any root, so it serves both for a list item and for the whole window.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pairsAButtonFromConfigAndSavesItWithTheUser() throws Exception {
        // The controller is kept so the configuration screen can be paused and resumed around the
        // scan screen, as Android does when another activity covers it.
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        ConfigActivity config = controller.get();
        View screen = config.getWindow().getDecorView();
        ((EditText) config.findViewById(R.id.personal_details_user_name)).setText("Asha Roy");
        ((EditText) config.findViewById(R.id.personal_details_user_mobile)).setText("9876543210");
        ((EditText) config.findViewById(R.id.trouble_contacts_first_number)).setText("9830012345");
        config.findViewById(R.id.config_gender_female).performClick();
        // Before pairing, the button status reads "register device"; after pairing it reads
        // "change device".
        assertEquals("register device", text(screen, R.id.trouble_contacts_grab_ble_button_status));

        config.findViewById(R.id.config_grab_ble_button).performClick();
        // Pausing stands for the scan screen covering this one; TestHost.next then builds the
        // started activity from its intent.
        controller.pause();
        BLEDeviceScanActivity scan = TestHost.next(BLEDeviceScanActivity.class);

        // The host's radio hears the button advertising.
        BluetoothAdapter adapter = ((BluetoothManager) config.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice button = adapter.getRemoteDevice(MAC);
        shadowOf(button).setName("MyTag");
        // Calls the single LE scan callback the scan screen registered, as if one advertisement
        // were heard at RSSI -60 with an empty scan record; the main looper is idled so that any
        // list update posted by the callback has run before the list is read.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(button, -60, new byte[0]);
        shadowOf(getMainLooper()).idle();
        ListView list = scan.findViewById(R.id.ble_device_list_view);
        View item = list.getChildAt(0);
        assertEquals("MyTag", text(item, R.id.ble_device_item_name));
        assertEquals(MAC, text(item, R.id.ble_device_item_address));

        // Picking the first item must finish the scan screen and leave no LE scan callback
        // registered.
        list.performItemClick(item, 0, 0);
        assertTrue(scan.isFinishing());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // On resume the screen shows the pairing result: the paired-device layout, the device
        // address, and "Disconnected" until a GATT connection is reported.
        controller.resume();
        assertTrue(screen.findViewById(R.id.trouble_contacts_paired_device_details_layout).isShown());
        assertEquals(MAC, text(screen, R.id.trouble_contacts_paired_device_mac_address));
        assertEquals("Disconnected", text(screen, R.id.trouble_contacts_paired_device_state));   // not yet
        assertEquals("change device", text(screen, R.id.trouble_contacts_grab_ble_button_status));
        // Simulated GATT state changes must switch the state text both ways, so the screen follows
        // connection callbacks.
        shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals("Connected", text(screen, R.id.trouble_contacts_paired_device_state));
        shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("Disconnected", text(screen, R.id.trouble_contacts_paired_device_state));

        // Save goes through the OTP registration; the stored user carries the button.
        config.findViewById(R.id.config_save_button).performClick();
        // Waits until the OTP request has reached the stub and its dialog has been shown.
        TestHost.settle();
        AlertDialog otp = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(otp).getView()).setText(server.lastCodeSentTo("919876543210"));
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        Map<String, String> stored = new HashMap<>();
        // Properties are collected into a map by name, so the check does not depend on their
        // order.
        for (SourcingUserPropertiesObject property : DataBaseHelper.createInstance(config).getSourcingUserObject().getProperties()) {
            stored.put(property.getProperty(), property.getValue());
        }
        assertEquals(MAC, stored.get("ble.id"));
        assertEquals("MyTag", stored.get("ble.name"));

        // The button may connect once the screen is gone.
        controller.pause().stop().destroy();
        // After the screen is destroyed, a connection change must still be handled without an
        // exception; reaching the end of the test is the check.
        shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }
}
