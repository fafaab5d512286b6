/*
 * Exercises the settings screens through their views and the shared preferences they write. The
 * about screen saves its fields and radio choices on back and shows them on the next launch. Its
 * toggles write "1"/"0" strings and swap icons, and its buttons open the JavaScript dialog, the
 * scanner for a home-page QR code, AppSettings and the duplicate reset.
 * BarcodeProcessing.formatScannerresult is called directly against preferences for prefix, suffix,
 * stripping and hidden characters. BarcodeTypes is checked for how it stores the barcode group and
 * the custom format set.
 */
package com.zenvavan.scantoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.zenvavan.scantoweb.barcodescanner.BarcodeProcessing;
import com.zenvavan.scantoweb.barcodescanner.BarcodeTypes;
import com.zenvavan.scantoweb.barcodescanner.mlkit.zenvavanScannerCamera;
import com.zenvavan.scantoweb.settings.AppSettings;
import com.zenvavan.scantoweb.settings.about;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

  /**
   * Each call sets up a fresh about activity, so it reads the preferences as they stand.
   */
  static about about() {
    return Robolectric.buildActivity(about.class).setup().get();
  }

  @Test
  public void aboutSavesOnBackAndShowsAgain() {
    about about = about();
    ((EditText) about.findViewById(R.id.txtAddressSettings)).setText("example.org/start");
    ((EditText) about.findViewById(R.id.txtAppendURL)).setText("http://example.org/q=");
    ((RadioGroup) about.findViewById(R.id.radioGroup)).check(R.id.radioButton3);
    ((RadioGroup) about.findViewById(R.id.radioGroupScanButton)).check(R.id.scanbutton0);
    // The values are checked only after back, when about writes them.
    about.onBackPressed();
    assertEquals("http://example.org/start", prefs().getString("home_page", ""));
    assertEquals("http://example.org/q=", prefs().getString("append_url", ""));
    assertEquals("3", prefs().getString("scan_suffix", ""));
    assertEquals("0", prefs().getString("scanner_buttons", ""));

    about again = about();
    assertEquals("http://example.org/start", ((EditText) again.findViewById(R.id.txtAddressSettings)).getText().toString());
    assertEquals(R.id.radioButton3, ((RadioGroup) again.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
    assertEquals(R.id.scanbutton0, ((RadioGroup) again.findViewById(R.id.radioGroupScanButton)).getCheckedRadioButtonId());
  }

  @Test
  public void togglesFlipTheirSettingAndIcon() {
    about about = about();
    // Each row holds one button id; row i pairs with keys[i].
    int[][] toggles = {{R.id.btnSettingsContinuousSUBMIT}, {R.id.btnSettingsContinuousTAB}, {R.id.btnSettingsContinuousSUBMITAFTERTAB}};
    String[] keys = {"repeat_scan_submit", "repeat_scan_tab", "repeat_scan_tabsubmit"};
    for (int i = 0; i < keys.length; i++) {
      ImageButton toggle = about.findViewById(toggles[i][0]);
      toggle.performClick();
      // These toggles store the strings "1" and "0", whereas duplicate_scan below is stored as a
      // boolean.
      assertEquals("1", prefs().getString(keys[i], ""));
      assertEquals(R.drawable.btn__checked40, shadowOf(toggle.getDrawable()).getCreatedFromResId());
      toggle.performClick();
      assertEquals("0", prefs().getString(keys[i], ""));
    }
    about.findViewById(R.id.btnSettingsDuplicate).performClick();
    assertTrue(prefs().getBoolean("duplicate_scan", false));
  }

  @Test
  public void duplicateStoreResets() {
    com.zenvavan.scantoweb.data.cData data = new com.zenvavan.scantoweb.data.cData(app());
    data.open();
    data.initializeDB();
    // The first check records A1 and returns false; a1 then counts as a duplicate, so the check
    // ignores case.
    assertFalse(data.duplicateCheck("A1"));
    assertTrue(data.duplicateCheck("a1"));
    data.close();
    // The reset runs while the store is closed; once it is reopened, A1 is new again.
    about().findViewById(R.id.btnSettingsDuplicateReset).performClick();
    data.open();
    assertFalse(data.duplicateCheck("A1"));
    data.close();
  }

  @Test
  public void savedJavaScriptSelectsTheCustomJavaScriptAction() {
    about about = about();
    about.findViewById(R.id.btnJavaScript).performClick();
    ((EditText) dialog().findViewById(R.id.txtJavaScript)).setText("alert('stwbarcode');");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("alert('stwbarcode');", prefs().getString("javascript", ""));
    assertEquals("alert('stwbarcode');", ((TextView) about.findViewById(R.id.txtJSCRIPT)).getText().toString());
    about.onBackPressed();
    // No radio button was chosen, yet scan_suffix becomes "2" on back, so saving a script selects
    // that action.
    assertEquals("2", prefs().getString("scan_suffix", ""));
  }

  @Test
  public void scannedQrCodeBecomesTheHomePage() {
    about about = about();
    about.findViewById(R.id.btnScanURL).performClick();
    Intent scanner = shadowOf(about).getNextStartedActivityForResult().intent;
    assertEquals(zenvavanScannerCamera.class.getName(), scanner.getComponent().getClassName());
    // The scanner is started with URL_SCANNING "1", and the result extra it sends back becomes
    // home_page.
    assertEquals("1", scanner.getStringExtra("URL_SCANNING"));
    shadowOf(about).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "http://example.org/qr"));
    assertEquals("http://example.org/qr", prefs().getString("home_page", ""));
  }

  @Test
  public void barcodeSettingsOpenAppSettingsEvenAfterRestartAndShapeTheNextScan() {
    prefs().edit().putString("scanner_beep", "1").putBoolean("textarea_append", false).putString("use_webtabs", "1").apply();
    // LaunchScreen runs first with these preferences so the test covers a restart through the
    // app's start screen before about opens.
    Robolectric.buildActivity(LaunchScreen.class).setup();
    idle(200);
    about about = about();
    about.findViewById(R.id.btnSettingsBarcode).performClick();
    Intent open = nextStarted(about);
    assertEquals(AppSettings.class.getName(), open.getComponent().getClassName());

    // AppSettings is built from the intent about started and begins with the stored check states.
    AppSettings settings = Robolectric.buildActivity(AppSettings.class, open).setup().get();
    assertTrue(((CheckedTextView) settings.findViewById(R.id.chkScanBeep)).isChecked());
    assertFalse(((CheckedTextView) settings.findViewById(R.id.chkTextArea)).isChecked());
    ((EditText) settings.findViewById(R.id.txtPrefix)).setText("<");
    ((EditText) settings.findViewById(R.id.txtSuffix)).setText(">");
    ((EditText) settings.findViewById(R.id.txtStripEnd)).setText("1");
    ((EditText) settings.findViewById(R.id.txtStripFront)).setText("2");
    // The click turns the beep off, and back saves it.
    settings.findViewById(R.id.chkScanBeep).performClick();
    settings.onBackPressed();
    assertFalse(prefs().getBoolean("scanner_beep", true));
    assertTrue(prefs().getBoolean("use_webtabs", false));
    // Two characters come off the front and one off the end before the prefix and suffix are
    // added: ABCDEF becomes CDEF, then CDE, then <CDE>.
    assertEquals("<CDE>", BarcodeProcessing.formatScannerresult(app(), "ABCDEF"));
    // use_webtabs was stored as the string "1" and now reads as boolean true, so saving
    // AppSettings rewrote the key, and the browser allows multiple windows.
    assertTrue(browser(main()).getSettings().supportMultipleWindows());
  }

  @Test
  public void formattingStripsHiddenCharactersAndKeepsQuotesForTheScript() {
    SharedPreferences.Editor e = prefs().edit();
    e.putString("hidden_characters", "1").apply();
    // Mode "1" shows the group separator U+001D as <GS>; mode "2" removes it.
    assertEquals("A<GS>B", BarcodeProcessing.formatScannerresult(app(), "A\u001dB"));
    e.putString("hidden_characters", "2").apply();
    assertEquals("AB", BarcodeProcessing.formatScannerresult(app(), "A\u001dB"));
    // Double and single quotes pass through unchanged.
    assertEquals("a\"b'c", BarcodeProcessing.formatScannerresult(app(), "a\"b'c"));
    e.putString("scan_stripend", "5").apply();
    // Stripping five from the end of a three-character value leaves it whole instead of failing,
    // and an empty input stays empty.
    assertEquals("abc", BarcodeProcessing.formatScannerresult(app(), "abc"));
    assertEquals("", BarcodeProcessing.formatScannerresult(app(), ""));
  }

  @Test
  public void barcodeTypesSavesGroupAndFormatNumbers() {
    BarcodeTypes types = Robolectric.buildActivity(BarcodeTypes.class).setup().get();
    ((RadioGroup) types.findViewById(R.id.radioGroupBarcode)).check(R.id.radioButtonBC5);
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
        types.getSupportFragmentManager().findFragmentById(R.id.settingsBarcode);
    MultiSelectListPreference list = fragment.findPreference("barcode_type2");
    list.setValues(new HashSet<>(Arrays.asList("256", "1")));
    types.onBackPressed();
    assertEquals("5", prefs().getString("barcode_symbols", ""));
    assertEquals(new HashSet<>(Arrays.asList("256", "1")), prefs().getStringSet("barcode_type2", null));
    // The offered format values are the 13 powers of two from 1 to 4096.
    assertTrue(Arrays.asList(app().getResources().getStringArray(R.array.barcode_type_values)).containsAll(
        Arrays.asList("1", "2", "4", "8", "16", "32", "64", "128", "256", "512", "1024", "2048", "4096")));
  }
}
