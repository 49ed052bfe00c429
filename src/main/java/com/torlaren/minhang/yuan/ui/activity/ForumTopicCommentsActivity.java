/*
 * Shows one forum topic with its comments and lets the user post comments, reply to a comment's
 * author, delete comments, or delete the topic. onCreate reads the topic id from the intent and
 * loads the topic from TopicDao. It closes the screen if the topic is not cached. The topic is
 * added as a list header above the comment rows. Refreshing is a chain: topicUpdate fetches topic
 * data, then calls loadCommentList, whose completion calls updateTopicInfo to rebuild the adapter
 * from TopicCommentDao. Posting, deleting and load-more each run a protocol through
 * TaskUtil.executeProtocol and, in the completion callback, rebuild or extend the list from the
 * local DAOs. The send flag mSending, guarded by the static LOCK, blocks a second send while one
 * is running, and replyUserId holds the reply target between a row tap and the next send.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.dao.TopicCommentDao;
import com.torlaren.minhang.yuan.dao.TopicDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.entity.TopicComment;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.TopicCommentsProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.task.util.TaskUtil.ProtocolCompletion;
import com.torlaren.minhang.yuan.task.util.TaskUtil.TaskThread;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.ForumTopicCommentsAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.ui.widget.TopicItemView;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ForumTopicCommentsActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
	/**
	 * Upper bound on comments read from TopicCommentDao for one load-more page.
	 */
	private static final int MAX_PAGE_SIZE = 50;
	/**
	 * Static, so one lock is shared by every instance; it guards only the check-and-set of
	 * mSending in doSendComment and its reset in commentTopic's completion.
	 */
	private static Object LOCK = new Object();
	private boolean mSending = false;// 是否是正在发送过程中
	private ListView mListView;
	private ForumTopicCommentsAdapter mAdapter;
	private Handler handler = new Handler();
	/**
	 * Profile and account are read once, when the activity object is created; all later permission
	 * checks use these values.
	 */
	private Profile pf = ProfileDao.getCurrent();
	private Account account = AccountDao.getCurrent();
	private List<TopicComment> comments;
	private String topicId;
	private Topic topic = null;
	private View mCommentInputContainer;
	private TextView btn_commentSend;
	private LinearLayout closeLayout;
	private TopicItemView mTopicItemView;
	private EditText editText;
	private String replyUserId;
	private RelativeLayout replyLayout;
	private TextView replyTextView;
	/**
	 * Set true once a reply target is chosen; while true, the focus listener on the input no
	 * longer shows the soft keyboard on focus gain.
	 */
	private boolean needNotScrolToBottom;
	private View keyboardOverlay;
	// 是否正在加载更多评论
	private boolean isLoadingMore = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_topic_comments_activity);
		// All setup is skipped when mInitViewFail is set.
		if (!mInitViewFail) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				topicId = extras.getString("com.torlaren.minhang.yuan.String");
				// The topic must already be in the local TopicDao cache; if it is not, or the
				// extras are missing, the screen closes instead of fetching it.
				topic = loadTopic();
			    if(topic == null){
					finish();
			    }else{
			    	initTitle();
			    	keyboardOverlay = findViewById(R.id.keyboard_overlay);
			    	// Touching the overlay hides the keyboard; returning false leaves the touch
			    	// unconsumed.
			    	keyboardOverlay.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm.isActive()){
								imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
							}
							return false;
						}
					});
					mListView = (ListView) findViewById(R.id.forum_comments_details_list);
					
					// Because the topic is a header view, ListView positions are one ahead of
					// adapter positions, which is why the context-menu code subtracts
					// getHeaderViewsCount.
					mTopicItemView = new TopicItemView(ForumTopicCommentsActivity.this);
					mTopicItemView.setTopic(topic, this);
					mTopicItemView.updateCommentCount(topic);
					mListView.addHeaderView(mTopicItemView);
					
					mAdapter = new ForumTopicCommentsAdapter(ForumTopicCommentsActivity.this);
					mListView.setAdapter(mAdapter);
					mListView.setLongClickable(true);
					// Long-pressing a row builds its menu in onCreateContextMenu and
					// setupCommentContextMenu.
					registerForContextMenu(mListView);
					
					// Starts the refresh chain topicUpdate → loadCommentList → updateTopicInfo.
					// onResume runs right after onCreate and calls topicUpdate again, so the chain
					// runs twice on first display.
					topicUpdate(false);
					
					initEditCtrl();
					initCommonUI();
			    }
			}
			else{
				finish();
			}
		}
	}
	
	private void initTitle() {
		curTitle=topic.title;
		TextView mTitleBar = (TextView) findViewById(R.id.title_bar_name);
		mTitleBar.setText(curTitle);

		RelativeLayout mBackContainer = (RelativeLayout) (findViewById(R.id.re_common_cancel));
		mBackContainer.setVisibility(View.VISIBLE);

		ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
		mBackArrow.setVisibility(View.VISIBLE);

		TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
		mBackLabel.setText(getString(R.string.common_back));

		mBackContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		RelativeLayout mRightContainer = (RelativeLayout) (findViewById(R.id.re_right_container));
		mRightContainer.setVisibility(View.VISIBLE);
		TextView mRightBtn = (TextView) findViewById(R.id.title_right_bar);
		// 如果是管理员或者创建者可以删除话题
		if (pf.canManageForum(topic.forumId)) {
			mRightBtn.setVisibility(View.VISIBLE);
			mRightBtn.setText(getString(R.string.common_delete));
			mRightContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pf.canDeleteTopic(topic)) {
						showConfirmDialog();
					}
				}
			});
		} else {
			mRightBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		topicUpdate(false);
	}

	public void loadCommentList() {
		TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				// The completion does not read a returned list. It reloads the topic and rebuilds
				// the rows from TopicCommentDao, so the protocol's result reaches the screen
				// through the local store.
				TopicCommentsProtocol.getTopicCommentsListProtocol(topicId, -1, 3).execute();
			}
		}, new ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				if (code == 0) {
					topic = loadTopic();
					updateTopicInfo(topic);
					mAdapter.notifyDataSetChanged();
				} else {
					onException(code, exception, -1);
				}
				// The loading layer is closed for every result code, success or failure.
				closeLoadingLayer();
			}
		});
		registerThread(thread);
		showLoadingLayer();
	}

	private Topic loadTopic() {
		// Returns null when the topic is not cached. onCreate then finishes, and updateTopicInfo
		// leaves the list unchanged.
		Topic topic = TopicDao.getObject(this.topicId);
		return topic;
	}

	/**
	 * Replaces the list with the cached comments, oldest first as the DAO reads them (the order
	 * loadMoreComment's until and the placeholder at index 0, above them, rely on).
	 */
	private void updateTopicInfo(Topic topic) {
		if (topic != null) {
			// The old list is emptied before the field is pointed at a fresh DAO result.
			if (comments != null) {
				comments.clear();
			}
			comments = TopicCommentDao.getCommentsByTopicId(topicId);
			insertShowMoreView();
			mAdapter.loadComments(comments);
			mAdapter.notifyDataSetChanged();
		}
	}
	private void insertShowMoreView() {
		// Adds a blank "show more" row when fewer comments are cached than topic.commentCount.
		// Example: commentCount 80 with 50 cached gives a 51-entry list with the blank at index 0.
		// An empty cache gets no blank row even when commentCount is above zero. The null userId
		// keeps the context menu off this row.
		if (comments.size()>0&&topic.commentCount > comments.size()) {
			TopicComment cmmt=new TopicComment();
			cmmt.userId=null;
			comments.add(0,cmmt);
		}
		
	}
	private void topicUpdate(final boolean fromPush) {
		TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				Set<String> topicIds = new HashSet<String>();
				topicIds.add(topicId);
				// On success the header's comment count is refreshed and loadCommentList runs.
				// NOTE_NOT_EXIST removes the topic from the local forum store and closes the
				// screen.
				TopicCommentsProtocol.getBatchTopicCommentsProtocol(topicIds, true, false).execute();
			}
		}, new ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				if (code == 0) {
					topic = loadTopic();
					mTopicItemView.updateCommentCount(topic);
					loadCommentList();
				} else if (code == HztException.NOTE_NOT_EXIST) {
					activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_SHORT);
					removeTopicFromStores();
					finish();
				} else {
					onException(code, exception, -1);
				}
			}
		});
		registerThread(thread);
	}

	private void initEditCtrl() {
		editText = (EditText) findViewById(R.id.comment_dialog_text_input);
		// Touch and click on the input both ask for the keyboard. Returning false lets the
		// EditText still handle the touch itself, for example placing the cursor.
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showsoftinput();
				return false;
			}
		});

		// EmotionTextWatcher wraps InputTextChangeWatcher, which enables or greys out the send
		// button as the text changes.
		editText.addTextChangedListener(new EmotionTextWatcher(editText, new InputTextChangeWatcher()));
		editText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showsoftinput();
			}
		});

		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (!needNotScrolToBottom) {
					if (v.isFocused()) {
						showsoftinput();
					}
				}
			}
		});
		
		View inputTempView = (View)findViewById(R.id.comment_dialog_text_input_temp);
		// The placeholder input is hidden and made unfocusable so focus goes to the real EditText.
		inputTempView.setFocusable(false);
		inputTempView.setFocusableInTouchMode(false);
		inputTempView.setVisibility(View.GONE);
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		
		// 发送
		btn_commentSend = (TextView) findViewById(R.id.comment_dialog_send_button);
		// Sending starts disabled; InputTextChangeWatcher.onTextChanged enables it once the field
		// has any characters.
		btn_commentSend.setEnabled(false);
		btn_commentSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSendComment();
			}
		});

		replyLayout = (RelativeLayout) findViewById(R.id.comment_reply);
		replyTextView = (TextView) findViewById(R.id.comment_reply_user_name);

		closeLayout = (LinearLayout) findViewById(R.id.comment_close);
		closeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the target makes the next send a plain comment rather than a reply.
				replyUserId = null;
				replyLayout.setVisibility(View.GONE);
			}
		});
		replyUserId = null;
		replyLayout.setVisibility(View.GONE);
	}

	private void initCommonUI() {
		mCommentInputContainer = findViewById(R.id.comment_input_container);
		mCommentInputContainer.setVisibility(View.VISIBLE);
		replyTextView.setVisibility(View.VISIBLE);
	}

	private void doSendComment() {
		String text = editText.getText().toString();
		// Whitespace-only input is rejected: "   " has trim length 0, so a toast shows and the
		// field is emptied without any request.
		if ((text == null) || text.length() <= 0 || text.trim().length() <= 0) {
			activityToast.show(R.string.forum_send_null_message, Toast.LENGTH_SHORT);
			editText.setText("");
		} else {
			// Check and set happen together under LOCK, so a second tap during a send returns
			// without issuing a request. mSending is reset only in commentTopic's completion, and
			// that reset runs for every result code.
			synchronized (LOCK) {
				if (mSending) {
					return;
				}
				mSending = true;
			}
			InputMethodManager imm = (InputMethodManager) editText.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			// Type 0 is the only value commentTopic acts on.
			commentTopic(0);
		}
	}

	private void commentTopic(final int type) {
		// The text and reply target are read on the main thread, so the request carries the
		// field contents at the time the send starts.
		final String text = editText.getText().toString();
		final String replyTo = replyUserId;
		TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				if (type == 0) {
					TopicCommentsProtocol.getCommentTopicProtocol(topicId, text, replyTo).execute();
					// Called inside execute after the post request returns, this starts a separate
					// refresh chain for the new comment count and list.
					topicUpdate(false);
				}
			}
		}, new ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				closeProgressLayer();
				synchronized (LOCK) {
					mSending = false;
				}
				if (code == 0) {
					// Clearing the text also fires the watcher. The explicit grey-out keeps the
					// button disabled even if that did not happen.
					editText.setText("");
					if (editText.getText().length() == 0) {
						btn_commentSend.setTextColor(getResources().getColor(R.color.gray));
						btn_commentSend.setEnabled(false);
					}
					replyUserId = null;
					replyLayout.setVisibility(View.GONE);
					topic = loadTopic();
					updateTopicInfo(topic);
					// After 500 ms the list scrolls to position 0, which is the topic header.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mListView.setSelection(0);
						}
					}, 500);
				} else if (code == 404) {
					activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_SHORT);
					finish();
				} else {
					// 刷新讨论列表
					updateTopicInfo(topic);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mListView.setSelection(0);
						}
					}, 500);
					if (code == 403) {
						Toast.makeText(ForumTopicCommentsActivity.this, R.string.note_detail_cannot_comment, Toast.LENGTH_LONG).show();
					} else {
						onException(code, exception, -1);
					}
				}
			}
		});
		registerThread(thread);
		showProgressLayer(getString(R.string.processing_send));
	}

	public void showsoftinput() {
		InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
		if (manager != null) {
			// Flag 1 is InputMethodManager.SHOW_IMPLICIT.
			manager.showSoftInput(editText, 1);
		}
	}

	/**
	 * 注册长按列表选项.
	 * 
	 * @see android.app.Activity#onCreateContextMenu(ContextMenu, View,
	 *      ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int id = v.getId();
		switch (id) {
		// Only the comment list gets menu items; other views get just the base menu.
		case R.id.forum_comments_details_list:
			setupCommentContextMenu(menu, (AdapterView.AdapterContextMenuInfo) menuInfo);
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean res;
		int id = item.getItemId();
		switch (id) {
		case R.id.note_detail_menu_comment_copy:
			res = true;
			// Copy is only added to the menu for comments whose type is 0, so this branch only
			// sees those.
			TopicComment comment = getCommentFromMenuItem(item);
			if (comment != null) {
				copyText(comment.text);
			}
			break;

		case R.id.note_detail_menu_comment_delete:
			res = true;
			TopicComment cmt = getCommentFromMenuItem(item);
			if (cmt != null) {
				// The server identifies a comment by its author id and creation time in
				// milliseconds; type 2 is the only value commentDelete acts on.
				commentDelete(2, cmt.userId, cmt.createAt.getTimeInMillis());
			}
			break;

		default:
			res = super.onContextItemSelected(item);
			break;
		}
		return res;
	}

	private TopicComment getCommentFromMenuItem(MenuItem item) {
		TopicComment comment = null;
		try {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Converts the ListView position to an adapter index and clamps it into [0, count−1].
			// Example: with one header, a long press at position 3 reads adapter item 2. A
			// ClassCastException yields null, so the menu action does nothing.
			int pos = menuInfo.position - mListView.getHeaderViewsCount();
			if (pos < 0) {
				pos = 0;
			} else if (pos >= mAdapter.getCount()) {
				pos = mAdapter.getCount() - 1;
			}
			comment = (TopicComment) mAdapter.getItem(pos);
		} catch (ClassCastException e) {
		}
		return comment;
	}

	private boolean setupCommentContextMenu(Menu menu, AdapterView.AdapterContextMenuInfo menuInfo) {
		boolean res = false;
		if (menuInfo != null) {
			int pos = menuInfo.position - mListView.getHeaderViewsCount();
			// A press on the header gives a negative index and gets no items. The blank show-more
			// row has a null userId and also gets none.
			if (pos >= 0) {
				if (pos >= mAdapter.getCount()) {
					pos = mAdapter.getCount() - 1;
				}
				TopicComment comment = (TopicComment) mAdapter.getItem(pos);
				if (comment != null && comment.userId != null && comment.userId.length() > 0) {
					/** 创建复制命令. */
					if (comment.type == 0) {
						menu.add(0, R.id.note_detail_menu_comment_copy, 0, R.string.note_detail_comment_copy_text);
					}
					boolean isAddingDeleteItem = false;
					if (canDeleteComment(comment) && pos >= 0) {
						isAddingDeleteItem = true;
					} 
					if (isAddingDeleteItem) {
						menu.add(0, R.id.note_detail_menu_comment_delete, 0,
								R.string.note_detail_comment_delete);
					}
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * 拷贝文本到系统剪贴板
	 * 
	 * @param text 文本
	 */
	private void copyText(String text) {
		try {
			// Uses the application context from HztApp; any exception from the clipboard service
			// shows a failure toast instead of propagating.
			ClipboardManager cm = (ClipboardManager) HztApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm != null) {
				cm.setText(text);
			}
		} catch (Exception e) {
			activityToast.show(R.string.copy_to_clipboard_fail, Toast.LENGTH_SHORT);
		}

	}
	public boolean canDeleteComment(TopicComment cmt) {
		// Deletion needs a signed-in account and a comment with an author. The viewer must then be
		// a master, an admin, the comment's author, or the topic's author.
		return (account != null && cmt.userId != null && (pf.isMaster() || pf
				.isAdmin() || cmt.userId.equals(account.userid) || topic.userId
				.equals(account.userid)));
	}	
	private void commentDelete(final int type, final String commentUserId, final long commentCreateAt) {
		// The worker thread reads the key from the parameters. topicUpdate runs after the delete
		// whatever the type is.
		TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				if (type == 2) {
					TopicCommentsProtocol.getDeleteCommentsProtocol(topicId, commentUserId,
							commentCreateAt).execute();
				}
				// The refresh is started from the worker after the delete request returns.
				topicUpdate(false);
			}
		}, new ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				if (code == 0) {
					topic = loadTopic();
					updateTopicInfo(topic);
				} else if (code == 404) {
					topic = loadTopic();
					updateTopicInfo(topic);
				} else if (code == 403) {
				    activityToast.show(R.string.forum_error_can_not_delete_topic_comment, Toast.LENGTH_SHORT);
				} else {
					onException(code, exception, -1);
				}
			}
		});
		registerThread(thread);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		// Enter is consumed and inserts a line break into the input instead of reaching the
		// default key handling.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			insertEndOfLine(editText);
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	// 自定义输入内容监听事件，根据输入内容切换发送按钮状态并记录行数（最多3行）
	private class InputTextChangeWatcher implements TextWatcher {
		/**
		 * Tracks the input's line count up to three lines; counts above three are not recorded.
		 * Example: going from 3 to 4 lines keeps prevLineCount at 3, and dropping back to 2
		 * records 2.
		 */
		private static final int MAX_LINE_COUNT = 3;
		private int prevLineCount;

		public InputTextChangeWatcher() {
			prevLineCount = 1;
		}

		@Override
		public void afterTextChanged(final Editable s) {
			int edtlineCount = editText.getLineCount();
			if (edtlineCount != prevLineCount) {
				if (edtlineCount <= MAX_LINE_COUNT) {
					prevLineCount = edtlineCount;
				}
			}
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// length() counts whitespace, so spaces alone enable the button; doSendComment then
			// rejects such text.
			if (editText != null && editText.length() > 0) {
				btn_commentSend.setTextColor(getResources().getColor(R.color.white));
				btn_commentSend.setEnabled(true);
			} else {
				btn_commentSend.setTextColor(getResources().getColor(R.color.gray));
				btn_commentSend.setEnabled(false);
			}
		}
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		// Title-bar buttons mirror the back and delete handlers set up in initTitle, including the
		// canDeleteTopic check.
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		case RIGHT:
			//删除话题
			if(pf.canDeleteTopic(topic)){
				showConfirmDialog();
			}
			break;
		default:
			break;
		}
		
	}
	/** 弹出删除话题的确认对话框 */
	private void showConfirmDialog() {
		UiUtils.showDialog(ForumTopicCommentsActivity.this, "提示", getString(R.string.forum_topic_delete_confirm), R.string.app_ok,
				R.string.app_cancel, new AppDialog.OnClickListener() {
					@Override
					public void onDialogClick(int nButtonId) {
						// Only button id -1 starts deletion; any other button just closes the
						// dialog.
						if (nButtonId == -1) {
							doDeleteTopic(0);
							 overridePendingTransition(R.anim.pull_slide_right_in,R.anim.pull_slide_right_out); 
						}
					}
				});
	} 
	/** 执行删除话题操作 */
	private void doDeleteTopic(final int type) {
		// 开启删除话题线程
		TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				// Type 0 is the only value that sends the delete request.
				if (type == 0) {
					TopicCommentsProtocol.getDeleteTopicProtocol(topicId).execute();
				}
			}
		}, new ProtocolCompletion() {
			@Override
			public void onComplete(int statusCode, HztException lastException) {
				// On success the topic is removed from the local forum store before the screen
				// closes. The progress bar is closed for every status.
				if (statusCode == 0) {
					// 删除话题
					removeTopicFromStores();
					finish();
				} else if (statusCode == 403) {
					Toast.makeText(ForumTopicCommentsActivity.this, R.string.forum_error_can_not_delete_topic, Toast.LENGTH_LONG)
							.show();
				} else {
					onException(statusCode, lastException, -1);
				}
				closeProgressBar();
			}
		});
		registerThread(thread);
		startProgressBar(R.string.common_net_delete, thread);
	}
	
	/** 从本地话题列表中删除当前的话题 */
	private void removeTopicFromStores() {
		// 从本地删除Topic
		String combinId = MiscUtils.getCombinId(topic.createAt.getTimeInMillis(), topic.topicId);
		if (combinId != null) {
			StoreMgr storeMgr = StoreMgr.openForumTopicStore(topic.forumId);
			if (storeMgr != null) {
				storeMgr.removeByCombinId(combinId);
			}
		}
	}
	
	public void onCommentItemClicked(int position) {
		TopicComment comment = (TopicComment) mAdapter.getItem(position);
		// Rows that cannot be replied to clear the adapter's selection to -1 instead of setting a
		// target.
		if (comment != null && comment.canReply()) {
		    	replyUserId = comment.userId;
		    	User reply = UserDao.getUserByID(comment.userId);
		    	if (reply != null) {
		    		EmotionManager.dealContent(replyTextView, this.getString(R.string.comment_reply_user_name_format,
		    				reply.getMemoName()));
		    		replyLayout.setVisibility(View.VISIBLE);
		    		// Set before requestFocus so the focus listener does not show the keyboard a
		    		// second time; it is shown directly below.
		    		needNotScrolToBottom = true;
		    		editText.requestFocus();
		    		InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
		    		if (manager != null) {
		    			manager.showSoftInput(editText, 1);
		    		}
		    		// After 300 ms the selected comment is scrolled to the top; adding the header
		    		// count turns its adapter index into a ListView position.
		    		handler.postDelayed(new Runnable() {
			    		@Override
			    		public void run() {
			    			mListView.setSelection(mAdapter.getSelectedPosition()
			    					+ mListView.getHeaderViewsCount());
			    		}
			    	}, 300);
		    	} 
		}else{
		    	mAdapter.setSelectedPosition(-1);
		}
	}
	
	/** 加载更多**/
	public void loadMoreComment() {
		isLoadingMore = true;
		long until = 0;
		int postion = mAdapter.getRefreshMorePos();
		// The comment just after the show-more row is the oldest cached one, so its creation time
		// is the paging cursor. With no comment there, until stays 0 and nothing is fetched.
		TopicComment comment = (TopicComment)mAdapter.getItem(postion + 1);
        if (comment != null) {
        	until = comment.createAt.getTimeInMillis();
        }
		if (until != 0) {
			final TopicCommentsProtocol protocol = TopicCommentsProtocol
					.getTopicCommentsListProtocol(topicId,until, 3);
			final long untilTemp = until;
			TaskUtil.executeProtocol(protocol, new ProtocolCompletion() {
				@Override
				public void onComplete(final int statusCode, HztException lastException) {
					isLoadingMore = false;
					if (statusCode == 0) {
						// The position is re-read here because the adapter may have been rebuilt
						// since the request started.
						int pos = mAdapter.getRefreshMorePos();
						// Reads at most MAX_PAGE_SIZE comments for the cursor from the DAO and
						// inserts them right after the show-more row.
						final List<TopicComment> comments = TopicCommentDao
								.loadMoreComment(topicId, untilTemp,
										MAX_PAGE_SIZE);
						mAdapter.addCommentsAtPos(comments, pos + 1);
						// When the server reports no more comments and the show-more row is at
						// index 0, that row is removed.
						if (!protocol.hasMore()) {
							if (pos == 0) {
								mAdapter.removePos(pos);
							} 
						}
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The header is at position 0. Example with the show-more row
								// kept: 20 loaded comments sit at positions 2 to 21, so position
								// 21 is the last newly loaded row.
								mListView.setSelection(comments.size()+1);
							}
						}, 300);
					}
					// Runs for every status, so the adapter is redrawn even when the request
					// failed.
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	/** 返回是否正在加载更多 */
	public boolean isLoadingMore() {
		return isLoadingMore;
	}
	@Override
	protected boolean onNotificationReceived(PushNotification push) {
		boolean handled = true;
		// A push for this topic refreshes in place. topicUpdate's success also calls
		// loadCommentList, so the list can be fetched twice. Pushes without a topic id, or for
		// another topic, return false.
		if (push.topicId != null && push.topicId.length() > 0) {
			if (push.topicId.equals(topicId)) {
				//已在当前页面则更新一次数据并重新加载列表
				topicUpdate(true);
				loadCommentList();
			}else{
				handled = false;
			}
		}else{
			handled = false;
		}
		return handled;
	}

}
