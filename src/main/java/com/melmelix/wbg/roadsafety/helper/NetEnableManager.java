package com.melmelix.wbg.roadsafety.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * Tells whether mobile data or Wi-Fi is switched on and prompts the user to turn the network on.
 */
public class NetEnableManager {

    private Context context;
    private Activity activity;

    public NetEnableManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Returns true when mobile data or Wi-Fi is enabled, the same check as ChatService makes; this
     * says nothing about actual connectivity.
     */
    public boolean enableNet() {
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Taken from the application context, as Android advises for WifiManager, so no activity
        // is held.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // getDeclaredMethod looks only in this runtime class, not in its superclasses.
            Class cmClass = Class.forName(cm.getClass().getName());
            // getMobileDataEnabled is a hidden ConnectivityManager method reached by reflection;
            // if the lookup or call fails, mobile data counts as off and Wi-Fi is still checked.
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessible private API
        }
        // Wi-Fi is asked only when mobile data reads off. Either one enabled gives true; both off
        // gives false.
        if (!mobileDataEnabled) {
            if (wifiManager.isWifiEnabled()) {
                mobileDataEnabled = true;
            }
        }
        return mobileDataEnabled;
    }

    /**
     * Asks the user to turn the network on; the Settings button opens the wireless settings.
     */
    public void showAlert() {
        AlertDialog.Builder alert = new AlertDialogBuilder(context).getAlertDialog("Network settings",
                "Mobile data and Wi-Fi are off. Do you want to go to settings to turn the network on?");
        alert.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Started from activity, so no FLAG_ACTIVITY_NEW_TASK is needed.
                activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        // Cancel only dismisses; nothing is checked again.
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // show returns at once; the user's choice arrives later through the listeners.
        alert.show();
    }
}
