/*
 * WebChromeClient for alertBrowser pages. Window creation, console messages and file-chooser
 * requests are logged and reported as handled. Geolocation prompts are answered from the app's
 * fine-location permission: at once, after a rationale dialog, or right after asking the system. A
 * prompt's origin and callback are kept in fields so the dialog buttons can answer later.
 */
package com.zenvavan.scantoweb.zenvavanAlert;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenvavan.scantoweb.R;

public class alertChromeClient extends WebChromeClient {

    Activity mContext;
    /**
     * Static and shared by all instances; each constructor call reloads it.
     */
    static boolean  bDisplayLog;
    static final String logtag="STW-ChromeClient";

    public alertChromeClient(Activity context) {
        mContext=context;
        bDisplayLog = context.getResources().getBoolean(R.bool.displaylog);
    }

    /**
     * Only logs; no new window is created here.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        if (bDisplayLog) Log.i(logtag, "---- onCreateWindow");
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        if (bDisplayLog) Log.i(logtag, "---- onConsoleMessage "+cm.message());
        // Logged under its own tag whether or not display logging is on; returning true marks the
        // message as handled by this client.
        Log.d("stw_cmsg", cm.message() + " -- From line " + cm.lineNumber() + " of "+ cm.sourceId() );
        return true;
    }

    /**
     * Request code for the permission request; the system delivers the answer to the Activity
     * given to the constructor, not to this client.
     */
    private static final int REQUEST_FINE_LOCATION = 0;

    String mGeolocationOrigin;
    GeolocationPermissions.Callback mGeolocationCallback;

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (bDisplayLog) Log.i(logtag, "---- onGeolocationPermissionsShowPrompt "+origin);
        //CHECK if scan to web is able to access geo-location.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // allow=true, retain=false: the grant is not remembered, so each new prompt comes
            // through here again.
            callback.invoke(origin, true, false);

        } else  if (ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            mGeolocationOrigin = origin;
            mGeolocationCallback = callback;

            // Both buttons answer through the saved fields; OK asks the system for the permission
            // and then answers allow.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Scan to Web");
            builder.setMessage("Location permission is required. All Scan to Web to use location information?");
            builder.setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mGeolocationCallback.invoke(mGeolocationOrigin, false, false);
                        }
                    }
            );

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(mContext,
                                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                                    REQUEST_FINE_LOCATION);
                            mGeolocationCallback.invoke(mGeolocationOrigin, true, false);
                        }
                    });
            builder.show();

        } else {
            // location permission has not been granted yet
            ActivityCompat.requestPermissions(mContext, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_FINE_LOCATION);
            // requestPermissions returns at once while the system dialog is pending, and the
            // callback is answered right after it.
            mGeolocationOrigin = origin;
            mGeolocationCallback = callback;

            callback.invoke(origin, true, false);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        // Only logs; filePathCallback is not called here.
        if (bDisplayLog) Log.i(logtag, "---- onShowFileChooser : 5.0+");

        return true;    }
}
