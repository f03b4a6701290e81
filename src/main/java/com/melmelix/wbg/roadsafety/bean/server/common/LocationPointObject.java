/*
 * Holds one point as two doubles; an unset coordinate reads as 0.0, which is a real position and
 * not a missing one.
 */
package com.melmelix.wbg.roadsafety.bean.server.common;

import java.io.Serializable;

/**
 * Latitude and longitude of an incident, in degrees.
 */
public class LocationPointObject implements Serializable {
    private double lat;
    private double lon;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
