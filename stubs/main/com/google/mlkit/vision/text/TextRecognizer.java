// Replacement for ML Kit's TextRecognizer (ML Kit's models are native Android code that can't run
// here): reads text with Tesseract (tess4j on Debian's tesseract-ocr), off the main thread.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer implements Closeable {
  private static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Tesseract tesseract = new Tesseract();

  TextRecognizer(String language) {
    String data = System.getenv("TESSDATA_PREFIX");
    tesseract.setDatapath(data != null ? data : TESSDATA);
    // Tesseract reads only this language's data, which the Latin options set to English, while ML
    // Kit's Latin recognizer reads text in any Latin-script language.
    tesseract.setLanguage(language);
  }

  public Task<Text> process(InputImage image) {
    return Tasks.call(executor, () -> recognize(image.getUprightBitmap()));
  }

  /** One block a line of text, each line with its words. */
  private Text recognize(Bitmap bitmap) {
    int width = bitmap.getWidth(), height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, width, height, pixels, 0, width);

    List<Word> words = tesseract.getWords(image, TessPageIteratorLevel.RIL_WORD);
    List<Text.TextBlock> blocks = new ArrayList<>();
    StringBuilder all = new StringBuilder();
    for (Word line : tesseract.getWords(image, TessPageIteratorLevel.RIL_TEXTLINE)) {
      Rect lineBox = rect(line.getBoundingBox());
      List<Text.Element> elements = new ArrayList<>();
      for (Word word : words) {
        Rect box = rect(word.getBoundingBox());
        if (!word.getText().isBlank() && lineBox.contains(box.centerX(), box.centerY())) {
          elements.add(new Text.Element(word.getText().trim(), box));
        }
      }
      String text = line.getText().trim();
      if (text.isEmpty()) continue;
      Text.Line textLine = new Text.Line(text, lineBox, elements);
      // ML Kit groups neighbouring lines into one block, so code that walks a block's lines sees
      // only one line per block here.
      blocks.add(new Text.TextBlock(text, lineBox, List.of(textLine)));
      all.append(all.length() > 0 ? "\n" : "").append(text);
    }
    return new Text(all.toString(), blocks);
  }

  private static Rect rect(java.awt.Rectangle r) {
    return new Rect(r.x, r.y, r.x + r.width, r.y + r.height);
  }

  @Override
  public void close() {
    executor.shutdown();
  }
}
