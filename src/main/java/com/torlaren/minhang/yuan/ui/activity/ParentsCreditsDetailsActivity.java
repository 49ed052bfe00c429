/*
 * Shows a child's credit records in a paged list, with the father's and mother's name and icon
 * above it. The user ID and credit type come from the intent, and the child and both parents are
 * read from UserDao. Choosing a title-menu entry, scrolling for more, or opening the screen each
 * calls getDailyPoints. That method cancels any running load and starts a LoadDataTask through
 * TaskUtil. The task's completion callback fills the adapter. The UI callbacks and the task share
 * mPointDatas, mCurPage, mCleanData and mIsLoadMore to coordinate paging.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.CreditsDetailsData;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.CreditsProtocol;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.activity.bases.MagicMenuBaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.ParentsCreditsDetailsAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.widget.MagicMenu;
import com.torlaren.minhang.yuan.ui.widget.TitleBarPopupWindow;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 积分详情界面
 */
public class ParentsCreditsDetailsActivity extends MagicMenuBaseActivity {
	private PullToRefreshListView mListView;
	private ParentsCreditsDetailsAdapter mAdapter;
	private TaskUtil.TaskThread mLoadLocalDataTask;
	private TextView mTv_none;
	private RelativeLayout dadDesc;
	private RelativeLayout momDesc;
	private ImageView  imageTrack;
	
	private TextView mTv_dadName;
	private ImageView mIv_dadIcn;
	private TextView mTv_momName;
	private ImageView mIv_momIcn;
	
	/**
	 * Menu title to credit type code; mMenuMap is the reverse, and mPositionMap maps a title to
	 * its index in the popup menu.
	 */
	private Map<String, Integer> mMenuDatasMap = new HashMap<String, Integer>();
	private Map<Integer, String> mMenuMap = new HashMap<Integer, String>();
	private Map<String, Integer> mPositionMap = new HashMap<String, Integer>();
	
	private String mUserID;
	private String momUserID;
	private String dadUserID;
	private ArrayList<CreditsDetailsData> mPointDatas = new ArrayList<CreditsDetailsData>();
	/**
	 * Zero-based page sent to the protocol; each load-more advances it and a failed or interrupted
	 * load-more steps it back.
	 */
	private int mCurPage =0;
	/**
	 * When true, the next finished load is passed to the adapter as a fresh start and the list
	 * scrolls to the top.
	 */
	private boolean mCleanData = false;
	/**
	 * Blocks a second load-more while one is pending; cleared when the load completes, fails or is
	 * interrupted.
	 */
	private boolean mIsLoadMore = false;
	/**
	 * When true, the parent header rows are hidden instead of filled.
	 */
	private boolean mIsFromMyCredits = false;
	
	
	/**
	 * Defaults to 1 when the extra is missing; type 1 is the first menu entry and never allows
	 * load-more.
	 */
	private int mType;
	private String[] mCreditsType;

	private User user = null;
	private User momUser =null;
	private User dadUser = null;
	private int position = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.parents_credits_details_activity);
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			mUserID = extras.getString("com.torlaren.minhang.yuan.String");
			mType = extras.getInt("com.torlaren.minhang.yuan.flag", 1);
			if(null!=mUserID){
				// The parents are looked up by the IDs stored on the child's record.
				user=UserDao.getUserByID(mUserID);
				momUserID= user.momUserId;
				dadUserID=user.dadUserId;
				momUser = UserDao.getUserByID(momUserID);
				dadUser=UserDao.getUserByID(dadUserID);
				
			}
		}
		// The screen is built if any of the three users was found; otherwise it closes at once.
		if(user!=null||momUser!=null||dadUser!=null){
			
		
		initStringRes();
		getMenuPosition();
		getTitleActionBar(R.id.point_details_title);
		// Selects the menu entry for the incoming type, e.g. type 4 gives mCreditsType[2], whose
		// position is 2.
		if(mType>0){
			curTitle  = mMenuMap.get(mType);
			position = mPositionMap.get(curTitle);
		}
		mTitleActionBar.setTitleActionBar(1, getString(R.string.common_back), preTitlePicId, curTitle,getString(R.string.credits_reg));
		initTitleMenu(R.id.point_details_title, mCreditsType, new TitleBarPopupWindow.MenuItemOnClickListener() {
			
			
			@Override
			public void onClick(MagicMenu menu, String item, int position) {
				
				// The popup position indexes the resource array directly, so menu order must match
				// mCreditsType.
				String titleName = mCreditsType[position];
				
				if (titleName != null && titleName.length() > 0) {
					curTitle = titleName;
					mType = mMenuDatasMap.get(curTitle);
					mTitleActionBar.setMiddleText(titleName);
					mCleanData = true;
					mCurPage = 0;
					//选择累计，禁用上拉
					if(mType == 1) {						
						mListView.setPullLoadEnable(false);
					} else {						
						mListView.setPullLoadEnable(true);
					}
					
					getDailyPoints();
					// Set again after the call because getDailyPoints clears mCleanData when it
					// interrupts a running load, and this new load must still replace the list.
					mCleanData = true;
				}
				
			
				
			}}, position);
		
		mTitleActionBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
			
			@Override
			public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
				
				if (clicked == TitleActionBar.TitleButton.LEFT) {
					
					onBackPressed();
				
				} else if (clicked == TitleActionBar.TitleButton.MIDDLE) {
					
					mTitleActionBar.showMenu();
				
				} else if (clicked == TitleActionBar.TitleButton.RIGHT) {
					
					startWebViewActivity();
					
					mTitleActionBar.hideMenu();
				}
			}
		});	
		
		dadDesc=(RelativeLayout) this.findViewById(R.id.point_detail_desc_dad);
		momDesc=(RelativeLayout) this.findViewById(R.id.point_detail_desc_mom);
		imageTrack=(ImageView) this.findViewById(R.id.credits_details_track);
		
		mTv_dadName = (TextView) this.findViewById(R.id.point_detail_user_name_dad);
		mIv_dadIcn = (ImageView) this.findViewById(R.id.point_detail_user_icn_dad);
		
		mTv_momName = (TextView) this.findViewById(R.id.point_detail_user_name_mom);
		mIv_momIcn = (ImageView) this.findViewById(R.id.point_detail_user_icn_mom);
		
		if (mIsFromMyCredits) {
			dadDesc.setVisibility(View.GONE);
			momDesc.setVisibility(View.GONE);
		} else {
			ImageLoader.loadUserIcon(mIv_dadIcn, this, dadUser);
			EmotionManager.dealContent(mTv_dadName, dadUser != null ? dadUser.getFullName() : null);
			
			ImageLoader.loadUserIcon(mIv_momIcn, this, momUser);
			EmotionManager.dealContent(mTv_momName, momUser != null ? momUser.getFullName() : null);
			
			dadDesc.setVisibility(View.VISIBLE);
			momDesc.setVisibility(View.VISIBLE);
		}
		
		mTv_none = (TextView) this.findViewById(R.id.point_detail_none_record);
		
		
		
		mListView = (PullToRefreshListView) findViewById(R.id.point_details_list);
		
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				
			}
			
			@Override
			public void onLoadMore() {
				// The page advances before the load starts, and the flag is set only afterwards so
				// getDailyPoints does not roll back the page it just received.
				if (!mIsLoadMore) {
					mCurPage++;
					getDailyPoints();
					mIsLoadMore = true;
				}
				
			}
		});
		
		mAdapter = new ParentsCreditsDetailsAdapter();
		
		mListView.setAdapter(mAdapter);
		
		// Pull-down refresh is off, which is why onRefresh does nothing.
		mListView.setPullRefreshEnable(false);
		
		if(mType == 1) {			
			mListView.setPullLoadEnable(false);
		} else {
			mListView.setPullLoadEnable(true);
		}
		
		mCleanData = true;
		
		getDailyPoints();
		}else{
			finish();
		}
		
	}
	
	/**
	 * Needs at least five array entries; their type codes are, in array order, 1, 5, 4, 3, 2.
	 */
	private	void initStringRes(){
		mCreditsType= HztApp.context.getResources().getStringArray(R.array.credits_detail_array);
		
		
		mMenuDatasMap.put(mCreditsType[0], 1);
		mMenuMap.put(1,mCreditsType[0]);
		mMenuDatasMap.put(mCreditsType[1], 5);
		mMenuMap.put(5,mCreditsType[1]);
		mMenuDatasMap.put(mCreditsType[2], 4);
		mMenuMap.put(4,mCreditsType[2]);
		mMenuDatasMap.put(mCreditsType[3], 3);
		mMenuMap.put(3,mCreditsType[3]);
		mMenuDatasMap.put(mCreditsType[4], 2);
		mMenuMap.put(2,mCreditsType[4]);
		
	}

	/**
	 * Turns each type back into its array index, e.g. type 2's title is mCreditsType[4], so it
	 * gets position 4.
	 */
	private	void getMenuPosition(){
		String curtitle1 = mMenuMap.get(1);
		String curtitle2 = mMenuMap.get(2);
		String curtitle3 = mMenuMap.get(3);
		String curtitle4 = mMenuMap.get(4);
		String curtitle5 = mMenuMap.get(5);
		mPositionMap.put(curtitle1, 0);
		mPositionMap.put(curtitle2, 4);
		mPositionMap.put(curtitle3, 3);
		mPositionMap.put(curtitle4, 2);
		mPositionMap.put(curtitle5, 1);
	}
	@Override
	protected void onResume() {
		super.onResume();	
	}
	
	/**
	 * Opens the rules page in a web view with flag 2, showing the current category as the title.
	 */
	private void startWebViewActivity() {
		
		Intent intent = new Intent(ParentsCreditsDetailsActivity.this, WebViewActivity.class);
		
		intent.putExtra("com.torlaren.minhang.yuan.flag", 2);
		
		startActivityWithTitle(intent, curTitle, curTitlePicId);

	}
	
	private void getDailyPoints(){
		
		// A load still running is interrupted so only the newest request updates the list. If it
		// was a load-more, its page increment is undone.
		if ((mLoadLocalDataTask != null && mLoadLocalDataTask.isAlive()
				&& !mLoadLocalDataTask.isCancelled())) {
			mLoadLocalDataTask.interrupt();
			//加载更多时，如果任务意外更多，当前页应该改成加载前
			if (mIsLoadMore) {
				mIsLoadMore = false;
				mCurPage = (mCurPage > 0 ? mCurPage-1 : 0);
			}
			if (mCleanData) {
				mCleanData = false;
			}
		}

		LoadDataTask task = new LoadDataTask();

		mLoadLocalDataTask = TaskUtil.executeProtocol(task, task.mOnDataLoadDone);

		// Registered with the base activity, and the progress bar is tied to the same thread.
		registerThread(mLoadLocalDataTask);

		startProgressBar(R.string.main_menu_processing_loading, mLoadLocalDataTask);
		
	}
	
	private class LoadDataTask extends AbstractTask {
		
		public TaskUtil.ProtocolCompletion mOnDataLoadDone = new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int indexId, HztException e) {
			
				// indexId 0 means the protocol finished without error; any other value goes to
				// onException.
				if (indexId == 0) {
				
					// The adapter gets the new rows together with the clean flag, so it can tell a
					// fresh list from an appended page.
					mAdapter.setAdapterData(mPointDatas, mCleanData);
					if(mAdapter.getCount()>0){
						mTv_none.setVisibility(View.GONE);
						dadDesc.setVisibility(View.VISIBLE);
						momDesc.setVisibility(View.VISIBLE);
						imageTrack.setVisibility(View.VISIBLE);
						mListView. setVisibility(View.VISIBLE);
					}else{
						mTv_none.setVisibility(View.VISIBLE);
						dadDesc.setVisibility(View.GONE);
						momDesc.setVisibility(View.GONE);
						imageTrack.setVisibility(View.GONE);
						mListView. setVisibility(View.GONE);
					}
					// A page under 10 rows is taken as the last one, e.g. 7 rows turns load-more
					// off. Type 1 never re-enables it.
					if(mPointDatas.size() < 10){
						mListView.setPullLoadEnable(false);
					} else if(mType != 1) {
						mListView.setPullLoadEnable(true);
					}
					mAdapter.notifyDataSetChanged();
					
					if (mCleanData) {
						
						mCleanData = false;
						
						mListView.setSelection(0);
					}
					
					if (mIsLoadMore) {
						mIsLoadMore = false;
					}
				} else {
					closeProgressBar();
					if (mIsLoadMore) {
						mIsLoadMore = false;
						mCurPage = (mCurPage > 0 ? mCurPage-1 : 0);
					}
					onException(indexId, e, -1);
					}
				
				closeProgressBar();
				// Cleared after every completion, success or failure, so the next callback only
				// sees rows from its own request.
				mPointDatas.clear();
			}
		
		};
		
		// 解析数据
		@Override
		public void execute() throws Exception {
			
			// Fetches one page for the child, category and current page, then execute replaces
			// mPointDatas with the rows it returns.
			CreditsProtocol mScheduleProtocol = CreditsProtocol.getCreditsDetails(mUserID, mType, mCurPage,-1, true);
			
			mScheduleProtocol.execute();
			
			mPointDatas = mScheduleProtocol.getKidCreditsDetailsData();
		}
	}
	
}
