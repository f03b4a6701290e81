/*
 * Exercises FetchLocationTask against a running HomeActivity. Before each test it starts the
 * server stub, sets up the SMS service, a stored user and a fixed location, and it stops the
 * server afterwards. Each case feeds an address to the geocoder shadow, runs the task and settles.
 * It then reads either the home screen's location text or the last multipart SMS. One test fixes
 * how the shown address is chosen from an address's lines and parts. The other checks a report:
 * with no address, nothing is sent and an alert appears; otherwise the address is appended to the
 * message.
 */
package com.melmelix.wbg.roadsafety.task;

import android.location.Address;
import android.location.Location;
import android.text.TextUtils;
import android.widget.TextView;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.TestHost;
import com.melmelix.wbg.roadsafety.activity.HomeActivity;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.Locale;

import stubs.server.AppServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.HostGeocoder.class)
public class FetchLocationTaskTest {
    private AppServerStub server;
    private HomeActivity home;
    private Location fix;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        // The stub appends user name, domain and password to this command, and true ignores them
        // and exits 0, so XMPP credentials are issued without a prosody server.
        server.registerCommand = Arrays.asList("true"); // no XMPP account needed here
        TestHost.giveSmsService();
        TestHost.storeUser(server, "9830000001", null);
        fix = TestHost.giveLocation(22.5726, 88.3639);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestHost.settle();
    }

    @After
    public void tearDown() throws InterruptedException {
        TestHost.stop(server);
    }

    private static Address address(String... lines) {
        Address address = new Address(Locale.US);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        return address;
    }

    private String shown(Address address) throws InterruptedException {
        TestHost.giveAddress(address);
        // With a null message, the result is read from the home screen's location text view.
        new FetchLocationTask(fix, home, null, null, home).execute();
        TestHost.settle();
        return ((TextView) home.findViewById(R.id.home_location_text_view)).getText().toString();
    }

    private ShadowSmsManager.TextMultipartParams lastSms() {
        // Robolectric returns null here when no multipart SMS has been sent, which the no-address
        // case relies on.
        return shadowOf(ApplicationDataHolder.getInstance().getSmsManager()).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void addressIsTheFullerOfItsLinesAndItsDistinctParts() throws Exception {
        // Lines give "Park Street, Kolkata, India". Parts give "Park Street, 12, Kolkata, 700016",
        // with the padded thoroughfare trimmed and the repeated Kolkata kept once. The parts win.
        Address tie = address("Park Street", "Kolkata", "India");
        tie.setThoroughfare(" Park Street ");
        tie.setFeatureName("12");
        tie.setSubLocality("Kolkata");
        tie.setLocality("Kolkata");
        tie.setPostalCode("700016");
        assertEquals("Park Street, 12, Kolkata, 700016", shown(tie));

        // Here the parts are only Kolkata and India, both already inside the lines, so the joined
        // lines are fuller.
        Address lines = address("12 Park Street", "Kolkata 700016", "India");
        lines.setLocality("Kolkata");
        lines.setCountryName("India");
        assertEquals("12 Park Street, Kolkata 700016, India", shown(lines));

        // The only part, the postal code, already appears in the second line, so the lines are
        // shown.
        Address london = address("10 Downing Street", "London SW1A 2AA");
        london.setPostalCode("SW1A 2AA");
        assertEquals("10 Downing Street, London SW1A 2AA", shown(london));
    }

    @Test
    public void aReportCarriesTheAddressCutToFiftyCharactersAndNoneWithoutAnAddress() throws Exception {
        // With no address, the report is neither sent nor given a placeholder; the user sees an
        // alert instead.
        TestHost.giveAddress();
        new FetchLocationTask(fix, home, "Road accident at: here", null, home).execute();
        TestHost.settle();
        assertNull(lastSms());
        assertEquals("Unable to fetch your address..",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The newline inside the first line is dropped in the SMS, giving "City,Bidhannagar".
        TestHost.giveAddress(address("Block GN, Sector V, Salt Lake City,\nBidhannagar", "Kolkata 700091"));
        new FetchLocationTask(fix, home, "Road accident at: here", null, home).execute();
        TestHost.settle();
        // The address text "Block GN, Sector V, Salt Lake City,Bidhannagar, Ko" is exactly 50
        // characters. The rest is replaced by "..".
        assertEquals("I'm in trouble; Road accident at: here Block GN, Sector V, Salt Lake City,Bidhannagar, Ko..",
                TextUtils.join("", lastSms().getParts()));
    }
}
