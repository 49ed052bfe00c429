/*
 * Implements BaseFeature for one BaseActivity by toggling a loading overlay from its layout and a
 * progress dialog. The overlay view is looked up by id on first show and cached. Its animation
 * starts on a show when none is running and is cleared on close, so each show after a close
 * restarts it. Each progress show dismisses any earlier dialog first, so at most one is open.
 */
package com.torlaren.minhang.yuan.ui.activity.bases;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.widget.AppProgressDialog;

/**
 * Activity mixin, used to control Activity Layout.
 *
 */
public class BaseActivityDelegate implements BaseFeature {
	
	private BaseActivity mActivity;
	private AppProgressDialog mProgressDialog;
	private View mLoadingView;
	private AnimationDrawable mAnimView;
	private View mNetErrorLayout;
	private View mEmptyLayout;
	private TextView mEmptyPromptTv;
	private ImageView mEmptyIcon;
	
	public BaseActivityDelegate(BaseActivity activity){
		this.mActivity = activity;
	}
    
    @Override
    public void showLoadingLayer() {
        // If the layout has no R.id.global_loading view, the call returns silently and a later
        // call tries the lookup again.
        if (mLoadingView == null) {
            mLoadingView = mActivity.findViewById(R.id.global_loading);
            if(mLoadingView == null)
                return;
        }
        mLoadingView.setVisibility(View.VISIBLE);
        // Repeated shows without a close do not restart the animation; the background must be an
        // AnimationDrawable or the cast throws.
        if (mAnimView == null) {
        	mAnimView = (AnimationDrawable) mLoadingView.findViewById(R.id.myprogressBar).getBackground();
            mAnimView.start();
        }
    }
    

	@Override
	public void closeLoadingLayer() {
		if (mAnimView != null) {
			mAnimView.stop();
			mAnimView = null;
		}
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void showProgressLayer(String info) {
		// Dismisses any dialog still open so the old one is not left on screen.
		closeProgressLayer();
		mProgressDialog = new AppProgressDialog(mActivity, info, true);
		mProgressDialog.show();
	}
	@Override
	public void closeProgressLayer() {
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
    
    /**
     * Shows or hides the view, ignoring null.
     */
    private void showLayout(boolean flag, View view) {
		if (null != view) {
			view.setVisibility(flag ? View.VISIBLE : View.GONE);
		}
	}

}
