package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class WrapViewsLayout extends ViewGroup {
	/**
	 * Gaps between items and between rows, in raw pixels.
	 */
	private final int marginLeft = 10;
	private final int marginTop = 10;

	public WrapViewsLayout(Context context) {
		super(context);
	}

	public WrapViewsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapViewsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		final int paddingTop = getPaddingTop();
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();

		final int count = getChildCount();

		int left = paddingLeft;
		int top = paddingTop;
		final int width = getWidth();
		int rowHeight = 0;

		for (int i = 0; i < count; i++) {
			final View view = getChildAt(i);
			final int itemWidth = view.getMeasuredWidth();
			final int itemHeight = view.getMeasuredHeight();

			// A child that would cross the right padding starts a new row; the row advance uses
			// the tallest child of the row before.
			if (left + itemWidth > width - paddingRight) {
				// 到头了
				left = paddingLeft;
				top += rowHeight + marginTop;
				rowHeight = 0;
			}

			view.layout(left, top, left + itemWidth, top + itemHeight);
			left += itemWidth + marginLeft;
			rowHeight = Math.max(rowHeight, itemHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int count = getChildCount();
		final int width = MeasureSpec.getSize(widthMeasureSpec);

		int w = 0;
		int h = 0;

		// Both paddings are added up front so the check below can compare against the full width;
		// e.g. width 300, padding 10+10, items 100 wide: 20+100, 130+100, then 240+100>300 wraps
		// the third.
		int left = 0 + getPaddingLeft() + getPaddingRight();
		int top = 0;
		int maxHeight = 0;

		boolean isfirst = true;

		for (int i = 0; i < count; i++) {
			final View view = getChildAt(i);
			// Children may be as wide as the space inside the padding; a height spec of 0 is
			// UNSPECIFIED, so they take their natural height.
			view.measure(MeasureSpec.makeMeasureSpec(
					Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.AT_MOST), 0);

			final int itemWidth = view.getMeasuredWidth();
			final int itemHeight = view.getMeasuredHeight();

			if (left + itemWidth > width) {
				// 换新一行
				isfirst = false;
				top += itemHeight + marginTop;
				maxHeight = itemHeight;
				left = 0 + getPaddingLeft() + getPaddingRight();
			}

			if (itemHeight > maxHeight) {
				if (!isfirst) {
					top += itemHeight - maxHeight;
				}
				maxHeight = itemHeight;
			}

			// Until the first wrap, height is the tallest child so far plus vertical padding; each
			// wrap then adds 10px plus the new row's tallest child, e.g. 40px rows with no padding
			// give 40, then 90.
			if (isfirst) { // 肯定是第一排
				top = maxHeight + getPaddingTop() + getPaddingBottom();
			}

			left += itemWidth + marginLeft;

		}

		h = top;
		// Always reports the full width from the spec, whatever the rows use.
		w = width;

		// 确立自己的尺寸
		setMeasuredDimension(w, h);

	}

}
