/*
 * Welcome screen that shows text chosen by the stored app status and gates entry to MainActivity
 * behind a permission round. The first press of the start button runs the permission check. Once
 * permissionsDone marks the check complete and relabels the button, a second press saves the
 * hide-welcome choice, moves a new install's status from 0 to 1, opens MainActivity and finishes
 * this activity. The permission result callback calls permissionsDone for every request code, so
 * the second step unlocks whether or not permissions were granted.
 */
package com.zenvavan.scantoweb;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.data.secure.cDataKeyChain;

public class vc0_Startup extends AppCompatActivity {

    int SCANTOWEB_STATUS; // 0 = new app, 10 to 40 = subscription problem
    cDataKeyChain cSubscribe;

    /**
     * Request code for the bulk permission request; onRequestPermissionsResult switches on it.
     */
    private static final int REQUEST_PERMISSIONS_RESULT = 0x60;

    Button btnStart;
    ToggleButton switchHideWelcome;

    //Geolocation permissions;
    GeolocationPermissions.Callback mGeolocationCallback;
    /**
     * Origin paired with mGeolocationCallback; the fine-location result passes it back when the
     * callback is set.
     */
    String mGeolocationOrigin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vc0_startup);

        // Learn More
        findViewById(R.id.btnLearnV6).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent vcLearn = new Intent(android.content.Intent.ACTION_VIEW);
                vcLearn.setData(Uri.parse("https://www.product-site.example/"));
                startActivity(vcLearn);
            }
        });

        cSubscribe = new cDataKeyChain();
        SCANTOWEB_STATUS = cSubscribe.getAppStatus(vc0_Startup.this);
        // Reset on each creation, so the first start press always runs the permission check.
        PERMISSIONCHECK_COMPLETE = false;

        switchHideWelcome = findViewById(R.id.swHideWelcome);
        TextView lblThankyou = findViewById(R.id.lblThankyou);
        TextView lblNotes = findViewById(R.id.lblNotes);

        btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(btnStart_OnClick);
        btnStart.setText(getResources().getString(R.string.vc0_startCheck));

        // Statuses outside the listed cases keep the labels from the layout.
        switch (SCANTOWEB_STATUS) {
            case 0: { // New App - No Intro
                lblThankyou.setText(getResources().getString(R.string.vc0_thankyou));
                lblNotes.setText(getResources().getString(R.string.vc0_notesnew));
                break;
            }
            case 10: // Previous PAID User - subscription issue
            case 20:
            case 30:
            case 40: {
                lblThankyou.setText("Your paid subscription has a problem.");
                lblNotes.setText("Please check Google Play\n(Cancelled, On Hold, Paused, or Expired.)");
                break;
            }
            case 50:
            case 99: {
                lblThankyou.setText(getResources().getString(R.string.vc0_typurchase));
                lblNotes.setText(getResources().getString(R.string.vc0_notesfeature));
                break;
            }
        } // switch
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private View.OnClickListener btnStart_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PERMISSIONCHECK_COMPLETE) {
                // Only writes true; an unchecked switch leaves any earlier saved value in place.
                if (switchHideWelcome.isChecked()) {
                    SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(vc0_Startup.this);
                    getPrefs.edit().putBoolean("hide_welcome",true).apply();
                }
                // Only a new install (status 0) is moved to status 1, which LaunchScreen then no
                // longer treats as new.
                if (SCANTOWEB_STATUS==0) {
                    cSubscribe.setAppStatus(1, vc0_Startup.this);
                }
                // HOMEscreen
                Intent newintent = new Intent(vc0_Startup.this, MainActivity.class);
                startActivity(newintent);
                // finish() keeps Back from returning to this screen.
                finish();

            } else {
                conductAppPermissionChecks();
              }
        }
    };

    private void conductAppPermissionChecks() {
        // Storage permissions
        verifyStoragePermissions(vc0_Startup.this);
    }

    /**
     * Returns every permission the app's manifest requests, or an empty array when none are
     * declared or the package lookup throws.
     */
    private String[] getRequiredPermissions() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            if (permissions != null && permissions.length > 0)
                return permissions;
        } catch (Exception e) {
            return new String[0];
        }
        return new String[0];
    }


    /*** START PERMISSIONS ***/
    // Scanner
    private final int REQUESTED_AUDIOSTATE = 19;
    private static final int REQUEST_FINE_LOCATION=0;

    boolean PERMISSIONCHECK_COMPLETE;

    public void verifyStoragePermissions(Activity activity) {
        // Only write-storage decides the path: if it is missing, every manifest permission is
        // requested at once; if it is granted, nothing is asked and the check completes right
        // away.
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    getRequiredPermissions(),
                    REQUEST_PERMISSIONS_RESULT
            );
        } else {
            // Permission granted
           permissionsDone();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each branch ends in permissionsDone, so a denied request still unlocks the start button.
        switch (requestCode) {

            case REQUEST_PERMISSIONS_RESULT:
            {
               permissionsDone();

                break;
            }

            // REQUEST_FINE_LOCATION is 0, so a request made with code 0 lands here.
            case REQUEST_FINE_LOCATION: {

                // The first result is passed to the callback with retain set to false, so the
                // geolocation decision is not remembered.
                boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (mGeolocationCallback != null) {
                    mGeolocationCallback.invoke(mGeolocationOrigin, granted, false);
                }
                permissionsDone();

                break;
            }

            /* The callback method gets the result of the request. */
            case REQUESTED_AUDIOSTATE: {
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(vc0_Startup.this, "Permission Granted!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(vc0_Startup.this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                permissionsDone();
                break;
            }

            default: {
                permissionsDone();
                break;
            }
        } // SWITCH
    }

    /**
     * Marks the check done and switches the button's label and background, which tells the user
     * the next press opens the app.
     */
    public void permissionsDone() {
        PERMISSIONCHECK_COMPLETE = true;
        btnStart.setText(getResources().getString(R.string.vc0_start));
        btnStart.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.buttonshape_go, null));
    }

    /*** END PERMISSIONS ***/

}
