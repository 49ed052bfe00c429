/*
 * Warms the image with a colour matrix that lifts red and green from the other channels and
 * darkens them by a fixed offset. The result is drawn onto a new same-sized bitmap, which is set
 * back into the returned input AndroidImage.
 */
package com.torlaren.minhang.yuan.ui.image_filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

public class OldPhotoFilter implements IAndroidFilter {

	@Override
	public AndroidImage process(AndroidImage imageIn) {
		Bitmap bm = imageIn.getImage();
		// 创建一个相同尺寸的可变的位图区,用于绘制调色后的图片  
		Bitmap alterBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());

		// 得到画笔对象  
		Paint pa = new Paint();
		// G is the diagonal gain, IS the cross-channel weight and IO an offset on the 0..255
		// scale.
		float G = (float)1;
		float IS=(float)0.2;
		float IO=(float)-30;
		// 新建颜色矩阵,拉伸系数为对角线系数
		ColorMatrix cm = new ColorMatrix(new float[] 
                { 
                G,	IS,	IS,	IS,	IO, 
                IS,	G,			IS,	0.0f,	IO, 
                0.0f,		0.0f,		 G,		0.0f,	0.0f,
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
