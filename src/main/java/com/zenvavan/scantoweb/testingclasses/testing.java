/*
 * Simulates barcode scans for development by feeding sample values into the visible browser page
 * without a scanner. Sample values are either a fixed multi-line text run through
 * BarcodeProcessing.formatScannerresult or a timestamped "TEST" string. Each public method builds
 * a new setBrowserValues or afterBarcodeScan helper around the given activity and browser and
 * makes one call. No state is shared between calls except the log tag.
 */
package com.zenvavan.scantoweb.testingclasses;

import android.util.Log;

import com.zenvavan.scantoweb.MainActivity;
import com.zenvavan.scantoweb.barcodescanner.BarcodeProcessing;
import com.zenvavan.scantoweb.browser.afterBarcodeScan;
import com.zenvavan.scantoweb.browser.scantowebBrowser;
import com.zenvavan.scantoweb.browser.setBrowserValues;

import java.text.SimpleDateFormat;
import java.util.Date;

public class testing {

    /**
     * Tag for the Log.i lines written before a field is updated.
     */
    static final String  logtag   = "STW-testing";

    /* -------------------------------------------------------------------------------------------
     *
     *      TESTING Class can be used for simulating input of a scanned barcode
     *      for developing scantoweb App.
     *
     * ---------------------------------------------------------------------------------------- */
    private String sampleBarcode(MainActivity mContext) {
        String ScanResultValue;
        // The CRLF-separated lines, the blank line and the trailing URL give the formatting step
        // realistic multi-line input instead of a single token.
        ScanResultValue = "Auction # 506 Consignor # 2023*22\r\nReference # 56912\r\n\r\nhttps://sample-host.example/images/reference/QR/22/56912.htm\r\n";
        ScanResultValue = BarcodeProcessing.formatScannerresult(mContext,ScanResultValue);
        return ScanResultValue;
    }

    private String sampleBarcode() {
        String ScanResultValue;
        // The value is "TEST" followed by 8 date digits, an underscore and 6 time digits (19
        // characters), so repeated taps give distinct values unless two fall in the same second.
        ScanResultValue = "TEST" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return ScanResultValue;
    }

    public void sampleJavaScriptAfterScan(MainActivity mContext, scantowebBrowser visibleBrowser) {
        String Scan_String;
        /* --------------------------------------------------------------
         * Populate a scan value to input
         * ------------------------------------------------------------ */
        Scan_String = sampleBarcode();

        // Passes the raw value to afterBarcodeScan's JavaScript path rather than writing the input
        // element directly.
        new afterBarcodeScan(mContext,visibleBrowser).useJavaScript(Scan_String);

    }

    public void sampleScan(MainActivity mContext, scantowebBrowser visibleBrowser) {
        String Scan_String;
        String SET_FIELD;

        Scan_String =sampleBarcode(mContext);
        // The target element id is read from the browser at call time, so it follows whatever the
        // browser currently has configured.
        SET_FIELD      = visibleBrowser.FIELD_INPUT_DOMID;
        Log.i(logtag, "---- THIS FIELD:" + SET_FIELD + " THIS VALUE:" + Scan_String);
        new setBrowserValues(mContext,visibleBrowser).updateWebInputDOM(SET_FIELD,Scan_String);

    }

    public void sampleScanSTART(MainActivity mContext, scantowebBrowser visibleBrowser) {
        String Scan_String;
        String SET_FIELD;

        // Builds the same timestamped value as sampleBarcode() inline instead of calling it.
        Scan_String = "TEST" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        SET_FIELD      = visibleBrowser.FIELD_INPUT_DOMID;
        Log.i(logtag, "---- THIS FIELD:" + SET_FIELD + " THIS VALUE:" + Scan_String);
        new setBrowserValues(mContext,visibleBrowser).updateWebInputDOM(SET_FIELD,Scan_String);

    }
    public void sampleScanEND(MainActivity mContext, scantowebBrowser visibleBrowser) {
        String Scan_String;
        String SET_FIELD;

        Scan_String = "TEST" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        SET_FIELD      = visibleBrowser.FIELD_INPUT_DOMID;
        Log.i(logtag, "---- THIS FIELD:" + SET_FIELD + " THIS VALUE:" + Scan_String);
        new setBrowserValues(mContext,visibleBrowser).updateWebInputDOM(SET_FIELD,Scan_String);

    }

    public void sampleSubmitForm(MainActivity mContext, scantowebBrowser visibleBrowser) {
        // Submits the current page's form without setting any scan value first.
        new afterBarcodeScan(mContext,visibleBrowser).formSubmit();
    }

    public void sampleNextField(MainActivity mContext, scantowebBrowser visibleBrowser) {

        String SET_FIELD;
        SET_FIELD      = visibleBrowser.FIELD_INPUT_DOMID;

        // Uses the configured input element as the starting point for moving to the next field.
        new afterBarcodeScan(mContext,visibleBrowser).tabtonextfield(SET_FIELD);

    }
    public void sampleAppendURL(MainActivity mContext, scantowebBrowser visibleBrowser) {

        String Scan_String;
        // A timestamped value is used here, so the URL suffix changes on each call.
        Scan_String =sampleBarcode();
        new afterBarcodeScan(mContext,visibleBrowser).appendURL(Scan_String);
    }

}
