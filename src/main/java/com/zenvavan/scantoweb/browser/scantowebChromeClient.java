/*
 * Links page events in a browser tab to MainActivity. Load progress drives the activity's progress
 * bar, and a request for a new window becomes a new tab, capped at 10 tabs. Console messages go to
 * logcat. Geolocation prompts go through the runtime location permission, and file pickers are
 * delegated to the activity. The geolocation origin and callback are kept in fields so the
 * permission dialog's buttons can answer the page later.
 */
package com.zenvavan.scantoweb.browser;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.MainActivity;
import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.data.cData;

public class scantowebChromeClient extends WebChromeClient
{
    MainActivity mContext;
    static final String logtag = "STW-ChromeClient";
    static boolean bDisplayLog;

    String mGeolocationOrigin;
    GeolocationPermissions.Callback mGeolocationCallback;
    private static final int REQUEST_FINE_LOCATION = 0;



    public scantowebChromeClient(MainActivity context)
    {
        this.mContext = context;
        bDisplayLog = context.getResources().getBoolean(R.bool.displaylog);
    }


    @Override
    public void onProgressChanged(WebView view, int progress)
    {

        // Shows the bar on the first update below 100. At 30 it becomes visible with 30 filled,
        // and at 100 it is filled and then hidden.
        if(progress < 100 && mContext.pbar.getVisibility() == ProgressBar.GONE) {
            mContext.pbar.setVisibility(ProgressBar.VISIBLE);
        }

        mContext.pbar.setProgress(progress);

        if(progress == 100) {
            mContext.pbar.setVisibility(ProgressBar.GONE);
        }



    }




    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
    {

        if(bDisplayLog) { Log.i(logtag, "---- onCreateWindow"); }
        final Message message = view.getHandler().obtainMessage(); // <a href="#" target="_blank" >


        //Limit number of tabs opened to 10
        cData backendData = new cData(mContext);
        backendData.open();
        // Counts the open tabs from the cData store, opening and closing it for this one query.
        int totaltabs = backendData.totalTabs();
        backendData.close();

        if(totaltabs >= 10)
        {
            Toast toast = Toast.makeText(mContext, "Please close some of the open tabs.", Toast.LENGTH_LONG);
            toast.show();

            // Returning false tells WebView that no window was created.
            return false;
        }



        view.requestFocusNodeHref(message);  // <a href="#" target="_blank" >
        // requestFocusNodeHref fills the message's data with details of the focused link,
        // including its "url".
        String URL = message.getData().getString("url");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);


        // Created with an empty URL so nothing loads here; openNewTab receives the URL instead.
        scantowebBrowser wv = new scantowebBrowser(mContext, "");

        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setSupportMultipleWindows(settings.getBoolean("use_webtabs", true));

        // Overview mode and wide viewport are set only for tabs opened this way.
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);



        mContext.openNewTab(wv, URL);

        // Attach the WebView to the transport object
        ((WebView.WebViewTransport)resultMsg.obj).setWebView(wv);

        // WebView requires the new view to be set on the transport and the message sent before the
        // opener can load into it. Returning true confirms the window.
        resultMsg.sendToTarget();

        return true;

    }



    @Override
    public boolean onConsoleMessage(ConsoleMessage cm)
    {
        if(bDisplayLog) { Log.i(logtag, "---- onConsoleMessage " + cm.message()); }

        // Always logged under "stw_cmsg", whatever the displaylog flag is.
        Log.d("stw_cmsg", cm.message() + " -- From line "
                + cm.lineNumber() + " of "
                + cm.sourceId() );
        // Returning true marks the message handled, so WebView does not log it again.
        return true;
    }



    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
        if(bDisplayLog) { Log.i(logtag, "---- onGeolocationPermissionsShowPrompt " + origin); }

        // @@@@@@@@@@@@@@ Allow Location on the webpage @@@@@@@@@@@@@@

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            // Already permitted by the user
            callback.invoke(origin, true /* allow */, false /* retain */);
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION)) {

            // Project wants to use the ACCESS_FINE_LOCATION permission
            mGeolocationOrigin = origin;
            // Saved for the dialog buttons. A later prompt overwrites them.
            mGeolocationCallback = callback;

            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle("Scan to Web");
            String denyString = "Location permission is required. All Scan to Web to use location information?";
            alert.setMessage(denyString);

            alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // User declined: the page is told no.
                    mGeolocationCallback.invoke(mGeolocationOrigin, false, false);
                }
            });

            // Request the permission
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
                    // The page is granted location straight after the request, without waiting for
                    // the user's answer to it.
                    mGeolocationCallback.invoke(mGeolocationOrigin, true, false);
                }
            });

            alert.show();


        } else
        {
            // Permission not granted. Request user's permission.
            ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);

            mGeolocationOrigin = origin;
            mGeolocationCallback = callback;

            // As in the dialog path, the page is allowed at once. Passing false for retain means
            // WebView does not remember the answer for the origin.
            callback.invoke(origin, true /* allow */, false /* retain */);


        }




    }






    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        if(bDisplayLog) { Log.i(logtag, "---- onShowFileChooser : 5.0+"); }

        mContext.browserFileUpload(webView, filePathCallback, fileChooserParams);

        // Returning true means the file chooser has been taken over, and filePathCallback must be
        // answered by browserFileUpload.
        return true;
    }










}
