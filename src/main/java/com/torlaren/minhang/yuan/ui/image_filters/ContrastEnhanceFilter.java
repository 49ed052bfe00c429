package com.torlaren.minhang.yuan.ui.image_filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * 增强对比度滤镜
 */
public class ContrastEnhanceFilter implements IAndroidFilter {

	/**
	 * Channel values are stretched by this factor around the midpoint 128.
	 */
	private static final float CONTRAST = 1.4f;

	@Override
	public AndroidImage process(AndroidImage imageIn) {
		Bitmap bm = imageIn.getImage();
		Bitmap alterBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
		Paint pa = new Paint();
		// c' = CONTRAST * c + 128 * (1 - CONTRAST), clamped to 0..255: 128 stays, 200 becomes 228.
		float offset = 128f * (1f - CONTRAST);
		ColorMatrix cm = new ColorMatrix(new float[]
                {
                CONTRAST,	0.0f,		0.0f,		0.0f,	offset,
                0.0f,		CONTRAST,	0.0f,		0.0f,	offset,
                0.0f,		0.0f,		CONTRAST,	0.0f,	offset,
                0.0f,		0.0f,		0.0f,		1.0f,	0.0f
                });
		pa.setColorFilter(new ColorMatrixColorFilter(cm));
		Canvas can = new Canvas(alterBm);
		can.drawBitmap(bm, new Matrix(), pa);
		imageIn.setImage(alterBm);
		imageIn.clearColourArray();
		return imageIn;
	}
}
