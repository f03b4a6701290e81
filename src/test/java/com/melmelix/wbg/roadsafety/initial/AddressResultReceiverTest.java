/*
 * Sends an Address through AddressResultReceiver in a Bundle under its result key, then reads the
 * locationAddress it builds. The object is turned into a Gson JSON tree, so area.zip and
 * description can be read without their types. The tests fix how zip is derived and that
 * description joins the address lines with the platform line separator.
 */
package com.melmelix.wbg.roadsafety.initial;

import android.location.Address;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AddressResultReceiverTest {

    private static JsonObject received(String postalCode, String... lines) {
        Address address = new Address(Locale.US);
        address.setPostalCode(postalCode);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        Bundle result = new Bundle();
        result.putParcelable("com.google.android.gms.location.sample.locationaddress.RESULT_ADDRESS_KEY", address);
        // With a null Handler, send calls onReceiveResult on the calling thread, so
        // locationAddress is already set when send returns.
        AddressResultReceiver receiver = new AddressResultReceiver(null);
        receiver.send(0, result);
        return new Gson().toJsonTree(receiver.locationAddress).getAsJsonObject();
    }

    private static int zip(String postalCode, String... lines) {
        return received(postalCode, lines).getAsJsonObject("area").get("zip").getAsInt();
    }

    @Test
    public void zipIsThePostalCodeElseTheFirstSixDigitRunOfTheLinesElseZero() {
        // When a postal code is present it wins over any digits in the lines.
        assertEquals(700091, zip("700091", "Sector V, Salt Lake 700 064"));
        // Without a postal code, "700 064" reads as 700064, so a space inside a run of digits is
        // skipped.
        assertEquals(700064, zip(null, "Sector V, Salt Lake", "Kolkata 700 064, India"));
        // A longer run of digits gives its first six: 12345678 becomes 123456.
        assertEquals(123456, zip(null, "Plot 12345678, Rajarhat"));
        assertEquals(0, zip(null, "Sector V, Salt Lake", "Kolkata"));
        // A postal code with letters gives 0, and these lines hold no six digits to fall back on.
        assertEquals(0, zip("SW1A 2AA", "10 Downing Street", "London SW1A 2AA"));
        assertEquals("Sector V, Salt Lake" + System.getProperty("line.separator") + "Kolkata",
                received(null, "Sector V, Salt Lake", "Kolkata").get("description").getAsString());
    }
}
