package com.melmelix.wbg.roadsafety.bean.spinner;

/**
 * One country row of the country spinner: region code, English country name and calling code.
 */
public class CountrySpinnerObject {

    /**
     * countryCode is the region code, such as IN, not the calling code. The calling code is
     * phonePrefixForRegion, for example 91.
     */
    private String countryCode;
    private String countryName;
    private int phonePrefixForRegion;

    public CountrySpinnerObject(String countryCode, String countryName, int phonePrefixForRegion) {
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.phonePrefixForRegion = phonePrefixForRegion;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public int getPhonePrefixForRegion() {
        return phonePrefixForRegion;
    }
}
