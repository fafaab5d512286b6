/*
 * Imports app settings from a scanned barcode. A barcode with the "STW::|" prefix triggers a
 * confirmation dialog. On YES, an AsyncTask fetches the configuration for the barcode's id from
 * the web server. Each returned JSON line is written into the default SharedPreferences, and
 * selected keys are then normalised back to booleans. The outcome is recorded in a status field
 * that the UI-thread completion step reads to pick which result dialog to show.
 */
package com.zenvavan.scantoweb.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.MainActivity;
import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.data.cloud.wakeupServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class scantoConfigure {
    static final String logtag = "STW-scantoConfigure";
    /**
     * Activity that later dialogs, resources and the final goHome call use; it is set only when a
     * matching barcode is handled, so downloadSettings depends on scantoConfigure having run
     * first.
     */
    MainActivity mContext;
    /**
     * Static, so the background task reads the same logging flag that scantoConfigure loaded from
     * resources.
     */
    static boolean bDisplayLog;

    /**
     * Returns true only for barcodes with the "STW::|" prefix, after showing the import prompt;
     * any other barcode returns false and nothing else happens, leaving the caller to handle it.
     */
    public boolean scantoConfigure(MainActivity context, String barcode) {

        if (barcode.startsWith("STW::|")) {

            try {
                // Constructed before any parsing; an InterruptedException from it is rethrown
                // unchecked and aborts the whole call.
                new wakeupServer(context, 5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            mContext = context;
            bDisplayLog = mContext.getResources().getBoolean(R.bool.displaylog); // Debug logging



            // STW::|<configureid>|<label>
            barcode = barcode.replace("STW::|", "");

            // After the prefix is stripped, "abc|Warehouse" splits into ["abc", "Warehouse"]; a
            // bare "STW::|" leaves an empty string, giving an empty configure id.
            String[] barcodeInfo = barcode.split("\\|");

            final String configureid = barcodeInfo[0];
            // The label is optional, so a barcode without a second field shows an empty bold line
            // instead of failing on a missing index.
            String label = barcodeInfo.length > 1 ? barcodeInfo[1] : "";

            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Scan to Configure")
                    .setMessage(Html.fromHtml("A scan to configure barcode was read<br/><br/><b>" + label + "</b><br/><br/>Import these settings?"))
                    .setCancelable(false)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The download starts only from the YES button; NO simply closes the
                            // dialog and nothing is imported.
                            downloadSettings(configureid);
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        return false;
    }

    private void downloadSettings(String configureid) {

        // The id is URI-encoded because it comes straight from scanned text and is placed into a
        // query string.
        String sURL = mContext.getResources().getString(R.string.webserver) + "scantoweb/v5/stwgetconfiguration.ashx?configureid=" + Uri.encode(configureid);
        wsGetconfiguration wsgetsettings_task = new wsGetconfiguration(sURL, mContext);
        wsgetsettings_task.execute();
    }

    /**
     * Runs the download off the UI thread and reports back through SETTINGS_STATUS, which
     * doInBackground writes and onPostExecute reads.
     */
    private class wsGetconfiguration extends AsyncTask<Void, Void, Void> {

        ProgressDialog pdSettings;

        /**
         * 0 means nothing happened yet, 1 means at least one JSON line was applied, and -1 means a
         * NOT FOUND reply or a JSON or I/O failure.
         */
        int SETTINGS_STATUS;
        String sURL;
        Context context;

        private wsGetconfiguration(String fullWebURL, Context appcontext) {
            sURL = fullWebURL;
            SETTINGS_STATUS = 0;
            context = appcontext;
            // The progress dialog is built in the constructor, on the calling thread, so that
            // onPreExecute can show it and onPostExecute can dismiss it.
            pdSettings = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("Starting download");
            pdSettings.setMessage("Loading...");
            pdSettings.setTitle("Scan to Configure");
            pdSettings.setCancelable(true);
            pdSettings.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            pdSettings.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            Set<String> types;
            BufferedReader in = null;

            try {
                URL u = null;
                if (bDisplayLog)
                    Log.i(logtag, "====================== wsGetconfiguration.doInBackground: " + sURL);

                u = new URL(sURL);
                URLConnection connection = u.openConnection();

                in = new BufferedReader(
                        new InputStreamReader(
                                connection.getInputStream()));
                String inputLine;

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Each response line is handled as a separate JSON object; if the server sends no
                // lines at all, the status stays 0.
                while ((inputLine = in.readLine()) != null) {
                    if (bDisplayLog)
                        Log.i(logtag, "====================== wsGetconfiguration.doInBackground: RETURNED VALUE " + inputLine);

                    // Webserver returns text starting with NOT FOUND if server barcode is invalid
                    if (inputLine.startsWith("NOT FOUND")) {
                        if (bDisplayLog)
                            Log.e("JSON", inputLine);
                        // Returning from inside the try still runs the finally block, so the
                        // reader is closed on this path too.
                        SETTINGS_STATUS = -1;
                        return null;
                    }

                    // A line that is not valid JSON throws here and is caught by the outer
                    // handler, which sets the status to -1 and stops reading further lines.
                    JSONObject json = new JSONObject(inputLine);

                    Iterator<String> keys = json.keys();
                    SharedPreferences.Editor prefsEdit = sharedPrefs.edit();

                    while (keys.hasNext()) {
                        String keyValue = keys.next();
                        // A failure on one key is logged and skipped, so the remaining keys of the
                        // same object are still stored.
                        try {
                            String keyValueResult = json.get(keyValue).toString();
                            if (bDisplayLog)
                                Log.i(logtag, "====================== wsGetconfiguration.doInBackground: JSON " + keyValue + " " + keyValueResult);

                            // Only hide_welcome is stored as a boolean and only barcode_type2 as a
                            // string set; every other key is stored as a string.
                            if (keyValue.equalsIgnoreCase("hide_welcome")) {
                                // Set boolean
                                prefsEdit.putBoolean(keyValue, Boolean.valueOf(keyValueResult));
                            } else if (keyValue.equalsIgnoreCase("barcode_type2")) {
                                // Set string Set
                                types = convertTypes(keyValueResult);
                                prefsEdit.putStringSet("barcode_type2", types);
                            } else {
                                // JSON booleans become "True"/"False" text here and are stored as
                                // "1"/"0", so {"scanner_beep":true} is saved as the string "1".
                                if (keyValueResult.equalsIgnoreCase("True"))
                                    keyValueResult = "1";

                                if (keyValueResult.equalsIgnoreCase("False"))
                                    keyValueResult = "0";

                                // Set string by default
                                prefsEdit.putString(keyValue, keyValueResult);
                            }
                        } catch (JSONException e) {
                            Log.e("JSON", e.toString() + " " + json.toString());
                        }
                    }

                    prefsEdit.apply();

                    SETTINGS_STATUS = 1;

                    fixMe("duplicate_scan",false, sharedPrefs);
                    fixMe("textarea_append",true, sharedPrefs);
                    fixMe("use_webtabs", false, sharedPrefs);
                    fixMe("duplicate_scan", true, sharedPrefs);
                    fixMe("scanner_beep", true, sharedPrefs);
                    fixMe("scan_light",false, sharedPrefs);
                    fixMe("camera3_pos",false, sharedPrefs);

                }

            } catch (JSONException e) {
                SETTINGS_STATUS = -1;
                Log.e("JSON", e.toString());
            } catch (SocketTimeoutException e) {
                Log.e("JSON", e.toString());
                SETTINGS_STATUS = -1;
            } catch (IOException e) {
                Log.e("JSON", e.toString());
                SETTINGS_STATUS = -1;
            } finally {
                try {
                    // Closing happens on every exit path, including the early NOT FOUND return and
                    // each caught exception.
                    if (in != null) in.close();
                } catch (IOException e) {
                    Log.e("JSON", e.toString());
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        // on getting result
        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread, so the progress dialog is dismissed before any result dialog
            // is shown.
            pdSettings.dismiss();

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Status 0 matches neither case, so a response with no lines closes the progress
            // dialog and shows no result dialog.
            switch (SETTINGS_STATUS) {
                case -1:
                    builder.setTitle("Scan to Configure")
                            .setMessage("An error occurred or the Scan to Configure barcode is no longer valid.")
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                case 1:
                    builder.setTitle("Scan to Configure")
                            .setMessage("Finished, settings were downloaded and applied.")
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                // Only the success dialog navigates: OK calls goHome on the
                                // activity.
                                public void onClick(DialogInterface dialog, int id) {

                                    // Return to the home page
                                    mContext.goHome();
                                }
                            });

                    AlertDialog alert2 = builder.create();
                    alert2.show();
                    break;
            }

        }

    }

    // If a setting cannot be read as a boolean, store it as one: "1" becomes true, "0" false, anything else the default
    private void fixMe(String setting, boolean default_bool, SharedPreferences sharedPrefs) {
        // The default stands unless a stored value is found, so a missing key keeps default_bool
        // and is not written.
        boolean result = default_bool;

        try {
            result = sharedPrefs.getBoolean(setting, default_bool);
        } catch (Exception e) {
            String result_string = sharedPrefs.getString(setting, "");
            // A stored "0" becomes false, while a value such as "yes" or an empty string falls
            // back to default_bool. Whatever is derived is then written back as a boolean.
            result = result_string.equals("1") ? true : result_string.equals("0") ? false : default_bool;
            sharedPrefs.edit().putBoolean(setting, result).apply();
        }
    }

    /**
     * Strips brackets and spaces and then splits on commas, so "[EAN13, QR]" yields {"EAN13",
     * "QR"}. An empty input yields a set holding one empty string.
     */
    private Set<String> convertTypes(String keyValueResults) {

        keyValueResults = keyValueResults.replace("[", "");
        keyValueResults = keyValueResults.replace("]", "");
        keyValueResults = keyValueResults.replace(" ", "");

        Set<String> barcodeSet = new HashSet<>();
        String[] barcodeValues = keyValueResults.split(",");
        Collections.addAll(barcodeSet, barcodeValues);

        return barcodeSet;
    }
}
