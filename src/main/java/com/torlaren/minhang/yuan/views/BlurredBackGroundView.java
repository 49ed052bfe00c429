/*
 * An ImageView that, after every measure pass, rebuilds its image matrix so the drawable is scaled
 * to the view's measured width and then shifted vertically.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按控件宽度缩放背景图片，并上移显示。
 */


public class BlurredBackGroundView extends ImageView
{
	
	public BlurredBackGroundView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		soup();
	}
	
	
	public void soup()
	{
		// With no drawable the matrix is left as it was.
		if (getDrawable() == null)
		{
			return;
		}
		Matrix localMatrix = getImageMatrix();
		localMatrix.reset();
		// Uniform scale from intrinsic to measured width, e.g. 1080 / 540 = 2.
		float f1 = (float) getMeasuredWidth() / (float) getDrawable().getIntrinsicWidth();
		localMatrix.setScale(f1, f1);
		float f2 = -getMeasuredWidth() * 0.5F * 0.5F;
		// The height/width ratio uses integer division, e.g. 800/600 gives 1, so the shift is 1 *
		// 16 / 2 = 8 and with a 1080 width f3 = -270 + 8 = -262.
		float f3 = f2
			+ (getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth())
			* 16 / 2.0F;
		localMatrix.postTranslate(0, f3);
		setImageMatrix(localMatrix);
		invalidate();
	}
	
	
}
