package com.melmelix.wbg.roadsafety.bean.server.common;

import java.io.Serializable;

/**
 * The kind of an incident, held as its display name.
 */
public class ReportIncidentTypeObject implements Serializable {
    /**
     * The type is held only as its name and is null until set.
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
