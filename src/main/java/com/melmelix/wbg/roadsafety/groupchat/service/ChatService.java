/*
 * Android service that owns the group chat ChatClient and starts connecting when it is created.
 * onCreate builds the client from the server configuration, credentials and current incident that
 * ApplicationDataHolder holds; ChatInitializationTask stores the first two of these. If mobile
 * data or Wi-Fi is switched on, it then runs ChatServerConnectJoinTask, which connects and then
 * has the client join the room. Components bind to reach the service through LocalBinder, and both
 * unbinding and destruction disconnect the client.
 */
package com.melmelix.wbg.roadsafety.groupchat.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.melmelix.wbg.roadsafety.groupchat.binder.LocalBinder;
import com.melmelix.wbg.roadsafety.groupchat.client.ChatClient;
import com.melmelix.wbg.roadsafety.groupchat.task.ChatServerConnectJoinTask;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;

import java.lang.reflect.Method;

/**
 * Background service holding the XMPP group chat client.
 */
public class ChatService extends Service
{
    private String TAG = ChatService.class.getName();
    /**
     * Public so that components bound through LocalBinder can reach the client through the
     * service.
     */
    public ChatClient client;

    @Override
    public IBinder onBind( Intent intent )
    {
        LogWriter.appendLog(TAG, "onBind()");
        return new LocalBinder<ChatService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        LogWriter.appendLog(TAG, " onCreate");
        client = ChatClient.getInstance(getApplicationDataHolder().getServerConfiguration(), getApplicationDataHolder().getChatServerUserCredentials(), getApplicationDataHolder().getCurrentReportIncidentDetailsObject());
        // When no network setting is on, no connection is attempted and nothing here retries
        // later.
        if(enableNet()) {
            manageTask();
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        LogWriter.appendLog(TAG, "onStartCommand()");
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind( final android.content.Intent intent )
    {
        LogWriter.appendLog(TAG, "onUnbind()");

        // onUnbind runs once all clients have unbound, and onDestroy calls disconnect too, so a
        // stop after unbinding calls it a second time.
        client.disconnect();

        return super.onUnbind( intent );
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        LogWriter.appendLog(TAG, "onDestroy()");
        client.disconnect();
    }

    private ApplicationDataHolder getApplicationDataHolder() {
        return ApplicationDataHolder.getInstance();
    }

    /**
     * Returns true if mobile data reports enabled or Wi-Fi is enabled. It checks only those
     * settings, not whether a network can actually be reached.
     */
    private boolean enableNet(){
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            // getMobileDataEnabled is a hidden ConnectivityManager method reached by reflection;
            // if the lookup or call fails, mobile data counts as off and Wi-Fi is still checked.
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean)method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessible private API
        }
        // Wi-Fi is consulted only when mobile data is off or could not be read, so from here the
        // variable means "some network is enabled".
        if(!mobileDataEnabled){
            if(wifiManager.isWifiEnabled()){
                mobileDataEnabled = true;
            }
        }
        return mobileDataEnabled;
    }

    private void manageTask() {
        // The task builds its progress dialog on this stored context and casts it to ChatActivity
        // when the connection fails, so it has to be that activity's context.
        Context context = getApplicationDataHolder().getChatActivityContext();
        // The task connects client.connection itself and then calls back into the same client to
        // join the room.
        ChatServerConnectJoinTask task = new ChatServerConnectJoinTask(client.connection, client, context);
        task.execute();
    }
}
