package com.melmelix.wbg.roadsafety.groupchat.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.groupchat.bean.IncidentChatMessageObject;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat page: the room's messages (own ones on the right, on a green background) and a field
 * to send a new one. Messages come in through the static populateListView on the main thread.
 */
public class IncidentChatFragment extends Fragment {

    private static String TAG = IncidentChatFragment.class.getName();
    /**
     * Static so messages that arrive before the view exists are kept; cleared when the fragment is
     * destroyed.
     */
    private static List<IncidentChatMessageObject> chatMessages = new ArrayList<>();
    /**
     * Points at the current view's adapter, and is null while no view exists.
     */
    private static ArrayAdapter<IncidentChatMessageObject> chatAdapter;

    private EditText messageEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_incident_chat, container, false);
        ListView listView = view.findViewById(R.id.incident_chat_list_view);
        // Always scrolls to the newest message when the list changes.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // The adapter wraps the static list itself, so messages that arrived before the view
        // exists are shown too.
        chatAdapter = new ArrayAdapter<IncidentChatMessageObject>(getActivity(), R.layout.incident_chat_message_item, chatMessages) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Recycled rows are reused. Gravity and background are set on every bind, so a
                // reused row never keeps another message's look.
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.incident_chat_message_item, parent, false);
                }
                IncidentChatMessageObject message = getItem(position);
                TextView sender = row.findViewById(R.id.incident_chat_message_sender);
                TextView body = row.findViewById(R.id.incident_chat_message_body);
                TextView dateTime = row.findViewById(R.id.incident_chat_message_date_time);
                sender.setText(message.isMine ? "Me" : message.sender);
                body.setText(message.body);
                // Date and time are shown as received, joined by one space.
                dateTime.setText(message.Date + " " + message.Time);
                // The row layout is a vertical LinearLayout of wrap_content texts.
                ((LinearLayout) row).setGravity(message.isMine ? Gravity.RIGHT : Gravity.LEFT);
                row.setBackgroundColor(message.isMine ? Color.parseColor("#DCF8C6") : Color.WHITE);
                return row;
            }
        };
        listView.setAdapter(chatAdapter);

        messageEditText = view.findViewById(R.id.incident_chat_message_edit_text);
        Button sendButton = view.findViewById(R.id.incident_chat_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The next fragment starts with an empty list. With the adapter set to null, later
        // messages are still kept but no gone view is notified.
        chatMessages.clear();
        chatAdapter = null;
    }

    /**
     * The room echoes the user's own message back, so it is listed when it returns, not here.
     */
    private void sendMessage() {
        String text = messageEditText.getText().toString();
        // Text that is empty or only whitespace is not sent, and the field keeps it.
        if (text.trim().length() > 0) {
            LogWriter.appendLog(TAG, "sendMessage: " + text);
            ((ChatActivity) getActivity()).getChatService().client.sendMessage(text);
            // The field is cleared only after the send call returns.
            messageEditText.setText("");
        }
    }

    /**
     * The room's subject also arrives as a group chat message, with no body: it is not listed.
     */
    public static void populateListView(IncidentChatMessageObject chatMessage) {
        if (chatMessage.body == null) {
            return;
        }
        // This must run on the main thread, because the list backs the adapter.
        chatMessages.add(chatMessage);
        // When there is no view, the message is kept and shows when the next view is created.
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }
}
