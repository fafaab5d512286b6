/*
 * Stores the app status, username and password as entries in the app's default shared preferences.
 * Instances hold no fields, so callers create one for each access. The getters return 0 or "" when
 * a key was never written or when any exception is caught.
 */
package com.zenvavan.scantoweb.data.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class cDataKeyChain {
    public String	installID() {
        return "";
    }
    /**
     * 0 when unset, which is kNewInstall in statusScanToWeb.
     */
    public int getAppStatus(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getInt("scantoweb_status", 0);
        } catch (Exception e) {
            Log.e("ScanToWeb", e.toString());
            return 0;
        }
    }
    public void setAppStatus(int status, Context context) {
        // apply updates the in-memory preferences at once and writes to disk later, so a get right
        // after this call sees the new value, but no success or failure is reported.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("scantoweb_status", status).apply();
    }
    public void setUserName(String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scantoweb_username", value).apply();
    }
    public String getUserName(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // An empty result is treated by SaveLogin as no saved login, so fillLoginCredentials
            // writes nothing.
            return sharedPref.getString("scantoweb_username", "");
        } catch (Exception e) {
            Log.e("ScanToWeb", e.toString());
            return "";
        }
    }
    public void setPassword(String value, Context context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scantoweb_password", value).apply();
    }
    public String getPasssword(Context context) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString("scantoweb_password", "");
        } catch (Exception e) {
            Log.e("ScanToWeb", e.toString());
            return "";
        }
    }

}
