/*
 * Keeps one process-wide store of session state that other classes share: phone and identity
 * strings, the sourcing user, personal and trouble-contact records, reported incidents, an
 * SmsManager, chat server credentials and configuration, a chat Context, the current incident
 * details and two IdeationDevice references. Callers reach it through getInstance and then read or
 * replace each value through a plain getter and setter pair. Nothing is loaded or checked here, so
 * each field stays null until some caller sets it. Because the one instance is shared, a setter
 * called anywhere changes what every later getter call sees.
 */
package com.melmelix.wbg.roadsafety.util;

import android.content.Context;
import android.telephony.SmsManager;

import com.melmelix.wbg.roadsafety.bean.PersonalDetailsObject;
import com.melmelix.wbg.roadsafety.bean.TroubleContactsObject;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidentDetailsObject;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidents;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.bledevice.IdeationDevice;
import com.melmelix.wbg.roadsafety.groupchat.bean.ChatServerUserCredentials;
import com.melmelix.wbg.roadsafety.groupchat.bean.ServerConfiguration;

public class ApplicationDataHolder {
    /**
     * Created on the first getInstance call and kept in this static field for the rest of the
     * process, so values set on it outlive any single screen that set them.
     */
    private static ApplicationDataHolder instance = null;

    private String IMEINumber;
    private String myPhoneNumber;
    private SourcingUserObject sourcingUserObject;
    private PersonalDetailsObject personalDetailsObject;
    private TroubleContactsObject troubleContactsObject;
    private ReportIncidents reportIncidents;
    private SmsManager smsManager;
    private ChatServerUserCredentials chatServerUserCredentials;
    private ServerConfiguration serverConfiguration;
    /**
     * Holds whichever Context a caller stores, as a plain reference, until a later setter call
     * replaces it or sets it to null.
     */
    private Context chatActivityContext;
    private ReportIncidentDetailsObject currentReportIncidentDetailsObject;
    private IdeationDevice ideationDevice;
    /**
     * Same type as ideationDevice but stored and read on its own, through getHashMap and
     * setHashMap; setting one never changes the other.
     */
    private IdeationDevice hashMap;


    /**
     * Checks the static field on each call and builds the object only while it is still null, so
     * the first call creates it and every later call returns that same object with whatever values
     * were set on it.
     */
    public static ApplicationDataHolder getInstance() {
        if ( instance == null ) {
            instance = new ApplicationDataHolder();
        }
        return instance;
    }

    public String getIMEINumber() {
        return IMEINumber;
    }

    public void setIMEINumber(String IMEINumber) {
        this.IMEINumber = IMEINumber;
    }

    public String getMyPhoneNumber() {
        return myPhoneNumber;
    }

    public void setMyPhoneNumber(String myPhoneNumber) {
        this.myPhoneNumber = myPhoneNumber;
    }

    public PersonalDetailsObject getPersonalDetailsObject() {
        return personalDetailsObject;
    }

    public void setPersonalDetailsObject(PersonalDetailsObject personalDetailsObject) {
        this.personalDetailsObject = personalDetailsObject;
    }

    public TroubleContactsObject getTroubleContactsObject() {
        return troubleContactsObject;
    }

    public void setTroubleContactsObject(TroubleContactsObject troubleContactsObject) {
        this.troubleContactsObject = troubleContactsObject;
    }

    public SourcingUserObject getSourcingUserObject() {
        return sourcingUserObject;
    }

    public void setSourcingUserObject(SourcingUserObject sourcingUserObject) {
        this.sourcingUserObject = sourcingUserObject;
    }

    public ReportIncidents getReportIncidents() {
        return reportIncidents;
    }

    public void setReportIncidents(ReportIncidents reportIncidents) {
        this.reportIncidents = reportIncidents;
    }

    public SmsManager getSmsManager() {
        return smsManager;
    }

    public void setSmsManager(SmsManager smsManager) {
        this.smsManager = smsManager;
    }

    public ChatServerUserCredentials getChatServerUserCredentials() {
        return chatServerUserCredentials;
    }

    public void setChatServerUserCredentials(ChatServerUserCredentials chatServerUserCredentials) {
        this.chatServerUserCredentials = chatServerUserCredentials;
    }

    public ServerConfiguration getServerConfiguration() {
        return serverConfiguration;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public Context getChatActivityContext() {
        return chatActivityContext;
    }

    public void setChatActivityContext(Context chatActivityContext) {
        this.chatActivityContext = chatActivityContext;
    }

    /**
     * Returns the stored reference itself, not a copy, so changes made to the returned object are
     * seen by every other caller of this getter.
     */
    public ReportIncidentDetailsObject getCurrentReportIncidentDetailsObject() {
        return currentReportIncidentDetailsObject;
    }

    public void setCurrentReportIncidentDetailsObject(ReportIncidentDetailsObject currentReportIncidentDetailsObject) {
        this.currentReportIncidentDetailsObject = currentReportIncidentDetailsObject;
    }

    public IdeationDevice getIdeationDevice() {
        return ideationDevice;
    }

    public void setIdeationDevice(IdeationDevice ideationDevice) {
        this.ideationDevice = ideationDevice;
    }

    public IdeationDevice getHashMap() {
        return hashMap;
    }

    public void setHashMap(IdeationDevice hashMap) {
        this.hashMap = hashMap;
    }
}
