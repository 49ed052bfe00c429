/*
 * Lets the scroll run past either end by at most 60 dp vertically. The constructor enables
 * over-scroll for any content size and converts the limit to pixels once. overScrollBy substitutes
 * that limit for the vertical maximum the framework passes, leaving the horizontal one unchanged.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that may be pulled past its ends and springs back (the work tab's page). */
public class OverScrollView extends ScrollView {

    private final int mMaxOverScroll;

    public OverScrollView(Context context) {
        this(context, null);
    }

    public OverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // For example, 120 px at density 2.
        mMaxOverScroll = (int) (60 * getResources().getDisplayMetrics().density);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                mMaxOverScroll, isTouchEvent);
    }
}
