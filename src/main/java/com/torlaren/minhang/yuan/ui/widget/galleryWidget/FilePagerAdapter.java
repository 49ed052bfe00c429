/*
 * Turns a list of image strings into pager pages: each position becomes a UrlTouchImageView
 * loading the string at that index, and the page made primary is written into the
 * GalleryViewPager's mCurrentView so touch routing follows it. Clicks and long presses on a page
 * go to one optional onImageViewAction.
 */
package com.torlaren.minhang.yuan.ui.widget.galleryWidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class FilePagerAdapter extends BasePagerAdapter {

	/**
	 * Optional; while null, long presses report unhandled and clicks are dropped.
	 */
	protected onImageViewAction mOnImageViewAction;
	
	public interface onImageViewAction {
		boolean onAction(View view);
		void onClickAction(View view);
	}
	public FilePagerAdapter(Context context, List<String> resources) {
		super(context, resources);
	}

	/**
	 * Swaps the contents in place, so the inherited list object itself stays the same.
	 */
	public void reloadData(List<String> resources) {
		mResources.clear();
		mResources.addAll(resources);
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// The casts require this adapter to back a GalleryViewPager and page keys to be the
		// UrlTouchImageView returned by instantiateItem.
		if (container != null && object != null) {
			((GalleryViewPager) container).mCurrentView = ((UrlTouchImageView) object).getImageView();
		}
	}
	
	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		final UrlTouchImageView iv = new UrlTouchImageView(mContext);
		iv.loadImage(mResources.get(position));
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		iv.setOnImageViewLongClickListern(new UrlTouchImageView.OnImageViewLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return mOnImageViewAction != null ? mOnImageViewAction.onAction(iv) : false;
			}

			@Override
			public void onClick(View v) {
				if(mOnImageViewAction != null)
					mOnImageViewAction.onClickAction(iv);
			}
		});
		collection.addView(iv, 0);
		return iv;
	}
	
	public void setOnImageViewAction(onImageViewAction listener) {
		mOnImageViewAction = listener;
	}
}
