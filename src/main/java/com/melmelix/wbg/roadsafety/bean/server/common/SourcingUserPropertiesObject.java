package com.melmelix.wbg.roadsafety.bean.server.common;

import java.io.Serializable;

/**
 * One named property of a user, such as a trouble contact number or the paired BLE device.
 */
public class SourcingUserPropertiesObject implements Serializable {
    /**
     * property is a name such as the contact number property. It repeats across entries, so it is
     * not a unique key.
     */
    private String property;
    private String value;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
