/*
 * Contract for one image effect: it takes an AndroidImage and returns the processed image.
 */
package com.torlaren.minhang.yuan.ui.image_filters;

public interface IAndroidFilter {
	public AndroidImage process(AndroidImage imageIn);
}
