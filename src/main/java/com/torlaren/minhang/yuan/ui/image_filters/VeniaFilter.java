/*
 * Turns the image grey by drawing its bitmap through a ColorMatrix-filtered Paint onto a new
 * same-sized bitmap, which is set into the returned input AndroidImage.
 */
package com.torlaren.minhang.yuan.ui.image_filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * 基于LOMO效果的威尼斯滤镜
 * 
 */
public class VeniaFilter implements IAndroidFilter {
	@Override
	public AndroidImage process(AndroidImage imageIn) {

		Bitmap bm = imageIn.getImage();
		// 创建一个相同尺寸的可变的位图区,用于绘制调色后的图片  
		Bitmap alterBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());

		// 得到画笔对象  
		Paint pa = new Paint();

		// 新建颜色矩阵,拉伸系数为对角线系数
		ColorMatrix cm = new ColorMatrix(new float[] 
                { 
                0.3333F,	0.3333f,	0.3333f,	0.0f,	0.0f, 
                0.3333F,	0.3333f,	0.3333f,	0.0f,	0.0f, 
                0.3333f,	0.3333f,	0.3333f,	0.0f,	0.0f,
                0.0F,		0.0F,		0.0F,		1.0f,	0.0f
                });
		ColorMatrixColorFilter cmf = new ColorMatrixColorFilter(cm);
		pa.setColorFilter(cmf);
		// 新建一个画布  
		Canvas can = new Canvas(alterBm);
		// 新建一个矩阵对象  
		Matrix ma = new Matrix();
		// The identity Matrix draws the source at the origin unscaled, so it covers the new bitmap
		// exactly.
		can.drawBitmap(bm, ma, pa);
		// 设置处理好的图片  
		imageIn.setImage(alterBm);
		imageIn.clearColourArray();
		return imageIn;
	}
}
