/*
 * Shows a paged member list for the forum whose id arrives as an intent extra, and lets users who
 * can manage that forum remove members or open an add-member screen. onCreate wires up the list
 * and starts the first fetch through getMembers. That method runs a protocol in a task that fills
 * mMembers, mHasMore and mMemberCount, then its completion callback hands them to the adapter and
 * refreshes the title through setLabels. Deletion goes from the long-press menu through
 * onContextItemSelected to removeUserFromForum. Returning from the add screen with RESULT_OK and
 * data reloads the list from page zero.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ForumDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ForumMembersProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.ForumMembersAdapter;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.List;

/**
 * ForumMembersActivity display list of all members in this forum.
 * 
 */
public class ForumMembersActivity extends BaseActivity implements
		TitleActionBar.TitleActionBarListener {

	/**
	 * Used both as the request size and as the divisor in loadMore that turns the number of loaded
	 * rows into the next page index.
	 */
	private static final int DEFAULT_PAGE_SIZE = 25;

	private PullToRefreshListView mListView;
	private TextView mEmptyTextView;
	private ForumMembersAdapter mAdapter;
	/**
	 * Written by the task body in getMembers and read by its completion callback, so it holds only
	 * the most recently fetched page, not the whole list.
	 */
	private List<User> mMembers;
	private boolean mHasMore = true;
	/**
	 * Total reported by the server, lowered by one locally after each successful delete; shown as
	 * the second number in the title.
	 */
	private int mMemberCount = 0;
	private String mForumId;
	/**
	 * Set once in onCreate; it decides whether the context menu is registered, whether delete
	 * entries appear and whether the add button opens the add screen.
	 */
	private  boolean canEdit;
	private TextView mTitleBar;

	/**
	 * The code tells MAIN apart from the rest: MAIN replaces the adapter contents and shows a
	 * progress bar, while other values append rows silently.
	 */
	private static enum Loader {
		/**
		 * Load items from server without any parameters
		 */
		MAIN,

		/**
		 * Load items from server at the front section
		 */
		BEFORE,

		/**
		 * Load items from server at the back section
		 */
		BACK
	}

	/**
	 * SetContentView() of this activity and load members from server
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_members_activity);

		Intent i = getIntent();
		mForumId = i.getStringExtra("com.torlaren.minhang.yuan.String");
		// A missing or empty forum id finishes the activity at once, so no views, adapter or fetch
		// are set up.
		if (mForumId != null && mForumId.length() > 0) {
			Profile curProfile = ProfileDao.getCurrent();
			canEdit = (curProfile != null && curProfile
					.canManageForum(mForumId)); // admin;
			initTitle();
			mEmptyTextView = (TextView) findViewById(R.id.forum_member_empty);
			mListView = (PullToRefreshListView) findViewById(R.id.forum_member_list);
			// Pull-down refresh is off, which is why onRefresh is empty; only pull-up load-more
			// triggers fetches.
			mListView.setPullRefreshEnable(false);
			mListView.setPullLoadEnable(true);
			mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {

				}

				@Override
				public void onLoadMore() {
					loadMore();
				}
			});
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Header views shift list positions, so they are subtracted first. With one
					// header and 25 rows, position 26 gives pos 25, which equals the count and is
					// treated as the footer.
					int pos = position - mListView.getHeaderViewsCount();
					if (pos >= mAdapter.getCount()) {
						// Clicked on the footer to load more
						loadMore();
					} else {
						ForumMembersAdapter.ForumMemberItem item = mAdapter.getItem(pos);
						if (item != null) {
							Intent i = new Intent(ForumMembersActivity.this,
									UserProfileActivity.class);
							i.putExtra("com.torlaren.minhang.yuan.String", item.user.id);
							// The current title is passed along with the profile screen's intent.
							startActivityWithTitle(i, curTitle);
						}
					}
                }
			});
			// Only managers get a context menu on the list, so onCreateContextMenu is never
			// reached for other users.
			if (canEdit) {
				registerForContextMenu(mListView);
			}

			mAdapter = new ForumMembersAdapter(this);
			mListView.setAdapter(mAdapter);

			// The first load asks for page 0 as MAIN, so it replaces any contents and shows the
			// progress bar.
			getMembers(0, DEFAULT_PAGE_SIZE, Loader.MAIN);
		} else {
			finish();
		}
	}
	
	private void initTitle()
	{
		// The title reads as zero of zero until setLabels reformats it with the loaded counts.
		curTitle = getString(R.string.forum_members_title_format, 0, 0);
        mTitleBar = (TextView) findViewById(R.id.title_bar_name);
        mTitleBar.setText(curTitle);
        //左标题
        RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);
        TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
        mBackLabel.setText(preTitle);
        mBackContainer.setOnClickListener(new View.OnClickListener() {
        	//返回事件
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("发帖选择成员返回按钮");
				onBackPressed();
			}
		});
      //右标题
        RelativeLayout mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
        mRightContainer.setVisibility(View.VISIBLE);
        TextView mRightBtn = (TextView) findViewById(R.id.title_right_bar);
        mRightBtn.setText(getString(R.string.forum_members_add));
        mRightContainer.setOnClickListener(new View.OnClickListener() {
        	//添加成员事件
        	@Override
        	public void onClick(View v) {
        		HztApp.clickEReport("发帖选择成员");
        		// The add button is shown to everyone; non-managers only get a toast.
        		if(canEdit){
        			startAddMemberActivity();
        		}
        		else{
        			activityToast.show("展示没有权限调整！", Toast.LENGTH_SHORT);
        		}
        	}
        });
	}

	/**
	 * Converts the menu's list position to an adapter index clamped into 0 to count minus one, and
	 * returns -1 if the menu info is not adapter info. On an empty adapter the clamp itself yields
	 * -1. With one header, a long press on position 0 gives -1, which is raised to 0.
	 */
	private int getItemPositionFromMenuItem(MenuItem item) {
		int position = 0;
		try {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			position = menuInfo.position - mListView.getHeaderViewsCount();
			if (position < 0) {
				position = 0;
			} else if (position >= mAdapter.getCount()) {
				position = mAdapter.getCount() - 1;
			}
		} catch (ClassCastException ex) {
			return -1;
		}
		return position;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.forum_member_list) {

			if (canEdit) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				if (info != null) {
					int position = info.position - mListView.getHeaderViewsCount();
					if (position < 0) {
						position = 0;
					} else if (position >= mAdapter.getCount()) {
						position = mAdapter.getCount() - 1;
					}
					ForumMembersAdapter.ForumMemberItem item = mAdapter.getItem(position);

					// Creator and admins accounts could not be deleted.
					if (item == null || item.user == null
							|| !item.user.canManageForum(mForumId)) {
						// A null item still gets the delete entry; selecting it does nothing,
						// because onContextItemSelected requires a non-null user.
						menu.add(0, R.id.forum_members_menu_delete, 0,
								R.string.common_delete);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		final int position;
		// position is index into members list
		boolean processed = false;
		if (item.getItemId() == R.id.forum_members_menu_delete) {
			position = getItemPositionFromMenuItem(item);
			// A negative index means either unusable menu info or an empty adapter; in both cases
			// nothing is sent.
			if (position >= 0) {
				ForumMembersAdapter.ForumMemberItem memberItem = mAdapter
						.getItem(position);
				if (memberItem != null && memberItem.user != null) {
					removeUserFromForum(position, memberItem.user.id);
					processed = true;
				}
			}
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	private void removeUserFromForum(final int position, final String uid) {
		// A null or empty uid sends no request and shows no message.
		if (uid != null && uid.length() > 0) {
			ForumMembersProtocol protocol = ForumMembersProtocol
					.getDeleteMemberProtocol(mForumId, uid);
			TaskUtil.executeProtocol(protocol,
					new TaskUtil.ProtocolCompletion() {
						@Override
						public void onComplete(int code, HztException ex) {
							// Code 0 is success; 404, 403 and 400 each get their own toast, and
							// any other code goes to onException.
							if (code == 0) {
								activityToast.show(R.string.forum_members_deleted, Toast.LENGTH_LONG);
								// Removes the row at the index captured when the menu item was
								// chosen, then stores the lowered count through ForumDao and
								// refreshes the title.
								mAdapter.removeItemAt(position);
								mMemberCount--;
								ForumDao.updateForumMemberCount(mForumId, mMemberCount);
								setLabels();
							} else if(code == 404){
								activityToast.show(R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
							}else if(code == 403){
								activityToast.show(R.string.forum_error_permission_denied, Toast.LENGTH_SHORT);
							}else if(code == 400){
								activityToast.show(R.string.forum_error_parameter_error, Toast.LENGTH_SHORT);
							}
							else {
								onException(code, ex, -1);
							}
						}
					});
		}
	}


	
	private void startAddMemberActivity() {
		Intent i = new Intent(this, ForumAddMembersActivity.class);
		i.putExtra("com.torlaren.minhang.yuan.String", mForumId);
		i.putExtra("com.torlaren.minhang.yuan.flag", true);//区别ForumAddMembersActivity是创建还是添加
		i.putExtra("com.torlaren.minhang.yuan.Type", 1);//1表示从ForumMembersActivity中启动的
		startActivityForResultWithTitle(i,
				REQUEST_FORUM_ADD_MEMBER, curTitle);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_FORUM_ADD_MEMBER:

			// A cancelled result or one without data returns early, skipping the call to super.
			if (resultCode != Activity.RESULT_OK || data == null) {
				return;
			}
			// Reloads as MAIN from page 0, replacing the list, with a page size of 0 passed as is
			// to the protocol.
			getMembers(0, 0, Loader.MAIN);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		case RIGHT:
			// For non-managers the right button does nothing, with no toast here.
			if (canEdit) {
				startAddMemberActivity();
			}
			break;
		}
	}

	private void loadMore() {
		// Page index is the integer quotient of loaded rows by page size: 50 rows request page 2,
		// and 49 rows left after one delete request page 1 again.
		getMembers(mAdapter.getCount() / DEFAULT_PAGE_SIZE,
				DEFAULT_PAGE_SIZE, Loader.BACK);
	}

	/**
	 * setLabels set content by members
	 */
	private void setLabels() {
		// An empty adapter hides the list and shows the empty text instead.
		if (mAdapter.getCount() == 0) {
			mEmptyTextView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mEmptyTextView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}

		// The title shows rows loaded so far against the server's total.
		curTitle = getString(R.string.forum_members_title_format,
				mAdapter.getCount(), mMemberCount);
		mTitleBar.setText(curTitle);
	}

	private void getMembers(int page, int pageSize, final Loader type) {
		final int fpage = page;
		final int fpageSize = pageSize;
		// The task body only fetches and stores results in fields; all view updates happen in the
		// completion callback.
		TaskUtil.TaskThread tst = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				ForumMembersProtocol protocol = ForumMembersProtocol
						.getMembersProtocol(mForumId, fpage, fpageSize);
				protocol.execute();
				mMembers = protocol.getResultMembers();
				mHasMore = protocol.isResultHasMore();
				mMemberCount = protocol.getResultCount();
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				closeProgressBar();
				if (code == 0) {
					mListView.setPullLoadEnable(mHasMore);
					// The second argument is true only for MAIN, so a main load replaces rows
					// while later pages are added to them.
					mAdapter.addMemberList(mMembers, type == Loader.MAIN);
					mAdapter.notifyDataSetChanged();
					setLabels();
				} else {
					onException(code, exception, -1);
				}
				// Both stop calls run on success and failure alike, so the list's loading state
				// always ends.
				mListView.stopLoadMore();
		        mListView.stopRefresh();
			}
		});
		if (type == Loader.MAIN) {
			// Only MAIN loads show a progress bar, and it is given the task thread; the completion
			// callback closes it.
			startProgressBar(R.string.common_processing, tst);
		}
	}
}
