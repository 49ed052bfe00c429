/*
 * Shows a single-row list for the class entity found by the class_id extra; the row links to the
 * class user's icon picker, cover picker and class view. The entity is read from ClassDao in
 * onCreate and again in onResume. onResume then calls fetchClassList, which refreshes the matching
 * users through UserProtocol.fetchUsers and, on success, reloads the entity and refreshes the
 * adapter. ClassListAdapter stores each row's position in its KRelativeLayout children, so
 * MyOnclickListener can map a tap back to mClassList and open PhotoGridActivity or
 * ViewClassActivity. Returning from the picker with RESULT_OK rebinds the row.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.widget.KRelativeLayout;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 班级管理员
 * 
 */
public class TeacherClassManageActivity extends BaseActivity {
	
	private ListView mListViewClass;
	private TextView mNoClass;
	private ClassListAdapter mListAdapter;
	/**
	 * Holds at most one entity: each load clears it and adds the single entity for classId.
	 */
	private List<ClassEntity> mClassList = new ArrayList<ClassEntity>();
	/**
	 * Overwritten with the user of the last bound or tapped row; rows do not each keep their own.
	 */
	private User mUser;
	private View titleImg;
	private View rightView;
	private TextView titleTV;
	private String classId;
	private TextView rightTextView;

	/**
	 * Click type for the view-class area; 0 and 1 go to the photo picker instead.
	 */
	public static final int TYPE_VIEW_ACTIVITY = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_class_manage_activity);

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			classId = extra.getString("com.torlaren.minhang.class_id");
		}

		setTitleBar();
		mNoClass = (TextView) findViewById(R.id.no_class);
		mListViewClass = (ListView) findViewById(R.id.class_list);
		// The entity is added to the list even if the lookup finds nothing.
		ClassEntity entity = ClassDao.getClassByUserId(classId);
		if (mClassList != null) {
			mClassList.clear();
		}
		mClassList.add(entity);
		mListAdapter = new ClassListAdapter(mClassList);
		mListViewClass.setAdapter(mListAdapter);
		updateUI();
	}

	private void setTitleBar() {
		// curTitle is reused as the picker's title in MyOnclickListener, falling back to the
		// class-manage string when no title extra is given.
		curTitle = getIntent().getStringExtra("com.torlaren.minhang.yuan.String");
		if (curTitle == null) {
			curTitle = getString(R.string.common_class_manage);
		}
		titleTV = (TextView) findViewById(R.id.title_bar_name);
		titleImg = findViewById(R.id.re_common_cancel);
		ImageView backArrow = (ImageView) findViewById(R.id.btn_back_img);
		TextView backLabelText = (TextView) findViewById(R.id.back_label_text);
		backLabelText.setText(getString(R.string.tab_title_work));
		titleImg.setVisibility(View.VISIBLE);
		backArrow.setVisibility(View.VISIBLE);
		rightView = findViewById(R.id.re_right_container);
		rightView.setVisibility(View.VISIBLE);
		titleTV.setText(curTitle);
		rightTextView = (TextView) findViewById(R.id.title_right_bar);
		// The right container is shown but its text is hidden.
		rightTextView.setVisibility(View.GONE);
		titleImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from ClassDao first so the row shows local data while fetchClassList runs.
		ClassEntity entity = ClassDao.getClassByUserId(classId);
		if (mClassList != null) {
			mClassList.clear();
		}
		mClassList.add(entity);
		fetchClassList();
	}

	private void fetchClassList() {
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < mClassList.size(); i++) {
			// Collects each entity's userId; the Set drops duplicates before the fetch.
			ids.add(mClassList.get(i).userId);
			LogUtils.v("OKO", mClassList.get(i).name);
		}
		TaskUtil.TaskThread task = TaskUtil.executeProtocol(new FetchClassId(ids), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException e) {
				if (code == 0) {
					// Re-reads the entity after the fetch so the adapter shows the updated local
					// copy.
					ClassEntity entity = ClassDao.getClassByUserId(classId);
					if (mClassList != null) {
						mClassList.clear();
					}
					mClassList.add(entity);
					mListAdapter.setClassList(mClassList);
					mListAdapter.notifyDataSetChanged();
					updateUI();
				} else {
					onException(code, e, -1);
				}

				// The progress layer is closed on both success and failure.
				closeProgressLayer();
			}
		});
		showProgressLayer(getString(R.string.main_menu_processing_loading));
		registerThread(task);
	}

	private void updateUI() {
		// Only ever switches the empty view on; a non-empty list leaves both views as they were.
		if (mClassList.size() == 0) {
			mNoClass.setVisibility(View.VISIBLE);
			mListViewClass.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebinding the row makes getView reload the user and its icon and cover after the picker
		// returns.
		if (requestCode == REQUEST_OPEN_ALBUM && resultCode == RESULT_OK) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	class ClassListAdapter extends BaseAdapter {

		/**
		 * Replaced by the caller's list in both the constructor and setClassList, so it is the
		 * activity's own list, not a copy.
		 */
		private List<ClassEntity> classList = new ArrayList<ClassEntity>();

		private ClassListAdapter(List<ClassEntity> classList) {
			this.classList = classList;
		}
		
		private void setClassList(List<ClassEntity> classList) {
			this.classList = classList;
		}

		public int getCount() {
			return classList.size();
		}

		public Object getItem(int position) {
			return classList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				// Views are inflated and looked up once per new row, and reused rows get their
				// holder back from the tag.
				convertView = LayoutInflater.from(HztApp.context).inflate(R.layout.class_manager_info_item, parent, false);
				holder.mTvName = (TextView) convertView.findViewById(R.id.class_name);
				holder.mIvIcon = (ImageView) convertView.findViewById(R.id.set_icon);
				holder.mIvCover = (ImageView) convertView.findViewById(R.id.set_cover);
				holder.mRelativeLayoutIcon = (KRelativeLayout) convertView.findViewById(R.id.rl_set_icon);
				holder.mRelativeLayoutCover = (KRelativeLayout) convertView.findViewById(R.id.rl_set_cover);
				holder.mRelativeLayoutViewActivity = (KRelativeLayout) convertView.findViewById(R.id.rl_view_active);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Resolves the row's user from the entity's userId for the name, icon and cover.
			mUser = UserDao.getUserByID(classList.get(position).userId);
			EmotionManager.dealContent(holder.mTvName, mUser.getFullName());
			ImageLoader.loadUserIcon(holder.mIvIcon, TeacherClassManageActivity.this, mUser.icon, mUser.gender);
			ImageLoader.load(DownloadedImageManager.getInstance(), mUser.cover, ImageProtocol.Shrink.THUMBNAIL, holder.mIvCover, TeacherClassManageActivity.this);
			
			// The position is stored on each clickable area so the listener can find the entity
			// for that row.
			holder.mRelativeLayoutIcon.setIndex(position);
			holder.mRelativeLayoutCover.setIndex(position);
			holder.mRelativeLayoutViewActivity.setIndex(position);
			holder.mRelativeLayoutViewActivity.setOnClickListener(new MyOnclickListener(TYPE_VIEW_ACTIVITY).getInstance());
			// 0: set icon, 1: set cover
			holder.mRelativeLayoutIcon.setOnClickListener(new MyOnclickListener(0).getInstance());
			holder.mRelativeLayoutCover.setOnClickListener(new MyOnclickListener(1).getInstance());
			return convertView;
		}

	}

	class ViewHolder {
		public TextView mTvName;
		public ImageView mIvIcon;
		public ImageView mIvCover;
		public KRelativeLayout mRelativeLayoutIcon;
		public KRelativeLayout mRelativeLayoutCover;
		public KRelativeLayout mRelativeLayoutViewActivity;
	}

	class MyOnclickListener implements View.OnClickListener {
		private int mType = 0;
		/**
		 * getInstance creates this lazily with the same type, so the listener it returns behaves
		 * the same as the one it was called on.
		 */
		private MyOnclickListener instance = null;

		private MyOnclickListener(int type) {
			mType = type;
		}

		public MyOnclickListener getInstance() {
			if (instance == null) {
				instance = new MyOnclickListener(mType);
			}
			return instance;
		}

		public void onClick(View v) {
			// The index stored by getView selects the entry in mClassList; the view must be a
			// KRelativeLayout.
			int index = ((KRelativeLayout) v).getIndex();
			mUser = UserDao.getUserByID(mClassList.get(index).userId);
			if (mType != TYPE_VIEW_ACTIVITY) {
				Intent intent = new Intent(TeacherClassManageActivity.this, PhotoGridActivity.class);
				// Passes 0 for icon or 1 for cover as the Type extra, and waits for
				// REQUEST_OPEN_ALBUM.
				intent.putExtra("com.torlaren.minhang.yuan.Type", mType);
				intent.putExtra("com.torlaren.minhang.medal_grid.student_id", mUser.id);
				startActivityForResultWithTitle(intent, REQUEST_OPEN_ALBUM, curTitle);
			}else {
				Intent intent = new Intent(TeacherClassManageActivity.this, ViewClassActivity.class);
				// The class view gets the entity's userId, not the mUser id looked up above.
				intent.putExtra("com.torlaren.minhang.yuan.String", mClassList.get(index).userId);
				startActivity(intent);
			}
		}
	}

	class FetchClassId extends AbstractTask {
		private Set<String> ids;

		public FetchClassId(Set<String> ids) {
			this.ids = ids;
		}

		@Override
		public void execute() throws Exception {
			// Passed as false, so the fetch is not asked to suppress notification.
			boolean noNotify = false;
			try {
				// Exceptions from the fetch are logged here and then passed on out of execute.
				UserProtocol.fetchUsers(ids, noNotify);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
}
