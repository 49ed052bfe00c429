/*
 * Shows the names of all classes except the one with the given id, loaded once from ClassDao in
 * the constructor; getView binds each name through EmotionManager with a reused Holder.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

public class ClassAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	/** 班级列表 */
	private List<ClassEntity> mClasses = new ArrayList<ClassEntity>();

	/**
	 * The list is fixed at construction, so showing changed data needs a new adapter; inflation
	 * uses the application context.
	 */
	public ClassAdapter(String classId) {
		mLayoutInflater = LayoutInflater.from(HztApp.context);
		mClasses = ClassDao.getClassesWithoutClassID(classId);
	}

	@Override
	public int getCount() {
		return mClasses.size();
	}

	@Override
	public Object getItem(int position) {
		// No bounds check here, so an out-of-range position throws.
		return mClasses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View view = convertView;
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.transfer_list_item, null);
			holder = new Holder();
			holder.clsName = (TextView) view.findViewById(R.id.tv_transfer_class);

			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		// A row whose entry is null keeps whatever name the reused view last showed.
		if (mClasses != null && mClasses.size() > 0) {
			ClassEntity ce = mClasses.get(position);
			if (ce != null) {
				EmotionManager.dealContent(holder.clsName, ce.name);
			}
		}
		return view;
	}

	private class Holder {
		public TextView clsName;
	}

}
