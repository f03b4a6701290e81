/*
 * Registers or looks up a user by posting serverCallString on a worker thread. Success needs a
 * returned object with a non-null user id; the object is then saved to the database through
 * ConfigActivity and put in the shared ApplicationDataHolder, both before onPostExecute moves to
 * the home screen. Any other result leads to the base failure alert and nothing is stored.
 */
package com.melmelix.wbg.roadsafety.task;

import android.content.Context;

import com.melmelix.wbg.roadsafety.activity.ConfigActivity;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.helper.ServerCallHelper;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;

/**
 * This task class registers new user or retrieves existing user asynchronously and updates UI
 *
 */
public class RegisterUserTask extends IncidentTask {

    private ConfigActivity configActivity;
    private boolean isSuccess;
    private String serverCallString;

    public RegisterUserTask(Context context, ConfigActivity configActivity,
                            String serverCallString) {
        super(context, configActivity, "It may take a while. Please wait...");
        this.configActivity = configActivity;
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
        SourcingUserObject sourcingUserObject = serverCallHelper
                .postSourcingUser(serverCallString);
        // An object without a user id counts as failure, so nothing is saved or shared.
        if (sourcingUserObject != null && sourcingUserObject.getUserId() != null) {
            isSuccess = true;
            // Runs on the worker thread, not the UI thread, before the holder is updated.
            configActivity.insertSourcingUserInDatabase(sourcingUserObject);
            ApplicationDataHolder.getInstance().setSourcingUserObject(sourcingUserObject);
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (!isSuccess) {
            super.failureAlert();
        } else {
            doElseJobs();
        }
    }

    @Override
    public void doElseJobs() {
        // Reached only after the user is saved and stored in the holder.
        configActivity.goToHomeActivity();
    }

}
