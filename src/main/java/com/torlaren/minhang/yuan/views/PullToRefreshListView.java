/*
 * Adds a pull-down header and a pull-up footer to a ListView, each with a normal, ready or loading
 * state that sets its spinner and hint text. onTouchEvent follows the finger's raw y. A downward
 * drag at the top grows the header's inner height, and an upward drag at the end adds to a footer
 * pull count. Reaching mTriggerHeight makes either one ready. Releasing a ready header calls
 * startRefresh, and a ready footer or a footer tap calls startLoadMore. Each stays loading until
 * stopRefresh or stopLoadMore.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;

/**
 * A ListView with a header that pulls down to refresh and a footer that loads more when pulled up
 * or tapped. The header is the list's first header view (position 0). The listener's onRefresh /
 * onLoadMore run once per gesture; the screen ends them with stopRefresh / stopLoadMore.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    static final int STATE_NORMAL = 0;
    static final int STATE_READY = 1;
    static final int STATE_LOADING = 2;
    /**
     * Damps the finger's movement: 90 px of drag moves the header or footer count by 50 px.
     */
    private static final float OFFSET_RADIO = 1.8f;

    private OnRefreshListener mListener;
    private final LinearLayout mHeader;
    private final LinearLayout mHeaderContent;
    private final ImageView mHeaderArrow;
    private final ProgressBar mHeaderProgress;
    private final TextView mHeaderHint;
    private final LinearLayout mFooter;
    private final TextView mFooterHint;
    private final ProgressBar mFooterProgress;
    /**
     * 60 dp. This is the pull needed to become ready and the height the header holds while
     * loading.
     */
    private final int mTriggerHeight;
    private String mLoadingText, mNormalText, mReadyText;
    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable;
    private boolean mFooterAdded;
    /**
     * Written only through setHeaderState, so the arrow, spinner and text always match this value.
     */
    int mHeaderState = STATE_NORMAL;
    int mFooterState = STATE_NORMAL;
    /**
     * -1 means no gesture has a reference y yet. Up and cancel reset it.
     */
    private float mLastY = -1;
    /**
     * Upward drag accumulated in damped pixels while the last row is visible. The footer itself
     * never resizes.
     */
    private int mFooterPull;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTriggerHeight = (int) (60 * density);
        mLoadingText = context.getString(R.string.pull_to_refresh_refreshing_label);
        mNormalText = context.getString(R.string.pull_to_refresh_pull_label);
        mReadyText = context.getString(R.string.pull_to_refresh_release_label);

        mHeader = new LinearLayout(context);
        mHeaderContent = new LinearLayout(context);
        mHeaderContent.setGravity(Gravity.CENTER);
        mHeaderArrow = new ImageView(context);
        mHeaderArrow.setImageResource(android.R.drawable.arrow_down_float);
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgress.setVisibility(GONE);
        mHeaderHint = new TextView(context);
        mHeaderHint.setPadding((int) (8 * density), 0, 0, 0);
        mHeaderContent.addView(mHeaderArrow);
        mHeaderContent.addView(mHeaderProgress);
        mHeaderContent.addView(mHeaderHint);
        // The content starts at height 0. Heights are changed on the content's LayoutParams, and
        // the wrapping header row follows them.
        mHeader.addView(mHeaderContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Added in the constructor and not selectable, so the header is always position 0.
        addHeaderView(mHeader, null, false);
        setHeaderState(STATE_NORMAL);

        mFooter = new LinearLayout(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setMinimumHeight((int) (48 * density));
        mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mFooterProgress.setVisibility(GONE);
        mFooterHint = new TextView(context);
        mFooterHint.setPadding((int) (8 * density), 0, 0, 0);
        mFooter.addView(mFooterProgress);
        mFooter.addView(mFooterHint);
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        setFooterState(STATE_NORMAL);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes last, after any footer the screen added.
        if (!mFooterAdded) {
            // mFooterAdded keeps repeated setAdapter calls from adding the footer twice.
            addFooterView(mFooter, null, false);
            mFooterAdded = true;
        }
        super.setAdapter(adapter);
        // Reapplied after each adapter change. The footer stays hidden until
        // setPullLoadEnable(true).
        mFooter.setVisibility(mPullLoadEnable ? VISIBLE : GONE);
        mFooterHint.setVisibility(mPullLoadEnable ? VISIBLE : GONE);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Texts of the header while loading, while pulling, and once far enough to release. */
    public void setHeaderTextString(String loading, String normal, String ready) {
        mLoadingText = loading;
        mNormalText = normal;
        mReadyText = ready;
        // Reapplies the current state so the new texts show at once.
        setHeaderState(mHeaderState);
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
        if (!enable) {
            // Collapses a visible header but leaves mHeaderState as it is.
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        mFooter.setVisibility(enable ? VISIBLE : GONE);
        mFooterHint.setVisibility(enable ? VISIBLE : GONE);
        // The state is reset to normal only when enabling. Disabling leaves mFooterState
        // unchanged.
        mFooterProgress.setVisibility(GONE);
        mFooter.setClickable(enable);
        if (enable) {
            setFooterState(STATE_NORMAL);
        }
    }

    public void stopRefresh() {
        if (mHeaderState == STATE_LOADING) {
            setHeaderState(STATE_NORMAL);
        }
        // Collapses the header whether or not it was loading.
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        if (mFooterState == STATE_LOADING) {
            setFooterState(STATE_NORMAL);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A down, or a first event seen with no reference, sets the raw screen y from which later
        // moves are measured.
        if (mLastY == -1 || ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastY = ev.getRawY();
            mFooterPull = 0;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A positive dy means the finger moved down since the last event.
                float dy = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Taken at the top of the list when the header is already open or the finger moves
                // down. At density 2 (trigger 120 px), a 30 px move adds 16 px, and the header
                // becomes ready after about 216 px of travel.
                if (mPullRefreshEnable && mHeaderState != STATE_LOADING && getFirstVisiblePosition() == 0
                        && (headerHeight() > 0 || dy > 0)) {
                    setHeaderHeight((int) (headerHeight() + dy / OFFSET_RADIO));
                    setHeaderState(headerHeight() >= mTriggerHeight ? STATE_READY : STATE_NORMAL);
                    // Keeps the header in view while it resizes. The early return stops the list
                    // from scrolling under the pull.
                    setSelection(0);
                    return true;
                }
                if (mPullLoadEnable && mFooterState != STATE_LOADING && getLastVisiblePosition() == getCount() - 1
                        && dy < 0) {
                    // dy is negative here, so subtracting it adds: a -36 px move adds 20.
                    mFooterPull -= dy / OFFSET_RADIO;
                    setFooterState(mFooterPull >= mTriggerHeight ? STATE_READY : STATE_NORMAL);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // Only an up releases a ready header into refresh. A cancel or a short pull
                // collapses the header, and a loading header stays open.
                if (headerHeight() > 0) {
                    if (mHeaderState == STATE_READY && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefresh();
                    } else if (mHeaderState != STATE_LOADING) {
                        setHeaderHeight(0);
                    }
                }
                // A ready footer starts loading on cancel as well as on up.
                if (mFooterState == STATE_READY) {
                    startLoadMore();
                }
                mFooterPull = 0;
                break;
        }
        return super.onTouchEvent(ev);
    }

    void startRefresh() {
        // The guard makes the listener run once per gesture, even if a release arrives while
        // already loading.
        if (!mPullRefreshEnable || mHeaderState == STATE_LOADING) {
            return;
        }
        setHeaderState(STATE_LOADING);
        // Holds the header open at the trigger height until stopRefresh.
        setHeaderHeight(mTriggerHeight);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    void startLoadMore() {
        if (!mPullLoadEnable || mFooterState == STATE_LOADING) {
            return;
        }
        setFooterState(STATE_LOADING);
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private int headerHeight() {
        // Reads the requested height from the LayoutParams, not the measured size, so it is
        // current before the next layout.
        return mHeaderContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
        // Clamps at 0 so pushing back past closed cannot give a negative height.
        lp.height = Math.max(0, height);
        mHeaderContent.setLayoutParams(lp);
    }

    private void setHeaderState(int state) {
        mHeaderState = state;
        mHeaderArrow.setVisibility(state == STATE_LOADING ? GONE : VISIBLE);
        mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
        mHeaderProgress.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
        mHeaderHint.setText(state == STATE_LOADING ? mLoadingText : state == STATE_READY ? mReadyText : mNormalText);
    }

    private void setFooterState(int state) {
        mFooterState = state;
        mFooterProgress.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
        // Footer texts come from resources. setHeaderTextString does not change them.
        mFooterHint.setText(state == STATE_LOADING ? R.string.loading_label
                : state == STATE_READY ? R.string.release_load_more_label : R.string.pull_up_load_more_label);
    }
}
