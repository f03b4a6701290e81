/*
 * Tests how LocationManagerHelper chooses among fixes. With both providers on, getLocation returns
 * the GPS last-known fix unless the network fix lies far from it. isBetterLocation ranks a
 * candidate against the current fix by age, accuracy and provider. All fixes share one longitude,
 * so distances come from latitude alone.
 */
package com.melmelix.wbg.roadsafety.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.melmelix.wbg.roadsafety.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerHelperTest {

    private static Location fix(String provider, double lat, float accuracy, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        // With the longitude fixed, 0.0001 degrees of latitude is about 11 m and 0.01 degrees
        // about 1.1 km.
        fix.setLongitude(88.3639);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        return fix;
    }

    @Test
    public void takesTheGpsFixUnlessTheNetworkFixLiesFarFromIt() throws Exception {
        TestHost.newProcess();
        TestHost.grantPermissions();
        LocationManager manager = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(NETWORK_PROVIDER, true);
        LocationManagerHelper helper = LocationManagerHelper.getOrCreateInstance(TestHost.app());
        // The shadowed manager is set before startUsingGPS, so the helper reads the providers and
        // fixes set up here.
        helper.setLocationManager(manager);
        helper.startUsingGPS();

        // With no last-known fix from either provider, getLocation returns null.
        assertNull(helper.getLocation());
        shadowOf(manager).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 22.5726, 5, 0));
        assertEquals(GPS_PROVIDER, helper.getLocation().getProvider());
        // A network fix 0.0001 degrees away with 50 m accuracy, against 5 m for GPS: the GPS fix
        // is still returned.
        shadowOf(manager).setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 22.5727, 50, 0)); // ~11 m
        assertEquals(GPS_PROVIDER, helper.getLocation().getProvider());
        // 0.01 degrees apart, the network fix is returned even though it is ten times less
        // accurate.
        shadowOf(manager).setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 22.5826, 50, 0)); // ~1.1 km
        assertEquals(NETWORK_PROVIDER, helper.getLocation().getProvider());
    }

    @Test
    public void aFixIsBetterWhenMuchNewerElseWhenMoreAccurateOrNewerAndCloseInAccuracy() {
        LocationManagerHelper helper = LocationManagerHelper.getOrCreateInstance(TestHost.app());
        long now = 1_000_000;
        Location current = fix(GPS_PROVIDER, 22.5726, 10, now);
        // Any fix beats having no current fix.
        assertTrue(helper.isBetterLocation(current, null));
        // 16 s newer wins despite 500 m accuracy, and 16 s older loses despite 1 m accuracy. Age
        // overrides accuracy somewhere between a 5 s and a 16 s gap.
        assertTrue(helper.isBetterLocation(fix(NETWORK_PROVIDER, 22.5726, 500, now + 16_000), current));
        assertFalse(helper.isBetterLocation(fix(GPS_PROVIDER, 22.5726, 1, now - 16_000), current));
        // Within that gap, a 5 s older fix wins when it is more accurate, 5 m against 10 m.
        assertTrue(helper.isBetterLocation(fix(NETWORK_PROVIDER, 22.5726, 5, now - 5_000), current));
        // At equal accuracy, the newer fix wins, and the next line shows the older one losing.
        assertTrue(helper.isBetterLocation(fix(NETWORK_PROVIDER, 22.5726, 10, now + 5_000), current));
        assertFalse(helper.isBetterLocation(fix(GPS_PROVIDER, 22.5726, 10, now - 5_000), current));
        // 50 m less accurate and 5 s newer: the GPS fix wins but the network fix loses, so with
        // worse accuracy the candidate must come from the current fix's provider.
        assertTrue(helper.isBetterLocation(fix(GPS_PROVIDER, 22.5726, 60, now + 5_000), current));
        assertFalse(helper.isBetterLocation(fix(NETWORK_PROVIDER, 22.5726, 60, now + 5_000), current));
        // 190 m less accurate loses even from the same provider and even when newer.
        assertFalse(helper.isBetterLocation(fix(GPS_PROVIDER, 22.5726, 200, now + 5_000), current));
    }
}
