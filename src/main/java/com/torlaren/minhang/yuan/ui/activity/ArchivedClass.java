/*
 * Browses archived graduating classes in two levels: first the archive years, then the classes of
 * the chosen year, and finally the timeline of the user behind a tapped class. mType records the
 * current level, and one adapter and one mArchivedData list serve both levels, rebuilt from
 * ClassDao whenever the level changes. getArchivedDataFromWeb requests archive data for
 * mChooseYear, which is null at the year level. On success it rebuilds the list from the database
 * for the current level. It runs on every resume and after each year choice, with a loading layer
 * shown until it completes. The title bar's left button steps back from classes to years, or
 * closes the screen at the year level.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Archived;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能:归档班级
 */
public class ArchivedClass extends BaseActivity implements TitleActionBar.TitleActionBarListener{
	
	//标记获取哪一年毕业班级<已毕业年限>
	private static final int GET_YEAR = 0;
	//标记获取哪一个毕业班级
	private static final int GET_CLASS = 1;
	//已归档的毕业班级
	private List<ClassEntity> mArchivedClass;
	//已归档的班级列表
	private List<String> mArchivedData;
	//已归档的毕业年限
	private List<String> mArchivedYear;
	//归档类型
	private int mType;
	private String mChooseYear;

	// 显示年级的listView
	private ListView mListView;
	private TextView mTvNoClass; 
	private View mViewLine;
	private String mYearPreTitle;
	
	//用于显示班级的适配器
	private ArchivedAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.archived_class_list_activity);

		// 获取preTitle
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// Keeps the incoming back label so it can be restored when stepping back from the
			// class level. It is only saved when the intent has extras.
			mYearPreTitle = preTitle;
		}
		mType = GET_YEAR;
		mChooseYear = null;
		curTitle = getString(R.string.choose_archived_years);
		setTitlebar();

		// 显示归档年的ListView
		mListView = (ListView) findViewById(R.id.archived_year);
		mTvNoClass = (TextView) findViewById(R.id.no_archived_class);
		mViewLine = findViewById(R.id.view_line);

		mArchivedYear = new ArrayList<String>();
		mArchivedClass = new ArrayList<ClassEntity>();
		//用于显示的列表的内容
		mArchivedData = new ArrayList<String>();
		// When years exist, this points mArchivedData at mArchivedYear itself, so the adapter
		// created next shares that list object.
		getArchivedYear();

		mAdapter = new ArchivedAdapter(mArchivedData);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mType == GET_YEAR) {
					
					//变化标题
					mViewLine.setVisibility(View.GONE);
					// The year-level title becomes the back label of the class level.
					preTitle = curTitle;
					curTitle = getString(R.string.choose_archived_classes);
					setTitlebar();
					mType = GET_CLASS;
					
					// 显示点击年度的归档班级列表
					mChooseYear = mArchivedYear.get(position);
					mArchivedData.clear();
					getArchivedClass();
					mAdapter.loadData(mArchivedData);
					mAdapter.notifyDataSetChanged();
					getArchivedDataFromWeb();
					
				} else if(mType == GET_CLASS){
					
					// 打开所选班级对应用户的时间线
					User user = UserDao.getUserByID(mArchivedClass.get(
							position).userId);
					Intent it = new Intent(ArchivedClass.this,
							UserTimelineActivity.class);
					it.putExtra("com.torlaren.minhang.yuan.String", user.id);
					startActivityWithTitle(it, curTitle);
				} 
			}
		});
	}

	/**
	 * 设置ActionBar的样式
	 */
	private void setTitlebar() {
		TitleActionBar titlebar = (TitleActionBar) findViewById(R.id.common_title);
		int titleType = 3;
		titlebar.setTitleActionBar(titleType, preTitle,
				preTitlePicId, curTitle, 0, null, 0);
		titlebar.setTitleActionBarListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// 数据更新，从网络获取最新数据
		getArchivedDataFromWeb();
	}

	private void getArchivedDataFromWeb(){
		//网络请求数据时，再更新界面
		TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(ClassProtocol.getArchivedData(mChooseYear), 
				new TaskUtil.ProtocolCompletion() {

					@Override
					public void onComplete(int status, HztException result) {

						//关闭LoadingLayer
						closeLoadingLayer();

						// Only status 0 rebuilds the list; on any other status the old rows stay
						// and a toast is shown.
						if (status == 0) {
							mArchivedData.clear();
							if (mType == GET_YEAR) {
								getArchivedYear();
							} else if(mType == GET_CLASS){
								getArchivedClass();
							} 
							mAdapter.loadData(mArchivedData);
							mAdapter.notifyDataSetChanged();
							
						} else {
							activityToast.show(getString(R.string.view_parent_active_get_failed), Toast.LENGTH_LONG);
						}
					}

				});
		
		//显示遮盖层
		showLoadingLayer();
		registerThread(taskThread);
	}
	
	/**
	 * 显示班级
	 */
	private void getArchivedClass() {
		mArchivedClass = ClassDao
				.getArchivedClasses(true, mChooseYear);
		
		// With no classes, nothing is added, so the cleared list stays empty and only the no-class
		// message shows.
		if(mArchivedClass == null || mArchivedClass.size() == 0){
			mTvNoClass.setVisibility(View.VISIBLE);
		} else {
			mTvNoClass.setVisibility(View.GONE);
			for (ClassEntity classEntity : mArchivedClass) {
				mArchivedData.add(classEntity.name);
			}
		} 
	}
	
	/**
	 * 显示已归档年限
	 */
	private void getArchivedYear() {
		// The year list is rebuilt from the database on each call rather than appended to.
		mArchivedYear.clear();
		//从数据库中获取已归档的毕业班年限
		List<Archived> archives = ClassDao
				.getArchivedYears(true);
		
		//将年级存放在临时集合当中
		for (Archived archived : archives) {
			mArchivedYear.add(archived.year);
		}
		if (mArchivedYear == null || mArchivedYear.size() == 0) {
			mTvNoClass.setVisibility(View.VISIBLE);
		} else {
			mTvNoClass.setVisibility(View.GONE);
			// The years list is shared, not copied, which is why callers pass mArchivedData to
			// loadData again. When no years exist, mArchivedData is left unchanged and only the
			// message view changes.
			mArchivedData = mArchivedYear;
		}
	}

	/**
	 * 标题栏点击事件回调
	 */
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			if (mType == GET_YEAR) {
				//若为显示年级状态则返回上级界面
				finish();
				
			} else if(mType == GET_CLASS){
				//若为选择毕业班的状态则返回选择毕业年级界面
				mViewLine.setVisibility(View.GONE);
				
				mType = GET_YEAR;
				curTitle = getString(R.string.choose_archived_years);
				// Restores the back label saved in onCreate.
				preTitle = mYearPreTitle;
				setTitlebar();
				// Cleared so that the next refresh on resume sends no year, matching the year
				// level.
				mChooseYear = null;
				getArchivedYear();
				
				//显示毕业年级
				mAdapter.loadData(mArchivedData);
				mAdapter.notifyDataSetChanged();
			} 
			
			break;
		default:
			break;
		}

	}
	
	/**
	 * 归档班级列表数据适配器
	 */
	class ArchivedAdapter extends BaseAdapter{

		private List<String> archivedYears;
		
		public ArchivedAdapter(List<String> years){
			// Stores the reference, not a copy. loadData exists because the activity can swap
			// mArchivedData for another list object.
			archivedYears = years;
		}
		
		public void loadData(List<String> years){
			archivedYears = years;
		}
		
		@Override
		public int getCount() {
			return archivedYears.size();
		}

		@Override
		public Object getItem(int position) {
			return archivedYears.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ArchivedClass.this).inflate(R.layout.archived_class_item, null);
				holder.tvChooseItem = (TextView) convertView.findViewById(R.id.choose_item);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Skips binding when the list is empty, leaving the recycled row's text as it was.
			if (archivedYears.size() != 0) {
				if (mType == GET_YEAR) {
					//显示已归档年级
					holder.tvChooseItem.setText(String.format(getString(R.string.archived_year), archivedYears.get(position)));
				} else {
					//显示某毕业年级已归档的班级
					holder.tvChooseItem.setText(archivedYears.get(position));
				}
				
				//当list中最后一条item加上一个灰线
				if (position == archivedYears.size() - 1) {
					mViewLine.setVisibility(View.VISIBLE);
				} else {
					mViewLine.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}
		
	}

	class ViewHolder {
		TextView tvChooseItem;
	}
	
}
