/*
 * Robolectric tests for the home screen, run with the TestHost geocoder shadow against a stub
 * server that setUp starts and tearDown stops. setUp also stores a user with a contact number,
 * provides an SMS service and sets the address the location resolves to. Each test feeds a
 * location and then checks one of these: the address shown, the history and exit menu items, or
 * the report flow. That flow runs from an incident button through its confirmation dialog or
 * countdown to an SMS and a stored incident, and another test covers how refused permissions
 * change it. The home helper builds the screen and waits for background work, and lastSms reads
 * the last multipart SMS from the manager the app holds.
 */
package com.melmelix.wbg.roadsafety.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.TestHost;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import stubs.server.AppServerStub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.HostGeocoder.class)
public class HomeActivityTest {
    /**
     * The two address lines given in setUp, joined by a comma and a space, as the screen is
     * expected to show them and append them to the SMS.
     */
    private static final String ADDRESS = "12 Park Street, Kolkata, West Bengal 700016";
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        server.registerCommand = Arrays.asList("true"); // no XMPP account needed here
        TestHost.giveSmsService();
        // The second number is the contact the report's SMS goes to, as the report test checks.
        TestHost.storeUser(server, "9830000001", "9830000002");
        TestHost.giveAddress(address("12 Park Street, Kolkata", "West Bengal 700016"));
    }

    /**
     * Each argument becomes one address line, indexed from 0 in order.
     */
    private static Address address(String... lines) {
        Address address = new Address(Locale.US);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        return address;
    }

    @After
    public void tearDown() throws InterruptedException {
        TestHost.stop(server);
    }

    private HomeActivity home() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestHost.settle();
        return home;
    }

    private ShadowSmsManager.TextMultipartParams lastSms() {
        // Reads from the SmsManager the app stored in ApplicationDataHolder, so it gives null when
        // nothing was sent through that manager.
        return shadowOf(ApplicationDataHolder.getInstance().getSmsManager()).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void showsTheAddressOfTheCurrentLocationAndOffersHistoryAndExit() throws Exception {
        TestHost.giveLocation(22.5726, 88.3639);
        // Kept as a controller so the first screen can be paused, stopped and destroyed once it
        // has finished, before a second home screen is built.
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        TestHost.settle();
        assertEquals(ADDRESS, ((TextView) first.get().findViewById(R.id.home_location_text_view)).getText().toString());

        // The history item finishes Home and starts History.
        shadowOf(first.get()).clickMenuItem(R.id.history_menu_button);
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        TestHost.next(HistoryActivity.class);

        HomeActivity again = home();
        // A new address and then a new location while the screen is open update the shown text
        // without rebuilding the screen.
        TestHost.giveAddress(address("Howrah Station", "Howrah 711101"));
        TestHost.giveLocation(22.5839, 88.3424);
        TestHost.settle();
        assertEquals("Howrah Station, Howrah 711101",
                ((TextView) again.findViewById(R.id.home_location_text_view)).getText().toString());
        shadowOf(again).clickMenuItem(R.id.home_exit_button);
        assertTrue(again.isFinishing());
    }

    @Test
    public void reportNowTextsTheContactsStoresTheIncidentAndOpensHistory() throws Exception {
        TestHost.giveLocation(22.5726, 88.3639);
        HomeActivity home = home();
        home.findViewById(R.id.home_road_accident_button).performClick();
        // The positive button of the confirmation dialog sends the report at once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();

        ShadowSmsManager.TextMultipartParams sms = lastSms();
        assertEquals("9830000002", sms.getDestinationAddress());
        // Parts are joined without separators because a long text is split into several parts. The
        // text is the incident type, a maps link built from the given latitude and longitude, and
        // then the address.
        assertEquals("I'm in trouble; Road accident at: google.com/maps/place/22.5726,88.3639 " + ADDRESS,
                TextUtils.join("", sms.getParts()));
        HistoryActivity history = TestHost.next(HistoryActivity.class);
        TestHost.settle();
        assertEquals(1, ((ListView) history.findViewById(R.id.incident_history_list_view)).getAdapter().getCount());
    }

    @Test
    public void countdownReportsOnItsOwnUnlessLeftAndWaitsForALocation() throws Exception {
        LocationManager locationManager = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeActivity home = home();
        home.findViewById(R.id.home_street_crime_button).performClick();
        // GPS is enabled but no fix has been given, so an incident button shows this wait message
        // instead of reporting.
        assertEquals("Please wait! Trying to get your location ...",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        TestHost.giveLocation(22.5726, 88.3639);
        home.findViewById(R.id.home_violence_against_woman_button).performClick();
        // The negative button cancels the countdown: after 11 seconds no SMS has gone out and Home
        // is still open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        TestHost.settle();
        assertNull(lastSms());
        assertFalse(home.isFinishing());

        home.findViewById(R.id.home_street_crime_button).performClick();
        // Left alone, the countdown runs out within these 11 seconds and reports on its own,
        // sending the SMS and finishing Home.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        TestHost.settle();
        assertTrue(TextUtils.join("", lastSms().getParts()).startsWith("I'm in trouble; Street crime at: "));
        assertTrue(home.isFinishing());
    }

    @Test
    public void withoutSmsPermissionAReportStillReachesTheServer() throws Exception {
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS);
        TestHost.giveLocation(22.5726, 88.3639);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // With both permissions denied at start, the last request has SEND_SMS first. The test
        // then grants location and feeds the activity one result granting location and one
        // refusing SMS.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.SEND_SMS, asked.requestedPermissions[0]);
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(ApplicationStringHolder.ACCESS_FINE_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        home.onRequestPermissionsResult(ApplicationStringHolder.PERMISSIONS_REQUEST_SEND_SMS, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A refused SMS permission leaves no SmsManager in the holder.
        assertNull(ApplicationDataHolder.getInstance().getSmsManager());
        controller.pause().resume();
        assertSame(asked, shadowOf(home).getLastRequestedPermission());   // a refusal is not asked again

        home.findViewById(R.id.home_road_accident_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        // Checked on the default manager, since the holder has none: no SMS is sent, yet History
        // lists the incident, so the server still got it.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        HistoryActivity history = TestHost.next(HistoryActivity.class);
        TestHost.settle();
        assertEquals(1, ((ListView) history.findViewById(R.id.incident_history_list_view)).getAdapter().getCount());
    }
}
