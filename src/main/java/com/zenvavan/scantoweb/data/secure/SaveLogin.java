/*
 * Captures login credentials typed into a WebView login page, offers to store them, and fills them
 * back in on later visits. getWEBSettings must run before the other steps, because it sets the
 * URLs and the JavaScript element expressions they use and sets the status to sl_loginpage.
 * collectCredentials reads both fields into TEMP_USERNAME and TEMP_PASSWORD. saveCredentials then
 * calls promptToSave unless the status is sl_ready, and a Yes stores the values through
 * cDataKeyChain. fillLoginCredentials writes the stored values into the page when its URL, minus
 * the query, is the entry URL. The ENABLED preference gates saving, prompting, filling and
 * collecting.
 */
package com.zenvavan.scantoweb.data.secure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.browser.scantowebBrowser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveLogin {
    final static String logtag = "STW-SaveLogin";
    /**
     * sl_ready means the save prompt has been handled; sl_loginpage means a login page was seen;
     * sl_tryagain, set when the user declines, lets collectCredentials read the fields even off
     * LOGIN_URL.
     */
    enum statusSaveLogin { sl_ready, sl_loginpage, sl_tryagain }
    Context mContext;
    String LOGIN_DOMAIN;
    String INPUT_USER;
    /**
     * INPUT_USER and INPUT_PASSWORD are JavaScript expressions that resolve to the input elements;
     * callers append ".value" or an assignment to them.
     */
    String INPUT_PASSWORD;
    String LOGIN_URL;
    String LOGIN_ENTRYURL;
    String LOGIN_SUCCESS_URL;
    public boolean ENABLED = false;
    static boolean bDisplayLog;
    /**
     * Null until getWEBSettings runs, and saveCredentials switches on it, so getWEBSettings must
     * come first.
     */
    statusSaveLogin _STATUS;
    String TEMP_USERNAME;
    String TEMP_PASSWORD;
    scantowebBrowser ACTIVE_BROWSER;
    /**
     * Only the value 1 makes fillLoginCredentials also click the login button, and it is reset to
     * 0 after one use.
     */
    int AUTO_LOGIN = 0;
    public SaveLogin(Context context, scantowebBrowser mActive) {
        mContext = context;
        ACTIVE_BROWSER = mActive;
        bDisplayLog = context.getResources().getBoolean(R.bool.displaylog);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true when the preference has never been written.
        ENABLED = sharedPref.getBoolean("savelogin_rule1", true);
    }
    /**
     * Evaluates the element expressions themselves, not their ".value", and stores the raw results
     * without fieldValue's unquoting; it uses ACTIVE_BROWSER, not the webView argument.
     */
    public void testCase(scantowebBrowser webView) {

        ACTIVE_BROWSER.evaluateJavascript(INPUT_USER, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                TEMP_USERNAME = s;
                Log.i(logtag, "SAVE_LOGIN testCase " + INPUT_USER + " = '" + TEMP_USERNAME + "'");
            }
        });
        ACTIVE_BROWSER.evaluateJavascript(INPUT_PASSWORD, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                TEMP_PASSWORD = s;
                Log.i(logtag, "SAVE_LOGIN testCase " + INPUT_PASSWORD + " = '***'");
            }
        });
    }
    public void getWEBSettings() {
        LOGIN_DOMAIN = "customerportal.example";
        INPUT_USER = "document.getElementsByName(\"username\")[0]";
        INPUT_PASSWORD = "document.getElementsByName(\"password\")[0]";
        LOGIN_URL = "https://portal.customerportal.example/login/index";
        LOGIN_SUCCESS_URL = "https://portal.customerportal.example/console/appointments/calendar/today-view";
        LOGIN_ENTRYURL = "https://portal.customerportal.example/login/index";

        _STATUS = statusSaveLogin.sl_loginpage;
    }
    /**
     * Any status other than sl_ready leads to a prompt. The status is then set to sl_ready, so a
     * repeated call does nothing until something changes it again. A later No in the dialog runs
     * after this line and overrides the status with sl_tryagain.
     */
    public void saveCredentials() {
        if (!ENABLED) return; // not enabled

        switch (_STATUS) {
            case sl_ready:
                break;
            default:
                promptToSave();
                break;
        }
        _STATUS = statusSaveLogin.sl_ready;
    }
    public void fillLoginCredentials(scantowebBrowser webView) {
        if (!ENABLED) return; // not enabled
// needs careful check on URL..... no params allowed
        Uri currentUri = Uri.parse(webView.getUrl());
        String preUri = currentUri.buildUpon().clearQuery().build().toString();
        if (bDisplayLog) Log.i(logtag, "IS THIS THE LOGIN PAGE? " + preUri + " = " + LOGIN_ENTRYURL);
        if (preUri.equals(LOGIN_ENTRYURL)) {
            if (bDisplayLog) Log.i(logtag, "SAVE_LOGIN   ***  THIS IS THE LOGIN WEB PAGE ***");
            // Marks the login page, so that the next saveCredentials prompts.
            _STATUS = statusSaveLogin.sl_loginpage;
            String INPUT_USER_VALUE = getUserName();
            // Nothing is written when no username is stored; an empty stored password is still
            // written.
            if (!TextUtils.isEmpty(INPUT_USER_VALUE)) {
                String INPUT_PASSWORD_VALUE = getPassword();
                // values are passed as escaped JavaScript string literals
                String jsInputUser = INPUT_USER + ".value =" + JSONObject.quote(INPUT_USER_VALUE) + "; " +
                        INPUT_USER + ".dispatchEvent(new Event('input', { bubbles: true, cancelable: true }));";
                // Setting value alone fires no event, so the input event is dispatched for page
                // scripts that listen for typing.
                String jsInputPassword = INPUT_PASSWORD + ".value =" + JSONObject.quote(INPUT_PASSWORD_VALUE) + "; " +
                        INPUT_PASSWORD + ".dispatchEvent(new Event('input', { bubbles: true, cancelable: true }));";
                if (bDisplayLog) Log.i(logtag, jsInputUser);
                // Auto-login chains the callbacks, so the password is set only after the username
                // and the click on the element with id loginAccount comes after both.
                if (AUTO_LOGIN == 1) {
                    AUTO_LOGIN = 0;
                    webView.evaluateJavascript(jsInputUser, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            webView.evaluateJavascript(jsInputPassword, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    webView.evaluateJavascript("document.getElementById('loginAccount').click();", null);
                                }
                            });
                        }
                    });
                }
                else {
                    // Without auto-login, both scripts are sent without waiting for either result.
                    webView.evaluateJavascript(jsInputUser, null);
                    webView.evaluateJavascript(jsInputPassword, null);
                }

            }

        }
    }
    /**
     * collectCredentials only ever calls onActionSuccess(0) or onActionIgnored.
     */
    public interface collectCredentialsCallback {
        void onActionSuccess(int response);
        void onActionFailure(Throwable failure);
        void onActionIgnored();
    }
    public void collectCredentials(scantowebBrowser webView, collectCredentialsCallback callback) {
        if (!ENABLED) {
            callback.onActionIgnored();
            return;
        }
        if (bDisplayLog) Log.i(logtag, "--- collectCredentials");
        String url = webView.getUrl();
        if (bDisplayLog) Log.i(logtag, "--- collectCredentials "+url+" = "+LOGIN_URL);
        // Needs an exact URL match, query included, unlike fillLoginCredentials, unless a declined
        // prompt left sl_tryagain.
        if (url.equals(LOGIN_URL) || _STATUS == statusSaveLogin.sl_tryagain) {
            _STATUS = statusSaveLogin.sl_loginpage;

            String collectUserName = INPUT_USER + ".value";
            String collectPassword = INPUT_PASSWORD + ".value";
            // Reads the username, then the password, each from the previous callback; each result
            // arrives as a JSON-encoded string and goes through fieldValue.
            webView.evaluateJavascript(collectUserName, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (bDisplayLog) Log.i(logtag, "--- collectCredentials onReceiveValue 1:" + s);
                    TEMP_USERNAME = fieldValue(s);
                    webView.evaluateJavascript(collectPassword, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            if (bDisplayLog) Log.i(logtag, "--- collectCredentials onReceiveValue 2");
                            TEMP_PASSWORD = fieldValue(s);
                            // The result of this third read is ignored; success is reported from
                            // its callback, after both temporary values are set.
                            webView.evaluateJavascript(collectPassword, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    callback.onActionSuccess(0);
                                }
                            });
                        }
                    });
                }
            });
        }
        else {
            // Off the login page, success is reported without reading anything, and the temporary
            // values are left as they were.
            callback.onActionSuccess(0);
        }
    }
    // A field's value comes back as a JSON string, or as null when there is no such field
    private static String fieldValue(String json) {
        try {
            // Wrapping the value in brackets lets JSONArray undo the escaping. For example,
            // "\"bob\"" becomes ["bob"] and then bob; the reply null, or any other reply that is
            // not a string, gives "".
            return json.startsWith("\"") ? new JSONArray("[" + json + "]").getString(0) : "";
        } catch (JSONException e) {
            return "";
        }
    }
    /**
     * Prompts only when a username was collected and it or the password differs from the stored
     * one. For example, stored bob/x and collected bob/y differ in the password, so the prompt is
     * shown. Yes stores both collected values; No clears them and sets sl_tryagain.
     */
    public void promptToSave() {
        if (!ENABLED) return; // not enabled
        if (bDisplayLog) Log.i(logtag, "--- promptToSave()");
        if (TextUtils.isEmpty(TEMP_USERNAME)) return;
        boolean bPromptToSaveCredentials = false;
        String USER_VALUE = getUserName();
        String PASSWORD_VALUE = getPassword();
        if (USER_VALUE.equals(TEMP_USERNAME)) {
            if (PASSWORD_VALUE.equals(TEMP_PASSWORD)) {

            }
            else bPromptToSaveCredentials = true; // password differs
        }
        else bPromptToSaveCredentials = true;     // username differs
        if (bPromptToSaveCredentials) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setTitle("UP Scan")
                            .setMessage("Save username and password?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setUserName(TEMP_USERNAME);
                                    setPassword(TEMP_PASSWORD);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TEMP_USERNAME = "";
                                    TEMP_PASSWORD = "";
                                    _STATUS = statusSaveLogin.sl_tryagain;
                                }
                            })
                            .create();
                    dialog.show();
                }
            });
        }
    }
    /**
     * cDataKeyChain holds no state, so a new instance per access reads the same preferences.
     */
    private String getUserName() {
        return new cDataKeyChain().getUserName(mContext);
    }
    private String getPassword() {
        return new cDataKeyChain().getPasssword(mContext);
    }
    public void setUserName(String value) {
        new cDataKeyChain().setUserName(value, mContext);
    }
    public void setPassword(String value) {
        new cDataKeyChain().setPassword(value, mContext);
    }
    public String loginButton() {
        return "Log In";
    }
}
