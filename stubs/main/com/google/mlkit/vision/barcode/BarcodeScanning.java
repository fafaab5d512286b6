// Replacement for ML Kit's BarcodeScanning (ML Kit can't run here): makes ZXing-backed scanners.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
  public static BarcodeScanner getClient() {
    return new BarcodeScanner(0);
  }

  public static BarcodeScanner getClient(BarcodeScannerOptions options) {
    return new BarcodeScanner(options.formats);
  }
}
