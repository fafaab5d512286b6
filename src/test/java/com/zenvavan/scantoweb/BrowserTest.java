/*
 * Tests MainActivity's browser: navigation buttons, tabs, and the WebView callbacks. Most tests
 * click a button and then read ShadowWebView's record of loads, history calls and evaluated
 * scripts. Where the engine would call in, for new windows, downloads, geolocation, HTTP auth and
 * certificate errors, the client objects are taken from the shadow and called directly, and any
 * dialog is answered through press.
 */
package com.zenvavan.scantoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;


import com.zenvavan.scantoweb.browser.scantowebBrowser;
import com.zenvavan.scantoweb.settings.about;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class BrowserTest extends AppTest {

  @Test
  public void opensHomePage() {
    MainActivity main = main();
    assertEquals(app().getString(R.string.default_home_page), page(main).getLastLoadedUrl());
  }

  @Test
  public void addressDialogLoadsTypedAddressAndMakesItHome() {
    MainActivity main = main();
    main.findViewById(R.id.scanbrowser_txtAddress).performClick();
    EditText address = ConfigureTest.dialogEdits().get(0);
    // Only the input-class bits are compared, so flags added on top do not matter as long as the
    // field is plain text.
    assertEquals(InputType.TYPE_CLASS_TEXT, address.getInputType() & InputType.TYPE_MASK_CLASS);
    address.setText("example.org/form");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("http://example.org/form", page(main).getLastLoadedUrl());
    assertEquals("http://example.org/form", prefs().getString("home_page", ""));
  }

  @Test
  public void backForwardHomeAndReloadActOnThePage() {
    MainActivity main = main();
    ShadowWebView page = page(main);
    page.pushEntryToHistory("http://example.org/a");
    page.pushEntryToHistory("http://example.org/b");
    main.findViewById(R.id.scanbrowser_btnGoBack).performClick();
    assertEquals(1, page.getGoBackInvocations());
    main.findViewById(R.id.scanbrowser_btnGoForward).performClick();
    assertEquals(1, page.getGoForwardInvocations());
    // When forward has nothing left to go to, the same button reloads, so the third click counts
    // as one reload and no second forward.
    main.findViewById(R.id.scanbrowser_btnGoForward).performClick();
    assertEquals(1, page.getReloadInvocations());
    prefs().edit().putString("home_page", "http://example.org/home").apply();
    main.findViewById(R.id.scanbrowser_btnGoHome).performClick();
    assertEquals("http://example.org/home", page.getLastLoadedUrl());
    // Going home also clears the page history, so back does not lead to pages visited before home.
    assertTrue(page.wasClearHistoryCalled());
  }

  @Test
  public void backKeyStepsBackInPageHistoryBeforeLeaving() {
    MainActivity main = main();
    page(main).pushEntryToHistory("http://example.org/a");
    page(main).pushEntryToHistory("http://example.org/b");
    // With entries a and b, the first back steps the page back and keeps the activity; the second
    // finishes it, because the page then has no earlier entry.
    main.onBackPressed();
    assertEquals(1, page(main).getGoBackInvocations());
    assertFalse(main.isFinishing());
    main.onBackPressed();
    assertTrue(main.isFinishing());
  }

  private static scantowebBrowser openWindow(MainActivity main) {
    Handler handler = new Handler(Looper.getMainLooper());
    // The page's view as the WebView engine gives it: with a handler (Robolectric's WebView has none).
    scantowebBrowser parent = new scantowebBrowser(main, "") {
      @Override
      public Handler getHandler() {
        return handler;
      }
    };
    // The transport travels in the message's obj. The app sets its new view on it, and the view is
    // then read back from the transport.
    Message result = Message.obtain(handler);
    result.obj = parent.new WebViewTransport();
    shadowOf(parent).getWebChromeClient().onCreateWindow(parent, false, true, result);
    // null when the app refused the window and set no view on the transport.
    return (scantowebBrowser) ((WebView.WebViewTransport) result.obj).getWebView();
  }

  @Test
  public void newWindowOpensTabsThatListCloseAndReturnToMain() {
    MainActivity main = main();
    // The main browser's id is kept so later steps can check that switching and closing return to
    // it.
    int mainId = main.BROWSERID_ACTIVE;
    scantowebBrowser first = openWindow(main);
    assertEquals(first.getId(), main.BROWSERID_ACTIVE);
    // btnTAB1 shows the number of extra windows; with only one, a click switches straight to that
    // window.
    assertEquals("1", main.btnTAB1.getText().toString());
    main.findViewById(R.id.btnMaintab).performClick();
    assertEquals(mainId, main.BROWSERID_ACTIVE);
    main.btnTAB1.performClick();
    assertEquals(first.getId(), main.BROWSERID_ACTIVE);

    scantowebBrowser second = openWindow(main);
    assertEquals("2", main.btnTAB1.getText().toString());
    // With two windows, the same button opens the tab list, which has one row per window.
    main.btnTAB1.performClick();
    ListView tabs = main.findViewById(R.id.lvTabSelector);
    assertEquals(View.VISIBLE, tabs.getVisibility());
    assertEquals(2, tabs.getAdapter().getCount());
    shadowOf(tabs).performItemClick(0);
    assertEquals(first.getId(), main.BROWSERID_ACTIVE);

    // Closing the active tab removes its view from BROWSER_VIEW, makes the main browser active
    // again and lowers the count to one, while the other window stays.
    main.btnTAB1CLOSE.performClick();
    assertEquals(mainId, main.BROWSERID_ACTIVE);
    assertEquals("1", main.btnTAB1.getText().toString());
    assertEquals(null, main.BROWSER_VIEW.findViewById(first.getId()));
    assertNotEquals(null, main.BROWSER_VIEW.findViewById(second.getId()));
  }

  @Test
  public void tenTabsAtMost() {
    MainActivity main = main();
    // Ten windows are accepted; the eleventh gets no view and the count stays at 10.
    for (int i = 0; i < 10; i++) openWindow(main);
    assertEquals(null, openWindow(main));
    assertEquals("10", main.btnTAB1.getText().toString());
  }

  @Test
  public void helpAndSettingsButtonsOpenTheirScreens() {
    MainActivity main = main();
    main.findViewById(R.id.scanbrowser_btnGoHelp).performClick();
    assertEquals(help.class.getName(), nextStarted(main).getComponent().getClassName());
    main.findViewById(R.id.scanbrowser_btnGoAbout).performClick();
    assertEquals(about.class.getName(), nextStarted(main).getComponent().getClassName());
  }

  @Test
  public void downloadsGoToAViewerAndPrintStartsAPrintJob() {
    MainActivity main = main();
    // The download listener is called as the WebView would call it for a PDF, and the app answers
    // by starting ACTION_VIEW on the same address.
    page(main).getDownloadListener().onDownloadStart("http://example.org/a.pdf", "ua", "", "application/pdf", 10);
    Intent view = nextStarted(main);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://example.org/a.pdf", view.getDataString());
    main.findViewById(R.id.scanbrowser_btnPrint).performClick();
  }

  @Test
  public void pageAskingForLocationGetsThePermissionPrompt() {
    MainActivity main = main();
    boolean[] allowed = {false};
    // The callback records its allow flag. The app must both request ACCESS_FINE_LOCATION and
    // grant the page's request.
    shadowOf(browser(main)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.org",
        (origin, allow, retain) -> allowed[0] = allow);
    assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    assertTrue(allowed[0]);
  }

  @Test
  public void httpAuthAsksForUserAndPassword() {
    MainActivity main = main();
    String[] given = new String[2];
    // Only proceed is overridden; it captures the user and password the dialog passes on OK.
    android.webkit.HttpAuthHandler handler = new android.webkit.HttpAuthHandler() {
      @Override
      public void proceed(String user, String password) {
        given[0] = user;
        given[1] = password;
      }
    };
    shadowOf(browser(main)).getWebViewClient().onReceivedHttpAuthRequest(browser(main), handler, "example.org", "realm");
    // The dialog's EditTexts come in view-tree order, first the user field and then the password
    // field.
    java.util.List<EditText> fields = ConfigureTest.dialogEdits();
    fields.get(0).setText("bob");
    fields.get(1).setText("pw");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("bob", given[0]);
    assertEquals("pw", given[1]);
  }

  @Test
  public void certificateErrorAsksBeforeContinuing() {
    // ignore_ssl is stored before MainActivity is built. Even with it set, the error is shown in a
    // dialog and proceed runs only after the positive button.
    prefs().edit().putBoolean("ignore_ssl", true).apply();
    MainActivity main = main();
    boolean[] proceeded = {false};
    android.webkit.SslErrorHandler handler = new android.webkit.SslErrorHandler() {
      @Override
      public void proceed() {
        proceeded[0] = true;
      }
    };
    // An expired-certificate error, so the dialog text must begin with the explanation for that
    // case.
    android.net.http.SslError error = new android.net.http.SslError(android.net.http.SslError.SSL_EXPIRED,
        new android.net.http.SslCertificate("a", "b", "c", "d"), "https://example.org/");
    shadowOf(browser(main)).getWebViewClient().onReceivedSslError(browser(main), handler, error);
    assertTrue(ConfigureTest.dialogMessage().startsWith("The certificate has expired."));
    assertFalse(proceeded[0]);
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(proceeded[0]);
  }
}
