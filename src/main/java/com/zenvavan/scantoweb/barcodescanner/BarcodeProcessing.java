/*
 * Turns a raw scanner string into the text passed on, using settings from the default shared
 * preferences. It trims a set number of characters from the end and then from the front, and can
 * swap the control characters 28 to 31 for tags. It then changes CRLF line breaks to plain line
 * feeds, removes every "]C1", and adds the configured prefix and suffix. All the work happens in
 * one static method, and the static flag bDisplayLog decides whether the input and output are
 * logged.
 */
package com.zenvavan.scantoweb.barcodescanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class BarcodeProcessing {
    static final String logtag = "SCANTOWEB-barcodeProcessing";
    static boolean bDisplayLog = false;

    public static String formatScannerresult(Context context, String sResult){
        String sFinal = "";
        if(TextUtils.isEmpty(sResult))
            return sFinal;
        if(bDisplayLog)
            Log.i(logtag, "****** FORMAT: "+sResult);
        // Preferences settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Counts are stored as strings, so a value that is not an integer makes parseInt throw.
        // Example: "ABCDEFG" with end 2 and front 1 becomes "ABCDE" and then "BCDE". A count not
        // smaller than the current length leaves the string unchanged.
        int nStripEndCharacters = Integer.parseInt(prefs.getString("scan_stripend", "0"));
        int nStripFrontCharacters = Integer.parseInt(prefs.getString("scan_stringfront", "0"));

        // Remove end characters if settings say so
        if(sResult != null && sResult.length() > 0 && sResult.length() > nStripEndCharacters)
            sResult = sResult.substring(0, sResult.length()-nStripEndCharacters);

        // Remove front characters if settings say so
        if(sResult != null && sResult.length() > 0 && sResult.length() > nStripFrontCharacters)
            sResult = sResult.substring(nStripFrontCharacters);

        /// Replace non printable characters with the name of the character
        int nHiddenCharacters = Integer.parseInt(prefs.getString("hidden_characters", "0"));
        if(sResult != null && sResult.length() > 0 && nHiddenCharacters > 0) {
            // Setting 1 maps the separators to visible tags. Any other positive setting leaves
            // these strings empty, so the characters are deleted instead of shown.
            String cGS = "";
            String cFS = "";
            String cRS = "";
            String cUS = "";
            switch (nHiddenCharacters) {
                case 1:
                    cGS = "<GS>";
                    cFS = "<FS>";
                    cRS = "<RS>";
                    cUS = "<US>";
                    break;
                default:
                    break;
            }

            sResult = sResult.replace(Character.toString((char) 29), cGS);
            sResult = sResult.replace(Character.toString((char) 28), cFS);
            sResult = sResult.replace(Character.toString((char) 30), cRS);
            sResult = sResult.replace(Character.toString((char) 31), cUS);
        }

        // String cleansing
        sResult = sResult.replaceAll("\r\n","\n");   // send line breaks as \n
        sResult = sResult.replace("]C1","");

        // Handle the result prefix, Suffix
        sFinal = prefs.getString("scan_resultprefix","") + sResult;
        sFinal = sFinal + prefs.getString("scan_resultsuffix","");

        if(bDisplayLog)
            Log.i(logtag, "****** FORMAT: "+sFinal);
        return sFinal;
    }
}
