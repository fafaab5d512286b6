/*
 * Tests the export of settings to a server, their import by scanning a barcode, and the
 * redemption-code flow. They run against a VendorServer that is started before and stopped after
 * each test on VendorServer.PORT. These flows do HTTP and background work, so await repeatedly
 * sleeps and idles the main looper until a condition yields a value. edits, dialogEdits and
 * dialogMessage read dialog fields and messages, and BrowserTest uses them as well.
 */
package com.zenvavan.scantoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvavan.scantoweb.host.VendorServer;
import com.zenvavan.scantoweb.settings.about;
import com.zenvavan.scantoweb.zenvavanAlert.MessageBox;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ConfigureTest extends AppTest {
  private VendorServer server;

  @Before
  public void startServer() throws Exception {
    // Each test gets a fresh server, and stopServer frees the port so the next test can bind it
    // again.
    server = new VendorServer(VendorServer.PORT);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Runs the main looper while background work (HTTP, AsyncTask) goes on, until the condition holds. */
  static <T> T await(Supplier<T> condition) throws InterruptedException {
    // Up to 300 rounds, each a 20 ms sleep plus 300 ms of looper time. null and Boolean.FALSE mean
    // not yet, and any other value ends the wait and is returned.
    for (int i = 0; i < 300; i++) {
      T value = condition.get();
      if (value != null && !Boolean.FALSE.equals(value)) return value;
      Thread.sleep(20);
      idle(300);
    }
    throw new AssertionError("timed out");
  }

  /**
   * Depth-first, parent before children, so fields come in layout order; found is filled in place
   * and returned for chaining.
   */
  static List<EditText> edits(View v, List<EditText> found) {
    if (v instanceof EditText) found.add((EditText) v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), found);
    }
    return found;
  }

  static List<EditText> dialogEdits() {
    return edits(dialog().getWindow().getDecorView(), new ArrayList<>());
  }

  static String dialogMessage() {
    // Reads the standard message view of an AlertDialog; a dialog without one throws a
    // NullPointerException.
    return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void settingsGoToTheServerAndComeBackOnAnotherInstall() throws Exception {
    // Distinct values for prefix, script and beep let the test tell after the import that each one
    // came from the server.
    prefs().edit().putString("scan_resultprefix", "WH-").putString("javascript", "go('stwbarcode');\nnext();")
        .putBoolean("scanner_beep", false).apply();
    about about = Robolectric.buildActivity(about.class).setup().get();
    ((EditText) about.findViewById(R.id.txtAddressSettings)).setText("http://warehouse.example/");
    ((RadioGroup) about.findViewById(R.id.radioGroup)).check(R.id.radioButton2);
    // Configure asks for a name in a dialog. Confirming it starts the upload, and the test waits
    // until the app opens the resulting barcode page.
    about.findViewById(R.id.btnScantoConfigure).performClick();
    dialogEdits().get(0).setText("Warehouse");
    press(DialogInterface.BUTTON_POSITIVE);
    Intent barcodePage = await(() -> nextStarted(about));
    String url = barcodePage.getDataString();
    assertTrue(url, url.startsWith(app().getString(R.string.webserver) + "barcode/scantoconfigure_stw.aspx?configureid="));
    // The configuration id is everything after the first '='. The server's page must contain the
    // barcode text STW::|id|name built from it.
    String id = url.substring(url.indexOf('=') + 1);
    try (InputStream in = new URL(url).openStream()) {
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("STW::|" + id + "|Warehouse"));
    }

    // Clearing the preferences plays a fresh install, so every value checked below can only have
    // come from the import.
    prefs().edit().clear().apply();
    MainActivity main = main();
    // Scanning the barcode text starts the import. The first dialog names the configuration, and
    // once the download finishes the next one starts with Finished.
    ScanFlowTest.scan(main, "STW::|" + id + "|Warehouse");
    assertTrue(dialogMessage().contains("Warehouse"));
    press(DialogInterface.BUTTON_POSITIVE);
    await(() -> dialogMessage().startsWith("Finished"));
    assertEquals("http://warehouse.example/", prefs().getString("home_page", ""));
    assertEquals("WH-", prefs().getString("scan_resultprefix", ""));
    // Checking the second radio button before the upload comes back as scan_suffix 2.
    assertEquals("2", prefs().getString("scan_suffix", ""));
    assertEquals("go('stwbarcode');\nnext();", prefs().getString("javascript", ""));
    assertFalse(prefs().getBoolean("scanner_beep", true));
    // Declining the last dialog still leaves the browser on the imported home page. The import
    // scan adds nothing to the scan count, which stays at 0.
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals("http://warehouse.example/", page(main).getLastLoadedUrl());
    assertEquals(0, com.zenvavan.scantoweb.data.secure.cSubscribe.totalScans(main));
  }

  @Test
  public void unknownConfigurationShowsTheError() throws Exception {
    MainActivity main = main();
    // An id the server does not know leads to an error dialog once the import is confirmed.
    ScanFlowTest.scan(main, "STW::|no-such-id");
    assertTrue(dialogMessage().contains("Import these settings?"));
    press(DialogInterface.BUTTON_POSITIVE);
    await(() -> dialogMessage().startsWith("An error occurred"));
  }

  private static MessageBox redeem(MainActivity main) throws Exception {
    main.findViewById(R.id.scanbrowser_txtAddress).performClick();
    // Typing redeem into the address dialog opens the redemption form instead of loading a page.
    dialogEdits().get(0).setText("redeem");
    press(DialogInterface.BUTTON_POSITIVE);
    return null;
  }

  @Test
  public void redemptionCodeIsRefusedAfterTheRetries() throws Exception {
    MainActivity main = main();
    redeem(main);
    List<EditText> fields = dialogEdits();
    // The form's first field takes the code and the second the email.
    fields.get(0).setText("CODE-123");
    fields.get(1).setText("me@example.org");
    press(DialogInterface.BUTTON_POSITIVE);
    // The refusal arrives as a MessageBox start; the test expects mode 3 and a message that
    // mentions attempts:10.
    Intent box = await(() -> nextStarted(main));
    assertEquals(MessageBox.class.getName(), box.getComponent().getClassName());
    assertEquals(3, box.getIntExtra("MSG_MODE", -1));
    assertTrue(box.getStringExtra("MESSAGE").contains("attempts:10"));
    // After a refusal, the status must not be 3600.
    assertTrue(com.zenvavan.scantoweb.data.secure.cSubscribe.subscribeStatus(main) != 3600);

    Robolectric.buildActivity(LaunchScreen.class).setup(); // prepares the database as at every start
    MessageBox shown = Robolectric.buildActivity(MessageBox.class, box).setup().get();
    ViewGroup container = shown.findViewById(R.id.browserContainer);
    android.webkit.WebView message = (android.webkit.WebView) container.getChildAt(0);
    assertTrue(message.getSettings().getJavaScriptEnabled());
    assertTrue(shadowOf(message).getWebViewClient() instanceof com.zenvavan.scantoweb.zenvavanAlert.alertWebViewClient);
    message.loadUrl("about:blank"); // Robolectric's WebView titles a page by its address
    shadowOf(message).getWebViewClient().onPageFinished(message, "about:blank");
    // onPageFinished makes the alert client write its HTML through loadDataWithBaseURL, and that
    // HTML must contain the one-code-per-device note.
    String html = shadowOf(message).getLastLoadDataWithBaseURL().data;
    assertTrue(html, html.contains("<b>Please note, only one valid code per device is allowed.</b>"));
    assertTrue(html.contains("6.1.12 662"));
  }

  @Test
  public void redemptionWithoutNetworkSaysSo() throws Exception {
    MainActivity main = main();
    ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, the app reports the missing connection without any background work,
    // so the MessageBox intent is read at once, without await.
    shadowOf(cm).setActiveNetworkInfo(null);
    redeem(main);
    Intent box = nextStarted(main);
    assertEquals(6, box.getIntExtra("MSG_MODE", -1));
    assertTrue(box.getStringExtra("MESSAGE").contains("No Internet connection"));
  }
}
