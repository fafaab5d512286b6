/*
 * Runs a scantowebBrowser page's life cycle for the main activity. It asks the user about
 * certificate errors and HTTP logins, and routes special link schemes to other apps or to the
 * scanner. It injects asset scripts when a page starts and finishes, and replaces failed
 * main-frame loads with an asset error page. Link handling is chosen by URL prefix in
 * shouldOverrideUrlLoading, and scanner links end in MainActivity.startScanner. Each finished load
 * clears the browser's pending scan field, refills saved login data and records the tab's title
 * and URL in the database under the view's id. onPageFinished casts the view, so the client must
 * be attached to a scantowebBrowser.
 */
package com.zenvavan.scantoweb.browser;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.MainActivity;
import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.data.cData;
import com.zenvavan.scantoweb.data.fileManager;
import com.zenvavan.scantoweb.data.secure.SaveLogin;
import com.zenvavan.scantoweb.scanCheck;

import java.net.URISyntaxException;

public class scantowebWebViewClient extends WebViewClient {
    final static String logtag = "STW-WebViewClient";
    MainActivity mContext;
    /**
     * Static, so it is shared by every instance, and the most recently built client sets it from
     * the displaylog resource.
     */
    static boolean bDisplayLog;

    public scantowebWebViewClient(MainActivity context, SaveLogin consumer) {
        this.mContext = context;
        bDisplayLog = context.getResources().getBoolean(R.bool.displaylog);
    }

    public scantowebWebViewClient(MainActivity context) {
        this.mContext = context;
        bDisplayLog = context.getResources().getBoolean(R.bool.displaylog);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        if (bDisplayLog) Log.i(logtag, "---- onReceivedSslError : " + error.toString());

        try {

            // Fetched before the dialog is built so that the cancel listener can reach it after
            // this callback has returned.
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            String message = "SSL Certificate error.";
            // Primary errors not listed here keep the generic message, so the dialog always has
            // some text before the question is appended.
            switch (error.getPrimaryError()) {
                case android.net.http.SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case android.net.http.SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case android.net.http.SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case android.net.http.SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " Do you want to continue anyway?";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling also stores ignore_ssl as false before the load is refused.
                    sharedPrefs.edit().putBoolean("ignore_ssl", false).apply();
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            if (bDisplayLog) Log.e(logtag, "---- onReceivedSslError : " + e.getMessage());
            handler.cancel();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (bDisplayLog) Log.i(logtag, "---- setWebChromeClient.onPageFinished " + url);
        // Returning early keeps a destroyed activity from being used for preferences, asset reads
        // or the database.
        if (mContext.isDestroyed()) return;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String script = fileManager.readAssetsContent(mContext, "dom_scantoweb.js");
        // The [SCANNERBUTTONS] placeholder takes the scanner_buttons preference, or "1" when it
        // has never been set.
        script = script.replace("[SCANNERBUTTONS]", sharedPrefs.getString("scanner_buttons", "1"));

        // The script's result is not needed, so no callback is passed.
        view.evaluateJavascript(script, null);

        ((scantowebBrowser) view).FIELD_INPUT_DOMID = "";  // reset any txt field set to requesting scan
        ((scantowebBrowser) view).SAVE_LOGIN.fillLoginCredentials((scantowebBrowser) view);

        // The tab row is keyed by the WebView's id, so each browser view updates its own tab
        // record on every finished load.
        cData mDB = new cData(mContext);
        mDB.open();
        mDB.updateTab(view.getId(), view.getTitle(), url);
        mDB.close();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (bDisplayLog) Log.i(logtag, "---- shouldOverrideUrlLoading " + url);

        // mailto links are always consumed, and the method returns true even when no email app
        // could take them.
        if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
        // ftp links are handed to Chrome; without it the URL is copied to the clipboard
        else if (url.startsWith("ftp:")) {
            if (bDisplayLog) Log.i(logtag, "---- setWebChromeClient.shouldOverrideUrlLoading ATTEMPTING FTP \n" + Uri.parse(url).toString());
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Pinning the package makes startActivity throw ActivityNotFoundException when
                // Chrome is absent, which leads to the clipboard fallback.
                intent.setPackage("com.android.chrome");

                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData mClip = ClipData.newPlainText("FTP site", url);
                    clipboard.setPrimaryClip(mClip);

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Scan to Web");
                    builder.setMessage("No app to open an FTP site was found.\n\n" +
                            "The URL: " + url + "\n" +
                            "was copied to the clipboard to paste manually in Chrome.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    // The only way out is the OK button, whose listener does nothing beyond
                    // closing the dialog.
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        }
        // scanner request from the page, e.g. bwstw:#stwid=1 or bwstw:#field=wine&stwid=5
        else if (url.startsWith("bwstw:")) {
            // Any bwstw URL containing "appsettings" anywhere opens the settings screen, and no
            // query parsing takes place.
            if (url.contains("appsettings")) {
                mContext.openAppSettings();
                return true;
            }

            // getValue returns null for a parameter that is absent, so the empty checks below
            // cover both missing and blank values.
            UrlQuerySanitizer sanitized = new UrlQuerySanitizer(url);
            String sFieldid = sanitized.getValue("field");
            String sLabel = sanitized.getValue("prompt");
            String sStwid = sanitized.getValue("stwid");

            // Underscores in the prompt become spaces, e.g. "Scan_the_wine" becomes "Scan the
            // wine".
            if (!TextUtils.isEmpty(sLabel)) sLabel = sLabel.replace("_", " ");

            if (bDisplayLog) Log.i(logtag, "                  START THE SCANNER DETECTED!");
            if (bDisplayLog) Log.i(logtag, "                  Value = " + sFieldid);
            if (bDisplayLog) Log.i(logtag, "                  Prompt= " + sLabel);
            if (bDisplayLog) Log.i(logtag, "                  stwid = " + sStwid);

            scanCheck sc = new scanCheck(mContext, true);
            // The scanner starts only if scanCheck allows it. Without a field it is started by
            // stwid alone, otherwise by field and prompt.
            if (sc.stwScanCheck()) {
                if (TextUtils.isEmpty(sFieldid)) {
                    mContext.startScanner(sStwid);
                } else {
                    mContext.startScanner(sFieldid, sLabel);
                }
            }
        }
        else if (!url.startsWith("intent")) {
            if (bDisplayLog) Log.i(logtag, "---- shouldOverrideUrlLoading REGULAR WEB PAGE:" + url);
            return false;
        }
        // intent: URLs load their browser fallback URL if it is a web address
        else {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                // isNetworkUrl is false for null, so an intent URL without an http or https
                // fallback falls through to the final return true and nothing is loaded.
                if (URLUtil.isNetworkUrl(fallbackUrl)) {
                    view.loadUrl(fallbackUrl);
                    return true;
                }
            } catch (URISyntaxException e) {
                // Logged unconditionally, unlike the other messages, which depend on bDisplayLog.
                Log.e(logtag, "---- shouldOverrideUrlLoading bad intent URL: " + e.getMessage());
            }
        }
        if (bDisplayLog) Log.i(logtag, "---- shouldOverrideUrlLoading RETURN TRUE..." + url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
        if (bDisplayLog) Log.i(logtag, "---- onPageStarted : " + url);

        // Inject dom_clickevent javascript
        String script = fileManager.readAssetsContent(mContext, "dom_clickevent.js");
        // The click-event script is injected at the start of every page load, before
        // onPageFinished adds the scanner script.
        view.evaluateJavascript(script, null);

        // The address button is a view, so its text is changed on the UI thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContext.btnAddress.setText(url);
            }
        });

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (bDisplayLog) Log.e(logtag, "---- onReceivedError " + error.getErrorCode() + " " +
                error.getDescription().toString() + " " +
                request.getUrl().toString());

        // a failed image or script leaves its page; only the page itself is replaced
        if (error.getErrorCode() == WebViewClient.ERROR_UNKNOWN || !request.isForMainFrame()) return;

        // Errors reported as ERROR_UNKNOWN are also ignored. Any other main-frame failure replaces
        // the page with the filled-in error template.
        loadErrorPage(view,
                error.getDescription().toString(),
                request.getUrl().toString());

    }

    /**
     * Fills the [ERRDESC] and [PAGEURL] placeholders of the stw404.html asset and loads it with no
     * base URL or history URL. A null webview does nothing.
     */
    public void loadErrorPage(WebView webview, String desc, String surl) {
        if (null != webview) {
            String sPage = fileManager.readAssetsContent(mContext, "stw404.html");

            sPage = sPage.replace("[ERRDESC]", desc);
            sPage = sPage.replace("[PAGEURL]", surl);
            webview.loadDataWithBaseURL(
                    null,
                    sPage,
                    "text/html",
                    "UTF-8",
                    null);
            webview.invalidate();
        }
    }

    /**
     * Stored credentials are reused only when the handler allows it and the WebView returns
     * exactly two entries, both non-null. Otherwise the user is asked.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                          String realm) {

        String username = null;
        String password = null;

        boolean reuseHttpAuthUsernamePassword
                = handler.useHttpAuthUsernamePassword();

        if (reuseHttpAuthUsernamePassword && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }

        if (username != null && password != null) {

            handler.proceed(username, password);

        } else {

            if (view != null) {
                showHttpAuthDialog(handler, host, realm, view);
            }
        }

    }

    /**
     * Builds a vertical form of two labelled text fields. The dialog cannot be dismissed without
     * choosing OK or cancel, so the handler always gets an answer.
     */
    private void showHttpAuthDialog(final HttpAuthHandler handler,
                                    final String host, final String realm, final WebView webview) {

        LinearLayout layout = new LinearLayout(webview.getContext());
        TextView textviewUserName = new TextView(webview.getContext());
        final EditText edittextUserName
                = new EditText(webview.getContext());
        TextView textviewPassword = new TextView(webview.getContext());
        final EditText edittextPassword
                = new EditText(webview.getContext());

        layout.setOrientation(LinearLayout.VERTICAL);
        textviewUserName.setText(mContext.getResources().getString(R.string.dialog_username));
        textviewPassword.setText(mContext.getResources().getString(R.string.dialog_password));
        layout.addView(textviewUserName);
        layout.addView(edittextUserName);
        layout.addView(textviewPassword);
        layout.addView(edittextPassword);

        new AlertDialog.Builder(webview.getContext())
                .setTitle("Please login")
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(mContext.getResources().getString(R.string.common_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                String username = edittextUserName
                                        .getText().toString();
                                String password = edittextPassword
                                        .getText().toString();
                                // Any stored credentials for this host and realm are cleared with
                                // nulls before proceeding with what the user typed.
                                webview.setHttpAuthUsernamePassword(host,
                                        realm, null, null);
                                handler.proceed(username, password);
                            }
                        })
                .setNegativeButton(mContext.getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                handler.cancel();
                            }
                        }).create().show();
    }

}
