/*
 * Draws a translucent black mask over the view with a centred square left clear and outlined in
 * white. It also exposes that square's top-left corner and side so a crop can be cut at the same
 * place. The square is recomputed on every draw, so getStartPoint reflects the last onDraw.
 */
package com.velneto.app.plugin.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 剪切的蒙板
 *
 */
public class CropOverlayView extends View {
    private RectF cropRect = new RectF();
    private Rect displayRect = new Rect();
    private Paint overlayPaint = new Paint();
    private Paint cropAreaPaint = new Paint();
    /**
     * Before the first draw, getStartPoint returns a zero corner and this 800.
     */
    private int side = 800;

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.getHitRect(displayRect);
        // Side is 80% of the right edge: right 1000 and bottom 1600 give side 800 and a square
        // from (100, 400) to (900, 1200). Integer division trims odd halves.
        side = (int) (displayRect.right * 0.8f);

        cropRect.left = displayRect.right / 2 - side / 2;
        cropRect.top = displayRect.bottom / 2 - side / 2;
        cropRect.right = displayRect.right / 2 + side / 2;
        cropRect.bottom = displayRect.bottom / 2 + side / 2;

        // The four bands cover the area around the square without overlapping; alpha 180 of 255
        // leaves the image faintly visible.
        overlayPaint.setColor(Color.BLACK);
        overlayPaint.setAlpha(180);

        // left
        canvas.drawRect(0, 0, cropRect.left, displayRect.bottom, overlayPaint);
        // right
        canvas.drawRect(cropRect.right, 0, displayRect.right, displayRect.bottom, overlayPaint);
        // top
        canvas.drawRect(cropRect.left, 0, cropRect.left + side, cropRect.top, overlayPaint);
        // bottom
        canvas.drawRect(cropRect.left, cropRect.top + side, cropRect.right, displayRect.bottom, overlayPaint);

        cropAreaPaint.setStyle(Paint.Style.STROKE);
        cropAreaPaint.setStrokeMiter(6.0f);
        cropAreaPaint.setStrokeWidth(4);
        cropAreaPaint.setColor(Color.WHITE);

        canvas.drawRect(cropRect, cropAreaPaint);
    }

    public float[] getStartPoint() {
        return new float[]{cropRect.left, cropRect.top, side};
    }

}
