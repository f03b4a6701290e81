import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AppServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric is the Android host. This does the host's part only (permissions the
 * user grants, a GPS fix, the app pointed at the local server replacement), launches the launcher
 * activity as Android would, follows the screens the app opens and prints what the top one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppServerStub server = new AppServerStub(0);
        server.start();
        ApplicationStringHolder.SERVER_REQUEST_TO_SEND_OTP_URL = server.url("requestOTP");
        ApplicationStringHolder.SERVER_REGISTER_SOURCING_USER_URL = server.url("registersourcinguser");
        ApplicationStringHolder.SERVER_REPORT_INCIDENT_URL = server.url("reportincidents");
        ApplicationStringHolder.SERVER_GET_REPORT_INCIDENTS_URL = server.url("getreportedincidents");
        ApplicationStringHolder.SERVER_GET_CHAT_SERVER_CONFIG_URL = server.url("getimconfiguration");
        ApplicationStringHolder.SERVER_GET_CHAT_CREDENTIAL_URL = server.url("getimcredentialconfiguration");

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5696);
        fix.setLongitude(88.4316);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + top.getClass().getSimpleName() + " (" + top.getTitle() + ")");
        print(top.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + ": [" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
