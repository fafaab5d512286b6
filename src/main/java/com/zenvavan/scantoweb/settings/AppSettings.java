/*
 * Shows the app's settings screen. It loads each option from the default SharedPreferences into
 * text fields, radio groups and check boxes, then writes them back when the user leaves. onCreate
 * reads every key, parsing stored strings with Integer.parseInt, and wires the buttons.
 * saveSettings later reads the same widgets and writes the same keys, so the two methods must stay
 * in step key by key and in value format. Saving runs on the back path (system back or the header
 * back button) and on the restart button, which then opens LaunchScreen. The widget fields are
 * assigned in onCreate, so saveSettings works only after onCreate has run.
 */
package com.zenvavan.scantoweb.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenvavan.scantoweb.LaunchScreen;
import com.zenvavan.scantoweb.R;

/**
 * Silences the IDE's possible-null inspection, which would otherwise flag the findViewById, getTag
 * and getText results used here without checks.
 */
@SuppressWarnings("ConstantConditions")
public class AppSettings extends Activity {

    /**
     * These widgets are kept as fields because saveSettings reads them after onCreate returns, and
     * they stay null until onCreate assigns them. The check boxes are not kept as fields;
     * saveSettings finds them again by id.
     */
    EditText txtscanSuffix;
    EditText txtPrompt;
    EditText txtscanPrefix;
    EditText txtscanStripEnd;
    EditText txtscanStripFront;
    /**
     * Each radio group is saved as the tag of its checked button, and onCreate maps the stored
     * number back to a button with a switch.
     */
    RadioGroup radioBarcodeGroup;
    RadioGroup radioHiddenCharactersGroup;
    RadioGroup radioEngineGroup;
    RadioGroup radioTargetGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        // This is the same default preferences file that saveSettings writes to, which is what
        // lets values round-trip between the two methods.
        final SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //get the button
        Button btnscannerhelp = findViewById(R.id.btnScannerMoreInfo);


        btnscannerhelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an https URI opens whatever app handles web links.
                // startActivity throws ActivityNotFoundException if no installed app can handle
                // it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://vendor.example/scantoweb/androidscannerapps.aspx"));
                startActivity(i);
            }
        });

        //save and go back to the launch screen
        Button btnrestart  = findViewById(R.id.btnRestartMe);
        btnrestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving first means LaunchScreen, started next, reads the new values. apply
                // updates the in-memory preferences at once, so they are visible even before the
                // disk write finishes.
                saveSettings();
                //open the launch screen again
                doRestart(AppSettings.this);
            }
        });

        //clear the web cache
        Button btnclearcache = findViewById(R.id.btnClearCache);
        btnclearcache.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog has a confirm and a cancel button, and only confirm clears anything.
                new AlertDialog.Builder(AppSettings.this)
                        .setTitle("Clear cache")
                        .setMessage("Are you sure you want to clear the web cache?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //clear the cache
                                WebView cacheClear = new WebView(AppSettings.this);
                                cacheClear.clearCache(true);
                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            // Nothing happens on No; the dialog closes itself.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }})
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }
        });

        //setup back button, saves and leaves the settings screen
        ImageButton btnExit = findViewById(R.id.btnAppSettingsBack);
        btnExit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This goes through onBackPressed so the header back button saves exactly as the
                // system back key does.
                onBackPressed();
        }
        });

        txtPrompt = findViewById(R.id.txtScannerPrompt);
        // These defaults apply only when a key is missing: the prompt falls back to a fixed text,
        // the prefix and suffix to empty, and both strip counts to "0".
        txtPrompt.setText(mySharedPreferences.getString("scanner_prompt_default","Scan a barcode"));
        txtscanPrefix = findViewById(R.id.txtPrefix);
        txtscanPrefix.setText(mySharedPreferences.getString("scan_resultprefix",""));
        txtscanSuffix = findViewById(R.id.txtSuffix);
        txtscanSuffix.setText(mySharedPreferences.getString("scan_resultsuffix",""));
        txtscanStripEnd = findViewById(R.id.txtStripEnd);
        txtscanStripEnd.setText(mySharedPreferences.getString("scan_stripend","0"));
        txtscanStripFront = findViewById(R.id.txtStripFront);
        // The key is spelled scan_stringfront here and in saveSettings, and both places must keep
        // the same spelling for the value to round-trip.
        txtscanStripFront.setText(mySharedPreferences.getString("scan_stringfront","0"));

        radioBarcodeGroup = findViewById(R.id.radioGroupBarcode);
        // The value is stored as a string, so anything that is not an integer makes parseInt throw
        // NumberFormatException and onCreate fails. For example, "3" checks radioButtonBC3, while
        // any number outside 0 to 4 falls to default and leaves the group's checked state as the
        // layout set it.
        int bcType = Integer.parseInt(mySharedPreferences.getString("barcode_type", "0"));
        switch (bcType) {
            case 0 :
                radioBarcodeGroup.check(R.id.radioButtonBC0);
                break;
            case 1 :
                radioBarcodeGroup.check(R.id.radioButtonBC1);
                break;
            case 2 :
                radioBarcodeGroup.check(R.id.radioButtonBC2);
                break;
            case 3 :
                radioBarcodeGroup.check(R.id.radioButtonBC3);
                break;
            case 4 :
                radioBarcodeGroup.check(R.id.radioButtonBC4);
                break;
            default:
                break;
        }

        radioHiddenCharactersGroup = findViewById(R.id.radioGroupHidden);
        // Same mapping for hidden characters, with only 0 to 2 recognised.
        int hc = Integer.parseInt(mySharedPreferences.getString("hidden_characters", "0"));
        switch (hc) {
            case 0 :
                radioHiddenCharactersGroup.check(R.id.radioButtonHidden0);
                break;
            case 1 :
                radioHiddenCharactersGroup.check(R.id.radioButtonHidden1);
                break;
            case 2:
                radioHiddenCharactersGroup.check(R.id.radioButtonHidden2);
                break;
            default:
                break;
        }

        radioTargetGroup = findViewById(R.id.radioGroupTarget);
        // The hyperlink target recognises only 0 and 1.
        int hyperlinkTarget =  Integer.parseInt(mySharedPreferences.getString("hyperlink_target_destination", "0"));
        switch (hyperlinkTarget) {
            case 0:
                radioTargetGroup.check(R.id.radioButtonTarget0);
                break;
            case 1 :
                radioTargetGroup.check(R.id.radioButtonTarget1);
                break;
            default:
                break;
        }

        // Boolean options are stored as "0" or "1"; on read, any value other than 0 counts as
        // checked. use_webtabs, scanner_beep and textarea_append are real booleans, as the browser
        // and the scanner read them.
        int fc = Integer.parseInt(mySharedPreferences.getString("camera_pos", "0"));
        final CheckedTextView ctv = findViewById(R.id.chkFrontCamera);
        // Any nonzero value checks the box, so a stored "2" shows as checked and is saved back as
        // "1".
        if ( fc == 0) {
            ctv.setChecked(false);
        } else {
            ctv.setChecked(true);
        }
        // CheckedTextView does not toggle itself on click outside a list, so each box gets a
        // listener that flips its own state. The new state reaches preferences only when
        // saveSettings runs.
        ctv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 if (ctv.isChecked()){
                     ctv.setChecked(false);
                 } else
                 {
                     ctv.setChecked(true);
                 }
            }
        });

        int js = Integer.parseInt(mySharedPreferences.getString("use_journeyscanner", "0"));
        final CheckedTextView cOldScan= findViewById(R.id.chkScannerOriginal);
        if ( js == 0) {
            cOldScan.setChecked(false);
        } else {
            cOldScan.setChecked(true);
        }
        cOldScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cOldScan.isChecked()){
                    cOldScan.setChecked(false);
                } else
                {
                    cOldScan.setChecked(true);
                }
            }
        });

        // Autofocus defaults to "1", so with no saved value the box starts checked; use_dom_method
        // below behaves the same way.
        int af = Integer.parseInt(mySharedPreferences.getString("camera_focus", "1"));
        final CheckedTextView cFocus= findViewById(R.id.chkScannerAutoFocus);
        if ( af == 0) {
            cFocus.setChecked(false);
        } else {
            cFocus.setChecked(true);
        }
        cFocus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cFocus.isChecked()){
                    cFocus.setChecked(false);
                } else
                {
                    cFocus.setChecked(true);
                }
            }
        });

        int udm = Integer.parseInt(mySharedPreferences.getString("use_dom_method", "1"));
        final CheckedTextView cuse_dom_method= findViewById(R.id.chkUse_Dom_Method);
        if ( udm == 0) {
            cuse_dom_method.setChecked(false);
        } else {
            cuse_dom_method.setChecked(true);
        }
        cuse_dom_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cuse_dom_method.isChecked()){
                    cuse_dom_method.setChecked(false);
                } else
                {
                    cuse_dom_method.setChecked(true);
                }
            }
        });

        // The boolean is read with a default of true and turned into 1 or 0 so the same zero test
        // applies. Web tabs, beep and text-area append therefore all start checked when unset.
        int ud = mySharedPreferences.getBoolean("use_webtabs", true) ? 1 : 0;
        final CheckedTextView cuse_webtabs= findViewById(R.id.chkUse_Tabs);
        if ( ud == 0) {
            cuse_webtabs.setChecked(false);
        } else {
            cuse_webtabs.setChecked(true);
        }
        cuse_webtabs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cuse_webtabs.isChecked()){
                    cuse_webtabs.setChecked(false);
                } else
                {
                    cuse_webtabs.setChecked(true);
                }
            }
        });

        int uold_scantoweb = Integer.parseInt(mySharedPreferences.getString("use_old_scantoweb", "0"));
        final CheckedTextView cOLD= findViewById(R.id.chkOldBrowser);
        if ( uold_scantoweb == 0) {
            cOLD.setChecked(false);
        } else {
            cOLD.setChecked(true);
        }
        cOLD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cOLD.isChecked()){
                    cOLD.setChecked(false);
                } else
                {
                    cOLD.setChecked(true);
                }
            }
        });

        int wba = mySharedPreferences.getBoolean("scanner_beep", true) ? 1 : 0;
        final CheckedTextView chkBeep= findViewById(R.id.chkScanBeep);
        if ( wba == 0) {
            chkBeep.setChecked(false);
        } else {
            chkBeep.setChecked(true);
        }
        chkBeep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkBeep.isChecked()){
                    chkBeep.setChecked(false);
                } else
                {
                    chkBeep.setChecked(true);
                }
            }
        });

        // Cached mode defaults to "0", so it starts unchecked when the key is absent.
        int uc = Integer.parseInt(mySharedPreferences.getString("use_cached", "0"));
        final CheckedTextView chkCached= findViewById(R.id.chkCached);
        if ( uc == 0) {
            chkCached.setChecked(false);
        } else {
            chkCached.setChecked(true);
        }
        chkCached.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkCached.isChecked()){
                    chkCached.setChecked(false);
                } else
                {
                    chkCached.setChecked(true);
                }
            }
        });

        int pa = mySharedPreferences.getBoolean("textarea_append", true) ? 1 : 0;
        final CheckedTextView chkText= findViewById(R.id.chkTextArea);
        if ( pa == 0) {
            chkText.setChecked(false);
        } else {
            chkText.setChecked(true);
        }
        chkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkText.isChecked()){
                    chkText.setChecked(false);
                } else
                {
                    chkText.setChecked(true);
                }
            }
        });

        // The engine number is logged before it is applied; only 0 to 2 are recognised, and other
        // values leave the group as the layout set it.
        int eng = Integer.parseInt(mySharedPreferences.getString("scanner_engine", "0"));
        Log.i("SCAN TO WEB", "ENGINE " + eng);
        radioEngineGroup = findViewById(R.id.radioGroupScanner);
        switch (eng) {
            case 0 :
                radioEngineGroup.check(R.id.radioScanner0);
                break;
            case 1 :
                radioEngineGroup.check(R.id.radioScanner1);
                break;
            case 2 :
                radioEngineGroup.check(R.id.radioScanner2);
                break;
            default:
                break;
        }

    }


    /**
     * Writes every widget back under the key onCreate read it from, batching all changes in one
     * editor so they land together on apply. It depends on the fields set in onCreate and on each
     * radio group having a checked button, because that button's tag is what gets stored.
     */
    public void saveSettings(){
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();
        myEditor.putString("scanner_prompt_default", txtPrompt.getText().toString());
        String stripFront = txtscanStripFront.getText().toString();
        // An empty strip field is stored as "0" rather than "". This matches onCreate's default
        // and keeps the value a parseable number.
        if (stripFront.length() == 0 ) {
            stripFront="0";
        }
        myEditor.putString("scan_stringfront",stripFront);
        String stripEnd = txtscanStripEnd.getText().toString();
        if (stripEnd.length() == 0) {
            stripEnd="0";
        }
        myEditor.putString("scan_stripend", stripEnd);
        myEditor.putString("scan_resultsuffix", txtscanSuffix.getText().toString());
        myEditor.putString("scan_resultprefix",txtscanPrefix.getText().toString());
        RadioButton barcodeRadio = findViewById(radioBarcodeGroup.getCheckedRadioButtonId());
        // The tag string is saved, not the button id, and onCreate parses it back with parseInt.
        // For a choice to survive a save and reload, each button's tag must be the number whose
        // switch case checks that same button.
        myEditor.putString("barcode_type",barcodeRadio.getTag().toString() );
        RadioButton hiddenRadio = findViewById(radioHiddenCharactersGroup.getCheckedRadioButtonId());
        myEditor.putString("hidden_characters", hiddenRadio.getTag().toString());
        CheckedTextView fc = findViewById(R.id.chkFrontCamera);
        if( fc.isChecked()) {
            // String-valued flags get "1" or "0", matching the parseInt reads in onCreate.
            myEditor.putString("camera_pos", "1");
        } else {
            myEditor.putString("camera_pos", "0");
        }
        CheckedTextView js = findViewById(R.id.chkScannerOriginal);
        if( js.isChecked()) {
            myEditor.putString("use_journeyscanner", "1");
        } else {
            myEditor.putString("use_journeyscanner", "0");
        }
        CheckedTextView af = findViewById(R.id.chkScannerAutoFocus);
        if (af.isChecked()) {
            myEditor.putString("camera_focus","1");
        } else {
            myEditor.putString("camera_focus", "0");
        }
        CheckedTextView ud = findViewById(R.id.chkUse_Tabs);
        if (ud.isChecked()) {
            // These three flags are written as real booleans to match onCreate's getBoolean.
            // Writing a string under the same key would make getBoolean throw ClassCastException
            // on the next load.
            myEditor.putBoolean("use_webtabs", true);
        } else {
            myEditor.putBoolean("use_webtabs", false);
        }
        CheckedTextView udm = findViewById(R.id.chkUse_Dom_Method);
        if (udm.isChecked()) {
            myEditor.putString("use_dom_method", "1");
        } else {
            myEditor.putString("use_dom_method", "0");
        }
        CheckedTextView wba = findViewById(R.id.chkScanBeep);
        if (wba.isChecked()) {
            myEditor.putBoolean("scanner_beep", true);
        } else {
            myEditor.putBoolean("scanner_beep", false);
        }
        CheckedTextView uc = findViewById(R.id.chkCached);
        if (uc.isChecked()) {
            myEditor.putString("use_cached", "1");
        } else {
            myEditor.putString("use_cached", "0");
        }
        CheckedTextView pa = findViewById(R.id.chkTextArea);
        if (pa.isChecked()) {
            myEditor.putBoolean("textarea_append", true);
        } else {
            myEditor.putBoolean("textarea_append", false);
        }
        CheckedTextView old = findViewById(R.id.chkOldBrowser);
        if (old.isChecked()) {
            myEditor.putString("use_old_scantoweb", "1");
        } else {
            myEditor.putString("use_old_scantoweb", "0");
        }
        // Engine and target follow the same tag rule as the barcode group: the stored tag must
        // parse to the case that checks the same button.
        RadioButton engineRadio = findViewById(radioEngineGroup.getCheckedRadioButtonId());
        myEditor.putString("scanner_engine", engineRadio.getTag().toString());

        RadioButton targetRadio = findViewById(radioTargetGroup.getCheckedRadioButtonId());
        myEditor.putString("hyperlink_target_destination", targetRadio.getTag().toString());

        //flag marking that the settings have been saved
        myEditor.putString("settings", "true");
        // apply writes to disk in the background, but in-memory reads see the new values at once.
        // That is why an activity started right after, as doRestart does, gets them.
        myEditor.apply();
    }

    /**
     * Starts LaunchScreen from the given context. The intent is built with the application
     * context, but startActivity runs on c, which here is this activity, so no new-task flag is
     * needed. AppSettings is not finished, so it stays below LaunchScreen on the back stack.
     */
    public static void doRestart(Context c) {
        Intent intent = new Intent(c.getApplicationContext(), LaunchScreen.class);
        c.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Settings are saved before calling super because super finishes the activity; the widget
        // fields are still valid at this point.
        saveSettings();
        super.onBackPressed();
    }

}
