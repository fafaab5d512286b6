/*
 * Holds a LiveData that delivers the process-wide CameraX provider once it is ready. The LiveData
 * is created lazily on the first getProcessCameraProvider call and kept for the view model's
 * lifetime.
 */
package com.zenvavan.scantoweb.barcodescanner.mlkit;

import android.app.Application;
import android.util.Log;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/** View model for interacting with CameraX. */
public final class CameraXViewModel extends AndroidViewModel {

  private static final String TAG = "CameraXViewModel";

  private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

  public CameraXViewModel(Application application) {
    super(application);
  }

  public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
    // Later calls return the same LiveData without requesting the provider again.
    if (cameraProviderLiveData == null) {
      cameraProviderLiveData = new MutableLiveData<>();
      ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
          ProcessCameraProvider.getInstance(getApplication());
      // The listener runs on the main executor, as setValue requires. If the future fails, the
      // error is only logged and the LiveData never gets a value.
      cameraProviderFuture.addListener(
          () -> {
            try {
              cameraProviderLiveData.setValue(cameraProviderFuture.get());
            } catch (ExecutionException | InterruptedException e) {
              Log.e(TAG, "Unhandled exception", e);
            }
          },
          ContextCompat.getMainExecutor(getApplication()));
    }

    return cameraProviderLiveData;
  }
}
