/*
 * Fetches the chat server configuration and this user's chat credentials from the application
 * server on a background thread, and stores them in ApplicationDataHolder for ChatService to read
 * later. The run counts as a success only when both are returned. On failure the UI thread shows
 * NetEnableManager's prompt if no network is enabled, and otherwise a generic load-failure alert.
 */
package com.melmelix.wbg.roadsafety.groupchat.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.melmelix.wbg.roadsafety.groupchat.bean.ChatServerUserCredentials;
import com.melmelix.wbg.roadsafety.groupchat.bean.ServerConfiguration;
import com.melmelix.wbg.roadsafety.groupchat.helper.ChatServerCallHelper;
import com.melmelix.wbg.roadsafety.helper.AlertDialogBuilder;
import com.melmelix.wbg.roadsafety.helper.NetEnableManager;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

public class ChatInitializationTask extends AsyncTask<Void, Void, Boolean> {

    private String TAG = ChatInitializationTask.class.getName();
    private Context context;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
     * the result is visible on the UI thread.
     */
    private boolean isSuccess;
    private AlertDialog.Builder alert;
    private NetEnableManager netEnableManager;
    private String serverCallString;

    public ChatInitializationTask(Context context, Activity activity, String serverCallString) {
        this.context = context;
        this.serverCallString = serverCallString;
        alert = new AlertDialogBuilder(context).getAlertDialog("Alert", "Could not load data!! Please try again later.");
        netEnableManager = new NetEnableManager(context, activity);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Reset first so that a run where either request fails reports false.
        isSuccess = false;
        ChatServerCallHelper chatServerCallHelper = new ChatServerCallHelper(context);
        // The configuration request sends an empty string as its payload, while the credential
        // request sends serverCallString.
        ServerConfiguration serverConfiguration = chatServerCallHelper.getServerConfiguration("", ApplicationStringHolder.SERVER_GET_CHAT_SERVER_CONFIG_URL);
        ChatServerUserCredentials chatServerUserCredentials = chatServerCallHelper.getChatServerUserCredentials(serverCallString, ApplicationStringHolder.SERVER_GET_CHAT_CREDENTIAL_URL);
        // Nothing is stored unless both values are non-null, so a failed run leaves whatever the
        // holder held before.
        if(serverConfiguration != null && chatServerUserCredentials != null){
            isSuccess = true;
            LogWriter.appendLog(TAG, " success");
            ApplicationDataHolder.getInstance().setServerConfiguration(serverConfiguration);
            ApplicationDataHolder.getInstance().setChatServerUserCredentials(chatServerUserCredentials);
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute( Boolean aBoolean) {
        LogWriter.appendLog(TAG, "onPostExecute");
        super.onPostExecute(aBoolean);
        // Reads the field rather than aBoolean; both carry the same value.
        if(!isSuccess){
            // If the network is off, the user is asked to enable it. If the network is on but
            // loading failed, the plain alert is shown, and it only dismisses itself.
            if(!netEnableManager.enableNet()) {
                netEnableManager.showAlert();
            }else{
                alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        }
    }
}
