// Replacement for ML Kit's InputImage (ML Kit's models are native Android code that can't run here):
// a frame held as a Bitmap, with its rotation.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

public class InputImage {
  public static final int IMAGE_FORMAT_NV21 = 17;

  private final Bitmap bitmap;
  private final int rotationDegrees;

  private InputImage(Bitmap bitmap, int rotationDegrees) {
    this.bitmap = bitmap;
    this.rotationDegrees = rotationDegrees;
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(bitmap, rotationDegrees);
  }

  /** An NV21 frame: its luminance plane becomes a grey bitmap. */
  public static InputImage fromByteBuffer(ByteBuffer data, int width, int height, int rotationDegrees, int format) {
    int[] pixels = new int[width * height];
    for (int i = 0; i < pixels.length; i++) {
      int y = data.get(i) & 0xff;
      pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
    }
    return new InputImage(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), rotationDegrees);
  }

  public int getWidth() {
    return bitmap.getWidth();
  }

  public int getHeight() {
    return bitmap.getHeight();
  }

  public int getRotationDegrees() {
    return rotationDegrees;
  }

  /** The frame turned upright, in the coordinates that results are given in. */
  public Bitmap getUprightBitmap() {
    if (rotationDegrees == 0) return bitmap;
    Matrix matrix = new Matrix();
    matrix.postRotate(rotationDegrees);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }
}
