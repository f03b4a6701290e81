/*
 * Turns one Location into a readable address on a worker thread with the platform Geocoder, then
 * acts on it on the UI thread. doInBackground fills address, addressString and isSuccess, and
 * onPostExecute reads them afterwards; AsyncTask runs the two in that order. On success the result
 * is either shown on HomeActivity or appended to the incident text and passed to SMS sending and a
 * server call, through the activity if present, else through the broadcast receiver. On failure an
 * alert appears only when an activity is present.
 */
package com.melmelix.wbg.roadsafety.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.melmelix.wbg.roadsafety.activity.HomeActivity;
import com.melmelix.wbg.roadsafety.bean.server.common.IncidentLocationAddress;
import com.melmelix.wbg.roadsafety.helper.AlertDialogBuilder;
import com.melmelix.wbg.roadsafety.helper.LocationAddressManager;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.receiver.IdeationBroadcastReceiver;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This task class determines current Geo-location from Google Geocoder Api and updates UI.
 *
 * @see Geocoder
 */
public class FetchLocationTask extends AsyncTask<Void, Void, Boolean> {
    private String TAG = FetchLocationTask.class.getName();
    /**
     * Each attempt counts, whether it succeeds or throws, so getFromLocation runs at most ten
     * times, one attempt straight after another with no pause.
     */
    private static final int GEOCODER_MAX_RETRY_LIMIT = 10;
    private Location location;
    private Address address;
    private String addressString;
    private Context context;
    private HomeActivity activity;
    private String incidentDetails;
    private IdeationBroadcastReceiver receiver;
    /**
     * Written by doInBackground and read by onPostExecute in place of its Boolean argument; both
     * hold the same value.
     */
    private boolean isSuccess;

    /**
     * activity may be null, in which case results go to receiver; a null incidentDetails means the
     * address is only shown, not reported.
     */
    public FetchLocationTask(Location location, Context context, String incidentDetails,
                             IdeationBroadcastReceiver receiver,
                             HomeActivity activity) {
        this.location = location;
        this.context = context;
        this.incidentDetails = incidentDetails;
        this.receiver = receiver;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Reset first so that any exception below leaves the task marked as failed.
        isSuccess = false;
        try {
            List<Address> addressList = null;
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            int retryCounter = 0;
            // retry the Geo-coder on I/O failures, up to the retry limit
            while (retryCounter < GEOCODER_MAX_RETRY_LIMIT) {
                try {
                    addressList = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            // Get just a single address.
                            1);
                    // Leaves the loop on any returned list, even an empty one, so an empty result
                    // is not retried.
                    break;
                } catch (IOException ioException) {
                    Log.e(TAG, "Unable connect to Geo-coder, Retrying...");
                } finally {
                    retryCounter++;
                }
            }
            // If all ten attempts throw, addressList stays null and the task reports failure.
            if (addressList != null && addressList.size() > 0) {
                isSuccess = true;
                addressString = buildAddressString(addressList);
                address = addressList.get(0);
                LogWriter.appendLog(TAG, addressString);
            }
        } catch (Exception ioException) {
            Log.e(TAG, "Unable connect to Geo-coder", ioException);
        }
        return isSuccess;
    }

    /**
     * This method build address string depending upon the available types of address line,
     * if default address line cannot be used, expected address is returned.
     */
    private String buildAddressString(List<Address> addressList) {
        // Builds two candidate sets from the first address, the geocoder's own address lines and a
        // set of individual fields, and joins whichever has more distinct entries; a tie goes to
        // the field set. Example: one line "12 Main St, Springfield" against fields {12, Main St,
        // Springfield} gives 1 < 3, so the result is "12, Main St, Springfield".
        String finalAddressString = null;
        Set<String> addressTypeSet = new LinkedHashSet<>();
        // Returns -1 when the address has no lines, which skips the loop and leaves the set empty.
        int addressLnIndex = addressList.get(0).getMaxAddressLineIndex();
        if (addressLnIndex > -1) {
            for (int lnNo = 0; lnNo <= addressLnIndex; lnNo++) {
                // Null or empty lines are dropped; unlike the fields below, lines are not trimmed.
                if (!TextUtils.isEmpty(addressList.get(0).getAddressLine(lnNo)))
                    addressTypeSet.add(addressList.get(0).getAddressLine(lnNo));
            }
        }
        // Fields go from most specific to country, then postal code; LinkedHashSet keeps that
        // order and drops repeats, so a feature name equal to the street number appears once.
        Set<String> expectedAddressTypeSet = new LinkedHashSet<>();
        if (!TextUtils.isEmpty(addressList.get(0).getPremises()))
            expectedAddressTypeSet.add(addressList.get(0).getPremises().trim());
        if (!TextUtils.isEmpty(addressList.get(0).getSubThoroughfare()))
            expectedAddressTypeSet.add(addressList.get(0).getSubThoroughfare().trim());
        if (!TextUtils.isEmpty(addressList.get(0).getThoroughfare()))
            expectedAddressTypeSet.add(addressList.get(0).getThoroughfare().trim());
        if (!TextUtils.isEmpty(addressList.get(0).getFeatureName()))
            expectedAddressTypeSet.add(addressList.get(0).getFeatureName().trim());
        if (!TextUtils.isEmpty(addressList.get(0).getSubLocality()))
            expectedAddressTypeSet.add(addressList.get(0).getSubLocality().trim());
        if (!TextUtils.isEmpty(addressList.get(0).getLocality()))
            expectedAddressTypeSet.add(addressList.get(0).getLocality().trim());
        if (!TextUtils.isEmpty(addressList.get(0).getSubAdminArea()))
            expectedAddressTypeSet.add(addressList.get(0).getSubAdminArea().trim());
        if (!TextUtils.isEmpty(addressList.get(0).getAdminArea()))
            expectedAddressTypeSet.add(addressList.get(0).getAdminArea().trim());
        if (!TextUtils.isEmpty(addressList.get(0).getCountryName()))
            expectedAddressTypeSet.add(addressList.get(0).getCountryName().trim());
        if (!TextUtils.isEmpty(addressList.get(0).getPostalCode()))
            expectedAddressTypeSet.add(addressList.get(0).getPostalCode().trim());
        Set<String> finalSet;
        if (addressTypeSet.size() > expectedAddressTypeSet.size()) {
            finalSet = addressTypeSet;
        } else {
            finalSet = expectedAddressTypeSet;
        }
        // finalSet is always one of the two sets here; when both are empty the joined string is
        // empty, not null.
        if (finalSet != null) finalAddressString = TextUtils.join(", ", finalSet);
        return finalAddressString;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (isSuccess) {
            // Built from the same address and full string that the message text uses.
            IncidentLocationAddress incidentLocationAddress = LocationAddressManager
                    .resetIncidentLocationAddress(address, addressString);
            // Newlines are removed and the text capped for the message: a 70-character address
            // becomes its first 50 characters plus "..", 52 in all.
            String shortLocationAddress = addressString.replaceAll("\\n", "");
            if (shortLocationAddress.length() > 50) {
                shortLocationAddress = shortLocationAddress
                        .substring(0, 50) + "..";
            }
            if (incidentDetails != null) {
                incidentDetails = incidentDetails + " " + shortLocationAddress;
            }
            // The activity takes priority over the receiver; with an activity and no incident text
            // the full, untruncated address is displayed instead of being sent.
            if (activity != null) {
                if (incidentDetails==null){
                    activity.updateTextView(addressString);
                }
                else{
                    // SMS to contacts is sent before the server call is started.
                    activity.sendSmsToTroubleContacts(incidentDetails);
                    activity.doServerCallTask(incidentLocationAddress);
                }
            } else if (receiver != null) {
                receiver.sendSmsToTroubleContacts(incidentDetails);
                receiver.doServerCallTask(incidentLocationAddress);
            }
        } else if (activity != null) {
            // The failure alert is shown here, on the UI thread, and only where a screen can hold it.
            showAlertMessage();
        }
    }

    /**
     * This method shows alert message
     */
    private void showAlertMessage() {
        // Uses the stored context; OK only dismisses the dialog.
        AlertDialog.Builder alertDialog = new AlertDialogBuilder(context)
                .getAlertDialog("Warning", "Unable to fetch your address..");
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

}
