/*
 * Declares paired show and close calls for a loading overlay and for a progress dialog with a
 * message.
 */
package com.torlaren.minhang.yuan.ui.activity.bases;

public interface BaseFeature {
	void showLoadingLayer();
	void closeLoadingLayer();
	void showProgressLayer(String str);
	void closeProgressLayer();
}
