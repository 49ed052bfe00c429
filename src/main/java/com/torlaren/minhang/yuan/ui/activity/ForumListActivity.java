package com.torlaren.minhang.yuan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ForumDao;
import com.torlaren.minhang.yuan.dao.ForumExtraDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Forum;
import com.torlaren.minhang.yuan.entity.ForumExtra;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ForumProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.UnreadProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * ForumListActivity display available forums and navigate to ForumTopicList
 * 
 */
public class ForumListActivity extends BaseActivity implements
		TitleActionBar.TitleActionBarListener {
	/**
	 * Static, so every instance shares one lock; it guards the refreshing flag between the refresh
	 * listener and the download completion.
	 */
	private static final Object REFRESH_LOCK = new Object();
	
	private PullToRefreshListView mListView;
	private boolean refreshing = false;
	private TextView mTextEmpty;
	private ForumItemAdapter mAdapter;
	private List<Forum> mForumItems;
	private TitleActionBar mTitleActionBar;
	private boolean canEdit = false;
	private String mSelectForumId;

	/**
	 * ForumItemHolder contains subviews of a forum item
	 */
	private class ForumItemHolder {
		public final ImageView forumIcon;
		public final TextView forumName;
		public final TextView fourmMemberCount;
		public final TextView forumUnread;

		public ForumItemHolder(View galleryItem) {
			forumIcon = (ImageView) galleryItem.findViewById(R.id.iv_forum_icon);
			forumName = (TextView) galleryItem.findViewById(R.id.tv_forum_name);
			fourmMemberCount = (TextView) galleryItem
					.findViewById(R.id.tv_forum_member_count);
			forumUnread = (TextView) galleryItem
					.findViewById(R.id.tv_forum_unread);
		}
	}

	/**
	 * ForumItemAdapter display each forum item
	 * 
	 */
	private class ForumItemAdapter extends BaseAdapter {
		/**
		 * The adapter reads mForumItems on every call, so replacing the list and calling
		 * notifyDataSetChanged is enough to show new data.
		 */
		@Override
		public int getCount() {
			return mForumItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mForumItems.get(position);
		}

		/**
		 * Ids are positions, so they do not follow a forum across reloads.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView;
			ForumItemHolder forumItemHolder;

			// Recycled rows carry their ForumItemHolder in the tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				itemView = getLayoutInflater().inflate(
						R.layout.forum_list_item, parent, false);
				assert itemView != null;
				forumItemHolder = new ForumItemHolder(itemView);
				itemView.setTag(forumItemHolder);
			} else {
				itemView = convertView;
				forumItemHolder = (ForumItemHolder) convertView.getTag();
			}

			Forum item = (Forum) getItem(position);
			ImageLoader.load(DownloadedImageManager.getInstance(), item.icon,
					ImageProtocol.Shrink.THUMBNAIL, forumItemHolder.forumIcon,
					ForumListActivity.this, R.drawable.forum_default_icon);
			forumItemHolder.forumName.setText(item.name);
			forumItemHolder.fourmMemberCount.setText(String.format(
					getResources().getString(R.string.forum_member_count),
					item.memberCount));

			// Runs a lookup for every row bound. Every branch below sets the badge visibility
			// because rows are recycled; otherwise a reused row could keep another forum's unread
			// count.
			ForumExtra forumExtra = ForumExtraDao
					.getForumExtraByForumId(item.forumId, 1);
			if (forumExtra != null) {
				int count = forumExtra.unread;
				if (count > 0) {
					forumItemHolder.forumUnread.setVisibility(View.VISIBLE);
					forumItemHolder.forumUnread.setText("" + forumExtra.unread);
				} else {
					forumItemHolder.forumUnread.setVisibility(View.GONE);
				}

			} else {
				forumItemHolder.forumUnread.setVisibility(View.GONE);
			}
			return itemView;
		}
	}

	/**
	 * Set content view of this activity and update UI by local data
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_list_activity);
		curTitle = getString(R.string.forum_tile);
		Profile cur = ProfileDao.getCurrent();
		// Edit rights are checked without a forum id; only editors get the right-hand add button.
		canEdit = cur != null && cur.canManageForum(null);

		mTitleActionBar = (TitleActionBar) findViewById(R.id.forum_list_title);
		mTitleActionBar.setTitleActionBarListener(this);

		if (canEdit) {
			mTitleActionBar
					.setTitleActionBar(1, getString(R.string.common_back) , preTitlePicId, curTitle, getString(R.string.forum_add));
		} else {
			mTitleActionBar
			.setTitleActionBar(3, getResources().getString(R.string.common_back) , preTitlePicId, curTitle, null);
		}

		mSelectForumId = null;

		mListView = (PullToRefreshListView) findViewById(R.id.forum_list);
		mTextEmpty = (TextView) findViewById(R.id.no_forum_toast);
		// Starts with an empty list so getCount works before loadLocalForums replaces it.
		mForumItems = new ArrayList<Forum>();
		mAdapter = new ForumItemAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Skips a new download while the flag is set; the flag is cleared in the download
				// completion.
				synchronized (REFRESH_LOCK) {
					if (refreshing) {
						return;
					}
				}
				downloadForums(false);
			}

			@Override
			public void onLoadMore() {}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * Click an item to view specific forum
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions include header views, so they are shifted to adapter indices.
				// With one header, position 3 maps to item 2.
				Forum forum = (Forum) mAdapter
						.getItem(position
								- mListView.getHeaderViewsCount());

				// Remembered so onResume can reload just this forum from the database after the
				// topic list returns.
				mSelectForumId = forum.forumId;

				Intent i = new Intent(ForumListActivity.this,
						ForumTopicListActivity.class);
				i.putExtra("com.torlaren.minhang.yuan.String", forum.forumId);
				// REQUSET_FORUM_UPDATED is handled in onActivityResult as the forum-deleted case.
				startActivityForResultWithTitle(i,
						REQUSET_FORUM_UPDATED, curTitle, curTitlePicId);
			}
		});

		// extract forums from local db to show the forum list.
		loadLocalForums();

		// download forums from server
		downloadForums(true);
	}

	/**
	 * onResume to update readed forum
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Only the forum that was opened is replaced with its stored copy. The notify below runs
		// in every case, so unread badges are read again from ForumExtraDao.
		if (mSelectForumId != null && mSelectForumId.length() > 0
				&& mForumItems != null && mForumItems.size() > 0) {
			for (int i = 0; i < mForumItems.size(); ++i) {
				Forum updated = mForumItems.get(i);
				if (mSelectForumId.equals(updated.forumId)) {
					updated = ForumDao.getObject(mSelectForumId);
					mForumItems.set(i, updated);
					break;
				}
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Click back or create the forum
	 */
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		case RIGHT:
			
			if (canEdit) {
				Intent i = new Intent(this, ForumCreateActivity.class);
				startActivityForResultWithTitle(i, REQUSET_FORUM_ADDED,
						curTitle);
			}
			break;
		}
	}

	/**
	 * Adds a newly created forum to the list, or reloads the list after a forum was deleted
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A created forum is appended at the end without a full reload. A handled result returns
		// without calling super.
		case REQUSET_FORUM_ADDED:
			if (resultCode == Activity.RESULT_OK && data != null) {
				String forumId = data
						.getStringExtra("com.torlaren.minhang.yuan.String");
				if(forumId != null && forumId.length() > 0){
					Forum forum = ForumDao.getObject(forumId);
					mForumItems.add(forum);
					mAdapter.notifyDataSetChanged();
				}
				return;
			}
			break;
		case REQUSET_FORUM_UPDATED:
			if (resultCode == Activity.RESULT_OK && data != null) {
				String forumId = data
						.getStringExtra("com.torlaren.minhang.forum_deleted");
				// Any forum id under the deleted key triggers a full reload from the database.
				if (forumId != null) {

					loadLocalForums();
				}
				return;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Load all forums form database to UI
	 */
	private void loadLocalForums() {
		// Replaces the list reference instead of editing it, so onResume and onActivityResult work
		// on the newly loaded list afterwards.
		mForumItems = ForumDao.listAllForums();

		mAdapter.notifyDataSetChanged();
		if (mAdapter.getCount() > 0) {
			mListView.setVisibility(View.VISIBLE);
			mTextEmpty.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
			mTextEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Get all forums from server and save to database
	 */
	private void downloadForums(boolean showProgressBar) {
		// The protocol runs on the task thread, and the list is then reloaded from the database on
		// success.
		TaskUtil.TaskThread downloadThread = TaskUtil.executeProtocol(new AbstractTask() {
			public void execute() throws Exception {
				ForumProtocol protocol = ForumProtocol.getForum();
				protocol.execute();
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int errorCode, HztException ex) {
				if (errorCode == 0) {
					loadLocalForums();
				} else {
					onException(errorCode, ex, -1);
				}
				// These steps run on success and on failure, so the progress bar, the pull header
				// and the refreshing flag are always reset.
				closeProgressBar();
				mListView.stopRefresh();
				synchronized (REFRESH_LOCK) {
					refreshing = false;
				}
			}
		});
		// Only the first load shows a progress bar; pull-to-refresh uses the list's own header.
		if(showProgressBar){
			startProgressBar(R.string.loading_label, downloadThread);
		}
		registerThread(downloadThread);
	}

	@Override
	protected boolean onNotificationReceived(PushNotification message) {
		// Only notifications that carry a topic id are consumed; returning true marks them
		// handled.
		if (message.topicId != null && message.topicId.length() > 0) {
			refreshOnNotification();
			return true;
		}
		return false;
	}
	
	private void refreshOnNotification() {
		// Unread counts are fetched first, then forums are downloaded whatever code the unread
		// request returns.
		TaskUtil.executeProtocol(new UnreadProtocol(), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException ex) {
				downloadForums(false);
			}
		});
	}
}
