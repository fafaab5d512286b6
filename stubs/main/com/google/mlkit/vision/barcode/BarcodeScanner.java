// Replacement for ML Kit's BarcodeScanner (ML Kit's models are native Android code that can't run
// here): decodes every barcode of the asked formats in a frame with ZXing, off the main thread.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeScanner implements Closeable {
  /** ZXing's formats, each at the bit of ML Kit's format number. */
  private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);

  static {
    FORMATS.put(BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128);
    FORMATS.put(BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39);
    FORMATS.put(BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93);
    FORMATS.put(BarcodeFormat.CODABAR, Barcode.FORMAT_CODABAR);
    FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX);
    FORMATS.put(BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13);
    FORMATS.put(BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8);
    FORMATS.put(BarcodeFormat.ITF, Barcode.FORMAT_ITF);
    FORMATS.put(BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE);
    FORMATS.put(BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_A);
    FORMATS.put(BarcodeFormat.UPC_E, Barcode.FORMAT_UPC_E);
    FORMATS.put(BarcodeFormat.PDF_417, Barcode.FORMAT_PDF417);
    FORMATS.put(BarcodeFormat.AZTEC, Barcode.FORMAT_AZTEC);
  }

  private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  BarcodeScanner(int formats) {
    EnumSet<BarcodeFormat> wanted = EnumSet.noneOf(BarcodeFormat.class);
    for (Map.Entry<BarcodeFormat, Integer> f : FORMATS.entrySet()) {
      if (formats == Barcode.FORMAT_ALL_FORMATS || (formats & f.getValue()) != 0) wanted.add(f.getKey());
    }
    hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
  }

  public Task<List<Barcode>> process(InputImage image) {
    return Tasks.call(executor, () -> decode(image.getUprightBitmap()));
  }

  private List<Barcode> decode(Bitmap bitmap) {
    int width = bitmap.getWidth(), height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    List<Barcode> barcodes = new ArrayList<>();
    try {
      for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binary, hints)) {
        // These corners are ZXing's result points, whose number and place depend on the format:
        // finder pattern centres for a QR code, two end points on one row for a linear code. ML
        // Kit instead gives four corners, clockwise from the top-left.
        ResultPoint[] points = r.getResultPoints();
        Point[] corners = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
          corners[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
        }
        barcodes.add(new Barcode(r.getText(), FORMATS.get(r.getBarcodeFormat()), corners));
      }
    } catch (NotFoundException e) {
      // no barcode in this frame
    }
    return barcodes;
  }

  @Override
  public void close() {
    executor.shutdown();
  }
}
