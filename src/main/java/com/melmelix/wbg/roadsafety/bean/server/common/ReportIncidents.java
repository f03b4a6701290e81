/*
 * Serializable wrapper for a list of incidents. The list starts null until set and is stored and
 * returned by reference, not copied.
 */
package com.melmelix.wbg.roadsafety.bean.server.common;

import java.io.Serializable;
import java.util.List;

public class ReportIncidents implements  Serializable{
    private List<ReportIncidentDetailsObject> incidents;

    public List<ReportIncidentDetailsObject> getIncidents() {
        return incidents;
    }

    public void setIncidents(List<ReportIncidentDetailsObject> incidents) {
        this.incidents = incidents;
    }
}
