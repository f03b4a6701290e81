/*
 * Serializable holder for one chat message: its text, sender, receiver, id and whether the current
 * user sent it.
 */
package com.melmelix.wbg.roadsafety.groupchat.bean;

import java.io.Serializable;

/**
 * POJO class to hold message object
 */
public class IncidentChatMessageObject implements Serializable {

    private String TAG = IncidentChatMessageObject.class.getName();
    
    public String body;
    public boolean isMine;
    public String Time;
    public String Date;
    public String msgId;
    public String receiver;
    public String sender;

   /**
    * Time and Date are not set here and stay null until assigned directly.
    */
   public IncidentChatMessageObject(String Sender, String Receiver, String messageString, String ID, boolean isMINE) {

       this.body = messageString;
       this.isMine = isMINE;
       this.sender = Sender;
       this.msgId = ID;
       this.receiver = Receiver;
    }
}
