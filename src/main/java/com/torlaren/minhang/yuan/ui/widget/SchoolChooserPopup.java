/*
 * Presents a full-screen popup with a grid of up to twelve branch schools and the current school's
 * name, which also opens the full school switcher when more schools exist. Each open reloads the
 * list from the local database and then marks schools with unread content. Both steps edit
 * mSchoolList under a shared lock and repaint only while the popup is showing. Tapping a different
 * school sends a switch request; the popup closes when it completes, then success brings the home
 * timeline to the top and failure goes to the activity's error handling.
 */
package com.torlaren.minhang.yuan.ui.widget;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.SchoolProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.HomeTimelineActivity;
import com.torlaren.minhang.yuan.ui.activity.SchoolSwitchActivity;

import java.util.ArrayList;
import java.util.List;

public class SchoolChooserPopup extends TitleBarPopupWindow implements AdapterView.OnItemClickListener{
	private GridView mGridView;
	private TextView mCurrentSchool;
	private View mViewShowMore;
	/**
	 * Filled only by loadSchoolsFromDb and read by the adapter; its capacity matches the grid
	 * because the loaded list is cut to MAX_SIZE.
	 */
	private List<SchoolItemLite> mSchoolList = new ArrayList<SchoolChooserPopup.SchoolItemLite>(MAX_SIZE);
	private SchoolGridAdapter mAdapter;
	
	private static final int MAX_COL = 3;
	private static final int MAX_ROW = 4;
	/**
	 * Twelve cells: three columns by four rows.
	 */
	private static final int MAX_SIZE = MAX_COL * MAX_ROW;
	/**
	 * Static, so one lock guards the list for every instance, covering both the reload and the
	 * unread update.
	 */
	private static final Object LOCK = new Object();

	public SchoolChooserPopup(BaseActivity context, View anchorView) {
		super(context, anchorView, LayoutInflater.from(context).inflate(R.layout.school_chooser_popup, null), 
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

		View v = getContentView();
		// This header shows the current school and opens SchoolSwitchActivity when tapped; it is
		// visible only when the grid was truncated.
		mViewShowMore = v.findViewById(R.id.school_chooser_current);
		mCurrentSchool = (TextView) v.findViewById(R.id.school_chooser_current_text);
		mGridView = (GridView) v.findViewById(R.id.school_chooser_grid);

		mAdapter = new SchoolGridAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		
		mViewShowMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtxActivity, SchoolSwitchActivity.class);
				mCtxActivity.startActivity(intent);
				close();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final SchoolItemLite item = mAdapter.getItem(position);
		// Tapping the school that is already selected does nothing and sends no request.
		if (item == null || item.id.equals(AccountDao.getCurrentSchoolId())) { return; }
		TaskUtil.executeProtocol(SchoolProtocol.switchToSchool(item.id) , new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				// Closing comes before the branch, so the popup is gone whether the switch worked
				// or not; a code of 0 means success.
				close();
				if (code == 0) {
					// switch school successfully
					Intent intent = new Intent(mCtxActivity, HomeTimelineActivity.class);
					// CLEAR_TOP removes activities stacked above an existing timeline instance
					// instead of adding another on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mCtxActivity.startActivity(intent);
				} else {
					mCtxActivity.onException(code, exception, -1);
				}
			}
		});
	}

	@Override
	public void open() {
		// Showing first makes isOpened true while the data loads, so both steps below notify the
		// adapter.
		super.open();

		//load data
		loadSchoolsFromDb();
		updateUnread();
	}

	private synchronized void loadSchoolsFromDb() {
		School currentSchool = SchoolDao.getSchoolByID(AccountDao.getCurrentSchoolId());
		// If no school is stored for the current id, nothing changes: the header text, its
		// visibility and the previous list all stay as they were.
		if ( currentSchool != null ) {
			// show current school's name
			mCurrentSchool.setText(currentSchool.getAbbrName());

			// show school wall
			List<School> result = SchoolDao.getBranchSchools(ProfileDao.getCurrent().schoolId, -1);
			boolean hasMore = (result.size() > MAX_SIZE);
			if (hasMore) {
				// Clearing the subList trims the result in place: 15 schools leave the first 12
				// and make the header link visible.
				result.subList(MAX_SIZE, result.size()).clear();
				mViewShowMore.setVisibility(View.VISIBLE);
			} else {
				mViewShowMore.setVisibility(View.GONE);
			}
			List<SchoolItemLite> tmp = new ArrayList<SchoolItemLite>();
			for (School school : result) {
				SchoolItemLite item = new SchoolItemLite();
				item.id = school.id;
				item.name = school.getAbbrName();
				tmp.add(item);
			}

			// The new items are built outside the lock and swapped in as a whole; they start with
			// hasUnread false until updateUnread runs.
			synchronized (SchoolChooserPopup.LOCK) {
				mSchoolList.clear();
				mSchoolList.addAll(tmp);
				if (isOpened()) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updateUnread() {
		synchronized (LOCK) {
			List<String> unreadSchoolIds = DictionaryDao.getUnreadSchoolIds();
			for (SchoolItemLite schoolItemLite : mSchoolList) {
				// Each item is set from the unread id list, so items not found there are reset to
				// false.
				schoolItemLite.hasUnread = unreadSchoolIds.contains(schoolItemLite.id);
			}
			if (isOpened()) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private class SchoolItemLite {
		SchoolItemLite() {}
		String id;
		String name;
		boolean hasUnread;
	}

	private class SchoolGridAdapter extends BaseAdapter {
		@Override public int getCount() {return mSchoolList.size();}
		@Override public SchoolItemLite getItem(int position) { return (position >= 0 && position <= getCount()) ? mSchoolList.get(position) : null; }
		@Override public long getItemId(int position) {return position;}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflates from the application context; the child views are looked up again on
				// every call because no holder is stored in a tag.
				view = LayoutInflater.from(HztApp.context).inflate(R.layout.school_chooser_popup_item, null);
			}
			View wrapper = view.findViewById(R.id.school_chooser_item_wrapper);
			TextView tvName = (TextView)view.findViewById(R.id.school_chooser_item_name);
			ImageView unread = (ImageView)view.findViewById(R.id.school_chooser_item_unread);

			SchoolItemLite item = getItem(position);
			tvName.setText(item.name);
			unread.setVisibility(item.hasUnread ? View.VISIBLE : View.INVISIBLE);

			int bgDrawable, textColor;
			// The current school gets the fixed highlight background and colour, others a
			// selector. Both branches set both values because a recycled cell may have shown the
			// current school.
			if (item.id.equals(AccountDao.getCurrentSchoolId())) {
				bgDrawable = R.drawable.school_chooser_item_bg_current;
				textColor = R.color.school_chooser_item_text_current;
			} else {
				bgDrawable = R.drawable.school_chooser_item_bg_selector;
				textColor = R.color.school_chooser_item_text;
			}
			wrapper.setBackgroundResource(bgDrawable);
			tvName.setTextColor(HztApp.context.getResources().getColor(textColor));

			return view;
		}
	}
}
