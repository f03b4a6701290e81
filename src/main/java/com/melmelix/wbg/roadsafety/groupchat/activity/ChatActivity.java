/*
 * Shows the chat screen for the incident currently held in ApplicationDataHolder and keeps the
 * activity bound to ChatService while it is open. onCreate sets up a one-page ViewPager holding
 * IncidentChatFragment. initiateActivity then fills the action bar and a location banner from the
 * incident, registers this activity in ApplicationDataHolder and binds the service. The binding
 * fills chatService asynchronously, and getChatService hands it out. Leaving by back or the up
 * button unbinds, opens HomeActivity and finishes; onDestroy unbinds again, but doUnbindService
 * clears the connection so only the first call actually unbinds.
 */
package com.melmelix.wbg.roadsafety.groupchat.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.melmelix.wbg.roadsafety.R;
import com.melmelix.wbg.roadsafety.activity.HomeActivity;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidentDetailsObject;
import com.melmelix.wbg.roadsafety.groupchat.bean.CommonMethods;
import com.melmelix.wbg.roadsafety.groupchat.binder.LocalBinder;
import com.melmelix.wbg.roadsafety.groupchat.service.ChatService;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatActivity extends AppCompatActivity {

    private String TAG = ChatActivity.class.getName();
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory.
     */
    private SectionsPagerAdapter sectionsPagerAdapter;

    /**
     * Chat service
     */
    private ChatService chatService;
    /**
     * True from onServiceConnected until onServiceDisconnected; only those two callbacks write it.
     */
    private boolean mBounded;

    /**
     * Created in createServiceConnection before binding and set to null once unbound, so null here
     * means there is nothing left to unbind.
     */
    private ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incident_chat);

        LogWriter.appendLog(TAG, " onCreate");

        forceCloseKeyboard();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create the adapter that will return the chat fragment.
        this.sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);

        // Must run after setContentView, because setCustomTitle looks up the location banner views
        // inside this layout.
        initiateActivity();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // The action bar up arrow enabled in onCreate; it unbinds before leaving, just as back
            // does.
            case android.R.id.home:
                doUnbindService();
                gotoHomeActivity();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogWriter.appendLog(TAG, " onResume");
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; the explicit start that follows makes sure
        // HomeActivity opens even if it is not the screen beneath this one.
        super.onBackPressed();
        doUnbindService();
        gotoHomeActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also unbinds when the screen is destroyed other than by back or home.
        doUnbindService();
    }

    /**
     * A method to toggle the virtual keyboard off
     */
    private void forceCloseKeyboard() {
        LogWriter.appendLog(TAG, "forceCloseKeyboard");
        // With flag 0 the keyboard is hidden even if the user opened it explicitly;
        // HIDE_IMPLICIT_ONLY, used when the manager reports no active view, hides it only if it
        // was opened implicitly.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hidden through the window's token: unlike a toggle, this never shows a hidden keyboard.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                imm.isActive() ? 0 : InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * A method to set the incident type on action bar
     */
    private void setCustomTitle() {
        // Requires a current incident with a type and a location; a null in any of them throws
        // here or when the location text is set below.
        final ReportIncidentDetailsObject incident = ApplicationDataHolder.getInstance().getCurrentReportIncidentDetailsObject();
        final String incidentType = incident.getIncidentType().getType();


        // The user's system date pattern is used when set; when it is null or empty the locale's
        // medium date format is used instead. Both date and time come from the same reportedOn
        // value, read by Date as epoch milliseconds.
        String strDateFormat = android.provider.Settings.System.getString(this.getContentResolver(), Settings.System.DATE_FORMAT);
        DateFormat dateFormat;
        if (TextUtils.isEmpty(strDateFormat)) {
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        } else {
            dateFormat = new SimpleDateFormat(strDateFormat);
        }

        final String incidentDate = dateFormat.format(new Date(incident.getReportedOn()));
        final String incidentTime = CommonMethods.timeFormat.format(new Date(incident.getReportedOn()));


        final ActionBar actionBar = getSupportActionBar();
        // The default title and home icon are switched off so only the inflated custom view shows,
        // with the incident type in one text view and the date and time, joined by a space, in the
        // other.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle("");

        final LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View customActionBar = inflater.inflate(R.layout.chat_custom_title, null);

        final TextView title = customActionBar
                .findViewById(R.id.chat_custom_title_text);
        final TextView titleTextExtension = customActionBar
                .findViewById(R.id.chat_custom_title_text_extension);

        title.setText(incidentType);
        titleTextExtension.setText(incidentDate + " " + incidentTime);

        actionBar.setCustomView(customActionBar);

        final Animation slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_animation);
        final Animation slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_animation);

        final TextView incidentHideBar = findViewById(R.id.chat_main_hide_bar);
        final TextView incidentLocation = findViewById(R.id.chat_main_incident_location);

        incidentLocation.setText(incident.getIncidentLocation().getDescription());

        // Pressing the location banner starts the slide-up animation, and releasing it hides the
        // banner and shows the hide bar in its place. Returning true on ACTION_DOWN is what makes
        // Android deliver the later ACTION_UP to this listener.
        incidentLocation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.i(TAG,"incidentLocation onTouch: "+motionEvent.getAction());
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    Log.i(TAG,"incidentLocation ACTION_DOWN");
                    view.startAnimation(slideUpAnimation);
                    return true;
                }
                else
                if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                    incidentHideBar.setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                    Log.i(TAG,"incidentLocation ACTION_UP false");
                    return true;
                }
                // Other actions such as move or cancel are not consumed and change nothing.
                return false;
            }
        });

        // The reverse gesture: pressing the hide bar hides it and slides the banner down, and
        // releasing makes the banner visible again and rewrites its text from the same incident.
        incidentHideBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.i(TAG,"incidentHideBar onTouch");
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    Log.i(TAG,"incidentHideBar ACTION_DOWN");
                    view.setVisibility(View.GONE);
                    incidentLocation.startAnimation(slideDownAnimation);
                    return true;
                }
                else
                if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                    Log.i(TAG,"incidentHideBar ACTION_DOWN false");
                    incidentLocation.setVisibility(View.VISIBLE);
                    incidentLocation.setText(incident.getIncidentLocation().getDescription());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Method to start Home Activity
     */
    public void gotoHomeActivity(){
        LogWriter.appendLog(TAG, " gotoHomeActivity");

        // Started from the application context; this activity then finishes so it does not stay
        // under HomeActivity.
        Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(homeIntent);

        this.finish();
    }

    private void initiateActivity() {
        LogWriter.appendLog(TAG, " initiateActivity");
        setCustomTitle();

        ApplicationDataHolder.getInstance().setChatActivityContext(this);

        // Order matters: the connection object must exist before doBindService passes it to
        // bindService.
        createServiceConnection();
        doBindService();
    }

    private void createServiceConnection() {
        LogWriter.appendLog(TAG, " createServiceConnection");

        // Callbacks arrive on the main thread after bindService. The binder is cast to
        // LocalBinder, so the service has to return that binder type or the cast throws
        // ClassCastException.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LogWriter.appendLog(TAG, "onServiceConnected");

                chatService = (ChatService) ((LocalBinder) service).getService();
                mBounded = true;

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Android calls this when the service's process is lost, not on a normal unbind.
                LogWriter.appendLog(TAG, "onServiceDisconnected");

                chatService = null;
                mBounded = false;
            }
        };
    }

    private void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running. The connection callback
        // reports the result later, so chatService is still null when this method returns.
        LogWriter.appendLog(TAG, " doBindService()");

        // creating intent for the chat service
        Intent intent = new Intent(this, ChatService.class);

        // bind chat service with client
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        LogWriter.appendLog(TAG, " doUnbindService()");

        // Guards against a second unbind, such as onDestroy after back or home, because unbinding
        // a connection that is no longer registered throws IllegalArgumentException.
        if(serviceConnection!=null){
            this.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns the chat fragment.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            forceCloseKeyboard();
            // With a count of 1 only position 0 is asked for, and FragmentPagerAdapter calls this
            // only when that fragment is not already in the FragmentManager; each call also hides
            // the keyboard.
            return new IncidentChatFragment();
        }

        @Override
        public int getCount() {
            // Show 1 page.
            return 1;
        }
    }

    /**
     * Returns null before the service has connected or after it was disconnected, so callers need
     * to handle null.
     */
    public ChatService getChatService() {
        return this.chatService;
    }
}
