/*
 * Runs a tabbed web browser whose pages can receive barcode values from a camera scan. onCreate
 * builds the main WebView inside BROWSER_VIEW, and openNewTab adds further WebViews, each tagged
 * with a generated view id and recorded through oData. BROWSERID_ACTIVE names the WebView that
 * back, refresh, print, upload and scanning act on, while BROWSERID_MAIN keeps the id of the first
 * one. A scan runs from startScanner to the camera activity, then through
 * barcodeHandlerMACHINEVISION and an optional duplicate check, and ends in finishScanner, which
 * writes the value into the field id stored on the active browser. File uploads go through a
 * chooser activity that either returns a URI or hands off to the system document picker.
 */
package com.zenvavan.scantoweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.Purchase;
import com.zenvavan.scantoweb.barcodescanner.BarcodeProcessing;
import com.zenvavan.scantoweb.barcodescanner.mlkit.zenvavanScannerCamera;
import com.zenvavan.scantoweb.zenvavanAlert.MessageBox;
import com.zenvavan.scantoweb.billing.AppRater;
import com.zenvavan.scantoweb.billing.BillingClientLifecycle;
import com.zenvavan.scantoweb.billing.scantowebSubscribe;
import com.zenvavan.scantoweb.browser.scantowebBrowser;
import com.zenvavan.scantoweb.browser.setBrowserValues;
import com.zenvavan.scantoweb.browserfiles.zenvavanFileChooser;
import com.zenvavan.scantoweb.data.cData;
import com.zenvavan.scantoweb.data.fileManager;
import com.zenvavan.scantoweb.data.secure.cSubscribe;
import com.zenvavan.scantoweb.settings.about;
import com.zenvavan.scantoweb.settings.scantoConfigure;
import com.zenvavan.scantoweb.settings.setHomePage;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public class MainActivity extends AppCompatActivity
{
	/**
	 * Opens the same activity as the About button; no separate settings screen is launched from
	 * here.
	 */
	public void openAppSettings() {
		//Open Settings Activity
		Intent intent = new Intent(this, about.class);
		startActivity(intent);
	}

	/**
	 * Read once in onCreate from the home_page preference, falling back to the default_home_page
	 * resource; goHome uses it as the repair value whenever the stored preference is unusable.
	 */
	String HOME_PAGE;
	SwipeRefreshLayout refreshLayout;
	/**
	 * Kept in a field so onStop can remove the exact instance that onStart registered; otherwise
	 * every restart would add one more listener.
	 */
	ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

	@Override
	protected void onResume()
	{
		//read and update preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string and parsed here; a missing value defaults to "1",
		// which locks portrait, and any other number leaves orientation to the system.
		int iOrientationLock = Integer.parseInt(prefs.getString("orientation_lock", "1"));

		switch (iOrientationLock){
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}
		super.onResume();
	}

	public void openPrinter() {
		// Prints whichever tab is in front, since BROWSERID_ACTIVE always follows the visible
		// WebView.
		WebView view = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);

		// Get a PrintManager instance
		PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

		// Get a print adapter instance
		PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter("Scan to Web");

		// An empty builder sets no attributes, so the print system's defaults and the user's
		// choices in its dialog apply.
		PrintAttributes.Builder builder = new PrintAttributes.Builder();

		// Create a print job with name and adapter instance
		if (printManager != null) {
			printManager.print("Scan to Web Document", printAdapter, builder.build());
		}
	}

	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onStart() {
		super.onStart();
		// Pull-to-refresh is enabled only while the active WebView sits at its very top, so a
		// downward swipe inside a scrolled page scrolls instead of reloading; scrollY 0 enables
		// it, scrollY 350 disables it.
		refreshLayout.getViewTreeObserver().addOnScrollChangedListener(
				mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						WebView view = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);
						int scrollY = view.getScrollY();
						if (scrollY == 0) {
							refreshLayout.setEnabled(true);
						} else {
							refreshLayout.setEnabled(false);
						}
					}
				});
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Removes the listener added in onStart so each start is paired with one removal.
		refreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
	}

	@Override
	public void onBackPressed() {
		// Back first walks the active tab's history; once that is empty a secondary tab is closed
		// and the main tab returns, and only on the main tab does Back finish the activity.
		if (bDisplayLog) { Log.i(logtag, "---- onBackPressed"); }

		WebView view = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);

		if (view.canGoBack()) {
			view.goBack();
		} else {
			if (BROWSERID_ACTIVE != BROWSERID_MAIN) {
				closeActiveTab();
			} else {
				finish();
			}
		}
	}

	/**
	 * Switches to the main tab and clears its history so Back cannot reach earlier pages, then
	 * loads the stored home page after repairing invalid values.
	 */
	public void goHome() {
		MainTab();
		WebView view = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);
		view.clearHistory();
		//load home page
		if (bDisplayLog) { Log.i(logtag, "---- btnGoHome_OnClick.loadURL"); }
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String home_page = prefs.getString("home_page", HOME_PAGE);
		if (bDisplayLog) { Log.i(logtag, "---- goHome() home_page='" + home_page + "'"); }
		//default home page handler
		if (home_page.length() <= 4) {
			// A stored value of four characters or fewer cannot be a usable address, so HOME_PAGE
			// replaces it and is written back; an empty string or "www" both reset the preference.
			home_page = HOME_PAGE;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("home_page", HOME_PAGE);
			editor.apply();
		}
		if (home_page.equals("NULL") || home_page.equals("http://") || home_page.equals("https://")) {
			home_page = HOME_PAGE;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("home_page", HOME_PAGE);
			editor.apply();
		}
		// The URL is reported to analytics before loading; uploadURL skips the bundled default.
		uploadURL(home_page);
		view.loadUrl(home_page);
	}

	public void uploadURL(String sURL) {
		// The bundled default home page is not reported, so only addresses differing from the
		// resource reach the stw_url event.
		if (sURL.equals(getResources().getString(R.string.default_home_page))) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("url", sURL);
		mFirebaseAnalytics.logEvent("stw_url", bundle);
	}

	/**
	 * Reports a scanned value under the stw_barcode analytics event, in a parameter named
	 * barcodetype.
	 */
	private void uploadScans(String sBarcode) {
		Bundle bundle = new Bundle();
		bundle.putString("barcodetype", sBarcode);
		mFirebaseAnalytics.logEvent("stw_barcode", bundle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		final Resources res = getResources();

		// This resource flag sets the static bDisplayLog, which gates every Log call in the class.
		bDisplayLog = res.getBoolean(R.bool.displaylog);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);

		//load home page from preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// HOME_PAGE keeps this value for the activity's lifetime; later preference edits are read
		// directly by goHome.
		HOME_PAGE = prefs.getString("home_page", res.getString(R.string.default_home_page));
		uploadURL(HOME_PAGE);

		//initialize the database
		try
		{
			if (bDisplayLog) { Log.i(logtag, "---- onCreate oData NEW"); }
			// The database is prepared once per creation, following the same open, work, close
			// pattern used everywhere else; a failure is only recorded to Crashlytics, so the
			// activity still starts.
			oData = new cData(this);
			oData.open();
			oData.initializeDB();
			oData.close();
		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			if (bDisplayLog) { Log.i(logtag, "---- oData.open() error: " + e.getMessage()); }
		}

		pbar = findViewById(R.id.pB1);

		BROWSER_VIEW = findViewById(R.id.browserContainer);
		btnAddress = findViewById(R.id.scanbrowser_txtAddress);
		// The address button starts by showing the home page and opens the change-website flow
		// when tapped.
		btnAddress.setText(HOME_PAGE);
		btnAddress.setOnClickListener(btnChangeAddress_OnClick);

		btnCUSTOMIZE = findViewById(R.id.btnCustomize);
		btnCUSTOMIZE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bDisplayLog) { Log.i("Scan to Web", "---- scanbrowser_btnCustomize_OnClick"); }
				try {
					// Opens the customization page in another app; if starting it throws, for
					// example when no app handles the link, the page loads in the active tab
					// instead.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/customize/"));
					startActivity(browserIntent);
				} catch (Exception e) {
					e.printStackTrace();
					WebView view = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);
					view.clearHistory();
					view.loadUrl("https://vendor.example/customize/");
				}
			}
		});

		listTabs = findViewById(R.id.lvTabSelector);

		btnMAIN = findViewById(R.id.btnMaintab);
		btnMAIN.setOnClickListener(btnMainTab_OnClick);

		btnTAB1 = findViewById(R.id.btntab1);
		btnTAB1.setOnClickListener(btnTabs_OnClick);

		btnTAB1CLOSE = findViewById(R.id.btntab1close);
		btnTAB1CLOSE.setOnClickListener(btnTabsClose_OnClick);

		// All three scan buttons share one listener, so they behave identically.
		findViewById(R.id.scanbrowser_btnScan1).setOnClickListener(btnScan_OnClick);
		findViewById(R.id.scanbrowser_btnScan2).setOnClickListener(btnScan_OnClick);
		findViewById(R.id.scanbrowser_btnScan3).setOnClickListener(btnScan_OnClick);
		findViewById(R.id.scanbrowser_btnGoBack).setOnClickListener(btnGoBack_OnClick);
		findViewById(R.id.scanbrowser_btnGoForward).setOnClickListener(btnGoForward_OnClick);
		findViewById(R.id.scanbrowser_btnGoHome).setOnClickListener(btnGoHome_OnClick);
		findViewById(R.id.scanbrowser_btnGoAbout).setOnClickListener(btnGoAbout_OnClick);
		findViewById(R.id.scanbrowser_btnPrint).setOnClickListener(btnPrint_OnClick);
		findViewById(R.id.scanbrowser_btnGoHelp).setOnClickListener(btnGoHelp_OnClick);

		//-- swipe to refresh
		refreshLayout = findViewById(R.id.swipeContainer);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Reloads the active tab and clears the spinner at once rather than waiting for
				// the page to finish.
				final WebView view = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);
				view.reload();
				refreshLayout.setRefreshing(false);
			}
		});

		scantowebBrowser BROWSER_WEB;
		//Linking the Java objects to the Layout's UI
		BROWSER_WEB = new scantowebBrowser(this, HOME_PAGE);
		// The main browser gets a generated id, and BROWSERID_MAIN keeps it so tab logic can tell
		// the main tab from secondary ones.
		BROWSERID_ACTIVE = View.generateViewId();
		BROWSERID_MAIN = BROWSERID_ACTIVE;
		BROWSER_WEB.setId(BROWSERID_ACTIVE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		// The main WebView fills the container; new tabs are stacked on top of it with the same
		// parameters.
		BROWSER_VIEW.addView(BROWSER_WEB, params);

		// Mode 0 hides the tab buttons, since no secondary tab exists yet.
		setButtons(0);
	}

	//----------- DATA  -------------------------------------------------------------------------
	static final String logtag = "STW-MainActivity";
	/**
	 * Static, so one database helper is shared by every instance of this activity; each caller
	 * opens it, performs one operation and closes it again.
	 */
	private static cData oData;

	static boolean bDisplayLog;

	/**
	 * Holds one WebView per tab; the child brought to the front is the one shown, and each tab is
	 * found by its view id.
	 */
	RelativeLayout BROWSER_VIEW;
	public ProgressBar pbar;

	/**
	 * View id of the tab every navigation, print, scan and upload action targets; public field.
	 */
	public int BROWSERID_ACTIVE;
	int BROWSERID_MAIN;

	Button btnMAIN;
	Button btnTAB1;
	Button btnTAB1CLOSE;
	Button btnCUSTOMIZE;
	public Button btnAddress;
	int iTab;

	// TABS VALUE
	Cursor cTabs;

	/**
	 * Drop-down list of tabs, filled from cTabs when more than one tab exists and hidden again on
	 * selection, pause or tab switch.
	 */
	ListView listTabs;

	//---- BROWSER BUTTON EVENTS  ----------------------------------
	private View.OnClickListener btnChangeAddress_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (bDisplayLog) { Log.i("Scan to Web", "---- scanbrowser_btnChangeAddress_OnClick"); }

			// Hands the active browser to setHomePage so the change-website flow acts on the tab
			// in front.
			setHomePage mSET = new setHomePage(MainActivity.this);
			scantowebBrowser BROWSER_WEB;
			BROWSER_WEB = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);
			mSET.changeWebSite(BROWSER_WEB);

		}
	};

	private View.OnClickListener btnGoHelp_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (bDisplayLog) { Log.i("Scan to Web", "---- scanbrowser_btnGoHelp_OnClick"); }
			//--open_help_activity
			Intent mIntent = new Intent(v.getContext(), help.class);
			startActivity(mIntent);
		}
	};

	private View.OnClickListener btnGoBack_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (bDisplayLog) { Log.i(logtag, "---- btnGoBack_OnClick " + BROWSERID_ACTIVE); }
			WebView view = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);
			// With no history this button does nothing, unlike the hardware Back, which then
			// closes the tab or finishes.
			if (view.canGoBack()) {
				view.goBack();
			}
		}
	};

	private View.OnClickListener btnGoAbout_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (bDisplayLog) { Log.i(logtag, "---- btnGoAbout_OnClick"); }
			Intent mIntent = new Intent(MainActivity.this, about.class);
			startActivity(mIntent);
		}
	};

	private View.OnClickListener btnGoForward_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (bDisplayLog) { Log.i(logtag, "---- btnGoForward_OnClick"); }
			WebView view = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);
			// With no forward history the button reloads the page instead.
			if (view.canGoForward()) {
				view.goForward();
			} else {
				view.reload();
			}
		}
	};

	private View.OnClickListener btnPrint_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (bDisplayLog) { Log.i(logtag, "---- btnPrint_OnClick"); }
			openPrinter();
		}
	};

	private View.OnClickListener btnGoHome_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (bDisplayLog) { Log.i(logtag, "---- btnGoHome_OnClick"); }
			// On the main tab Home reloads the home page; on a secondary tab it only brings the
			// main tab back, leaving its page as it was.
			if (BROWSERID_MAIN == BROWSERID_ACTIVE) {
				goHome();
			} else {
				//goto tab0
				MainTab();
			}
		}
	};


	private static final int FILE_CHOOSER = 0x00A6;
	private ValueCallback<Uri> mUM;
	/**
	 * Pending WebView upload callback; the result handlers answer it with URIs or null and then
	 * clear it, except when the chooser hands off to the system picker.
	 */
	private ValueCallback<Uri[]> fileCallbackUri;
	private String mCM;

	public void browserFileUpload(WebView pWebView,
								  ValueCallback<Uri[]> filePathCallback,
								  WebChromeClient.FileChooserParams fileChooserParams) {
		//file upload
		if (bDisplayLog) { Log.i("STW-MainActivity", "=== browserFileUpload " + BROWSERID_ACTIVE); }
		// ACTIVE_TASK 1 marks a file task, while startScanner sets 0 for scans.
		ACTIVE_TASK = 1;

		// cancel any pending chooser before replacing its callback
		if (fileCallbackUri != null) {
			// The earlier request is answered with null, which WebView treats as cancelled, so no
			// callback is left waiting.
			fileCallbackUri.onReceiveValue(null);
		}
		fileCallbackUri = filePathCallback;

		Intent intent = new Intent(this, zenvavanFileChooser.class);
		// The cast requires the requesting WebView to be a scantowebBrowser; its tapX plus 10 and
		// tapY are sent as the posX and posY extras.
		scantowebBrowser tWEB = (scantowebBrowser) pWebView;
		//--set the coordinates to tapX and tapY
		intent.putExtra("posX", tWEB.tapX + 10);
		intent.putExtra("posY", tWEB.tapY);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		// The chooser's answer arrives in fileActivityResult, not here.
		fileActivityResult.launch(intent);
		if (bDisplayLog) { Log.i("STW-MainActivity", "=== browserFileUpload " + tWEB.tapX + ", " + tWEB.tapY); }
	}

	public void dispatchFileIntentMain() {
		// System document picker for any MIME type, listing only openable documents; its answer
		// goes to fileActivityResultLauncherMain.
		Intent i = new Intent()
				.setType("*/*")
				.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setAction(Intent.ACTION_OPEN_DOCUMENT);
		fileActivityResultLauncherMain.launch(i);
	}

	/**
	 * Registered as a field initializer so registration happens before the activity starts, as the
	 * activity result API requires; it passes the single picked URI, or null on cancel, to the
	 * pending callback and clears it.
	 */
	ActivityResultLauncher<Intent> fileActivityResultLauncherMain = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (bDisplayLog) { Log.i("FILEUPLOAD", "------- fileActivityResultLauncherMain " + result.getResultCode()); }
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent intent = result.getData();
						Uri[] results = new Uri[] { intent.getData() };
						fileCallbackUri.onReceiveValue(results);
					} else {
						fileCallbackUri.onReceiveValue(null);
					}
					fileCallbackUri = null;
				}
			}
	);

	/**
	 * Receives the custom chooser's answer as a string extra; a cancelled chooser answers the
	 * pending callback with null.
	 */
	ActivityResultLauncher<Intent> fileActivityResult = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent intent = result.getData();
						String sURL = intent.getStringExtra("zenvavan_file");
						// The marker "dispatchFileIntent" asks for the system picker instead of a
						// file; returning early keeps fileCallbackUri pending so
						// fileActivityResultLauncherMain can answer it.
						if (sURL.equals("dispatchFileIntent")) {
							dispatchFileIntentMain();
							return;
						}
						if (bDisplayLog) { Log.i("FILEUPLOAD", sURL); }
						// Any other string is parsed as a URI and passed as a one-element array.
						Uri[] results = new Uri[] { Uri.parse(sURL) };
						fileCallbackUri.onReceiveValue(results);
					} else {
						fileCallbackUri.onReceiveValue(null);
					}
					fileCallbackUri = null;
				}
			}
	);

	/**
	 * Hands the URL to whichever app handles ACTION_VIEW for it.
	 */
	public void openFileURL(String sURL) {
		//open a file from any browser to Scan to View
		Uri mapUri = Uri.parse(sURL);
		Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
		startActivity(intent);
	}

	/**
	 * Adopts a WebView built elsewhere as a new tab: it gets a fresh id, becomes active, is
	 * stacked on top in BROWSER_VIEW and is stored with a "URL:"-prefixed display name; the tab
	 * button then shows the count returned by totalTabs.
	 */
	public void openNewTab(WebView BROWSER_NEWTAB, String URL) {
		//--save this into the database TAB
		BROWSERID_ACTIVE = View.generateViewId();
		if (bDisplayLog) { Log.i(logtag, "=== openNewTab: WEBVIEW " + BROWSERID_ACTIVE); }

		BROWSER_NEWTAB.setId(BROWSERID_ACTIVE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		BROWSER_VIEW.addView(BROWSER_NEWTAB, params);

		oData.open();
		oData.addTab(BROWSERID_ACTIVE, "URL:" + BROWSER_NEWTAB.getUrl(), BROWSER_NEWTAB.getUrl());
		int iTab = oData.totalTabs();
		oData.close();
		// Mode 2 marks a secondary tab as the one in front.
		setButtons(2);

		btnTAB1.setText(Integer.toString(iTab));
	}

	//---- TAB BUTTON EVENTS  --------------------------------------
	private View.OnClickListener btnMainTab_OnClick = new View.OnClickListener() {
		// With secondary tabs stored, the button just returns to the main tab; with none it acts
		// as Home and reloads the home page.
		@Override
		public void onClick(View v) {
			if (bDisplayLog) { Log.i(logtag, "---- btnMainTab_OnClick"); }

			oData.open();
			int iTab = oData.totalTabs();
			oData.close();

			if (iTab > 0) {
				MainTab();
			} else {
				goHome();
			}
		}
	};

	/**
	 * Brings the main WebView to the front of the container and makes it active; the buttons then
	 * show mode 1 if secondary tabs remain or mode 0 if none do.
	 */
	private void MainTab() {
		hideTabDropDown();
		BROWSER_VIEW.bringChildToFront(BROWSER_VIEW.findViewById(BROWSERID_MAIN));
		BROWSERID_ACTIVE = BROWSERID_MAIN;

		oData.open();
		int iTab = oData.totalTabs();
		oData.close();

		if (iTab > 0) {
			setButtons(1);
		} else {
			setButtons(0);
		}
	}

	/**
	 * Returns to the main tab and loads the given URL there.
	 */
	public void MainTab(String URL) {
		MainTab();
		final WebView view = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);
		view.loadUrl(URL);
	}

	/**
	 * The tab list is queried afresh on every tap, and the previous cursor is closed first so only
	 * one stays open; a single tab opens directly, several are offered in the drop-down.
	 */
	private final View.OnClickListener btnTabs_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cTabs != null) cTabs.close();
			oData.open();
			cTabs = oData.tabList();
			oData.close();

			// A null cursor leaves the buttons and list as they are.
			if (cTabs == null) {
				return;
			}

			if (bDisplayLog) { Log.i(logtag, "---- btnTABS_OnClick TAB COUNT:" + cTabs.getCount()); }
			setButtons(2);

			if (cTabs.getCount() == 1) {
				cTabs.moveToFirst();
				// Column 0 is read as the tab's view id, which openSelectedTab looks up in
				// BROWSER_VIEW.
				openSelectedTab(cTabs.getInt(0));
			} else {
				tablistAdapter dataAdapter = new tablistAdapter(MainActivity.this,
						cTabs,
						0);
				listTabs.setAdapter(dataAdapter);
				listTabs.setVisibility(View.VISIBLE);
				listTabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
						// The clicked list position is the same row in cTabs, which must still be
						// open here.
						cTabs.moveToPosition(position);
						if (bDisplayLog) { Log.i(logtag, "==== selected: " + position + " :" + cTabs.getString(0) + " :" + cTabs.getString(cTabs.getColumnIndex("displayname"))); }
						openSelectedTab(cTabs.getInt(0));
						listTabs.setVisibility(View.GONE);
					}
				});
			}
		}
	};

	private View.OnClickListener btnTabsClose_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (bDisplayLog) { Log.i(logtag, "---- btnTabsClose_OnClick"); }
			closeActiveTab();
		}
	};

	/**
	 * Only a secondary tab is removed, from both the database and the container; on the main tab
	 * nothing is removed and only the count and buttons refresh. In both cases MainTab runs last
	 * and the main WebView becomes active.
	 */
	private void closeActiveTab() {
		hideTabDropDown();

		oData.open();

		//DELETING NOT MAIN
		if (BROWSERID_MAIN != BROWSERID_ACTIVE) {

			//--remove the tab from the database
			oData.removeTab(BROWSERID_ACTIVE);

			//--close the webview
			BROWSER_VIEW.removeView(BROWSER_VIEW.findViewById(BROWSERID_ACTIVE));
			BROWSERID_ACTIVE = BROWSERID_MAIN;

		} // END

		int iTab = oData.totalTabs();
		oData.close();
		btnTAB1.setText(Integer.toString(iTab));
		if (bDisplayLog) { Log.i(logtag, "NUMBER OF TABS: " + iTab); }
		// Zero or fewer remaining tabs hide the tab buttons; MainTab below reaches mode 0 by the
		// same count.
		if (iTab <= 0) {
			if (bDisplayLog) { Log.i(logtag, "NUMBER OF TABS: " + iTab + " ATTEMPTING TO HIDE BUTTONS"); }
			setButtons(0);
		}

		MainTab();
	}

	/**
	 * If the stored id no longer matches a view in the container, findViewById returns null and
	 * the next call throws; the catch informs the user and deletes that row so it is not offered
	 * again.
	 */
	private void openSelectedTab(int SELECTED_TABID) {
		if (bDisplayLog) { Log.i(logtag, "==== openSelectedTab: " + SELECTED_TABID); }

		try
		{
			final View selectedview = BROWSER_VIEW.findViewById(SELECTED_TABID);
			BROWSER_VIEW.bringChildToFront(selectedview);
			BROWSERID_ACTIVE = selectedview.getId();
			final WebView view = (WebView) selectedview;
			btnAddress.setText(view.getUrl());
		}
		catch (Exception e)
		{
			Toast.makeText(this, "This tab is no longer valid.", Toast.LENGTH_LONG).show();
			FirebaseCrashlytics.getInstance().recordException(e);
			//remove this from the database
			oData.open();
			oData.removeTab(SELECTED_TABID);
			oData.close();
		}
	}

	/**
	 * Mode 0 hides the tab buttons and shows customize; mode 1 means the main tab is in front with
	 * secondary tabs open and the close button disabled; mode 2 means a secondary tab is in front
	 * with close enabled. Other values change nothing.
	 */
	private void setButtons(int iSET) {
		switch (iSET) {
			case 0:
				//main gone
				btnMAIN.setBackground(getDrawable(R.drawable.tab_main0));
				// tabs gone
				btnTAB1.setVisibility(View.GONE);
				btnTAB1CLOSE.setVisibility(View.GONE);
				btnCUSTOMIZE.setVisibility(View.VISIBLE);
				break;
			case 1:
				//main gray closed
				btnTAB1.setVisibility(View.VISIBLE);
				btnTAB1CLOSE.setVisibility(View.VISIBLE);

				btnCUSTOMIZE.setVisibility(View.GONE);
				btnMAIN.setBackground(getDrawable(R.drawable.tab_main0));
				btnTAB1.setBackground(getDrawable(R.drawable.tab_tab1));
				btnTAB1CLOSE.setBackground(getDrawable(R.drawable.tab_close1));
				btnTAB1CLOSE.setEnabled(false);
				break;
			case 2:
				//main open
				btnTAB1.setVisibility(View.VISIBLE);
				btnTAB1CLOSE.setVisibility(View.VISIBLE);

				btnCUSTOMIZE.setVisibility(View.GONE);
				btnMAIN.setBackground(getDrawable(R.drawable.tab_main2));
				btnTAB1.setBackground(getDrawable(R.drawable.tab_tab2));
				btnTAB1CLOSE.setBackground(getDrawable(R.drawable.tab_close2));
				btnTAB1CLOSE.setEnabled(true);
				break;
		}
	}

	public void hideTabDropDown() {
		listTabs.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The tab drop-down is hidden whenever the activity leaves the foreground.
		hideTabDropDown();
	}

	//-------------MACHINE VISION BARCODE SCANNER EVENTS  --------------------------------------

	static final int BARCODE_SCAN_REQUEST = 909;  // The request code

	/**
	 * Builds a sales email with the installed version in the subject; if the version lookup
	 * throws, the fixed fallback string stays. With no email app installed a toast is shown
	 * instead.
	 */
	public void dialogEmailSales() {
		String APP_VERSION = "5.3.x";

		try {
			APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception ignored)
		{
		}

		String TO_EMAIL = "sales@vendor.example";

		String ADD_SUBJECT = "Scan to Web " + APP_VERSION + " Private Label - Android";
		String ADD_BODY = "Yes, I am interested in customizing Scan to Web with a Private Label app.\r\n\r\n";

		String[] TO = {TO_EMAIL};
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, ADD_SUBJECT);
		emailIntent.putExtra(Intent.EXTRA_TEXT, ADD_BODY);
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Resets the prompt to the stored default before scanning, discarding any prompt set by a page
	 * request.
	 */
	public void dialogStartScanner() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SCANNER_PROMPT = prefs.getString("scanner_prompt_default", SCANNER_PROMPT_DEFAULT);
		startScanner();
	}

	public void dialogSubscribe() {
		Intent intent = new Intent(this, scantowebSubscribe.class);
		startActivity(intent);
	}

	/**
	 * Shows a message through the MessageBox activity, passing the mode and text as MSG_MODE and
	 * MESSAGE extras.
	 */
	public void mainmessageBox(int iResult, String sResult) {
		Intent intent = new Intent(this, MessageBox.class);
		intent.putExtra("MSG_MODE", iResult);
		intent.putExtra("MESSAGE", sResult);
		startActivity(intent);
	}

	/**
	 * Last scanned value, shared across the scan steps: set by the handlers, then read by
	 * checkDuplicateScans and finishScanner.
	 */
	String BARCODE_RESULT;
	String SCANNER_PROMPT_DEFAULT = "Scan a barcode";
	/**
	 * Prompt sent to the camera activity; set from preferences or from a page request before
	 * startScanner runs.
	 */
	String SCANNER_PROMPT;

	//0=BARCODE, 1=FILE
	int ACTIVE_TASK = 0;
	/**
	 * Holds two meanings in turn: whether duplicate checking is on, set in startScanner, and then
	 * whether this value is a duplicate, set in checkDuplicateScans.
	 */
	boolean bDuplicate;

	/**
	 * Only RESULT_OK continues: a handler result of -1 stops the flow, otherwise the value goes
	 * through the duplicate check when enabled or straight to finishScanner. Other result codes
	 * are ignored.
	 */
	ActivityResultLauncher<Intent> barcodeActivityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// A cancelled scan returns before the result data is read.
					if (result.getResultCode() == Activity.RESULT_CANCELED) {
						return;
					}
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent intent = result.getData();
						int iBARCODE_HANDLER = barcodeHandlerMACHINEVISION(result.getResultCode(), intent);
						if (iBARCODE_HANDLER == -1 ) { return; }
						if (bDisplayLog) { Log.i(logtag, "---- onActivityResult THE BARCODE VALUE IS: " + BARCODE_RESULT); }

						//check for duplicate scan
						if (bDuplicate) {
							checkDuplicateScans();
						} else {
							finishScanner();
						}
					}
				}
			}
	);

	//CAMERA barcode - DEFAULT
	private int barcodeHandlerMACHINEVISION(int requestCode, Intent data) {
		// The requestCode parameter receives the activity's result code; the method returns -1
		// when the caller must stop and 1 otherwise.
		if (bDisplayLog) { Log.i(logtag, "---- onActivityResult.EMBEDDED BARCODE SCANNER"); }
		try {
			// Forwards to the superclass with the fixed BARCODE_SCAN_REQUEST code, passing the
			// result code as the second argument.
			super.onActivityResult(BARCODE_SCAN_REQUEST, requestCode, data);

			if (requestCode == Activity.RESULT_OK) {
				BARCODE_RESULT = data.getStringExtra("result");

				//if/then STWCONFIGURE
				scantoConfigure configStanza = new scantoConfigure();
				// A value that scantoConfigure accepts is consumed as configuration and never
				// written into the page; -1 stops the caller.
				if (configStanza.scantoConfigure(this, BARCODE_RESULT)) { return(-1); }

				// Every other value is reformatted by BarcodeProcessing before use.
				BARCODE_RESULT = BarcodeProcessing.formatScannerresult(this, BARCODE_RESULT);

			} else {
				//requestCode == Activity.RESULT_CANCELED
				return(1);
			}

		} catch (Exception e) {
			// Any exception, for example from a null data intent, shows its text in a toast and
			// aborts the scan with -1.
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
			return(-1);
		}
		return(1);
	}

	/**
	 * Finds the page field by name before scanning: an asset script with [FIELDNAME] replaced runs
	 * in the active WebView, and only a result starting with "elementid:" stores the id and starts
	 * the scanner. Any other result starts no scan.
	 */
	public void startScanner(String sDomElement, String sInputPrompt) {
		final scantowebBrowser visible_POPUP_OR_VISIBLE_WEBVIEW = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);

		if (bDisplayLog) { Log.i(logtag, "---- startScanner using fieldName and Prompt" + sDomElement + "  " + sInputPrompt); }
		if (sInputPrompt != null && !sInputPrompt.isEmpty()) SCANNER_PROMPT = sInputPrompt;

		String script = fileManager.readAssetsContent(this, "dom_findbyname.js");
		script = script.replace("[FIELDNAME]", sDomElement);
		if (bDisplayLog) { Log.i(logtag, "---- startScanner using fieldName and Prompt\r\n" + script); }

		visible_POPUP_OR_VISIBLE_WEBVIEW.evaluateJavascript(script, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(final String result)
			{
				if (bDisplayLog) { Log.i(logtag, "---- startScanner evaluateJavascript get name = " + result); }

				// The script result arrives as a quoted JSON string, so the check includes the
				// opening quote and substring(11) skips the quote plus "elementid:";
				// "\"elementid:email|x\"" yields email as the first part.
				if (result.startsWith("\"elementid:"))
				{
					String[] aValues = result.substring(11).split("\\|");

					visible_POPUP_OR_VISIBLE_WEBVIEW.FIELD_INPUT_DOMID = aValues[0];

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startScanner();
						}
					});
				}
			}
		});
	}

	/**
	 * Sets the target field id directly, without a page lookup, and scans with the current prompt.
	 */
	public void startScanner(String sDomElement) {
		final scantowebBrowser visible_POPUP_OR_VISIBLE_WEBVIEW = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);
		visible_POPUP_OR_VISIBLE_WEBVIEW.FIELD_INPUT_DOMID = sDomElement;
		startScanner();
	}

	//GET THE CURRENT INPUT FIELD THEN START SCANNER
	private View.OnClickListener btnScan_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (bDisplayLog) { Log.i(logtag, "---- btnScan_OnClick"); }

			// A failed scanCheck stops the scan before the rater counts it.
			scanCheck checkScanner = new scanCheck(MainActivity.this, false);
			if (!checkScanner.stwScanCheck()) return;

			//APP RATER COUNT SCAN
			AppRater.app_launched(MainActivity.this);

			//read the scanner prompt from preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());

			// A button scan always uses the stored default prompt, replacing any prompt left by a
			// page request.
			SCANNER_PROMPT = prefs.getString("scanner_prompt_default", SCANNER_PROMPT_DEFAULT);
			startScanner();
		}
	};


	private void startScanner() {

		if (bDisplayLog) { Log.i(logtag, "---- startScanner()"); }

		// The duplicate setting is read fresh for each scan, so a preference change applies to the
		// next one.
		ACTIVE_TASK = 0;

		//check for duplicate scans via preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		bDuplicate = prefs.getBoolean("duplicate_scan", false);

		//-- EMBED CAMERA SCANNER
		Intent mIntent = new Intent(this, zenvavanScannerCamera.class);
		// The prompt reaches the camera activity as the SCANNER_PROMPT extra.
		mIntent.putExtra("SCANNER_PROMPT", SCANNER_PROMPT);

		//--now start the activity
		barcodeActivityResultLauncher.launch(mIntent);
	}

	/**
	 * Asks the database whether BARCODE_RESULT was seen before; if not, it is applied at once.
	 * Otherwise a dialog offers Stop, which drops the value, apply and continue, or clear the
	 * duplicate store and apply. The dialog cannot be cancelled and its key listener consumes
	 * every key, Back included, so a button must be chosen.
	 */
	private void checkDuplicateScans() {
		oData.open();
		bDuplicate = oData.duplicateCheck(BARCODE_RESULT);
		oData.close();
		if (bDuplicate) {
			String sDupMsg = "This value is a duplicate scan:\n" + BARCODE_RESULT + "\n\n";

			AlertDialog alertDialog = null;

			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setTitle("Scan to Web").setMessage(sDupMsg)
					.setPositiveButton("Stop",
							(dialog, which) -> {
								//no action
							})
					.setNegativeButton(
							"APPLY SCAN and CONTINUE",
							(dialog, which) -> {
								finishScanner();
							})
					.setNeutralButton(
							"APPLY SCAN and RESET",
							(dialog, which) -> {
								oData.open();
								oData.resetDuplicate();
								oData.close();
								Snackbar snackbar = Snackbar.make(getWindow().getDecorView().getRootView(), "Duplicate store cleared\n\n", Snackbar.LENGTH_LONG)
										.setAction("Action", null);
								// The snackbar text is enlarged to size 40 and allowed two lines
								// to fit the message.
								TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
								textView.setMaxLines(2);
								textView.setTextSize(40);
								snackbar.show();
								finishScanner();
							})
					.setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
							return true;
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		} else {
			finishScanner();
		}
	}

	/**
	 * Counts the scan toward the subscription tally, then writes BARCODE_RESULT into the field id
	 * stored on the active browser; if the user switched tabs during the scan, the tab now in
	 * front receives it.
	 */
	private void finishScanner() {
		//add this scan to the tally

		cSubscribe.addScan(MainActivity.this);

		//capture the web field that launched the barcode scanner
		final scantowebBrowser visible_POPUP_OR_VISIBLE_WEBVIEW = BROWSER_VIEW.findViewById(BROWSERID_ACTIVE);
		String sWebElement = visible_POPUP_OR_VISIBLE_WEBVIEW.FIELD_INPUT_DOMID;

		if (bDisplayLog) {
			Log.i(logtag, "---- onActivityResult THIS FIELD:" + sWebElement + " THIS VALUE:" + BARCODE_RESULT);
		}

		// run this against the active web browser
		setBrowserValues mBV = new setBrowserValues(this, visible_POPUP_OR_VISIBLE_WEBVIEW);
		mBV.updateWebInputDOM(sWebElement, BARCODE_RESULT);
	}

	/**
	 * Reads the SCAN_RESULT extra: request 0 with RESULT_OK formats the value and returns 1,
	 * request 0 with any other result returns -1, and other request codes return 1 without
	 * touching BARCODE_RESULT.
	 */
	private int barcodeHandlerTHIRDPARTY(int requestCode, int resultCode, Intent data) {

		if (bDisplayLog) { Log.i(logtag, "---- barcodeHandlerTHIRDPARTY.BARCODESCANNER"); }

		//THIRD PARTY BARCODE
		if (requestCode == 0) {
		//BARCODE RESPONSE
			if (resultCode == Activity.RESULT_OK) {
				//SUCCESSFUL BARCODE SCAN
				BARCODE_RESULT = data.getStringExtra("SCAN_RESULT");
				BARCODE_RESULT = BarcodeProcessing.formatScannerresult(this, BARCODE_RESULT);

				return(1);

			} else {
				//scan was not successful
				return(-1);
			}
		}
		return(1);
	}

	// PURCHASES CODE  -----------------------------------------------------------------------------------------------------------

	public void confirmSubscriptions() {
		// Attaches the application's billing lifecycle to this activity and observes its purchase
		// updates; each non-null list goes to registerPurchases. Observing with this activity as
		// owner stops delivery once it is destroyed.
		if (bDisplayLog) { Log.i(logtag, "--- confirmSubscriptions START BILLING FUNCTIONS"); }

		BillingClientLifecycle mLIFECYCLE = ((ScanToWebApp) getApplication()).getBillingClientLifecycle();
		getLifecycle().addObserver(mLIFECYCLE);

		// observe purchase updates from the billing client
		mLIFECYCLE.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
			@Override
			public void onChanged(List<Purchase> purchases) {
				if (bDisplayLog) { Log.i(logtag, "--- confirmSubscriptions purchaseUpdateEvent"); }
				if (purchases != null) {
					if (bDisplayLog) { Log.i(logtag, "--- confirmSubscriptions purchaseUpdateEvent - NOT NULL"); }
					registerPurchases(purchases);
				}
			}
		});
	}

	/**
	 * An empty list turns a stored status of 99.0 back to 0, and a non-empty list turns a status
	 * of 0 into 99.0; any other stored value is left as it is in both cases.
	 */
	private void registerPurchases(List<Purchase> purchases) {
		if (bDisplayLog) { Log.i(logtag, "--- confirmSubscriptions registerPurchases OWNED? : " + purchases.size()); }

		if (purchases.size() == 0) {

			if (cSubscribe.subscribeStatus(getApplicationContext()) == 99.0) {
				cSubscribe.setSubscribeStatus(0, getApplicationContext());
			}

			return;
		}

		for (Purchase pu : purchases) {
			// Only the first SKU of each purchase is read, and only for logging; the status change
			// does not depend on which product was bought.
			String sku = pu.getSkus().get(0);

			if (bDisplayLog) {
				Log.d(logtag, "-- confirmSubscriptions registerPurchases Log currently valid purchase with sku: " + sku);
			}

			// if the local status is not subscribed, mark it as subscribed
			if (cSubscribe.subscribeStatus(getApplicationContext()) == 0) {
				cSubscribe.setSubscribeStatus(99.0, getApplicationContext());
			}
		}
	}
}
