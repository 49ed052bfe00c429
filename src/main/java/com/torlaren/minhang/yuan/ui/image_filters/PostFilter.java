/*
 * Recolours the image by drawing its bitmap through a ColorMatrix-filtered Paint onto a new
 * same-sized bitmap, then sets it into the input AndroidImage and returns it.
 */
package com.torlaren.minhang.yuan.ui.image_filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * 基于LOMO风格的过期底片滤镜
 *
 */
public class PostFilter implements IAndroidFilter {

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
                0.545455F,	0.194805f,	0.532468f,	0.0f,	0.0f, 
                0.207792F,	0.909091f,	0.396104f,	0.0f,	0.0f, 
                0.856049F,	0.435065f,	0.954545f,	0.0f,	0.0f,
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
