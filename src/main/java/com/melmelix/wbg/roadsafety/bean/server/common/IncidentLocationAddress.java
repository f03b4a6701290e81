package com.melmelix.wbg.roadsafety.bean.server.common;

import java.io.Serializable;

/**
 * The address of an incident; description is the address text shown to the user.
 */
public class IncidentLocationAddress implements Serializable {
    /**
     * Street and area are write-only here. Only description is read back, as the text shown to the
     * user.
     */
    private String street;
    private IncidentLocationAddressArea area;
    private String description;

    public void setStreet(String street) {
        this.street = street;
    }

    public void setArea(IncidentLocationAddressArea area) {
        this.area = area;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
