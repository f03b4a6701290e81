/*
 * Handles the result of an address lookup delivered through a ResultReceiver. When the result code
 * is 0, the Address in the bundle is turned into multi-line text for an optional TextView and into
 * a new IncidentLocationAddress kept in the public locationAddress field. The text view is updated
 * before the address object is built, so the description copied from the view is the text just
 * written. The zip code is the postal code when it is all digits; otherwise it is the first
 * six-digit run found in the joined address lines, or 0.
 */
package com.melmelix.wbg.roadsafety.initial;

import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melmelix.wbg.roadsafety.bean.server.common.IncidentLocationAddress;
import com.melmelix.wbg.roadsafety.bean.server.common.IncidentLocationAddressArea;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressResultReceiver extends ResultReceiver {
	private String TAG = AddressResultReceiver.class.getName();
	private TextView locationTextView;
	public IncidentLocationAddress locationAddress;
	
	public AddressResultReceiver(Handler handler) {
		super(handler);
	}
	
	public TextView getLocationTextView() {
		return locationTextView;
	}

	public void setLocationTextView(TextView locationTextView) {
		this.locationTextView = locationTextView;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		resultData.getString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");
		// 0 means the address lookup succeeded
		if (resultCode == 0) {
			// The Address is read from the bundle under the result key; the loop below is bounded
			// inclusively by getMaxAddressLineIndex, which is -1 when there are no lines, so an
			// address with no lines yields empty text.
			Address address =  resultData.getParcelable("com.google.android.gms.location.sample.locationaddress.RESULT_ADDRESS_KEY");
			ArrayList<String> addressFragments = new ArrayList<String>();

			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				LogWriter
							.appendLog(TAG,"address" + address.getAddressLine(i));
					
				addressFragments.add(address.getAddressLine(i));
			}
			updateLocationTextView(TextUtils.join(
						System.getProperty("line.separator"),
						addressFragments));
			// This must run after updateLocationTextView, because resetIncidentLocationAddress
			// copies its description from the view's current text.
			resetIncidentLocationAddress(address);
        }
	}

	/**
	 * A null view is allowed: the text is then only used as the description built in
	 * resetIncidentLocationAddress.
	 */
	private void updateLocationTextView(String incidentLocationText) {
		if(locationTextView != null){			
			locationTextView.setText(incidentLocationText);
		}
	}

	private void resetIncidentLocationAddress(Address address) {
		
		// A fresh object replaces any earlier result, so fields absent from this Address are left
		// unset rather than kept from a previous lookup.
		locationAddress = new IncidentLocationAddress();
		if(address.getPremises() != null){
			locationAddress.setStreet(address.getPremises());
		}
		IncidentLocationAddressArea  incidentLocationAddressArea = new IncidentLocationAddressArea();
		if(address.getFeatureName() != null){
			incidentLocationAddressArea.setName(address.getFeatureName());
		}
		// A postal code with letters, spaces or a hyphen is no zip; the address lines are searched
		// instead.
		if(address.getPostalCode() != null && address.getPostalCode().matches("\\d+")){
			// Example: postal code "1205" matches \d+ and is stored as zip 1205, while "12-05"
			// fails the match and goes to the line search.
			incidentLocationAddressArea.setZip(Integer.parseInt(address.getPostalCode()));
		}else{
			// With no usable postal code, the zip is recovered from the address lines, falling back to 0.
			incidentLocationAddressArea.setZip(getPostalCodeFromAddress(address));
		}
		if(address.getSubAdminArea() != null){
			incidentLocationAddressArea.setDivision(address.getSubAdminArea());
		}
		if(address.getSubLocality() != null){
			incidentLocationAddressArea.setRegion(address.getSubLocality());
		}
		if(address.getLocality() != null){
			incidentLocationAddressArea.setDistrict(address.getLocality());
		}
		if(address.getAdminArea() != null){
			incidentLocationAddressArea.setState(address.getAdminArea());
		}
		
		Gson gson = new Gson();
		String addressString = gson.toJson(address);
		LogWriter.appendLog(TAG, "address: "+addressString);
		locationAddress.setArea(incidentLocationAddressArea);
		// When a view exists, the description is its current text; without one, the same
		// newline-joined lines are rebuilt here.
		if(locationTextView != null){
			locationAddress.setDescription(locationTextView.getText().toString());
		}else{
			ArrayList<String> addressFragments = new ArrayList<String>();

			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				LogWriter
							.appendLog(TAG,"address" + address.getAddressLine(i));
					
				addressFragments.add(address.getAddressLine(i));
			}
			String addressFragmentsString = TextUtils.join(
						System.getProperty("line.separator"),
						addressFragments);
			locationAddress.setDescription(addressFragmentsString);
		}
	}
	
	/**
	 * Lines are joined with a trailing comma each, e.g. "Road 5" and "City 120 567" give "Road
	 * 5,City 120 567,". The search then finds "120567", so the zip is 120567; with no six-digit
	 * run the result stays 0.
	 */
	private Integer getPostalCodeFromAddress(Address address){
		Integer postalCode = 0;
		String location = "";
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			LogWriter.appendLog("Address", address.getAddressLine(i));
			location += address.getAddressLine(i) + ",";
		}
		String theKey = extractZipCodeFromLocationDetails(location);
		if(theKey != null){
			postalCode = Integer.parseInt(theKey);
		}

		return postalCode;
	}
	
	/**
	 * Returns the first run of exactly six consecutive digits, or null for null input or no match;
	 * a longer run such as "1234567" yields its first six digits, "123456".
	 */
	public String extractZipCodeFromLocationDetails(String location_description) {
		String zip_code = null;
		if(location_description!= null){
			Pattern pattern = Pattern.compile ("(\\d{6})");
			// Whitespace is removed first, so digits split by spaces within a line can still
			// form the six-digit run; the commas between lines keep lines apart.
			location_description = location_description.replaceAll("\\s+", "");
			Matcher matcher = pattern.matcher(location_description);
			if (matcher.find()) {
				zip_code = matcher.group(1);
			}
		}
		return zip_code;
	}
}
