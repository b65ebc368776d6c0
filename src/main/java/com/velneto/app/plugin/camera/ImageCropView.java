/*
 * Lets the user pan the image with one finger and pinch-zoom it with two by changing the
 * ImageView's matrix on each touch event. At the start of a gesture the current matrix is copied
 * into savedMatrix. Each move then rebuilds the matrix from that copy plus the total offset or
 * scale since the start, so changes don't compound from event to event. getBitmap hands out the
 * rendered result for cropping.
 */
package com.velneto.app.plugin.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 *  简单的ImageView, 拖动缩放移动图片
 *
 */
public class ImageCropView extends ImageView implements View.OnTouchListener {
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * NONE ignores moves, DRAG pans and ZOOM scales; the down and pointer events set it.
     */
    private int mode = NONE;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger spacing when the pinch began; scale is measured against it.
     */
    private float oriDis = 1f;

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Starts from the view's current matrix so a new gesture continues from the last
                // pan or zoom.
                matrix.set(view.getImageMatrix());
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture, and the remaining finger does nothing until
                // a new down.
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oriDis = distance(event);
                // Fingers closer than 10 pixels don't start a zoom, which keeps the later division
                // by oriDis away from tiny values.
                if (oriDis > 10f) {
                    savedMatrix.set(matrix);
                    midPoint = middle(event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                } else if (mode == ZOOM) {
                    float distance = distance(event);
                    if (distance > 10f) {
                        matrix.set(savedMatrix);
                        // Fingers 100 px apart at the start and 150 px now give scale 1.5 around
                        // the first midpoint.
                        float scale = distance / oriDis;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }
        view.setImageMatrix(matrix);
        return true;
    }

    /**
     * Uses pointers 0 and 1 only; further fingers are ignored.
     */
    private float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private PointF middle(MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        return new PointF(x / 2, y / 2);
    }

    public Bitmap getBitmap() {
        // Returns the drawing cache, meaning the view's pixels as drawn, including the matrix and
        // any empty background.
        this.buildDrawingCache();
        return this.getDrawingCache();
    }

}
