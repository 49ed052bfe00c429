/*
 * Builds a page indicator as a LevelListDrawable with one pre-rendered bitmap per level. For size
 * dots, level i draws the highlight image in slot i and the normal image in every other slot. Each
 * bitmap gets the display metrics as its target density, so it is not rescaled when drawn.
 */
package com.torlaren.minhang.yuan.ui.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.DisplayMetrics;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;

/**
 * LevelListDrawable图片被缩放的解决方法，将图片像素密度传入构造函数
 */
public class IndicatorDrawable extends LevelListDrawable {

	public IndicatorDrawable(int size) {
		super();
		Bitmap normal = BitmapFactory.decodeResource(HztApp.context.getResources(), R.drawable.indicator_normal);
		Bitmap highlight = BitmapFactory.decodeResource(HztApp.context.getResources(), R.drawable.indicator_highlight);
		int mSize = normal.getHeight();
		int mStepSize = normal.getWidth() * 2;

		DisplayMetrics metrics = HztApp.context.getResources().getDisplayMetrics(); // 获取屏幕分辨率
		Canvas canvas = new Canvas();
		Paint paint = new Paint();
		for (int i = 0; i < size; i++) {

			// The width fits size dots plus size gaps of twice the dot width, and the first dot is
			// offset by one dot height; e.g. 20 by 20 px images and size 3 give 3*20 + 3*40 = 180
			// px.
			Bitmap bm = Bitmap.createBitmap(mSize * size + mStepSize * size, mSize,
					Bitmap.Config.ARGB_4444);
			canvas.setBitmap(bm);
			// 设置背景成透明
			canvas.drawColor(Color.TRANSPARENT);

			int left = mSize;
			int top = 0;
			for (int j = 0; j < size; j++) {
				if (i == j) {
					canvas.drawBitmap(highlight, left, top, paint);
				} else {
					canvas.drawBitmap(normal, left, top, paint);
				}
				left += mSize + mStepSize;
			}
			BitmapDrawable drawable = new BitmapDrawable(bm);
			drawable.setTargetDensity(metrics);

			// The level range is i to i, so setLevel(i) selects the bitmap with dot i highlighted.
			this.addLevel(i, i, drawable);
		}
	}

}
