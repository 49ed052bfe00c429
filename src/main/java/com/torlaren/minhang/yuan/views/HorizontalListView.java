/*
 * Lays out adapter views side by side and scrolls them by moving a virtual x offset. Touches feed
 * a GestureDetector, which either changes mNextX directly or starts a Scroller fling, and each
 * change requests layout. onLayout then drops children that left the view, adds adapter views at
 * the edges and places them, and it keeps requesting layout while a fling runs. Removed children
 * wait in a queue and are handed back to the adapter as convertView.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list laid out left to right that scrolls and flings sideways. Item taps go to the item click
 * listener. The scroll listener hears the scroll state (idle once the list stops) and the visible
 * range; the view it is given is null. isUp is true while no finger is on the list.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    public boolean isUp = true;

    private ListAdapter mAdapter;
    /**
     * Adapter position just left of the first child, or -1 when item 0 is shown. mRightViewIndex
     * is the position the next right-side child will get, so the children cover mLeftViewIndex+1
     * to mRightViewIndex-1.
     */
    private int mLeftViewIndex = -1;
    private int mRightViewIndex = 0;
    private int mCurrentX;
    private int mNextX;
    /**
     * Largest scroll offset; it stays unbounded until the last item has been added and its right
     * edge is known.
     */
    private int mMaxX = Integer.MAX_VALUE;
    /**
     * Left edge of the first child; it is zero or negative once items have scrolled partly off the
     * left.
     */
    private int mDisplayOffset;
    private final Scroller mScroller;
    private final GestureDetector mGesture;
    private final Queue<View> mRemovedViewQueue = new LinkedList<View>();
    private AbsListView.OnScrollListener mScrollListener;
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Set by onChanged, so the next layout rebuilds the children while keeping the scroll offset.
     */
    private boolean mDataChanged;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a leftward fling moves the content toward larger
                // x. The fling is bounded to 0..mMaxX.
                mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                requestLayout();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, which advances the list toward
                // later items.
                mNextX += (int) distanceX;
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                            && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                        // Child i shows adapter position mLeftViewIndex+1+i: with mLeftViewIndex
                        // 3, the third child (i=2) is position 6.
                        int position = mLeftViewIndex + 1 + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        break;
                    }
                }
                return true;
            }
        });
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mScrollListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls so that position is the first visible item. */
    @Override
    public void setSelection(int position) {
        int x = 0;
        // Sums the widths of the shown children before position. A position at or before the first
        // shown item just aligns the first child, and one beyond the shown children stops at the
        // last child.
        for (int i = 0; i < getChildCount() && i + mLeftViewIndex + 1 < position; i++) {
            x += getChildAt(i).getMeasuredWidth();
        }
        // mDisplayOffset is zero or negative, so adding it steps back by the part of the first
        // child already scrolled off.
        mNextX = mCurrentX + mDisplayOffset + x;
        requestLayout();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mLeftViewIndex + 1;
    }

    private synchronized void reset() {
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = Integer.MAX_VALUE;
        removeAllViewsInLayout();
        requestLayout();
    }

    private void setScrollState(int state) {
        if (state != mScrollState) {
            mScrollState = state;
            if (mScrollListener != null) {
                // The listener gets a null view because this class is no AbsListView. It hears
                // only changes, never a repeat of the same state.
                mScrollListener.onScrollStateChanged(null, state);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        isUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        boolean handled = super.dispatchTouchEvent(ev);
        // The gesture detector sees every event even when a child handled it, so drags that start
        // on items still scroll.
        handled |= mGesture.onTouchEvent(ev);
        // After the finger lifts with no fling running, the list is idle; a fling that ends later
        // reaches idle from onLayout.
        if (isUp && mScroller.isFinished()) {
            setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        return handled;
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        if (mDataChanged) {
            // A data change rebuilds all children from scratch but restores the old offset, so the
            // list stays where it was.
            int oldX = mCurrentX;
            reset();
            mNextX = oldX;
            mDataChanged = false;
        }
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }
        if (mNextX <= 0) {
            mNextX = 0;
            mScroller.forceFinished(true);
        }
        if (mNextX >= mMaxX) {
            mNextX = mMaxX;
            mScroller.forceFinished(true);
        }
        // dx is how far the children move in this pass: positive when scrolling back, negative
        // when advancing. Going from 100 to 140 gives -40.
        int dx = mCurrentX - mNextX;
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        mCurrentX = mNextX;
        if (mScrollListener != null) {
            mScrollListener.onScroll(null, getFirstVisiblePosition(), getChildCount(), mAdapter.getCount());
        }
        // While the Scroller runs, another layout is posted for the next step of the fling, and
        // this repeated layout is what animates it.
        if (!mScroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        } else if (isUp) {
            setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    private void addAndMeasureChild(View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, viewPos, params, true);
        int heightSpec = params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        int widthSpec = params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
    }

    private void fillList(int dx) {
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        // Adds items on the right while the current right edge, after moving by dx, still falls
        // inside the width.
        while (edge + dx < getWidth() && mRightViewIndex < mAdapter.getCount()) {
            child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, -1);
            edge += child.getMeasuredWidth();
            if (mRightViewIndex == mAdapter.getCount() - 1) {
                // Adding the last item fixes mMaxX from its right edge: with mCurrentX 0, edge
                // 1500 and width 1080, the list can scroll 420 px.
                mMaxX = Math.max(0, mCurrentX + edge - getWidth());
            }
            mRightViewIndex++;
        }
        child = getChildAt(0);
        edge = child != null ? child.getLeft() : 0;
        // Refills on the left when scrolling back exposes space before the first child, moving
        // mDisplayOffset left by each added width.
        while (edge + dx > 0 && mLeftViewIndex >= 0) {
            child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, 0);
            edge -= child.getMeasuredWidth();
            mLeftViewIndex--;
            mDisplayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        while (child != null && child.getRight() + dx <= 0) {
            mDisplayOffset += child.getMeasuredWidth();
            mRemovedViewQueue.offer(child);
            removeViewInLayout(child);
            mLeftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // Children pushed past the right edge are dropped and their positions given back to
        // mRightViewIndex, so they are rebuilt when they return.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            mRemovedViewQueue.offer(child);
            removeViewInLayout(child);
            mRightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() > 0) {
            // dx is added only here, after the edges have been fixed, so the offset reflects both
            // the removed items and the scroll.
            mDisplayOffset += dx;
            int left = mDisplayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                child.layout(left, 0, left + width, child.getMeasuredHeight());
                left += width;
            }
        }
    }
}
