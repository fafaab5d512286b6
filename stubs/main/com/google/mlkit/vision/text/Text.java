// Replacement for ML Kit's Text (ML Kit can't run here): recognized text as blocks, lines and
// elements (words), each with its box in image coordinates.
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public class Text {
  private final String text;
  private final List<TextBlock> blocks;

  public Text(String text, List<TextBlock> blocks) {
    this.text = text;
    this.blocks = blocks;
  }

  public String getText() {
    return text;
  }

  public List<TextBlock> getTextBlocks() {
    return blocks;
  }

  static class Part {
    private final String text;
    private final Rect box;

    Part(String text, Rect box) {
      this.text = text;
      this.box = box;
    }

    public String getText() {
      return text;
    }

    public Rect getBoundingBox() {
      return box;
    }

    /**
     * The corners come from the upright box, so they never follow tilted text; ML Kit gives four
     * corners clockwise from the top-left, which need not form a rectangle.
     */
    public Point[] getCornerPoints() {
      return new Point[] {new Point(box.left, box.top), new Point(box.right, box.top),
          new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
    }
  }

  public static class TextBlock extends Part {
    private final List<Line> lines;

    public TextBlock(String text, Rect box, List<Line> lines) {
      super(text, box);
      this.lines = lines;
    }

    public List<Line> getLines() {
      return lines;
    }
  }

  public static class Line extends Part {
    private final List<Element> elements;

    public Line(String text, Rect box, List<Element> elements) {
      super(text, box);
      this.elements = elements;
    }

    public List<Element> getElements() {
      return elements;
    }
  }

  public static class Element extends Part {
    public Element(String text, Rect box) {
      super(text, box);
    }
  }
}
