/*
 * Tests the scan path from the scan button, a page link or the testing class through the scanner
 * result to what reaches the page. It covers the script evaluated with the escaped value, the
 * follow-up action chosen by scan_suffix, duplicate checks, and the trial limits read from the
 * stored scan count. scan plays the scanner by passing a result back to MainActivity, answer
 * replies to the app's field-lookup scripts, and setScans writes the count straight into the app's
 * data preferences. link passes addresses to the browser's WebViewClient as main-frame requests.
 */
package com.zenvavan.scantoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import com.zenvavan.scantoweb.barcodescanner.mlkit.zenvavanScannerCamera;
import com.zenvavan.scantoweb.browser.scantowebBrowser;
import com.zenvavan.scantoweb.data.secure.cSubscribe;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ScanFlowTest extends AppTest {

  /** Presses the scan button; answers the scanner it opened with that value, as the scanner would. */
  static Intent scan(MainActivity main, String value) {
    main.findViewById(R.id.scanbrowser_btnScan1).performClick();
    // The scanner is started for a result. Passing back RESULT_OK with the result and barcode_type
    // extras drives MainActivity's result handling as a real scan would.
    Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
    shadowOf(main).receiveResult(scanner, Activity.RESULT_OK,
        new Intent().putExtra("result", value).putExtra("barcode_type", "CODE_QR"));
    return scanner;
  }

  static void assertScannerOpened(MainActivity main) {
    assertEquals(zenvavanScannerCamera.class.getName(),
        shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }

  static void setScans(int total) {
    // Writes the count straight into the file and key the app reads, so a test can start at any
    // count without scanning first.
    app().getSharedPreferences("com.zenvavan.scantoweb.data", Context.MODE_PRIVATE).edit()
        .putInt("com.zenvavan.scantoweb.data.totalscans", total).apply();
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // Only the address and the main-frame flag vary between requests; the headers are null.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  static boolean link(MainActivity main, String url) {
    WebView page = browser(main);
    // Returns true when the app handles the address itself; false leaves the WebView to load it.
    return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request(url, true));
  }

  @Test
  public void scanButtonOpensScannerWithPromptAndWritesValueIntoThePage() {
    prefs().edit().putString("scanner_prompt_default", "Scan the order").apply();
    MainActivity main = main();
    // A value containing both quote kinds checks the escaping: both are backslash-escaped inside
    // the single-quoted value literal.
    Intent scanner = scan(main, "a\"b'c");
    assertEquals(zenvavanScannerCamera.class.getName(), scanner.getComponent().getClassName());
    assertEquals("Scan the order", scanner.getStringExtra("SCANNER_PROMPT"));
    String script = page(main).getLastEvaluatedJavascript();
    assertTrue(script, script.contains("var value = 'a\\\"b\\'c';"));
    assertTrue(script, script.contains("'1' == '1'"));
    // Writing the value raises the scan count from 0 to 1.
    assertEquals(1, cSubscribe.totalScans(main));
    // The answer names the field as elementid:id|tag|type, and its id becomes FIELD_INPUT_DOMID
    // for later scans.
    answer(main, "\"elementid:stw1|INPUT|text\"");
    assertEquals("stw1", browser(main).FIELD_INPUT_DOMID);
    // A scanner's trailing carriage return stays inside the script's string literal.
    scan(main, "A1\r");
    assertTrue(page(main).getLastEvaluatedJavascript().contains("var value = 'A1\\r';"));
  }

  @Test
  public void scanIntoChosenFieldUsesItsKey() {
    MainActivity main = main();
    // Once a field is set, the script targets it by id.
    browser(main).FIELD_INPUT_DOMID = "qty";
    scan(main, "42");
    String script = page(main).getLastEvaluatedJavascript();
    assertTrue(script, script.contains("document.getElementById('qty')") && script.contains("'42'"));
  }

  @Test
  public void pageWithoutFieldGetsTheValueOnTheClipboard() {
    MainActivity main = main();
    scan(main, "HELLO-123");
    // A null answer means the page has no field, so the value goes to the clipboard and a dialog
    // is shown.
    answer(main, "null");
    idle(10);
    ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("HELLO-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void cancelledScanWritesNothing() {
    MainActivity main = main();
    main.findViewById(R.id.scanbrowser_btnScan1).performClick();
    Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
    String before = page(main).getLastEvaluatedJavascript();
    // A cancelled result evaluates no script and leaves the count at 0.
    shadowOf(main).receiveResult(scanner, Activity.RESULT_CANCELED, new Intent());
    assertEquals(before, page(main).getLastEvaluatedJavascript());
    assertEquals(0, cSubscribe.totalScans(main));
  }

  @Test
  public void enterActionSubmitsAndRepeatsScan() {
    // scan_suffix 1 submits the field's form; with repeat_scan_submit set, the submitted answer
    // opens the scanner again.
    prefs().edit().putString("scan_suffix", "1").putString("repeat_scan_submit", "1").apply();
    MainActivity main = main();
    scan(main, "X1");
    answer(main, "\"elementid:stw1|INPUT|text\"");
    assertTrue(page(main).getLastEvaluatedJavascript().contains("requestSubmit"));
    answer(main, "\"submitted\"");
    assertScannerOpened(main);
  }

  @Test
  public void customJavaScriptGetsTheEscapedValue() {
    // scan_suffix 2 runs the custom javascript with stwbarcode replaced by the value, escaped the
    // same way as in the default script.
    prefs().edit().putString("scan_suffix", "2").putString("javascript", "go('stwbarcode');").apply();
    MainActivity main = main();
    scan(main, "it's");
    answer(main, "\"elementid:stw1|INPUT|text\"");
    assertEquals("go('it\\'s');", page(main).getLastEvaluatedJavascript());
  }

  @Test
  public void tabActionMovesToNextFieldAndScansAgain() {
    // scan_suffix 3 moves on to the next field. The answer to the tab script names the next field,
    // which becomes FIELD_INPUT_DOMID before the scanner reopens.
    prefs().edit().putString("scan_suffix", "3").putString("repeat_scan_tab", "1").apply();
    MainActivity main = main();
    scan(main, "X1");
    answer(main, "\"elementid:stw1|INPUT|text\"");
    assertTrue(page(main).getLastEvaluatedJavascript().contains("document.getElementById('stw1')"));
    answer(main, "\"elementid:stw2|INPUT|text\"");
    assertEquals("stw2", browser(main).FIELD_INPUT_DOMID);
    assertScannerOpened(main);
  }

  @Test
  public void appendToUrlLoadsTheEncodedValue() {
    // scan_suffix 6 appends the URL-encoded value, with a space as %20, to append_url and loads
    // the result.
    prefs().edit().putString("scan_suffix", "6").putString("append_url", "http://example.org/find?q=").apply();
    MainActivity main = main();
    scan(main, "A B");
    answer(main, "\"elementid:stw1|INPUT|text\"");
    assertEquals("http://example.org/find?q=A%20B", page(main).getLastLoadedUrl());
  }

  @Test
  public void duplicateScanAsksBeforeApplying() {
    prefs().edit().putBoolean("duplicate_scan", true).apply();
    MainActivity main = main();
    // The duplicate check ignores case, so dup after DUP counts as a repeat. The second scan is
    // counted only after the negative button, so that button applies it.
    scan(main, "DUP");
    assertEquals(1, cSubscribe.totalScans(main));
    scan(main, "dup");
    assertEquals(1, cSubscribe.totalScans(main));
    assertTrue(dialog().isShowing());
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(2, cSubscribe.totalScans(main));
  }

  @Test
  public void trialWarnsAt25And40AndBlocksFrom50() {
    MainActivity main = main();
    // At 25 and 40 the trial dialog offers a visible skip button; at 50 it has none. In all three
    // cases no scanner starts while the dialog is open.
    for (int total : new int[] {25, 40, 50}) {
      setScans(total);
      main.findViewById(R.id.scanbrowser_btnScan1).performClick();
      android.app.AlertDialog dialog = (android.app.AlertDialog) dialog();
      assertTrue(dialog.isShowing());
      assertNull(shadowOf(main).getNextStartedActivityForResult());
      Button skip = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
      assertEquals(total < 50, skip != null && skip.getVisibility() == android.view.View.VISIBLE);
      dialog.dismiss();
    }
    // At a count of 26 no dialog is shown and the scanner opens at once.
    setScans(26);
    main.findViewById(R.id.scanbrowser_btnScan1).performClick();
    assertScannerOpened(main);
  }

  @Test
  public void subscribedOrRedeemedScansPastTheTrial() {
    MainActivity main = main();
    setScans(80);
    // Past the trial, at 80 scans, status 99 and status 3600 each let the scanner open.
    for (double status : new double[] {99, 3600}) {
      cSubscribe.setSubscribeStatus(status, main);
      main.findViewById(R.id.scanbrowser_btnScan1).performClick();
      assertScannerOpened(main);
    }
  }

  @Test
  public void trialSkipScansIntoTheActiveField() {
    MainActivity main = main();
    setScans(25);
    browser(main).FIELD_INPUT_DOMID = "qty";
    main.findViewById(R.id.scanbrowser_btnScan1).performClick();
    // Skipping the warning at 25 still goes on to open the scanner.
    press(DialogInterface.BUTTON_POSITIVE);
    assertScannerOpened(main);
  }

  @Test
  public void pageLinkScansIntoItsFieldWithThePagePrompt() {
    MainActivity main = main();
    // The app handles a bwstw: link with field and prompt. It first looks the field up by name,
    // then opens the scanner with the answered id and the prompt, with underscores turned into
    // spaces.
    assertTrue(link(main, "bwstw:?field=wine&prompt=Scan_the_wine"));
    String script = page(main).getLastEvaluatedJavascript();
    assertTrue(script, script.contains("getElementsByName('wine')"));
    answer(main, "\"elementid:stw7|INPUT|text\"");
    idle(10);
    Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals("Scan the wine", scanner.getStringExtra("SCANNER_PROMPT"));
    assertEquals("stw7", browser(main).FIELD_INPUT_DOMID);
  }

  @Test
  public void pageScanButtonLinkScansIntoThatField() {
    MainActivity main = main();
    // stwid names the field id directly, so the scanner opens without a lookup.
    link(main, "bwstw:?stwid=stw3");
    assertEquals("stw3", browser(main).FIELD_INPUT_DOMID);
    assertScannerOpened(main);
  }

  @Test
  public void pageScanPastTrialShowsTheFullScreenOffer() {
    MainActivity main = main();
    // At 50 scans, a scan started from a page shows the EmbeddedScannerMarketing dialog with its
    // scan button hidden, and subscribe opens scantowebSubscribe.
    setScans(50);
    link(main, "bwstw:?stwid=stw3");
    assertTrue(dialog() instanceof EmbeddedScannerMarketing);
    assertTrue(dialog().isShowing());
    assertEquals(android.view.View.GONE, dialog().findViewById(R.id.btn_scan).getVisibility());
    assertNull(shadowOf(main).getNextStartedActivityForResult());
    dialog().findViewById(R.id.btn_subscribe).performClick();
    assertEquals("com.zenvavan.scantoweb.billing.scantowebSubscribe", nextStarted(main).getComponent().getClassName());
  }

  @Test
  public void appSettingsLinkOpensSettings() {
    MainActivity main = main();
    // bwstw:appsettings opens the about screen.
    link(main, "bwstw:appsettings");
    assertEquals("com.zenvavan.scantoweb.settings.about", nextStarted(main).getComponent().getClassName());
  }

  @Test
  public void mailLinksGoToMailAndErrorsShowTheErrorPage() {
    MainActivity main = main();
    assertTrue(link(main, "mailto:a@example.org"));
    assertEquals(Intent.ACTION_SENDTO, nextStarted(main).getAction());
    // checkActivities makes an intent that no activity resolves fail to start, so the second
    // mailto shows the no-client toast instead.
    shadowOf((android.app.Application) app()).checkActivities(true);
    assertTrue(link(main, "mailto:a@example.org"));
    assertEquals("There are no email clients installed.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    // Plain http addresses are left to the WebView.
    assertEquals(false, link(main, "http://example.org/"));
    scantowebBrowser page = browser(main);

    // An intent link's fallback is loaded only when it is a web address.
    link(main, "intent://x/#Intent;scheme=app;S.browser_fallback_url=file%3A%2F%2F%2Fsdcard%2Fnotes.txt;end");
    // The file fallback was not loaded, so the last load is still the home page.
    assertEquals(app().getString(R.string.default_home_page), shadowOf(page).getLastLoadedUrl());
    link(main, "intent://x/#Intent;scheme=app;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fapp;end");
    assertEquals("https://example.org/app", shadowOf(page).getLastLoadedUrl());

    android.webkit.WebResourceError failed = new android.webkit.WebResourceError() {
      public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
      public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };
    // An error for a sub-resource is ignored. Only a main-frame error loads the error page, which
    // contains the description and the failed address.
    shadowOf(page).getWebViewClient().onReceivedError(page, request("http://nowhere.example/logo.png", false), failed);
    assertNull(shadowOf(page).getLastLoadDataWithBaseURL());
    shadowOf(page).getWebViewClient().onReceivedError(page, request("http://nowhere.example/", true), failed);
    String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
    assertTrue(html.contains("net::ERR_NAME_NOT_RESOLVED") && html.contains("http://nowhere.example/"));
  }

  @Test
  public void testingClassDrivesTheSamePathWithSampleValues() {
    MainActivity main = main();
    browser(main).FIELD_INPUT_DOMID = "notes";
    // The sample scan follows the same path as a real scan: the script targets the chosen field
    // and keeps the line break as an escape sequence inside the literal.
    new com.zenvavan.scantoweb.testingclasses.testing().sampleScan(main, browser(main));
    String script = page(main).getLastEvaluatedJavascript();
    assertTrue(script, script.contains("getElementById('notes')") && script.contains("Reference # 56912\\n"));
  }
}
