/*
 * Shows the stored preferences in a settings screen, lets the user toggle and edit them, and
 * writes them back to the default SharedPreferences. onCreate wires the views and click handlers.
 * onResume then calls setValues to load the current preference values into those views.
 * saveSettings copies the text fields and radio choices back when the user leaves with back, and
 * also before a configuration is built. Toggle buttons write their preference at once, and the
 * Scan to Configure flow posts every preference as JSON through AsyncSENDCONFIG, which opens the
 * resulting barcode page in a browser on success.
 */
package com.zenvavan.scantoweb.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.barcodescanner.BarcodeTypes;
import com.zenvavan.scantoweb.barcodescanner.mlkit.zenvavanScannerCamera;
import com.zenvavan.scantoweb.data.WebService;
import com.zenvavan.scantoweb.data.cData;
import com.zenvavan.scantoweb.data.secure.EncryptCommands;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class about extends Activity {
	
	/**
	 * Set from a boolean resource in onCreate and read by the logging calls throughout this class,
	 * including the listeners and the background task.
	 */
	public static boolean bDisplayLog;
	/**
	 * Request code passed with the URL scanner launch; onActivityResult stores the result of any
	 * launch that is not canceled.
	 */
	static final int BARCODE_SCAN_REQUEST = 309;
	String BARCODE_RESULT;
	EditText txtHomeURL;
	EditText txtAppend;
	RadioGroup radioSuffixGroup;
	RadioGroup radioScannerButtonGroup;
	/**
	 * Database helper created in onCreate; the duplicate reset handler opens it, clears the
	 * recorded duplicates and closes it again.
	 */
	private static cData oData;
	ImageButton btnContinuousTABSUBMIT;
	ImageButton btnContinuousTAB;
	ImageButton btnContinuousSUBMIT;
	ImageButton btnDuplicate;
	ImageButton btnDuplicateReset;
	Button btnScantoConfigure;
	
    /**
     * Pushes stored preferences into the views, so it must run after onCreate has assigned the
     * buttons, radio groups and text fields, which the call from onResume ensures. The repeat-scan
     * values are stored as strings and parsed, so only a decimal value is accepted by parseInt,
     * and any value other than 1 shows the unchecked icon.
     */
    private void setValues() {
		
		Resources oResources = getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        if (prefs.getBoolean("duplicate_scan", false)) {
        	btnDuplicate.setImageResource(R.drawable.btn__checked40);
		} else {
			btnDuplicate.setImageResource(R.drawable.btn__unchecked40);
		}

        if (Integer.parseInt(prefs.getString("repeat_scan_tabsubmit", "0"))==1) {
        	btnContinuousTABSUBMIT.setImageResource(R.drawable.btn__checked40);
		} else {
			btnContinuousTABSUBMIT.setImageResource(R.drawable.btn__unchecked40);
		}
        
        if (Integer.parseInt(prefs.getString("repeat_scan_tab", "0"))==1) {
        	btnContinuousTAB.setImageResource(R.drawable.btn__checked40);
		} else {
			btnContinuousTAB.setImageResource(R.drawable.btn__unchecked40);
		}
        
        if (Integer.parseInt(prefs.getString("repeat_scan_submit", "0"))==1) {
        	btnContinuousSUBMIT.setImageResource(R.drawable.btn__checked40);
		} else {
			btnContinuousSUBMIT.setImageResource(R.drawable.btn__unchecked40);
		}
        
        // A missing scanner_buttons defaults to "1"; a stored value other than 0 or 1 leaves the
        // group's current selection untouched.
        switch(Integer.parseInt(prefs.getString("scanner_buttons", "1"))){
		case 0:
			radioScannerButtonGroup.check(R.id.scanbutton0);
			break;
		case 1:
			radioScannerButtonGroup.check(R.id.scanbutton1);
			break;
		}
		
		// The stored value is the tag of the radio button saved by saveSettings; 0 to 4 and 6 each
		// map to one button, so a stored 5 or any other number selects nothing here.
		switch(Integer.parseInt(prefs.getString("scan_suffix", "0"))){
		case 0:
			radioSuffixGroup.check(R.id.radioButton0);
			break;
		case 1:
			radioSuffixGroup.check(R.id.radioButton1);
			break;
		case 2:
			radioSuffixGroup.check(R.id.radioButton2);
			break;
		case 3:
			radioSuffixGroup.check(R.id.radioButton3);
			break;
		case 4:
			radioSuffixGroup.check(R.id.radioButton40);
			break;			
		case 6:
			radioSuffixGroup.check(R.id.radioButton6);
			break;
		}
        
		// A missing home_page falls back to the default string resource, and the appended text
		// defaults to empty.
		txtHomeURL.setText(prefs.getString("home_page", oResources.getString(R.string.default_home_page)));
		txtAppend.setText(prefs.getString("append_url", ""));
		
	}

	@Override
	protected void onResume() {
        super.onResume();
        setValues();
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_scantoweb);
		FirebaseApp.initializeApp(this);
		bDisplayLog = getResources().getBoolean(R.bool.displaylog);
		
		// This label is used only if the package manager lookup throws; either way the app name is
		// prefixed before display.
		String sVersion = "6.0.x";
		try {
			sVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		sVersion = "Scan to Web " + sVersion;
		TextView txtVersion = findViewById(R.id.lblVersion);
		txtVersion.setText(sVersion);
		
		oData = new cData(about.this);
		
        findViewById(R.id.btnSettingsClearCache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	AlertDialog.Builder oAlert = new AlertDialog.Builder(about.this);
            	oAlert.setTitle("Clear cache")
            	.setMessage("Are you sure you want to clear the web cache?")
            	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			// A throwaway WebView is enough because clearCache(true) clears the
            			// app-wide WebView cache, including files on disk, not only this
            			// instance's.
            			WebView wv = new WebView(about.this);
            			wv.clearCache(true);
            		}
            	})
            	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            		}
            	})
            	.setIcon(android.R.drawable.ic_dialog_alert)
            	.show();
            	
            }
        });

        findViewById(R.id.btnJavaScript).setOnClickListener(btnJavaScript_OnClick);
        
        findViewById(R.id.btnSettingsJSHelp).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/javascript-after-scan/"));
				startActivity(browserIntent);
			}
		});
        
        findViewById(R.id.btnSettingsBarcode).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent oIntent = new Intent(v.getContext(), AppSettings.class);
    			startActivity(oIntent);
            }
        });
        
        findViewById(R.id.btnSettingsBarcodeTypes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent oIntent = new Intent(v.getContext(), BarcodeTypes.class);
    			startActivity(oIntent);
            }
        });

        btnScantoConfigure = findViewById(R.id.btnScantoConfigure);
        // Html.fromHtml renders the em-space entities and line breaks, so the button label appears
        // as three indented lines.
        btnScantoConfigure.setText(Html.fromHtml("<div>&emsp;&emsp;&emsp;&emsp;&emsp;Create<br/>&emsp;&emsp;&emsp;&emsp;&emsp;Scan to Configure<br/>&emsp;&emsp;&emsp;&emsp;&emsp;barcode</div>"));
        btnScantoConfigure.setOnClickListener(btnScanToConfigure_OnClick);

        radioSuffixGroup = findViewById(R.id.radioGroup);
        radioScannerButtonGroup = findViewById(R.id.radioGroupScanButton);
        
        findViewById(R.id.btnScanURL).setOnClickListener(btnURLScan_OnClick);

        TextView txtJavaScript = findViewById(R.id.txtJSCRIPT);
        // The script is read here once for the label; openDialog rereads the preference each time
        // it opens.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String sJavaScriptSetting = prefs.getString("javascript", getString(R.string.javascript_default));
        
        txtJavaScript.setText(sJavaScriptSetting);
        
        txtHomeURL = findViewById(R.id.txtAddressSettings);
        txtAppend = findViewById(R.id.txtAppendURL);
        
        findViewById(R.id.btnSettingsBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				about.this.onBackPressed();
			}
		});
        
        // Writing the value straight back stores the default script when none was saved, so the
        // key is present in prefs.getAll() when Scan to Configure exports it.
        SharedPreferences.Editor editor = prefs.edit();
		editor.putString("javascript", sJavaScriptSetting);
		editor.apply();
		
		// Each repeat-scan toggle reads its preference, flips it between "0" and "1", swaps the
		// icon to match and applies at once; the values stay strings because setValues parses them
		// with Integer.parseInt.
		btnContinuousSUBMIT = findViewById(R.id.btnSettingsContinuousSUBMIT);
		btnContinuousSUBMIT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());
				int iValue = 0;
				if (Integer.parseInt(prefs.getString("repeat_scan_submit", "0"))==1) {
					btnContinuousSUBMIT.setImageResource(R.drawable.btn__unchecked40);
					iValue = 0;
				} else {
					iValue = 1;
					btnContinuousSUBMIT.setImageResource(R.drawable.btn__checked40);
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("repeat_scan_submit", Integer.toString(iValue));
				editor.apply();
			}
		});
		
		btnContinuousTAB = findViewById(R.id.btnSettingsContinuousTAB);
		btnContinuousTAB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());
				int iValue = 0;
				if (Integer.parseInt(prefs.getString("repeat_scan_tab", "0"))==1) {
					btnContinuousTAB.setImageResource(R.drawable.btn__unchecked40);
					iValue = 0;
				} else {
					btnContinuousTAB.setImageResource(R.drawable.btn__checked40);
					iValue = 1;
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("repeat_scan_tab", Integer.toString(iValue));
				editor.apply();
			}
		});
		
		btnContinuousTABSUBMIT = findViewById(R.id.btnSettingsContinuousSUBMITAFTERTAB);
		btnContinuousTABSUBMIT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());
				int iValue = 0;
				if (Integer.parseInt(prefs.getString("repeat_scan_tabsubmit", "0"))==1) {
					btnContinuousTABSUBMIT.setImageResource(R.drawable.btn__unchecked40);
					iValue = 0;
				} else {
					btnContinuousTABSUBMIT.setImageResource(R.drawable.btn__checked40);
					iValue = 1;
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("repeat_scan_tabsubmit", Integer.toString(iValue));
				editor.apply();
			}
		});
		
		btnDuplicateReset = findViewById(R.id.btnSettingsDuplicateReset);
		btnDuplicateReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The database is opened before resetDuplicate and closed after it; the dialog
				// only confirms the reset and, being not cancelable, must be dismissed with OK.
				oData.open();
				oData.resetDuplicate();
				oData.close();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
		        alertDialogBuilder.setTitle("Scan to Web");
		        alertDialogBuilder
		            .setMessage("Duplicate scans have been cleared.")
		            .setPositiveButton("OK",null)
		            .setCancelable(false);
		            AlertDialog alert = alertDialogBuilder.create();
		            alert.show();		            
			}
		});
		
		// Unlike the repeat-scan toggles, duplicate_scan is stored as a boolean, so it is read
		// with getBoolean and written with putBoolean.
		btnDuplicate = findViewById(R.id.btnSettingsDuplicate);
		btnDuplicate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());
				int iValue = 0;
                if (prefs.getBoolean("duplicate_scan", false)) {
                	btnDuplicate.setImageResource(R.drawable.btn__unchecked40);
                	iValue = 0;
				} else {
					btnDuplicate.setImageResource(R.drawable.btn__checked40);
					iValue = 1;
				}
				SharedPreferences.Editor editor = prefs.edit();
				if (iValue==1) {
					editor.putBoolean("duplicate_scan", true);
				} else {
					editor.putBoolean("duplicate_scan", false);
				}
				editor.apply();
			}
		});
		
	}

	@Override
	public void onBackPressed() {
		saveSettings();
		super.onBackPressed();
	}

	private View.OnClickListener btnURLScan_OnClick = new View.OnClickListener() {
        public void onClick(View v) {

			if (bDisplayLog) Log.i("Scan to Web", "--------------------------------------------------------- btnURLScan_OnClick");
			startURLScanner();
			
        }
	};
	
	private View.OnClickListener btnScanToConfigure_OnClick = new View.OnClickListener() {
        public void onClick(View v) {

			if (bDisplayLog) Log.i("Scan to Web", "--------------------------------------------------------- btnScanToConfigure_OnClick");
			
			// Saving first puts the current form values into preferences, because the export below
			// reads SharedPreferences rather than the views.
			saveSettings();
			
			AlertDialog.Builder oAlert = new AlertDialog.Builder(v.getContext());
    	    oAlert.setTitle("Scan to Configure");
    	    oAlert.setMessage("Create a Scan to Configure barcode\r\n\r\nPlease enter a title and your email address (optional).");
    	    
    	    final EditText tTitle = new EditText(v.getContext());
    	    tTitle.setHint("Title");
    	    final EditText tEmail = new EditText(v.getContext());
    	    tEmail.setHint("Your email (optional)");
    	    tEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    	    
    	    final LinearLayout lay = new LinearLayout(v.getContext());
    	    lay.setOrientation(LinearLayout.VERTICAL);

            lay.addView(tTitle);
            lay.addView(tEmail);
    	    oAlert.setView(lay);
            
            oAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                
                	// An empty title closes the dialog without building or sending anything, while
                	// an empty email is still sent.
                	if (tTitle.getText().length()==0) return;

                	// The random id names this configuration and is handed to AsyncSENDCONFIG,
                	// which uses it to build the page address opened on success.
                	String sID = UUID.randomUUID().toString();
                	String sTitle = tTitle.getText().toString();
                	String sDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                	String sEmail = tEmail.getText().toString();
                	
                	// Preference keys that are not exported into the configuration
            		final String [] sIgnore = new String[] { "variations_seed_native_stored", "use_old_scantoweb", "license_check", "settings" };

            		// The posted body has the shape
            		// {"scantoweb":[{"id","title","device","deviceid","email","javascript","values":[{key:value,...}]}]},
            		// with exactly one element in each array.
            		JSONObject jScantoWeb = new JSONObject();
    				JSONObject jValues = new JSONObject();
    				JSONArray jScanToWeb = new JSONArray();
    				JSONArray jArray = new JSONArray();
    				JSONObject oPostData = new JSONObject();
    				try {
    					jScantoWeb.put("id", sID);
    					jScantoWeb.put("title", sTitle);
    					jScantoWeb.put("device", "ANDROID");
    					jScantoWeb.put("deviceid", sDeviceID);
    					jScantoWeb.put("email", sEmail);
    					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(about.this);
    		        	Map<String,?> keys = prefs.getAll();
    					// Every preference except the ignored keys is copied in its toString form,
    					// so booleans become "true" or "false" and strings pass unchanged. The
    					// javascript entry instead goes onto the outer object, hex-encoded by
    					// EncryptCommands.CryptHEX, and the continue keeps it out of values.
    					for(Map.Entry<String,?> entry : keys.entrySet()){
							if (entry.getKey().equals("javascript")) {
								jScantoWeb.put("javascript", EncryptCommands.CryptHEX(entry.getValue().toString()));
								continue;								
							}
							if (!Arrays.asList(sIgnore).contains(entry.getKey()))
							  jValues.put(entry.getKey(), entry.getValue().toString());
					    }
    					jArray.put(jValues);	
    					jScantoWeb.put("values", jArray);
    					jScanToWeb.put(jScantoWeb);
    					oPostData.put("scantoweb", jScanToWeb);
    				} catch (JSONException e1) {
    					// On a JSON error the exception is reported and the partly built object is
    					// still sent below.
    					FirebaseCrashlytics.getInstance().recordException(e1);
    					e1.printStackTrace();
    				}
    				if (bDisplayLog) Log.e("STW_JSON", oPostData.toString());
    				// The network call runs in the background task; the JSON text and the id are
    				// its two parameters in that order.
    				new AsyncSENDCONFIG().execute(oPostData.toString(), sID);
                }
            });

            oAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            oAlert.show();
            
        }
	};

	private View.OnClickListener btnJavaScript_OnClick = new View.OnClickListener() {
        public void onClick(View v) {
        	openDialog();
        } 
	};
	
	/**
	 * A canceled scan returns before touching data; otherwise the scanner's "result" extra
	 * replaces home_page, and onResume then shows it in the field.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (bDisplayLog) Log.i("Scan to Web", "--------------------------------------------------------- onActivityResult");
		if (resultCode == RESULT_CANCELED) { return; }
		BARCODE_RESULT = data.getStringExtra("result");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("home_page", BARCODE_RESULT);
		editor.apply();
		if (bDisplayLog) Log.i("Scan to Web", "---- onActivityResult THE BARCODE VALUE IS: " + BARCODE_RESULT);
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void startURLScanner() {
		if (bDisplayLog) Log.i("Scan to Web", "--------------------------------------------------------- startURLScanner");
        // The prompt and URL_SCANNING "1" are extras for the scanner activity, whose answer comes
        // back to onActivityResult.
        Intent scannerIntent = new Intent(this, zenvavanScannerCamera.class);
        scannerIntent.putExtra("SCANNER_PROMPT", "Scan web site URL: QR CODE ONLY");
        scannerIntent.putExtra("URL_SCANNING", "1");
        startActivityForResult(scannerIntent, BARCODE_SCAN_REQUEST);
    }
	
	/**
	 * Shows the stored script, or the default resource, in an editable dialog. OK saves it
	 * immediately, updates the label in the main layout and selects suffix option 2; Cancel only
	 * shows a toast.
	 */
	private void openDialog() {
		
		LayoutInflater oLayoutInflater = LayoutInflater.from(this);
		View dialogView = oLayoutInflater.inflate(R.layout.javascript_dialog, null);
		final EditText subEditText = dialogView.findViewById(R.id.txtJavaScript);
		subEditText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("javascript", getString(R.string.javascript_default)));
		
		androidx.appcompat.app.AlertDialog.Builder oAlertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
		oAlertDialogBuilder.setView(dialogView);

		oAlertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialogInterface, int i) {
				
				String sJavaScript = subEditText.getText().toString();
				if (bDisplayLog) Log.i("Scan to Web", "JAVASCRIPT TO SAVE: " + sJavaScript);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(about.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("javascript", sJavaScript);
				editor.apply();
				
			    TextView txtJavaScript = findViewById(R.id.txtJSCRIPT);
			    txtJavaScript.setText(sJavaScript);
				
				Toast.makeText(getApplicationContext(), "JavaScript saved.", Toast.LENGTH_SHORT).show();
				// Saving a script also selects suffix option 2 (custom JavaScript), which setValues
				// maps to scan_suffix 2. The choice is stored only when saveSettings runs.
				RadioButton oRadioButton = findViewById(R.id.radioButton2);
				oRadioButton.setChecked(true);
			}
		});
      
		oAlertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialogInterface, int i) {
				Toast.makeText(about.this, "Canceled", Toast.LENGTH_LONG).show();
			}
		});

		oAlertDialogBuilder.show();
	}	

    private void saveSettings() {
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		String sHomePage = txtHomeURL.getText().toString();
		if (sHomePage.length() >= 1) {
			if (!sHomePage.startsWith("http")) {
				sHomePage = "http://" + sHomePage;
			}
			editor.putString("home_page", sHomePage);
		}
		
		String sAppendURL = txtAppend.getText().toString();
		editor.putString("append_url", sAppendURL);
		
		// The checked button's tag text is the stored value that setValues later parses back, so
		// each group needs a checked button carrying a tag.
		String sCheckedRadio = ((RadioButton)findViewById(radioSuffixGroup.getCheckedRadioButtonId())).getTag().toString();
		
		if (bDisplayLog) Log.i("SCAN TO WEB", "(((((((((((((((((((((((((((((((((((((((((((((((((((((((((((((");
		if (bDisplayLog) Log.i("SCAN TO WEB", "Radio selected: " + sCheckedRadio);
		if (bDisplayLog) Log.i("SCAN TO WEB", ")))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))");
		
		editor.putString("scan_suffix", sCheckedRadio);
		editor.putString("scanner_buttons", ((RadioButton)findViewById(radioScannerButtonGroup.getCheckedRadioButtonId())).getTag().toString());
		// This settings flag is one of the keys left out of the Scan to Configure export.
		editor.putString("settings", "true");
		editor.apply();
    	
    }
	
    /**
     * Posts the configuration JSON on a background thread, with params[0] as the JSON text and
     * params[1] as the configuration id. doInBackground keeps the reply and the id in fields so
     * onPostExecute, which runs on the UI thread, can read them.
     */
    private class AsyncSENDCONFIG extends AsyncTask<String, Void, Void> {

		String sResponse;
		String configureid;
		
		@Override
		protected Void doInBackground(String... params) {
			configureid = params[1];
			sResponse = WebService.sendConfigure(params[0], getResources().getString(R.string.webserviceurl));
			return null;
		}
      
		@Override
		protected void onPreExecute() {
		}
      
		@Override
		protected void onProgressUpdate(Void... values) {
		}
      
		@Override
		protected void onPostExecute(Void result) {
			Log.i("RemotePro", "WebService = " + sResponse);
			// Only a reply starting with SUCCESS opens the browser at the server's configure page
			// for this id; any other reply is logged to Crashlytics and a short error toast is
			// shown.
			if (sResponse.startsWith("SUCCESS")) {
				String sURL = getResources().getString(R.string.webserver) + "barcode/scantoconfigure_stw.aspx?configureid=" + configureid;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
				startActivity(browserIntent);
			} else {
				if (bDisplayLog) Log.e("STWCONFIG", sResponse);
				FirebaseCrashlytics.getInstance().log("STWCONFIG " + sResponse);
				Toast.makeText(getBaseContext(), "An error occurred, please try again", Toast.LENGTH_SHORT).show();
			}
		}
      
	}
    
}
