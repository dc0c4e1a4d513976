/*
 * Checks the network through ConnectivityManager and shows an offline alert at most once per
 * offline spell. checkNetwork clears the shared flag when it shows the dialog, and any later
 * isOnline call that finds a connection sets it again.
 */
package com.common.utility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.renrolor.diafilms.R;

public class Network {

    /**
     * Static, so it is shared by all callers and lasts as long as the process.
     */
    static boolean showOfflineMessage = true;


    public static boolean isOnline(Context ctx)
    {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as online.
        boolean online = netInfo != null && netInfo.isConnectedOrConnecting();
        if (online) {
            showOfflineMessage = true;
        }
        return online;
    }

    public static void checkNetwork(Activity activity) {
        if (showOfflineMessage && !isOnline(activity)) {
            showOfflineMessage = false;
            new AlertDialog.Builder(activity)
                    .setTitle("Интернет")
                    .setMessage(activity.getString(R.string.internet_warning))
                    .setNeutralButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

}
