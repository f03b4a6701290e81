/*
 * Flattens a user's personal details and three trouble-contact numbers into one request bean of
 * plain string fields. It can be filled by the two-argument constructor, which copies values once
 * from a PersonalDetailsObject and a TroubleContactsObject, or by the no-argument constructor
 * followed by the setters.
 */
package com.melmelix.wbg.roadsafety.bean.server.request;

import com.melmelix.wbg.roadsafety.bean.PersonalDetailsObject;
import com.melmelix.wbg.roadsafety.bean.TroubleContactsObject;

public class AppUserDetailsObject {

    private String userName;
    private String personalMobileNumber;
    private String firstTroubleContactNumber;
    private String secondTroubleContactNumber;
    private String thirdTroubleContactNumber;

    public AppUserDetailsObject() {
    }

    /**
     * Both arguments are dereferenced at once, so a null for either throws a NullPointerException.
     * Values are copied at construction, so later changes to the source objects do not show up
     * here.
     */
    public AppUserDetailsObject(
            PersonalDetailsObject personalDetailsObject,
            TroubleContactsObject troubleContactsObject) {
        // userName holds only the value of getUserFirstName, not a full name.
        this.userName = personalDetailsObject.getUserFirstName();
        this.personalMobileNumber = personalDetailsObject.getPersonalMobileNumber();
        // Contact numbers keep their first, second and third order from the source object.
        this.firstTroubleContactNumber = troubleContactsObject.getFirstTroubleContactNumber();
        this.secondTroubleContactNumber = troubleContactsObject.getSecondTroubleContactNumber();
        this.thirdTroubleContactNumber = troubleContactsObject.getThirdTroubleContactNumber();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPersonalMobileNumber() {
        return personalMobileNumber;
    }

    public void setPersonalMobileNumber(String personalMobileNumber) {
        this.personalMobileNumber = personalMobileNumber;
    }

    public String getFirstTroubleContactNumber() {
        return firstTroubleContactNumber;
    }

    public void setFirstTroubleContactNumber(String firstTroubleContactNumber) {
        this.firstTroubleContactNumber = firstTroubleContactNumber;
    }

    public String getSecondTroubleContactNumber() {
        return secondTroubleContactNumber;
    }

    public void setSecondTroubleContactNumber(String secondTroubleContactNumber) {
        this.secondTroubleContactNumber = secondTroubleContactNumber;
    }

    public String getThirdTroubleContactNumber() {
        return thirdTroubleContactNumber;
    }

    public void setThirdTroubleContactNumber(String thirdTroubleContactNumber) {
        this.thirdTroubleContactNumber = thirdTroubleContactNumber;
    }
}
