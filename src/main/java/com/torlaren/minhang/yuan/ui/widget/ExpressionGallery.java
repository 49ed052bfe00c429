/*
 * A Gallery that moves at most one item per gesture. Flings and horizontal drags of more than 40
 * px become single left or right key presses instead of free scrolling.
 */
package com.torlaren.minhang.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class ExpressionGallery extends Gallery {
	private final static int MOVEMENT_LIMIT = 40;
	private float downX;

	public ExpressionGallery(Context context) {
		super(context);
	}

	public ExpressionGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpressionGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A finger moving right selects the previous item through DPAD_LEFT; returning true
		// consumes the fling even when an event is null.
		if (null != e1 && null != e2) {
			// 滑动方向
			if (e2.getX() > e1.getX()) {
				onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			} else {
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.downX = event.getRawX();
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Drags over 40 raw pixels are consumed here and stepped by one item after a 5 px
			// onScroll nudge the same way; shorter drags go to Gallery.
			if (Math.abs(event.getRawX() - this.downX) > MOVEMENT_LIMIT) {
				if (event.getRawX() > this.downX) {
					onScroll(null, null, -5, 0);
					onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
				} else {
					onScroll(null, null, 5, 0);
					onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				}
			} else {
				return super.onInterceptTouchEvent(event);
			}
		} else {
			return super.onInterceptTouchEvent(event);
		}

		return true;
	}
}
