/*
 * Builds a circle mask sized to the view in the inherited mMaskPath. It rebuilds the mask on every
 * size change, so the circle follows the view's bounds.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

/** An image cut to the largest circle centred in the view (user avatars). */
public class CircularImage extends MaskedImage {

    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        generateMaskPath(w, h);
    }

    @Override
    public void generateMaskPath(int w, int h) {
        if (mMaskPath == null) {
            mMaskPath = new Path();
        }
        // reset clears the previous circle so repeated size changes don't stack circles in one
        // path.
        mMaskPath.reset();
        // The radius is half the shorter side, so a 200x120 view gets a circle of radius 60
        // centred at (100, 60).
        mMaskPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // Covers everything outside the circle.
        mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
    }
}
