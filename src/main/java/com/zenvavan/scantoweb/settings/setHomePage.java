package com.zenvavan.scantoweb.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.MainActivity;
import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.billing.scantowebRedemptionCode;
import com.zenvavan.scantoweb.browser.scantowebBrowser;

public class setHomePage {

    static final String logtag = "STW-setHomePage";
    static boolean bDisplayLog;
    MainActivity mContext;
    /**
     * Shared by the touch, key and OK handlers; it is replaced each time changeWebSite builds a
     * new dialog.
     */
    EditText tAddress;
    private AlertDialog entryDialog;
    /**
     * Acts as a checkbox, with its tag holding "1" (checked) or "0" (unchecked); navigateToAddress
     * reads the tag to decide whether to save the home page.
     */
    ImageButton bHomePage;
    scantowebBrowser mCurrentBrowser;
    /**
     * Index of the right-hand drawable in the array returned by getCompoundDrawables, which is
     * ordered left, top, right, bottom.
     */
    final int DRAWABLE_RIGHT = 2;

    public setHomePage(MainActivity context) {
        mContext = context;
        bDisplayLog = mContext.getResources().getBoolean(R.bool.displaylog); // Debug logging
    }

    public void changeWebSite(scantowebBrowser currentBrowser) {

        mCurrentBrowser = currentBrowser;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle("Scan to Web");
        builder.setMessage("Enter a website address");

        tAddress = new EditText(mContext);
        tAddress.setHint("URL");
        // Pre-filled with the browser's current URL so that small edits don't require retyping it.
        tAddress.setText(mCurrentBrowser.getUrl());
        tAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        tAddress.setOnKeyListener(addressGo);
        tAddress.setBackground(ContextCompat.getDrawable(mContext, R.drawable.textborder));
        tAddress.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btnx, 0);
        tAddress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts as hitting the X when it lands within the drawable's width from
                    // the right edge. For example, with a field 600 wide and a drawable 48 wide,
                    // any x of 552 or more clears the text.
                    if (event.getX() >= (tAddress.getWidth() - tAddress.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // clicked on the X
                        tAddress.setText("");
                        return true;
                    }
                }
                return false;
            }
        });

        // Dialog container
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(tAddress);

        // Checkbox with message inside linear layout
        LinearLayout linearLayout2 = new LinearLayout(mContext);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 10, 10, 10);

        bHomePage = new ImageButton(mContext);
        bHomePage.setImageResource(R.drawable.btn__checked40);
        bHomePage.setLayoutParams(lp);
        // Starts checked, so by default the address entered becomes the new home page.
        bHomePage.setTag("1");
        bHomePage.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        bHomePage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Each click flips both the image and the tag, keeping them in step.
                if (bHomePage.getTag().equals("1")) {
                    bHomePage.setImageResource(R.drawable.btn__unchecked40);
                    bHomePage.setTag("0");
                } else {
                    bHomePage.setImageResource(R.drawable.btn__checked40);
                    bHomePage.setTag("1");
                }
            }
        });

        // Textview for checkbox
        TextView textview_bhome = new TextView(mContext);
        textview_bhome.setText("Make home page");
        textview_bhome.setLayoutParams(lp);

        // Add to checkbox text to checkbox layout
        linearLayout2.addView(bHomePage);
        linearLayout2.addView(textview_bhome);

        // Add to dialog
        linearLayout.addView(linearLayout2);
        builder.setView(linearLayout);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty field makes OK just close the dialog without navigating.
                if (tAddress.getText().length() == 0) return;
                String navigateURL = tAddress.getText().toString();
                navigateToAddress(navigateURL);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Kept in a field because navigateToAddress dismisses it, including when it is reached
        // from the Enter key rather than a button.
        entryDialog = builder.create();
        entryDialog.show();
    }

    private View.OnKeyListener addressGo = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (bDisplayLog) Log.i(logtag, "---- onKeyListener.onKey");

            try {
                // Only the key-down event is acted on, so a single Enter press navigates once;
                // other keys return false and type normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    String navigateURL = tAddress.getText().toString();
                    navigateToAddress(navigateURL);
                    return true;
                }
            } catch (Exception e) {
                if (bDisplayLog)
                    Log.e(logtag, "---- onKeyListener.onKey " + e.getMessage());
            }
            return false;
        }
    };

    private void navigateToAddress(String navigateURL) {

        // The dialog is closed first, so it is gone whichever branch follows, including the redeem
        // shortcut.
        entryDialog.dismiss();

        // Typing "redeem" in any letter case opens the redemption-code dialog instead of loading a
        // page; the home page is not changed.
        if (navigateURL.equalsIgnoreCase("redeem")) {
            scantowebRedemptionCode dialog = new scantowebRedemptionCode(mContext);
            dialog.redemptionCode();
            return;
        }

        if (!navigateURL.startsWith("http")) {
            navigateURL = "http://" + navigateURL;
            // Show the full address
            mContext.btnAddress.setText(navigateURL);
        }

        // Saved only while the checkbox tag is "1", and it stores the address after the prefix has
        // been added.
        if (bHomePage.getTag().equals("1")) {
            // Store a new homepage
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            sharedPrefs.edit().putString("home_page", navigateURL).apply();
        }

        // The activity receives the URL before the browser starts loading it.
        mContext.uploadURL(navigateURL);

        // Open website
        mCurrentBrowser.loadUrl(navigateURL);
    }
}
