package com.zenvavan.scantoweb.barcodescanner.mlkit.settings;

import android.content.Context;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.preference.PreferenceManager;

/** Camera settings read from the app's preferences. */
public class PreferenceUtils {

  /** The live preview is on unless turned off. */
  public static boolean isCameraLiveViewportEnabled(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("camera_live_viewport", true);
  }

  /** The stored size ("640x480") for that lens, or null so that CameraX picks one. */
  public static Size getCameraXTargetResolution(Context context, int lensFacing) {
    String key = lensFacing == CameraSelector.LENS_FACING_BACK
        ? "camerax_rear_target_resolution" : "camerax_front_target_resolution";
    try {
      return Size.parseSize(PreferenceManager.getDefaultSharedPreferences(context).getString(key, null));
    } catch (Exception e) {
      return null;
    }
  }
}
