/*
 * Runs FetchAddressIntentService under Robolectric, with the geocoder replaced by
 * TestHost.HostGeocoder, and checks what the app's AddressResultReceiver receives. lookUp builds a
 * fixed location and a recording Receiver, puts both in the intent, starts the service and settles
 * before anything is read. The test feeds one address and then none through TestHost.giveAddress,
 * checking the result code, the text shown and the built locationAddress each time.
 */
package com.melmelix.wbg.roadsafety.service;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melmelix.wbg.roadsafety.TestHost;
import com.melmelix.wbg.roadsafety.initial.AddressResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.HostGeocoder.class)
public class FetchAddressIntentServiceTest {
    /**
     * Extra and result names are this prefix plus LOCATION_DATA_EXTRA, RECEIVER or
     * RESULT_DATA_KEY, so it must match the service's prefix exactly.
     */
    private static final String KEY = "com.google.android.gms.location.sample.locationaddress.";

    /** The app's receiver, noting what it was given. */
    static class Receiver extends AddressResultReceiver {
        int code = -1;
        Bundle data;

        Receiver() {
            // With a null Handler, ResultReceiver calls onReceiveResult directly on the sending
            // thread.
            super(null);
            // The app's handling writes the address into this view, so the view must exist before
            // any result arrives.
            setLocationTextView(new TextView(TestHost.app()));
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Code and bundle are stored before the app's handling runs, so the test can check
            // both the raw result and what the app derived from it.
            code = resultCode;
            data = resultData;
            super.onReceiveResult(resultCode, resultData);
        }
    }

    private Receiver lookUp() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(22.5726);
        location.setLongitude(88.3639);
        Receiver receiver = new Receiver();
        Intent intent = new Intent(TestHost.app(), FetchAddressIntentService.class)
                .putExtra(KEY + "LOCATION_DATA_EXTRA", location).putExtra(KEY + "RECEIVER", receiver);
        // create() then startCommand (flags 0, start id 1) hands the intent to the service;
        // settle() lets the queued work and the reply finish first.
        Robolectric.buildService(FetchAddressIntentService.class, intent).create().startCommand(0, 1);
        TestHost.settle();
        return receiver;
    }

    @Test
    public void deliversTheAddressToTheReceiverOrNoAddressFound() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "12 Park Street");
        address.setAddressLine(1, "Kolkata 700 016");
        address.setLocality("Kolkata");
        TestHost.giveAddress(address);
        Receiver found = lookUp();
        assertEquals(0, found.code);
        // The lines are joined with the platform line separator.
        String shown = "12 Park Street" + System.getProperty("line.separator") + "Kolkata 700 016";
        assertEquals(shown, found.getLocationTextView().getText().toString());
        JsonObject built = new Gson().toJsonTree(found.locationAddress).getAsJsonObject();
        assertEquals(shown, built.get("description").getAsString());
        // The postal code is never set, yet the zip is 700016: it comes from "Kolkata 700 016"
        // with the space dropped.
        assertEquals(700016, built.getAsJsonObject("area").get("zip").getAsInt());
        assertEquals("Kolkata", built.getAsJsonObject("area").get("district").getAsString());

        // With no address, the result is code 1 with the fixed message, and locationAddress stays
        // null.
        TestHost.giveAddress();
        Receiver none = lookUp();
        assertEquals(1, none.code);
        assertEquals("NO ADDRESS FOUND", none.data.getString(KEY + "RESULT_DATA_KEY"));
        assertNull(none.locationAddress);
    }
}
