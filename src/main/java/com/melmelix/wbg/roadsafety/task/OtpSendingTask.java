/*
 * Requests an OTP by passing serverCallString to otpSendingCall on a worker thread; a true result
 * opens the OTP entry popup on ConfigActivity, and false leads to the base failure alert.
 */
package com.melmelix.wbg.roadsafety.task;

import android.content.Context;

import com.melmelix.wbg.roadsafety.activity.ConfigActivity;
import com.melmelix.wbg.roadsafety.helper.ServerCallHelper;

/**
 * This task class requests an OTP asynchronously and displays popUp for OTP entry
 *
 */
public class OtpSendingTask extends IncidentTask {

    private ConfigActivity activity;
    private boolean isSuccess;
    private String serverCallString;

    public OtpSendingTask(Context context, ConfigActivity activity, String serverCallString) {
        super(context, activity, "It may take a while. Please wait...");
        this.activity = activity;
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
        // Only the helper's success flag is kept; no response data reaches the UI.
        boolean responseSendingSuccess = serverCallHelper.otpSendingCall(serverCallString);

        if (responseSendingSuccess) {
            isSuccess = true;
        }
        return isSuccess;
    }


    @Override
    protected void onPostExecute(Boolean success) {
        // Dismisses the progress dialog before the popup or the alert is shown.
        super.onPostExecute(success);
        if (!isSuccess) {
            super.failureAlert();
        } else {
            doElseJobs();
        }
    }

    @Override
    public void doElseJobs() {
        activity.openPopUpForOtpVerification();
    }
}
