/*
 * Shows the user's chat list under a three-page tab pager and keeps that list in step with the
 * server. Each resume first reloads the adapter from local storage through LoadDataTask, then runs
 * an unread check. compareLocalData then compares the two stored kinds of chat extras, removes
 * stale ones, and downloads only the chats that changed. A successful download reloads the list
 * once more without a new check. isRequest drops new unread checks while one round is open, and
 * isFirstFlag keeps the loading layer up until the first round ends.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ChatDao;
import com.torlaren.minhang.yuan.dao.ChatEntryDao;
import com.torlaren.minhang.yuan.dao.ChatExtraDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Chat;
import com.torlaren.minhang.yuan.entity.ChatExtra;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ChatProtocol;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.protocol.UnreadProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.ChatListAdapter;
import com.torlaren.minhang.yuan.ui.adapter.ChatListAdapter2;
import com.torlaren.minhang.yuan.ui.adapter.MyPagerAdapter;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatListActivity2 extends BaseActivity {
	
	private ChatListAdapter2 mAdapter;
	private PullToRefreshListView mChatListView;
	private TextView mTextListEmpty;
	// 搜索内容
	private String mSearchText;

	/**
	 * Mode values for mStatus; every load step reads it to choose between the normal list and the
	 * search result for mSearchText.
	 */
	private static final int STATUS_SEARCH = 1;
	private static final int STATUS_NORMAL = 2;
	
	/**
	 * Latest local load task, kept so a new load can interrupt one that is still running before
	 * starting its own.
	 */
	private TaskUtil.TaskThread mLoadLocalDataTask;
	private ViewPager mPager;
	private List<View> listViews;
	private TextView t1,t2,t3;
	private int currIndex = 0;
	private int mStatus = STATUS_NORMAL;
	/**
	 * True from the start of an unread check until one of the round-ending completions clears it;
	 * checkUnreadContent ignores calls while it is set.
	 */
	private Boolean isRequest=false;
	/**
	 * Stays true until the first refresh round ends, by success or error; while true, loads show
	 * the loading layer and finishLoading keeps the empty-list hint hidden.
	 */
	private boolean isFirstFlag = true;	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_list_activity2);
        
        if (!mInitViewFail) {
        	InitTextView();
        	InitViewPager();
        	
        	mAdapter = new ChatListAdapter2(this, this);
        	mChatListView = (PullToRefreshListView) findViewById(R.id.chat_list_listView);
    		
    		// Only pull-down refresh is used; loading more at the bottom is off, which is why
    		// onLoadMore does nothing.
    		mChatListView.setPullRefreshEnable(true);
			mChatListView.setPullLoadEnable(false);
    		mChatListView.setAdapter(mAdapter);
    		mChatListView.setOnItemClickListener(new ChatListItemClickListener());
    		mChatListView.setOnItemLongClickListener(new ChatListItemLongClickListener());
    		
    		mChatListView.setOnTouchListener(new View.OnTouchListener() {
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				hideSoftKeyBar();
    				// Returning false leaves the touch to the list, so scrolling and item clicks
    				// still work.
    				return false;
    			}
    		});
    		
    		mChatListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					// A pull-down only starts the unread check; if a round is already open the
					// call is dropped, and that round's finishLoading stops the indicator.
					checkUnreadContent();
				}
				
				@Override
				public void onLoadMore() {
					
				}
			});
    		
    		// With no stored profile, fetch it; on success the adapter rebuilds and redisplays its
    		// normal items.
    		if (ProfileDao.getCurrent() == null) {
    			updateProfile();
    		}
        }
    }
	
	/**初始化头标*/
    private void InitTextView(){
        t1 = (TextView) findViewById(R.id.text1);
        t2 = (TextView) findViewById(R.id.text2);
        t3 = (TextView) findViewById(R.id.text3);
        
        // Each header title carries its page index, 0 to 2, matching the order pages are added in
        // InitViewPager.
        t1.setOnClickListener(new MyOnClickListener(0));
        t2.setOnClickListener(new MyOnClickListener(1));
        t3.setOnClickListener(new MyOnClickListener(2));
    }
	
	/**初始化ViewPager*/
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		// The order of these three adds fixes the page indices the header listeners jump to.
		listViews.add(mInflater.inflate(R.layout.chat_list_activity2_tab_chat, null));
		listViews.add(mInflater.inflate(R.layout.chat_list_activity2_tab_discuss, null));
		listViews.add(mInflater.inflate(R.layout.chat_list_activity2_tab_dict, null));

        mPager.setAdapter(new MyPagerAdapter(listViews));
        mPager.setCurrentItem(0);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Passing true makes the local load go on to the unread check, so each return to the
		// screen also refreshes from the server.
		super.onResume();
		// 加载本地聊天数据
    	loadChatListData(true);
	}

	public void onRightNavPressed() {
		Intent intent = new Intent(this, ChatWithActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.Type", 1);
		startActivity(intent);
	}
	
    private void finishLoading() {
		// Both indicators are stopped whichever path ended the round.
		mChatListView.stopRefresh();
		mChatListView.stopLoadMore();
		// 空列表提示视图可能未初始化
		if (mTextListEmpty == null) {
			return;
		}
		// The empty hint shows only after the first round has ended and the adapter holds no
		// items, so a list still loading is not reported as empty.
		if (!isFirstFlag && mAdapter.getCount() == 0) {
			mTextListEmpty.setVisibility(View.VISIBLE);
		} else {
			mTextListEmpty.setVisibility(View.GONE);
		}
	}
    
    private void updateProfile() {
    	ProfileProtocol protocol = ProfileProtocol.getFetchProtocol();
		TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				if (code == 0) {
					mAdapter.configureNormalItems();
					mAdapter.setNormalItems();
					mAdapter.notifyDataSetChanged();
				}
			}
		});
    }
    
    private void downloadChatList(List<String> chatIds) {
		// 拉取聊天列表
    	ChatProtocol protocol = ChatProtocol.getChatList(chatIds);
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				if (code == 0) {
					// Success reloads from local storage with initFlag false, which ends the round
					// instead of starting another unread check.
					loadChatListData(false);
				} else {
					// Failure ends the round here: it frees the unread guard, leaves the
					// first-load state, hides the loading layer, stops the indicators and reports
					// the error.
					isRequest = false;
					isFirstFlag = false;
					closeLoadingLayer();
					finishLoading();
					
					onException(code, exception, -1);
				}
			}
		});
		registerThread(thread);
	}
    
    private void compareLocalData() {
		// An empty adapter gives nothing to compare against, so the whole list is requested.
		if (mAdapter.getCount() == 0) {
			// 本地数据为空，拉取聊天列表
			downloadChatList(null);
		} else {
			// Every chat id held under kind 2 starts as a candidate for deletion; ids that also
			// appear under kind 1 are struck off in the next loop, so only ids missing from kind 1
			// are removed.
			List<ChatExtra> chatExtras_old = ChatExtraDao.getAllChatExtra(2);
			final List<String> needChangeChatIds = new ArrayList<String>();
			// 最新列表里不存在的聊天需要删除
			final List<String> needDelChatIds = new ArrayList<String>();
			for (Iterator iterator = chatExtras_old.iterator(); iterator.hasNext();) {
				ChatExtra chatExtra = (ChatExtra) iterator.next();
				needDelChatIds.add(chatExtra.chatId);
			}
			
			List<ChatExtra> chatExtras_unread = ChatExtraDao.getAllChatExtra(1);
			// A kind-1 chat is marked changed when it has no kind-2 extra or its version or unread
			// count differs. Example: kind 2 holds A(v3, 0) and B(v1, 0), kind 1 holds A(v4, 2); A
			// is marked changed, and B stays on the delete list.
			for (Iterator iterator = chatExtras_unread.iterator(); iterator.hasNext();) {
				ChatExtra chatExtra_uread = (ChatExtra) iterator.next();
				
				if (needDelChatIds.contains(chatExtra_uread.chatId)) {
					needDelChatIds.remove(chatExtra_uread.chatId);
				}
				
				ChatExtra chatExtra = ChatExtraDao.getChatExtraByChatId(chatExtra_uread.chatId, 2);
				if (chatExtra != null) {
					if ((chatExtra.version != chatExtra_uread.version)
							|| (chatExtra.unread != chatExtra_uread.unread)) {
						needChangeChatIds.add(chatExtra_uread.chatId);
					}
				} else {
					needChangeChatIds.add(chatExtra_uread.chatId);
				}
			}
			
			// bChange records whether any kind-2 extra was actually removed; the adapter is
			// rebuilt only in that case.
			boolean bChange = false;
			for (Iterator iterator = needDelChatIds.iterator(); iterator.hasNext();) {
				String chatId = (String) iterator.next();
				ChatExtra chatExtra = ChatExtraDao.getChatExtraByChatId(chatId, 2);
				if (chatExtra != null) {
					ChatExtraDao.removeByChatId(chatId, 2);
					bChange = true;
				}
			}
			
			// Copied into finals so the anonymous task and its completion can read them.
			final boolean finalBChange = bChange;
			final List<String> finalNeedChangeChatIds = new ArrayList<String>(needChangeChatIds);
			// 执行本地数据的更新
			TaskUtil.TaskThread loadLocalDataTask = TaskUtil.executeProtocol(new AbstractTask() {
				@Override
				public void execute() throws Exception {
					// This step only rebuilds the adapter's data; the completion applies it and
					// notifies the list.
					if (finalBChange) {
						if (mStatus == STATUS_NORMAL) {
							mAdapter.configureNormalItems();
						} else {
							mAdapter.configureSearchResult(mSearchText);
						}
					}
				}
			}, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int code, HztException exception) {
					if (finalBChange) {
						if (mStatus == STATUS_NORMAL) {
							mAdapter.setNormalItems();
						} else {
							mAdapter.setSearchItems();
						}
						mAdapter.notifyDataSetChanged();
					}
					
					// Changed chats are downloaded, and that download's completion ends the round;
					// with nothing changed the round ends here.
					if (finalNeedChangeChatIds.size() > 0) {
						downloadChatList(finalNeedChangeChatIds);
					} else {
						isRequest = false;
						isFirstFlag = false;
						closeLoadingLayer();
					}
					
					// finishLoading runs on both branches, so the pull-down indicator stops before
					// any download has finished.
					finishLoading();
				}
			});
			registerThread(loadLocalDataTask);
		}
	}
    
	// 检查是否有未读信息
	private void checkUnreadContent() {
		// The guard is set before the request goes out, so a second refresh or push that arrives
		// meanwhile does nothing.
		if (!isRequest) {
			isRequest = true;
			
			UnreadProtocol protocol = new UnreadProtocol();
			TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int code, HztException exception) {
					// On success the new unread state is compared with local data; failure ends
					// the round without calling onException.
					if (code == 0) {
						// 更新本地聊天信息
						compareLocalData();
					} else {
						isRequest = false;
						isFirstFlag = false;
						closeLoadingLayer();
						
						finishLoading();
					}
				}
			});
		}
	}
	
	private void loadChatListData(boolean initFlag) {
		// A load still running is interrupted, and mLoadLocalDataTask then points to the new task.
		if (mLoadLocalDataTask != null && mLoadLocalDataTask.isInterrupted() == false) {
			mLoadLocalDataTask.interrupt();
		}
		
		LoadDataTask loadDataTask = new LoadDataTask(initFlag);
		mLoadLocalDataTask = TaskUtil.executeProtocol(loadDataTask, loadDataTask.mOnDataLoadDone);
		registerThread(mLoadLocalDataTask);
		// The loading layer is shown only during the first round; later reloads update the list
		// without it.
		if (isFirstFlag) {
			showLoadingLayer();
		}
	}
	
    /**
     * Two-step load: execute rebuilds the adapter's data for the current mode, then
     * mOnDataLoadDone applies it. It continues to the unread check when mInitFlag is true and ends
     * the round otherwise.
     */
    private class LoadDataTask extends AbstractTask {
    	private boolean mInitFlag;
    	
    	public LoadDataTask(boolean initFlag) {
    		mInitFlag = initFlag;
    	}
    	
		@Override
		public void execute() throws Exception {
			if (mStatus == STATUS_NORMAL) {
				mAdapter.configureNormalItems();
			} else {
				mAdapter.configureSearchResult(mSearchText);
			}
		}
		
		public TaskUtil.ProtocolCompletion mOnDataLoadDone = new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				// code and exception are not checked, so the adapter is refreshed even when
				// execute failed.
				if (mStatus == STATUS_NORMAL) {
					mAdapter.setNormalItems();
				} else {
					mAdapter.setSearchItems();
				}
				mAdapter.notifyDataSetChanged();
				
				if (mInitFlag) {
					checkUnreadContent();
				} else {
					isRequest = false;
					isFirstFlag = false;
					closeLoadingLayer();
				}
				
				finishLoading();
			}
		};
	}
	
	private void hideSoftKeyBar() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
		}
	}
	
	private void deleteChat(final String chatId) {
		// The chat is deleted on the server first. Only on success are it, both kinds of extras
		// and its entries removed locally, and the list then reloads without a new unread check.
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(ChatProtocol.deleteChat(chatId), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				if (code == 0) {
					ChatDao.deleteChatById(chatId);
					ChatExtraDao.removeByChatId(chatId, 2);
					ChatExtraDao.removeByChatId(chatId, 1);
					ChatEntryDao.deleteChatEntryByChatId(chatId);
					loadChatListData(false);
				} else {
					onException(code, exception, -1);
				}
			}
		});
		registerThread(thread);
	}
	
	private void handleItemLongChick(ChatListAdapter.ChatListItem item) {
		if (item != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.chat_list_delete_title);
			// The chat id is captured in the listener, so the chosen entry acts on the item that
			// was pressed.
			builder.setItems(R.array.chat_list_long_click_delete_menu, new ItemLongClickListener(item.chatId));
			builder.show();
		}
	}

	@Override
	protected boolean onNotificationReceived(PushNotification push) {
		boolean processed = false;
		// Only type 10 pushes are handled, by running the unread check; false is returned for any
		// other type.
		if (push.type == 10) {
			processed = true;
			
			checkUnreadContent();
		}
		return processed;
	}
	
	private class ChatListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ChatListAdapter.ChatListItem item = (ChatListAdapter.ChatListItem) mChatListView.getItemAtPosition(position);
			if (item == null) {
				return;
			}
			
			Chat chat = ChatDao.getChatByID(item.chatId);
			if (chat != null) {
				boolean singleFlag = false;
				boolean canDelFlag = false;
				boolean canTalkFlag = true;
				
				// Type 0 chats open with the single flag set.
				if (chat.type == 0) {
					singleFlag = true;
				}
				
				// For class chats the current user's roles decide: anyone but a doctor may delete,
				// and only teachers or form masters may talk. Other chats keep delete off and talk
				// on.
				if (chat.isClassChat()) {
					String userId = AccountDao.getCurrentUserId();
					User user = UserDao.getUserByID(userId);
					if (!user.isDoctor()) {
						canDelFlag = true;
					}
					
					if (!user.isTeacher() && !user.isFormMaster()) {
						canTalkFlag = false;
					}
				}
				
				Intent intent = new Intent(ChatListActivity2.this, ChatEntryActivity.class);
				intent.putExtra("com.torlaren.minhang.chat_entry_activity.chat_id", item.chatId);
				intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", singleFlag);
				intent.putExtra("com.torlaren.minhang.chat_entry_activity.del_flag", canDelFlag);
				intent.putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", canTalkFlag);
				startActivity(intent);
			}
		}
	}
	
	private class ChatListItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			ChatListAdapter.ChatListItem item = (ChatListAdapter.ChatListItem) mChatListView.getItemAtPosition(position);
			// Items of type 3 or 4 get no delete menu; true is returned in every case, so a long
			// press is always consumed and no item click follows.
			if (item != null && item.type != 3 && item.type != 4) {
				handleItemLongChick(item);
			}
			return true;
		}
	}
	
	private class ItemLongClickListener implements DialogInterface.OnClickListener {
		private String mChatId;
		
		public ItemLongClickListener(String chatId) {
			mChatId = chatId;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only menu entry 0 deletes; any other entry just closes the dialog.
			switch (which) {
			case 0:
				deleteChat(mChatId);
				break;

			default:
				break;
			}
			dialog.dismiss();
		}
	}
	
	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener{
        private int index = 0;
                 
        public MyOnClickListener(int position){
                 index = position;
        }
        @Override
        public void onClick(View v) {
        	// Moves the pager to the tab index fixed when the listener was made.
        	mPager.setCurrentItem(index);
        }
         
     }
}
