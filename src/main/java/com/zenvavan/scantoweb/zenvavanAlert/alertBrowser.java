/*
 * A WebView set up for alert pages. The Activity constructor enables script, storage and zoom,
 * tags the user agent, attaches alertChromeClient and alertWebViewClient, and exposes the
 * scantowebdom bridge to page scripts. The bridge's scantowebclick records the element reported by
 * the page in FIELD_INPUT_DOMID, which alertWebViewClient clears when each page finishes loading.
 */
package com.zenvavan.scantoweb.zenvavanAlert;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.R;

public class alertBrowser extends WebView {

    Activity        mContext;
    /**
     * Static, so every instance shares it; each Activity-constructor call reloads it from
     * R.bool.displaylog.
     */
    static boolean  bDisplayLog;

    /**
     * Written from the bridge thread by scantowebclick and cleared by
     * alertWebViewClient.onPageFinished; empty means no input field is selected.
     */
    public String FIELD_INPUT_DOMID;
    public int tapX;
    public int tapY;

    /**
     * Passes an empty URL, so nothing loads until the caller supplies content itself, as
     * MessageBox does.
     */
    public alertBrowser(Activity context) {
        this(context, "");
    }

    public alertBrowser(Activity context, String xURL) {
        super(context);

        mContext= context;

        PreferenceManager.getDefaultSharedPreferences(context);
        bDisplayLog = getResources().getBoolean(R.bool.displaylog);

        tapX = 50;
        tapY = 50;

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setDatabaseEnabled(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.getSettings().setSaveFormData(false);
        this.getSettings().setGeolocationEnabled(true);
        this.getSettings().setSupportMultipleWindows(false);
        this.getSettings().setBuiltInZoomControls(true);
        // The check keeps the prefix from being added twice, e.g. "Mozilla/5.0 ..." becomes
        // "scan_to_web Mozilla/5.0 ..." once.
        if (!this.getSettings().getUserAgentString().contains("scan_to_web"))
            this.getSettings().setUserAgentString( "scan_to_web " +this.getSettings().getUserAgentString());
        this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        alertChromeClient alertChrome = new alertChromeClient(mContext);

        this.setWebChromeClient(alertChrome);
        this.setWebViewClient(new alertWebViewClient(mContext));

        // An inner-class instance, so its methods reach this view's fields; @JavascriptInterface
        // methods run on a WebView background thread, not the UI thread.
        this.addJavascriptInterface(new scantowebdom(),         "scantowebdom");

        this.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (bDisplayLog) Log.i("scantoweb", "---- onDownloadStart " + mimetype+" "+contentDisposition+" "+url);
            }
        });

        if (xURL.length() > 0)
        this.loadUrl(xURL);
    }

    /**
     * This and the next two constructors set up only the superclass: none of the settings, clients
     * or bridge above are applied, and xURL is ignored.
     */
    public alertBrowser(Context context, AttributeSet attrs, String xURL) {
        super(context, attrs);
    }

    public alertBrowser(Context context, AttributeSet attrs, int defStyleAttr,String xURL) {
        super(context, attrs, defStyleAttr);
    }

    public alertBrowser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, String xURL) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Records every touch event, moves and lifts included, with coordinates truncated to whole
     * view pixels; they start at 50, 50.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //
        // Remember the last touch position.
        //
        tapX = (int) event.getX();
        tapY = (int) event.getY();

        if (bDisplayLog) Log.i("alertBrowser", "TAPPED:" + tapX+", " + tapY);
        return super.onTouchEvent(event);
    }


    public class scantowebdom {

        @JavascriptInterface
        public void scantowebStartScanner(String s) {
            if (bDisplayLog) Log.i("alertBrowser", s);
        }

        @JavascriptInterface
        public void scantowebclick(String s) {

            if (bDisplayLog) Log.i("alertBrowser", s);

            String html_element_id;

            // Cleared first, so a message that is not an elementid or names another tag leaves no
            // field selected.
            FIELD_INPUT_DOMID   =       "";
            if (s.startsWith("elementid:")) {
                // 10 is the length of the "elementid:" prefix.
                String sSScantoWeb=s.substring(10);

                Log.i("alertBrowser","GOOGLE FORM Berry Wing STW ID = "+s);

                String[] stw_id_params = sSScantoWeb.split("\\|");  // the pipe must be escaped in the regex
                // The message needs at least three pipe parts or the indexing throws; split drops
                // trailing empties, so "id|INPUT|" yields only two. "elementid:q|INPUT|text" gives
                // q, INPUT, text and selects q.
                html_element_id	=   stw_id_params[0];
                String stw_tagname =   stw_id_params[1];
                String stw_type    =   stw_id_params[2];

                if (stw_tagname.equals("INPUT") ||  stw_type.equals("text") ) {
                    FIELD_INPUT_DOMID   = html_element_id;
                }

                if (stw_tagname.equals("TEXTAREA")) {
                    FIELD_INPUT_DOMID   = html_element_id;
                }
            }
        }
    }

}
