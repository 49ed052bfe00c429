/*
 * Applies a fixed colour matrix by drawing the source bitmap through a filtered Paint onto a new
 * mutable bitmap of the same size, then puts it back into the input AndroidImage and returns it.
 */
package com.torlaren.minhang.yuan.ui.image_filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * 基于LOMO风格的乡村滤镜
 * 
 */
public class CountryFilter implements IAndroidFilter {

	@Override
	public AndroidImage process(AndroidImage imageIn) {

		// 创建一个相同尺寸的可变的位图区,用于绘制调色后的图片  
		Bitmap bm = imageIn.getImage();
		Bitmap alterBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
		// 得到画笔对象  
		Paint pa = new Paint();
		// 新建颜色矩阵,拉伸系数为对角线系数
		ColorMatrix cm = new ColorMatrix(new float[] 
                { 
                0.766234F,	0.194805f,	0.227273f,	0.0f,	0.0f, 
                0.194805F,	0.701299f,	0.090909f,	0.0f,	0.0f, 
                0.0F,		0.214286f,	0.590909f,	0.0f,	0.0f,
                0.0F,		0.0F,		0.0F,		1.0f,	0.0f
                });
		ColorMatrixColorFilter cmf = new ColorMatrixColorFilter(cm);
		pa.setColorFilter(cmf);
		// 新建一个画布  
		Canvas can = new Canvas(alterBm);
		// 新建一个矩阵对象  
		Matrix ma = new Matrix();
		can.drawBitmap(bm, ma, pa);
		// 设置处理好的图片  
		imageIn.setImage(alterBm);
		imageIn.clearColourArray();
		return imageIn;
	}
}
