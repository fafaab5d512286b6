// Stand-in for Firebase's FirebaseApp (a telemetry service that is not rebuilt here): it only logs.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
  private static FirebaseApp instance;

  public static FirebaseApp initializeApp(Context context) {
    if (instance == null) {
      instance = new FirebaseApp();
      Log.i("FirebaseApp", "initializeApp (stand-in)");
    }
    return instance;
  }
}
