/*
 * Builds an IncidentChatMessageObject from each raw stanza received from a chat room and passes it
 * to MyChatMessageListener, which posts it to the UI. The sender is taken from the from address
 * and the receiver from the to address. The message is flagged as the user's own when the sender
 * equals the stored nickname. The date and time come from the stanza's delay extension when the
 * server added one, and otherwise from the device clock at arrival.
 */
package com.melmelix.wbg.roadsafety.groupchat.listener;

import android.util.Log;

import com.melmelix.wbg.roadsafety.groupchat.bean.CommonMethods;
import com.melmelix.wbg.roadsafety.groupchat.bean.IncidentChatMessageObject;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.util.Date;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

public class MyStanzaListener implements StanzaListener{

    private String TAG = MyStanzaListener.class.getName();
    private MyChatMessageListener chatMessageListener;
    private String nickName;
    private String mucJid;

    public MyStanzaListener(MyChatMessageListener chatMessageListener, String nickName, String mucJid){
        this.chatMessageListener = chatMessageListener;
        this.nickName = nickName;
        this.mucJid = mucJid;
    }

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        // Every stanza passed here must be a Message, or this cast throws ClassCastException.
        Message message=(Message)packet;
        Log.i(TAG, "In addSyncStanzaListener: " + message.toString());
        String senderOfTheMessageWithJid = message.getFrom();
        String senderOfTheMessage = senderOfTheMessageWithJid.substring(senderOfTheMessageWithJid.indexOf("/")+1);
        Log.i(TAG, "In addSyncStanzaListener sender: " + senderOfTheMessage);
        String receiverOfMessageWithJid = message.getTo();
        // The part before "@" is kept, so "bob@host/res" gives "bob". A to address with no "@"
        // makes indexOf -1, and substring then throws StringIndexOutOfBoundsException.
        String receiverOfMessage = receiverOfMessageWithJid.substring(0, receiverOfMessageWithJid.indexOf("@"));
        Log.i(TAG, "In addSyncStanzaListener receiver: " + receiverOfMessage);
        String messageBody = message.getBody();
        // isMine starts false and is set to true below only for messages from this user's own
        // nickname.
        IncidentChatMessageObject chatMessage = new IncidentChatMessageObject(senderOfTheMessage, receiverOfMessage, messageBody, message.getPacketID(), false);
        if(senderOfTheMessage.equals(nickName)){
            Log.i(TAG, "MINE MSG CALLBACK");
            chatMessage.isMine = true;
            Log.i(TAG, "In addSyncStanzaListener body: " + chatMessage.body + " mine?: " + chatMessage.isMine);
        }
        // A delay element means the server stamped the message, as with room history, so its
        // original time is shown rather than the time it arrived.
        DelayInformation delayInformation = message.getExtension(ApplicationStringHolder.CHAT_SERVER_GROUP_CHAT_DELAY_ELEMENT, ApplicationStringHolder.CHAT_SERVER_GROUP_CHAT_DELAY_NAMESPACE);
        if(delayInformation != null){
            Date date = delayInformation.getStamp();
            chatMessage.Date = CommonMethods.getDate(date);
            chatMessage.Time = CommonMethods.getTime(date);
        }else{
            chatMessage.Date = CommonMethods.getCurrentDate();
            chatMessage.Time = CommonMethods.getCurrentTime();
        }
        if(chatMessage != null){
            chatMessageListener.processMessage(chatMessage);
        }

    }
}
