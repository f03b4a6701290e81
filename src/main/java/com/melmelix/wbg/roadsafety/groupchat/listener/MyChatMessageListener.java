/*
 * Turns incoming group chat messages into IncidentChatMessageObject values and adds them to the
 * chat fragment's list on the Android main thread. The Smack callback parses JSON bodies with
 * Gson. The second overload also receives objects that MyStanzaListener has already built, and it
 * runs the UI update on the main looper rather than on the thread that delivered the message.
 */
package com.melmelix.wbg.roadsafety.groupchat.listener;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.melmelix.wbg.roadsafety.groupchat.activity.IncidentChatFragment;
import com.melmelix.wbg.roadsafety.groupchat.bean.IncidentChatMessageObject;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;

public class MyChatMessageListener implements ChatMessageListener {

    private String TAG = MyChatMessageListener.class.getName();

    @Override
    public void processMessage(Chat chat, Message message) {
        Log.i(TAG, "Xmpp message received: '" + message);

        // Messages of any other type, or with no body, are dropped without parsing.
        if (message.getType() == Message.Type.groupchat && message.getBody() != null) {
            Gson gson = new Gson();
            final IncidentChatMessageObject chatMessage = gson.fromJson(message.getBody(), IncidentChatMessageObject.class);
            processMessage(chatMessage);
        }
    }

    public void processMessage(final IncidentChatMessageObject chatMessage) {
        // A Handler bound to the main looper is created on each call, so populateListView runs
        // later on the UI thread instead of on the Smack delivery thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IncidentChatFragment.populateListView(chatMessage);
            }
        });
    }

}
