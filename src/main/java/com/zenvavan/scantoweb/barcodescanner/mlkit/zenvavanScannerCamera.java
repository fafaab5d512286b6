/*
 * Runs a full-screen CameraX scanner that feeds camera frames to an ML Kit barcode or text
 * processor and returns one accepted value to the calling activity as its result. onCreate reads
 * stored preferences (scan type, lens, orientation lock, delay, scan method) and wires the
 * buttons. It waits for both the camera provider and granted permissions before
 * bindAllCameraUseCases attaches preview and analysis. Results arrive through the public
 * barcodeDetected and textDetected methods. In delay mode these beep, stop the processor and
 * finish after the stored delay; in tap mode the latest detections are kept so a touch can pick
 * one through processTouch and tapRead.
 */
package com.zenvavan.scantoweb.barcodescanner.mlkit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.barcodescanner.mlkit.barcodescanner.BarcodeScannerProcessor;
import com.zenvavan.scantoweb.barcodescanner.mlkit.settings.PreferenceUtils;
import com.zenvavan.scantoweb.barcodescanner.mlkit.textdetector.TextRecognitionProcessor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.text.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Implements the item-selection callback, which changes selectedModel and rebuilds only the
 * analysis use case, and the permission-result callback, which binds the camera once every
 * requested permission is granted.
 */
public class zenvavanScannerCamera extends AppCompatActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback, AdapterView.OnItemSelectedListener {

  private static final String TAG = "zenvavanScannerCamera";

  /**
   * Model names act both as selectedModel values and as the switch labels in bindAnalysisUseCase;
   * TEXT_RECOGNITION_SPECIAL also serves as the prompt text for scan type 66.
   */
  private static final String BARCODE_SCANNING = "Barcode Scanning";
  private static final String IMAGE_LABELING = "Image Labeling";
  private static final String IMAGE_LABELING_CUSTOM = "Custom Image Labeling (Bird)";
  private static final String OBJECT_DETECTION = "Object Detection";
  private static final String OBJECT_DETECTION_CUSTOM = "Custom Object Detection (Bird)";
  private static final String CUSTOM_AUTOML_OBJECT_DETECTION =
      "Custom AutoML Object Detection (Flower)";
  private static final String CUSTOM_AUTOML_LABELING = "Custom AutoML Image Labeling (Flower)";
  private static final String FACE_DETECTION = "Face Detection";
  private static final String POSE_DETECTION = "Pose Detection";
  private static final String SELFIE_SEGMENTATION = "Selfie Segmentation";
  private static final String TEXT_RECOGNITION = "Text Recognition";
  private static final String TEXT_RECOGNITION_SPECIAL = "DEMONSTRATION";


  private static final String STATE_SELECTED_MODEL = "selected_model";

  /**
   * Request code sent with the runtime permission request; the result callback rebinds without
   * checking it.
   */
  private static final int PERMISSION_REQUESTS = 1;

  private ProcessCameraProvider cameraProvider;
  private Preview previewUseCase;
  private ImageAnalysis analysisUseCase;
  /**
   * Processor for the current analysis use case, stays null until the first analysis bind;
   * replaced on each bindAnalysisUseCase and stopped on pause, destroy, close and when a result is
   * being returned.
   */
  private VisionImageProcessor imageProcessor;
  /**
   * Set whenever a new analysis use case is built, so the next frame tells the overlay the image
   * size and flip; cleared after that one frame.
   */
  private boolean needUpdateGraphicOverlayImageSourceInfo;

  private String selectedModel = BARCODE_SCANNING;
  private int lensFacing = CameraSelector.LENS_FACING_BACK;
  private CameraSelector cameraSelector;
  private ImageButton btnLIGHT;
  private Button btnREAD;
  private PreviewView previewView;
  private GraphicOverlay graphicOverlay;
  private SeekBar delaySlider;
  private TextView delayLabel;
  /**
   * 0 returns the first detection after the stored delay, 1 waits for a tap; loaded from the
   * scan_method preference and toggled by the mode buttons.
   */
  private int scanMethod;
  private ImageButton btnModeNormal,btnModeTap;
  /**
   * Latest barcode list from barcodeDetected, replaced on every call including empty ones, so
   * processTouch only matches barcodes from the most recent result.
   */
  private List<Barcode> DETECTED_BARCODES;
  /**
   * Latest text elements from textDetected; stays null until the first text result, which
   * processTouch checks for.
   */
  private List<Text.Element> DETECTED_WORDS;
  /**
   * Taken from the URL_SCANNING extra; in barcodeDetected, 0 or 1 sets RESULT_OK and any other
   * value finishes with no result set.
   */
  private int SCANNING_ACTIVITY = 0;
  View scanningTargetView;
  /**
   * Bounds of the target view in its parent's coordinates, null until the first layout pass;
   * handed to the barcode processor when it is built.
   */
  private Rect scanningTarget;
  /**
   * Set by the first tapRead so later taps and READ clicks are ignored; cleared only when
   * setScanMethod enters tap mode.
   */
  boolean tapRead_ENGAGED = false;

  MediaPlayer mp;
  Text.Element recentText = null;
  /**
   * Marker popup shown at the touch point; while it is non-null, the delayed re-checks scheduled
   * on ACTION_UP still run.
   */
  PopupWindow touchBox = null;

  /**
   * Loaded from a boolean resource in onCreate; gates most logging and shows the scan target view
   * when true. Static so the static isPermissionGranted can read it.
   */
  public static boolean bDisplayLog = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bDisplayLog = getResources().getBoolean(R.bool.displaylog);
    if (bDisplayLog) Log.d(TAG, "onCreate");

    setContentView(R.layout.activity_zenvavan_scanner_camera);
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(zenvavanScannerCamera.this);

    //:::::::::::::::::: LOAD MOST RECENT SCAN TYPE
    int scantype = Integer.parseInt(sharedPreferences.getString("scandetection_type", "0"));
    String SCAN_PROMPT = "";


    // Barcode scanning is the default model; the scan type switch below may replace it. The stored
    // scan type must be an integer string, since parseInt reads it directly.
    this.selectedModel = BARCODE_SCANNING;
    // Starts as an empty list, so no barcode can match a touch before the first detection.
    DETECTED_BARCODES = new ArrayList<>();

    //Setup scanTarget
    scanningTargetView = findViewById(R.id.SCAN_TARGET_AREA);
    final ConstraintLayout layout = findViewById(R.id.fireTopLayout);
    // scanningTarget can only be read once the target view has been laid out, so it is captured
    // here. All use cases are then rebound so the barcode processor gets the real rect. The
    // listener stays registered; a later layout pass rebinds only when the rect has changed.
    layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Once TOP layout position is determined:
        Log.d("Log", "Height: " + layout.getHeight());

        // getLeft and getTop report positions relative to the target view's parent, so the rect is
        // in parent coordinates.
        Rect target = new Rect(
            scanningTargetView.getLeft(),
              scanningTargetView.getTop(),
              scanningTargetView.getRight(),
              scanningTargetView.getBottom()
              );
        // On the first pass scanningTarget is null, equals returns false, and the rect is stored
        // and the use cases rebound.
        if (target.equals(scanningTarget)) return;
        scanningTarget = target;
        Log.d("Log", "FINISHED scanningTarget Height: " + scanningTarget.height());
        zenvavanScannerCamera.this.bindAllCameraUseCases();

      }
    });

    // The text-mode toggle is hidden for every scan type, although its click handler is still
    // attached further down.
    ImageButton btnScanTEXT = findViewById(R.id.btnScanTEXT);
    btnScanTEXT.setVisibility(View.GONE);

    // A non-empty URL_SCANNING extra overrides the stored scan type: it must parse as an integer,
    // is kept in SCANNING_ACTIVITY, and forces scan type 0, whose prompt comes from the
    // SCANNER_PROMPT extra.
    if (!TextUtils.isEmpty(this.getIntent().getStringExtra("URL_SCANNING")))
    {
      SCANNING_ACTIVITY = Integer.parseInt(this.getIntent().getStringExtra("URL_SCANNING"));
      scantype = 0;
    }

    // Scan types map to a prompt and model: 0 keeps barcode scanning with the caller's prompt, 1
    // and 3 use text recognition, 2 barcode, 7 and 66 the special text model; any other value
    // keeps barcode with an empty prompt.
    switch (scantype) {
      case 0:
        SCAN_PROMPT = this.getIntent().getStringExtra("SCANNER_PROMPT");
        btnScanTEXT.setVisibility(View.GONE);
        break;
      case 1: //TEXT DETECTION!!!!
        SCAN_PROMPT = "TEXT DETECTION";
        this.selectedModel = TEXT_RECOGNITION;
        scanningTargetView.setVisibility(View.GONE);
        break;
      case 2: //barcode scanning
        SCAN_PROMPT = "BARCODE SCANNING";
        this.selectedModel = BARCODE_SCANNING;
        break;
      case 3: //regex ocr
        // The prompt shows the stored regex, or the resource default when none is stored.
        SCAN_PROMPT = "REGEX OCR " + sharedPreferences.getString("ocr_regex", getResources().getString(R.string.regexocr_default));
        this.selectedModel = TEXT_RECOGNITION;
        break;
      case 7: // TABLET SCANNING
        SCAN_PROMPT = "NORTHWIND MODULE SCAN SUB ID";
        this.selectedModel = TEXT_RECOGNITION_SPECIAL;
        break;
      case 66: // DEMO
        SCAN_PROMPT=TEXT_RECOGNITION_SPECIAL;
        this.selectedModel = TEXT_RECOGNITION_SPECIAL;
        break;
      default:
        SCAN_PROMPT = "";
        break;
    }
    // Read here but applied only by setScanMethod at the end of onCreate, after all mode controls
    // have been found.
    this.scanMethod = Integer.parseInt(sharedPreferences.getString("scan_method", "0"));
    // This visibility replaces whatever the switch set, so scan type 1 hides the target only until
    // here. INVISIBLE still takes part in layout, so the layout listener can read its bounds.
    if (bDisplayLog)
    {
      scanningTargetView.setVisibility(View.VISIBLE);
    }
    else {
      scanningTargetView.setVisibility(View.INVISIBLE);
    }
    TextView promptText = findViewById(R.id.scannerPrompt);
    promptText.setText(SCAN_PROMPT);

    // false (the default) selects the back lens and true the front; the switch-camera button
    // writes the same key.
    boolean cameraPosition = sharedPreferences.getBoolean("camera3_pos", false);
    if (!cameraPosition)
    {
      lensFacing = CameraSelector.LENS_FACING_BACK;
    }
    else
    {
      lensFacing = CameraSelector.LENS_FACING_FRONT;
    }

    // This selector is shared by every bind call and is replaced only by the switch-camera button.
    cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
    //Orientation Lock
    int orientation = Integer.parseInt(sharedPreferences.getString("orientation_lock", "1"));
    // Orientation 1, the default, locks portrait; any other value leaves the requested orientation
    // untouched here.
    if (orientation == 1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setRotateButton(orientation);


    // Both views are used by later binding: the preview surface provider, and the overlay's
    // image-source info and scale factor.
    previewView = findViewById(R.id.scannercameraPreview);
    if (previewView == null) {
      if (bDisplayLog) Log.d(TAG, "previewView is null");
    }
    graphicOverlay = findViewById(R.id.scannercameraGraphic_overlay);
    if (graphicOverlay == null) {
      if (bDisplayLog) Log.d(TAG, "graphicOverlay is null");
    }


    // The view model supplies the camera provider asynchronously. Binding needs both the provider
    // and granted permissions, so this observer and onRequestPermissionsResult each bind when the
    // other condition already holds.
    new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
        .get(CameraXViewModel.class)
        .getProcessCameraProvider()
        .observe(
            this,
            provider -> {
              cameraProvider = provider;
              if (allPermissionsGranted()) {
                bindAllCameraUseCases();
              }
            });

    // Only missing permissions are requested; when all are already granted, the provider observer
    // does the binding.
    if (!allPermissionsGranted()) {
      getRuntimePermissions();
    }

    // MediaPlayer.create returns null on failure; scanBeep ignores the resulting exception, and
    // onDestroy releases the player.
    mp = MediaPlayer.create(this, R.raw.beep_beep);

    //############################
    //      SCANNER BUTTONS
    //############################
    (findViewById(R.id.btnScanOverlaySwitchCamera)).setOnClickListener(this.btnScanSwitchCamera_OnClick);
    (findViewById(R.id.btnScanOverlayClose)).setOnClickListener(this.btnScanClose_OnClick);
    (findViewById(R.id.btnScanEngineSwitch)).setOnClickListener(this.btnScanSwitchEngine_OnClick);
    (findViewById(R.id.btnScanEngineSwitch)).setVisibility(View.GONE);
    (findViewById(R.id.btnScanRotateLock)).setOnClickListener(this.btnRotateLock_OnClick);

    btnScanTEXT.setOnClickListener(this.btnScanSwitchType_OnClick);

    // The light icon is reset on every bind to match the stored torch state.
    btnLIGHT = findViewById(R.id.btnScanOverlayLight);
    btnLIGHT.setOnClickListener(this.btnScanLight_OnClick);

    //## SCAN PREFERENCES
    //# SLIDER
    delayLabel = findViewById(R.id.delayLabel);
    delaySlider = findViewById(R.id.delaySlider);

    String scan_delay = sharedPreferences.getString("scan_delay", "0.7");
    // An empty or non-numeric stored delay, such as "abc", ".5" or "1.", is reset to 0.7 both in
    // storage and locally; only forms like "2" or "1.25" pass the pattern, so parseDouble below
    // cannot fail.
    if (scan_delay.length() == 0) {
      sharedPreferences.edit().putString("scan_delay","0.7").apply();
      scan_delay = "0.7";
    }
    else if (scan_delay.matches("\\d+(?:\\.\\d+)?")) {
    }
    else {
      sharedPreferences.edit().putString("scan_delay","0.7").apply();
      scan_delay = "0.7";
    }
    // Slider progress = delay * 10 - 3, e.g. 0.8 -> 5, 0.9 -> 6
    int count = (int) ((Double.parseDouble(scan_delay)*10)-3);
    // A stored 1.0 gives progress 7; the listener maps progress back by the inverse, (progress +
    // 3) / 10.
    delaySlider.setProgress(count);
    String label = "Delay: " + String.valueOf(scan_delay);
    delayLabel.setText(label);

    delaySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Progress 0 maps to a 0.3 second delay
        double newval = (double) (i+3)/10;
        // Progress 4 shows "0.7" and progress 12 shows "1.5".
        String label = "Delay: " +  Double.toString(newval);
        delayLabel.setText(label);
        // Stored as a decimal string on every move, the same form barcodeDetected, textDetected
        // and tapRead parse into milliseconds.
        sharedPreferences.edit().putString("scan_delay",Double.toString(newval)).apply();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    //################ SCAN METHOD BTNS
    btnModeNormal = findViewById(R.id.btnScanTypeNormal);
    // Both mode buttons share one listener that toggles the stored method, so tapping either one
    // switches the mode.
    btnModeTap = findViewById(R.id.btnScanTypeTap);
    btnModeTap.setOnClickListener(this.btnScanMethod_OnClick);
    btnModeNormal.setOnClickListener(this.btnScanMethod_OnClick);
    this.btnREAD = findViewById(R.id.btnREAD);
    // In tap mode the READ button shows recognized text; clicking it returns that text through
    // tapRead.
    btnREAD.setOnClickListener(this.btnReadClose_OnClick);

    //Set the SCAN METHOD - set this last when all UI is initialized!
    this.setScanMethod(this.scanMethod);

    // Screen size and aspect ratio are only logged.
    DisplayMetrics dm = getResources().getDisplayMetrics();
    float ratio = (float) dm.heightPixels/ (float) dm.widthPixels;
    if (bDisplayLog) Log.i("ontouch", "SCREEN: " + dm.widthPixels + "/" + dm.heightPixels + "  :" + ratio);

  }

  /**
   * Updates the mode icons and delay controls for 0 (delay) or 1 (tap); other values change
   * nothing. Entering tap mode clears tapRead_ENGAGED so a new tap is accepted, and both modes
   * hide the READ button until text is shown on it.
   */
  private void setScanMethod(int methodval)
  {
    switch (methodval) {
      case 0: // 0 = REGULAR WITH DELAY
        btnModeNormal.setImageResource(R.drawable.btn_scantype_normal_on);
        btnModeTap.setImageResource(R.drawable.btn_scantype_tap_off);
        delaySlider.setVisibility(View.VISIBLE);
        delayLabel.setVisibility(View.VISIBLE);
        btnREAD.setVisibility(View.GONE);
        break;
      case 1: // 1 = TAP
        this.tapRead_ENGAGED = false;
        btnModeNormal.setImageResource(R.drawable.btn_scantype_normal_off);
        btnModeTap.setImageResource(R.drawable.btn_scantype_tap_on);
        delaySlider.setVisibility(View.GONE);
        delayLabel.setVisibility(View.GONE);
        btnREAD.setVisibility(View.GONE);
        break;
      default:
        break;
    }
  }


  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    bundle.putString(STATE_SELECTED_MODEL, selectedModel);
  }

  /**
   * Only the analysis use case is rebuilt, so the preview keeps running while the processor
   * changes; a name that matches no model constant ends in a toast and no analysis use case.
   */
  @Override
  public synchronized void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    selectedModel = parent.getItemAtPosition(pos).toString();
    if (bDisplayLog) Log.d(TAG, "Selected model: " + selectedModel);
    bindAnalysisUseCase();
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // Do nothing.
  }

  /**
   * Rebinds on each resume, which builds a new processor after onPause stopped the old one; if
   * cameraProvider is still null, the call does nothing.
   */
  @Override
  public void onResume() {
    super.onResume();
    bindAllCameraUseCases();
    if (bDisplayLog) Log.i("ontouch", "OVERLY: " + graphicOverlay.getWidth() + "/" + graphicOverlay.getHeight() + "  :" );

  }

  @Override
  protected void onPause() {
    super.onPause();

    if (imageProcessor != null) {
      imageProcessor.stop();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (imageProcessor != null) {
      imageProcessor.stop();
    }
    if (mp != null) {
      mp.release();
    }
  }

  /**
   * Unbinds everything, rebuilds preview and analysis, then applies the stored torch state; any
   * failure is only logged, so the activity stays open without a camera.
   */
  private void bindAllCameraUseCases() {
    try {
      if (cameraProvider != null) {
        // As required by CameraX API, unbinds all use cases before trying to re-bind any of them.
        cameraProvider.unbindAll();
        bindPreviewUseCase();
        bindAnalysisUseCase();
        // Binding the analysis use case again returns the Camera for the current selector, which
        // is needed for torch control, so the torch matches the stored setting after each rebind,
        // including a lens switch.
        Camera cam = cameraProvider.bindToLifecycle(this, cameraSelector, analysisUseCase);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        //CHECK THE TORCH OFF OR ON!
        boolean bTorchON = sharedPreferences.getBoolean("scan_light", false);
        if (bTorchON) {
          // The icon shows the action the button offers: scan_lightoff while the torch is on.
          this.btnLIGHT.setImageResource(R.drawable.scan_lightoff);
          cam.getCameraControl().enableTorch(true);
        } else {
          this.btnLIGHT.setImageResource(R.drawable.scan_lighton);
          cam.getCameraControl().enableTorch(false);
        }

      }
    } catch (Exception ex) {
      Log.e(TAG, "Can not bind the camera use cases", ex);
    }
  }

  private void bindPreviewUseCase() {
    // The preview is skipped when the live viewport preference is off; analysis is still bound.
    if (!PreferenceUtils.isCameraLiveViewportEnabled(this)) {
      return;
    }
    if (cameraProvider == null) {
      return;
    }
    // The old preview is unbound before its replacement is built, so only one preview use case is
    // bound.
    if (previewUseCase != null) {
      cameraProvider.unbind(previewUseCase);
    }

    Preview.Builder builder = new Preview.Builder();
    // Target resolution is looked up per lens, so switching lenses can change it.
    Size targetResolution = PreferenceUtils.getCameraXTargetResolution(this, lensFacing);
    builder.setTargetResolution(targetResolution);
    previewUseCase = builder.build();
    // Preview frames are drawn into the on-screen PreviewView.
    previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
    cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, previewUseCase);
  }

  /**
   * Only the two text models and BARCODE_SCANNING create a processor. The previous processor is
   * stopped before the analysis use case is replaced.
   */
  private void bindAnalysisUseCase() {
    // Without a provider nothing is built; a later bindAllCameraUseCases retries.
    if (cameraProvider == null) {
      return;
    }
    // The old use case is unbound and its processor stopped first, so frames stop reaching the old
    // processor before a new one is created.
    if (analysisUseCase != null) {
      cameraProvider.unbind(analysisUseCase);
    }
    if (imageProcessor != null) {
      imageProcessor.stop();
    }


    try {
      switch (selectedModel) {
        case OBJECT_DETECTION:
          if (bDisplayLog) Log.i(TAG, "Using Object Detector Processor");
          break;
        case OBJECT_DETECTION_CUSTOM:
          if (bDisplayLog) Log.i(TAG, "Using Custom Object Detector (Bird) Processor");
          break;
        case CUSTOM_AUTOML_OBJECT_DETECTION:
          if (bDisplayLog) Log.i(TAG, "Using Custom AutoML Object Detector Processor");
          break;
        case TEXT_RECOGNITION:
        case TEXT_RECOGNITION_SPECIAL:
          if (bDisplayLog) Log.i(TAG, "Using on-device Text recognition Processor");
          imageProcessor = new TextRecognitionProcessor(this);
          break;
        case FACE_DETECTION:
          if (bDisplayLog) Log.i(TAG, "Using Face Detector Processor");

          break;
        case POSE_DETECTION:
          break;
        case SELFIE_SEGMENTATION:
          break;
        case BARCODE_SCANNING:
          if (bDisplayLog) Log.i(TAG, "Using Barcode Detector Processor");
          // scanningTarget is null on binds made before the first layout pass; the layout listener
          // rebinds once the rect is known.
          imageProcessor = new BarcodeScannerProcessor(this,scanningTarget);
          break;
        case IMAGE_LABELING:
          if (bDisplayLog) Log.i(TAG, "Using Image Label Detector Processor");

          break;
        case IMAGE_LABELING_CUSTOM:
          if (bDisplayLog) Log.i(TAG, "Using Custom Image Label (Bird) Detector Processor");

          break;
        case CUSTOM_AUTOML_LABELING:
          if (bDisplayLog) Log.i(TAG, "Using Custom AutoML Image Label Detector Processor");

          break;
        default:
          // An unknown model name lands in the catch below, which shows a toast and returns before
          // any analysis use case is built.
          throw new IllegalStateException("Invalid model name");
      }
    } catch (Exception e) {
      if (bDisplayLog) Log.e(TAG, "Can not create image processor: " + selectedModel, e);
      Toast.makeText(
              getApplicationContext(),
              "Can not create image processor: " + e.getLocalizedMessage(),
              Toast.LENGTH_LONG)
          .show();
      return;
    }

    ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
    Size targetResolution = PreferenceUtils.getCameraXTargetResolution(this, lensFacing);
    // A null resolution leaves CameraX to pick its default.
    if (targetResolution != null) {
      builder.setTargetResolution(targetResolution);
    }
    analysisUseCase = builder.build();

    // Set before the analyzer is attached so the first frame of this use case updates the overlay.
    needUpdateGraphicOverlayImageSourceInfo = true;
    analysisUseCase.setAnalyzer(
        // imageProcessor.processImageProxy will use another thread to run the detection underneath,
        // thus we can just runs the analyzer itself on main thread.
        ContextCompat.getMainExecutor(this),
        imageProxy -> {
          if (needUpdateGraphicOverlayImageSourceInfo) {
            // Front-lens frames are mirrored, so the overlay is told to flip them.
            boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            // At 90 or 270 degrees width and height swap: a 640x480 frame rotated 90 degrees sets
            // the overlay to 480x640.
            if (rotationDegrees == 0 || rotationDegrees == 180) {
              graphicOverlay.setImageSourceInfo(
                  imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
            } else {
              graphicOverlay.setImageSourceInfo(
                  imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
            }
            needUpdateGraphicOverlayImageSourceInfo = false;
          }
          try {
            imageProcessor.processImageProxy(imageProxy, graphicOverlay);
          } catch (MlKitException e) {
            if (bDisplayLog) Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
            // An ML Kit failure shows a short toast for that frame; the analyzer stays attached.
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                .show();
          }
        });

    // Adds analysis alongside the preview bound earlier in the same pass.
    cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, analysisUseCase);
  }

  /**
   * Returns the permissions the app's manifest requests, or an empty array when there are none or
   * the lookup fails; an empty array makes allPermissionsGranted true.
   */
  private String[] getRequiredPermissions() {
    try {
      PackageInfo info =
          this.getPackageManager()
              .getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
      String[] ps = info.requestedPermissions;
      if (ps != null && ps.length > 0) {
        return ps;
      } else {
        return new String[0];
      }
    } catch (Exception e) {
      return new String[0];
    }
  }

  private boolean allPermissionsGranted() {
    for (String permission : getRequiredPermissions()) {
      if (!isPermissionGranted(this, permission)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Collects the permissions not yet granted and requests them in one call with
   * PERMISSION_REQUESTS; nothing is requested when the list is empty.
   */
  private void getRuntimePermissions() {
    List<String> allNeededPermissions = new ArrayList<>();
    for (String permission : getRequiredPermissions()) {
      if (!isPermissionGranted(this, permission)) {
        allNeededPermissions.add(permission);
      }
    }

    if (!allNeededPermissions.isEmpty()) {
      ActivityCompat.requestPermissions(
          this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
    }
  }

  /**
   * Rechecks every permission instead of reading grantResults, so the camera binds only when all
   * are granted, and a partial grant leaves it unbound.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    if (bDisplayLog) Log.i(TAG, "Permission granted!");
    if (allPermissionsGranted()) {
      bindAllCameraUseCases();
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Static so it needs only a context; logs the outcome when logging is enabled.
   */
  private static boolean isPermissionGranted(Context context, String permission) {
    if (ContextCompat.checkSelfPermission(context, permission)
        == PackageManager.PERMISSION_GRANTED) {
      if (bDisplayLog) Log.i(TAG, "Permission granted: " + permission);
      return true;
    }
    if (bDisplayLog) Log.i(TAG, "Permission NOT granted: " + permission);
    return false;
  }

  /**
   * Returns the text the READ button currently shows, through the same single-shot path as a
   * touch.
   */
  private View.OnClickListener btnReadClose_OnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      zenvavanScannerCamera.this.tapRead(zenvavanScannerCamera.this.btnREAD.getText().toString());
    }
  };

  /**
   * Toggles orientation_lock between 0 and 1, applies it and updates the lock icon; 0 requests an
   * unspecified orientation so the system chooses. Errors from the orientation calls are ignored.
   */
  private View.OnClickListener btnRotateLock_OnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(v.getContext());
      final SharedPreferences.Editor er = sp.edit();
      int orientation = Integer.parseInt(sp.getString("orientation_lock", "1"));

      if (orientation == 0)
      {
        er.putString("orientation_lock", "1").apply();
        orientation = 1;
      }
      else
      {
        er.putString("orientation_lock", "0").apply();
        orientation = 0;
      }
      try{
        if (orientation ==1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        zenvavanScannerCamera.this.setRotateButton(orientation);
      } catch (Exception err)
      {

      }
    }
  };

  /**
   * Stops the processor, ignoring any error including a null processor, then finishes without
   * setting a result, so the caller receives RESULT_CANCELED.
   */
  private View.OnClickListener btnScanClose_OnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      try {  imageProcessor.stop(); } catch (Exception ex) { }
      zenvavanScannerCamera.this.finish();
    }
  };

  /**
   * Rebinding the bound analysis use case returns its Camera for torch control. The stored
   * scan_light flag, icon and torch flip together; failures are logged and reported to Firebase
   * Crashlytics.
   */
  private View.OnClickListener btnScanLight_OnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      try {
        Camera cam = cameraProvider.bindToLifecycle(zenvavanScannerCamera.this, cameraSelector, analysisUseCase);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(v.getContext());
        final SharedPreferences.Editor er = sp.edit();
        //CHECK THE TORCH OFF OR ON!
        boolean bTorchON = sp.getBoolean("scan_light", false);
        if (bTorchON) {
          er.putBoolean("scan_light", false).apply();
          zenvavanScannerCamera.this.btnLIGHT.setImageResource(R.drawable.scan_lighton);
          cam.getCameraControl().enableTorch(false);
        } else {
          er.putBoolean("scan_light", true).apply();
          zenvavanScannerCamera.this.btnLIGHT.setImageResource(R.drawable.scan_lightoff);
          cam.getCameraControl().enableTorch(true);
        }
      }catch (Exception ex)
      {
        if (bDisplayLog) Log.e(TAG, "---- btnScanLight_OnClick " + ex.toString());
        FirebaseCrashlytics.getInstance().recordException(ex);
      }

    }
  };

  /**
   * Picks the opposite lens; only when the provider reports such a camera does it store
   * camera3_pos, update lensFacing and the selector, and rebind. A missing lens or unavailable
   * camera info ends in a toast naming the requested facing constant.
   */
  private View.OnClickListener btnScanSwitchCamera_OnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(v.getContext());
      final SharedPreferences.Editor er = sp.edit();
      if (bDisplayLog) Log.d(TAG, "Set facing");
      if (cameraProvider == null) {
        return;
      }
      int newLensFacing =
          lensFacing == CameraSelector.LENS_FACING_FRONT
              ? CameraSelector.LENS_FACING_BACK
              : CameraSelector.LENS_FACING_FRONT;
      CameraSelector newCameraSelector =
          new CameraSelector.Builder().requireLensFacing(newLensFacing).build();
      try {
        if (cameraProvider.hasCamera(newCameraSelector)) {
          if (bDisplayLog) Log.d(TAG, "Set facing to " + newLensFacing);
          if (newLensFacing == CameraSelector.LENS_FACING_FRONT)
          {
            er.putBoolean("camera3_pos", true).apply();
          }
          else
          {
            er.putBoolean("camera3_pos", false).apply();
          }
          lensFacing = newLensFacing;
          cameraSelector = newCameraSelector;
          bindAllCameraUseCases();
          return;
        }
      } catch (CameraInfoUnavailableException e) {
        // Falls through
      }
      Toast.makeText(
              getApplicationContext(),
              "This device does not have lens with facing: " + newLensFacing,
              Toast.LENGTH_SHORT)
          .show();
    }
  };


  /**
   * Toggles the stored scan_method rather than the field: 0 becomes 1 and any other value becomes
   * 0, then the new value is written back and shown.
   */
  private View.OnClickListener btnScanMethod_OnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(zenvavanScannerCamera.this);
      final SharedPreferences.Editor er = sp.edit();
      // 0 = REGULAR WITH DELAY
      // 1 = ON TOUCH
      zenvavanScannerCamera.this.scanMethod = Integer.parseInt(sp.getString("scan_method", "0"));
      if (zenvavanScannerCamera.this.scanMethod ==0)
      {
        zenvavanScannerCamera.this.scanMethod = 1;
      }
      else {
        zenvavanScannerCamera.this.scanMethod = 0;
      }
      er.putString("scan_method", Integer.toString(zenvavanScannerCamera.this.scanMethod)).apply();

      zenvavanScannerCamera.this.setScanMethod(zenvavanScannerCamera.this.scanMethod);
    }
  };

  /**
   * Flips use_journeyscanner between 0 and 1, stops the processor and finishes without a result;
   * onCreate hides this button.
   */
  private View.OnClickListener btnScanSwitchEngine_OnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(v.getContext());
      final SharedPreferences.Editor er = sp.edit();
      int scantype = Integer.parseInt(sp.getString("use_journeyscanner", "0"));
      if (bDisplayLog) Log.d(TAG, "Set SCAN ENGINE");
      if (scantype == 0) {
        er.putString("use_journeyscanner", "1").apply();
      } else {
        er.putString("use_journeyscanner", "0").apply();
      }
      //Disconnect the Vision here
      try {  imageProcessor.stop(); } catch (Exception ex) { }

      //## JUST CLOSE NOW. THE scantype SETTINGS will be manually set
      zenvavanScannerCamera.this.finish();
    }
  };

  /**
   * Cycles scandetection_type from 0 to 1 and from 1 or 2 back to 0; other values stay. After
   * stopping the processor, a 300 ms delay returns RESULT_CANCELED with restart_scanner set to YES
   * and empty result fields.
   */
  private View.OnClickListener btnScanSwitchType_OnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(v.getContext());
      final SharedPreferences.Editor er = sp.edit();
      int scantype = Integer.parseInt(sp.getString("scandetection_type", "0"));
      if (bDisplayLog) Log.d(TAG, "Set SCAN Detection Type");

      //### SET THE TYPE ACCORDINGLY
      switch (scantype) {
        case 0:
          er.putString("scandetection_type", "1").apply();
          break;
        case 1:
          er.putString("scandetection_type", "0").apply();
          break;
        case 2://same as normal
          er.putString("scandetection_type", "0").apply();
          break;
      }
      //Disconnect the Vision here
      try {  imageProcessor.stop(); } catch (Exception ex) { }

      //## SEND THE RETURN VALUE TO ALLOW THE SCANNER TO RESTART
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          Intent returnIntent = new Intent();
          returnIntent.putExtra("result", "");
          returnIntent.putExtra("barcode_type", "");
          returnIntent.putExtra("restart_scanner", "YES");
          setResult(RESULT_CANCELED, returnIntent);
          zenvavanScannerCamera.this.finish();
        }
      }, 300);

    } //end onClick
  };


  //############################## SCAN SUCCESS !!!
  public void barcodeDetected(final List<Barcode> barcode) {
    // Stores each barcode list for touch lookup before anything else, then uses only the first
    // barcode's raw value.
    if (bDisplayLog) Log.i("SCANTOWEB", "--- barcodeDetected " + barcode.size());
    DETECTED_BARCODES = barcode;

    // An empty list has already replaced DETECTED_BARCODES, so a touch can no longer hit barcodes
    // from an earlier result.
    if (barcode.isEmpty()) return;
    final String BARCODE_READ = barcode.get(0).getRawValue();
    // Tap mode only stores the value on the hidden READ button; a touch on the barcode's box
    // returns it through processTouch.
    if (this.scanMethod == 1)
    { //##TAP READ
      this.btnREAD.setVisibility(View.GONE);
      this.btnREAD.setText(BARCODE_READ);
      if (bDisplayLog) Log.i("SCANTOWEB", "SCANMETHOD=1, TAP TO READ");
    } //TAP SCAN
    else { // Regular fire once and stop
      //PLAY THE SCAN BEEP
      scanBeep();
      final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(zenvavanScannerCamera.this);
      String scan_delay = sharedPreferences.getString("scan_delay", "0.7");
      // Delay in milliseconds: a stored 1.5 gives 1500.
      long mSECS =  (long) (1000*Double.parseDouble(scan_delay));
      //Disconnect the Vision here
      imageProcessor.stop();
      // OK - FIND THE KIND OF BARCODE
      final String BARCODE_TYPE;
      // Only the first barcode's format is named; any format not listed reports NA.
      int FORMAT = barcode.get(0).getFormat();
      switch (FORMAT) {
        case Barcode.FORMAT_CODE_128: //1 128
          BARCODE_TYPE = "CODE_128";
          break;
        case Barcode.FORMAT_CODE_39: //2 code 39
          BARCODE_TYPE = "CODE_39";
          break;
        case Barcode.FORMAT_CODE_93: //4 code 93
          BARCODE_TYPE = "CODE_93";
          break;
        case Barcode.FORMAT_CODABAR: //8 codebar
          BARCODE_TYPE = "CODE_CODABAR";
          break;
        case Barcode.FORMAT_DATA_MATRIX: //16
          BARCODE_TYPE = "CODE_DATAMATRIX";
          break;
        case Barcode.FORMAT_EAN_13://32 ean13
          BARCODE_TYPE = "CODE_EAN13";
          break;
        case Barcode.FORMAT_EAN_8://64 ean8
          BARCODE_TYPE = "CODE_EAN8";
          break;
        case Barcode.FORMAT_ITF://128 itf
          BARCODE_TYPE = "CODE_ITF";
          break;
        case Barcode.FORMAT_QR_CODE://256 qr
          BARCODE_TYPE = "CODE_QR";
          break;
        case Barcode.FORMAT_UPC_A://512 upca
          BARCODE_TYPE = "CODE_UPCA";
          break;
        case Barcode.FORMAT_UPC_E://1024 upce
          BARCODE_TYPE = "CODE_UPCE";
          break;
        case Barcode.FORMAT_PDF417:
          BARCODE_TYPE = "CODE_PDF417";
          break;
        case Barcode.FORMAT_AZTEC:
          BARCODE_TYPE = "CODE_AZTEC";
          break;
        default:
          BARCODE_TYPE = "NA";
          break;
      }
      //## INFORM THE TYPE BY DELAY
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          Intent returnIntent = new Intent();
          returnIntent.putExtra("result", BARCODE_READ);
          returnIntent.putExtra("barcode_type", BARCODE_TYPE);
          // SCANNING_ACTIVITY 0 or 1 sets RESULT_OK with the value and type; any other value
          // finishes with no result set.
          switch (zenvavanScannerCamera.this.SCANNING_ACTIVITY) {
            case 0:
              zenvavanScannerCamera.this.setResult(RESULT_OK, returnIntent);
              break;
            case 1:
              zenvavanScannerCamera.this.setResult(RESULT_OK, returnIntent);
              break;
              default:
          }
          zenvavanScannerCamera.this.finish();

        }
      }, mSECS);
    }
  }//end barcodeDetected


  /**
   * Stores the latest text elements for touch lookup in processTouch; it returns no result itself,
   * even when the list is non-empty.
   */
  public void textDetected(final List<Text.Element> words) {
    if (bDisplayLog) Log.i("MODULESCAN", "--- wordsDetected " + words.size());
    DETECTED_WORDS = words;

    if (words.isEmpty()) return;
  } //##end textDetected


  //############################## SCAN SUCCESS !!!  OVERLOADED
  public void textDetected(final String text) {
    // Tap mode shows the recognized text on a visible yellow READ button for the user to confirm.
    // Delay mode stops the processor, beeps and returns the text with type OCR after the delay,
    // which defaults here to 1.5 seconds rather than 0.7.
    if (this.scanMethod == 1)
    { //##TAP READ
      //## just show the text
      this.btnREAD.setVisibility(View.VISIBLE);
      this.btnREAD.setText(text);
      this.btnREAD.setBackgroundColor(Color.YELLOW);
    }
    else
    { // Regular fire once and stop
      //Disconnect the Vision here
      imageProcessor.stop();
      final  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(zenvavanScannerCamera.this);
      String scan_delay = sp.getString("scan_delay","1.5");
      long mSECS =   (long) (1000*Double.parseDouble(scan_delay));

      //PLAY THE SCAN BEEP
      scanBeep();

      //## INFORM THE TYPE BY DELAY
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          Intent returnIntent = new Intent();
          returnIntent.putExtra("result", text);
          returnIntent.putExtra("barcode_type", "OCR");
          setResult(RESULT_OK, returnIntent);
          zenvavanScannerCamera.this.finish();
        }
      }, mSECS);
    }
  }//end textDetected



  /**
   * Plays the beep when scanner_beep is on (the default); any error, such as a null player, is
   * ignored so the caller carries on returning its result.
   */
  private void scanBeep()
  {
    try {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(zenvavanScannerCamera.this);
      boolean scannerBeep = prefs.getBoolean("scanner_beep", true);
      if (scannerBeep) mp.start();
    }catch(Exception ex){;}
  }//end scanBeep

/**:::::::::::::::::::::::::::::::::  TOUCH EVENT **/
  @Override
  public boolean onTouchEvent(MotionEvent event){

    // The activity receives only touches no child view consumed. ACTION_DOWN shows the marker and
    // checks detections at once; other actions except UP go to the default handler.
    int eventaction = event.getAction();
    // The scale is read once, so the delayed re-checks use the overlay scale from the time of the
    // event.
    float scale = graphicOverlay.scaleFactor;
    if (bDisplayLog) Log.i("ontouch", "SCALES:::  " + scale + "  " + graphicOverlay.getScaleX() + "/" + graphicOverlay.getScaleY() );
    switch (eventaction) {
      case MotionEvent.ACTION_DOWN:
        processTouch(event,scale,true);
        return true;
      case MotionEvent.ACTION_UP:
        // Each delayed pass runs only while touchBox is set, so a later ACTION_DOWN or the 500 ms
        // dismissal stops the remaining ones. They read a copy: the system recycles the event.
        final MotionEvent upEvent = MotionEvent.obtain(event);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (touchBox!=null) {
              processTouch(upEvent,scale,false);
            }
          }
        }, 300);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (touchBox!=null)
            {
              processTouch(upEvent,scale,false);
              touchBox.dismiss();
              touchBox = null;
            }
          }
        }, 500);

        return true;
    } return super.onTouchEvent(event);
  }

  /**
   * Converts a touch to image coordinates and passes every word, then every barcode, whose box
   * meets a 120x120 area around that point to tapRead; tapRead_ENGAGED lets only the first one
   * count.
   */
  private void processTouch(MotionEvent event, float scale , boolean showtouch)
  {
    int x = Math.round(event.getX());
    int y = Math.round(event.getY());
    // Only ACTION_DOWN shows the marker, replacing any earlier one; the 60x60 popup is offset by
    // 30 so it is centred on the touch.
    if (showtouch) {
      if (touchBox!=null){
        touchBox.dismiss();
        touchBox = null;
      }
      LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
      final View dialogView = layoutInflater.inflate(R.layout.marker_layout, null);
      touchBox = new PopupWindow(dialogView,  60, 60, true);
      touchBox.showAtLocation(this.getWindow().getDecorView().getRootView(), Gravity.NO_GRAVITY, x - 30, y - 30);
    }

    //on TOUCH EVENT (x,y) scaled to the image
    //create a 120x120 rectangle around the scaled point
    int ratedx = (10*x)/(int)(scale*10);
    int ratedy = (10*y)/(int)(scale*10);
    // The scale is cut to one decimal first: with scale 2.57 the divisor is 25, so x = 500 maps to
    // 5000 / 25 = 200 and the area spans 140 to 260.
    Rect touchArea = new Rect(ratedx-60,ratedy-60,ratedx+60,ratedy+60);

    //## FIND TEXT
    if (DETECTED_WORDS !=null) {
      for (int i = 0; i < DETECTED_WORDS.size(); i++) {
        if (DETECTED_WORDS.get(i) == null) continue; //## just put a safety net to avoid crashing
        // requireNonNull throws if a word has no bounding box.
        if (Objects.requireNonNull(DETECTED_WORDS.get(i).getBoundingBox()).intersect(touchArea)) {
          if (bDisplayLog) Log.i("onTouch", "IN THE WORD!!!!" + DETECTED_WORDS.get(i).getText() + "\nBC:" + Arrays.toString(DETECTED_WORDS.get(i).getCornerPoints()) + "\nTB:" + touchArea.centerX() + "/" + touchArea.centerY());
          this.tapRead(DETECTED_WORDS.get(i).getText());
        } else {
          if (bDisplayLog) Log.i("onTouch", "Not in TEXT "+ DETECTED_WORDS.get(i).getText() + "\nTXT:" + Arrays.toString(DETECTED_WORDS.get(i).getCornerPoints()) + "\nTB:" + touchArea.centerX() + "/" + touchArea.centerY() + "\n----------------------------");
        }
      }
    }

    //## TRY THE BARCODE
    if (DETECTED_BARCODES == null) return;
    // Barcodes are checked after words, so a word under the touch is returned in preference to a
    // barcode.
    for (int i=0; i < DETECTED_BARCODES.size(); i++)
    {
      if (DETECTED_BARCODES.get(i)==null) continue; //## just put a safety net to avoid crashing
      if (Objects.requireNonNull(DETECTED_BARCODES.get(i).getBoundingBox()).intersect(touchArea)) {
        if (bDisplayLog) Log.i("onTouch", "IN THE BARCODE!!!!" + DETECTED_BARCODES.get(i).getRawValue() + "\nBC:" + Arrays.toString(DETECTED_BARCODES.get(i).getCornerPoints()) + "\nTB:" + touchArea.centerX() + "/" + touchArea.centerY());
        tapRead(DETECTED_BARCODES.get(i).getRawValue());
      }
      else {
        if (bDisplayLog) Log.i("onTouch", "Not in barcode " + DETECTED_BARCODES.get(i).getRawValue() + "\nBC:" + Arrays.toString(DETECTED_BARCODES.get(i).getCornerPoints()) + "\nTB:" + touchArea.centerX() + "/" + touchArea.centerY() + "\n----------------------------");
      }
    }
  }

  //## ROTATE BTN
  private void setRotateButton(int orien) {
    // The icon follows orientation_lock: 0 shows unlocked and 1 locked; other values leave the
    // icon as it is.
    switch (orien) {
      case 0:
        ((ImageButton) findViewById(R.id.btnScanRotateLock)).setImageResource(R.drawable.scan_lockoff);
        break;
      case 1:
        ((ImageButton) findViewById(R.id.btnScanRotateLock)).setImageResource(R.drawable.scan_lockon);
        break;
      default:
        break;
    }
  }

  /**
   * Single-shot return path for tap mode and the READ button. The first call locks out later ones
   * and disables the button, beeps, stops the processor, and returns the value with type TAPPED
   * after the stored delay.
   */
  private void tapRead(final String BARCODE_READ) {
    if (tapRead_ENGAGED) return;
    this.tapRead_ENGAGED = true;
    this.btnREAD.setEnabled(false);
    scanBeep();
    final   SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(zenvavanScannerCamera.this);
    String scan_delay = sp.getString("scan_delay","0.7");
    // A stored 0.5 waits 500 ms before finishing.
    long mSECS =   (long) (1000*Double.parseDouble(scan_delay));
    //Disconnect the Vision here
    imageProcessor.stop();
    //establishing the delay before passing the value
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", BARCODE_READ);
        returnIntent.putExtra("barcode_type", "TAPPED");
        setResult(RESULT_OK, returnIntent);
        zenvavanScannerCamera.this.finish();
      }
    }, mSECS);
  }




}//zenvavanScannerCamera
