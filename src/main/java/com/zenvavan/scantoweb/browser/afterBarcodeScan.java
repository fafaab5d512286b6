/*
 * Runs the action chosen in the "scan_suffix" setting once a barcode has been read, against the
 * active browser tab. The action can load a URL built from a stored prefix plus the encoded
 * barcode, run a bundled form-submit script, run user JavaScript with the barcode inserted, or run
 * a script that finds the next input field. Script results arrive later in ValueCallbacks, where
 * further settings decide whether to submit, move to the next field or restart the scanner through
 * MainActivity. FIELD_INPUT_DOMID on the browser is the shared state: cleared before a submit or
 * custom script, and set to the next field's id after a tab.
 */
package com.zenvavan.scantoweb.browser;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.MainActivity;
import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.data.fileManager;

import java.util.Locale;

public class afterBarcodeScan
{

    static final String logtag = "STW-setBrowserValues";
    /**
     * Static, so every instance shares it; each constructor call overwrites it from the displaylog
     * resource.
     */
    static boolean bDisplayLog;

    MainActivity mContext;
    scantowebBrowser ACTIVE_BROWSER;


    public afterBarcodeScan(MainActivity context, scantowebBrowser activebrowser)
    {
        this.mContext = context;
        this.ACTIVE_BROWSER = activebrowser;
        bDisplayLog = context.getResources().getBoolean(R.bool.displaylog);
    }


    public void engage(String BARCODEVALUE)
    {
        // Without a current field id, the tab action substitutes an empty string for the [STWID]
        // placeholder.
        engage("", BARCODEVALUE);
    }


    public void engage(String currentSTWID, String BARCODEVALUE)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The setting is stored as a string; a non-numeric value makes parseInt throw. Numbers
        // with no case below, such as 4 or 5, fall through and do nothing.
        int POSTSCAN_ACTION = Integer.parseInt(settings.getString("scan_suffix", "0"));

        switch (POSTSCAN_ACTION)
        {

            case 0: //None
                break;

            case 6: //Append to URL
                appendURL(BARCODEVALUE);
                break;

            case 1: //Enter key
                // Clears the browser's recorded field id before submitting; in this class only the
                // tab path sets it again.
                ACTIVE_BROWSER.FIELD_INPUT_DOMID = "";
                formSubmit();
                break;

            case 2: //Custom JavaScript

                ACTIVE_BROWSER.FIELD_INPUT_DOMID = "";
                useJavaScript(BARCODEVALUE);
                break;

            case 3: //TAB key

                tabtonextfield(currentSTWID);
                break;

        }

    }



    public void tabtonextfield(final String currentSTWID)
    {

        if(bDisplayLog) { Log.i(logtag, "---- formSubmit();"); }

        String jsScript = fileManager.readAssetsContent(mContext, "dom_findnextfield.js");
        jsScript = jsScript.replace("[STWID]", currentSTWID);

        ACTIVE_BROWSER.evaluateJavascript(jsScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String sResult) {

                if(bDisplayLog) { Log.i(logtag, "---- tabtonextfield() " + sResult); }

                // evaluateJavascript hands back the script's value JSON-encoded, so a string
                // result starts with a double quote. The 11 characters of "\"elementid:" are cut
                // off, so "\"elementid:f2|x\"" leaves "f2|x\"" and the first piece is "f2".
                if(sResult.startsWith("\"elementid:"))
                {
                    String STWID = sResult.substring(11);
                    String[] idArray = STWID.split("\\|");

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

                    // A first piece starting with "null" means the script found no following
                    // field. The form is then submitted only when "repeat_scan_tabsubmit" is 1.
                    if(idArray[0].startsWith("null"))
                    {

                        int REPEAT_SCAN_MODE = Integer.parseInt(settings.getString("repeat_scan_tabsubmit", "0"));

                        if(REPEAT_SCAN_MODE == 1)
                        {
                            formSubmit();
                        }
                    }
                    else
                    {
                        // The next field becomes the scan target. When "repeat_scan_tab" is 1, the
                        // scanner reopens for that field id.
                        ACTIVE_BROWSER.FIELD_INPUT_DOMID = idArray[0];

                        int REPEAT_SCAN_MODE = Integer.parseInt(settings.getString("repeat_scan_tab", "0"));

                        if(REPEAT_SCAN_MODE == 1)
                        {
                            mContext.startScanner(idArray[0]);
                        }

                    }

                }

            }
        });

    }



    public void formSubmit()
    {

        if(bDisplayLog) { Log.i(logtag, "---- formSubmit();"); }

        String jsScript = fileManager.readAssetsContent(mContext, "dom_formsubmit.js");
        ACTIVE_BROWSER.evaluateJavascript(jsScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String sResult) {

                if(bDisplayLog) { Log.i(logtag, "---- formSubmit() " + sResult); }



                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Runs once the submit script has finished. A value of 1 reopens the scanner with
                // no target field.
                int REPEAT_SCAN_MODE = Integer.parseInt(settings.getString("repeat_scan_submit", "0"));

                if(REPEAT_SCAN_MODE == 1) { mContext.startScanner(""); }

            }
        });

    }










    public void appendURL(String BarcodeValue)
    {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        String append_url = settings.getString("append_url", "");
        // Uri.encode escapes every character except letters, digits, the unreserved marks and the
        // characters in its second argument. With prefix "p=", the barcode "A B" loads "p=A%20B".
        BarcodeValue = Uri.encode(BarcodeValue, "utf-8");
        String urlValue = append_url + BarcodeValue;
        ACTIVE_BROWSER.loadUrl(urlValue);

    }



    private static String escapeJavaScriptString(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '`': sb.append("\\`"); break;
                case '$': sb.append("\\$"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029)
                    {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    }
                    else
                    {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }



    private void browserGoHome()
    {
        mContext.goHome();
    }



    private void browserGoHomeScan()
    {
        mContext.goHome();

        Runnable runnableStartScanner = new Runnable()
        {
            public void run() {
                mContext.startScanner("");
            }
        };
        // Waits 1000 ms after going home before opening the scanner. new Handler() binds to the
        // calling thread's looper.
        new Handler().postDelayed(runnableStartScanner, 1000);

    }



    public void useJavaScript(String BarcodeValue)
    {

        if(bDisplayLog) { Log.i(logtag, "****** Attempting JavaScript after scan"); }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The default script comes from the javascript_default string resource when no
        // "javascript" setting is stored.
        String jsScript = settings.getString("javascript", mContext.getResources().getString(R.string.javascript_default));

        // Each literal "stwbarcode" in the script is replaced with the escaped barcode.
        final String finalPostSubmitJavascript = jsScript.replace("stwbarcode", escapeJavaScriptString(BarcodeValue));

        if(bDisplayLog){ Log.i(logtag, "JAVASCRIPT TO CALL: " + finalPostSubmitJavascript); }

        ACTIVE_BROWSER.evaluateJavascript(finalPostSubmitJavascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String sResult) {

                // The markers are searched for in the script text, not in its result. Both markers
                // can match, and then both delayed actions run 2000 ms after the script.
                if(finalPostSubmitJavascript.contains("stw_gohome")) {
                    Runnable runnableStartScanner = new Runnable()
                    {
                        public void run() {
                            browserGoHome();
                        }
                    };
                    new Handler().postDelayed(runnableStartScanner, 2000);
                }


                if(finalPostSubmitJavascript.contains("stw_homescan")) {
                    Runnable runnableStartScanner = new Runnable()
                    {
                        public void run() {
                            browserGoHomeScan();
                        }
                    };
                    new Handler().postDelayed(runnableStartScanner, 2000);
                }


            }
        });


    }



}
