/*
 * An image view whose mask path is a rounded rectangle covering the whole view, rebuilt whenever
 * the view's size changes.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.torlaren.minhang.yuan.R;

/**
 * A view which has rounded corners.
 */
public class RoundedCornersImage extends MaskedImage {

    private int mCornerRadius = 10;

    public RoundedCornersImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornersImage);
        // The radius comes from the cornerRadius attribute in pixels and defaults to 0, which
        // gives square corners. Both constructors pass through here, so the initial value of 10 is
        // always replaced.
        mCornerRadius = typeArray.getDimensionPixelSize(R.styleable.RoundedCornersImage_cornerRadius, 0);
        typeArray.recycle();
    }

    public RoundedCornersImage(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is regenerated only on a real size change, for example on first layout from 0x0
        // to 200x100.
        if (w != oldw || h != oldh) {
            generateMaskPath(w, h);
        }
    }

    @Override
    public void generateMaskPath(int w, int h) {
        if (mMaskPath == null) {
            mMaskPath = new Path();
        }
        mMaskPath.reset();
        mMaskPath.addRoundRect(new RectF(0, 0, w, h), mCornerRadius, mCornerRadius, Path.Direction.CW);
        // The inverse fill makes the path cover everything outside the rounded rectangle, that is,
        // the four corner areas.
        mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
    }
}
