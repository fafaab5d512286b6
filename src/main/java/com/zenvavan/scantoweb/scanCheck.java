/*
 * Decides whether a scan may start, using the stored subscription status and the scan count kept
 * by cSubscribe, and shows a message when a threshold is hit. Callers build it with the
 * MainActivity and a flag that chooses the embedded full-screen dialog or a plain AlertDialog,
 * then call stwScanCheck. A false result means a message is showing and the caller should not
 * start the scan itself.
 */
package com.zenvavan.scantoweb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.zenvavan.scantoweb.billing.scantowebSubscribe;
import com.zenvavan.scantoweb.browser.scantowebBrowser;
import com.zenvavan.scantoweb.data.secure.cSubscribe;

public class scanCheck {

  final static String logtag = "STW-scanCheck";
  static boolean bDisplayLog = false;

  /**
   * Scan-count thresholds: an exact match on the first two shows a reminder, and any count at or
   * above the maximum blocks scanning.
   */
  public final static int SUBSCRIBE_FIRSTWARN = 25;
  public final static int SUBSCRIBE_SECONDWARN = 40;
  public final static int SUBSCRIBE_MAXIMUM = 50;

  boolean bEmbedded = false;
  MainActivity mContext;

  /**
   * The no-argument form leaves mContext null, so stwScanCheck needs the two-argument constructor.
   */
  public scanCheck() {}
  public scanCheck(MainActivity mainActivity, boolean bEmbeddedScan) {
    mContext = mainActivity;
    bDisplayLog = mContext.getResources().getBoolean(R.bool.displaylog);
    bEmbedded = bEmbeddedScan;
  }

  public boolean stwScanCheck() {
    boolean bShowScan = true;
    String sMessage = "";

    double prevsubscribe = cSubscribe.subscribeStatus(mContext);
    if (bDisplayLog) Log.i(logtag,"---- ScanCheck prev/subscribe: "+prevsubscribe);

    // Statuses 99 and 3600 skip every check and return true; any other value, for example 0, goes
    // on to the scan-count test.
    if (((int)prevsubscribe != 99) && ((int)prevsubscribe != 3600) ) {
      int totalscans = cSubscribe.totalScans(mContext);
      if (bDisplayLog) Log.i(logtag,"---- ScanCheck Total Scans: "+totalscans);

      // Only counts of exactly 25 or 40 pick a message, so 26 or 39 scans show nothing and the
      // scan proceeds.
      switch (totalscans) {
        case SUBSCRIBE_FIRSTWARN: {
          sMessage = "<b>Thanks for downloading Scan to Web.</b>" +
              "<br />We’re glad you found it useful!<br /><br />" +
              "FYI: Time’s almost up on your free trial period.";
          break;
        }
        case SUBSCRIBE_SECONDWARN: {
          sMessage = "<b>Thanks for downloading Scan to Web.</b>" +
              "<br />We’re glad you found it useful!<br /><br />" +
              "Join the thousands of smart app users today!";
          break;
        }
      } // switch

      // Runs after the switch, so a count of 50 or more replaces any earlier message and removes
      // the option to scan.
      if (totalscans >= SUBSCRIBE_MAXIMUM) {
        sMessage = "<b>The trial period is over as you have reached "+SUBSCRIBE_MAXIMUM+" scans.</b>" +
            "<br />To continue using Scan to Web please subscribe now."+
            "<br />More information in our subscriptions";
        bShowScan = false;
      } // scanlimit check

      if (sMessage.length() > 0) {

        if (bEmbedded) {
          EmbeddedScannerMarketing cm = new EmbeddedScannerMarketing(mContext);
          cm.bHideScan = !bShowScan;
          cm.sMessage = sMessage;
          cm.show();
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
          builder.setTitle("Scan to Web");
          builder.setMessage(Html.fromHtml(sMessage));

          if (bShowScan) {
            // Skip looks up the active browser tab's input field id and starts the scanner for it,
            // so the scan still goes ahead after the warning.
            builder.setPositiveButton("Skip for now", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                String idInputfield = ((scantowebBrowser) mContext.BROWSER_VIEW.findViewById(mContext.BROWSERID_ACTIVE)).FIELD_INPUT_DOMID;
                mContext.startScanner(idInputfield);
              }
            });
          }

          builder.setNeutralButton("Subscribe", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent si = new Intent(mContext, scantowebSubscribe.class);
              mContext.startActivity(si);
            }
          });
          builder.show();
        } // bEmbedded

        return false; // scanCheck result
      }
    } // not TRIAL OR PAID          99 or 3600 are the values
    return true; // scanCheck result
  }

} // scanCheck
