package com.melmelix.wbg.roadsafety.bean.server.request;

/**
 * The time filter of an incident request; the app sends it empty.
 */
public class IncidentRequestTimeObject {
}
