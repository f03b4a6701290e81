/*
 * Builds the user record for registration. The constructors copy name, gender, mobile number and
 * prefix from PersonalDetailsObject and turn the TroubleContactsObject into a list of
 * property/value pairs. The password, device id and additionalInfo are only set through setters,
 * and the id-taking constructor runs the two-argument one before setting the id.
 */
package com.melmelix.wbg.roadsafety.bean.server.common;

import com.melmelix.wbg.roadsafety.bean.PersonalDetailsObject;
import com.melmelix.wbg.roadsafety.bean.TroubleContactsObject;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user as registered with the server. The trouble contacts and the paired BLE device travel as
 * properties; additionalInfo carries the OTP.
 */
public class SourcingUserObject implements Serializable {
    private String userId;
    private String password;
    private String deviceId;
    private String uname;
    private String gender;
    private String contactNo;
    private int countryCode;
    /**
     * Null until createPropertiesObject runs, which both two-argument constructors do; the
     * no-argument constructor leaves it null.
     */
    private List<SourcingUserPropertiesObject> properties;
    private Map<String, String> additionalInfo;

    public SourcingUserObject() {
    }

    /**
     * For a first registration: the user id stays null until the server gives one.
     */
    public SourcingUserObject(PersonalDetailsObject personalDetailsObject, TroubleContactsObject troubleContactsObject) {
        this.uname = personalDetailsObject.getUserFirstName();
        this.gender = personalDetailsObject.getUserGender();
        this.contactNo = personalDetailsObject.getPersonalMobileNumber();
        this.countryCode = personalDetailsObject.getCountryCode();
        createPropertiesObject(troubleContactsObject);
    }

    /**
     * For a registration again under the id the user already has.
     */
    public SourcingUserObject(String userId, PersonalDetailsObject personalDetailsObject, TroubleContactsObject troubleContactsObject) {
        // Java requires the delegating call to come first, so the id is set after the fields and
        // properties are built.
        this(personalDetailsObject, troubleContactsObject);
        this.userId = userId;
    }

    /**
     * Replaces the properties with one contact-number property per non-empty trouble number, then
     * the BLE device address and name (whose values may be null).
     */
    public void createPropertiesObject(TroubleContactsObject troubleContactsObject) {
        // A fresh list is made on each call, so calling again replaces the earlier properties
        // instead of appending to them.
        properties = new ArrayList<SourcingUserPropertiesObject>();
        String[] troubleNumbers = {troubleContactsObject.getFirstTroubleContactNumber(),
                troubleContactsObject.getSecondTroubleContactNumber(),
                troubleContactsObject.getThirdTroubleContactNumber()};
        // The order is fixed: first, second, then third number. With "9830000001", "" and null
        // only one contact property is made, then the two BLE ones, for three in all.
        for (String troubleNumber : troubleNumbers) {
            if (troubleNumber != null && !troubleNumber.isEmpty()) {
                addProperty(ApplicationStringHolder.SOURCE_USER_PROPERTY_CONTACT_NO, troubleNumber);
            }
        }
        // The BLE entries are added on every call, even with no device paired, so the list always
        // ends with the device id and then the device name.
        addProperty(ApplicationStringHolder.SOURCE_USER_PROPERTY_BLE_DEVICE_ID, troubleContactsObject.getBleDeviceMacAddress());
        addProperty(ApplicationStringHolder.SOURCE_USER_PROPERTY_BLE_DEVICE_NAME, troubleContactsObject.getBleDeviceName());
    }

    /**
     * Relies on properties already being set, so it is only reached from createPropertiesObject
     * after the new list is made.
     */
    private void addProperty(String property, String value) {
        // Each property gets its own object, so two contacts with the same number still give two
        // entries.
        SourcingUserPropertiesObject propertiesObject = new SourcingUserPropertiesObject();
        propertiesObject.setProperty(property);
        propertiesObject.setValue(value);
        properties.add(propertiesObject);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public List<SourcingUserPropertiesObject> getProperties() {
        return properties;
    }

    public void setAdditionalInfo(Map<String, String> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
