package com.melmelix.wbg.roadsafety;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.melmelix.wbg.roadsafety.activity.fragment.PersonalDetailsFragment;
import com.melmelix.wbg.roadsafety.bledevice.IdeationDeviceScanManager;
import com.melmelix.wbg.roadsafety.groupchat.client.ChatClient;
import com.melmelix.wbg.roadsafety.helper.DataBaseHelper;
import com.melmelix.wbg.roadsafety.helper.LocationManagerHelper;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.server.AppServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the job tests: a fresh process state, the permissions a user grants, a GPS fix,
 * the server replacement on loopback with the app pointed at it, and the screens the app opens.
 */
public class TestHost {

    /** Robolectric keeps static fields between tests: a new test is a new process for the app. */
    public static void newProcess() throws Exception {
        clear(ApplicationDataHolder.class, "instance", null);
        clear(DataBaseHelper.class, "instance", null);
        clear(DataBaseHelper.class, "initialized", false);
        clear(LocationManagerHelper.class, "instance", null);
        clear(IdeationDeviceScanManager.class, "instance", null);
        clear(ChatClient.class, "instance", null);
        clear(PersonalDetailsFragment.class, "isNew", false);
    }

    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static AppServerStub startServer() throws Exception {
        AppServerStub server = new AppServerStub(0);
        server.start();
        ApplicationStringHolder.SERVER_REQUEST_TO_SEND_OTP_URL = server.url("requestOTP");
        ApplicationStringHolder.SERVER_REGISTER_SOURCING_USER_URL = server.url("registersourcinguser");
        ApplicationStringHolder.SERVER_REPORT_INCIDENT_URL = server.url("reportincidents");
        ApplicationStringHolder.SERVER_GET_REPORT_INCIDENTS_URL = server.url("getreportedincidents");
        ApplicationStringHolder.SERVER_GET_CHAT_SERVER_CONFIG_URL = server.url("getimconfiguration");
        ApplicationStringHolder.SERVER_GET_CHAT_CREDENTIAL_URL = server.url("getimcredentialconfiguration");
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
    }

    /** The host's GPS receiver reports a fix. */
    public static Location giveLocation(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
        return fix;
    }

    /** Runs the main looper until the app's background tasks have posted their results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Creates and resumes the next activity the app started, as Android would. */
    public static <T extends Activity> T next(Class<T> expected) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
