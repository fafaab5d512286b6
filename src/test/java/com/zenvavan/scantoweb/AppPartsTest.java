/*
 * Tests app parts outside the scan flow: the help page, the page file input and its chooser,
 * subscription checks fed through the billing LiveData, the subscribe screen, the rating prompt
 * and saved logins. Steps that cross activities follow one pattern. A click records an intent on a
 * shadow, the test either builds the recorded activity or passes a result back with receiveResult,
 * and then it checks the app's callback, a load or a stored preference.
 */
package com.zenvavan.scantoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.zenvavan.scantoweb.billing.AppRater;
import com.zenvavan.scantoweb.billing.BillingClientLifecycle;
import com.zenvavan.scantoweb.billing.scantowebSubscribe;
import com.zenvavan.scantoweb.browser.scantowebBrowser;
import com.zenvavan.scantoweb.browserfiles.zenvavanFileChooser;
import com.zenvavan.scantoweb.data.secure.cSubscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AppPartsTest extends AppTest {

  @Test
  public void helpButtonOpensTheHelpPage() {
    MainActivity main = main();
    main.findViewById(R.id.scanbrowser_btnGoHelp).performClick();
    // The help intent is only recorded, so building the help activity with that intent runs its
    // onCreate, which must leave the bundled asset page as wvHelp's last load.
    help help = Robolectric.buildActivity(help.class, nextStarted(main)).setup().get();
    assertEquals("file:///android_asset/stw_help.html", shadowOf((WebView) help.findViewById(R.id.wvHelp)).getLastLoadedUrl());
  }

  /** A page's file input as the WebView reports it; the picked files land in picked. */
  private static Intent fileInput(MainActivity main, List<Uri[]> picked) {
    scantowebBrowser page = browser(main);
    // Every answer the app gives the page is appended to the list, so its size counts the answers
    // and a null entry marks a cancelled choice.
    ValueCallback<Uri[]> callback = picked::add;
    // The chrome client is called directly, in the WebView's place, with null fileChooserParams;
    // the app opens its chooser without them.
    shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, null);
    // The app starts its own chooser for a result instead of the system picker. The request intent
    // is returned so the chooser's answer can later be matched to it.
    Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(zenvavanFileChooser.class.getName(), chooser.getComponent().getClassName());
    return chooser;
  }

  private static void answerChooser(MainActivity main, Intent request, zenvavanFileChooser chooser) {
    // Passes the chooser's final result code and data back to MainActivity as though the chooser
    // had closed, so main's result handling receives them with the original request.
    shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
  }

  @Test
  public void fileInputPicksAFileThroughTheSystemPicker() {
    MainActivity main = main();
    List<Uri[]> picked = new ArrayList<>();
    Intent request = fileInput(main, picked);
    zenvavanFileChooser chooser = Robolectric.buildActivity(zenvavanFileChooser.class, request).setup().get();
    chooser.findViewById(R.id.btnChooseFile).performClick();
    answerChooser(main, request, chooser);
    // Once the chooser answers with the file choice, MainActivity itself starts
    // ACTION_OPEN_DOCUMENT for a result, so the picker intent is read from main's shadow, not from
    // the chooser's.
    Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    Uri file = Uri.parse("content://docs/report.pdf");
    // The picked document arrives as the result intent's data and must reach the page as the
    // single element of the first answer.
    shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    assertEquals(file, picked.get(0)[0]);
  }

  @Test
  public void fileInputTakesAPhotoIntoANewImageFile() {
    MainActivity main = main();
    List<Uri[]> picked = new ArrayList<>();
    Intent request = fileInput(main, picked);
    zenvavanFileChooser chooser = Robolectric.buildActivity(zenvavanFileChooser.class, request).setup().get();
    chooser.findViewById(R.id.btnChoosePhoto).performClick();
    // The chooser, not main, starts the image capture, so its intent is read from the chooser's
    // shadow.
    Intent camera = shadowOf(chooser).getNextStartedActivityForResult().intent;
    assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The capture result carries an empty intent. The URI handed to the page must therefore be one
    // the chooser created before starting the camera, and its last segment starts with img_.
    shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, new Intent());
    answerChooser(main, request, chooser);
    assertTrue(picked.get(0)[0].toString(), picked.get(0)[0].getLastPathSegment().startsWith("img_"));
  }

  @Test
  public void backingOutOfTheChooserAnswersNull() {
    MainActivity main = main();
    List<Uri[]> picked = new ArrayList<>();
    Intent request = fileInput(main, picked);
    zenvavanFileChooser chooser = Robolectric.buildActivity(zenvavanFileChooser.class, request).setup().get();
    // Backing out must still produce exactly one answer, a null array, so the page's file input is
    // not left waiting.
    chooser.onBackPressed();
    answerChooser(main, request, chooser);
    assertEquals(1, picked.size());
    assertNull(picked.get(0));
  }

  private static Purchase purchase() throws Exception {
    // Built from JSON in the billing library's own format; purchaseState 1 marks the purchase as
    // purchased.
    return new Purchase("{\"productId\":\"stw_monthly\",\"purchaseToken\":\"t\",\"purchaseState\":1}", "sig");
  }

  @Test
  public void every500thScanChecksSubscriptionsAndStaysUnpaid() {
    MainActivity main = main();
    cSubscribe.setSubscribeStatus(3600, main);
    // With 499 scans already recorded, the scan below is the 500th, and that scan starts the
    // subscription check.
    ScanFlowTest.setScans(499);
    ScanFlowTest.scan(main, "X");
    BillingClientLifecycle billing = ((ScanToWebApp) main.getApplication()).getBillingClientLifecycle();
    // The check is visible as an observer on purchaseUpdateEvent. Since nothing is posted to it,
    // the value stays null and the status of 3600 is left unchanged.
    assertTrue(billing.purchaseUpdateEvent.hasObservers());
    idle(100);
    assertNull(billing.purchaseUpdateEvent.getValue());
    assertEquals(3600.0, cSubscribe.subscribeStatus(main), 0);
  }

  @Test
  public void registeredPurchasesMarkSubscribedAndAnEmptyListUnmarks() throws Exception {
    MainActivity main = main();
    cSubscribe.setSubscribeStatus(0, main);
    // Registers the app's observer on purchaseUpdateEvent; the status is read right after each
    // setValue, so the observer must act on a value as soon as it is set.
    main.confirmSubscriptions();
    BillingClientLifecycle billing = ((ScanToWebApp) main.getApplication()).getBillingClientLifecycle();
    billing.purchaseUpdateEvent.setValue(Collections.singletonList(purchase()));
    // A single purchase sets status 99, and an empty list afterwards clears it back to 0.
    assertEquals(99.0, cSubscribe.subscribeStatus(main), 0);
    billing.purchaseUpdateEvent.setValue(Collections.emptyList());
    assertEquals(0.0, cSubscribe.subscribeStatus(main), 0);
    cSubscribe.setSubscribeStatus(3600, main);
    // An empty list does not clear status 3600, although it cleared 99.
    billing.purchaseUpdateEvent.setValue(Collections.emptyList());
    assertEquals(3600.0, cSubscribe.subscribeStatus(main), 0);
  }

  @Test
  public void subscribeScreenShowsStatusAndManageOpensPlaySubscriptions() {
    // Each row pairs a stored status with the title the screen shows for it; the thank-you image
    // is hidden only for status 0, and only that case also tests the manage button.
    String[][] cases = {{"0", "Purchase Scan to Web"}, {"99", "SUBSCRIPTION VALID"}, {"3600", "REDEMPTION CODE APPLIED"}};
    for (String[] c : cases) {
      cSubscribe.setSubscribeStatus(Double.parseDouble(c[0]), app());
      // A new screen is built for each case so that its onCreate reads the status just stored.
      scantowebSubscribe screen = Robolectric.buildActivity(scantowebSubscribe.class).setup().get();
      assertEquals(c[1], ((TextView) screen.findViewById(R.id.txtSubscribeTitle)).getText().toString());
      assertEquals(c[0].equals("0") ? View.GONE : View.VISIBLE, screen.findViewById(R.id.imgThankYou).getVisibility());
      if (c[0].equals("0")) {
        screen.findViewById(R.id.btnManageSubscriptions).performClick();
        // The manage click's intent is read from the application's shadow, so the app starts it
        // through the application context.
        Intent play = shadowOf((android.app.Application) app()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.zenvavan.scantoweb", play.getDataString());
      }
    }
  }

  @Test
  public void ratingPromptComesAtItsCountAndNeverAfterNever() {
    MainActivity main = main();
    // Nineteen launches show no dialog; the twentieth shows the rating prompt.
    for (int i = 1; i < 20; i++) AppRater.app_launched(main);
    assertEquals(0, ShadowDialog.getShownDialogs().size());
    AppRater.app_launched(main);
    assertTrue(dialog().isShowing());
    press(DialogInterface.BUTTON_NEGATIVE);
    // After the negative button, thirty more launches show nothing, so the shown-dialog count
    // stays at one.
    for (int i = 0; i < 30; i++) AppRater.app_launched(main);
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void savedLoginIsFilledOnTheNextVisit() {
    // LaunchScreen's start-up work runs first, as on a real start, before MainActivity is created.
    Robolectric.buildActivity(LaunchScreen.class).setup();
    MainActivity main = main();
    scantowebBrowser page = browser(main);
    page.loadUrl("https://portal.customerportal.example/login/index");
    // The page's JavaScript bridge, registered as scantowebdom, is taken from the shadow and
    // called the way page script would call it.
    scantowebBrowser.scantowebdom dom = (scantowebBrowser.scantowebdom) shadowOf(page).getJavascriptInterface("scantowebdom");
    // A page without the login fields answers null: nothing to save.
    dom.scantowebclick("elementid:login_button|BUTTON|submit");
    // The idles let the click's follow-up scripts be evaluated. Each answer replies to the
    // callback of the script evaluated last, so the order of the answers matters.
    idle(10);
    answer(main, "null");
    answer(main, "null");
    answer(main, "null");
    idle(10);
    // When every answer is null, no save prompt appears.
    assertEquals(0, ShadowDialog.getShownDialogs().size());

    dom.scantowebclick("elementid:login_button|BUTTON|submit");
    idle(10);
    // Answers are JSON-encoded as WebView returns them; the escaped quote must be decoded, with
    // the quote kept, before the password is stored.
    answer(main, "\"alice\"");
    answer(main, "\"s3\\\"cret\"");
    answer(main, "\"s3\\\"cret\"");
    idle(10);
    // Pressing the save prompt's positive button writes both values to the default shared
    // preferences.
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("alice", prefs().getString("scantoweb_username", ""));
    assertEquals("s3\"cret", prefs().getString("scantoweb_password", ""));

    MainActivity next = main();
    scantowebBrowser nextPage = browser(next);
    nextPage.loadUrl("https://portal.customerportal.example/login/index");
    // A new MainActivity on the same login address fills the form when the page finishes. The
    // stored password appears in the script re-escaped as a JSON string literal.
    shadowOf(nextPage).getWebViewClient().onPageFinished(nextPage, nextPage.getUrl());
    assertTrue(shadowOf(nextPage).getLastEvaluatedJavascript().contains("\"s3\\\"cret\""));
  }
}
