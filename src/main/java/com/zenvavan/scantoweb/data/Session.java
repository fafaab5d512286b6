/*
 * Stores and reads int and string values in the app's default SharedPreferences, prefixing every
 * key with "session_", so setValue("user", ...) and getValue("user") both address "session_user".
 */
package com.zenvavan.scantoweb.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class Session {
    private Context mContext;

    public Session(Context c) {
        mContext = c;
    }

    public void setValue(String strName, int value) {
        strName = "session_" + strName;

        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        spe.putInt(strName, value).apply();
        spe.commit();
    }

    public void setValue(String strName, String strValue) {
        strName = "session_" + strName;

        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        spe.putString(strName, strValue).apply();
        spe.commit();
    }

    /**
     * Returns "" when the key was never set; reading a key that was stored as an int throws
     * ClassCastException instead.
     */
    public String getValue(String strName) {
        strName = "session_" + strName;

        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(strName, "");
    }

    /**
     * Returns 0 when the key is absent, so a stored 0 and a missing key look the same.
     */
    public int getValueINT(String strName) {
        strName = "session_" + strName;

        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(strName, 0);
    }

}
