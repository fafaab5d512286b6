/*
 * Reports whether the device currently has a connected network, writing to the LOG_ID tag when the
 * displaylog resource flag is on. The constructor must run first, because it stores the context
 * and reads that flag into the static fields that checkInternet relies on.
 */
package com.zenvavan.scantoweb.data.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenvavan.scantoweb.R;

public class ProcessCommands {
    public final static String LOG_ID = "STW_upload";
    private ProgressDialog pd;
    /**
     * Static, so each new instance replaces the context used by every instance.
     */
    public static Context context;
    public static boolean bDisplayLog;

    public ProcessCommands (Context context) {
        this.context = context;
        bDisplayLog = this.context.getResources().getBoolean(R.bool.displaylog);
    }

    public boolean checkInternet() {
        boolean b = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // A null active network means no network at all; an exception from the lookup also
            // leaves the result false.
            if (ni != null && ni.isConnected()) {
                b = true;
            }
            else {
                if (bDisplayLog) Log.i(LOG_ID, "====================== ProcessCommands.checkInternet - NO INTERNET ACCESS");
            }

        }
        catch(Exception ee) {
            if (bDisplayLog) Log.i(LOG_ID, "====================== ProcessCommands.checkInternet ERROR:"+ee.toString());
        }
        return b;
    }

}
