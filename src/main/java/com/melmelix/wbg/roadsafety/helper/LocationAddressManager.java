package com.melmelix.wbg.roadsafety.helper;

import android.location.Address;

import com.melmelix.wbg.roadsafety.bean.server.common.IncidentLocationAddress;
import com.melmelix.wbg.roadsafety.bean.server.common.IncidentLocationAddressArea;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps an Android Address into the server's incident address, leaving null parts unset.
 */
public class LocationAddressManager {
    public static IncidentLocationAddress resetIncidentLocationAddress(Address address, String addressString) {
        IncidentLocationAddress locationAddress = new IncidentLocationAddress();
        if (address.getPremises() != null) {
            locationAddress.setStreet(address.getPremises());
        }
        IncidentLocationAddressArea area = new IncidentLocationAddressArea();
        if (address.getFeatureName() != null) {
            area.setName(address.getFeatureName());
        }
        // A postal code that is not all digits, such as one with letters or a dash, is no zip; the
        // zip is then searched for in the address lines.
        if (address.getPostalCode() != null && address.getPostalCode().matches("\\d+")) {
            area.setZip(Integer.parseInt(address.getPostalCode()));
        } else {
            area.setZip(getPostalCodeFromAddress(address));
        }
        if (address.getSubAdminArea() != null) {
            area.setDivision(address.getSubAdminArea());
        }
        if (address.getSubLocality() != null) {
            area.setRegion(address.getSubLocality());
        }
        if (address.getLocality() != null) {
            area.setDistrict(address.getLocality());
        }
        if (address.getAdminArea() != null) {
            area.setState(address.getAdminArea());
        }
        locationAddress.setArea(area);
        locationAddress.setDescription(addressString);
        return locationAddress;
    }

    /**
     * When no postal code is given, a zip is searched for in all address lines joined together. It
     * is 0 when none is found.
     */
    private static Integer getPostalCodeFromAddress(Address address) {
        Integer zip = 0;
        String totalAddress = "";
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            LogWriter.appendLog("Address", address.getAddressLine(i));
            // The lines are joined with a comma, so digits at the end of one line and the start of
            // the next do not join into one match.
            totalAddress += address.getAddressLine(i) + ",";
        }
        String zipString = extractZipCodeFromLocationDetails(totalAddress);
        if (zipString != null) {
            zip = Integer.parseInt(zipString);
        }
        return zip;
    }

    private static String extractZipCodeFromLocationDetails(String location_description) {
        String zip_code = null;
        if (location_description != null) {
            // The zip is the first run of six digits after whitespace is removed. For example,
            // "700 091" becomes 700091. A longer digit run still yields its first six digits.
            Pattern pattern = Pattern.compile("(\\d{6})");
            Matcher matcher = pattern.matcher(location_description.replaceAll("\\s+", ""));
            if (matcher.find()) {
                zip_code = matcher.group(1);
            }
        }
        return zip_code;
    }
}
