package com.melmelix.wbg.roadsafety.groupchat.activity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.TestHost;
import com.melmelix.wbg.roadsafety.activity.HistoryActivity;
import com.melmelix.wbg.roadsafety.activity.HomeActivity;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidentDetailsObject;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.groupchat.client.ChatClient;
import com.melmelix.wbg.roadsafety.groupchat.bean.ChatServerUserCredentials;
import com.melmelix.wbg.roadsafety.groupchat.bean.IncidentChatMessageObject;
import com.melmelix.wbg.roadsafety.groupchat.helper.ChatServerCallHelper;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubs.server.AppServerStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The incident's group chat over the local prosody, from History to the room and back Home. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Room both tests expect the app to join for their incident; messages from it come from this
     * address plus a slash and the sender's nickname.
     */
    private static final String ROOM = "incident1@conference.app-server.example";
    private AppServerStub server;
    /**
     * The responder's connection, kept in a field so tearDown can disconnect it even when an
     * assertion fails midway; it stays null in the second test.
     */
    private XMPPTCPConnection other;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        // Android creates a bound service and hands its binder over; Robolectric does so with this.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void tearDown() throws InterruptedException {
        // Cleared so that later tests do not bind real services.
        System.clearProperty("robolectric.bindRealServices");
        if (other != null) {
            other.disconnect();
        }
        TestHost.stop(server);
    }

    @Test
    public void chatAboutAnIncident() throws Exception {
        TestHost.giveNetwork();
        SourcingUserObject me = TestHost.storeUser(server, null, null);
        JsonObject incident = new Gson().fromJson("{incidentType: {type: 'Road accident'}, reportedOn: 1700000000000,"
                + " incidentLocation: {description: 'Park Street, Kolkata'}, locationPoint: {lat: 22.55, lon: 88.35}}", JsonObject.class);
        // The stored user becomes the reporter, so the incident appears in this user's history.
        incident.add("reportedBy", new Gson().toJsonTree(me));
        server.addIncident(incident);

        // A responder with an account of their own is in the room already and has written there.
        JsonObject responder = new JsonObject();
        responder.addProperty("uname", "Ravi");
        // The responder gets its own chat account through the app's helper, from the JSON the stub
        // returns for the added user.
        ChatServerUserCredentials account = new ChatServerCallHelper(TestHost.app()).getChatServerUserCredentials(
                server.addUser(responder).toString(), server.url("getimcredentialconfiguration"));
        // Security mode required makes Smack insist on TLS; the service name is the domain the
        // room's address ends in.
        other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("app-server.example").setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        other.connect();
        other.login(account.getUserName(), account.getPassword());
        MultiUserChat room = MultiUserChatManager.getInstanceFor(other).getMultiUserChat(ROOM);
        room.join("Ravi");
        // Sent before the app joins, so the app can only see it through the room history it
        // receives on joining.
        room.sendMessage("Ambulance sent");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // History is opened only after Home's background work has stored chat credentials in the
        // holder, which the chat needs to log in.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ApplicationDataHolder.getInstance().getChatServerUserCredentials() != null;
            }
        });
        shadowOf(home).clickMenuItem(R.id.history_menu_button);
        HistoryActivity history = TestHost.next(HistoryActivity.class);
        final ListView incidents = history.findViewById(R.id.incident_history_list_view);
        // The adapter stays null until the incidents have loaded.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return incidents.getAdapter() != null;
            }
        });
        shadowOf(incidents).performItemClick(0);
        final ChatActivity chat = TestHost.next(ChatActivity.class);

        View title = chat.getSupportActionBar().getCustomView();
        assertEquals("Road accident", text(title, R.id.chat_custom_title_text));
        // Subtitle is the report time as a medium date and 12-hour time; the pattern allows two
        // adjacent days because the day shown depends on the machine's time zone.
        assertTrue(text(title, R.id.chat_custom_title_text_extension).matches("Nov 1[45], 2023 \\d\\d:\\d\\d [AP]M"));
        TextView address = chat.findViewById(R.id.chat_main_incident_location);
        View showBar = chat.findViewById(R.id.chat_main_hide_bar);
        assertEquals("Park Street, Kolkata", address.getText().toString());
        // A tap, down then up, on the location hides it and shows the bar; a tap on the bar brings
        // the location back.
        touch(address, MotionEvent.ACTION_DOWN);
        touch(address, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, address.getVisibility());
        assertEquals(View.VISIBLE, showBar.getVisibility());
        touch(showBar, MotionEvent.ACTION_DOWN);
        touch(showBar, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, address.getVisibility());
        assertEquals(View.GONE, showBar.getVisibility());

        // ChatService connects over TLS, logs in and joins the incident's room with its history.
        ListView list = chat.findViewById(R.id.incident_chat_list_view);
        IncidentChatMessageObject earlier = await(list, "Ambulance sent");
        // Messages from others are not marked as mine, and no earlier entry reaches the list
        // without a body.
        assertFalse(earlier.isMine);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertNotNull(((IncidentChatMessageObject) list.getAdapter().getItem(i)).body);
        }
        // The app's own connection is encrypted too.
        assertTrue(chat.getChatService().client.connection.isSecureConnection());

        room.sendMessage("Where exactly are you?");
        IncidentChatMessageObject received = await(list, "Where exactly are you?");
        assertFalse(received.isMine);
        assertEquals("Ravi", received.sender);
        // Rows show the sender's nickname for others' messages and Me for the user's own.
        assertEquals("Ravi", text(row(list, received), R.id.incident_chat_message_sender));

        EditText field = chat.findViewById(R.id.incident_chat_message_edit_text);
        field.setText("Near the metro gate");
        chat.findViewById(R.id.incident_chat_send_button).performClick();
        IncidentChatMessageObject sent = await(list, "Near the metro gate");
        assertTrue(sent.isMine);
        assertEquals("Me", text(row(list, sent), R.id.incident_chat_message_sender));
        // Reads room messages on the responder's side, waiting up to 10 seconds each, until the
        // sent text arrives; nextMessage gives null on timeout, which ends the loop.
        Message arrived;
        do {
            arrived = room.nextMessage(10000);
        } while (arrived != null && !"Near the metro gate".equals(arrived.getBody()));
        assertEquals(ROOM + "/Asha Roy", arrived.getFrom());

        // Back from the chat goes to Home, not History, and finishes the chat.
        chat.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.next(HomeActivity.class);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void anOpenConnectionLogsInJoinsAndSendsOverWiFiAlone() throws Exception {
        SourcingUserObject me = TestHost.storeUser(server, null, null);
        JsonObject incident = new Gson().fromJson("{incidentType: {type: 'Street crime'}, reportedOn: 1700000000000,"
                + " incidentLocation: {description: 'Salt Lake'}}", JsonObject.class);
        incident.add("reportedBy", new Gson().toJsonTree(me));
        ApplicationDataHolder holder = ApplicationDataHolder.getInstance();
        // addIncident returns the stored incident's JSON, which becomes the current incident whose
        // room the client joins.
        holder.setCurrentReportIncidentDetailsObject(new Gson().fromJson(server.addIncident(incident), ReportIncidentDetailsObject.class));
        ChatServerCallHelper calls = new ChatServerCallHelper(TestHost.app());
        // Configuration and credentials are fetched through the app's helper and stored in the
        // holder, from which the client is then created.
        holder.setServerConfiguration(calls.getServerConfiguration("", server.url("getimconfiguration")));
        holder.setChatServerUserCredentials(calls.getChatServerUserCredentials(new Gson().toJson(me),
                server.url("getimcredentialconfiguration")));
        ChatClient client = ChatClient.getInstance(holder.getServerConfiguration(), holder.getChatServerUserCredentials(),
                holder.getCurrentReportIncidentDetailsObject());
        // Only connects; login and join are left to the client.
        client.connection.connect();
        try {
            // Connected, not logged in: the message is sent once the client has logged in and joined.
            client.sendMessage("Still here");
            // Taken from the client's own connection, so nextMessage sees what that connection
            // receives and isJoined reports that connection's membership.
            final MultiUserChat room = MultiUserChatManager.getInstanceFor(client.connection).getMultiUserChat(ROOM);
            Message echo;
            do {
                echo = room.nextMessage(10000);
            } while (echo != null && !"Still here".equals(echo.getBody()));
            assertNotNull(echo);

            room.leave();
            assertTrue(client.join());   // already logged in

            // The chat screen opens on the open connection; Wi-Fi is on, the mobile data setting unreadable.
            room.leave();
            ((WifiManager) TestHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return room.isJoined();
                }
            });
            assertFalse(chat.isFinishing());
        } finally {
            // Disconnected in finally so a failure does not leave the connection open for later
            // tests.
            client.connection.disconnect();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * MotionEvent.obtain takes down time, event time, action, x, y and meta state; both times are
     * now and the point (1, 1) lies inside the view.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /**
     * Matches by identity, so it finds the very object await returned, and inflates a fresh row
     * for it; the test fails if the message is not listed.
     */
    private static View row(ListView list, IncidentChatMessageObject message) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == message) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("not listed");
    }

    /** The message with this body once the chat's list shows it. */
    private static IncidentChatMessageObject await(final ListView list, final String body) throws Exception {
        // One-element array because the anonymous Callable cannot assign a local; if several
        // messages share the body, the last one listed wins.
        final IncidentChatMessageObject[] found = new IncidentChatMessageObject[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is checked for null on every pass since the list may have none yet.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    IncidentChatMessageObject message = (IncidentChatMessageObject) list.getAdapter().getItem(i);
                    if (body.equals(message.body)) {
                        found[0] = message;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Runs the main looper while Smack's threads and the app's tasks work, until the condition holds. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds from the start, and the condition is checked before the
        // deadline on each pass. Each pass sleeps 50 ms and then idles the main looper so that
        // work posted by other threads runs.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
