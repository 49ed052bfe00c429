/*
 * Shows a list of classes as rows with a name and a thumbnail icon. Each ClassListItem is built
 * either from a class record, taking its icon from the owning user found through UserDao, or from
 * a class-type organisation user, taking its class id from ClassDao. getView renders the name
 * through EmotionManager and loads the icon through ImageLoader, falling back to the default user
 * icon.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.ClassListActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

public class ClassListAdapter extends BaseAdapter {

	private ClassListActivity mActivity;
	private List<ClassListItem> classes;

	public ClassListAdapter(ClassListActivity activity) {
		mActivity = activity;
		classes = new ArrayList<ClassListItem>();
	}

	/**
	 * Replaces all rows and returns the new count; clsLst must not be null, since the loop
	 * dereferences it. Call notifyDataSetChanged afterwards so the list redraws.
	 */
	public int loadClasses(List<ClassEntity> clsLst) {
		classes.clear();
		for (ClassEntity cls : clsLst) {
			classes.add(new ClassListItem(cls));
		}
		return classes.size();
	}
	
	public class ClassListItem {
		public String icon;
		public String name;
		public String id;
		public String userId;
		
		/**
		 * The user lookup runs once per class while loading, not in getView; when no user is found
		 * the icon is left as an empty string.
		 */
		public ClassListItem(ClassEntity cls) {
			id = cls.id;
			name = cls.name;
			userId = cls.userId;
			User u = UserDao.getUserByID(cls.userId);
			if (u != null) {
				icon = u.icon;
			} else {
				icon = "";
			}
		}
		
		/**
		 * Builds a row from the user side and throws HztException when the user is not a class
		 * organisation or has no class record, so every item it returns has both ids set.
		 */
		public ClassListItem(User u) {
			// Only organisation users of the class kind represent a class
			if (u.type != User.TYPE_ORG || u.orgType != User.ORG_TYPE_CLASS) {
				throw new HztException(HztException.CONTENT_ERROR, "Not a class user.");
			}
			icon = u.icon;
			name = u.getFullName();
			userId = u.id;
			ClassEntity cls = ClassDao.getClassByUserId(u.id);
			if (cls == null) {
				throw new HztException(HztException.CONTENT_ERROR, "Class not found, check data integrity, User id is " + u.id);
			}
			id = cls.id;
		}
	}

	@Override
	public int getCount() {
		return classes.size();
	}

	@Override
	public ClassListItem getItem(int position) {
		return classes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		Holder holder;
		// A recycled row reuses the Holder stored in its tag, and the name and icon are set again
		// for the new position.
		if (convertView == null) {
			view = mLayoutInflater.inflate(R.layout.class_list_item, null);
			holder = new Holder();
			holder.clsIcon = (ImageView) view.findViewById(R.id.class_item_icon);
			holder.clsName = (TextView) view.findViewById(R.id.class_item_name);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder) view.getTag();
		}
		ClassListItem item = getItem(position);
		EmotionManager.dealContent(holder.clsName, item.name);
		// Requests a thumbnail-sized image for the row's icon view, passing the activity and a
		// default drawable to ImageLoader.
		ImageLoader.load(DownloadedImageManager.getInstance(), item.icon, ImageProtocol.Shrink.THUMBNAIL, 
				holder.clsIcon, mActivity, R.drawable.user_icon_default);
		return view;
	}

	private class Holder {
		public ImageView clsIcon;
		public TextView clsName;
	}

	/**
	 * Shared inflater bound to the application context, created at class load, so it is ready
	 * before any getView call.
	 */
	private static LayoutInflater mLayoutInflater = LayoutInflater.from(HztApp.context);

}
