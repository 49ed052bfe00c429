/*
 * Shows the user's chat list and keeps it in step with the server. Each resume rebuilds the list
 * from local data through LoadDataTask, then asks UnreadProtocol for the server's state.
 * compareLocalData weighs that state against the stored ChatExtra records: it removes local
 * records the server no longer lists and downloads chats that are new or changed, and after a
 * download the list is rebuilt from local data again. The isRequest and isFirstFlag fields are
 * shared by every path and reset on each path that ends a round. Search mode swaps in search
 * results and turns pull-to-refresh off until the search is cancelled.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.torlaren.minhang.yuan.views.PullToRefreshListView;
import com.torlaren.minhang.yuan.views.SearchBar;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

public class ChatListActivity extends BaseActivity {
	
	/**
	 * Chooses which item set the adapter builds and shows; it is read both when items are
	 * configured and again when they are applied.
	 */
	private static final int STATUS_SEARCH = 1; 
	private static final int STATUS_NORMAL = 2;	
	
	private SearchBar 					mSearchBar;
	private PullToRefreshListView 	    mChatListView;
	private ChatListAdapter 			mAdapter;
	private TextView                    mTextListEmpty;
	/**
	 * Most recent local load, kept so that the next call to loadChatListData can interrupt it
	 * before starting another.
	 */
	private TaskUtil.TaskThread			mLoadLocalDataTask;
	
	private String						mSearchText;
	private int							mStatus = STATUS_NORMAL;
	/**
	 * True while an unread check, its comparison or its download is in progress, so
	 * checkUnreadContent starts at most one round at a time; every path that ends a round sets it
	 * back to false.
	 */
	private Boolean						isRequest = false;
	/**
	 * True until the first round ends; while it is set, loads show the loading layer and
	 * finishLoading keeps the empty-list text hidden.
	 */
	private boolean                     isFirstFlag = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_list_activity);
		if (!mInitViewFail) {
			
			TitleActionBar mTitleBar = (TitleActionBar)findViewById(R.id.title_bar);
			curTitle = getString(R.string.chat_list_title);
			mTitleBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, 0, null, R.drawable.chat_initiate);
			mTitleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
				
				@Override
				public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
					switch(clicked) {
					case LEFT:
						onBackPressed();
						break;
					case RIGHT:
						onRightNavPressed();
						break;
					default:break;
					};
					
				}
			});
			
			mSearchBar = (SearchBar)findViewById(R.id.search_bar);
			mSearchBar.setSearchHint(R.string.chat_list_search_hint);
			mSearchBar.setSearchAction(new SearchBar.SearchAction() {
				
				@Override
				public void onSearchDone(int code, HztException exception, String text) {
					// A zero code reloads local data, which in search mode builds results for
					// mSearchText; any other code is passed to onException.
					if(code == 0) {
						loadChatListData(false);
					}else {
						onException(code, exception, -1);
					}
				}
				
				@Override
				public void onSearchCanceled() {
					// Leaving search mode rebuilds the normal items and allows pull-to-refresh
					// again.
					mStatus = STATUS_NORMAL;
					loadChatListData(false);
					mChatListView.setPullRefreshEnable(true);
				}
				
                @Override
                public void doSearch(String text) throws Exception{
                	// Only records the search state and text; the results are built later, when
                	// onSearchDone reloads the list.
                	mStatus = STATUS_SEARCH;
                	mSearchText = text;
					mChatListView.setPullRefreshEnable(false);
                }
			});
			
			mAdapter = new ChatListAdapter(this,this);		
			
			mChatListView = (PullToRefreshListView)findViewById(R.id.chat_list_listView);
			mChatListView.setPullRefreshEnable(true);
			mChatListView.setPullLoadEnable(false);
			mChatListView.setAdapter(mAdapter);
			mChatListView.setOnItemClickListener(new ChatListItemClickListener());
			mChatListView.setOnItemLongClickListener(new ChatListItemLongClickListener());
			mChatListView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the touch to the list, so it still scrolls while the
					// keyboard is hidden.
					hideSoftKeyBar();
					return false;
				}
			});
			mChatListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					// A pull starts a server check rather than a plain local reload; if a round is
					// already running, checkUnreadContent ignores it.
					checkUnreadContent();
				}
				
				@Override
				public void onLoadMore() {
					
				}
			});
			
			mTextListEmpty = (TextView)findViewById(R.id.chat_list_empty_desc);
			
			// The profile is fetched only when none is stored; on success the normal items are
			// rebuilt and shown.
			if(ProfileDao.getCurrent()==null){
				updateProfile();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A search still running when the activity pauses is stopped.
		if(mSearchBar.isSearching()) {
			mSearchBar.stopSearching();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// load data when starting or turning to this page, no matter what changed
		loadChatListData(true);
	}
	
	public void onRightNavPressed() {
		Intent intent = new Intent(ChatListActivity.this,ChatWithActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.Type", 1);
		startActivity(intent);
	}
	
	private void finishLoading() {
		mChatListView.stopRefresh();
		mChatListView.stopLoadMore();
		// The empty text appears only after the first round has ended, so an empty adapter during
		// the initial load does not flash it.
		if ((!isFirstFlag)&&(mAdapter.getCount()==0)) {
			mTextListEmpty.setVisibility(View.VISIBLE);
		}else {
			mTextListEmpty.setVisibility(View.GONE);
		}
	}
	
	private void updateProfile() {
		TaskUtil.ProtocolCompletion complete = new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int code, HztException exception) {
				if (code == 0) {
					mAdapter.configureNormalItems();
					mAdapter.setNormalItems();
					mAdapter.notifyDataSetChanged();
				}
			}
		};
		TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(), complete);
	}
	
	private void downloadChatList(final List<String> chatIds) {
		ChatProtocol protocol = ChatProtocol.getChatList(chatIds);
		TaskUtil.TaskThread task = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int code, HztException exception) {
				if(code == 0){
					// should load local data again after downloading is done!!
					loadChatListData(false);							
				}else {
					// A failed download ends the round here: both flags are reset, the loading
					// layer is closed and the error is reported.
					isRequest = false;
					isFirstFlag = false;
					closeLoadingLayer();
					finishLoading();
					onException(code, exception, -1);
				}
			}
		});
		registerThread(task);
		
	}
	
	private void compareLocalData() {
		if (mAdapter.getCount() == 0) {
			// if there is no local data, we should download all chats
			downloadChatList(null);
		}else{
			//按version比对本地chats数据，如果有新增或更改的，从服务器上更新，被删除的，删除本地数据
			List<ChatExtra> chatExtras_old = ChatExtraDao.getAllChatExtra(2);
			// Example: if records under 2 are A (version 1) and B (version 3), and records under 1
			// are B (version 4) and C, then needDelChatIds ends as [A] and needChangeChatIds as
			// [B, C]. A's record is removed, the adapter is rebuilt, and B and C are downloaded.
			final List<String> needChangeChatIds = new ArrayList<String>();
			final List<String> needDelChatIds = new ArrayList<String>();
			// Every chat stored under 2 starts as a deletion candidate; any chat also listed under
			// 1 is struck off in the loop below.
			for (ChatExtra chatExtra:chatExtras_old) {
				needDelChatIds.add(chatExtra.chatId);
			}
			List<ChatExtra> chatExtras_unread = ChatExtraDao.getAllChatExtra(1);
			for (ChatExtra chatExtra_uread : chatExtras_unread) {
				if (needDelChatIds.contains(chatExtra_uread.chatId)) {
				    needDelChatIds.remove(chatExtra_uread.chatId);
				}
				ChatExtra chatExtra = ChatExtraDao.getChatExtraByChatId(chatExtra_uread.chatId, 2);
				if (chatExtra != null){
					// A chat is downloaded when its version or unread count differs from the
					// stored record, or when it has no stored record at all.
					if (!((chatExtra.version == chatExtra_uread.version)&&(chatExtra.unread==chatExtra_uread.unread))) {
						needChangeChatIds.add(chatExtra_uread.chatId);
					}
				}else{
					needChangeChatIds.add(chatExtra_uread.chatId);
				}
			}
			// Becomes true only if at least one record is actually removed, and it decides whether
			// the adapter must be rebuilt.
			boolean bChange = false;
			for (String chatId : needDelChatIds) {
				ChatExtra chatExtra = ChatExtraDao.getChatExtraByChatId(chatId, 2);
				if (chatExtra != null) {
					ChatExtraDao.removeByChatId(chatId, 2);
					bChange = true;
				}
			}
			
			final boolean finalBChange = bChange;
			final List<String> finalNeedChangeChatIds = new ArrayList<String>(needChangeChatIds);
			// Items are rebuilt in the task and applied in the completion, in both cases only when
			// a record was removed.
			TaskUtil.TaskThread loadLocalDataTask = TaskUtil.executeProtocol(new AbstractTask(){

				@Override
				public void execute() throws Exception {
					if (finalBChange) {
						if (mStatus == STATUS_NORMAL) {
							mAdapter.configureNormalItems();
						}else {
							mAdapter.configureSearchResult(mSearchText);
						}
					}
				}
			}	,new TaskUtil.ProtocolCompletion() {
				
				@Override
				public void onComplete(int code, HztException exception) {
					if (finalBChange) {
						if (mStatus == STATUS_NORMAL) {
							mAdapter.setNormalItems();
						}else {
							mAdapter.setSearchItems();
						}
						mAdapter.notifyDataSetChanged();
					}
					// With chats to fetch, the round continues in downloadChatList and isRequest
					// stays set; otherwise the round ends here. In both cases finishLoading stops
					// the pull-refresh indicator.
					if (finalNeedChangeChatIds.size() > 0) {
						downloadChatList(finalNeedChangeChatIds);
					}else {
						isRequest = false;
						isFirstFlag = false;
						closeLoadingLayer();
					}
					finishLoading();
				}
			});
			registerThread(loadLocalDataTask);
		}
	}
	
	private void checkUnreadContent() {
		// A call made while a round is running is dropped without queuing.
		if(!isRequest) {
			isRequest = true;
			TaskUtil.executeProtocol(new UnreadProtocol(), new TaskUtil.ProtocolCompletion() {
				
				@Override
				public void onComplete(int code, HztException exception) {
					if(code == 0) {
						compareLocalData();
					}else {
						// A failed unread check ends the round without calling onException, unlike
						// a failed download.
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
		// The earlier local load is interrupted first, so two loads do not rebuild the adapter's
		// items at the same time.
		if (mLoadLocalDataTask!=null && !mLoadLocalDataTask.isInterrupted()) {
			mLoadLocalDataTask.interrupt();
		}
		LoadDataTask loadDataTask = new LoadDataTask(initFlag);
		mLoadLocalDataTask = TaskUtil.executeProtocol(loadDataTask, loadDataTask.mOnDataLoadDone);
		registerThread(mLoadLocalDataTask);
		// The loading layer is shown only before the first round has ended; later reloads update
		// the list without it.
		if(isFirstFlag){
			showLoadingLayer();
		}
	}

	private void hideSoftKeyBar() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm.isActive()) {
			imm.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);
		}
	}
	
	private void deleteChat(final String chatId) {
		ChatProtocol protocol = ChatProtocol.deleteChat(chatId);
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int code, HztException exception) {
				if(code == 0) {
					// remove the chat and its entries from the local db
					ChatDao.deleteChatById(chatId);
					ChatExtraDao.removeByChatId(chatId, 2);
					ChatExtraDao.removeByChatId(chatId, 1);
					ChatEntryDao.deleteChatEntryByChatId(chatId);
					// After a delete, only local data is reloaded; no server check follows because
					// initFlag is false.
					loadChatListData(false);
				}else {
					onException(code, exception, -1);
				}
			}
		});
		registerThread(thread);
	}
	
	private void handleItemLongChick(ChatListAdapter.ChatListItem item) {
		if(item != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ChatListActivity.this);
			builder.setTitle(R.string.chat_list_delete_title);
			// The listener keeps the chat id, because the dialog's click only reports the index of
			// the chosen menu entry.
			builder.setItems(R.array.chat_list_long_click_delete_menu, new ItemLongClickListener(item.chatId));
			builder.show();
		}
	}
	
	private class ItemLongClickListener implements DialogInterface.OnClickListener{
		private String mChatId;
		
		public ItemLongClickListener(String chatId) {
			mChatId = chatId;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Index 0 of the menu array deletes the chat; any other choice only closes the dialog.
			switch(which){
			case 0:
				deleteChat(mChatId);
				break;
			case 1:break;
			}
			dialog.dismiss();
		}
	}
	
	private class ChatListItemLongClickListener implements AdapterView.OnItemLongClickListener{
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {
			ChatListAdapter.ChatListItem item = (ChatListAdapter.ChatListItem)mChatListView.getItemAtPosition(position);
			if(item!=null) {
				// section title items cannot be deleted
				if(item.type != 3 && item.type != 4){
					handleItemLongChick(item);
				}
			}
			// Returning true consumes the long press, section titles included, so no item click
			// follows it.
			return true;
		}
	}
	
	private class ChatListItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			ChatListAdapter.ChatListItem item = (ChatListAdapter.ChatListItem)mChatListView.getItemAtPosition(position);
			if(item!=null) {
				Chat chat = ChatDao.getChatByID(item.chatId);
				if (chat!=null) {
					// These are the defaults passed on for chats that are not class chats: not
					// deletable here and open for talking.
					boolean singleFlag = false;
					boolean canDelFlag = false;
					boolean canTalkFlag = true;
					if(chat.type == 0) {
						singleFlag = true;
					}
					// In a class chat, deleting is allowed for any user who is not a doctor, and
					// talking only for teachers and form masters.
					if(chat.isClassChat()) {
						String userId = AccountDao.getCurrentUserId();
						User user = UserDao.getUserByID(userId);
						if(!user.isDoctor()) {
							canDelFlag = true;
						}
						if(!(user.isTeacher() || user.isFormMaster())) {
							canTalkFlag = false;
						}
					}
					Intent intent = new Intent(ChatListActivity.this,ChatEntryActivity.class);
					intent.putExtra("com.torlaren.minhang.chat_entry_activity.chat_id", item.chatId);
					intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", singleFlag);
					intent.putExtra("com.torlaren.minhang.chat_entry_activity.del_flag", canDelFlag);
					intent.putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", canTalkFlag);
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Splits a local load in two: execute builds the items for the current mode, and
	 * mOnDataLoadDone applies them to the adapter and decides whether a server check follows.
	 */
	private class LoadDataTask extends AbstractTask {

		private boolean mInitFlag;
		
		public LoadDataTask(boolean initFlag) {
			super();
			mInitFlag = initFlag;
		}
		
		@Override
		public void execute() throws Exception {
			if(mStatus == STATUS_NORMAL) {
				mAdapter.configureNormalItems();
			}else {
				mAdapter.configureSearchResult(mSearchText);
			}
		}
		
        /**
         * Created with each task, so every load has its own completion that reads that task's
         * mInitFlag.
         */
        public TaskUtil.ProtocolCompletion mOnDataLoadDone = new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int code, HztException exception) {
				if(mStatus == STATUS_NORMAL){
					mAdapter.setNormalItems();
				}else {
					mAdapter.setSearchItems();
				}
 				mAdapter.notifyDataSetChanged();
				// an initial load also checks the server for changes;
				// otherwise loading ends with the local data
				if(mInitFlag){
					checkUnreadContent();
				}else {
				    isRequest = false;
				    isFirstFlag = false;
				    closeLoadingLayer();
				}
				finishLoading();
			}
		};
	}

	@Override
	protected boolean onNotificationReceived(PushNotification push) {
		boolean handled = false;
		// Only type 10 pushes start an unread check and count as handled; every other type returns
		// false.
		if(push.type == 10) {
			checkUnreadContent();
			handled = true;
		}
		return handled;
	}
}
