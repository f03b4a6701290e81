/*
 * Robolectric tests for the incident history screen, run against a stub app server that setUp
 * starts with one stored user and tearDown stops. The reported helper adds incidents for that user
 * to the stub. historyFromHomeMenu opens History the way a user does, from the home screen's menu,
 * and waits for its load to settle. The tests check the list's order, icons, response marks and
 * dates, the click into the chat, and the dialogs shown when there is nothing to list or the load
 * fails.
 */
package com.melmelix.wbg.roadsafety.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.TestHost;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidents;
import com.melmelix.wbg.roadsafety.groupchat.activity.ChatActivity;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import stubs.server.AppServerStub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private AppServerStub server;
    /**
     * Id of the stored user; reported puts it in each incident's reportedBy so the stub lists the
     * incident as this user's.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        server.registerCommand = Arrays.asList("true"); // no XMPP account needed here
        userId = TestHost.storeUser(server, "9830000001", null).getUserId();
    }

    @After
    public void tearDown() throws InterruptedException {
        TestHost.stop(server);
    }

    /**
     * Builds lenient JSON text by concatenation, so type and address must not contain a single
     * quote; reportedOn is epoch milliseconds and responded drives the row's solved mark.
     */
    private void reported(String type, long reportedOn, String address, boolean responded) {
        server.addIncident(JsonParser.parseString("{reportedBy: {userId: '" + userId + "'}, incidentType: {type: '"
                + type + "'}, reportedOn: " + reportedOn + ", incidentLocation: {description: '" + address
                + "'}, responded: " + responded + "}").getAsJsonObject());
    }

    private HistoryActivity historyFromHomeMenu() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.history_menu_button);
        // History is taken as the activity the menu click started, so the navigation is covered
        // too; settle lets the background load finish before rows are read.
        HistoryActivity history = TestHost.next(HistoryActivity.class);
        TestHost.settle();
        return history;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheUsersIncidentsNewestFirstAndOpensTheChatOfOne() throws Exception {
        // Added out of time order. By reportedOn the road accident (1_700_300_000_000) is newest,
        // then violence (1_700_100_000_000), then street crime (1_700_000_000_000), which is the
        // order the icons and addresses arrays expect.
        reported("Street crime", 1_700_000_000_000L, "Howrah Bridge", false);
        reported("Road accident", 1_700_300_000_000L, "12 Park Street", true);
        reported("Violence against woman", 1_700_100_000_000L, "Salt Lake", false);
        HistoryActivity history = historyFromHomeMenu();

        // The title carries the number of incidents listed.
        assertEquals("History (3)", history.getTitle().toString());
        ListView list = (ListView) history.findViewById(R.id.incident_history_list_view);
        int[] icons = {R.mipmap.road_accident_round_icon, R.mipmap.violence_against_woman_round_icon,
                R.mipmap.street_crime_round_icon};
        String[] addresses = {"12 Park Street", "Salt Lake", "Howrah Bridge"};
        // getView with a null convertView inflates a fresh row for each position; only the road
        // accident, reported with responded true, shows the solved image, and the others are
        // INVISIBLE rather than GONE.
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(addresses[i], text(row, R.id.incident_history_item_address));
            ImageView icon = (ImageView) row.findViewById(R.id.incident_history_item_image);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE,
                    row.findViewById(R.id.ncident_history_item_solve_image).getVisibility());
        }
        View newest = list.getAdapter().getView(0, null, list);
        Date reportedOn = new Date(1_700_300_000_000L);
        // Expected date and time are computed at run time from the default locale and time zone,
        // not written out, so they hold in any zone.
        assertEquals(android.text.format.DateFormat.getMediumDateFormat(history).format(reportedOn),
                text(newest, R.id.incident_history_item_date));
        assertEquals(new SimpleDateFormat("hh:mm a").format(reportedOn), text(newest, R.id.incident_history_item_time));

        // Clicking the newest row starts ChatActivity, leaves that incident in
        // ApplicationDataHolder as the current one, and finishes History.
        list.performItemClick(newest, 0, 0);
        assertEquals(ChatActivity.class.getName(),
                shadowOf(TestHost.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("12 Park Street", ApplicationDataHolder.getInstance()
                .getCurrentReportIncidentDetailsObject().getIncidentLocation().getDescription());
        assertTrue(history.isFinishing());
    }

    @Test
    public void noIncidentsLeadsHomeAndAnIncidentWithoutResponseTopicStays() throws Exception {
        HistoryActivity history = historyFromHomeMenu();
        // With no incidents stored the load ends in this dialog; its positive button finishes
        // History and starts Home.
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No incident found...", shadowOf(none).getMessage().toString());
        none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(history.isFinishing());
        TestHost.next(HomeActivity.class);

        // The server replacement gives every incident a topic: one without is put where the task puts its result.
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        TestHost.settle();
        ApplicationDataHolder.getInstance().setReportIncidents(new Gson().fromJson(
                "{incidents: [{incidentType: {type: 'Road accident'}, incidentLocation: {}}]}", ReportIncidents.class));
        // Called directly to rebuild the list from the holder's data just set, bypassing the
        // server; clicking the topic-less row starts nothing and History stays open.
        history.populateHistoryActivity();
        ListView list = (ListView) history.findViewById(R.id.incident_history_list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        assertFalse(history.isFinishing());
    }

    @Test
    public void aPageInPlaceOfTheServersAnswerIsAFailedLoad() throws Exception {
        TestHost.giveNetwork();
        // The incidents URL now answers 200 with HTML, so the request succeeds but the body is not
        // the expected JSON, and the screen must report a failed load.
        ApplicationStringHolder.SERVER_GET_REPORT_INCIDENTS_URL = TestHost.page(200,
                "<html>Sign in to use this Wi-Fi</html>", new ArrayList<String>());
        historyFromHomeMenu();
        assertEquals("Could not load data!! Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
