/*
 * Opens a ChatClient's XMPP TCP connection on a background thread behind a non-dismissable
 * progress dialog. On success it hands control back to the client to start joining the room. On
 * failure it sends the user from ChatActivity to the home screen. Connection errors are only
 * logged and treated as "not connected".
 */
package com.melmelix.wbg.roadsafety.groupchat.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.groupchat.activity.ChatActivity;
import com.melmelix.wbg.roadsafety.groupchat.client.ChatClient;
import com.melmelix.wbg.roadsafety.helper.log.ErrorLogWriter;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class ChatServerConnectJoinTask extends AsyncTask<Void, Void, Boolean> {

    private String TAG = ChatServerConnectJoinTask.class.getName();
    private Context context;
    private XMPPTCPConnection connection;
    private ChatClient chatClient;
    /**
     * Written in doInBackground and read in onPostExecute to choose between joining and leaving.
     */
    private boolean connected;
    private ProgressDialog dialog;

    public ChatServerConnectJoinTask(XMPPTCPConnection connection, ChatClient chatClient, Context context) {
        this.connection = connection;
        this.chatClient = chatClient;
        this.context = context;
        dialog = new ProgressDialog(context);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setContentView(R.layout.custom_progress_dialog);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A connection that is already open counts as connected, so onPostExecute joins the room.
        connected = connection.isConnected();
        LogWriter.appendLog(TAG, " doInBackground");
        if (!connection.isConnected()) {
            try {
                connection.connect();
                // Set only if connect returns normally. A SmackException, IOException or
                // XMPPException leaves it false, and any other exception is not caught here.
                connected = true;
            } catch (SmackException e) {
                ErrorLogWriter.appendLog(TAG, "SmackException: " + e.getMessage());
            } catch (IOException e) {
                ErrorLogWriter.appendLog(TAG, "IOException: "+e.getMessage());
            } catch (XMPPException e) {
                ErrorLogWriter.appendLog(TAG, "XMPPException: "+e.getMessage());
            }
        }
        return connected;
    }

    @Override
    protected void onPostExecute( Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        dialog.dismiss();
        dialog.cancel();
        // On failure the context is cast to ChatActivity, so this task needs that activity's
        // context.
        if(connected){
            chatClient.manageChatRoomJoinTask();
        }else{
            ((ChatActivity)context).gotoHomeActivity();
        }
    }
}
