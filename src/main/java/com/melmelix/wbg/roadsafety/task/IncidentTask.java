/*
 * Base AsyncTask for server calls that need a progress dialog and a failure alert. The constructor
 * creates the dialog, the alert builder and a NetEnableManager from the caller's context;
 * onPreExecute shows the dialog and onPostExecute dismisses it. Subclasses do their work in
 * doInBackground, call super.onPostExecute to dismiss the dialog, then call doElseJobs on success
 * or failureAlert on failure.
 */
package com.melmelix.wbg.roadsafety.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.helper.AlertDialogBuilder;
import com.melmelix.wbg.roadsafety.helper.NetEnableManager;

/**
 * This task class is a task with progress bar and alert enable-display features and shows UI in
 * asynchronous call
 *
 */

public class IncidentTask extends AsyncTask<Void, Void, Boolean> {
    private ProgressDialog dialog;
    private Context context;
    private AlertDialog.Builder alert;
    private NetEnableManager netEnableManager;
    private String loadingString;
    private Activity activity;

    public IncidentTask(Context context, Activity activity, String loadingString) {
        /* create a dialog box ready for running the background task */
        this.context = context;
        this.activity=activity;
        this.loadingString=loadingString;
        // Created once here and shown in onPreExecute, so a subclass that skips super.onPreExecute
        // must also skip super.onPostExecute.
        dialog = new ProgressDialog(context);
        alert = new AlertDialogBuilder(context).getAlertDialog("Alert",
                "Could not load data!! Please try again later.");
        netEnableManager=new NetEnableManager(context, activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("IncidentTask", "onPreExecute");

        // The transparent background and the custom layout replace the default look; the layout is
        // set after show().
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The dialog stays up until onPostExecute dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setContentView(R.layout.custom_progress_dialog);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Placeholder; each subclass supplies the real work and result.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        Log.d("IncidentTask", "onPostExecute");
        dialog.dismiss();
    }

    /**
     * override in extended class
     */
    protected void doElseJobs() {
    }

    /**
     * This method enables network if the task fails
     */
    protected void failureAlert() {
        // When enableNet returns false the manager shows its own alert; otherwise the generic
        // "Could not load data" alert appears.
        if (!netEnableManager.enableNet()) {
            netEnableManager.showAlert();
        }
        else {
            // The button is set on the shared builder at every call; pressing it dismisses the
            // dialog and then runs doFailureJob, which does nothing unless overridden.
            alert.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doFailureJob();
                        }
                    });
            alert.show();
        }
    }

    /**
     * override in extended class
     */
    protected void doFailureJob() {
    }

}
