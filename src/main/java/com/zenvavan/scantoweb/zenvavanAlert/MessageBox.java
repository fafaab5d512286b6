/*
 * Shows an HTML message, chosen by the integer extra MSG_MODE, inside a window sized to 90% of the
 * screen. onCreate wires the buttons and picks an asset file for the mode. It then fills the
 * asset's placeholders with the app version and the MESSAGE extra and loads the page into an
 * alertBrowser added to the layout's container. What OK does depends on the mode: modes 0 and 9
 * return result extras, mode 2 stores a session flag, and every button then finishes the activity.
 */
package com.zenvavan.scantoweb.zenvavanAlert;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.data.Session;
import com.zenvavan.scantoweb.data.fileManager;

public class MessageBox extends AppCompatActivity {

    int 					BROWSERID_MAIN;
    public int 				BROWSERID_ACTIVE;
    RelativeLayout 		    BROWSER_VIEW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_box);
        BROWSER_VIEW  = findViewById(R.id.browserContainer);

        // A tap outside the window no longer finishes the activity, so it ends through its buttons
        // or Back.
        this.setFinishOnTouchOutside(false);

        // Without the extra the mode is -1, which matches no case below: the default asset is
        // shown and OK only finishes.
        final int msg_mode = getIntent().getIntExtra("MSG_MODE",-1);

        String sMessage = "stw_redeem_invalid.htm";

        // The close icon finishes without setResult, so the caller gets the activity's default
        // result, RESULT_CANCELED, with no extras.
        ImageButton btnAlertClose = findViewById(R.id.btnClosevcmessage);
        btnAlertClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final Button btnCancel = findViewById(R.id.btnMessageCancel);
        final Button btnOK = findViewById(R.id.btnMessageOK);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (msg_mode == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("OKTOSEND", 1);
                    setResult(RESULT_OK, intent);
                }
                if (msg_mode == 2) {
                    // Add Persistent variable for one-time ignore message
                    new Session(MessageBox.this).setValue("ALERT_SKIPWARNING", "TRUE");
                }
                // Mode 9 has no case in the switch below, so its page is the default
                // update_available.htm, yet OK returns LOOKUPCLEAR=1.
                if (msg_mode == 9) {
                    Intent intent = new Intent();
                    intent.putExtra("LOOKUPCLEAR", 1);
                    setResult(RESULT_OK, intent);
                }
                // Each branch above sets its result or flag before this call, so it is in place
                // when the activity closes; other modes finish with no result.
                finish();
            }
        });

        String message = getIntent().getStringExtra("MESSAGE");
        // A missing or empty extra becomes "", so the [MESSAGE] replacement below never receives
        // null.
        if (TextUtils.isEmpty(message)) message = "";

        // Every branch assigns the asset name, so the initial value above is always replaced;
        // modes 3 and 6 share one page.
        switch (msg_mode) {

            case 0:
                sMessage = "pending_upload.htm";
                btnOK.setText("Start");
                break;

            case 1:
                sMessage = "upload_finished.htm";
                break;

            case 2:
                sMessage = "update_available.htm";
                // INVISIBLE hides Cancel but keeps its space in the layout.
                btnCancel.setVisibility(View.INVISIBLE);
                break;

            case 3:
            case 6:
                sMessage = "stw_redeem_invalid.htm";
                break;

            case 4:
                sMessage = "stw_redeem_goodvalue.htm";
                break;

            case 5:
                sMessage = "stw_redeem_redeemed.htm";
                break;

            default:
                sMessage = "update_available.htm";
                break;
        }

        // The version name and code are joined with a space, e.g. name 2.1 and code 21 give "2.1
        // 21" for [APPVERSION].
        PackageInfo		pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String		appver = pInfo.versionName;
        int 		appveri = pInfo.versionCode;
        sMessage= fileManager.readAssetsContent(this,sMessage);
        sMessage= sMessage.replace("[APPVERSION]", appver+" "+appveri);
        sMessage= sMessage.replace("[VALUEFOUND]", "");
        sMessage= sMessage.replace("[VALUEMORE]", "");
        // The message is inserted as given, after the other placeholders, so any markup in it
        // renders as HTML.
        sMessage= sMessage.replace("[MESSAGE]", message);

        WebView browser = new alertBrowser(this);
        browser.loadDataWithBaseURL(null, sMessage  , "text/html", "UTF-8",null);
        browser.setBackgroundColor(Color.TRANSPARENT);

        final RelativeLayout.LayoutParams browserParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        BROWSER_VIEW.addView(browser, browserParams);

        setWindowHeight(90);
        setWindowWidth(90);

    }

    /**
     * Sets the window height to a share of the display height, multiplying before the integer
     * division: 1920 px at 90 gives 172800 / 100 = 1728.
     */
    private void setWindowHeight(int percentage) {
        DisplayMetrics				dm = new android.util.DisplayMetrics();
        WindowManager.LayoutParams 	wmlp;

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;

        wmlp 		= getWindow().getAttributes();
        wmlp.height = (height * percentage) / 100 ;

        getWindow().setAttributes(wmlp);
    }

    /**
     * Same as setWindowHeight but for width: 1080 px at 90 gives 97200 / 100 = 972.
     */
    private void setWindowWidth(int percentage) {
        DisplayMetrics				dm = new android.util.DisplayMetrics();
        WindowManager.LayoutParams 	wmlp;

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        wmlp 		= getWindow().getAttributes();
        wmlp.width = (width * percentage) / 100;

        getWindow().setAttributes(wmlp);
    }

}
