/*
 * Fills a list with one row per album from the ImageInfo list handed to loadData: the album name,
 * its picture count in brackets and a mini thumbnail of the album's first image, looked up through
 * MediaStore by that image's id. Rows reuse recycled views through a Holder kept on each row's
 * tag.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.ImageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the phone's photo albums: the first picture's thumbnail, the album name and its count.
 */
public class AlbumsListAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * The adapter's own list: loadData copies the caller's entries into it, so later changes to
	 * the caller's list do not reach the rows.
	 */
	private final List<ImageInfo> mImageInfos = new ArrayList<ImageInfo>();

	public AlbumsListAdapter(Context context) {
		mContext = context;
	}

	public void loadData(List<ImageInfo> imageInfos) {
		// Clearing first means a null argument leaves the adapter empty rather than keeping the
		// previous albums.
		mImageInfos.clear();
		if (imageInfos != null) {
			mImageInfos.addAll(imageInfos);
		}
	}

	@Override
	public int getCount() {
		return mImageInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.albums_item, parent, false);
			holder = new Holder();
			holder.cover = (ImageView) convertView.findViewById(R.id.albums_cover);
			holder.name = (TextView) convertView.findViewById(R.id.albums_name);
			holder.count = (TextView) convertView.findViewById(R.id.albums_count);
			// The Holder rides on the row's tag, so a recycled row skips the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ImageInfo info = mImageInfos.get(position);
		holder.name.setText(info.albumsName);
		holder.count.setText("(" + info.picCount + ")");
		Bitmap thumb = null;
		// firstImageId is a string; a null or non-numeric id makes parseLong throw, which lands in
		// the catch and leaves thumb null, as does an image with no thumbnail, so the default
		// picture is shown.
		try {
			thumb = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
					Long.parseLong(info.firstImageId), MediaStore.Images.Thumbnails.MINI_KIND, null);
		} catch (Exception e) {
			// no thumbnail for this picture
		}
		if (thumb != null) {
			holder.cover.setImageBitmap(thumb);
		} else {
			holder.cover.setImageResource(R.drawable.photo_default);
		}
		return convertView;
	}

	private static class Holder {
		ImageView cover;
		TextView name;
		TextView count;
	}
}
