/*
 * Shows a loading dialog with a message and a frame animation, sized to 90% of the screen width.
 * onCreate inflates the layout, applies the message and the cancelable flag, sizes the window and
 * starts the animation. onStart and onStop restart and stop the animation, so it runs only while
 * the dialog is shown.
 */
package com.torlaren.minhang.yuan.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;

public class AppProgressDialog extends Dialog {
	
	private Context mContext;
	private AnimationDrawable mAnimView;
	private String mMsgText;
	private TextView mProText;
	private View mLoadingView;
	private boolean mCancelable;
	public AppProgressDialog(Context context, String msg, boolean cancelable) {
		super(context, R.style.ProgressDialog);
		this.mContext = context;
		this.mMsgText = msg;
		this.mCancelable = cancelable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_progressbar);
		mProText = (TextView)findViewById(R.id.dialog_message);
		mProText.setText(mMsgText);
		setCancelable(mCancelable);
		setAttributes();
		showLoadingLayer();
	}
	
	/**
	 * The animation is the background drawable of the indicator view. The null check stops
	 * onCreate and the onStart that follows it from fetching and starting it twice.
	 */
	private void showLoadingLayer() {
		if (mAnimView == null) {
			mAnimView = (AnimationDrawable) ((View)findViewById(R.id.myprogressBar))
					.getBackground();
			mAnimView.start();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		showLoadingLayer();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the reference lets the next onStart fetch the animation again and restart it.
		if(mAnimView!=null){
			mAnimView.stop();
			mAnimView = null;
		}
	}
	
	protected int setAttributes() {
		int width = 0;
		Window window = getWindow();
		if (window == null) {
			return 0;
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			window.getWindowManager().getDefaultDisplay().getMetrics(dm);

			WindowManager.LayoutParams setp = window.getAttributes();
			setp.gravity = Gravity.CENTER_HORIZONTAL;
			// For example, a display 1080 pixels wide gives a window 972 pixels wide. The method
			// returns 0 when there is no window.
			width = (int) (dm.widthPixels * 0.9);
			setp.width = width;
			window.setAttributes(setp);
		}
		return width;

	}
}
