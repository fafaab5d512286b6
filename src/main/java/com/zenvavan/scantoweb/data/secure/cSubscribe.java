/*
 * Keeps a running scan count and a stored numeric status in the private preferences file named
 * com.zenvavan.scantoweb.data. addScan increments and saves the count and asks MainActivity to
 * confirm subscriptions on every 500th scan; totalScans reads the count. subscribeStatus and
 * setSubscribeStatus store a double as text under the previousinstall key, and the first read
 * writes and returns -1.
 */
package com.zenvavan.scantoweb.data.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvavan.scantoweb.MainActivity;

public class cSubscribe {
    public static void addScan(MainActivity context) {
        final String SCAN_TRACKING = "com.zenvavan.scantoweb.data";
        final String TOTAL_SCANS = "com.zenvavan.scantoweb.data.totalscans";
        SharedPreferences prefs = context.getSharedPreferences(SCAN_TRACKING, Context.MODE_PRIVATE);
        int mScans = prefs.getInt(TOTAL_SCANS,0);
        mScans++;
        prefs.edit().putInt(TOTAL_SCANS, mScans).apply();
        // Fires at counts of 500, 1000 and 1500, and not at 499 or 501.
        if (mScans % 500 == 0) context.confirmSubscriptions();
    }
    public static int totalScans(Context context) {
        final String SCAN_TRACKING = "com.zenvavan.scantoweb.data";
        final String TOTAL_SCANS = "com.zenvavan.scantoweb.data.totalscans";
        SharedPreferences prefs = context.getSharedPreferences(SCAN_TRACKING, Context.MODE_PRIVATE);
        return prefs.getInt(TOTAL_SCANS,0);
    }
    public static double subscribeStatus(Context context) {
        final String PREVIOUS_INSTALL = "com.zenvavan.scantoweb.data.previousinstall";
        SharedPreferences prefs = context.getSharedPreferences("com.zenvavan.scantoweb.data", Context.MODE_PRIVATE);

        String sDate = prefs.getString(PREVIOUS_INSTALL, null);
        // The first read ever stores "-1", so later reads return -1.0 until setSubscribeStatus
        // writes another value.
        if (sDate == null) {
            SharedPreferences.Editor editor = prefs.edit();
            sDate="-1";
            editor.putString(PREVIOUS_INSTALL,sDate).apply();
        }
        // Values written by setSubscribeStatus come from String.valueOf, so they parse back; for
        // example, 2.5 is stored as "2.5". Any other text under this key would make parseDouble
        // throw NumberFormatException.
        double dRetTime = Double.parseDouble(sDate);
        return dRetTime;
    }
    public static void setSubscribeStatus(double dValue, Context context) {
        final String PREVIOUS_INSTALL = "com.zenvavan.scantoweb.data.previousinstall";
        SharedPreferences prefs = context.getSharedPreferences("com.zenvavan.scantoweb.data", Context.MODE_PRIVATE);
        prefs.edit().putString(PREVIOUS_INSTALL, String.valueOf(dValue)).apply();
        // apply has already updated the in-memory preferences, so this read-back logs the new
        // value.
        Log.i("STW_APPCHECK","SAVED ::"+prefs.getString(PREVIOUS_INSTALL, null));
    }
}
