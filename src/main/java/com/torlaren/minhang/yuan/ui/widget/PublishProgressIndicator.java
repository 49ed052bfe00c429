/*
 * Shows upload progress as one of 25 stepped images inside an inflated layout, starting blank
 * until setProgress is called.
 */
package com.torlaren.minhang.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torlaren.minhang.yuan.R;

public class PublishProgressIndicator extends RelativeLayout {
	private ImageView mProgressImage;

	/**
	 * Entry 0 is a zero resource id, so zero progress shows no image; entries 1 to 25 are the
	 * steps.
	 */
	private static final int[] PROGRESS_DRAWABLE_IDS = { 0,
		R.drawable.publish_progress_01,
		R.drawable.publish_progress_02,
		R.drawable.publish_progress_03,
		R.drawable.publish_progress_04,
		R.drawable.publish_progress_05,
		R.drawable.publish_progress_06,
		R.drawable.publish_progress_07,
		R.drawable.publish_progress_08,
		R.drawable.publish_progress_09,
		R.drawable.publish_progress_10,
		R.drawable.publish_progress_11,
		R.drawable.publish_progress_12,
		R.drawable.publish_progress_13,
		R.drawable.publish_progress_14,
		R.drawable.publish_progress_15,
		R.drawable.publish_progress_16,
		R.drawable.publish_progress_17,
		R.drawable.publish_progress_18,
		R.drawable.publish_progress_19,
		R.drawable.publish_progress_20,
		R.drawable.publish_progress_21,
		R.drawable.publish_progress_22,
		R.drawable.publish_progress_23,
		R.drawable.publish_progress_24,
		R.drawable.publish_progress_25,
	};
	
	public PublishProgressIndicator(Context context) {
		this(context, null, -1);
	}
	
	public PublishProgressIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}
	
	public PublishProgressIndicator(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		mProgressImage = (ImageView) LayoutInflater.from(context).inflate(R.layout.publish_progress_indicator, this).findViewById(R.id.progress_progress);
		// Starts with no image, matching what progress 0 would show.
		mProgressImage.setImageBitmap(null);
	}
	
	public void setProgress(int progress) {
		// progress 0-100, value 0-25
		int index = progress / 4;
		// Integer division gives one step per four points, so 37 maps to 9 and 100 maps to 25.
		// Negative input is raised to 0, and anything from 104 up is capped at index 25, the last
		// entry.
		if (index < 0) { index = 0; }
		if (index >= PROGRESS_DRAWABLE_IDS.length) { index = PROGRESS_DRAWABLE_IDS.length-1; }
		mProgressImage.setImageResource(PROGRESS_DRAWABLE_IDS[index]);
	}
}
