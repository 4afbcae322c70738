/*
 * Draws a filled circle at each barcode result point, scaling from camera-frame coordinates to the
 * view's size. setColor, show and clear store state and request a redraw with postInvalidate,
 * which may be called from any thread. onDraw reads the points once and then draws them.
 */
package com.welrevan.cdv.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

/**
 * Drawn over the camera preview: marks the points where a barcode was found.
 */
public class GraphicOverlay extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null means there is nothing to draw; the field is volatile because show and clear write it
     * while onDraw reads it.
     */
    private volatile ResultPoint[] mPoints;
    private int mFrameWidth;
    private int mFrameHeight;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        postInvalidate();
    }

    /**
     * Marks the given points of a camera frame of the given size.
     */
    public void show(ResultPoint[] points, int frameWidth, int frameHeight) {
        mFrameWidth = frameWidth;
        mFrameHeight = frameHeight;
        mPoints = points;
        postInvalidate();
    }

    public void clear() {
        mPoints = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ResultPoint[] points = mPoints;
        if (points == null) {
            return;
        }
        // For example, a frame 640 wide shown in a view 1280 wide gives scaleX 2, so a point at x
        // 100 is drawn at x 200.
        float scaleX = (float) getWidth() / mFrameWidth;
        float scaleY = (float) getHeight() / mFrameHeight;
        // A radius of 6 dp, converted to pixels for the screen's density.
        float radius = 6 * getResources().getDisplayMetrics().density;
        for (ResultPoint point : points) {
            canvas.drawCircle(point.getX() * scaleX, point.getY() * scaleY, radius, mPaint);
        }
    }
}
