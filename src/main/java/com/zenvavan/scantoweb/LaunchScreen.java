package com.zenvavan.scantoweb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.data.cData;
import com.zenvavan.scantoweb.data.secure.cDataKeyChain;
import com.zenvavan.scantoweb.data.secure.cSubscribe;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Entry activity. Each resume prepares the tab database and repairs stored preferences, then
 * routes to the welcome or main screen after SCREEN_DELAY ms.
 */
public class LaunchScreen extends AppCompatActivity {

  final static String logtag="STW-LaunchScreen";
  static boolean bDisplayLog = false;

  int SCREEN_DELAY = 100;
  SharedPreferences sharedPrefs;

  @Override
  public void onResume() {
    Log.i(logtag,"---- onResume");
    cDataKeyChain cAppStatus = new cDataKeyChain();
    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

    // INITIAL DATABASE CREATION
    FirebaseApp.initializeApp(this);
    // A database failure is only recorded, so launch continues to routing.
    try {
      cData stwdb = new cData(this);
      stwdb.open();
      stwdb.initializeDB();
      stwdb.totalTabs();
      stwdb.resetTabs();
      stwdb.close();
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }

    // MIGRATE OLD PREFERENCE VALUES AND KEYS
    fixMe("duplicate_scan",false);
    fixMe("textarea_append",true);
    fixMe("use_webtabs",false);
    fixMe("duplicate_scan",true);
    fixMe("scanner_beep",true);
    fixMe("scan_light",false);
    fixMe("camera3_pos",false);

    // Text settings move from the old key names to the new ones.
    fixMe("charEnd","scan_stripend");
    fixMe("charFront","scan_stringfront");
    fixMe("charPrefix","scan_resultprefix");
    fixMe("charSuffix","scan_resultsuffix");

    // Reset the barcode selection if the stored set is missing or unreadable
    try {
      // A missing set comes back as null and size() throws, which resets the barcode settings.
      sharedPrefs.getStringSet("barcode_type2", null).size();
    } catch (Exception e) {
      SharedPreferences.Editor e1 = sharedPrefs.edit();
      e1.putString("barcode_symbols", "0").apply();
      e1.putStringSet("barcode_type2", null).apply();
    }

    bDisplayLog = getResources().getBoolean(R.bool.displaylog);
    if (bDisplayLog==false) SCREEN_DELAY = 100;

    // DELAY APP FOR LAUNCH SETUP
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        boolean wlc = false;
        try {
          wlc = sharedPrefs.getBoolean("hide_welcome",false);
        } catch (Exception e) {
        }
        // check to see if app is valid
        if (cAppStatus.getAppStatus(LaunchScreen.this) == 0 || wlc==false) {
          Intent openStartingPoint = new Intent(LaunchScreen.this, vc0_Startup.class);
          startActivity(openStartingPoint);
        } else {
          Intent browserHost = new Intent(LaunchScreen.this, MainActivity.class);
          startActivity(browserHost);
        }
      }
    }, SCREEN_DELAY);

    super.onResume();

  } // onResume

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_launch_screen);
    // Status -1 is replaced by 0 before any later screen reads it.
    if (cSubscribe.subscribeStatus(getApplicationContext()) == -1) {
      cSubscribe.setSubscribeStatus(0, getApplicationContext());
    }

  } // onCreate

  /**
   * getBoolean throws when the key holds another type. The stored string "1" then becomes true,
   * "0" false, and any other string becomes bdefault.
   */
  private void fixMe(String key,boolean bdefault) {
    // IN CASE THE SETTINGS HAVE INCORRECT VALUE
    try {
      sharedPrefs.getBoolean(key,bdefault);
    } catch (Exception e) {
      boolean boolValue = bdefault;
      String storedValue = sharedPrefs.getString(key, "");
      if (storedValue.equals("1")) boolValue = true;
      if (storedValue.equals("0")) boolValue = false;
      sharedPrefs.edit().remove(key).apply();
      sharedPrefs.edit().putBoolean(key,boolValue).apply();
    }

  }
  /**
   * Copies the old text once. After that the old key holds the marker, so later launches never
   * overwrite the new key.
   */
  private void fixMe(String old,String newval) {
    // Copy the text value from the old key to the new key and mark the old key as replaced
    if (sharedPrefs.contains(old) && !sharedPrefs.getString(old,"REPLACED2024").equals("REPLACED2024")) {
      SharedPreferences.Editor edit = sharedPrefs.edit();
      edit.putString(newval,sharedPrefs.getString(old,""));
      edit.putString(old,"REPLACED2024");
      edit.apply();
    }
  }

}
