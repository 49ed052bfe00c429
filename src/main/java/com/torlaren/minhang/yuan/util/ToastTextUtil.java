/*
 * Returns three fifths of the screen width in pixels as the toast text's left margin; a 1080 px
 * wide screen gives 648.
 */
package com.torlaren.minhang.yuan.util;

import android.util.DisplayMetrics;

import com.torlaren.minhang.yuan.HztApp;

public class ToastTextUtil {
	
	/**
	 * 获取Toast文本左边距，整个TextView居中时，每行文字是居左对齐，设置左边间距实现居中
	 */
	public static int getToastTextLeftMargin() {
		DisplayMetrics dm = HztApp.context.getResources().getDisplayMetrics();
		int leftMarging = (dm.widthPixels * 3)/5;
		return leftMarging;
	}
}
