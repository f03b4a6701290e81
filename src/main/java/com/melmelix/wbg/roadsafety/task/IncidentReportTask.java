/*
 * Posts an incident report and, when the server's response lists at least one incident, passes
 * that response to HomeActivity to open the history screen. With a null homeActivity the server
 * call still runs, but no progress dialog, alert or navigation happens.
 */
package com.melmelix.wbg.roadsafety.task;

import android.content.Context;

import com.melmelix.wbg.roadsafety.activity.HomeActivity;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidents;
import com.melmelix.wbg.roadsafety.helper.ServerCallHelper;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

/**
 * This task class reports an incident to the server and updates UI with asynchronous call
 *
 */
public class IncidentReportTask extends IncidentTask {
    private HomeActivity homeActivity;
    private boolean isSuccess;
    private String serverCallString;
    /**
     * Kept from doInBackground so doElseJobs can hand it to the activity.
     */
    private ReportIncidents reportedIncidents;

    public IncidentReportTask(Context context, HomeActivity homeActivity,
                              String serverCallString) {
        super(context, homeActivity,
                "Your Incident is being reported. It may take a while. Please wait...");
        this.homeActivity = homeActivity;
        this.serverCallString = serverCallString;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is shown only with an activity, matching onPostExecute, which dismisses it
        // under the same check.
        if (homeActivity!=null)
         super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        isSuccess = false;
        ServerCallHelper serverCallHelper = new ServerCallHelper();
        reportedIncidents = serverCallHelper
                .postCall(serverCallString,
                        ApplicationStringHolder.SERVER_REPORT_INCIDENT_URL);

        // A response whose incident list is empty counts as failure, the same as no response.
        if (reportedIncidents != null&&!reportedIncidents.getIncidents().isEmpty()) {
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (homeActivity!=null) {
            super.onPostExecute(success);
            if (!isSuccess) {
                super.failureAlert();
            } else {
                doElseJobs();
            }
        }
    }

    @Override
    public void doElseJobs() {
        homeActivity.gotoHistoryActivity(reportedIncidents);
    }
}
