/*
 * Feeds a grid of image thumbnails from a list of ImageEntry items, each thumbnail with a
 * selection overlay and flag. Entries with a negative id show the camera icon and never show
 * selection. All other entries load their thumbnail by id through BitmapManager and show the
 * overlay when their id is in the selected-id list.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torlaren.minhang.gallery.util.BitmapManager;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.ImageEntry;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private List<ImageEntry> mImageIds = new ArrayList<ImageEntry>();
	private List<Long> mSelectedImageIds = new ArrayList<Long>();
	private LayoutInflater mInflater;

	public ImageAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void resetImages() {
		mImageIds.clear();
		notifyDataSetChanged();
	}

	/**
	 * Unlike resetImages, this does not call notifyDataSetChanged, so the grid shows the new list
	 * only once the adapter is notified.
	 */
	public void updateImages(List<ImageEntry> sIds) {
		mImageIds.clear();
		if (sIds != null) {
			mImageIds.addAll(sIds);
		}
	}

	/**
	 * Only ids are kept, so selection is matched by id and not by ImageEntry object; this also
	 * does not notify the grid.
	 */
	public void updateSelectedIds(List<ImageEntry> sIds) {
		mSelectedImageIds.clear();
		if (sIds != null) {
			for (ImageEntry ie : sIds) {
				mSelectedImageIds.add(ie.id);
			}
		}

	}

	@Override
	public int getCount() {
		return mImageIds != null ? mImageIds.size() : 0;
	}

	/**
	 * The position goes straight to List.get, so an out-of-range position throws rather than
	 * returning null.
	 */
	@Override
	public ImageEntry getItem(int position) {
		return mImageIds != null ? mImageIds.get(position) : null;
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View receivedView = convertView;
		Holder holder;
		if (receivedView == null) {
			receivedView = mInflater.inflate(R.layout.image_item, null);
			holder = new Holder();
			holder.imageView = (ImageView) receivedView.findViewById(R.id.iv_item);
			holder.overlay = (ImageView) receivedView.findViewById(R.id.iv_selected);
			holder.checkBox = (ImageView) receivedView.findViewById(R.id.iv_selected_flag);

			receivedView.setTag(holder);
		} else {
			holder = (Holder) receivedView.getTag();
		}
		ImageEntry iEntry = mImageIds.get(position);
		long id = iEntry.id;
		// negative ids stand for the camera entry
		if (id < 0) {
			BitmapManager.getInstance().loadImageResource(holder.imageView, R.drawable.camera_icon);
			holder.overlay.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.GONE);
		} else {
			// Clearing the bitmap first stops a recycled view from showing the previous image
			// while the thread-pool load runs.
			holder.imageView.setImageBitmap(null);
			BitmapManager.getInstance().loadImageByThreadPool(holder.imageView, id);
			holder.setSelected(mSelectedImageIds.contains(id));
		}
		return receivedView;
	}

	public static class Holder {
		private ImageView imageView;
		private ImageView overlay;
		private ImageView checkBox;

		/**
		 * Unselected cells hide both the overlay and the flag and reset the overlay image, so a
		 * recycled cell carries no old selection.
		 */
		public void setSelected(boolean selected) {
			if (selected) {
				overlay.setVisibility(View.VISIBLE);
				overlay.setImageResource(R.color.selected_image);
				checkBox.setVisibility(View.VISIBLE);
			} else {
				overlay.setVisibility(View.GONE);
				overlay.setImageResource(R.color.clear);
				checkBox.setVisibility(View.GONE);
			}
		}
	}
}
