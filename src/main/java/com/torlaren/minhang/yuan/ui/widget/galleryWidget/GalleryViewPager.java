/*
 * Lets a pager share gestures with a zoomable image: a touch reaches the ViewPager only when the
 * current TouchImageView allows paging, or when the image sits at an edge and the finger moves
 * away from that edge. handleMotionEvent measures the drag from the last down point. onTouchEvent
 * and onInterceptTouchEvent apply the same four-way test to that drag.
 */
package com.torlaren.minhang.yuan.ui.widget.galleryWidget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {

	/**
	 * Down point of the current gesture; move and up events are measured against it.
	 */
	PointF last;
	/**
	 * Assigned by FilePagerAdapter.setPrimaryItem; both touch methods dereference it, so it must
	 * be set before the first touch arrives.
	 */
	public TouchImageView mCurrentView;

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryViewPager(Context ctx) {
		super(ctx);
	}

	private float[] handleMotionEvent(MotionEvent motionEvent) {
		float[] difference = null;
		switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			last = new PointF(motionEvent.getX(0), motionEvent.getY(0));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			PointF curr = new PointF(motionEvent.getX(0), motionEvent.getY(0));
			difference = new float[2];
			difference[0] = curr.x - last.x;
			difference[1] = curr.y - last.y;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		}
		// Null for down, pointer-up and any other action; a down at x=300 followed by a move to
		// x=250 gives difference[0] = -50, which at the right edge lets the pager scroll.
		return difference;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		boolean result = false;
		final float difference[] = handleMotionEvent(motionEvent);
		if (mCurrentView.pagerCanScroll() == true) {
			result = super.onTouchEvent(motionEvent);
		}
		else if (difference != null && mCurrentView.onRightSide == true && difference[0] < 0) {
			result = super.onTouchEvent(motionEvent);
		}
		else if (difference != null && mCurrentView.onLeftSide == true && difference[0] > 0) {
			result = super.onTouchEvent(motionEvent);
		}
		else if (difference == null && (mCurrentView.onLeftSide == true || mCurrentView.onRightSide == true)) {
			result = super.onTouchEvent(motionEvent);
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		boolean result = false;
		final float difference[] = handleMotionEvent(motionEvent);
		if (mCurrentView.pagerCanScroll() == true) {
			result = super.onInterceptTouchEvent(motionEvent);
		}
		else if (difference != null && mCurrentView.onRightSide == true && difference[0] < 0) {
			result = super.onInterceptTouchEvent(motionEvent);
		}
		else if (difference != null && mCurrentView.onLeftSide == true && difference[0] > 0) {
			result = super.onInterceptTouchEvent(motionEvent);
		}
		else if (difference == null && (mCurrentView.onLeftSide == true || mCurrentView.onRightSide == true)) {
			result = super.onInterceptTouchEvent(motionEvent);
		}
		return result;
	}

	
}
