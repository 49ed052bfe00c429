/*
 * Shows notification entries from local storage in a pull-to-refresh list, filtered by a category
 * picked from a popup menu. A refresh runs in two stages. doRefresh starts an ActivityProtocol
 * request; on success refreshOnCompletion runs reloadTask, which reads ActivityDao into tempItems,
 * and then reloadOnCompletion, which hands those rows to the adapter, sets the footer and calls
 * finishLoading. The refreshing flag, guarded by REFRESH_LOCK, blocks a new refresh until
 * finishLoading clears it. mRefreshingType, set in doRefresh, tells the later stages whether to
 * replace the list or append to it.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ActivityDao;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ActivityEntity;
import com.torlaren.minhang.yuan.entity.Apply;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ActivityProtocol;
import com.torlaren.minhang.yuan.protocol.ConnectionAddOrRemoveProtocol;
import com.torlaren.minhang.yuan.protocol.ConnectionProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.ActivityAdapter;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.NotificationUtil;
import com.torlaren.minhang.yuan.util.UmengUpdateUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ActivityActivity extends BaseActivity {
	private static final String TAG = ActivityActivity.class.getSimpleName();

	private PullToRefreshListView mListView;
	private ActivityAdapter mAdapter;
	private TextView mEmptyText;

	private TextView rightTextView;
	private View rightView;
	
	private View mUpadteView;
	private TextView mUpdatefailed;

	/**
	 * Refresh modes: forward when a since time is given, backward (load more) when an until time
	 * is given, normal for a full reload; the mode goes back to not-refreshing once a reload has
	 * been applied.
	 */
	private static final int TYPE_NOT_REFRESHING = 0;
	private static final int TYPE_FORWARD = 1;
	private static final int TYPE_BACKWARD = 2;
	private static final int TYPE_NORMAL = 3;

	/**
	 * Static, so every instance of this screen shares this lock; it guards only the check-and-set
	 * of the refreshing flag.
	 */
	private static Object REFRESH_LOCK = new Object();
	private boolean refreshing = false;
	private Integer mRefreshingType = TYPE_NOT_REFRESHING;
	/**
	 * Set by reloadTask and read by reloadOnCompletion to switch load-more off after a short
	 * batch.
	 */
	private Boolean isHideFooterView = false;

	/**
	 * Carries rows from reloadTask to reloadOnCompletion, which clears it when done.
	 */
	private List<ActivityEntity> tempItems = new ArrayList<ActivityEntity>();

	private TaskUtil.TaskThread mRunnerThread;
	/**
	 * 0, 1 and 2 map to category null, "comment" and "event" in updateListView; the raw value is
	 * also sent with each refresh request.
	 */
	private int filterType;
	private String category;
	private PopupWindow mPopupWindow;
	private TextView titleTV;
	private View titleImg;
	public static final int ACCEPT_APPLY = 1;
	public static final int REJECT_APPLY = 2;
	public List<Apply> applyList = new ArrayList<Apply>();
	/**
	 * Rows asked for per request; a local batch counts as short when it has fewer than pageCount -
	 * 1, that is 24, rows.
	 */
	private int pageCount = 25;

	private AbstractTask reloadTask = new AbstractTask() {
		@Override
		public void execute() throws Exception {
			tempItems.clear();
			switch (mRefreshingType) {
			case TYPE_FORWARD:
			case TYPE_NORMAL:
				// Forward and normal modes replace the whole list with every cached row of the
				// current category.
				tempItems = ActivityDao.getAll(category);
				// 删除过期活动后，本地缓存可能不够一页，而服务器有足够多数据
				int loadSizeForward = tempItems.size();
				// Only normal mode can hide the footer here: 20 cached rows is below 24 and hides
				// it, while 24 rows keeps it.
				if (mRefreshingType == TYPE_NORMAL && loadSizeForward < pageCount - 1) {
					// 隐藏footer
					isHideFooterView = true;
				} else {
					isHideFooterView = false;
				}
				break;
			case TYPE_BACKWARD:
				// Pages back from the oldest row shown; -1 means there is nothing to page from, so
				// an empty list is appended.
				long until = mAdapter.getLastDisplayedCreateAt();
				if (until != -1) {
					tempItems = ActivityDao.getActivities(until, category);
					int loadSizeBackward = tempItems.size();
					// 如果加载更多时不足一页，说明后面没有数据，隐藏footer
					if (loadSizeBackward < pageCount - 1) {
						// 隐藏footer
						isHideFooterView = true;
					} else {
						isHideFooterView = false;
					}
				} else {
					tempItems = new ArrayList<ActivityEntity>();
				}
				break;
			}
		}
	};

	private TaskUtil.ProtocolCompletion reloadOnCompletion = new TaskUtil.ProtocolCompletion() {
		@Override
		public void onComplete(int code, HztException exception) {
			// Clears notification id 0, the same one onCreate clears when the screen opens.
			NotificationUtil.clearNotification(0);
			switch (mRefreshingType) {
			case TYPE_FORWARD:
			case TYPE_NORMAL:
				mAdapter.setItems(tempItems);
				break;
			case TYPE_BACKWARD:
				mAdapter.appendItems(tempItems);
				break;
			}
			mAdapter.notifyDataSetChanged();
			if (isHideFooterView) {
				mListView.setPullLoadEnable(false);
			} else {
				mListView.setPullLoadEnable(true);
			}

			// finishLoading releases the refreshing flag, so no new doRefresh can start before
			// this point.
			finishLoading();
			mRefreshingType = TYPE_NOT_REFRESHING;
			tempItems.clear();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity);
		// The views are set up only when the base class reports that view setup did not fail.
		if (!mInitViewFail) {
			titleTV = (TextView) findViewById(R.id.title_bar_name);
			titleTV.setText("消息通知");
			titleImg = findViewById(R.id.re_common_cancel);
			ImageView backArrow = (ImageView) findViewById(R.id.btn_back_img);
			TextView backLabel = (TextView) findViewById(R.id.back_label_text);
			backLabel.setText("主页");
            mUpdatefailed = (TextView)findViewById(R.id.uploadfailed);
			
             mUpadteView = findViewById(R.id.updatefailed_ll);              
             // The failed-upload bar opens PublishProgressActivity for a result under
             // REQUEST_PROGRESS_VIEW.
             mUpadteView.setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View v) {
                	  HztApp.clickEReport("消息通知页面上次失败管理");
                      Intent it = new Intent(mActivity, PublishProgressActivity.class);
                      mActivity.startActivityForResultWithTitle(it, REQUEST_PROGRESS_VIEW, mActivity.curTitle, -1);
                      mActivity.overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
                   }
                   });

			rightView = findViewById(R.id.re_right_container);
			// The filter container starts hidden, although its text view still gets a click
			// listener below.
			rightView.setVisibility(View.GONE);
			rightTextView = (TextView) findViewById(R.id.title_right_bar);
			rightTextView.setText(getString(R.string.activity_filter));

			rightTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopupWindow();
				}
			});

			titleImg.setVisibility(View.VISIBLE);
			backArrow.setVisibility(View.VISIBLE);
			titleImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			curTitle = getString(R.string.activity_title);
			// Opening the screen clears the unread-notifications marker, the same key a successful
			// refresh removes.
			DictionaryDao.remove("com.torlaren.dictionary.key.hometimeline",
					"com.torlaren.dictionary.values.unread_activities");
			NotificationUtil.clearNotification(0);

			// 初始化，默认全部
			filterType = 0;
			category = null;

			mEmptyText = (TextView) findViewById(R.id.activity_list_empty_text);
			mAdapter = new ActivityAdapter(this);

			mListView = (PullToRefreshListView) findViewById(R.id.activity_list);
			// Load-more stays on until a reload finds a short batch.
			mListView.setPullLoadEnable(true);
			mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Pull-down passes -1 for both since and until, which doRefresh treats as a
					// normal refresh.
					doRefresh(-1, -1, pageCount);
				}

				@Override
				public void onLoadMore() {
					loadMore();
				}
			});

			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Positions count header views, so the position just past the last item is the
					// footer, which loads more: with 1 header and 10 items, position 11 triggers
					// loadMore.
					int headerViewCount = mListView.getHeaderViewsCount();
					if (position == mAdapter.getCount() + headerViewCount) {
						loadMore();
					} else {
						ActivityEntity activity = mAdapter.getItem(position - headerViewCount);
						if (activity != null) {
							// Types 0, 4 and 5 open the sender's timeline; if no sender is
							// attached, it is loaded from UserDao and stored on the entry for
							// later taps.
							if (activity.type == 0
								|| activity.type == 4
								|| activity.type == 5) {
								// 打开用户在社区里的首页
								User user = activity.sender;
								if (user == null) {
									user = UserDao.getUserByID(activity.senderId);
									activity.sender = user;
								}
								Intent intent = new Intent(ActivityActivity.this, UserTimelineActivity.class);
								intent.putExtra("com.torlaren.minhang.yuan.String", user.id);
								startActivityWithTitle(intent, curTitle);
	                    } else if (activity.type == 1
	                            || activity.type == 3
	                            || activity.type == 2
	                            || activity.type == 16 
	                            || activity.type == 20 ) {
	                        // Note-related types open the note by targetId, but only when the
	                        // entry carries a target.
	                        if(activity.target != null){
	                            Intent intent = new Intent(ActivityActivity.this, NoteDetailsActivity.class);
	                            intent.putExtra("com.torlaren.minhang.yuan.noteid", activity.targetId);
	                            intent.putExtra("com.torlaren.minhang.yuan.flag", true);
	                            startActivityWithTitle(intent, curTitle, curTitlePicId);
	                        }
	                    } else if (activity.type == 7 || activity.type == 8) {
	                        // 这两类消息点击后不跳转
	                    } else if (activity.type == 9) {
	                        //学生新勋章
	                        Intent it = new Intent(ActivityActivity.this, MedalGridActivity.class);
	                        it.putExtra("com.torlaren.minhang.yuan.Type", 4);
	                        it.putExtra("com.torlaren.minhang.medal_grid.student_id", activity.targetId);
	                        startActivityWithTitle(it, curTitle, curTitlePicId);
	                    } else if (activity.type == 23) {
	                        Intent intent = new Intent(ActivityActivity.this, ForumTopicCommentsActivity.class);
	                        intent.putExtra("com.torlaren.minhang.yuan.String", activity.topicId);
	                        startActivityWithTitle(intent, curTitle, curTitlePicId);
	                    } else if (activity.type != 12 
	                              && activity.type != 18 ){
	                        // 未知类型，提示更新客户端
	                        UmengUpdateUtil.update(ActivityActivity.this, false);
	                    }
	                }
	            }
	         }
	      });
			// Cached rows are shown at once, before the refresh that onResume starts.
			tempItems = ActivityDao.getAll(category);
			mAdapter.setItems(tempItems);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void updateListView(int type) {
		// Acts only when the filter changes. A type outside 0 to 2 is stored in filterType, but
		// the previous category is kept.
		if (filterType != type) {
			filterType = type;
			if (filterType == 0) {
				category = null;
			} else if (filterType == 1) {
				category = "comment";
			} else if (filterType == 2) {
				category = "event";
			}
			tempItems = ActivityDao.getAll(category);
			mAdapter.setItems(tempItems);
			mAdapter.notifyDataSetChanged();
			// 点击按钮后定位到第一条
			mListView.setSelection(0);
			if (mAdapter.getCount() <= 0) {
				mEmptyText.setVisibility(View.VISIBLE);
				// The empty text depends on whether a category filter is active.
				if (filterType == 0) {
					mEmptyText.setText(getResources().getString(R.string.activity_list_empty));
				} else {
					mEmptyText.setText(getResources().getString(R.string.activity_list_category_empty));
				}
			} else {
				mEmptyText.setVisibility(View.GONE);
			}
			// If a refresh is already running, doRefresh returns false and no request for the new
			// filter is sent.
			doRefresh(-1, -1, pageCount);
		}
	}

	/**
	 * Built on first use; the three buttons apply filter 1, 2 or 0 and then dismiss the popup.
	 */
	public void initPopupWindow() {
		View popupView = LayoutInflater.from(this).inflate(R.layout.activity_filter_layout, null);
		mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setFocusable(true); // 聚焦，使用 键盘 back 键可以退出
		mPopupWindow.setOutsideTouchable(true); // 设置允许触摸弹出框外的 ，即点击弹出框外的地方，能让弹出框自动退出，
												// 不设置这个属性，用户点击弹框外的地方它不会退出
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

		Button comment = (Button) popupView.findViewById(R.id.activity_comment);
		comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateListView(1);
				mPopupWindow.dismiss();
			}
		});
		Button meetingSurvey = (Button) popupView.findViewById(R.id.activity_meeting_survey);
		meetingSurvey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateListView(2);
				mPopupWindow.dismiss();

			}
		});
		Button all = (Button) popupView.findViewById(R.id.activity_all);
		all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateListView(0);
				mPopupWindow.dismiss();
			}
		});
	}

	public void showPopupWindow() {
		if (mPopupWindow == null) {
			initPopupWindow();
		}
		int left = ViewUtils.getDisplayWidth(this);
		int width = this.getResources().getDimensionPixelSize(R.dimen.activity_filter_width);
		int marginTop = this.getResources().getDimensionPixelSize(R.dimen.activity_filter_top_margin);
		int marginRight = this.getResources().getDimensionPixelSize(R.dimen.activity_filter_right_margin);
		// Horizontal offset from the title view's left edge: with a 1080-pixel display, a
		// 300-pixel popup and a 20-pixel margin, x is 760.
		int x = left - width - marginRight;
		mPopupWindow.showAsDropDown(titleTV, x, marginTop);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The loading layer appears only when this call actually started a refresh and its thread
		// is set.
		if (doRefresh(-1, -1, pageCount) && mRunnerThread != null) {
			showLoadingLayer();
		}
		// requests that came in are stored as pending rows, which give their rows the accept button
		registerThread(TaskUtil.executeProtocol(new ConnectionProtocol(AccountDao.getCurrentUserId(), ConnectionProtocol.ConnectionType.PENDING_CONNECTIONS), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				mAdapter.notifyDataSetChanged();
			}
		}));
		LogUtils.d(TAG, mAdapter.getCount()+"");
		mAdapter.notifyDataSetChanged();
		// The failed-upload bar is visible only while NoteDao reports a saved draft.
		if (NoteDao.draftExists()) {
			mUpadteView.setVisibility(View.VISIBLE);
		} else {
			mUpadteView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key acts as back unless the base class's quitDirectly is set.
		if (keyCode == KeyEvent.KEYCODE_MENU && !quitDirectly) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Returns false without sending anything if a refresh is running. Otherwise it claims the flag
	 * under the lock so that two callers cannot both start one.
	 */
	private boolean doRefresh(long since, long until, int count) {
		boolean start_refresh = true;
		synchronized (REFRESH_LOCK) {
			if (refreshing)
				return false;
			refreshing = true;
		}
		// since takes precedence over until when both are given.
		if (since != -1) {
			mRefreshingType = TYPE_FORWARD;
		} else if (until != -1) {
			mRefreshingType = TYPE_BACKWARD;
		} else {
			mRefreshingType = TYPE_NORMAL;
		}

		Boolean clearCache = false;

		// The server-side cache is cleared only for an unfiltered refresh that is not a load-more.
		if (filterType == 0 && mRefreshingType != TYPE_BACKWARD) {
			clearCache = true;
		}

		ActivityProtocol protocol = new ActivityProtocol(since, until, count, filterType, category, clearCache);
		// mRunnerThread stays set until refreshOnCompletion clears it, which is what onResume
		// checks.
		mRunnerThread = TaskUtil.executeProtocol(protocol, refreshOnCompletion);
		registerThread(mRunnerThread);
		return start_refresh;
	}

	private void loadMore() {
		long until;
		// until is the create time in milliseconds of the last adapter row; an empty adapter gives
		// -1, which doRefresh treats as a normal refresh rather than a load-more.
		if (mAdapter.getCount() > 0) {
			until = mAdapter.getItem(mAdapter.getCount() - 1).createAt.getTimeInMillis();
		} else {
			until = -1;
		}
		doRefresh(-1, until, pageCount);
	}

	private void finishLoading() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// The empty text follows the adapter count after each load.
		if (mAdapter.getCount() <= 0) {
			mEmptyText.setVisibility(View.VISIBLE);
		} else {
			mEmptyText.setVisibility(View.GONE);
		}
		synchronized (REFRESH_LOCK) {
			refreshing = false;
		}
		closeLoadingLayer();
	}

	private TaskUtil.ProtocolCompletion refreshOnCompletion = new TaskUtil.ProtocolCompletion() {
		@Override
		public void onComplete(int code, HztException exception) {
			// Code 0 is success: the unread marker is cleared and the local reload starts. Any
			// other code is reported, and finishLoading releases the flag because no reload will
			// follow.
			if (code == 0) {
				DictionaryDao.remove("com.torlaren.dictionary.key.hometimeline",
						"com.torlaren.dictionary.values.unread_activities");
				registerThread(TaskUtil.executeProtocol(reloadTask, reloadOnCompletion));
			} else {
				onException(code, exception, -1);
				finishLoading();
				closeLoadingLayer();
			}
			mRunnerThread = null;
		}
	};

	public void acceptFriend(String userId) {
		// Sends the connection protocol for this user with operation code 103; on success the list
		// is only redrawn, not reloaded.
		ConnectionAddOrRemoveProtocol protocol = new ConnectionAddOrRemoveProtocol(userId, 103);
		registerThread(TaskUtil.executeProtocol(protocol, addFriendOnCompletion));
	}

	private TaskUtil.ProtocolCompletion addFriendOnCompletion = new TaskUtil.ProtocolCompletion() {
		@Override
		public void onComplete(int code, HztException exception) {
			if (code == 0) {
				mAdapter.notifyDataSetChanged();
			} else {
				onException(code, exception, -1);
			}
			closeLoadingLayer();
		}
	};

	@Override
	protected boolean onNotificationReceived(PushNotification push) {
		// A push of type 0 starts a normal refresh and returns true; other types return false.
		if (push.type == 0) {
			doRefresh(-1, -1, pageCount);
			return true;
		}
		return false;
	}
}
