package com.melmelix.wbg.roadsafety.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melmelix.wbg.roadsafety.helper.log.ErrorLogWriter;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.osmdroid.bonuspack.location.GeocoderNominatim;

/**
 * Asynchronously handles an intent using a worker thread. Receives a ResultReceiver object and a
 * location through an intent. Tries to fetch the address for the location using a Geocoder, and
 * sends the result to the ResultReceiver.
 */
public class FetchAddressIntentService extends IntentService {
    private static final String TAG = FetchAddressIntentService.class.getName();

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public FetchAddressIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * Tries to get the location address using a Geocoder. If successful, sends an address to a
     * result receiver. If unsuccessful, sends an error message instead.
     *
     * This service calls this method from the default worker thread with the intent that started
     * the service. When this method returns, the service automatically stops.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        LogWriter.appendLog("In", TAG );
        // Stays empty unless a geocoder exception sets it, so an empty value later means the
        // lookup ran but returned nothing.
        String errorMessage = "";

        // Get the location passed to this service through an extra.
        Location location = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA");
        // Both extras must be present: a null location fails at the first getLatitude call, and a
        // null receiver fails when the result is delivered.
        ResultReceiver resultReceiver = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER");

        List<Address> addresses = null;

        Log.i(TAG, "location: " + location);
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        try {
            Log.i(TAG, "google service success");
            // Blocking network lookup; it is acceptable here only because onHandleIntent runs on
            // the service's worker thread.
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    // Get just a single address.
                    1);
            LogWriter.appendLog("In", "getFromLocation");
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = "GOOGLE SERVICE IS NOT AVAILABLE";
            ErrorLogWriter.appendLog(TAG, errorMessage +" "+ioException.getMessage());
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = "INVALID LAT LONG USED";

            // The location is read again here, so a null location would throw from inside this
            // catch block.
            ErrorLogWriter.appendLog(TAG, errorMessage+". Latitude = " + location.getLatitude() +
                    ", Longitude = " + location.getLongitude() +" "+ illegalArgumentException.getMessage());
        }

         //Handle case where no address was found.
        if (addresses == null || addresses.size()  == 0) {
            // An error message from a caught exception is kept, so the receiver learns why the
            // lookup failed rather than only that nothing was found.
            if (errorMessage.isEmpty()) {
                LogWriter.appendLog(TAG, "NO ADDRESS FOUND");
                errorMessage="NO ADDRESS FOUND";
                ErrorLogWriter.appendLog(TAG, errorMessage);
            }
            // Result code 1 marks failure; no address is attached to the bundle.
            deliverResultToReceiver(1, errorMessage,null, resultReceiver);
        } else {
            Address address = addresses.get(0);
            // The lines are gathered and logged, but only the Address object itself is sent to the
            // receiver.
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Fetch the address lines using getAddressLine.
            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                LogWriter.appendLog(TAG, "Address"+address.getAddressLine(i));
                addressFragments.add(address.getAddressLine(i));
            }
            LogWriter.appendLog(TAG, "ADDRESS FOUND");
            // Result code 0 is the only code for which deliverResultToReceiver adds the address
            // parcelable.
            deliverResultToReceiver(0,
                    "ADDRESS FOUND",address, resultReceiver);
        }
    }

     // @param loc an object of Location class

    private List<Address> getAddressFromOSMDroid(Location loc)
    {

        Log.i(TAG, "Checking for OSM service");


        Log.i(TAG, "location: " + loc);
        // Fallback geocoder; if it throws an IOException, getCall tries the same reverse lookup as
        // a direct HTTP request.
        GeocoderNominatim geocoder=new GeocoderNominatim(this);

        List<Address> addresses = null;

            try
            {
                Log.i(TAG, "OSM service success");
                addresses=geocoder.getFromLocation(
                        loc.getLatitude(),
                        loc.getLongitude(),
                        // Get just a single address.
                        1);
            }
            catch (IOException ex)
            {
                ErrorLogWriter.appendLog(TAG, "OSM SERVICE IS NOT AVAILABLE "+ex.getMessage());

                // May still return null when the HTTP call also fails.
                addresses = getCall(loc);
            }


        return addresses;
    }


    /**
     * Returns null on a non-200 status or an I/O error, otherwise a one-element list.
     */
    public List<Address> getCall(Location locationLatLong)
    {
        List<Address> addressList = null;

        HttpClient httpClient = new DefaultHttpClient();
        // Coordinates use Double.toString, which always writes a dot as the decimal separator
        // whatever the device locale, so the query stays well formed.
        String URL ="http://nominatim.openstreetmap.org/reverse?format=json" +
                "&lat="+Double.toString(locationLatLong.getLatitude())+"&lon="+
                Double.toString(locationLatLong.getLongitude())+"&zoom=18&addressdetails=1";

        Log.i(TAG, URL);

        HttpGet httpGet = new HttpGet(URL);

        HttpResponse response = null;


        try
        {
             response = httpClient.execute(httpGet);

             Log.i("response","code: "+response.getStatusLine().getStatusCode());

             if (response.getStatusLine().getStatusCode() == 200)
             {
                 String server_response = EntityUtils.toString(response.getEntity());

                 Log.i("Server response", server_response);

                 // The JSON body is mapped field by field onto Address by Gson; only fields whose
                 // names match are filled in.
                 Address deserializedAddressObject= new Gson().fromJson(server_response, new  TypeToken<Address>() {}.getType());


                 addressList=new ArrayList<Address>();

                 addressList.add(deserializedAddressObject);

             }
             else
             {
                 Log.i("Server response", "Failed to get server response");
             }
        }
        catch (IOException ex)
        {
             ErrorLogWriter.appendLog(TAG,ex.getMessage());
        }


        return addressList;

    }

   


    private HttpResponse getResponse(String serviceCallString, String serverCallURL)
    {

        HttpResponse response = null;

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serverCallURL);

        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-type", "application/json");


        try {
            // If the encoding step fails, the request is still sent, just without a body.
            StringEntity se = new StringEntity(serviceCallString);
            httpPost.setEntity(se);
        } catch (UnsupportedEncodingException e) {

            ErrorLogWriter.appendLog(TAG, " UnsupportedException: "+ e.getMessage());

        }



        try {
            response = httpClient.execute(httpPost);

        } catch (ClientProtocolException e) {
            ErrorLogWriter.appendLog(TAG, " ClientProtocolEx: "+ e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            ErrorLogWriter.appendLog(TAG, " IOException: "+ e.getMessage());
        }

        // Null when execute throws; callers must check for it.
        return response;
    }



    /**
     * Sends a resultCode and message to the receiver.
     */
    private void deliverResultToReceiver(int resultCode, String message, Address address,
                                         ResultReceiver resultReceiver) {
        Bundle bundle = new Bundle();
        // The message is sent for both success and failure results.
        bundle.putString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY", message);
        // Don't send the address if this is a failure.
        if(resultCode == 0){
            bundle.putParcelable("com.google.android.gms.location.sample.locationaddress.RESULT_ADDRESS_KEY", address);
        }

        resultReceiver.send(resultCode, bundle);
    }
}
