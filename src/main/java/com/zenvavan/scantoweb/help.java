/*
 * Activity that loads the bundled stw_help.html asset into the wvHelp web view and closes when
 * btnHelpClose is tapped.
 */
package com.zenvavan.scantoweb;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the app's help page. */
public class help extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);
    ((WebView) findViewById(R.id.wvHelp)).loadUrl("file:///android_asset/stw_help.html");
    findViewById(R.id.btnHelpClose).setOnClickListener(v -> finish());
  }
}
