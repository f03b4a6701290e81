/*
 * Drives InitialService end to end with a shadowed Geocoder. A user with two trouble contacts and
 * a paired button is stored, Config's cancel starts the service, and a simulated GATT connection
 * exposes the button. Each notified value {0xAA, code} then becomes an incident. The helpers must
 * run in the order pairInDatabase, leaveConfig, connectButton, press, because each uses what the
 * previous one left: the stored pairing, the device the service made, then the gatt and button
 * fields. The checks cover the notification title, the broadcast, the SMS, the incident stored on
 * the stub server, and the cases with no location, an unknown code or an incomplete pairing.
 */
package com.melmelix.wbg.roadsafety.initial;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.TestHost;
import com.melmelix.wbg.roadsafety.activity.ConfigActivity;
import com.melmelix.wbg.roadsafety.bean.TroubleContactsObject;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidents;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.helper.DataBaseHelper;
import com.melmelix.wbg.roadsafety.helper.ServerCallHelper;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import stubs.server.AppServerStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.HostGeocoder.class)
public class InitialServiceTest {
    /**
     * The paired button's address. device(MAC) returns the remote device the service connects to.
     */
    private static final String MAC = "C4:7C:8D:6A:12:34";
    private AppServerStub server;
    private SourcingUserObject user;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic button;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        TestHost.giveSmsService();
        // The two trouble contacts. The checked SMS goes to the second one.
        user = TestHost.storeUser(server, "9830000001", "9830000002");
    }

    @After
    public void tearDown() throws InterruptedException {
        TestHost.stop(server);
    }

    /** The stored user's paired device, as Config's Save stores it (ble.id before ble.name). */
    private void pairInDatabase(String mac, String name) {
        TroubleContactsObject contacts = new TroubleContactsObject();
        contacts.setFirstTroubleContactNumber("9830000001");
        contacts.setSecondTroubleContactNumber("9830000002");
        contacts.setBleDeviceMacAddress(mac);
        contacts.setBleDeviceName(name);
        // Saving for the same user replaces the stored row, so a second call in a test overwrites
        // the earlier pairing.
        DataBaseHelper.createInstance(TestHost.app()).insertIntoSourcingUserDetailsTable(user, contacts, null);
    }

    /** Leaving Config starts InitialService; Android then runs it. */
    private void leaveConfig() {
        Robolectric.buildActivity(ConfigActivity.class).setup().get().findViewById(R.id.config_cancel_button).performClick();
        // Robolectric only records the start request, so the service is then built, created and
        // given startId 1 by hand.
        Intent started = shadowOf(TestHost.app()).getNextStartedService();
        assertEquals(InitialService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(InitialService.class, started).create().startCommand(0, 1);
    }

    private static BluetoothDevice device(String mac) {
        BluetoothManager manager = (BluetoothManager) TestHost.app().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter().getRemoteDevice(mac);
    }

    /** The host's radio: the paired button connects and offers its service; the app turns on notifications. */
    private void connectButton() {
        BluetoothDevice device = device(MAC);
        // The service must already have called connectGatt on this device. Otherwise there is no
        // first recorded gatt and get(0) throws.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service, characteristic and descriptor carry the app's UUIDs so that its discovery
        // finds the button.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(ApplicationStringHolder.TENPI_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        button = new BluetoothGattCharacteristic(UUID.fromString(ApplicationStringHolder.TENPI_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        button.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(ApplicationStringHolder.DESCRIPTOR_UUID),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(button);
        shadowOf(gatt).addDiscoverableService(service);
        // A successful connect must make the app mark the device connected and write the
        // enable-notification value to the descriptor, as the next two lines check.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(ApplicationDataHolder.getInstance().getIdeationDevice().isConnected());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The button notifies {0xAA, code}; returns the title of the app's notification once all has run. */
    private String press(int code) throws InterruptedException {
        // Every button value starts with 0xAA, and the second byte selects the incident type.
        byte[] value = {(byte) 0xAA, (byte) code};
        button.setValue(value);
        // The app's own GATT callback is called directly, as the radio would call it on a
        // notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button, value);
        TestHost.settle();
        // Notification 1 is the app's incident notification. null means none was posted.
        Notification notification = shadowOf(notifications()).getNotification(1);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void buttonPressReportsTheIncidentWithNoScreen() throws Exception {
        pairInDatabase(MAC, "MyTag");
        // A location and a geocoded address let the SMS carry a map link and the address line.
        TestHost.giveLocation(22.5726, 88.3639);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "12 Park Street, Kolkata 700016");
        TestHost.giveAddress(address);
        leaveConfig();
        connectButton();

        // Code 0x03 is Road accident.
        assertEquals("Road accident", press(0x03));
        List<Intent> broadcasts = shadowOf(TestHost.app()).getBroadcastIntents();
        // The button press is also sent as the single-click broadcast, the latest one recorded.
        assertEquals(ApplicationStringHolder.DEVICE_SINGLE_CLICK_ACTION_NAME, broadcasts.get(broadcasts.size() - 1).getAction());
        // The last multipart SMS went to the second trouble contact.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("9830000002", sms.getDestinationAddress());
        assertEquals("I'm in trouble; Road accident at: google.com/maps/place/22.5726,88.3639 12 Park Street, Kolkata 700016",
                TextUtils.join("", sms.getParts()));
        // The incidents stored for this user are read back from the stub server through the app's
        // own postCall.
        ReportIncidents stored = new ServerCallHelper().postCall("{\"reportedBy\":{\"userId\":\"" + user.getUserId() + "\"}}",
                ApplicationStringHolder.SERVER_GET_REPORT_INCIDENTS_URL);
        // Exactly one incident was stored for this user, so one press reports once.
        assertEquals(1, stored.getIncidents().size());
        assertEquals("Road accident", stored.getIncidents().get(0).getIncidentType().getType());
    }

    /** Without a location fix only the notification is made; an unknown code is no incident. */
    @Test
    public void eachTenPiCodeIsItsIncident() throws Exception {
        pairInDatabase(MAC, "MyTag");
        leaveConfig();
        connectButton();
        // 0x01 and 0x02 map to these two titles in turn.
        assertEquals("Street crime", press(0x01));
        assertEquals("Violence against woman", press(0x02));
        // cancelAll clears notification 1, so a null after 0x09 shows the unknown code posted
        // nothing.
        notifications().cancelAll();
        assertNull(press(0x09));
        // No location was given in this test, so no SMS was sent for any code.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }

    /**
     * The name is looked up in a pass before the address, as the database gives ble.id before
     * ble.name (the tests above rest on it); a device is made only from a stored address and name.
     */
    @Test
    public void noDeviceWithoutAStoredAddressOrName() throws Exception {
        // An empty address and name give no device.
        pairInDatabase("", "");
        leaveConfig();
        assertNull(ApplicationDataHolder.getInstance().getIdeationDevice());

        // An address without a name also gives no device. The user gets a toast, and no GATT
        // connection is tried on that address.
        pairInDatabase(MAC, null);
        leaveConfig();
        assertNull(ApplicationDataHolder.getInstance().getIdeationDevice());
        assertEquals("Unable to pair with your device! Please try again...", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(device(MAC)).getBluetoothGatts().isEmpty());
    }
}
