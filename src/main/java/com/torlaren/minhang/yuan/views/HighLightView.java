/*
 * Draws the photo through ImageView, then dims four rectangles around a crop window set by set()
 * and strokes a white frame around that window. Until set is called with a positive height,
 * nothing extra is drawn.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The crop screen's image: the photo with everything outside the crop window dimmed and the
 * window framed.
 */
public class HighLightView extends ImageView {

    private final Paint mDimPaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mTop;
    private int mWidth;
    private int mHeight;

    public HighLightView(Context context) {
        this(context, null);
    }

    public HighLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDimPaint.setColor(Color.argb(0x99, 0, 0, 0));
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp, turned into pixels by the screen density.
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** The crop window: top offset, width and height in view pixels. */
    public void set(int top, int width, int cropHeight) {
        mTop = top;
        mWidth = width;
        mHeight = cropHeight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHeight <= 0) {
            return;
        }
        int w = getWidth(), h = getHeight();
        // The window is centred horizontally and clamped to the view: a 1080-wide view with a
        // 720-wide window gives left 180 and right 900.
        int left = Math.max(0, (w - mWidth) / 2), right = Math.min(w, left + mWidth);
        int bottom = mTop + mHeight;
        canvas.drawRect(0, 0, w, mTop, mDimPaint);
        canvas.drawRect(0, bottom, w, h, mDimPaint);
        // The side strips run only from mTop to bottom, so they don't overlap the top and bottom
        // strips and darken those areas twice.
        canvas.drawRect(0, mTop, left, bottom, mDimPaint);
        canvas.drawRect(right, mTop, w, bottom, mDimPaint);
        canvas.drawRect(left, mTop, right, bottom, mFramePaint);
    }
}
