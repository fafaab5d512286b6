// Replacement for ML Kit's Latin TextRecognizerOptions (ML Kit can't run here): English text.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
  public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("eng");

  public final String language;

  private TextRecognizerOptions(String language) {
    this.language = language;
  }
}
