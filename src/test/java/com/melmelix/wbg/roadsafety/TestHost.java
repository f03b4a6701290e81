package com.melmelix.wbg.roadsafety;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.android.internal.telephony.ISms;
import com.melmelix.wbg.roadsafety.activity.fragment.PersonalDetailsFragment;
import com.melmelix.wbg.roadsafety.bean.TroubleContactsObject;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.bledevice.IdeationDeviceScanManager;
import com.melmelix.wbg.roadsafety.groupchat.client.ChatClient;
import com.melmelix.wbg.roadsafety.helper.DataBaseHelper;
import com.melmelix.wbg.roadsafety.helper.LocationManagerHelper;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.AppServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the job tests: a fresh process state, the permissions a user grants, a GPS fix,
 * the server replacement on loopback with the app pointed at it, and the screens the app opens.
 */
public class TestHost {
    /**
     * Loopback servers started by page. newProcess stops and forgets them, so no page answers a
     * later test.
     */
    private static final List<HttpServer> pages = new ArrayList<>();
    /** The app's AsyncTasks not yet finished, counted by the executor that newProcess gives them. */
    private static final Object tasks = new Object();
    /**
     * Guarded by tasks. Every decrement notifies tasks, which is what settle waits on.
     */
    private static int runningTasks;

    /** Robolectric keeps static fields between tests: a new test is a new process for the app. */
    public static void newProcess() throws Exception {
        // Installed before the app runs anything, so every AsyncTask of the test is counted.
        countTasks();
        // Static singletons go back to their starting values, so the app builds them anew. If any
        // of these fields is renamed, clear throws here.
        clear(ApplicationDataHolder.class, "instance", null);
        clear(DataBaseHelper.class, "instance", null);
        clear(DataBaseHelper.class, "initialized", false);
        clear(LocationManagerHelper.class, "instance", null);
        clear(IdeationDeviceScanManager.class, "instance", null);
        clear(ChatClient.class, "instance", null);
        clear(PersonalDetailsFragment.class, "isNew", false);
        // HostGeocoder.addresses is static too, so it goes back to no address.
        giveAddress();
        // stop(0) returns without waiting for exchanges still in progress.
        for (HttpServer page : pages) {
            page.stop(0);
        }
        pages.clear();
    }

    /**
     * A web server on loopback in place of one of the app's server calls, such as a sign-in page
     * in the way: it answers every request with this status and body, and adds each request body
     * it gets to heard. Returns its address.
     */
    public static String page(final int status, final String body, final List<String> heard) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below. A backlog of 0 means
        // the system default.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path.
        page.createContext("/", exchange -> {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // The whole request body is read before answering, so heard gets it complete.
            for (int b; (b = in.read()) != -1; ) {
                request.write(b);
            }
            // This runs on the server's dispatcher thread, not the test's thread; heard grows from
            // there.
            heard.add(new String(request.toByteArray(), StandardCharsets.UTF_8));
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            // An empty body passes 0, which HttpServer takes as chunked; closing the exchange ends
            // the response.
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        page.start();
        pages.add(page);
        // Ends in "/" so that a path can be appended.
        return "http://127.0.0.1:" + page.getAddress().getPort() + "/";
    }

    private static void clear(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds fields of this class only, private ones included. The null target
        // works because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A new process of the app, with the permissions a user grants, pointed at a new server replacement. */
    public static AppServerStub start() throws Exception {
        newProcess();
        grantPermissions();
        return startServer();
    }

    /** Waits for all that the test started through the app to return, then stops the server replacement. */
    public static void stop(AppServerStub server) throws InterruptedException {
        // The server is stopped only after settle, so no request the app still has in flight fails
        // on a closed server.
        settle();
        server.stop();
    }

    public static AppServerStub startServer() throws Exception {
        AppServerStub server = new AppServerStub(0);
        server.start();
        // The app takes its server URLs from these static fields. newProcess does not reset them,
        // so a test that skips startServer keeps the previous, stopped server's URLs.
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
        // Only these are granted. A test that needs one refused calls denyPermissions after start.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
    }

    /**
     * The host's SMS service, which Robolectric does not register (SmsManager.divideMessage asks it
     * for the subscription); ShadowSmsManager records what is sent, from nothing sent yet.
     */
    public static void giveSmsService() {
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class,
                new Object() {
                    public IBinder asBinder() {
                        return new Binder();
                    }
                }));
    }

    /**
     * The host's Wi-Fi is on and mobile data off. ConnectivityManager's hidden getMobileDataEnabled
     * (NetEnableManager, ChatService) asks the default data subscription's TelephonyManager, which
     * Robolectric leaves unset.
     */
    public static void giveNetwork() {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Mobile data stays off; having Wi-Fi on is what makes NetEnableManager.enableNet return
        // true.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
    }

    /** The host's GPS receiver reports a fix. */
    public static Location giveLocation(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Accuracy is in metres. The time is set because a new Location has time 0.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the location is simulated, so the app sees the provider on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
        return fix;
    }

    /**
     * The app's AsyncTasks still run one after another on AsyncTask's serial executor, as on Android,
     * and are counted so that settle can wait for them. Robolectric drops the override after each test.
     */
    private static void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized (tasks) {
                // Counted on submit, before the task is queued, so settle never sees zero while a
                // task waits in the serial queue.
                runningTasks++;
            }
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    synchronized (tasks) {
                        runningTasks--;
                        tasks.notifyAll();
                    }
                }
            });
        });
    }

    /**
     * Runs the app's loopers (the main one and services' worker threads) and waits for its AsyncTasks,
     * over again, until no task runs and no looper has anything due: all the app started has returned.
     */
    public static void settle() throws InterruptedException {
        // One deadline of 60000 ms covers the whole settle, not each round.
        long end = System.currentTimeMillis() + 60000;
        boolean busy;
        do {
            // Idling runs posted work such as onPostExecute, which may start more tasks.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            synchronized (tasks) {
                while (runningTasks > 0) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new AssertionError(runningTasks + " of the app's tasks still running after 60 s");
                    }
                    // wait releases tasks so that finishing tasks can decrement. Since it may wake
                    // early, the loop checks the count and the time left again.
                    tasks.wait(left);
                }
            }
            // Finished tasks post their results to loopers, so any looper that is not idle means
            // another round.
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                busy |= !shadowOf(looper).isIdle();
            }
        } while (busy);
    }

    /** Creates and resumes the next activity the app started, as Android would. */
    public static <T extends Activity> T next(Class<T> expected) {
        // getNextStartedActivity removes what it returns, so each call takes the next start in
        // order.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Null means the app started no activity.
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        // setup runs create, start, postCreate, resume and visible, with the app's own intent.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** A user registered at the server replacement and stored as the app stores it, with these trouble contacts. */
    public static SourcingUserObject storeUser(AppServerStub server, String firstContact, String secondContact) {
        TroubleContactsObject contacts = new TroubleContactsObject();
        contacts.setFirstTroubleContactNumber(firstContact);
        contacts.setSecondTroubleContactNumber(secondContact);
        SourcingUserObject user = new SourcingUserObject();
        user.setUname("Asha Roy");
        user.setGender("Female");
        user.setContactNo("9876543210");
        user.setCountryCode(91);
        user.createPropertiesObject(contacts);
        // The server replacement assigns userId and password. They are copied onto the user before
        // it is stored, so the app signs in with credentials the server knows.
        JsonObject registered = server.addUser(new Gson().toJsonTree(user).getAsJsonObject());
        user.setUserId(registered.get("userId").getAsString());
        user.setPassword(registered.get("password").getAsString());
        DataBaseHelper.createInstance(app()).insertIntoSourcingUserDetailsTable(user, contacts, null);
        return user;
    }

    /** The host's geocoder answers these addresses (none: nothing found) for any point. */
    public static void giveAddress(Address... addresses) {
        // No arguments give an empty list, so the geocoder finds nothing.
        HostGeocoder.addresses = Arrays.asList(addresses);
    }

    /**
     * Robolectric's ShadowGeocoder keeps its answer per Geocoder instance, and the app makes a new
     * one for each lookup; tests that need an address use @Config(shadows = TestHost.HostGeocoder.class).
     */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static, so every Geocoder instance the app makes shares it; newProcess resets it.
         */
        static List<Address> addresses = Arrays.asList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Cut to maxResults: three addresses with maxResults 1 give the first only.
            return addresses.subList(0, Math.min(maxResults, addresses.size()));
        }
    }
}
