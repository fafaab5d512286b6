/*
 * Settings screen for the barcodes the scanner accepts: a preference fragment fills part of the
 * layout, and a radio group picks a symbol group stored under "barcode_symbols". On back press,
 * the checked button's tag is saved. For groups 0 to 4, a fixed set of format values then
 * overwrites "barcode_type2", while group 5 leaves that set alone. When the displaylog resource is
 * true, each resume lists the stored set in a text view.
 */
package com.zenvavan.scantoweb.barcodescanner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.R;

import java.util.HashSet;
import java.util.Set;

public class BarcodeTypes extends AppCompatActivity {
    RadioGroup radioBarcodeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_types);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settingsBarcode, new SettingsFragment())
                .commit();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        radioBarcodeGroup = findViewById(R.id.radioGroupBarcode);
        // The stored group index selects the matching radio button. An index outside 0 to 5 leaves
        // the group's checked state untouched, and a non-numeric value makes parseInt throw.
        switch (Integer.parseInt(prefs.getString("barcode_symbols", "0"))){
            case 0:
                radioBarcodeGroup.check(R.id.radioButtonBC0);
                break;
            case 1:
                radioBarcodeGroup.check(R.id.radioButtonBC1);
                break;
            case 2:
                radioBarcodeGroup.check(R.id.radioButtonBC2);
                break;
            case 3:
                radioBarcodeGroup.check(R.id.radioButtonBC3);
                break;
            case 4:
                radioBarcodeGroup.check(R.id.radioButtonBC4);
                break;
            case 5:
                radioBarcodeGroup.check(R.id.radioButtonBC5);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(getResources().getBoolean(R.bool.displaylog))
            showBCTypes();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Saving runs after the default back handling and reads the radio group as it still stands
        // on this activity.
        saveSettings();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences_barcode, rootKey);
        }
    }

    private void showBCTypes(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> sBarcodeTypes = prefs.getStringSet("barcode_type2", new HashSet<>());
        String[] sTypes = sBarcodeTypes.toArray(new String[sBarcodeTypes.size()]);
        String txt = "DEBUG Barcode types: ";
        for (String type: sTypes) {
            // Every entry gets a trailing comma and space. HashSet order is not fixed, so the
            // listing order can vary between runs.
            txt += type + ", ";
        }
        TextView tv = findViewById(R.id.txtBCTypes);
        tv.setText(txt);
    }

    private void saveSettings(){
        Set<String> sTypes = new HashSet<>();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        RadioButton rb = findViewById(radioBarcodeGroup.getCheckedRadioButtonId());
        // The group number comes from the checked button's tag, not its id. That number is both
        // stored and switched on below.
        String sTag = rb.getTag().toString();
        // apply() writes asynchronously. The same editor is applied again for the set below, so
        // the group number is saved even when case 5 returns early.
        editor.putString("barcode_symbols", sTag).apply();

        // Barcode format values stored for the selected group
        switch (Integer.parseInt(sTag)){
            case 0:
                sTypes.add("0");
                break;
            case 1:
                sTypes.add("256");
                break;
            case 2:
                sTypes.add("16");
                break;
            case 3:
                sTypes.add("1");
                sTypes.add("2");
                sTypes.add("4");
                sTypes.add("8");
                sTypes.add("32");
                sTypes.add("64");
                sTypes.add("512");
                sTypes.add("1024");
                break;
            case 4:
                sTypes.add("16");
                sTypes.add("256");
                sTypes.add("2048");
                sTypes.add("4096");
                break;
            case 5:
                // keep the stored barcode types unchanged
                return;
            default:
                sTypes.add("0");
                break;
        }

        editor.putStringSet("barcode_type2", sTypes).apply();
    }

}
