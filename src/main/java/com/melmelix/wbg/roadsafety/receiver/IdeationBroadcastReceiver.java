/*
 * Turns device action broadcasts into incident reports and alerts. A single click, double click or
 * hold maps to one incident type string from the resources. Each handled broadcast posts a
 * notification, reads the current location and starts a FetchLocationTask. The task gets a message
 * holding a map link and a reference to this receiver. The public methods doServerCallTask and
 * sendSmsToTroubleContacts build and send the JSON report and the trouble SMS. They rely on fields
 * set during onReceive (context, incidentType, locationPointObject), so they are meaningful only
 * on an instance that has already handled an action.
 */
package com.melmelix.wbg.roadsafety.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.bean.server.common.IncidentLocationAddress;
import com.melmelix.wbg.roadsafety.bean.server.common.LocationPointObject;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidentDetailsObject;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidentTypeObject;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidents;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserPropertiesObject;
import com.melmelix.wbg.roadsafety.helper.DataBaseHelper;
import com.melmelix.wbg.roadsafety.helper.LocationManagerHelper;
import com.melmelix.wbg.roadsafety.helper.log.ErrorLogWriter;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.task.FetchLocationTask;
import com.melmelix.wbg.roadsafety.task.IncidentReportTask;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IdeationBroadcastReceiver extends BroadcastReceiver {

	private Context context;
	private ReportIncidentTypeObject incidentType;
	private String TAG = IdeationBroadcastReceiver.class.getName();
	private LocationPointObject locationPointObject;
	private SourcingUserObject sourcingUserObject;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("In receiver", "got it: " + action);
		this.context = context;
		// A new type object per broadcast keeps one report's type from leaking into another;
		// actions other than the three listed leave it unset and send nothing.
		incidentType = new ReportIncidentTypeObject();
		if(action.equals(ApplicationStringHolder.DEVICE_SINGLE_CLICK_ACTION_NAME)){
			incidentType.setType(context.getResources().getString(R.string.road_accident));
			sendIncidentInfo();
		} else if(action.equals(ApplicationStringHolder.DEVICE_DOUBLE_CLICK_ACTION_NAME)){
			incidentType.setType(context.getResources().getString(R.string.street_crime));
			sendIncidentInfo();
		} else if(action.equals(ApplicationStringHolder.DEVICE_HOLD_ACTION_NAME)){
			incidentType.setType(context.getResources().getString(R.string.violence_against_woman));
			sendIncidentInfo();
		}
		
		
		
	}

	private void sendIncidentInfo() {
		// The notification is posted before the location lookup, so the user is alerted even when
		// no location is found.
		sendNotification(incidentType.getType());
		Location location = getLocation();
		if (location != null) {
			locationPointObject = new LocationPointObject();
			locationPointObject.setLat(location.getLatitude());
			locationPointObject.setLon(location.getLongitude());
			
			// Example: latitude 23.81 and longitude 90.41 give the link
			// "google.com/maps/place/23.81,90.41" and, for a road accident, the message "<type
			// text> at: <link>".
			String addressLink = "google.com/maps/place/"+(locationPointObject.getLat()+","+locationPointObject.getLon());
			String incidentType = this.incidentType.getType();
			String tempMessage = incidentType +" at: "+addressLink;
			
			manageLocationTask(location, tempMessage);
		} else {
			// Without a location no task is started, so neither the report nor the SMS is sent;
			// the failure is only written to the error log.
			ErrorLogWriter.appendLog(TAG, "Warning, No location found! Your GPS is not working..." );
		}	
	}

	private void sendNotification(String notificationString) {
        Notification notification = new Notification.Builder(context)
			.setSmallIcon(R.mipmap.road_safety_app_launcher_icon)
			.setContentTitle(notificationString)
			.setContentText("at " + (new Date()))
			.build();

	    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // The fixed id 1 makes each new incident notification replace the previous one instead of
	    // stacking.
	    notificationManager.notify(1, notification);
	}

	private Location getLocation(){
		Location location = null;
		// The boolean result is not checked; the location is read from the shared
		// LocationManagerHelper whether or not GPS updates could be started.
		startGPSAndUse();

		LocationManagerHelper locationManagerHelper = LocationManagerHelper.getOrCreateInstance(context);
		location = locationManagerHelper.getLocation();
		return location;
	}

	/**
	 * GPS updates are started only when fine-location permission is granted; the helper singleton
	 * is given the system LocationManager before startUsingGPS is called.
	 */
	private boolean  startGPSAndUse(){
		boolean canFetchGPS = false;
		int locationPermission = ContextCompat.checkSelfPermission(
				context, android.Manifest.permission.ACCESS_FINE_LOCATION);

		if(locationPermission == PackageManager.PERMISSION_GRANTED){
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			LocationManagerHelper locationManagerHelper = LocationManagerHelper.getOrCreateInstance(context);
			locationManagerHelper.setLocationManager(locationManager);
			locationManagerHelper.startUsingGPS();
			canFetchGPS = true;
		}
		return canFetchGPS;
	}

	/**
	 * The report is serialized with Gson, logged, and posted by an IncidentReportTask; the address
	 * argument may come from a reverse-geocoding step.
	 */
	public void doServerCallTask(IncidentLocationAddress incidentLocationAddress){
		ReportIncidents reportIncidents = createReportIncidents(incidentLocationAddress);
		
		Gson gson = new Gson();
		String serverCallString = gson.toJson(reportIncidents);
		LogWriter.appendLog(TAG, " serverCallString: "+serverCallString);
		manageAsyncTask(serverCallString);
	}

	private ReportIncidents createReportIncidents(
			IncidentLocationAddress incidentLocationAddress) {
		ReportIncidentDetailsObject reportIncidentDetailsObject = new ReportIncidentDetailsObject();
		reportIncidentDetailsObject.setIncidentType(incidentType);
		// The user is loaded from the database only when no user is already cached in the field,
		// for example one set by sendSmsToTroubleContacts.
		if(sourcingUserObject == null) {
			sourcingUserObject = DataBaseHelper.createInstance(context).getSourcingUserObject();
		} 
		
		reportIncidentDetailsObject.setReportedBy(sourcingUserObject);
		// The report time is the current time in epoch milliseconds, and every new report starts
		// as not responded.
		reportIncidentDetailsObject.setReportedOn((new Date()).getTime());
		reportIncidentDetailsObject.setLocationPoint(locationPointObject);
		reportIncidentDetailsObject.setResponded(false);
		reportIncidentDetailsObject.setIncidentLocation(incidentLocationAddress);
		ReportIncidents reportIncidents = new ReportIncidents();
		// The payload always wraps exactly one incident in the list.
		ArrayList<ReportIncidentDetailsObject> incidents = new ArrayList<>();
		incidents.add(reportIncidentDetailsObject);
		reportIncidents.setIncidents(incidents);
		return reportIncidents;
	}
	
	private void manageLocationTask(Location location, String tempMessage){
		FetchLocationTask fetchLocationTask = new FetchLocationTask(location, context, tempMessage, this, null);
		fetchLocationTask.execute();
	}
	
	private void manageAsyncTask(String serverCallString){
		LogWriter.appendLog(TAG, "Manage asynk: "+this);
		IncidentReportTask incidentReportTask = new IncidentReportTask(context, null, serverCallString);
		incidentReportTask.execute();
	}

	public void sendSmsToTroubleContacts(String smsDetails) {
		LogWriter.appendLog(TAG, " sendSmsToTroubleContacts: "+smsDetails);
		String tempMsg = "I'm in trouble; "+smsDetails;
		// A manager held in ApplicationDataHolder is preferred; otherwise the platform default
		// SmsManager is used.
		SmsManager smsManager = ApplicationDataHolder.getInstance().getSmsManager();
		if(smsManager == null){
			smsManager = SmsManager.getDefault();
		}
		// The user held in ApplicationDataHolder replaces the cached field, with the database as
		// fallback.
		sourcingUserObject = ApplicationDataHolder.getInstance().getSourcingUserObject();
		if(sourcingUserObject==null){
			sourcingUserObject=DataBaseHelper.createInstance(context).getSourcingUserObject();
		}	
	  	List<SourcingUserPropertiesObject> properties=sourcingUserObject.getProperties();
	  	if (properties != null && !properties.isEmpty()) {
				for (SourcingUserPropertiesObject property : properties) {
					if(property.getProperty().equals(ApplicationStringHolder.SOURCE_USER_PROPERTY_CONTACT_NO))	{
						String phoneNumber = property.getValue();
						if(!TextUtils.isEmpty(phoneNumber))	{
						Log.d(TAG, "msg length: "+tempMsg);
						ArrayList<String> msgArray = smsManager.divideMessage(tempMsg);
						smsManager.sendMultipartTextMessage(phoneNumber , null, msgArray, null, null);
					}
				}
			}
		}
	}
	
}
