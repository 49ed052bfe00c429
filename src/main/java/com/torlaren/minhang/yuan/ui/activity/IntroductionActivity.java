/*
 * Shows a swipeable intro of full-screen image pages with a row of dot indicators, then hands off
 * to the sign-in screen. The pager adapter builds one page per image resource, and the page change
 * listener keeps the current index and the highlighted dot in step. On the last page, a leftward
 * drag, a tap on the pager or the start button all call the same guarded method. That method
 * records that the intro was shown, launches sign-in and finishes. With no images, it goes
 * straight to sign-in.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.CircularImage;

public class IntroductionActivity extends BaseActivity {
	/**
	 * Minimum leftward drag in pixels, measured from where the finger went down, that leaves the
	 * intro from the last page.
	 */
	private final int DELTA_DIS_MIN = 50;
	private final int[] mImageReses;
	/**
	 * Top margin for each page's image, an eighth of the display height: a 1920 px display gives
	 * 240.
	 */
	private int mTopMagin;
	private LinearLayout indicatorHolder;
	/**
	 * Index of the selected page, set by the page change listener and compared with the last index
	 * by the touch and click handlers.
	 */
	private int mCurrentPage = 0;

	private float mLastX = 0;
	private boolean mIsFinish = false;

	public IntroductionActivity() {
		mImageReses = new int[0];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.intro_activity);
		if (mInitViewFail)
			return;

		// Without images there is no page to show, so the intro is skipped at once and the
		// preference is still cleared.
		if (mImageReses.length == 0) {
			startSignInActivity();
			return;
		}

		mTopMagin = ViewUtils.getDisplayHeight(this) / 8;

		// init views
		final ViewPager mViewPager = (ViewPager) findViewById(R.id.intro_flipper);
		indicatorHolder = (LinearLayout) findViewById(R.id.intro_dots);

		// init listeners
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				setPageFlagHighlight(arg0);
				mCurrentPage = arg0;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// 监听移动距离和移动方向
		mViewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastX = ((int) event.getX());
					break;
				case MotionEvent.ACTION_MOVE:
					// Only the last page counts: down at x=400 and now at 340 gives a delta of 60,
					// which exceeds 50 and leaves. Rightward or shorter drags do nothing.
					if (mCurrentPage == mImageReses.length - 1) {
						Float delta = mLastX - event.getX();
						if (delta > DELTA_DIS_MIN) {
							startSignInActivity();
						}
					}
					break;
				}
				// Returning false leaves the event to the pager, so normal paging still works.
				return false;
			}
		});

		mViewPager.setClickable(true);
		mViewPager.setFocusable(true);
		mViewPager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mCurrentPage == mImageReses.length - 1) {
					startSignInActivity();
				}
			}
		});

		IntroPagerAdapter mAdapter = new IntroPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		initPagerCountUI();
	}

	/**
	 * Back is swallowed, so the intro can only end through the sign-in paths.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private class IntroPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		public IntroPagerAdapter() {
			super();

			inflater = getLayoutInflater();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their own root view, because instantiateItem returns that view as
			// the key object.
			return view == object;
		}

		@Override
		public int getCount() {
			return mImageReses.length;
		}

		@Override
		public View instantiateItem(ViewGroup collection, int position) {
			View view = inflater.inflate(R.layout.intro_activity_page, null);
			ImageView iv = (ImageView) view.findViewById(R.id.intro_image);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv
					.getLayoutParams();
			// Only the top margin is replaced; the layout's other margins are kept.
			if (lp != null) {
				lp.setMargins(lp.leftMargin, mTopMagin, lp.rightMargin,
						lp.bottomMargin);
				iv.setLayoutParams(lp);
			}

			iv.setImageResource(mImageReses[position]);
			if (position == mImageReses.length - 1) {

				// if this is the last element, show the start button explicitly.

				TextView start = (TextView) view
						.findViewById(R.id.intro_start);
				start.setVisibility(View.VISIBLE);
				start.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						startSignInActivity();
					}
				});
			}

			// The tag keeps the image view, so destroyItem can release its image without another
			// lookup.
			view.setTag(iv);
			collection.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View v = (View) object;
			if (v != null) {

				// clean image view
				ImageView iv = (ImageView) v.getTag();
				if (iv != null) {
					iv.setImageBitmap(null);
				}
				container.removeView(v );
			}
		}
	}

	private void initPagerCountUI() {
		// Clearing first keeps repeated calls from stacking dots. Dot 0 is highlighted to match
		// the pager's starting page.
		indicatorHolder.removeAllViews();
		for (int i = 0; i < mImageReses.length; ++i) {
			addPageFlagDot();
		}
		setPageFlagHighlight(0);
	}

	private void setPageFlagHighlight(int focus) {
		final int childCount = indicatorHolder.getChildCount();
		// A focus outside the dot range leaves every dot inactive.
		for (int i = 0; i < childCount; ++i) {
			if (i == focus) {
				((ImageView) indicatorHolder.getChildAt(i))
						.setImageResource(R.drawable.intro_indicator_active);
			} else {
				((ImageView) indicatorHolder.getChildAt(i))
						.setImageResource(R.drawable.intro_indicator_inactive);
			}
		}
	}

	private void addPageFlagDot() {
		ImageView iv = new CircularImage(this);
		// Each dot is 8 dp square, with 10 dp of spacing on its left.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				ViewUtils.dipToPx(this, 8.0F), ViewUtils.dipToPx(this, 8.0F));
		param.leftMargin = ViewUtils.dipToPx(this, 10.0F);
		iv.setLayoutParams(param);
		indicatorHolder.addView(iv);
	}

	private synchronized void startSignInActivity() {
		// Drag, tap and button can all fire. The flag lets only the first call clear the
		// preference, start sign-in and finish.
		if (!mIsFinish) {
			mIsFinish = true;
			HztApp.preferences
					.edit()
					.putBoolean("com.torlaren.minhang.show_intro",
							false).commit();
			Intent intent = new Intent(this, SignInActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	}

}
