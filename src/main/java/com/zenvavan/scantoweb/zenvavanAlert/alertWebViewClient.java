/*
 * Web client for alertBrowser pages. On every load it injects dom_clickevent.js at start and
 * dom_scantoweb.js at finish, the latter with the scanner_buttons preference filled in. It then
 * clears the browser's selected field and records the view id, title and URL through cData. Link
 * clicks are sorted by scheme: mailto, ftp, bwstw and intent URLs are kept out of the WebView, and
 * only other URLs load there. Failed main-frame loads are replaced by the stw404.html asset, and
 * SSL errors and HTTP authentication go to the user through dialogs.
 */
package com.zenvavan.scantoweb.zenvavanAlert;

import android.app.Activity;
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

import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.data.cData;
import com.zenvavan.scantoweb.data.fileManager;
import com.zenvavan.scantoweb.data.secure.SaveLogin;

import java.net.URISyntaxException;

public class alertWebViewClient extends WebViewClient {

    Activity    mContext;
    /**
     * Static and shared by all instances; each constructor call reloads it from R.bool.displaylog.
     */
    static boolean  bDisplayLog;
    static final String logtag="STW-WebViewClient";

    /**
     * The SaveLogin argument is not kept, so both constructors leave the client in the same state.
     */
    public alertWebViewClient(Activity context, SaveLogin saveLoginInstance)    {
        mContext=context;
        bDisplayLog = context.getResources().getBoolean(R.bool.displaylog);
    }

    public alertWebViewClient(Activity context)    {
        mContext=context;
        bDisplayLog = context.getResources().getBoolean(R.bool.displaylog);
    }

    /**
     * The handler stays pending until the user picks a button, and any exception while building
     * the dialog cancels the load instead. The message starts from the primary error, e.g.
     * SSL_EXPIRED gives "The certificate has expired. Do you want to continue anyway?"; codes not
     * listed keep the generic text.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        if (bDisplayLog) Log.i(logtag, "---- onReceivedSslError : " + error.toString());

        try {
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            AlertDialog.Builder dlg = new AlertDialog.Builder(
                    view.getContext());
            String message = "SSL Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " Do you want to continue anyway?";

            dlg.setTitle("SSL Certificate Error");
            dlg.setMessage(message);
            dlg.setPositiveButton("continue",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Accept only this certificate error, not all future ones.
                            handler.proceed();
                        }
                    });
            dlg.setNegativeButton("cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Cancel also stores ignore_ssl=false in the default preferences;
                            // apply commits it asynchronously, and the load is then cancelled.
                            sharedPrefs
                                    .edit()
                                    .putBoolean(
                                            "ignore_ssl",
                                            false).apply();
                            handler.cancel();
                        }
                    });
            dlg.create().show();

        } catch (Exception t) {
            if (bDisplayLog) Log.e(logtag, "---- onReceivedSslError : " + t.getMessage());
            // Cancelling here keeps a failed dialog from leaving the handler unanswered.
            handler.cancel();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (bDisplayLog) Log.i(logtag, "---- setWebChromeClient.onPageFinished "+url);

        // When the activity is already destroyed, the script, field reset and tab update are all
        // skipped.
        if  (mContext.isDestroyed()) { return;}

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String strJS_ClickEvent	= fileManager.readAssetsContent(mContext, "dom_scantoweb.js");
        // [SCANNERBUTTONS] takes the scanner_buttons preference, or "1" when it is unset.
        strJS_ClickEvent= strJS_ClickEvent.replace("[SCANNERBUTTONS]", prefs.getString("scanner_buttons", "1"));

        // After the script is started the selected field is reset, so each page begins with none;
        // the cast throws for a view that is not an alertBrowser.
        view.evaluateJavascript(strJS_ClickEvent, null);
        ((alertBrowser) view).FIELD_INPUT_DOMID = "";  //reset the selected input field

        // The tab row is keyed by view id, and a WebView made in code without setId has
        // View.NO_ID; the store is opened and closed around this single update.
        cData cd = new cData(mContext);
        cd.open();
        cd.updateTab(view.getId(), view.getTitle(), url);
        cd.close();

    }


    /**
     * Returning true keeps the URL out of the WebView; only the last branch returns false, so
     * ordinary pages load. Prefixes are tested in order and the first match wins; every handled
     * branch except a loaded intent fallback reaches the final return true.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

         String surl= request.getUrl().toString();

        if (bDisplayLog) Log.i(logtag, "---- shouldOverrideUrlLoading "+surl);

        // mailto links go to an email app through ACTION_SENDTO; with none installed, a toast is
        // shown instead.
        if (surl.startsWith("mailto:")) {
                  Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(surl));
                  try {
                      mContext.startActivity(intent);
                  } catch (ActivityNotFoundException ex) {
                      Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                  }
        } else

        if (surl.startsWith("ftp:"))  {

            if (bDisplayLog) Log.i(logtag, "---- setWebChromeClient.shouldOverrideUrlLoading ATTEMPTING FTP \n"+Uri.parse(surl).toString());

            try {

                Intent Link = new Intent(Intent.ACTION_VIEW, Uri.parse(surl));

                // NEW_TASK starts the viewer in its own task; setPackage limits the intent to one
                // app, and when that app is absent, ActivityNotFoundException leads to the
                // clipboard fallback.
                Link.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 // Open FTP links in Chrome.
                 Link.setPackage("com.android.chrome");

                view.getContext().startActivity(Link);

            } catch (ActivityNotFoundException Ex) {
                 // Place the intended FTP URL in the clipboard, thus allowing the user to open using a different 3rd party FTP app.
                 // Notify the Cliboard Contains data!
                ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
                // Without a clipboard service nothing is copied or shown, and the URL is still
                // consumed.
                if (clipboard != null){
                    clipboard.setPrimaryClip(ClipData.newPlainText("FTP site", surl));
                    AlertDialog.Builder AD = new AlertDialog.Builder(mContext);
                    AD.setTitle("Scan to Web");
                    AD.setMessage("No app to open an FTP site was found.\n\nThe URL: "+surl+"\nwas copied to the clipboard to paste manually in Chrome.");
                    AD.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int whichButton) { }
                                 });
                    AD.setCancelable(false);
                    AD.show();
                }
             }

          } else

           if (surl.startsWith("bwstw:")) {

                // The query values field, prompt and stwid are read and only logged, and the URL
                // itself is consumed. Underscores in prompt become spaces, e.g. prompt=Scan_item
                // gives "Scan item".
                UrlQuerySanitizer us = new UrlQuerySanitizer(surl);

                String value        = us.getValue("field");
                String prompt       = us.getValue("prompt");
                String stwid        = us.getValue("stwid");


                if (!TextUtils.isEmpty(prompt)) { prompt = prompt.replace("_", " "); }

                if (bDisplayLog) Log.i(logtag, "                  START THE SCANNER DETECTED!");
                if (bDisplayLog) Log.i(logtag, "                  Value = "+value);
                if (bDisplayLog) Log.i(logtag, "                  Prompt= "+prompt);
                if (bDisplayLog) Log.i(logtag, "                  stwid = "+stwid);

            } else

            if (surl.startsWith("intent")) {
                // Any URL starting with "intent" is parsed as an intent URI. Only a network
                // browser_fallback_url is loaded; a missing or non-network fallback, or a parse
                // error, falls through to return true, so nothing loads.
                try {
                    Intent intent = Intent.parseUri(surl, Intent.URI_INTENT_SCHEME);
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    // only a web address is loaded, never a script or a local file
                    if(URLUtil.isNetworkUrl(fallbackUrl)) {
                            view.loadUrl(fallbackUrl);
                            return true;
                    }
                } catch (URISyntaxException e) {
                    Log.e(logtag, "---- shouldOverrideUrlLoading bad intent URL: " + e.getMessage());
                }

            } else {

                if (bDisplayLog) Log.i(logtag, "---- shouldOverrideUrlLoading REGULAR WEB PAGE:"+surl);
                return false;
            }

        if (bDisplayLog) Log.i(logtag, "---- shouldOverrideUrlLoading RETURN TRUE..."+surl);

        return true;
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (bDisplayLog) Log.i(logtag, "---- onPageStarted : " + url);

        // Runs at each load start, before onPageFinished injects the second script, and without
        // the destroyed-activity check used there.
        String strJS_ClickEvent	= fileManager.readAssetsContent(mContext, "dom_clickevent.js");
        view.evaluateJavascript(strJS_ClickEvent, null);

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {

        if (bDisplayLog) Log.e(logtag, "---- onReceivedError " + rerr.getErrorCode()+" "+rerr.getDescription().toString()+" "+req.getUrl().toString());

        // a failed image or script leaves its page; only the page itself is replaced
        if (rerr.getErrorCode() == WebViewClient.ERROR_UNKNOWN || !req.isForMainFrame()) {   //-1
            // ERROR_UNKNOWN is also passed over here, so only main-frame failures with a known
            // code, such as ERROR_HOST_LOOKUP, reach the error page.
            return;
        }
        loadErrorPage( view, rerr.getDescription().toString(), req.getUrl().toString() );
    }


    //
    // Common method for error page load
    //
    public void loadErrorPage( WebView webview,  String desc,String surl ) {

            // A null webview does nothing. Both values are HTML-encoded, so "a<b" shows as the
            // text "a&lt;b" rather than markup, and null becomes "". The page loads with no base
            // URL, and invalidate asks for a redraw.
            String stw404Page;
            if (webview != null) {

                stw404Page = fileManager.readAssetsContent(mContext,"stw404.html");
                stw404Page = stw404Page.replace("[ERRDESC]", desc == null ? "" : TextUtils.htmlEncode(desc));
                stw404Page = stw404Page.replace("[PAGEURL]", surl == null ? "" : TextUtils.htmlEncode(surl));

                webview.loadDataWithBaseURL(null, stw404Page, "text/html", "UTF-8",null);

                webview.invalidate();
            }
    }

    /**
     * Stored credentials are reused only when the handler allows it, which it refuses once the
     * server has rejected them for this request, and only as a two-entry array; otherwise the user
     * is asked. With a null view and no usable pair, the request gets no answer here.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

        String              username = null;
        String              password = null;
        String[]            up;

        if (handler.useHttpAuthUsernamePassword() && view != null) {
            up = view.getHttpAuthUsernamePassword(host, realm);
            if (up != null && up.length == 2) {
                username = up[0];
                password = up[1];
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
     * Builds a vertical form with a label and an input for name and password. The dialog cannot be
     * dismissed without a button, so the handler is always answered: OK proceeds with the typed
     * values and Cancel cancels.
     */
    private void showHttpAuthDialog(final HttpAuthHandler handler,
                                    final String host, final String realm, final WebView webview) {

        LinearLayout layout = new LinearLayout(webview.getContext());
        TextView userNameText = new TextView(webview.getContext());
        final EditText userNameInput = new EditText(webview.getContext());
        TextView passwordText = new TextView(webview.getContext());
        final EditText passwordInput = new EditText(webview.getContext());

        layout.setOrientation(LinearLayout.VERTICAL);

        userNameText.setText(mContext.getResources().getString(R.string.dialog_username));
        passwordText.setText(mContext.getResources().getString(R.string.dialog_password));

        layout.addView(userNameText);
        layout.addView(userNameInput);

        layout.addView(passwordText);
        layout.addView(passwordInput);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                webview.getContext());
        alertDialogBuilder.setTitle("Please login").setView(layout)
                .setCancelable(false)
                .setPositiveButton(mContext.getResources().getString(R.string.common_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                String username = userNameInput.getText().toString();
                                String password = passwordInput.getText().toString();
                                // Replacing the stored pair with nulls means the lookup in
                                // onReceivedHttpAuthRequest finds nothing usable, so the next
                                // request for this host and realm asks again.
                                webview.setHttpAuthUsernamePassword(host, realm, null, null);
                                handler.proceed(username, password);
                            }
                        })
                .setNegativeButton(mContext.getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                handler.cancel();
                            }
                        }).create().show();
    }
}
