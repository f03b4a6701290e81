/*
 * Joins the chat room through ChatClient.join on a background thread while a non-dismissable
 * progress dialog is shown. If the join fails, it shows an alert whose OK button sends the user to
 * the home screen. Its context comes from ApplicationDataHolder's chat activity context, and the
 * failure path casts that context to ChatActivity.
 */
package com.melmelix.wbg.roadsafety.groupchat.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.groupchat.activity.ChatActivity;
import com.melmelix.wbg.roadsafety.groupchat.client.ChatClient;
import com.melmelix.wbg.roadsafety.helper.AlertDialogBuilder;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;

public class ChatRoomJoinTask extends AsyncTask<Void, Void, Boolean> {
    private String TAG = ChatRoomJoinTask.class.getName();
    private Context context;
    private ProgressDialog dialog;
    private ChatClient chatClient;
    private boolean joined;
    private AlertDialog.Builder alert;

    public ChatRoomJoinTask(ChatClient chatClient) {
        this.chatClient = chatClient;
        context = ApplicationDataHolder.getInstance().getChatActivityContext();
        dialog = new ProgressDialog(context);
        alert = new AlertDialogBuilder(context).getAlertDialog("Alert", "Could not Join!! Please try again later.");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The window is made transparent so that only the custom layout set below shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // setContentView comes after show because ProgressDialog sets its own layout when it is
        // first shown, which would replace a layout set earlier.
        dialog.setContentView(R.layout.custom_progress_dialog);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        joined = chatClient.join();
        return joined;
    }

    @Override
    protected void onPostExecute( Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        dialog.dismiss();
        dialog.cancel();
        // The joined field was set on the background thread; the alert appears only when join
        // returned false.
        if(!joined){
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    ((ChatActivity)context).gotoHomeActivity();
                }
            });
            alert.show();
        }
    }
}
