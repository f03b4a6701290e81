/*
 * Groups an incident's time, location, type and reporting user into one request bean.
 */
package com.melmelix.wbg.roadsafety.bean.server.request;

import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;

public class IncidentRequestObject {

    private IncidentRequestTimeObject timeParam;
    private IncidentRequestLocationObject incidentLocation;
    private String incidentType;
    /**
     * Reporting user uses the shared SourcingUserObject type rather than a request-specific one.
     */
    private SourcingUserObject reportedBy;

    public IncidentRequestObject() {
    }

    /**
     * Sets only time and location; incidentType and reportedBy stay null until their setters are
     * called, so callers that need them must set them separately.
     */
    public IncidentRequestObject(
            IncidentRequestTimeObject timeParam,
            IncidentRequestLocationObject incidentLocation) {
        this.timeParam = timeParam;
        this.incidentLocation = incidentLocation;
    }

    public String getIncidentType() {
        return incidentType;
    }

    public void setIncidentType(String incidentType) {
        this.incidentType = incidentType;
    }

    public SourcingUserObject getReportedBy() {
        return reportedBy;
    }

    public void setReportedBy(SourcingUserObject reportedBy) {
        this.reportedBy = reportedBy;
    }

    public IncidentRequestTimeObject getTimeParam() {
        return timeParam;
    }

    public void setTimeParam(IncidentRequestTimeObject timeParam) {
        this.timeParam = timeParam;
    }

    public IncidentRequestLocationObject getIncidentLocation() {
        return incidentLocation;
    }

    public void setIncidentLocation(IncidentRequestLocationObject incidentLocation) {
        this.incidentLocation = incidentLocation;
    }
}
