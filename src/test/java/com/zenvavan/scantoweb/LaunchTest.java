/*
 * Tests where LaunchScreen sends a start and how it migrates stored preferences. launch builds the
 * screen, idles 200 ms so its delayed routing runs, and returns the intent it started. Preferences
 * written before launch play the state left by an earlier install.
 */
package com.zenvavan.scantoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

  private Intent launch() {
    LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class).setup().get();
    idle(200);
    return shadowOf(screen).getNextStartedActivity();
  }

  @Test
  public void newInstallOpensWelcome() {
    assertEquals(vc0_Startup.class.getName(), launch().getComponent().getClassName());
  }

  @Test
  public void hiddenWelcomeWithStatusOneOpensBrowser() {
    // A start goes to MainActivity only when hide_welcome and scantoweb_status 1 are both set;
    // hide_welcome alone still leads to the welcome screen.
    prefs().edit().putBoolean("hide_welcome", true).putInt("scantoweb_status", 1).apply();
    assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
  }

  @Test
  public void hiddenWelcomeOnNewStatusStillWelcomes() {
    prefs().edit().putBoolean("hide_welcome", true).apply();
    assertEquals(vc0_Startup.class.getName(), launch().getComponent().getClassName());
  }

  @Test
  public void migratesOldKeysAndStringBooleans() {
    // Old key names are copied to the new scan_ keys, and the string flags "1" and "0" become
    // booleans.
    prefs().edit().putString("charPrefix", "P").putString("charSuffix", "S").putString("charEnd", "2")
        .putString("charFront", "3").putString("use_webtabs", "1").putString("duplicate_scan", "0")
        .putString("scanner_beep", "0").apply();
    launch();
    assertEquals("P", prefs().getString("scan_resultprefix", ""));
    assertEquals("S", prefs().getString("scan_resultsuffix", ""));
    assertEquals("2", prefs().getString("scan_stripend", ""));
    assertEquals("3", prefs().getString("scan_stringfront", ""));
    // The old charFront key is kept, but its value is overwritten with a fixed string.
    assertEquals("REPLACED2024", prefs().getString("charFront", ""));
    assertTrue(prefs().getBoolean("use_webtabs", false));
    assertEquals(false, prefs().getBoolean("duplicate_scan", true));
    assertEquals(false, prefs().getBoolean("scanner_beep", true));
  }

  @Test
  public void migrationRunsOnceAndRepairsBarcodeSelection() {
    prefs().edit().putString("charPrefix", "OLD").putString("barcode_symbols", "5").apply();
    launch();
    // The second launch must not copy charPrefix over the newer scan_resultprefix again.
    prefs().edit().putString("scan_resultprefix", "NEW").apply();
    launch();
    assertEquals("NEW", prefs().getString("scan_resultprefix", ""));
    // A barcode_symbols value of 5 is reset to 0 at launch.
    assertEquals("0", prefs().getString("barcode_symbols", ""));
  }
}
