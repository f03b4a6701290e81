/*
 * Feeds hand-built groupchat messages through MyStanzaListener and keeps every
 * IncidentChatMessageObject it hands to the chat message listener. The listener is built with the
 * user's nickname and the room address. receive returns the newest object in the list, so a stanza
 * that produced no line would make it return an earlier line, or throw if the list is empty.
 */
package com.melmelix.wbg.roadsafety.groupchat.listener;

import com.melmelix.wbg.roadsafety.groupchat.bean.CommonMethods;
import com.melmelix.wbg.roadsafety.groupchat.bean.IncidentChatMessageObject;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.*;

/** How a room stanza becomes a chat line: who wrote it, whether it is the user's own, and when. */
@RunWith(RobolectricTestRunner.class)
public class MyStanzaListenerTest {
    /**
     * A sender's nickname is whatever follows this address plus one slash in the from field.
     */
    private static final String ROOM = "incident4@conference.app-server.example";
    private final List<IncidentChatMessageObject> shown = new ArrayList<>();
    /**
     * The constructor takes the callback, the user's own nickname for the isMine test, and the
     * room address for splitting off the sender.
     */
    private final MyStanzaListener listener = new MyStanzaListener(new MyChatMessageListener() {
        @Override
        public void processMessage(IncidentChatMessageObject chatMessage) {
            shown.add(chatMessage);
        }
    }, "Asha Roy", ROOM);

    private IncidentChatMessageObject receive(String from, String body, Date historyStamp) throws Exception {
        // The local part of the to address, user1, is what comes back as receiver.
        Message message = new Message("user1@app-server.example/Asha Roy", body);
        message.setType(Message.Type.groupchat);
        message.setFrom(from);
        if (historyStamp != null) {
            // A DelayInformation extension marks a message replayed from history. Its stamp, not
            // the clock, sets Date and Time.
            message.addExtension(new DelayInformation(historyStamp));
        }
        listener.processPacket(message);
        return shown.get(shown.size() - 1);
    }

    @Test
    public void senderReceiverAndOwnMessages() throws Exception {
        // The sender is the part after ROOM + "/", which here is Ravi.
        IncidentChatMessageObject other = receive(ROOM + "/Ravi", "On my way", null);
        assertEquals("Ravi", other.sender);
        assertEquals("user1", other.receiver);
        assertEquals("On my way", other.body);
        assertFalse(other.isMine);

        // Only a nickname exactly equal to the one given to the constructor makes a message the
        // user's own.
        assertTrue(receive(ROOM + "/Asha Roy", "Thanks", null).isMine);
        // Another occupant whose nickname only starts like the user's is someone else.
        assertFalse(receive(ROOM + "/Asha", "Me too", null).isMine);
        // A nickname holding a slash is kept whole.
        IncidentChatMessageObject slashed = receive(ROOM + "/Police/Unit 7", "Arriving", null);
        assertEquals("Police/Unit 7", slashed.sender);
    }

    @Test
    public void historyShowsItsStampLiveMessagesTheCurrentTime() throws Exception {
        // The calendar is built in the default time zone, so 21:05 formats as "09:05 PM" on a
        // 12-hour clock with an AM/PM marker.
        Date sentEarlier = new GregorianCalendar(2023, Calendar.NOVEMBER, 14, 21, 5).getTime();
        IncidentChatMessageObject history = receive(ROOM + "/Ravi", "Ambulance sent", sentEarlier);
        // The date is shown as abbreviated month, day and four-digit year.
        assertEquals("Nov 14, 2023", history.Date);
        assertEquals("09:05 PM", history.Time);

        // The clock is read before and after the live message arrives, so the check still passes
        // when the minute changes during the call.
        String before = CommonMethods.getCurrentDate() + " " + CommonMethods.getCurrentTime();
        IncidentChatMessageObject live = receive(ROOM + "/Ravi", "Where are you?", null);
        String shownAt = live.Date + " " + live.Time;
        assertTrue(shownAt.equals(before) || shownAt.equals(CommonMethods.getCurrentDate() + " " + CommonMethods.getCurrentTime()));
    }
}
