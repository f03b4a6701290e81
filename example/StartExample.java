import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelix.wbg.roadsafety.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import stubs.server.AppServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric is the Android host. This does the host's part only (permissions the
 * user grants, a GPS fix and its address, network and telephony, the app pointed at the local server
 * replacement), launches the launcher activity as Android would, follows the screens the app opens
 * and prints what the top one shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.HostGeocoder.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The server stub runs for the whole launch and is stopped only after the top screen has
        // been printed.
        AppServerStub server = TestHost.start();
        TestHost.giveLocation(22.5696, 88.4316);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Sector V, Salt Lake, Kolkata, West Bengal 700091");
        TestHost.giveAddress(address);
        TestHost.giveNetwork();
        Application app = TestHost.app();
        // This is set before the first activity is built, so the app already sees this device id
        // when it launches.
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        // The launcher intent is resolved from the manifest, as the Android home screen would
        // resolve it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        Intent next;
        // Each activity the current screen started is built and set up in turn, and the last one
        // built is taken as the top screen. The loop ends when no further started activity is
        // queued.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // This runs the tasks posted to the main looper, so views updated after setup show their
        // final text when printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + top.getClass().getSimpleName() + " (" + top.getTitle() + ")");
        print(top.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Prints text views depth first. A view that is not VISIBLE is skipped together with its whole
     * subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
