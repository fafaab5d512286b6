/*
 * Tests the welcome activity: the thank-you label depends on scantoweb_status. The start button
 * first asks for permissions. Once they are answered, it opens MainActivity, saves hide_welcome,
 * sets the status to 1 and finishes.
 */
package com.zenvavan.scantoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeTest extends AppTest {

  @Test
  public void startAsksPermissionsThenOpensBrowserSavingHideWelcome() {
    vc0_Startup welcome = Robolectric.buildActivity(vc0_Startup.class).setup().get();
    assertEquals(app().getString(R.string.vc0_thankyou), ((TextView) welcome.findViewById(R.id.lblThankyou)).getText().toString());
    Button start = welcome.findViewById(R.id.btnStart);
    start.performClick();
    // The first click only requests permissions. After a denial the button reads vc0_start, and
    // the second click goes on to the browser.
    assertNotNull(shadowOf(welcome).getLastRequestedPermission());
    welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode,
        new String[0], new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(app().getString(R.string.vc0_start), start.getText().toString());

    ((ToggleButton) welcome.findViewById(R.id.swHideWelcome)).setChecked(true);
    start.performClick();
    assertEquals(MainActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
    assertTrue(prefs().getBoolean("hide_welcome", false));
    assertEquals(1, prefs().getInt("scantoweb_status", 0));
    assertTrue(welcome.isFinishing());
  }

  @Test
  public void subscriberSeesThankYouForPurchase() {
    // Status 99 switches the label to the thank-you for a purchase.
    prefs().edit().putInt("scantoweb_status", 99).apply();
    vc0_Startup welcome = Robolectric.buildActivity(vc0_Startup.class).setup().get();
    assertEquals(app().getString(R.string.vc0_typurchase), ((TextView) welcome.findViewById(R.id.lblThankyou)).getText().toString());
  }
}
