/*
 * Builds an ML Kit InputImage from a bitmap, an NV21 buffer or a CameraX frame, runs the
 * subclass's detectInImage, and routes each result to onSuccess or onFailure on the main executor.
 * stop() sets a volatile flag that every listener and processImageProxy check, so work ending
 * after it leaves the overlay alone.
 */
package com.zenvavan.scantoweb.barcodescanner.mlkit;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * Base for the vision processors: builds the input image of a frame, runs the detection and hands
 * each result to onSuccess on the main thread with a cleared overlay. Results that arrive after
 * stop() are dropped.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

  public static boolean bDisplayLog = false;

  private final Executor executor;
  private volatile boolean isShutdown;

  protected VisionProcessorBase(Context context) {
    // The main executor keeps all listeners on the UI thread, where the overlay and subclass
    // callbacks run.
    executor = ContextCompat.getMainExecutor(context);
  }

  @Override
  public void processBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay) {
    // Bitmaps are taken as already upright, with rotation 0.
    requestDetectInImage(InputImage.fromBitmap(bitmap, 0), graphicOverlay);
  }

  @Override
  public void processByteBuffer(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
    requestDetectInImage(
        InputImage.fromByteBuffer(data, frameMetadata.getWidth(), frameMetadata.getHeight(),
            frameMetadata.getRotation(), InputImage.IMAGE_FORMAT_NV21),
        graphicOverlay);
  }

  /** The frame is closed when its detection ends. */
  @Override
  public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) {
    if (isShutdown) {
      image.close();
      return;
    }
    // The frame is converted to a bitmap with its rotation, and closing on completion covers both
    // success and failure, letting CameraX deliver the next frame.
    requestDetectInImage(
        InputImage.fromBitmap(image.toBitmap(), image.getImageInfo().getRotationDegrees()), graphicOverlay)
        .addOnCompleteListener(executor, task -> image.close());
  }

  private Task<T> requestDetectInImage(InputImage image, GraphicOverlay graphicOverlay) {
    return detectInImage(image)
        .addOnSuccessListener(executor, results -> {
          if (isShutdown) return;
          graphicOverlay.clear();
          onSuccess(results, graphicOverlay);
          graphicOverlay.postInvalidate();
        })
        .addOnFailureListener(executor, e -> {
          if (isShutdown) return;
          // Failure also clears the overlay, so no stale graphics stay after a failed frame.
          graphicOverlay.clear();
          graphicOverlay.postInvalidate();
          onFailure(e);
        });
  }

  @Override
  public void stop() {
    isShutdown = true;
  }

  protected abstract Task<T> detectInImage(InputImage image);

  protected abstract void onSuccess(T results, GraphicOverlay graphicOverlay);

  protected abstract void onFailure(Exception e);
}
