/*
 * Carries the area fields of an incident address, filled one field at a time through its setters.
 */
package com.melmelix.wbg.roadsafety.bean.server.common;

import java.io.Serializable;

/**
 * The area parts of an incident address, taken from the geocoder's Address.
 */
public class IncidentLocationAddressArea implements Serializable {
    private String name;
    /**
     * The postal code is kept as a number, so an unset zip reads as 0 and a code that starts with
     * a zero cannot keep that zero.
     */
    private int zip;
    private String division;
    private String region;
    private String district;
    private String state;

    public void setName(String name) {
        this.name = name;
    }

    public void setZip(int zip) {
        this.zip = zip;
    }

    public void setDivision(String division) {
        this.division = division;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setState(String state) {
        this.state = state;
    }
}
