/*
 * Shows one forum's topics in a pull-to-refresh list under a header describing the forum, filled
 * from a local topic store. onCreate reads the forum id, builds the header and adapter, shows
 * cached topics, then starts a server download. Refresh and load-more call the same download with
 * different bounds. Each successful download clears the forum's unread count and rebuilds the
 * adapter from the store, so the list is filled only from the store. The isRefresh and mShownLimit
 * fields carry state from the listeners to the completion callback. A push notification for this
 * forum triggers an unread fetch followed by a fresh download.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ForumDao;
import com.torlaren.minhang.yuan.dao.ForumExtraDao;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.dao.TopicDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.AbstractStoreItem;
import com.torlaren.minhang.yuan.entity.Forum;
import com.torlaren.minhang.yuan.entity.ForumExtra;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.entity.TopicStoreItem;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.TopicListProtocol;
import com.torlaren.minhang.yuan.protocol.UnreadProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.ForumTopicListAdapter;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;
import com.torlaren.minhang.yuan.views.RoundedCornersImage;

import java.util.ArrayList;
import java.util.List;

public class ForumTopicListActivity extends BaseActivity{

	/**
	 * Read from the intent extras in onCreate; every store, DAO and protocol call here is keyed by
	 * it.
	 */
	private String mForumId;
	
	private PullToRefreshListView mTopicList;//listview
	private ForumTopicListAdapter mAdapter;
	
	/**
	 * Set by the listeners before each download. downLoadTopicList copies it so the callback knows
	 * whether to stop the refresh indicator or the load-more indicator.
	 */
	private boolean isRefresh;
	
	/**
	 * Sent as the page size with each request, and also the smallest number of items read from the
	 * store.
	 */
	private int mPageSize = 25;//每页加载条数
	
	private StoreMgr mStoreMgr;
	/**
	 * Holds the last store read, or null when that read was empty.
	 */
	private List<? extends AbstractStoreItem> loadedItemList;
	private final Object mLockAdapter = new Object();
	
	private RoundedCornersImage mForumIcon;//社区头像
	private TextView mForumManager;//社区管理员
	private TextView mForumCount;//社区人数
	private Forum mForum;
	private View mHeaderView;
	private TextView mForumPublicMessage;//话题公告
	private RelativeLayout mPublicNewTopic;//发布新话题布局
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_topic_list);
		if (!mInitViewFail) {
			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				mForumId = extra.getString("com.torlaren.minhang.yuan.String");
			}
			if (mForumId == null) {
				finish();
			} else {
				
				// The first download counts as a refresh, so its completion stops the refresh
				// indicator.
				isRefresh = true;
				mTopicList=(PullToRefreshListView) findViewById(R.id.listview_topic);
				
				mPublicNewTopic=(RelativeLayout) findViewById(R.id.add_new_topic);
				mPublicNewTopic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ForumTopicListActivity.this, ForumNewTopicActivity.class);
						intent.putExtra("com.torlaren.minhang.yuan.String", mForumId);
						startActivity(intent);
					}
				});
				
				// The header is added before setAdapter below, because older Android releases
				// reject addHeaderView once an adapter is set.
				initListHeader();
				
				mAdapter = new ForumTopicListAdapter(this, mForumId);
				mTopicList.setAdapter(mAdapter);
				
				loadLocalTopics();
				// Both bounds are -1, the same values a pull-to-refresh sends. The loading layer
				// is shown only for this first fetch.
				downLoadTopicList(-1, -1, true);
				
				mTopicList.setPullRefreshEnable(true);
				
				mTopicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						// ListView positions count header rows, so the adapter index is position
						// minus headerCount. With the one header from initListHeader, position 1
						// maps to item 0.
						int headerCount = mTopicList.getHeaderViewsCount();
						if (position == 0) 
						{
							mTopicList.setClickable(false);//禁掉点击背景颜色变化事件
						}else{
							Topic topic;// 获得item对应的信息对象
							topic=mAdapter.getItem(position - headerCount);
							if(topic != null)
								startForumTopicCommentsActivity(topic);
						}
						
					}
				});
				
				// 设置listview的下拉刷新和加载更多监听
				mTopicList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() 
					{
						isRefresh = true;
						downLoadTopicList(-1, -1, false);
					}
					@Override
					public void onLoadMore() 
					{
						isRefresh = false;
						long until;
						// Load-more asks for topics older than the last one on screen. until is
						// that item's createAt in milliseconds, and 1 is subtracted so that item
						// is not fetched again: a last topic at 1000 ms sends 999.
						if (mAdapter.getCount() > 0)
						{
							until = mAdapter.getItem(mAdapter.getCount() - 1).createAt.getTimeInMillis();
						} else {
							until = -1;
						}
						downLoadTopicList(-1, until - 1, false);
					}
				});
			}
		}
	}
	
	
	private void startForumTopicCommentsActivity(Topic topic)
	{
		Intent intent = new Intent(this, ForumTopicCommentsActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.String", topic.topicId);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The forum is re-read and the store reloaded on every return, so changes saved while
		// another screen was open appear here.
		setTitleBar();
		updateHeaderValue();
		loadLocalTopics();//加载本地话题
	}
	
	private void initListHeader()//初始化listheader
	{
		mHeaderView = LayoutInflater.from(this).inflate(R.layout.topic_list_header, null);
		mForumIcon= (RoundedCornersImage) mHeaderView.findViewById(R.id.forum_icon);
		mForumManager= (TextView) mHeaderView.findViewById(R.id.forum_manager);
		mForumCount= (TextView) mHeaderView.findViewById(R.id.forum_people_count);
		mForumPublicMessage = (TextView) mHeaderView.findViewById(R.id.public_message);
		updateHeaderValue();
		mTopicList.addHeaderView(mHeaderView);
	}
	
	public void updateHeaderValue()
	{
		// Forum and owner come from local DAOs only; no request is made here.
		mForum = ForumDao.getObject(mForumId);
		User user = UserDao.getUserByID(mForum.owner);
		ImageLoader.load(DownloadedImageManager.getInstance(), mForum.icon, ImageProtocol.Shrink.THUMBNAIL, mForumIcon, this, R.drawable.forum_default_icon);
		mForumManager.setText(String.format(getString(R.string.forum_admin), user.getFullName()));
		mForumCount.setText(String.format(getString(R.string.forum_member_count), mForum.memberCount));
		mForumPublicMessage.setText(getString(R.string.forum_detail)+ ": " + mForum.desc);
	}
	
	/**
	 * The number of store items to show. After a successful load-more it becomes the current count
	 * plus a page, so later reloads, such as the one in onResume, keep the extra pages. For
	 * example, 25 shown plus one load-more gives 50.
	 */
	private int mShownLimit;

	private void loadLocalTopics()//加载本地话题
	{
		// The adapter list is cleared first, so each call rebuilds the list instead of adding to
		// it.
		mStoreMgr = StoreMgr.openForumTopicStore(mForumId);
		mAdapter.mTopicStoreItems.clear();
		
		// Reads max(mPageSize, mShownLimit) items. Before any load-more mShownLimit is 0, so 25
		// items are read.
		List<? extends AbstractStoreItem> tempItemList = mStoreMgr.listWithLimit(Math.max(mPageSize, mShownLimit));
		if(tempItemList.size() == 0)//判断是否获取到值
			loadedItemList = null;
		else
			loadedItemList = tempItemList;

		if(loadedItemList != null)
		{
			List<TopicStoreItem> itemList = new ArrayList<TopicStoreItem>();
			for(AbstractStoreItem item : loadedItemList)
			{
				// Null entries are skipped. Every other entry is cast to TopicStoreItem, so the
				// forum store must hold only that type.
				if(item != null)
					itemList.add((TopicStoreItem)item);
			}
			synchronized (mLockAdapter) {
				mAdapter.mTopicStoreItems.addAll(itemList);
				mAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			mAdapter.notifyDataSetChanged();
		}
		
		// Load-more is offered only when at least a full page is shown. For example, with 18
		// cached topics no older page can be requested.
		if(mAdapter.getCount() >= mPageSize)
			mTopicList.setPullLoadEnable(true);
		else
			mTopicList.setPullLoadEnable(false);
		
	}
	
	
	private void downLoadTopicList(long since, long until, boolean showProgressBar)
	{
		// Snapshot taken at request time, because another refresh or load-more may change
		// isRefresh before this request completes.
		final boolean refreshing = isRefresh;
		TaskUtil.executeProtocol(TopicListProtocol.getTopicListProtocol(since, until, mPageSize, mForumId), new TaskUtil.ProtocolCompletion() 
		{
			@Override
			public void onComplete(int code, HztException ex) 
			{
				
				if(code == 0)
				{
					// A page fetched by load-more is shown below the topics already on screen.
					if (until > 0)
						mShownLimit = mAdapter.getCount() + mPageSize;
					// The forum's unread count is reset only after a successful fetch.
					ForumExtra forumExtra =ForumExtraDao.getForumExtraByForumId(mForumId, 1);// 获取当前社区设置信息
					if(forumExtra!=null){
						forumExtra.unread=0;
						ForumExtraDao.updateForumExtra(forumExtra);
					}
					// mShownLimit must already be raised at this point, so the store read includes
					// the page just fetched.
					loadLocalTopics();
				} else if (code == 404) {
					activityToast.show(R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
				} else if (code == 403) {
					activityToast.show(R.string.forum_error_not_forum_member, Toast.LENGTH_SHORT);
				} else {
					onException(code, ex, -1);
				}
				// The indicator is stopped and the loading layer closed for every code, whether
				// the download succeeded or not.
				if(refreshing)
					mTopicList.stopRefresh();
				else
					mTopicList.stopLoadMore();
				closeLoadingLayer();
			}
		});
		
		// The layer is shown after the task is started; its completion closes it.
		if(showProgressBar)
			showLoadingLayer();
	}
	
	private void setTitleBar(){
		mForum = ForumDao.getObject(mForumId);
		// curTitle is kept so it can be passed to ForumInfoActivity along with the request code.
		curTitle=mForum.name;
		// set title bar name
		TextView titleBar = (TextView) findViewById(R.id.title_bar_name);
		titleBar.setText(curTitle);

		// set back bar
		RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
		mBackContainer.setVisibility(View.VISIBLE);
		ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
		mBackArrow.setVisibility(View.VISIBLE);
		TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
		mBackLabel.setText(getString(R.string.menu_p2p_forum));
		mBackContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// set right bar
		RelativeLayout mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
		mRightContainer.setVisibility(View.VISIBLE);
		TextView mRightBtn = (TextView) findViewById(R.id.title_right_bar);
		mRightBtn.setText(getString(R.string.forum_info));
		mRightContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ForumTopicListActivity.this,ForumInfoActivity.class);
				intent.putExtra("com.torlaren.minhang.yuan.String", mForumId);
				// REQUSET_FORUM_UPDATED must match the case in onActivityResult.
				startActivityForResultWithTitle(intent,REQUSET_FORUM_UPDATED,curTitle,curTitlePicId);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When forum info reports the forum deleted, this screen returns RESULT_OK with its forum
		// id under the same extra key and closes, so the caller learns which forum was removed. A
		// non-OK or empty result falls through to the default case.
		switch (requestCode) {
		case REQUSET_FORUM_UPDATED://社区信息处理&退出社区消息
			if (resultCode == Activity.RESULT_OK && data !=null) {
				boolean deleted=data.getBooleanExtra("com.torlaren.minhang.forum_deleted", false);
				if (deleted) {
					Intent intent = new Intent();
					intent.putExtra("com.torlaren.minhang.forum_deleted", mForumId);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
			}
			// otherwise handled by the default case
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	
	/**
	 * 收到推送后，先获取未读通知，再重新下载话题列表
	 */
	
	private void refreshOnNotification() //当推的未读信息没有更新到ui时，需调用rest接口更新
	{
		// The unread fetch runs first; its callback downloads the list whatever code it got.
		TaskUtil.executeProtocol(new UnreadProtocol(), new TaskUtil.ProtocolCompletion() 
		{
			@Override
			public void onComplete(int code, HztException ex) 
			{
				isRefresh = true;
				downLoadTopicList(-1, -1, false);//实时刷新列表
			}
		});
	}
	
	@Override
	protected boolean onNotificationReceived(PushNotification notification) 
	{
		// Returns true when the notification was acted on: either a topic in this forum, or a
		// topic not yet in the local database, whose forum cannot be checked. A topic from another
		// forum, or no topic id, returns false.
		if(notification.topicId != null && notification.topicId.length() > 0)
		{
			Topic t = TopicDao.getObject(notification.topicId);
			if(t != null)
			{
				if(t.forumId.equals(mForumId))
				{
					refreshOnNotification();
					return true;
				}else
				{
					return false;
				}
			}
			else
			{
				refreshOnNotification();
				return true;
			}
		}
		else
		{
			return false;
		}
	}

}
