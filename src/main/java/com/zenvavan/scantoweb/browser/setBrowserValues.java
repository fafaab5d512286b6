/*
 * Writes a scanned barcode into the active browser's page by filling an asset script template,
 * running it, and passing the result to afterBarcodeScan. With a field id it uses the
 * dom_setvalue_stwid script. Without one it uses a script that targets the first text input or
 * textarea, and a null result from that script falls back to the clipboard and a dialog. In
 * afterUpdate, the string the script returns decides which field id is stored in the browser's
 * FIELD_INPUT_DOMID and which engage overload runs.
 */
package com.zenvavan.scantoweb.browser;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.MainActivity;
import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.data.fileManager;

/**
 * Bound to one activity and one browser at construction, and every script runs in that browser.
 */
public class setBrowserValues {
    MainActivity mContext;
    scantowebBrowser ACTIVE_BROWSER;
    static boolean bDisplayLog;
    final static String logtag = "STW-setBrowserValues";

    public setBrowserValues(MainActivity context, scantowebBrowser activebrowser) {
        mContext = context;
        ACTIVE_BROWSER = activebrowser;
        bDisplayLog = context.getResources().getBoolean(R.bool.displaylog);
    }


    /*
        Sets the scanned value into the web page.
        If stwid is set, that field is set; otherwise the first text input or textarea is set.
     */
    public void updateWebInputDOM(final String stwfieldID, String strApplyValue) {
        try {

            // Two forms of the value are made. strValue only turns line separators into "\n" and
            // is used for the clipboard, the dialog and afterScan. strScriptValue escapes
            // backslashes first, so the backslashes added later for quotes are not doubled. For
            // example, a'b becomes a\'b.
            final String strValue = strApplyValue.replace(System.getProperty("line.separator"), "\\n");
            // escape backslashes and quotes so the value stays inside the script's string literal
            String strScriptValue = strApplyValue.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                    .replace(System.getProperty("line.separator"), "\\n").replace("\r", "\\r");

            if (TextUtils.isEmpty(stwfieldID)) {
                if (bDisplayLog)
                    Log.i(logtag, "---- updateWebInputDOM undefined SET FIRST input or textarea = " + strValue);

                String script = fileManager.readAssetsContent(mContext, "dom_setvalue_noid.js");

                script = script.replace("[VALUE]", strScriptValue);

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                boolean bTextareaAppend = sharedPrefs.getBoolean("textarea_append", true);
                // The textarea_append preference defaults to true, giving "1" in the script.
                script = script.replace("[TEXTAREAAPPEND]", !bTextareaAppend ? "0" : "1");
                if (bDisplayLog) Log.i(logtag, "---- updateWebInputDOM NO FIELD NAME\r\n" + script);


                ACTIVE_BROWSER.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String sResult) {
                        if (bDisplayLog) Log.i(logtag, "---- evaluateJavascript updateWebInputDOM NO ID RESULT = " + sResult);
                        // An empty or null result from the no-id script means no field was set, so
                        // the raw value is copied to the clipboard and the user decides whether to
                        // go on.
                        if (TextUtils.isEmpty(sResult) || sResult.startsWith("null")) {

                            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                ClipData mClip = ClipData.newPlainText("Barcode Scan", strValue);
                                clipboard.setPrimaryClip(mClip);

                                // The dialog is shown through runOnUiThread, because the preceding
                                // code runs inside the script callback.
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bDisplayLog)  Log.i(logtag, "---- updateWebInputDOM ");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle("Scan to Web");
                                        builder.setMessage("No field to set the barcode result was found on this web page.\n\n" +
                                                "The barcode \n" +
                                                strValue + "\nwas copied to the clipboard to paste manually.");

                                        builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // CONTINUE passes an empty result, which afterUpdate
                                                // treats as "no field", clearing FIELD_INPUT_DOMID.
                                                afterUpdate("", strValue);
                                            }
                                        });
                                        // STOP ends the flow, and afterUpdate is not called.
                                        builder.setNegativeButton("STOP", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                        builder.setCancelable(false);
                                        builder.show();
                                    }
                                });
                            }
                        } else afterUpdate(sResult, strValue);
                    }
                });
            } else {
                if (bDisplayLog)  Log.i(logtag, "---- updateWebInputDOM SET " + stwfieldID + " = " + strValue);

                String script = fileManager.readAssetsContent(mContext, "dom_setvalue_stwid.js");

                script = script.replace("[VALUE]", strScriptValue);
                // The field id is inserted into the script as given, without the escaping applied
                // to the value.
                script = script.replace("[STWID]", stwfieldID);

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // append to textarea or replace its content
                boolean bTextareaAppend = sharedPrefs.getBoolean("textarea_append", true);
                script = script.replace("[TEXTAREAAPPEND]", !bTextareaAppend ? "0" : "1");

                if (bDisplayLog) Log.i(logtag, "---- updateWebInputDOM SET " + stwfieldID + "\r\n" + script);
                ACTIVE_BROWSER.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String sResult) {
                        if (bDisplayLog)  Log.i(logtag, "---- evaluateJavascript updateWebInputDOM SET " + stwfieldID + " RESULT = " + sResult);
                        // For the stwid script, afterUpdate runs whatever the result is, so a null
                        // result also reaches the no-field path.
                        afterUpdate(sResult, strValue);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception, such as a null value, ends the update silently apart from an optional
            // log line.
            if (bDisplayLog) Log.e(logtag, "---- updateWebInput ERROR: " + e.getMessage());
        }
    }

    /**
     * Chooses the afterBarcodeScan path from the script result and keeps the browser's
     * FIELD_INPUT_DOMID in step with it.
     */
    private void afterUpdate(String sResult, String BarcodeValue) {
        if (bDisplayLog) Log.i(logtag, "---- afterUpdate " + BarcodeValue + " RESULT = '" + sResult + "'");
        afterBarcodeScan afterScan = new afterBarcodeScan(mContext, ACTIVE_BROWSER);
        if (TextUtils.isEmpty(sResult) || sResult.startsWith("null"))  {
            ACTIVE_BROWSER.FIELD_INPUT_DOMID = "";
            afterScan.engage(BarcodeValue);
        } else {
            // skip the fixed-length prefix of the script result, the first '|' part is the field id
            String[] sFData = sResult.substring(11).split("\\|");
            // The first part after the prefix becomes the browser's current field id and is passed
            // to engage with the barcode value.
            ACTIVE_BROWSER.FIELD_INPUT_DOMID = sFData[0];
            afterScan.engage(sFData[0], BarcodeValue);
        }
    }
}
