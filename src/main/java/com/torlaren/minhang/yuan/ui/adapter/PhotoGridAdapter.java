/*
 * Shows a grid of photo thumbnails for one user and marks the thumbnail whose URL equals that
 * user's avatar (type 0) or cover (type 1); any other type never shows the marker. Photos live in
 * the public photo list. addPhotos inserts batches into it, and when inserting at the front it
 * first drops existing entries whose URL matches an incoming one. deleteItems removes entries by
 * URL. getUrlArray, getIdsArray and getCreateAtArray return lists in the same order as the grid.
 * Each getView resolves the user again, either the current profile or another user by id, and
 * loads the thumbnail through the shared image loader.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Photo;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {

	/**
	 * A null userId, or one equal to the current profile's id, means the current profile is used.
	 */
	public PhotoGridAdapter(int type, String userId) {
        this.type      = type;
        this.userId    = userId;
    }


	private class Holder {
		public ImageView picView;
		public ImageView curIconMarker;
	}

	/**
	 * Public and mutable; the lists returned by the get...Array methods follow its order index for
	 * index.
	 */
	public List<Photo> photo = new ArrayList<Photo>();
	private int type;
	private String userId;

	/**
	 * For each existing photo, the incoming list is scanned. On a trimmed URL match the existing
	 * entry is removed and i steps back, so the element that shifted into slot i is checked too.
	 * For example, existing [a,b,c] with incoming [b] leaves [a,c], and addPhotos then yields
	 * [b,a,c]. Every url must be non-null because trim is called on it.
	 */
	private void removeDuplicatePhotos(List<Photo> photo) {
		if (photo == null || photo.size() == 0) {
			return;
		}
		for (int i = 0; i < this.photo.size(); i++) {
			Photo photoItem = this.photo.get(i);
			for (int j = 0; j < photo.size(); j++) {
				Photo photoInsert = photo.get(j);
				if (photoInsert.url.trim().equals(photoItem.url.trim())) { // find duplicate
					this.photo.remove(i);
					i--;
					break;
				}
			}
		}
	}

	/**
	 * Only position 0 removes duplicates; other positions insert as given. The list must be
	 * non-null and the position must be between 0 and the current size, as List.addAll requires.
	 */
	public void addPhotos(List<Photo> photo, int postion) {
		if(postion == 0){
			removeDuplicatePhotos(photo);
		}
		this.photo.addAll(postion, photo);
	}

	@Override
	public int getCount() {
		return photo.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position returns null instead of throwing.
		if (position < 0 || position >= photo.size()) {
			return null;
		}
		return photo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder = null;

		if (convertView == null) {

			convertView = LayoutInflater.from(HztApp.context).inflate(
					R.layout.photo_item, parent, false);

			holder = new Holder();
			holder.picView = (ImageView) convertView.findViewById(R.id.picture);
			holder.curIconMarker =  (ImageView) convertView.findViewById(R.id.cur_icon_marker);
			convertView.setTag(holder);

		} else {

			holder = (Holder) convertView.getTag();
		}

		User user = null;
		// When userId is set, ProfileDao.getCurrent() is dereferenced, so a current profile must
		// exist.
		if(userId != null && !userId.equals(ProfileDao.getCurrent().id))
		{
			user = UserDao.getUserByID(userId);
		}
		else
		{
			user = ProfileDao.getCurrent();
		}

		String curUrl = photo.get(position).url;
		if(type == 0) {
			// This is an exact string comparison, without the trim that the duplicate check uses.
			if(user != null && user.icon != null && user.icon.equals(curUrl)) {
				holder.curIconMarker.setVisibility(View.VISIBLE);
			} else {
				holder.curIconMarker.setVisibility(View.GONE);
			}
		} else if(type == 1) {
			if(user != null && user.cover != null && user.cover.equals(curUrl)) {
				holder.curIconMarker.setVisibility(View.VISIBLE);
			} else {
				holder.curIconMarker.setVisibility(View.GONE);
			}
		}else{
			holder.curIconMarker.setVisibility(View.GONE);
		}

		// The parent's context is cast to Activity, so the grid must be hosted with an Activity
		// context.
		ImageLoader.load(DownloadedImageManager.getInstance(), curUrl, ImageProtocol.Shrink.THUMBNAIL, holder.picView, (Activity)parent.getContext(), R.drawable.photo_default);

		return convertView;
	}

	public ArrayList<String> getUrlArray() {
		ArrayList<String> urls = new ArrayList<String>();
		for(int i = 0 ; i < photo.size(); i++) {
			urls.add(photo.get(i).url);
		}
		return urls;
	}
	
	public ArrayList<String> getIdsArray() {
		ArrayList<String> urls = new ArrayList<String>();
		for(int i = 0 ; i < photo.size(); i++) {
			urls.add(photo.get(i).id);
		}
		return urls;
	}
	
	public ArrayList<String> getCreateAtArray() {
		ArrayList<String> urls = new ArrayList<String>();
		for(int i = 0 ; i < photo.size(); i++) {
			Calendar cal = photo.get(i).createAt;
			// Calendar.MONTH is zero-based, hence the + 1. No zero padding is applied, so month
			// index 2 becomes "3" and minute 7 stays "7". createAt must be non-null for every
			// photo.
			String time = (String.valueOf(cal.get(Calendar.YEAR)) + "-" +
						   String.valueOf(cal.get(Calendar.MONTH) + 1)  + "-" +
						   String.valueOf(cal.get(Calendar.DATE))  + "-" +
						   String.valueOf(cal.get(Calendar.HOUR_OF_DAY))  + "-" +
						   String.valueOf(cal.get(Calendar.MINUTE))  + "-" +
						   String.valueOf(cal.get(Calendar.SECOND)));
		
			urls.add(time);
		}
		return urls;
	}
	
	
	
    /**
     * Removes every photo whose URL exactly matches an entry in urls and returns how many were
     * removed. A null or empty list removes nothing and returns 0. The view is not notified here.
     */
    public int deleteItems(List<String> urls) {
        int count = 0;
    	if (urls != null && urls.size() > 0 && photo != null) {
    		Iterator<Photo> iterator = photo.iterator();
    		while (iterator.hasNext()) {
    			Photo p = iterator.next();
    			if (urls.contains(p.url)) {
    				iterator.remove();
    				count++;
    			}
    		}
    	}
        return count;
    }
}
