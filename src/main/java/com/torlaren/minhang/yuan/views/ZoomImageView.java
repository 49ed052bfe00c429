/*
 * Positions the bitmap with one Matrix that only the gesture calls change. init and getOldDist
 * copy it into mSaved together with the start point, or the two-finger distance and midpoint. drag
 * and zoom each rebuild it from that copy plus the whole movement so far, so steps do not compound
 * across move events. update then limits the scale and edges. setScreenSize must run first,
 * because it sets the bitmap, the MATRIX scale type and the fitted scale that update clamps
 * against.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The photo viewer's image. The screen's touch listener drives it: init on the first finger,
 * getOldDist on the second, drag or zoom while moving, update when fingers lift (which brings
 * the photo back within 1x to 4x of the fitted size and against the screen's edges).
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;
    /**
     * The mode value that update treats as a finished zoom; other values only reposition.
     */
    private static final int ZOOM = 2;

    private final Matrix mMatrix = new Matrix();
    private final Matrix mSaved = new Matrix();
    private final PointF mStart = new PointF();
    private final PointF mMid = new PointF();
    private final float[] mValues = new float[9];
    /**
     * zoom ignores gestures that start under 10 px apart.
     */
    private float mOldDist = 1f;
    private float mFitScale = 1f;
    private int mScreenWidth;
    private int mScreenHeight;
    private Bitmap mBitmap;

    public ZoomImageView(Context context) {
        super(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows bitmap fitted and centred in a screenWidth by screenHeight area. */
    public void setScreenSize(Context context, int screenWidth, int screenHeight, Bitmap bitmap) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mBitmap = bitmap;
        setScaleType(ScaleType.MATRIX);
        setImageBitmap(bitmap);
        mMatrix.reset();
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // A 1000x500 bitmap in 480x800 gives min(0.48, 1.6) = 0.48, so it is drawn 480x240,
            // and center() places it at top 280.
            mFitScale = Math.min((float) screenWidth / bitmap.getWidth(), (float) screenHeight / bitmap.getHeight());
            mMatrix.postScale(mFitScale, mFitScale);
            center();
        }
        setImageMatrix(mMatrix);
    }

    public void init(MotionEvent event) {
        mSaved.set(mMatrix);
        mStart.set(event.getX(), event.getY());
    }

    public void getOldDist(MotionEvent event) {
        mOldDist = spacing(event);
        mSaved.set(mMatrix);
        mMid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    public void drag(MotionEvent event) {
        mMatrix.set(mSaved);
        mMatrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
        setImageMatrix(mMatrix);
    }

    public void zoom(MotionEvent event) {
        // Fingers that start very close would give huge ratios, so a starting distance under 10 px
        // is ignored.
        if (event.getPointerCount() < 2 || mOldDist < 10f) {
            return;
        }
        // Fingers moving from 100 px to 150 px apart scale the saved matrix by 1.5 about their
        // first midpoint.
        float scale = spacing(event) / mOldDist;
        mMatrix.set(mSaved);
        mMatrix.postScale(scale, scale, mMid.x, mMid.y);
        setImageMatrix(mMatrix);
    }

    /** After a gesture: limits the zoom (only after a zoom) and the position. */
    public void update(int mode) {
        if (mBitmap == null) {
            return;
        }
        mMatrix.getValues(mValues);
        // Only the x scale is read. All scaling here is uniform, so x and y match.
        float scale = mValues[Matrix.MSCALE_X];
        if (mode == ZOOM) {
            // With a fit of 0.48, a scale of 3.0 is capped at 1.92, applied as a 0.64 scale about
            // the last midpoint.
            float target = Math.max(mFitScale, Math.min(mFitScale * MAX_ZOOM, scale));
            if (target != scale) {
                mMatrix.postScale(target / scale, target / scale, mMid.x, mMid.y);
            }
        }
        // Runs after drags too, so a dragged photo snaps back to the edges.
        center();
        setImageMatrix(mMatrix);
    }

    private void center() {
        mMatrix.getValues(mValues);
        float w = mBitmap.getWidth() * mValues[Matrix.MSCALE_X];
        float h = mBitmap.getHeight() * mValues[Matrix.MSCALE_Y];
        float dx = fix(mValues[Matrix.MTRANS_X], w, mScreenWidth);
        float dy = fix(mValues[Matrix.MTRANS_Y], h, mScreenHeight);
        mMatrix.postTranslate(dx, dy);
    }

    /**
     * Returns the shift along one axis. A photo smaller than the screen is centred; a larger one
     * may leave no gap at either end. For size 1200, screen 480 and pos -900, the end sits at 300,
     * so the shift is 180.
     */
    private static float fix(float pos, float size, int screen) {
        if (size <= screen) {
            return (screen - size) / 2 - pos;
        }
        if (pos > 0) {
            return -pos;
        }
        return pos + size < screen ? screen - pos - size : 0;
    }

    private static float spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        // Only the first two pointers count.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
