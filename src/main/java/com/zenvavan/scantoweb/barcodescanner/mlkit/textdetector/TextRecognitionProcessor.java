/*
 * Runs ML Kit's default Latin text recognizer for the base class and reports each result to a
 * hosting zenvavanScannerCamera in two calls, first the word elements, then the text.
 */
package com.zenvavan.scantoweb.barcodescanner.mlkit.textdetector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.barcodescanner.mlkit.GraphicOverlay;
import com.zenvavan.scantoweb.barcodescanner.mlkit.VisionProcessorBase;
import com.zenvavan.scantoweb.barcodescanner.mlkit.zenvavanScannerCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognizes text and gives the scanner the words (for tap-to-read) and the text. With
 * scandetection_type 3 only the first match of ocr_regex is given, and nothing when none matches.
 */
public class TextRecognitionProcessor extends VisionProcessorBase<Text> {

  private static final String TAG = "TextRecProcessor";

  private final TextRecognizer textRecognizer;
  private final Context mContext;

  public TextRecognitionProcessor(Context context) {
    super(context);
    mContext = context;
    textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
  }

  @Override
  public void stop() {
    super.stop();
    // The base flag is set first, so listeners firing after the recognizer is closed return at
    // once.
    textRecognizer.close();
  }

  @Override
  protected Task<Text> detectInImage(InputImage image) {
    return textRecognizer.process(image);
  }

  @Override
  protected void onSuccess(Text text, GraphicOverlay graphicOverlay) {
    // A host of any other type gets neither the words nor the text.
    if (!(mContext instanceof zenvavanScannerCamera)) return;
    zenvavanScannerCamera camera = (zenvavanScannerCamera) mContext;
    List<Text.Element> words = new ArrayList<>();
    for (Text.TextBlock block : text.getTextBlocks()) {
      for (Text.Line line : block.getLines()) {
        // Words are collected block by block and line by line, in the recognizer's order.
        words.addAll(line.getElements());
      }
    }
    camera.textDetected(words);

    String found = text.getText().trim();
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    // The type is stored as a string; a non-numeric value throws NumberFormatException here.
    if (Integer.parseInt(sp.getString("scandetection_type", "0")) == 3) {
      // ocr_regex falls back to the regexocr_default string, and an invalid pattern throws
      // PatternSyntaxException; e.g. pattern \d+ on "Lot 42 of 7" gives "42".
      Matcher m = Pattern.compile(sp.getString("ocr_regex", mContext.getString(R.string.regexocr_default))).matcher(found);
      found = m.find() ? m.group() : "";
    }
    // Empty covers both blank recognized text and a regex with no match.
    if (!found.isEmpty()) camera.textDetected(found);
  }

  @Override
  protected void onFailure(Exception e) {
    Log.e(TAG, "Text detection failed " + e);
  }
}
