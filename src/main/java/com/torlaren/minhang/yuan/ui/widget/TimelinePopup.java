/*
 * Wraps the timeline operation layout in a full-screen focusable popup that animates with the
 * AnimBottom style; showing it is left to the caller.
 */
package com.torlaren.minhang.yuan.ui.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torlaren.minhang.yuan.R;

public class TimelinePopup extends PopupWindow{
	private View mainview;

	public TimelinePopup(Activity context, View.OnClickListener itemclick) {
		super(context);
		mainview = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(
				R.layout.timeline_operate_popup, null);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(this.mainview);
		setFocusable(true);
		setAnimationStyle(R.style.AnimBottom);

	}

}
