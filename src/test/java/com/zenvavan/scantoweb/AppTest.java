/*
 * Static helpers shared by every test class here that extends this one, all running under
 * Robolectric's runner on its main looper. They reach the application and its default preferences,
 * build a fully set-up MainActivity and find its active browser view through BROWSER_VIEW and
 * BROWSERID_ACTIVE. They also answer the browser's latest script callback and press buttons on the
 * latest dialog, idling afterwards so posted work runs before the caller checks.
 */
package com.zenvavan.scantoweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.ValueCallback;

import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.browser.scantowebBrowser;

import java.util.concurrent.TimeUnit;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** What the app's tests share: the app, its settings, the browser and dialogs as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app());
  }

  static void idle(long ms) {
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
  }

  static MainActivity main() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static scantowebBrowser browser(MainActivity main) {
    // Looks the browser up by BROWSERID_ACTIVE, so the result follows tab switches; it is null
    // when no child has that id.
    return main.BROWSER_VIEW.findViewById(main.BROWSERID_ACTIVE);
  }

  static ShadowWebView page(MainActivity main) {
    return shadowOf(browser(main));
  }

  /** Answers the browser's last script as a page would (JSON-encoded). */
  static void answer(MainActivity main, String json) {
    // Only the latest evaluateJavascript callback can be reached, so answers must be given one at
    // a time, after the app has issued each script.
    ValueCallback<String> callback = page(main).getLastEvaluatedJavascriptCallback();
    callback.onReceiveValue(json);
  }

  static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }

  /** Presses a button of the latest dialog, of either AlertDialog kind. */
  static void press(int which) {
    Dialog d = dialog();
    // Works with dialogs of both the AndroidX and the platform AlertDialog class; any other Dialog
    // type fails the cast.
    android.widget.Button button = d instanceof androidx.appcompat.app.AlertDialog
        ? ((androidx.appcompat.app.AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which);
    button.performClick();
    // A short idle lets work posted by the button's listener run before the caller checks the
    // results.
    idle(10);
  }

  static Intent nextStarted(android.app.Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }
}
