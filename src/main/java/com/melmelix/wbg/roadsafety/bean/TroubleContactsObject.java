/*
 * Plain holder pairing up to three contact phone numbers with the name and MAC address of one BLE
 * device. Every field starts null and is read and written only through its getter and setter, with
 * no validation.
 */
package com.melmelix.wbg.roadsafety.bean;

public class TroubleContactsObject {
    /**
     * Numbers are kept as strings, so a leading plus or leading zeros survive as entered.
     */
    private String firstTroubleContactNumber;
    private String secondTroubleContactNumber;
    private String thirdTroubleContactNumber;
    /**
     * Stored exactly as given; nothing checks the address format or its case.
     */
    private String bleDeviceMacAddress;
    private String bleDeviceName;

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

    public String getBleDeviceMacAddress() {
        return bleDeviceMacAddress;
    }

    public void setBleDeviceMacAddress(String bleDeviceMacAddress) {
        this.bleDeviceMacAddress = bleDeviceMacAddress;
    }

    public String getBleDeviceName() {
        return bleDeviceName;
    }

    public void setBleDeviceName(String bleDeviceName) {
        this.bleDeviceName = bleDeviceName;
    }
}
