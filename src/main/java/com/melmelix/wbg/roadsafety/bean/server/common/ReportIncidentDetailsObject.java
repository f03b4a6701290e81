/*
 * Serializable record of one reported incident: reporter, type, description, two timestamps,
 * coordinates, address, reply topic and whether it has been responded to. The empty constructor
 * leaves every field at its default. The three-argument constructor sets only the type, point and
 * address, leaving id and both timestamps at 0, responded false and the other references null.
 * Setters store values as given, with no checks.
 */
package com.melmelix.wbg.roadsafety.bean.server.common;

import java.io.Serializable;

/**
 * Java serialization of an instance also requires every non-null nested object to be serializable,
 * or writing it throws NotSerializableException.
 */
public class ReportIncidentDetailsObject implements Serializable {
    private int id;
    private SourcingUserObject reportedBy;
    private String desc;
    private ReportIncidentTypeObject incidentType;
    /**
     * The history list reads this as milliseconds since the epoch for both the date and time it
     * shows.
     */
    private long reportedOn;
    private long lastModifiedOn;
    private LocationPointObject locationPoint;
    private IncidentLocationAddress incidentLocation;
    private String responseTopic;
    /**
     * Defaults to false. In the history list, true makes the solved marker visible.
     */
    private boolean responded;

    public ReportIncidentDetailsObject() {
    }

    /**
     * Useful for building a new report before an id or timestamps exist. The arguments are stored
     * by reference.
     */
    public ReportIncidentDetailsObject(ReportIncidentTypeObject incidentType, LocationPointObject locationPoint, IncidentLocationAddress incidentLocation) {
        this.incidentType = incidentType;
        this.locationPoint = locationPoint;
        this.incidentLocation = incidentLocation;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public SourcingUserObject getReportedBy() {
        return reportedBy;
    }

    public void setReportedBy(SourcingUserObject reportedBy) {
        this.reportedBy = reportedBy;
    }

    public ReportIncidentTypeObject getIncidentType() {
        return incidentType;
    }

    public void setIncidentType(ReportIncidentTypeObject incidentType) {
        this.incidentType = incidentType;
    }

    public long getReportedOn() {
        return reportedOn;
    }

    public void setReportedOn(long reportedOn) {
        this.reportedOn = reportedOn;
    }

    public LocationPointObject getLocationPoint() {
        return locationPoint;
    }

    public void setLocationPoint(LocationPointObject locationPoint) {
        this.locationPoint = locationPoint;
    }

    public boolean isResponded() {
        return responded;
    }

    public void setResponded(boolean responded) {
        this.responded = responded;
    }

    public IncidentLocationAddress getIncidentLocation() {
        return incidentLocation;
    }

    public void setIncidentLocation(IncidentLocationAddress incidentLocation) {
        this.incidentLocation = incidentLocation;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getResponseTopic() {
        return responseTopic;
    }

    public void setResponseTopic(String responseTopic) {
        this.responseTopic = responseTopic;
    }

    public long getLastModifiedOn() {
        return lastModifiedOn;
    }

    public void setLastModifiedOn(long lastModifiedOn) {
        this.lastModifiedOn = lastModifiedOn;
    }
}
