package com.melmelix.wbg.roadsafety.bean.server.common;

/**
 * The OTP request: type is "" for a first request and "text" for a resend; contactNo is the number
 * with its country prefix.
 */
public class UserContactOTPObject {
    /**
     * Both fields are set once in the constructor and have no getters or setters.
     */
    private String type;
    private String contactNo;

    public UserContactOTPObject(String type, String contactNo) {
        this.type = type;
        this.contactNo = contactNo;
    }
}
