// Stand-in for Firebase Crashlytics (a telemetry service that is not rebuilt here): it logs what it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return instance;
  }

  public void recordException(Throwable e) {
    Log.w("FirebaseCrashlytics", "recordException", e);
  }

  public void log(String message) {
    Log.i("FirebaseCrashlytics", message);
  }
}
