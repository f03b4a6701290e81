/*
 * Runs the app's main screen: on each resume it checks location and SMS permissions, starts GPS
 * through a shared location helper, and loads the user from the in-memory holder, then the
 * database, or else moves to the config screen. Pressing an incident button needs a known location
 * and opens a ten-second countdown dialog that reports unless a button is pressed first. A report
 * builds a message from the chosen type and a map link, then hands it to FetchLocationTask. The
 * buttons and reportIncident fill incidentType, locationPointObject and sourcingUserObject, which
 * createReportIncidents later packs into a JSON request for IncidentReportTask. The location
 * helper and each task receive this activity, and none of populateLocationTextView,
 * updateTextView, sendSmsToTroubleContacts or doServerCallTask is called within this class.
 */
package com.melmelix.wbg.roadsafety.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.bean.server.common.IncidentLocationAddress;
import com.melmelix.wbg.roadsafety.bean.server.common.LocationPointObject;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidentDetailsObject;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidentTypeObject;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidents;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserPropertiesObject;
import com.melmelix.wbg.roadsafety.groupchat.task.ChatInitializationTask;
import com.melmelix.wbg.roadsafety.helper.AlertDialogBuilder;
import com.melmelix.wbg.roadsafety.helper.DataBaseHelper;
import com.melmelix.wbg.roadsafety.helper.LocationManagerHelper;
import com.melmelix.wbg.roadsafety.helper.log.ErrorLogWriter;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.task.FetchLocationTask;
import com.melmelix.wbg.roadsafety.task.IncidentReportTask;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
    private static final String TAG = HomeActivity.class.getName();

    /**
     * Written only through updateTextView, which checks it for null.
     */
    private TextView locationTextView;

    /**
     * Set on each resume when a user is found; sendSmsToTroubleContacts and createReportIncidents
     * read it, so both depend on a resume having loaded a user.
     */
    private SourcingUserObject sourcingUserObject;
    /**
     * Assigned only in reportIncident, so createReportIncidents sends the point of the latest
     * report, or null if no report has run on this instance.
     */
    private LocationPointObject locationPointObject;
    /**
     * Created once in onCreate and changed in place by each incident button, so a report carries
     * the type of the most recently pressed button.
     */
    private ReportIncidentTypeObject incidentType;
    /**
     * Each countdown replaces this reference, so onDestroy cancels only the most recent one.
     */
    private CountDownTimer countDownTimer;
    /**
     * Both flags stay false until a request gets a non-empty answer, and they reset only when the
     * activity is created again.
     */
    private boolean locationPermissionAnswered = false;
    private boolean smsPermissionAnswered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        LogWriter.appendLog(TAG," onCreate");

        locationTextView = findViewById(R.id.home_location_text_view);

        incidentType = new ReportIncidentTypeObject();

        Button roadAccidentButton = findViewById(R.id.home_road_accident_button);
        roadAccidentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resource text itself becomes the type that goes into the SMS message and the
                // server report.
                incidentType.setType(getResources().getString(R.string.road_accident));
                // The countdown starts only if a location is already known; otherwise a warning is
                // shown.
                manageIncidentButtons();
            }
        });

        Button streetCrimeButton = findViewById(R.id.home_street_crime_button);
        streetCrimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incidentType.setType(getResources().getString(R.string.street_crime));
                manageIncidentButtons();
            }
        });

        Button violenceAgainstWomenButton = findViewById(R.id.home_violence_against_woman_button);
        violenceAgainstWomenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incidentType.setType(getResources().getString(R.string.violence_against_woman));
                manageIncidentButtons();
            }
        });

        // Opening the config screen also finishes this one.
        Button goToConfigActivityButton = findViewById(R.id.home_config_button);
        goToConfigActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoConfigActivity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogWriter.appendLog(TAG," onResume");
        // Both permission checks run before the user is loaded, and the user check can leave this
        // screen. With no stored user, initiateHomeActivity opens the config screen and finishes
        // this activity, even while a permission dialog is pending. A permission the user has
        // answered on this screen is not asked for again.
        checkSecurityForLocationService();
        checkPermissionToSendSMS();
        initiateHomeActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop whenever the screen leaves the foreground; onResume registers them again
        // through checkSecurityForLocationService when permission is held.
        stopReceivingLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown left running would report from this screen and dismiss its dialog after both
        // are gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void stopReceivingLocationUpdates() {
        // The helper is one shared instance and is also the listener registered with the system,
        // so passing it to removeUpdates detaches that same listener.
        LocationManagerHelper locationManagerHelper = LocationManagerHelper.getOrCreateInstance(this);
        if (locationManagerHelper != null) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Removal runs only when fine or coarse location permission is held.
            if (ActivityCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    ||
                    ActivityCompat.checkSelfPermission(
                            this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(locationManagerHelper);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items report true; unknown items defer to the superclass result.
        boolean isComplete = true;

        switch (item.getItemId()) {
            case R.id.history_menu_button:
                // The history screen opens with a null incidents extra, and this screen finishes.
                gotoHistoryActivity(null);
                break;
            case R.id.home_exit_button:
                finish();
                break;
            default:
                isComplete = super.onOptionsItemSelected(item);
                break;
        }
        return isComplete;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case ApplicationStringHolder.ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty, and it is asked again.
                locationPermissionAnswered = grantResults.length > 0;
                // Only one permission is requested per code, so only the first result is
                // inspected.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    // onResume has already passed its permission check by this point, so GPS is
                    // started here right after the grant.
                    startGPSAndUse(locationManager);
                }
                return;
            }
            case ApplicationStringHolder.PERMISSIONS_REQUEST_SEND_SMS: {
                // If request is cancelled, the result arrays are empty, and it is asked again.
                smsPermissionAnswered = grantResults.length > 0;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SmsManager smsManager = SmsManager.getDefault();
                    getApplicationDataHolder().setSmsManager(smsManager);
                }
            }
            // This return sits outside the SMS block; any other request code simply falls through
            // to it.
            return;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void checkSecurityForLocationService() {
        // Check permission
        int locationPermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // A denied request is not repeated on this screen once answered; when permission is held,
        // GPS starts on every resume.
        if (locationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!locationPermissionAnswered) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        ApplicationStringHolder.ACCESS_FINE_LOCATION);
            }
        } else {
            // accessing service
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // you have permission go ahead
            startGPSAndUse(locationManager);
        }
    }

    /**
     * The manager and this activity are handed to the shared helper before startUsingGPS, so the
     * helper holds whichever activity started it last.
     */
    private void startGPSAndUse(LocationManager locationManager) {
        LocationManagerHelper locationManagerHelper = LocationManagerHelper.getOrCreateInstance(this);
        locationManagerHelper.setLocationManager(locationManager);
        locationManagerHelper.setActivity(this);
        locationManagerHelper.startUsingGPS();
    }

    private void checkPermissionToSendSMS() {
        // Check permission
        int sendSMSPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);

        if (sendSMSPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!smsPermissionAnswered) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS},
                        ApplicationStringHolder.PERMISSIONS_REQUEST_SEND_SMS);
            }
        } else {
            // The manager reaches the holder here or in onRequestPermissionsResult, only with
            // SEND_SMS granted.
            SmsManager smsManager = SmsManager.getDefault();
            getApplicationDataHolder().setSmsManager(smsManager);
        }
    }

    /**
     * Empty handler with the signature of a view click callback; a click routed here does nothing.
     */
    public void preventClick(View view) {
    }

    /**
     * Lookup order is the in-memory holder, then the database, then the config screen when neither
     * has a user.
     */
    private void initiateHomeActivity() {
        LogWriter.appendLog(TAG," initiateHomeActivity");
        sourcingUserObject = getApplicationDataHolder().getSourcingUserObject();

        if (sourcingUserObject == null) {
            // A user found in the database is written back to the holder by populateHomeActivity,
            // so later resumes skip this query.
            sourcingUserObject = getDataBaseHelper().getSourcingUserObject();
            if (sourcingUserObject == null) {
                // no user exists in db
                // go to config activity
                gotoConfigActivity();
            } else {
                // stored in db
                populateHomeActivity();
            }
        } else {
            //exists in appData holder
            populateHomeActivity();
        }
    }

    private void gotoConfigActivity() {
        LogWriter.appendLog(TAG,"gotoConfigActivity()");
        Intent configIntent = new Intent(this, ConfigActivity.class);
        startActivity(configIntent);
        // Finishing after starting the config screen keeps back navigation from returning here.
        finish();
    }

    public void gotoHistoryActivity(ReportIncidents recentReportedIncidents) {
        Intent historyIntent = new Intent(this, HistoryActivity.class);
        // The extra is null when opened from the menu; the receiving screen gets whatever was
        // passed.
        historyIntent.putExtra("recentReportedIncidents", recentReportedIncidents);
        startActivity(historyIntent);
        finish();
    }

    private void populateHomeActivity() {
        LogWriter.appendLog(TAG," populateHomeActivity");

        getApplicationDataHolder().setSourcingUserObject(sourcingUserObject);

        // With no location yet, nothing is fetched here and the text view stays unchanged.
        populateLocationTextView(getLocation());

        Gson gson = new Gson();
        String sourcingUserObjectString = gson.toJson(sourcingUserObject);

        // Chat setup runs only while the holder has no server configuration; once one is stored,
        // later resumes skip it.
        if(getApplicationDataHolder().getServerConfiguration() == null) {
            manageChatInitializationTask(sourcingUserObjectString);
        }
    }

    public void populateLocationTextView(Location location) {
        LogWriter.appendLog(TAG,"populate location textView");
        if (location != null) {
            // A null message asks the task for the address alone, while reportIncident passes a
            // message for a report.
            manageLocationTask(location, null);
        }
    }

    public void updateTextView(String address) {
        if (locationTextView != null) {
            locationTextView.setText(address);
        }
    }

    private void manageChatInitializationTask(String sourcingUserObjectString) {
        LogWriter.appendLog(TAG," manageChatInitializationTask with user: "+"\n"+sourcingUserObjectString);
        ChatInitializationTask task = new ChatInitializationTask(this, this, sourcingUserObjectString);
        task.execute();
    }

    private ApplicationDataHolder getApplicationDataHolder() {
        return ApplicationDataHolder.getInstance();
    }

    private DataBaseHelper getDataBaseHelper() {
        // A new helper is created on every call through this method.
        return DataBaseHelper.createInstance(this);
    }

    private Location getLocation(){
        LogWriter.appendLog(TAG,"getting my location");
        LocationManagerHelper locationManagerHelper = LocationManagerHelper.getOrCreateInstance(this);
        // Returns whatever location the shared helper currently holds, which may be null before
        // the first fix.
        return locationManagerHelper.getLocation();
    }

    private Location dummyLocation (){
        Location location = new Location("loc");
        location.setLatitude(22.5696004);
        location.setLongitude(88.4315893);
        return location;
    }

    private void manageIncidentButtons() {
        Location location = getLocation();
        // This location only gates the countdown; reportIncident reads the location again when the
        // report actually runs.
        if (location != null) {
            startTimer();
        } else {
            // show Alert Dialog
            showAlertMessage("Warning", "Please wait! Trying to get your location ...");
        }
    }

    private void startTimer() {
        // A one-element array lets the anonymous listeners change the flag; true means the timer
        // should report when it finishes, and either button sets it false.
        final boolean[] isCountdownComplete = {true};

        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this);
        // The initial message is replaced by the first tick of the countdown.
        final AlertDialog alertDialog = alertDialogBuilder.getAlertDialog("Alert Times", "00:10").create();

        // Touching outside the dialog does not close it, so the countdown can end only by a button
        // or by the timer.
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes, report now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isCountdownComplete[0] = false;
                // Clearing the flag before reporting keeps the still-running timer from sending a
                // second report when it finishes.
                reportIncident();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "leave it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The timer keeps running after this, but finishes without reporting.
                isCountdownComplete[0] = false;
            }
        });

        alertDialog.show();

        // 10 second countdown, reports automatically unless a button was pressed
        countDownTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Seconds come from integer division and are not zero-padded: 9998 ms left shows
                // "00:9", and 5000 ms shows "00:5".
                alertDialog.setMessage("This Incident will be reported in 00:" + millisUntilFinished / 1000 + " sec.");
            }

            public void onFinish() {
                LogWriter.appendLog(TAG,"In  timer: "+isCountdownComplete[0]);
                // Reached after 10000 ms; reports only if neither button cleared the flag.
                if (isCountdownComplete[0]) {
                    alertDialog.dismiss();
                    reportIncident();
                }
            }
        }.start();
    }

    private void reportIncident() {
        Location location = getLocation();
        if (location != null) {
            locationPointObject = new LocationPointObject();
            locationPointObject.setLat(location.getLatitude());
            locationPointObject.setLon(location.getLongitude());
            // The link is built as lat,lon; for example latitude 10.5 and longitude 20.25 give
            // "google.com/maps/place/10.5,20.25".
            String addressLink = "google.com/maps/place/" + locationPointObject.getLat() + "," + locationPointObject.getLon();
            String type = incidentType.getType();
            String message = type + " at: " + addressLink;
            // The message is passed on so the task handles this as a report rather than an address
            // lookup only.
            manageLocationTask(location, message);
        } else {
            String msg = "Warning, No location found! Your GPS is not working...";
            // A missing fix is written to the error log as well as shown to the user.
            ErrorLogWriter.appendLog(TAG,msg);
            showAlertMessage("Warning", "No location found! Your GPS is not working...");
        }
    }

    private void manageLocationTask(Location location, String message) {
        // This activity is given to the task twice, alongside the location and the optional
        // message.
        FetchLocationTask task = new FetchLocationTask(location, this, message, null, this);
        task.execute();
    }

    /**
     * Every property whose name is the contact number key and whose value is non-empty gets its
     * own copy of the message. Other properties and blank numbers are skipped, and nothing is sent
     * when the list is null or empty or SMS may not be sent.
     */
    public void sendSmsToTroubleContacts(String incidentDetails) {
        LogWriter.appendLog(TAG," sendSmsToTroubleContacts: "+incidentDetails);
        // Every contact receives the same text: this prefix followed by the details passed in.
        String finalMessage = "I'm in trouble; ";
        finalMessage += incidentDetails;
        // This manager is only placed in the holder once SEND_SMS has been granted; without it no
        // SMS is sent.
        SmsManager smsManager = getApplicationDataHolder().getSmsManager();
        List<SourcingUserPropertiesObject> properties = sourcingUserObject.getProperties();
        if (smsManager != null && properties != null && !properties.isEmpty()) {
            Log.d(TAG, "has properties");

            for (SourcingUserPropertiesObject property : properties) {
                Log.d(TAG, "each property");
                if (property.getProperty().equals(ApplicationStringHolder.SOURCE_USER_PROPERTY_CONTACT_NO)) {
                    Log.d(TAG, "each phone number");
                    String phoneNumber = property.getValue();
                    Log.d(TAG, "phone number: " + phoneNumber);
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        Log.d(TAG, "msg length: " + finalMessage);
                        // The text is split into parts that fit SMS limits and sent as one
                        // multipart message per contact, with no delivery or sent callbacks.
                        ArrayList<String> msgArray = smsManager.divideMessage(finalMessage);
                        smsManager.sendMultipartTextMessage(phoneNumber, null, msgArray, null, null);
                    }
                }
            }
        }
    }

    /**
     * The report is serialized to JSON and handed to IncidentReportTask; it uses the location
     * point saved by the last reportIncident call.
     */
    public void doServerCallTask(IncidentLocationAddress locationAddress) {
        ReportIncidents reportIncidents = createReportIncidents(locationAddress);
        Gson gson = new Gson();
        String serverCallString = gson.toJson(reportIncidents);
        LogWriter.appendLog(TAG," serverCallString: "+serverCallString);
        manageAsyncTask(serverCallString);
    }

    private ReportIncidents createReportIncidents(IncidentLocationAddress locationAddress) {
        ReportIncidentDetailsObject reportIncidentDetailsObject = new ReportIncidentDetailsObject();
        // Type, user and location point come from fields set earlier by the buttons,
        // initiateHomeActivity and reportIncident.
        reportIncidentDetailsObject.setIncidentType(incidentType);
        reportIncidentDetailsObject.setReportedBy(sourcingUserObject);
        // The report time is the device clock in milliseconds since the epoch.
        reportIncidentDetailsObject.setReportedOn(System.currentTimeMillis());
        reportIncidentDetailsObject.setLocationPoint(locationPointObject);
        // A new report always starts as not yet responded.
        reportIncidentDetailsObject.setResponded(false);
        reportIncidentDetailsObject.setIncidentLocation(locationAddress);

        ReportIncidents reportIncidents = new ReportIncidents();
        ArrayList<ReportIncidentDetailsObject> reportIncidentDetailsObjects = new ArrayList<>();
        // The request always carries exactly one incident in its list.
        reportIncidentDetailsObjects.add(reportIncidentDetailsObject);

        reportIncidents.setIncidents(reportIncidentDetailsObjects);
        return reportIncidents;
    }

    private void manageAsyncTask(String serverCallString) {
        LogWriter.appendLog(TAG,"Manage asynk: " + this);
        // This activity is given to the task twice, together with the JSON request.
        IncidentReportTask task = new IncidentReportTask(this, this, serverCallString);
        task.execute();
    }

    private void showAlertMessage(String title, String msg) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this);
        AlertDialog.Builder alertDialog = alertDialogBuilder.getAlertDialog(title, msg);
        // The only button simply closes the dialog; showing it changes no state.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
