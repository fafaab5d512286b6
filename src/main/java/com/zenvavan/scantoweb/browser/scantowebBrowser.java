/*
 * A WebView set up for the app: JavaScript, DOM storage, file and content access, and zoom are
 * enabled. The cache mode and multi-window support follow settings, and the user agent is tagged.
 * It attaches the app's Chrome and WebView clients, hands downloads to MainActivity, and exposes
 * the scantowebdom bridge to page scripts. The bridge's click handler and afterBarcodeScan both
 * write FIELD_INPUT_DOMID. The last touch position is kept in tapX and tapY. The context must be a
 * MainActivity, because it is cast to one.
 */
package com.zenvavan.scantoweb.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.MainActivity;
import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.data.secure.SaveLogin;

public class scantowebBrowser extends WebView
{
    Context mContext;
    static boolean bDisplayLog;

    SaveLogin SAVE_LOGIN;
    public String FIELD_INPUT_DOMID;

    public int tapX;
    public int tapY;


    public scantowebBrowser(Context context)
    {
        // An empty URL means nothing is loaded at construction.
        this(context, "");
    }


    public scantowebBrowser(Context context, final String URL)
    {
        super(context);

        mContext = context;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        bDisplayLog = getResources().getBoolean(R.bool.displaylog);



        // SaveLogin receives this browser and applies its own web settings before the ones below.
        SAVE_LOGIN = new SaveLogin(mContext, this);
        SAVE_LOGIN.getWEBSettings(); // Custom Login

        // The default tap position until the first touch arrives.
        tapX = 50;
        tapY = 50;

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSaveFormData(false);


        getSettings().setGeolocationEnabled(true);
        // Multi-window support, which the "use_webtabs" setting controls, is what lets the Chrome
        // client's onCreateWindow open tabs.
        getSettings().setSupportMultipleWindows(settings.getBoolean("use_webtabs", true));


        getSettings().setAllowContentAccess(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setBuiltInZoomControls(true);

        getSettings().setMediaPlaybackRequiresUserGesture(false);


        //Turn off cache to force page reload
        boolean flagUseCached = settings.getBoolean("use_cached2", true);
        // "use_cached2" defaults to true. When it is false, every load bypasses the cache.
        if(flagUseCached){ getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); } else{ getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); }


        //@@@@@@ Add scan_to_web to user-agent
        String UA = getSettings().getUserAgentString();
        // Prefixing only when the marker is absent keeps the tag from being repeated.
        if(!UA.contains("scan_to_web"))
        {
            getSettings().setUserAgentString("scan_to_web " + UA);
        }




        this.setWebChromeClient(new scantowebChromeClient((MainActivity) mContext));
        this.setWebViewClient(new scantowebWebViewClient((MainActivity) mContext));
        // Page scripts reach the @JavascriptInterface methods below as window.scantowebdom.
        this.addJavascriptInterface(new scantowebdom(this), "scantowebdom");



        // ***************** DOWNLOAD DETECTION *********************
        setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                if(bDisplayLog){ Log.i("scantoweb", "---- onDownloadStart " + mimeType + " " + contentDisposition + " " + url); }
                ((MainActivity)mContext).openFileURL(url);
            }
        });
        // ***************** DOWNLOAD DETECTION *********************


        if(URL.length() > 0){ loadUrl(URL); }

    }


    /**
     * Forwards to WebView only. Settings, clients, the bridge and mContext are set up solely by
     * the two-argument constructor.
     */
    public scantowebBrowser(Context context, AttributeSet attrs, String URL)
    {
        super(context, attrs);
    }


    public scantowebBrowser(Context context, AttributeSet attrs, int defStyleAttr, String URL)
    {
        super(context, attrs, defStyleAttr);
    }


    public scantowebBrowser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, String URL)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch event is recorded in view pixels, including moves and lifts, before normal
        // handling.
        tapX = (int) event.getX();
        tapY = (int) event.getY();

        if(bDisplayLog){ Log.i("scantowebStartScanner", "TAPPED:" + tapX + ", " + tapY); }

        return super.onTouchEvent(event);
    }



    /**
     * An inner class, so it reads and writes the enclosing browser's mContext, SAVE_LOGIN and
     * FIELD_INPUT_DOMID.
     */
    public class scantowebdom {
        scantowebBrowser parentClass; // a reference to the outer class instance

        public scantowebdom(scantowebBrowser mscantowebBrowser) {
            this.parentClass = mscantowebBrowser;
        }

        @JavascriptInterface
        public void scantowebStartScanner(final String message)
        {

            if(bDisplayLog){ Log.i("scantowebStartScanner", message); }

            // Expects a message of the form "bwstw|id". The second piece is the field id the
            // scanner is opened for.
            if(message.startsWith("bwstw"))
            {
                String[] idArray = message.split("\\|");

                ((MainActivity)mContext).startScanner(idArray[1]);
            }

        }



        @JavascriptInterface
        public void scantowebclick(String message)
        {

            if(bDisplayLog){  Log.i("scantowebclick", message); }

            // Reset on every click, so a click on anything other than a text-style field leaves no
            // scan target.
            FIELD_INPUT_DOMID = "";

            if(message.startsWith("elementid:"))
            {
                // Strips the 10 characters of "elementid:". The rest is split into id, tag name
                // and type.
                String STWID = message.substring(10);
                Log.i("scantowebclick", "GOOGLE FORM Acme STW ID = " + message);


                final String[] idArray = STWID.split("\\|");
                STWID = idArray[0];

                String STWINPUTTYPE = idArray[1];
                String INPUTTYPETYPE = idArray[2];



                // "q|INPUT|number" sets the target to "q", and so does "q|SELECT|text", because
                // either test is enough.
                if(STWINPUTTYPE.equals("INPUT") || INPUTTYPETYPE.equals("text"))
                {
                    FIELD_INPUT_DOMID = STWID;
                }

                if(STWINPUTTYPE.equals("TEXTAREA"))
                {
                    FIELD_INPUT_DOMID = STWID;
                }



                //Collect and save credentials
                if(STWID.equals("login_button"))
                {
                    if(bDisplayLog) { Log.i("SaveLogin", "--- login button was clicked by user"); }

                    //post() will make all API calls happen on the same thread as webview
                    parentClass.post(new Runnable() {
                        @Override
                        public void run() {
                            // Credentials are saved only when collection succeeds. A failure or an
                            // ignored collection does nothing.
                            SAVE_LOGIN.collectCredentials(parentClass, new SaveLogin.collectCredentialsCallback() {
                                @Override
                                public void onActionSuccess(int key) {
                                    SAVE_LOGIN.saveCredentials();
                                }

                                @Override
                                public void onActionFailure(Throwable throwableError) {

                                }

                                @Override
                                public void onActionIgnored() {

                                }
                            });


                        }
                    });
                }



            }

        }
    }
}
