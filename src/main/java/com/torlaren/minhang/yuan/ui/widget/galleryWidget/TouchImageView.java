/*
 * Turns touches into changes of one image matrix: onTouchEvent feeds every event to the pinch
 * detector and passes it to the tap/scroll detector only while no pinch is running. zoomBy and
 * onScroll both change mMatrix and then call fixTranslation, which pulls the photo back inside the
 * view, applies the matrix and updates the two side flags the pager reads. fitToView throws the
 * matrix away and starts again whenever the drawable or the view size changes. mScale counts zoom
 * relative to that fitted scale and is kept in step with the matrix only by zoomBy and fitToView.
 */
package com.torlaren.minhang.yuan.ui.widget.galleryWidget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A photo page that zooms with two fingers or a double tap (1x to 3x) and pans while zoomed.
 * The pager may page only while the photo is not zoomed, or when it is pushed against the side
 * the finger moves away from (onLeftSide/onRightSide). A tap and a long press go to the click
 * listeners only while the photo is not zoomed.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    /**
     * Set by fixTranslation and reset to true by fitToView, so at the fitted scale both sides
     * count as reached.
     */
    public boolean onLeftSide = true;
    public boolean onRightSide = true;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    /**
     * Zoom over the fitted scale, not the matrix scale: with a fit of 0.5 and mScale 2 the matrix
     * scale is 1.
     */
    private float mScale = 1f;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At scale 1 the photo already fits, so a drag moves nothing; onScroll's distances
                // are old position minus new, hence the negation.
                if (mScale > MIN_SCALE) {
                    mMatrix.postTranslate(-dx, -dy);
                    fixTranslation();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the two ends: at mScale 2 the factor is 1/2 and returns to 1,
                // and at 1 it is 3.
                zoomBy((mScale > MIN_SCALE ? MIN_SCALE : MAX_SCALE) / mScale, e.getX(), e.getY());
                return true;
            }
        });
    }

    public boolean pagerCanScroll() {
        return mScale <= MIN_SCALE;
    }

    public boolean pagerAllowClickHandele() {
        return mScale <= MIN_SCALE;
    }

    public boolean pagerAllowLongClickHanlde() {
        return mScale <= MIN_SCALE;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Skipping the tap/scroll detector during a pinch keeps the two fingers from also panning
        // or firing a tap.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /** Centres the whole photo in the view at scale 1. */
    private void fitToView() {
        if (mMatrix == null) {
            return; // called from ImageView's constructor, before this class is set up
        }
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        mMatrix.reset();
        mScale = 1f;
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // View 1080x1920 and photo 2160x1440 give s = min(0.5, 1.33) = 0.5, a 1080x720 photo
            // moved down by 600.
            float s = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
            mMatrix.postScale(s, s);
            mMatrix.postTranslate((vw - d.getIntrinsicWidth() * s) / 2, (vh - d.getIntrinsicHeight() * s) / 2);
        }
        onLeftSide = true;
        onRightSide = true;
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The factor is recomputed after clamping: mScale 2.5 times 1.5 is 3.75, clamped to 3, so
        // the factor really applied is 1.2.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * factor));
        factor = target / mScale;
        mScale = target;
        mMatrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
    }

    /** Keeps the photo against the view's edges (or centred where it is smaller than the view). */
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null) {
            setImageMatrix(mMatrix);
            return;
        }
        mMatrix.getValues(mValues);
        float w = d.getIntrinsicWidth() * mValues[Matrix.MSCALE_X];
        float h = d.getIntrinsicHeight() * mValues[Matrix.MSCALE_Y];
        float x = mValues[Matrix.MTRANS_X], y = mValues[Matrix.MTRANS_Y];
        float dx = fix(x, w, getWidth()), dy = fix(y, h, getHeight());
        mMatrix.postTranslate(dx, dy);
        x += dx;
        // One pixel of slack lets the photo count as touching an edge when it ends a fraction
        // away.
        onLeftSide = x >= -1;
        onRightSide = x + w <= getWidth() + 1;
        setImageMatrix(mMatrix);
    }

    private static float fix(float pos, float size, int view) {
        if (size <= view) {
            // A photo no wider than the view is centred: view 1080, size 800 and pos 0 give +140.
            return (view - size) / 2 - pos;
        }
        if (pos > 0) {
            return -pos;
        }
        // A gap on the right is closed: view 1080, size 2000 and pos -1000 end at 1000, so it
        // moves by +80.
        return pos + size < view ? view - pos - size : 0;
    }
}
