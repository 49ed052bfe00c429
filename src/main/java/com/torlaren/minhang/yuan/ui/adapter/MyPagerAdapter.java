/*
 * Feeds a ViewPager from a list of views built elsewhere, adding a page's view to the container
 * when the pager asks for it and removing it when the page is dropped.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a fixed list of already inflated views; each page's key object is its view.
 */
public class MyPagerAdapter extends PagerAdapter {

	private final List<View> mListViews;

	public MyPagerAdapter(List<View> listViews) {
		this.mListViews = listViews;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mListViews.get(position);
		// Adding a view that already has a parent throws, so a page that is still attached is
		// returned as is.
		if (view.getParent() == null) {
			container.addView(view, 0);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mListViews.get(position));
	}
}
