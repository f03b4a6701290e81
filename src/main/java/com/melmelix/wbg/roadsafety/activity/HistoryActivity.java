/*
 * Asks the server for the incidents reported by the stored user and lists them, newest first.
 * onCreate serialises the request and starts IncidentHistoryTask. populateHistoryActivity later
 * reads the result from ApplicationDataHolder and either shows an empty-result alert or fills the
 * list. Tapping an incident that has a response topic stores it as the current incident and opens
 * ChatActivity. Back and the action bar up arrow both return to HomeActivity.
 */
package com.melmelix.wbg.roadsafety.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.bean.IncidentHistoryAdapter;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidentDetailsObject;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidents;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.bean.server.request.IncidentRequestLocationObject;
import com.melmelix.wbg.roadsafety.bean.server.request.IncidentRequestObject;
import com.melmelix.wbg.roadsafety.bean.server.request.IncidentRequestTimeObject;
import com.melmelix.wbg.roadsafety.groupchat.activity.ChatActivity;
import com.melmelix.wbg.roadsafety.helper.AlertDialogBuilder;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.task.IncidentHistoryTask;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {
    private String TAG = HistoryActivity.class.getName();
    /**
     * Filled by populateHistoryActivity. populateIfAnyRecentReportedIncidents appends to it, so
     * that method must run after the list has been populated.
     */
    private ReportIncidents reportIncidents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        makeServerCall();

    }
    @Override
    public void onBackPressed(){
        goToHomeActivity();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The action bar up arrow is handled like back. Other items fall through to the
            // default handling.
            case android.R.id.home:
                goToHomeActivity();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    private void makeServerCall(){
        SourcingUserObject sourcingUserObject = getApplicationDataHolder().getSourcingUserObject();
        // The request has an empty incident type, fresh time and location objects, and the stored
        // user as reporter.
        IncidentRequestObject incidentRequestObject = new IncidentRequestObject(new IncidentRequestTimeObject(),new IncidentRequestLocationObject());
        incidentRequestObject.setIncidentType("");
        incidentRequestObject.setReportedBy(sourcingUserObject);

        Gson gson = new Gson();
        String serverCallString = gson.toJson(incidentRequestObject);
        LogWriter.appendLog(TAG, "serverCallString"+ serverCallString);
        manageAsyncTask(serverCallString);
    }
    private void goToHomeActivity(){
        Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(homeIntent);
        finish();
    }
    private ApplicationDataHolder getApplicationDataHolder(){
        return ApplicationDataHolder.getInstance();
    }

    private void manageAsyncTask(String serverCallString) {
        LogWriter.appendLog(TAG, "Manage asynk");
        IncidentHistoryTask incidentHistoryTask = new IncidentHistoryTask(HistoryActivity.this, HistoryActivity.this, serverCallString);
        incidentHistoryTask.execute();
    }
    public void populateHistoryActivity() {
        // Reads the incidents that ApplicationDataHolder holds at call time, so they must be set
        // before this runs.
        reportIncidents = getApplicationDataHolder().getReportIncidents();
        final List<ReportIncidentDetailsObject> incidents = reportIncidents.getIncidents();
        /*
        * If no incidents found
        * */
        if (incidents.isEmpty()) {
            AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(HistoryActivity.this);
            AlertDialog.Builder alert = alertDialogBuilder.getAlertDialog("Alert", "No incident found...");
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    goToHomeActivity();
                }
            });
            alert.show();
        } else {
            int incidentCount = incidents.size();
            ListView listView = findViewById(R.id.incident_history_list_view);
            // Sorts the list in place. The adapter and the click handler use this same sorted
            // list, so a row's position picks the matching incident.
            Collections.sort(incidents, new Comparator<ReportIncidentDetailsObject>() {
                @Override
                public int compare(ReportIncidentDetailsObject riObj1, ReportIncidentDetailsObject riObj2) {
                    // The arguments are swapped to sort newest first. With reportedOn values 100
                    // and 200, Long.compare(200, 100) is positive, so the incident at 200 comes
                    // first.
                    return Long.compare(riObj2.getReportedOn(), riObj1.getReportedOn());
                }
            });
            IncidentHistoryAdapter incidentHistoryAdapter = new IncidentHistoryAdapter(incidents, HistoryActivity.this);
            listView.setAdapter(incidentHistoryAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ReportIncidentDetailsObject reportIncidentDetailsObject = incidents.get(position);
                    /*
                    * Only incidents with a response topic open the chat
                    * */
                    if (reportIncidentDetailsObject.getResponseTopic() != null) {
                        getApplicationDataHolder().setCurrentReportIncidentDetailsObject(reportIncidentDetailsObject);
                        Intent IncidentChatIntent = new Intent(getApplicationContext(), ChatActivity.class);
                        startActivity(IncidentChatIntent);
                        // finish removes the history screen from the back stack once the chat
                        // opens.
                        finish();
                    }
                }
            });
            // The title shows the count in brackets. For three incidents it reads "<title> (3)".
            setTitle(getResources().getString(R.string.title_activity_incident_history) + " (" + incidentCount + ")");
        }
    }
    public void insertIntoIncidentDetailsTable(List<ReportIncidentDetailsObject> reportIncidentDetailsObjectList){
    }
    private void populateIfAnyRecentReportedIncidents(){
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Reads incidents passed under the "recentReportedIncidents" extra. They are appended
            // to the current list, stored back in ApplicationDataHolder and redrawn, and the
            // redraw sorts them among the rest.
            ReportIncidents recentlyReportedIncidents = (ReportIncidents)bundle.getSerializable("recentReportedIncidents");
            if(recentlyReportedIncidents != null){
                List<ReportIncidentDetailsObject> recentReportedIncidentDetailsList = reportIncidents.getIncidents();
                recentReportedIncidentDetailsList.addAll(recentlyReportedIncidents.getIncidents());
                reportIncidents.setIncidents(recentReportedIncidentDetailsList);
                getApplicationDataHolder().setReportIncidents(reportIncidents);
                populateHistoryActivity();
            }
        }
    }
}
