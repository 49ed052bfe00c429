/*
 * A RelativeLayout that appears by turning visible and then running its "in" animation, and
 * disappears by running its "out" animation, turning GONE only once that animation ends. Both
 * animations come from resource IDs, loaded with the context stored at construction, or from ready
 * Animation objects, and should be set before show or hide is called.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

public class AnimatedRelativeLayout extends RelativeLayout {
	private Animation mInAnimation;
	private Animation mOutAnimation;
	private Context mCtx;
	/**
	 * Attached to every out animation in setOutAnimation, so hide only removes the view after the
	 * animation has finished playing.
	 */
	private Animation.AnimationListener mOutAnimationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {}

		public void onAnimationEnd(Animation animation) {
			AnimatedRelativeLayout.this.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {}

	};

	public AnimatedRelativeLayout(Context context) {
		this(context, null, 0);
	}

	public AnimatedRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnimatedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCtx = context;
	}

	public void show() {
		// The view must be visible before the animation starts, or the in animation would not be
		// drawn.
		this.setVisibility(View.VISIBLE);
		this.startAnimation(mInAnimation);
	}

	public void hide() {
		this.startAnimation(mOutAnimation);
	}

	/**
	 * IDs of zero or below are ignored and the current animation is kept.
	 */
	public void setInAnimation(final int resourceID) {
		if (resourceID > 0) {
			setInAnimation(AnimationUtils.loadAnimation(mCtx, resourceID));
		}
	}

	public void setOutAnimation(final int resourceID) {
		if (resourceID > 0) {
			setOutAnimation(AnimationUtils.loadAnimation(mCtx, resourceID));
		}
	}

	public void setInAnimation(final Animation inAnimation) {
		// A null argument leaves the previously set animation in place.
		if (inAnimation != null)
			mInAnimation = inAnimation;
	}

	public void setOutAnimation(final Animation outAnimation) {
		if (outAnimation != null) {
			mOutAnimation = outAnimation;
			mOutAnimation.setAnimationListener(mOutAnimationListener);
		}
	}
}
