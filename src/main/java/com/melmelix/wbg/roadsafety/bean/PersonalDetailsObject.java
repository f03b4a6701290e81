package com.melmelix.wbg.roadsafety.bean;

/**
 * Holds the user's name, gender, mobile number and the phone prefix of the chosen country (for
 * example 91). The strings stay null and the prefix 0 until they are set.
 */
public class PersonalDetailsObject {
    /**
     * SourcingUserObject copies these fields as uname, gender, contactNo and countryCode.
     */
    private String userFirstName;
    private String userGender;
    private String personalMobileNumber;
    /**
     * This is the numeric calling code alone, for example 91, held apart from the mobile number.
     */
    private int countryCode;

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserGender() {
        return userGender;
    }

    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    public String getPersonalMobileNumber() {
        return personalMobileNumber;
    }

    public void setPersonalMobileNumber(String personalMobileNumber) {
        this.personalMobileNumber = personalMobileNumber;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }
}
