/*
 * Drives the scanner activity end to end under Robolectric. Each test opens the activity with an
 * intent, waits until its imageProcessor field is set, and hands one drawn frame straight to that
 * processor with the overlay view. It then waits for the activity to finish and checks the result
 * code and the result and barcode_type extras. Frames are white bitmaps the size of the overlay,
 * with ZXing-encoded codes or plain text drawn at chosen rectangles, so a code's place relative to
 * the scan target area can be controlled. Preferences that pick the detection type, formats, scan
 * method and regex are written before open(), because each open() builds a new activity.
 */
package com.zenvavan.scantoweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zenvavan.scantoweb.barcodescanner.mlkit.GraphicOverlay;
import com.zenvavan.scantoweb.barcodescanner.mlkit.VisionImageProcessor;
import com.zenvavan.scantoweb.barcodescanner.mlkit.zenvavanScannerCamera;
import com.zenvavan.scantoweb.host.StandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes Canvas drawing write real pixels into the bitmap, which the detector
 * must be able to read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest extends AppTest {

  /**
   * Runs before each test: StandInCamera.install() comes first, then every permission the manifest
   * requests is granted to the application, so the activity finds them already granted.
   */
  @Before
  public void camera() throws Exception {
    StandInCamera.install();
    String[] permissions = app().getPackageManager()
        .getPackageInfo(app().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
    shadowOf((android.app.Application) app()).grantPermissions(permissions);
  }

  /**
   * Builds and sets up the activity, then polls up to 250 rounds, sleeping 20 ms and calling
   * idle(100) each time, until imageProcessor is non-null. The activity is returned even when the
   * loop runs out; a later frame() on it would then throw NullPointerException.
   */
  static zenvavanScannerCamera open(Intent intent) throws InterruptedException {
    ActivityController<zenvavanScannerCamera> c = Robolectric.buildActivity(zenvavanScannerCamera.class, intent).setup();
    // CameraX brings its provider on its own thread, in real time.
    for (int i = 0; i < 250 && ReflectionHelpers.getField(c.get(), "imageProcessor") == null; i++) {
      Thread.sleep(20);
      idle(100);
    }
    return c.get();
  }

  /**
   * Skips the camera entirely: the test's bitmap goes to the same processor the activity uses,
   * with the overlay view as its graphic overlay. Frames from codes() and text() have exactly the
   * overlay's width and height.
   */
  static void frame(zenvavanScannerCamera scanner, Bitmap bitmap) {
    VisionImageProcessor processor = ReflectionHelpers.getField(scanner, "imageProcessor");
    processor.processBitmap(bitmap, (GraphicOverlay) scanner.findViewById(R.id.scannercameraGraphic_overlay));
  }

  static void waitForFinish(Activity activity) throws InterruptedException {
    for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
      Thread.sleep(20);
      idle(100);
    }
  }

  /** A white frame the size of the overlay, with each code drawn at its place. */
  static Bitmap codes(zenvavanScannerCamera scanner, Object... codeFormatRect) throws Exception {
    View overlay = scanner.findViewById(R.id.scannercameraGraphic_overlay);
    Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    Canvas canvas = new Canvas(bitmap);
    Paint black = new Paint();
    black.setColor(Color.BLACK);
    // Arguments are read in triples of text, BarcodeFormat and Rect, so a count not divisible by
    // three throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < codeFormatRect.length; i += 3) {
      Rect r = (Rect) codeFormatRect[i + 2];
      // The matrix is requested at the rect's width and height, so the code, including ZXing's own
      // quiet-zone margin, is sized to fill the rect.
      BitMatrix m = new MultiFormatWriter().encode((String) codeFormatRect[i], (BarcodeFormat) codeFormatRect[i + 1], r.width(), r.height());
      // Each set module becomes a 1x1 black rectangle offset by the rect's corner; a set bit at
      // (3, 5) in a rect at (100, 200) paints pixel (103, 205).
      for (int y = 0; y < m.getHeight(); y++)
        for (int x = 0; x < m.getWidth(); x++)
          if (m.get(x, y)) canvas.drawRect(r.left + x, r.top + y, r.left + x + 1, r.top + y + 1, black);
    }
    return bitmap;
  }

  /**
   * Uses the view's left, top, right and bottom, which are positions within its parent rather than
   * screen coordinates.
   */
  static Rect target(zenvavanScannerCamera scanner) {
    View t = scanner.findViewById(R.id.SCAN_TARGET_AREA);
    return new Rect(t.getLeft(), t.getTop(), t.getRight(), t.getBottom());
  }

  /**
   * Shrinks the target by 20 px on each side; a target of (100, 300, 500, 700) gives (120, 320,
   * 480, 680), so a code drawn there lies wholly within the target.
   */
  static Rect inside(zenvavanScannerCamera scanner) {
    Rect t = target(scanner);
    return new Rect(t.left + 20, t.top + 20, t.right - 20, t.bottom - 20);
  }

  @Test
  public void qrCodeInTargetAreaReturnsItsValue() throws Exception {
    zenvavanScannerCamera scanner = open(new Intent().putExtra("SCANNER_PROMPT", "Scan it"));
    // The SCANNER_PROMPT extra is shown as the prompt text.
    assertEquals("Scan it", ((android.widget.TextView) scanner.findViewById(R.id.scannerPrompt)).getText().toString());
    frame(scanner, codes(scanner, "HELLO-123", BarcodeFormat.QR_CODE, inside(scanner)));
    waitForFinish(scanner);
    assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    assertEquals("HELLO-123", shadowOf(scanner).getResultIntent().getStringExtra("result"));
    assertEquals("CODE_QR", shadowOf(scanner).getResultIntent().getStringExtra("barcode_type"));
  }

  @Test
  public void ofTwoCodesTheOneInTheTargetAreaIsRead() throws Exception {
    zenvavanScannerCamera scanner = open(new Intent());
    Rect t = target(scanner);
    // A 100x100 square at the top of the frame, lined up with the target's left edge; the next
    // assertion makes sure it ends above the target, so the two cannot overlap.
    Rect outside = new Rect(t.left, 0, t.left + 100, 100);
    assertTrue(outside.bottom < t.top);
    frame(scanner, codes(scanner, "OUTSIDE-1", BarcodeFormat.QR_CODE, outside,
        "INSIDE-2", BarcodeFormat.QR_CODE, inside(scanner)));
    waitForFinish(scanner);
    // Both codes are in the same frame, yet only the one inside the target is returned.
    assertEquals("INSIDE-2", shadowOf(scanner).getResultIntent().getStringExtra("result"));
  }

  @Test
  public void barcodeGroupDecidesWhichFormatsAreRead() throws Exception {
    prefs().edit().putString("barcode_symbols", "1").apply();
    zenvavanScannerCamera qrOnly = open(new Intent());
    Rect r = inside(qrOnly);
    // An 80 px tall strip across the inner width, because a CODE_128 needs width far more than
    // height.
    Rect wide = new Rect(r.left, r.centerY() - 40, r.right, r.centerY() + 40);
    frame(qrOnly, codes(qrOnly, "C128-42", BarcodeFormat.CODE_128, wide));
    waitForFinish(qrOnly);
    // With group "1", CODE_128 is not read: waitForFinish runs out after its 200 rounds and the
    // activity is still open.
    assertTrue(!qrOnly.isFinishing());

    prefs().edit().putString("barcode_symbols", "3").apply();
    // Group "3" reads the same strip from a new activity.
    zenvavanScannerCamera linear = open(new Intent());
    frame(linear, codes(linear, "C128-42", BarcodeFormat.CODE_128, wide));
    waitForFinish(linear);
    assertEquals("C128-42", shadowOf(linear).getResultIntent().getStringExtra("result"));
    assertEquals("CODE_128", shadowOf(linear).getResultIntent().getStringExtra("barcode_type"));
  }

  @Test
  public void customTypeListFromBarcodeTypesIsUsed() throws Exception {
    // Group "5" with barcode_type2 holding "1" reads the CODE_128 strip, so in this group the
    // formats come from that set.
    prefs().edit().putString("barcode_symbols", "5")
        .putStringSet("barcode_type2", new java.util.HashSet<>(java.util.Arrays.asList("1"))).apply();
    zenvavanScannerCamera scanner = open(new Intent());
    Rect r = inside(scanner);
    frame(scanner, codes(scanner, "ONLY-128", BarcodeFormat.CODE_128, new Rect(r.left, r.centerY() - 40, r.right, r.centerY() + 40)));
    waitForFinish(scanner);
    assertEquals("ONLY-128", shadowOf(scanner).getResultIntent().getStringExtra("result"));

    // With the custom list emptied, every format is read.
    prefs().edit().putStringSet("barcode_type2", new java.util.HashSet<>()).apply();
    zenvavanScannerCamera all = open(new Intent());
    frame(all, codes(all, "ANY-QR", BarcodeFormat.QR_CODE, inside(all)));
    waitForFinish(all);
    assertEquals("ANY-QR", shadowOf(all).getResultIntent().getStringExtra("result"));
  }

  @Test
  public void tapModeReturnsTheTappedCode() throws Exception {
    // scan_method "1" is tap mode. There the delay slider is hidden and a detection alone does not
    // finish the activity.
    prefs().edit().putString("scan_method", "1").apply();
    zenvavanScannerCamera scanner = open(new Intent());
    assertEquals(View.GONE, scanner.findViewById(R.id.delaySlider).getVisibility());
    Rect r = inside(scanner);
    frame(scanner, codes(scanner, "TAP-ME", BarcodeFormat.QR_CODE, r));
    // Polls up to 100 rounds until DETECTED_BARCODES is no longer empty, so a detection exists
    // before the touch is sent.
    for (int i = 0; i < 100 && ((java.util.List<?>) ReflectionHelpers.getField(scanner, "DETECTED_BARCODES")).isEmpty(); i++) {
      Thread.sleep(20);
      idle(10);
    }
    assertTrue(!scanner.isFinishing());
    // A layout pass (the READ button showing the code) leaves the running detection alone.
    VisionImageProcessor processor = ReflectionHelpers.getField(scanner, "imageProcessor");
    scanner.findViewById(R.id.fireTopLayout).requestLayout();
    idle(10);
    assertSame(processor, ReflectionHelpers.getField(scanner, "imageProcessor"));
    // The finger goes down beside the code and lifts on it; the system recycles the lift event
    // and hands the same object out again for the next touch.
    scanner.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
    // The down at (5, 5) lies outside r, and the lift lands at r's centre, on the code.
    android.view.MotionEvent up = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0);
    scanner.onTouchEvent(up);
    up.recycle();
    // This obtain may return the recycled up event, now rewritten as a down at (5, 5). TAP-ME is
    // still the result, so the tap position was taken from the lift before the event was reused.
    android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0);
    waitForFinish(scanner);
    assertEquals("TAP-ME", shadowOf(scanner).getResultIntent().getStringExtra("result"));
    // A tapped result reports TAPPED as its type instead of the format name.
    assertEquals("TAPPED", shadowOf(scanner).getResultIntent().getStringExtra("barcode_type"));
  }

  @Test
  public void controlsDoWhatTheirHandlersSay() throws Exception {
    zenvavanScannerCamera scanner = open(new Intent());
    android.widget.ImageButton light = scanner.findViewById(R.id.btnScanOverlayLight);
    light.performClick();
    assertTrue(prefs().getBoolean("scan_light", false));
    assertEquals(R.drawable.scan_lightoff, shadowOf(light.getDrawable()).getCreatedFromResId());

    // With the test camera there is no lens with facing 0, so the click shows that message as a
    // toast and leaves camera3_pos false.
    scanner.findViewById(R.id.btnScanOverlaySwitchCamera).performClick();
    assertEquals("This device does not have lens with facing: 0", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    assertEquals(false, prefs().getBoolean("camera3_pos", false));

    android.widget.ImageButton lock = scanner.findViewById(R.id.btnScanRotateLock);
    lock.performClick();
    assertEquals("0", prefs().getString("orientation_lock", ""));
    assertEquals(R.drawable.scan_lockoff, shadowOf(lock.getDrawable()).getCreatedFromResId());

    ((android.widget.SeekBar) scanner.findViewById(R.id.delaySlider)).setProgress(5);
    // Slider progress 5 is stored as the string "0.8" and also shown in the label.
    assertEquals("0.8", prefs().getString("scan_delay", ""));
    assertEquals("Delay: 0.8", ((android.widget.TextView) scanner.findViewById(R.id.delayLabel)).getText().toString());

    scanner.findViewById(R.id.btnScanTypeTap).performClick();
    assertEquals("1", prefs().getString("scan_method", ""));

    scanner.findViewById(R.id.btnScanOverlayClose).performClick();
    assertTrue(scanner.isFinishing());
    // The close button finishes the activity with RESULT_CANCELED.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
  }

  /**
   * Draws the words in 40 px anti-aliased black text at x = 20 on a white bitmap the size of the
   * overlay. drawText's y is the baseline, so the text sits just above the vertical middle.
   */
  private static Bitmap text(zenvavanScannerCamera scanner, String words) {
    View overlay = scanner.findViewById(R.id.scannercameraGraphic_overlay);
    Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setTextSize(40);
    paint.setAntiAlias(true);
    new Canvas(bitmap).drawText(words, 20, overlay.getHeight() / 2f, paint);
    return bitmap;
  }

  @Test
  public void textModeReadsPrintedText() throws Exception {
    // Detection types "1" and "7" both return the whole printed line with OCR as its type; each
    // round sets the preference, then opens a new activity.
    for (String type : new String[] {"1", "7"}) {
      prefs().edit().putString("scandetection_type", type).apply();
      zenvavanScannerCamera scanner = open(new Intent());
      frame(scanner, text(scanner, "HELLO 12345"));
      waitForFinish(scanner);
      assertEquals("HELLO 12345", shadowOf(scanner).getResultIntent().getStringExtra("result"));
      assertEquals("OCR", shadowOf(scanner).getResultIntent().getStringExtra("barcode_type"));
    }
  }

  @Test
  public void regexTextModeReturnsOnlyTheMatch() throws Exception {
    // Type "3" applies ocr_regex, so of HELLO 12345 only the digit run 12345 is returned.
    prefs().edit().putString("scandetection_type", "3").putString("ocr_regex", "\\d+").apply();
    zenvavanScannerCamera scanner = open(new Intent());
    frame(scanner, text(scanner, "HELLO 12345"));
    waitForFinish(scanner);
    assertEquals("12345", shadowOf(scanner).getResultIntent().getStringExtra("result"));
  }

  @Test
  public void scanFromTheBrowserButtonReachesThePage() throws Exception {
    MainActivity main = main();
    main.findViewById(R.id.scanbrowser_btnScan1).performClick();
    // The intent the browser's scan button starts for a result is reused to open the scanner, so
    // the scanner gets the browser's extras.
    Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
    zenvavanScannerCamera scanner = open(request);
    frame(scanner, codes(scanner, "HELLO-123", BarcodeFormat.QR_CODE, inside(scanner)));
    waitForFinish(scanner);
    // Robolectric does not deliver the result between the two activities, so the scanner's code
    // and intent are fed back to MainActivity by hand.
    shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    // The page then runs JavaScript holding the value in single quotes, and the scan total rises
    // to one.
    assertTrue(page(main).getLastEvaluatedJavascript().contains("'HELLO-123'"));
    assertEquals(1, com.zenvavan.scantoweb.data.secure.cSubscribe.totalScans(main));
  }
}
