/*
 * Stand-in for org.osmdroid.bonuspack.location.GeocoderNominatim (osmdroid bonuspack), which no
 * package registry here serves. Only what FetchAddressIntentService calls: the constructor and a
 * reverse lookup against a Nominatim server over HTTP.
 */
package org.osmdroid.bonuspack.location;

import android.content.Context;
import android.location.Address;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocoderNominatim {

    /** Base URL of the Nominatim service; tests may point it elsewhere. */
    public static String serviceUrl = "https://nominatim.openstreetmap.org/";

    private final String userAgent;

    public GeocoderNominatim(Context context) {
        // Nominatim's usage policy asks every client to name itself.
        userAgent = context.getPackageName();
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException {
        URL url = new URL(serviceUrl + "reverse?format=json&lat=" + latitude + "&lon=" + longitude
                + "&addressdetails=1");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Nominatim answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            List<Address> addresses = new ArrayList<Address>();
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            // A place Nominatim cannot resolve comes back as {"error": ...}.
            if (maxResults > 0 && !json.has("error")) {
                addresses.add(toAddress(json));
            }
            return addresses;
        } catch (JSONException e) {
            throw new IOException("Bad Nominatim answer: " + e.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    private static Address toAddress(JSONObject json) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(json.optDouble("lat"));
        address.setLongitude(json.optDouble("lon"));
        if (json.has("display_name")) {
            address.setAddressLine(0, json.optString("display_name"));
        }
        JSONObject parts = json.optJSONObject("address");
        if (parts != null) {
            address.setThoroughfare(first(parts, "road"));
            address.setSubLocality(first(parts, "suburb", "neighbourhood"));
            address.setLocality(first(parts, "city", "town", "village"));
            address.setSubAdminArea(first(parts, "county", "state_district"));
            address.setAdminArea(first(parts, "state"));
            address.setPostalCode(first(parts, "postcode"));
            address.setCountryName(first(parts, "country"));
            String countryCode = first(parts, "country_code");
            address.setCountryCode(countryCode == null ? null : countryCode.toUpperCase(Locale.ROOT));
        }
        return address;
    }

    private static String first(JSONObject parts, String... keys) {
        for (String key : keys) {
            if (parts.has(key)) {
                return parts.optString(key);
            }
        }
        return null;
    }
}
