package com.zenvavan.scantoweb.barcodescanner.mlkit.barcodescanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.zenvavan.scantoweb.barcodescanner.mlkit.GraphicOverlay;
import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Graphic instance for rendering barcode position and size within an associated graphic
 * overlay view.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final float STROKE_WIDTH = 4.0f;
    private static final float TEXT_SIZE = 54.0f;
    private static final int TEXT_COLOR = Color.BLACK;
    private static final int MARKER_COLOR = Color.WHITE;

    private final Paint rectPaint;
    private final Paint rectPaintFill;
    private final Barcode barcode;

    /**
     * scanMethod 1 selects a half-transparent red outline and a lighter red fill. Any other value
     * gets a half-transparent green outline (alpha 0x80) and a lighter green fill (alpha 0x33).
     */
    BarcodeGraphic(GraphicOverlay overlay, Barcode barcode, int scanMethod) {
        super(overlay);

        int maincolor;
        int fillcolor;
        if (scanMethod == 1) {
            maincolor = 0x80FF0000;
            fillcolor = 0x33FF0000;
        }
        else {
            maincolor = 0x8000FF00;
            fillcolor = 0x3300FF00;

        }


        this.barcode = barcode;
        rectPaint = new Paint();
        rectPaint.setColor(maincolor);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(STROKE_WIDTH);

        rectPaintFill = new Paint();
        rectPaintFill.setColor(fillcolor);
        rectPaintFill.setStyle(Paint.Style.FILL);

        rectPaintFill.setStrokeWidth(STROKE_WIDTH);
    }

    /**
     * Draws the barcode bounding box, filled and outlined, on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        // A graphic without a barcode has no box to place, so drawing fails at once instead of
        // drawing nothing.
        if (barcode == null) {
            throw new IllegalStateException("Attempting to draw a null barcode.");
        }

        // Draws the bounding box around the BarcodeBlock.
        RectF rect = new RectF(barcode.getBoundingBox());
        // The bounding box is in image coordinates, so each edge is mapped separately into overlay
        // view coordinates.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        // The fill is drawn before the stroke so the outline stays visible on top of the tinted
        // area.
        canvas.drawRect(rect, rectPaintFill);
        canvas.drawRect(rect, rectPaint);
    }
}
