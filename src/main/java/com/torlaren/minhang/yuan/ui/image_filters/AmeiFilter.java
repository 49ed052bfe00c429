/*
 * Recolours the image with a fixed Android ColorMatrix: it draws the source bitmap through a
 * colour-filtered Paint onto a new bitmap of the same size and config, then stores that bitmap in
 * the same AndroidImage it returns.
 */
package com.torlaren.minhang.yuan.ui.image_filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * 基于LOMO风格的淡美滤镜
 * 
 */
public class AmeiFilter implements IAndroidFilter {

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
                0.402597F,	0.207792f,	0.298701f,	0.0f,	0.0f, 
                0.279221F,	0.480519f,	0.220779f,	0.0f,	0.0f, 
                0.110390F,	0.201299f,	0.538961f,	0.0f,	0.0f,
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
