package com.zenvavan.scantoweb.browserfiles;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.data.fileManager;

/**
 * Offers a photo or a file for a page's file input, near the tap (posX, posY). A photo comes back
 * as its URI in the extra zenvavan_file; a file as the marker "dispatchFileIntent", so the caller
 * opens the system picker. Backing out returns RESULT_CANCELED.
 */
public class zenvavanFileChooser extends AppCompatActivity {

  private Uri photoUri;

  private final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
          sendResult(photoUri.toString());
        } else {
          finish();
        }
      });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_file_chooser);
    setResult(RESULT_CANCELED);

    View choices = findViewById(R.id.fileChoices);
    choices.setX(getIntent().getIntExtra("posX", 0));
    choices.setY(getIntent().getIntExtra("posY", 0));

    findViewById(R.id.btnChoosePhoto).setOnClickListener(v -> takePhoto());
    findViewById(R.id.btnChooseFile).setOnClickListener(v -> sendResult("dispatchFileIntent"));
  }

  private void takePhoto() {
    try {
      photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", fileManager.createImageFile());
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
          .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      cameraLauncher.launch(intent);
    } catch (Exception e) {
      Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
    }
  }

  private void sendResult(String file) {
    setResult(RESULT_OK, new Intent().putExtra("zenvavan_file", file));
    finish();
  }
}
