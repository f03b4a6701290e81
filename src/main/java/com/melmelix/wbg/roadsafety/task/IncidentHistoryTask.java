/*
 * Loads all reported incidents by posting serverCallString to the report-incidents URL, inside the
 * progress dialog flow of IncidentTask. On success the response is stored in the shared
 * ApplicationDataHolder on the worker thread, and only then does onPostExecute ask HistoryActivity
 * to populate itself, so the activity reads data that is already stored. A null response leads to
 * the base failure alert.
 */
package com.melmelix.wbg.roadsafety.task;

import android.content.Context;

import com.melmelix.wbg.roadsafety.activity.HistoryActivity;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidents;
import com.melmelix.wbg.roadsafety.helper.ServerCallHelper;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

/**
 * This task class fetches all the Reported Incidents from the server and updates UI.
 *
 */
public class IncidentHistoryTask extends IncidentTask {
    private HistoryActivity historyActivity;
    private boolean isSuccess;
    private String serverCallString;

    public IncidentHistoryTask(Context context, HistoryActivity historyActivity,
                               String serverCallString) {
        super(context, historyActivity, "Loading incidents. It may take a while. Please wait...");
        this.historyActivity = historyActivity;
        this.serverCallString = serverCallString;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        isSuccess = false;
        ServerCallHelper serverCallHelper = new ServerCallHelper();
        ReportIncidents reportIncidents = serverCallHelper
                .postCall(serverCallString,
                        ApplicationStringHolder.SERVER_GET_REPORT_INCIDENTS_URL);
        if (reportIncidents != null) {
            isSuccess = true;
            // Stored before onPostExecute runs, which is why populateHistoryActivity can read it
            // from the holder.
            ApplicationDataHolder.getInstance().setReportIncidents(reportIncidents);
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Dismisses the progress dialog before either the alert or the screen update.
        super.onPostExecute(success);
        if (!isSuccess) {
            super.failureAlert();
        } else {
            doElseJobs();
        }
    }

    @Override
    public void doElseJobs() {
        historyActivity.populateHistoryActivity();
    }
}
