package com.melmelix.wbg.roadsafety.bean.server.request;

/**
 * The location filter of an incident request; the app sends it empty.
 */
public class IncidentRequestLocationObject {
}
