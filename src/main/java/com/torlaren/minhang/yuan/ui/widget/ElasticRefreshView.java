/*
 * A container that hides an inflated header above its content with a negative top margin. Dragging
 * that margin either reveals the header (pull down to refresh) or pushes the content up past its
 * end to show an optional footer (load more). onInterceptTouchEvent takes over the gesture when
 * isRefreshViewScroll finds the AdapterView or ScrollView child at its top or bottom, and records
 * that direction in pullState. onTouchEvent then moves the header margin. On release it either
 * starts a refresh or load, or steps the margin back to -headTotalHeight through
 * setHeaderTopMarginBySpd. headerState and footerState block re-entry, a 5.2 s timeout closes a
 * refresh the caller never completes, and onScrollOvered fires the scroll-over listener once until
 * setLoadingState(false) lets it fire again.
 */
package com.torlaren.minhang.yuan.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;

public class ElasticRefreshView extends LinearLayout {

	/**
	 * Pixels the header margin moves per posted step in setHeaderTopMarginBySpd; SPD_FAST closes a
	 * pull-up or a finished load, SPD_SLOW is used for the other returns.
	 */
	private static final int SPD_FAST = 50;
	private static final int SPD_SLOW = 16;

	// refresh states
	private static final int PULL_To_REFRESH = 1;
	private static final int RELEASE_To_REFRESH = 0;
	private static final int REFRESHING = 2;
	// pull states
	private static final int PULL_UP_STATE = 3;
	private static final int PULL_DOWN_STATE = 4;
	private static final int PULL_RESET_STATE = 5;

	/**
	 * PULL_To_REFRESH means idle; headerPrepareToRefresh switches to RELEASE_To_REFRESH once the
	 * whole main header shows, headerRefreshing sets REFRESHING, and onHeaderRefreshComplete goes
	 * back to PULL_To_REFRESH.
	 */
	private int headerState = PULL_To_REFRESH;
	/**
	 * Starts at 0, which equals RELEASE_To_REFRESH, but footerState is only ever tested against
	 * REFRESHING, so any other value means not loading.
	 */
	private int footerState;
	/**
	 * Set only by setOnLoadMoreListener; while false, a pull-up still moves the content but always
	 * springs back on release.
	 */
	private boolean canLoadMore = false;

	/**
	 * Set only by setOnRefreshListener; while false, a pull-down moves the header but never
	 * changes its label or starts a refresh.
	 */
	private boolean isRefreshable = false;
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	private LinearLayout headView;
	private RelativeLayout mainHeader;
	private RelativeLayout mFooterView;
	private AdapterView<?> adapterView;
	private OnScrollOverListener scrollOverListener;
	private OnLoadMoreListener loadMoreListener;

	/**
	 * Guards onScrollOvered so the scroll-over listener fires once; the owner must call
	 * setLoadingState(false) before it can fire again.
	 */
	private boolean isLoading = false;

	private ProgressBar progressBar;
	private ImageView arrowImageView;
	private ScrollView scrollView;
	private TextView tipsTextview;

	/**
	 * Header height minus the main header's height, so a top margin of -headContentHeight leaves
	 * exactly the main header visible; e.g. a 200 px header with an 80 px main header gives 120.
	 */
	private int headContentHeight;
	/**
	 * Full measured header height; a top margin of -headTotalHeight is the hidden rest position.
	 */
	private int headTotalHeight;
	private int mFooterViewHeight;
	/**
	 * Margin for the current step of setHeaderTopMarginBySpd, shared with the Runnable that method
	 * posts.
	 */
	private int curHeight = 0;
	private OnRefreshListener refreshListener;

	private int pullState;
	private int mTouchSlop;

	private LayoutInflater inflater;
	/**
	 * mLastMotionY holds a raw screen Y; the intercept path leaves it at the DOWN value, so its
	 * delta is cumulative, while onTouchEvent updates it on every MOVE, so deltas there are per
	 * event.
	 */
	private float mLastMotionY, mLastMotionX;

	private final Handler refreshHandler = new Handler();
	/**
	 * Closes the header 5.2 s after a refresh starts unless the caller already did;
	 * onHeaderRefreshComplete does nothing once the header is idle and hidden.
	 */
	private final Runnable refreshTimeout = new Runnable() {
		@Override
		public void run() {
			onHeaderRefreshComplete();
		}
	};

	public ElasticRefreshView(Context context) {
		super(context);
		init(context);
	}

	public ElasticRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		inflater = LayoutInflater.from(context);
		// The arrow flips to -180 degrees over 250 ms when a release would refresh; fill-after
		// keeps it flipped until clearAnimation.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
		// The touch slop separates a drag from a tap, both in the vertical intercept test and in
		// the horizontal check.
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		addHeaderView();
	}

	private void addHeaderView() {
		// Inflated with this view as parent for its layout params but not attached, then measured
		// by hand because no layout pass has run yet during construction.
		headView = (LinearLayout) inflater.inflate(R.layout.layout_scroll_head, this, false);
		measureView(headView);
		headTotalHeight = headView.getMeasuredHeight();
		mainHeader = (RelativeLayout) headView.findViewById(R.id.main_header);
		arrowImageView = (ImageView) mainHeader.findViewById(R.id.pull_to_refresh_image);
		progressBar = (ProgressBar) mainHeader.findViewById(R.id.pull_to_refresh_progress);
		tipsTextview = (TextView) mainHeader.findViewById(R.id.pull_to_refresh_text);
		measureView(mainHeader);
		headContentHeight = headTotalHeight - mainHeader.getMeasuredHeight();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headTotalHeight);
		// A negative margin equal to the header's own height pushes it fully above the content;
		// every later move works by changing this margin.
		params.topMargin = -headTotalHeight;
		addView(headView, params);
	}

	/**
	 * GONE hides only the inner main header; headView keeps its fixed height, so all margin
	 * arithmetic is unchanged.
	 */
	public void inVisableHeader(boolean ifInVisable) {
		if (ifInVisable) {
			mainHeader.setVisibility(GONE);
		} else {
			mainHeader.setVisibility(VISIBLE);
		}
	}

	/**
	 * Appended after the content child with its measured height; each setOnLoadMoreListener call
	 * runs this and adds another footer.
	 */
	private void addFooterView() {
		mFooterView = (RelativeLayout) inflater.inflate(R.layout.layout_scroll_footer, this, false);
		measureView(mFooterView);
		mFooterViewHeight = mFooterView.getMeasuredHeight();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mFooterViewHeight);
		addView(mFooterView, params);
	}

	/**
	 * Measures a detached view so its height is known before layout: a positive layout height is
	 * measured exactly, anything else unspecified so the view reports its natural height; a view
	 * without params is treated as match-parent by wrap-content.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initContentAdapterView();
		inVisableHeader(true);
	}

	@SuppressLint("NewApi")
	private void initContentAdapterView() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			if (view instanceof AdapterView<?>) {
				adapterView = (AdapterView<?>) view;
				((AbsListView) adapterView).setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// Scroll-over is offered only when scrolling has stopped with the final
						// item visible.
						if (scrollState == SCROLL_STATE_IDLE) {
							if (view.getLastVisiblePosition() == view.getCount() - 1) {
								onScrollOvered();
							}
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					}
				});
			}

			if (view instanceof ScrollView) {
				scrollView = (ScrollView) view;
				scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
				scrollView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							// Near the bottom means the content height is at most the visible
							// bottom plus 80 px, e.g. content 2000, view 800 and scrollY 1150 give
							// 2000 <= 2030.
							if (scrollView != null && scrollView.getChildAt(0).getMeasuredHeight() <= v.getHeight() + v.getScrollY() + 80) {
								onScrollOvered();
							}
							break;
						}
						// Returning false leaves normal ScrollView scrolling intact.
						return false;
					}
				});
			}
		}
		if (adapterView == null && scrollView == null) {
			throw new IllegalArgumentException("must contain a AdapterView or ScrollView in this layout!");
		}

	}

	public boolean onInterceptTouchEvent(MotionEvent event) {
		float y = event.getRawY();
		float x = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = y - mLastMotionY;
			// isRefreshViewScroll runs first on every MOVE, so its side effects (ending a refresh,
			// firing scroll-over) happen even before the slop is passed or when a sideways swipe
			// wins.
			if (isRefreshViewScroll((int) deltaY) && Math.abs(deltaY) > mTouchSlop && !isBannerScrool(x, event.getRawY())) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * True when horizontal travel since DOWN exceeds the touch slop, which stops a sideways swipe
	 * from being intercepted.
	 */
	private boolean isBannerScrool(float x, float y) {

		int xDiff = (int) Math.abs(x - mLastMotionX);
		if (xDiff > mTouchSlop) {
			// 横向滑动超过阈值时，返回true
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Decides whether to take over the gesture and records pullState. During a refresh or load it
	 * instead ends that state on an opposite swipe of more than 3 px, or else claims the gesture.
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		if (headerState == REFRESHING || footerState == REFRESHING) {
			// Swiping up more than 3 px while the header refreshes closes it early; this branch
			// and the next both fall through to return false.
			if (headerState == REFRESHING && deltaY < -3) {
				onHeaderRefreshComplete();
			} else if (footerState == REFRESHING && deltaY > 3) {
				footerState = PULL_To_REFRESH;
				setHeaderTopMarginBySpd(SPD_SLOW);
			} else {// 刷新中默认截断，滑到底部时触发onScrollOvered
				if (scrollView != null && scrollView.getChildAt(0).getMeasuredHeight() <= getHeight() + scrollView.getScrollY()) {
					onScrollOvered();
				}
				return true;
			}
		} else {
			// 对于listview和gridview
			if (adapterView != null) {
				// 滑到顶部
				if (deltaY > 0) {
					View child = adapterView.getChildAt(0);
					if (child == null) {
						// 如果mAdapterView中没有数据,不拦截
						return false;
					}
					// At the top means the first row's top is 0 or within 8 px of the list's top
					// padding.
					if (adapterView.getFirstVisiblePosition() == 0 && child.getTop() == 0) {
						pullState = PULL_DOWN_STATE;
						return true;
					}
					int top = child.getTop();
					int padding = adapterView.getPaddingTop();
					if (adapterView.getFirstVisiblePosition() == 0 && Math.abs(top - padding) <= 8) {
						pullState = PULL_DOWN_STATE;
						return true;
					}
				} else if (deltaY < 0) {
					View lastChild = adapterView.getChildAt(adapterView.getChildCount() - 1);
					if (lastChild == null) {
						// 如果mAdapterView中没有数据,不拦截
						return false;
					}
					// 最后一个子view的Bottom小于父View的高度说明mAdapterView的数据没有填满父view,
					// 等于父View的高度说明mAdapterView已经滑动到最后
					if (lastChild.getBottom() <= getHeight() && adapterView.getLastVisiblePosition() == adapterView.getCount() - 1) {
						pullState = PULL_UP_STATE;
						return true;
					}
				}
			}
			// Also reached when the AdapterView checks do not claim the gesture, so a ScrollView
			// child is tested on its own.
			if (scrollView != null) {
				View child = scrollView.getChildAt(0);
				if (deltaY > 0 && scrollView.getScrollY() == 0) {
					pullState = PULL_DOWN_STATE;
					return true;
				} else if (deltaY < 0 && child.getMeasuredHeight() <= (getHeight() + scrollView.getScrollY())) {
					onScrollOvered();
					pullState = PULL_UP_STATE;
					return true;
				}
			}
		}

		return false;

	}

	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			float y = event.getRawY();
			float deltaY = y - mLastMotionY;
			if (pullState == PULL_DOWN_STATE) {
				headerPrepareToRefresh((int) deltaY);
			} else if (pullState == PULL_UP_STATE) {
				changingHeaderViewTopMargin((int) deltaY);
			}
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int topMargin = getHeaderTopMargin();
			if (pullState == PULL_DOWN_STATE) {
				// A release refreshes only if the margin reached -headContentHeight, i.e. the
				// whole main header showed; with 120, a margin of -110 refreshes and -130 springs
				// back.
				if (isRefreshable && topMargin >= -headContentHeight && headerState != REFRESHING) {
					headerRefreshing();
				} else {
					setHeaderTopMarginBySpd(SPD_SLOW);
				}
			} else if (pullState == PULL_UP_STATE) {
				// Load-more needs the content pushed up by the full footer height, e.g. a 200 px
				// header and 60 px footer need a margin of -260 or lower.
				if (canLoadMore && Math.abs(topMargin) >= (headTotalHeight + mFooterViewHeight)) {
					footerLoading();
				} else {
					setHeaderTopMarginBySpd(SPD_FAST);
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		if (isRefreshable) {
			// The 5 px per-event thresholds ignore jitter; label and arrow change only on crossing
			// -headContentHeight, and the RELEASE test stops the flip from restarting.
			if (deltaY > 5 && newTopMargin > -headContentHeight && headerState != RELEASE_To_REFRESH) {
				tipsTextview.setText(R.string.pull_to_refresh_release_label);
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(animation);
				headerState = RELEASE_To_REFRESH;
			} else if (deltaY < -5 && newTopMargin < -headContentHeight) {
				arrowImageView.clearAnimation();
				tipsTextview.setText(R.string.pull_to_refresh_pull_label);
				headerState = PULL_To_REFRESH;
			}
		}
	}

	/**
	 * Returns the new margin so headerPrepareToRefresh can compare it with -headContentHeight.
	 */
	private int changingHeaderViewTopMargin(int deltaY) {
		LayoutParams params = (LayoutParams) headView.getLayoutParams();
		// The 0.3 damping means a 100 px finger move shifts the header 30 px. The result is
		// rounded away from the current margin in the direction of the move.
		float newTopMargin = params.topMargin + deltaY * 0.3f;
		params.topMargin = (int) (deltaY < 0 ? Math.floor(newTopMargin) : Math.ceil(newTopMargin));
		headView.setLayoutParams(params);
		invalidate();
		return params.topMargin;
	}

	private int getHeaderTopMargin() {
		LayoutParams params = (LayoutParams) headView.getLayoutParams();
		return params.topMargin;
	}

	/**
	 * header -> refresh
	 */
	private void headerRefreshing() {
		// The state is set first, so isRefreshViewScroll and a second release see REFRESHING; the
		// margin parks with only the main header showing.
		headerState = REFRESHING;
		setHeaderTopMargin(-headContentHeight);
		arrowImageView.setVisibility(View.GONE);
		arrowImageView.clearAnimation();
		arrowImageView.setImageDrawable(null);
		progressBar.setVisibility(View.VISIBLE);
		tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
		onRefresh();
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) headView.getLayoutParams();
		params.topMargin = topMargin;
		headView.setLayoutParams(params);
		invalidate();
	}

	/**
	 * Steps the margin toward -headTotalHeight by spd pixels per posted Runnable from either side
	 * and clamps the last step, e.g. from -100 with total 200 and spd 16: -116, -132 ... -196,
	 * then -200, where the recursion stops.
	 */
	private void setHeaderTopMarginBySpd(final int spd) {
		curHeight = getHeaderTopMargin();
		if (curHeight != -headTotalHeight) {
			if (curHeight > -headTotalHeight) {
				curHeight -= spd;
				if (curHeight < -headTotalHeight) {
					curHeight = -headTotalHeight;
				}
			} else {
				curHeight += spd;
				if (curHeight > -headTotalHeight) {
					curHeight = -headTotalHeight;
				}
			}
			headView.post(new Runnable() {
				@Override
				public void run() {
					LayoutParams params = (LayoutParams) headView.getLayoutParams();
					params.topMargin = curHeight;
					headView.setLayoutParams(params);
					invalidate();
					setHeaderTopMarginBySpd(spd);
				}
			});
		}
	}

	public void onHeaderRefreshComplete() {
		// Skips all work when the header is already idle and fully hidden, so the timeout after a
		// manual completion does nothing.
		if (headerState != PULL_To_REFRESH || getHeaderTopMargin() != -headTotalHeight) {
			setHeaderTopMarginBySpd(SPD_SLOW);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setImageResource(R.drawable.refresh_arrow);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			progressBar.setVisibility(View.GONE);
			headerState = PULL_To_REFRESH;
		}

	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * Enables refresh and reveals the main header hidden by onFinishInflate.
	 */
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		isRefreshable = true;
		inVisableHeader(false);
	}

	/**
	 * The timeout is posted only when a listener exists, and any pending one is removed first, so
	 * only the latest refresh is timed.
	 */
	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
			refreshHandler.removeCallbacks(refreshTimeout);
			refreshHandler.postDelayed(refreshTimeout, 5200);
		}
	}

	private void footerLoading() {
		footerState = REFRESHING;
		// Pushes the content up by exactly the footer height beyond the hidden header, keeping the
		// footer in view while loading.
		int top = headTotalHeight + mFooterViewHeight;
		setHeaderTopMargin(-top);
		onLoading();
	}

	/**
	 * The state resets at once while the margin animates back at SPD_FAST.
	 */
	public void onFooterLoadingComplete() {
		setHeaderTopMarginBySpd(SPD_FAST);
		footerState = PULL_To_REFRESH;
	}

	public interface OnLoadMoreListener {
		public void onLoading();
	}

	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
		canLoadMore = true;
		addFooterView();
	}

	private void onLoading() {
		if (loadMoreListener != null) {
			loadMoreListener.onLoading();
		}
	}

	public interface OnScrollOverListener {
		public void onScrollOvered();
	}

	public void setOnScrollOverListener(OnScrollOverListener scrollOverListener) {
		this.scrollOverListener = scrollOverListener;
	}

	/**
	 * A synchronized test-and-set of isLoading; calls come from the list scroll listener, the
	 * ScrollView touch listener and isRefreshViewScroll.
	 */
	private synchronized void onScrollOvered() {
		if (!isLoading && scrollOverListener != null) {
			isLoading = true;
			scrollOverListener.onScrollOvered();
		}
	}

	/**
	 * Pass false after loading finishes so the next scroll-over can fire.
	 */
	public void setLoadingState(boolean isLoading) {
		this.isLoading = isLoading;
	}

}
