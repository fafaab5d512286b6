/*
 * Keeps a launch counter and a never-ask flag in the private apprater preferences; each
 * app_launched call adds one and, at the threshold, shows the rate dialog.
 */
package com.zenvavan.scantoweb.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * Counts the app's uses and, once enough are counted, asks the user to rate the app. "Later"
 * starts the count again; "Never" stops the asking.
 */
public class AppRater {

  private static final String PREFS = "apprater";
  static final int LAUNCHES_UNTIL_PROMPT = 20;

  public static void app_launched(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs.getBoolean("dontshowagain", false)) return;

    // e.g. a stored 19 becomes 20 and the dialog shows; dismissing it without a choice keeps the
    // count growing, so it shows on every later launch.
    long launchCount = prefs.getLong("launch_count", 0) + 1;
    prefs.edit().putLong("launch_count", launchCount).apply();
    if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
      showRateDialog(context, prefs);
    }
  }

  private static void showRateDialog(Context context, SharedPreferences prefs) {
    new AlertDialog.Builder(context)
        .setTitle("Rate Scan to Web")
        .setMessage("If you enjoy Scan to Web, please take a moment to rate it. Thanks for your support!")
        .setPositiveButton("Rate", (dialog, which) -> {
          // The flag is set before the store opens, so the dialog does not return even if the
          // market link fails.
          prefs.edit().putBoolean("dontshowagain", true).apply();
          context.startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("market://details?id=" + context.getPackageName())));
        })
        .setNeutralButton("Later", (dialog, which) -> prefs.edit().putLong("launch_count", 0).apply())
        .setNegativeButton("Never", (dialog, which) -> prefs.edit().putBoolean("dontshowagain", true).apply())
        .show();
  }
}
