/*
 * Settings screen for one conversation: a one-to-one chat opened by user id, or a group or system
 * chat opened by chat id, both taken from the intent extras. onCreate loads the local chat or
 * user, picks the member edit mode and wires the views. onResume then fills the member grid, from
 * a server fetch on the first visit (getChatDetails or fetchUser) and from the local database
 * afterwards, with mIsFirst as the switch. Renaming, name-visibility, history clearing, deletion
 * and member removal each run a protocol on a registered TaskUtil thread, and their completions
 * update the DAOs and views. Results returned to the caller carry the chat id with an "isCleaned"
 * flag, or the markers "close" or "forbid".
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ChatDao;
import com.torlaren.minhang.yuan.dao.ChatEntryDao;
import com.torlaren.minhang.yuan.dao.ChatExtraDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Chat;
import com.torlaren.minhang.yuan.entity.ChatEntry;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ChatProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.SpfUtil;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.views.helpers.MemberEdit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatSettingActivity extends BaseActivity {

	/**
	 * Chat loaded through ChatDao; stays null in user mode until onActivityResult switches the
	 * screen to a chat.
	 */
	private Chat mChat;
	/**
	 * 群组的标题：比如群组名称、群组人数
	 */
	private TextView titleBar;
	/**
	 * Chat id from the extras; null in user mode, and most server actions below do nothing while
	 * it is null.
	 */
	private String mChatId;
	private EditText mEditName;
	private View mEditView;
	private View mEditNameView;
	private View mSettingNameVisiableView;

	/**
	 * 是否显示成员姓名
	 */
	private CheckBox mChatNameVisiable;
	/**
	 * Preference store holding the per-chat name-visibility flag, keyed by the prefix plus the
	 * chat id.
	 */
	private SpfUtil sft;
	/**
	 * value: false 不显示， true：显示
	 */
	private String mIsNameVisiable;
	private View mCleanChatHistory;
	private Button mBtnDelete;
	private View mBackContainer;
	/**
	 * 用于滚动删除联系人逻辑
	 */
	private ScrollView mScrollView;
	/**
	 * 群组成员
	 */
	private ViewGroup mMembersViewGroup;

	/**
	 * Renders the member grid in the mode chosen from the chat: 1 for system chats, 3 when the
	 * current user owns the group, 2 otherwise.
	 */
	private MemberEdit mMemberEditHelper;

	private TextView tvMemberEmpty;

	/**
	 * True until the first load finishes; onResume uses it to choose between a server fetch and a
	 * database read.
	 */
	private boolean mIsFirst = true;
	/**
	 * Chooses what the String extra means: a user id when true, a chat id when false;
	 * onActivityResult recomputes it from the chat type.
	 */
	private boolean mIsUser = false;
	private User mUser;
	/**
	 * Kept so fetchUser can request and then re-read this user.
	 */
	private String userId;

	public Handler mHandler = new Handler();
	/**
	 * 清空聊天记录
	 */
	private boolean isCleaned = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_setting_activity);

		// When mInitViewFail is set, none of the setup below runs and only the layout is shown.
		if (!mInitViewFail) {

			sft = new SpfUtil(this, "com.torlaren.minhang.yuan.namevisiable");

			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				mIsUser = extra.getBoolean("com.torlaren.minhang.yuan.flag");
				if (mIsUser) {
					this.userId = extra.getString("com.torlaren.minhang.yuan.String");
					mUser = UserDao.getUserByID(userId);
				} else {
					mChatId = extra.getString("com.torlaren.minhang.yuan.String");
					mChat = ChatDao.getChatByID(mChatId);
					// An unknown chat id closes the screen at once, since later steps read mChat
					// fields.
					if (mChat == null) {
						finish();

						return;
					}
				}
			}

			// The stored value is "true", "false", or null when never set; null leaves the
			// checkbox in its layout state.
			mIsNameVisiable = sft.getPrefsStr("com.torlaren.minhang.yuan.namevisiable." + mChatId, null);

			if (isSystemChat()) {
				curTitle = getResources().getString(R.string.chat_setting_title);
			} else {
				// 聊天标题 只有群组显示聊天人数
				if (mChat != null && mChat.type == 1) {
					curTitle = getResources().getString(R.string.chat_setting_title) + String.format(getResources().getString(R.string.chat_setting_title_people), mChat.getMembers().size());
				} else {
					curTitle = getResources().getString(R.string.chat_setting_title);
				}
			}

			titleBar = (TextView) findViewById(R.id.title_bar_name);
			mBackContainer = findViewById(R.id.re_common_cancel);
			mBackContainer.setVisibility(View.VISIBLE);
			ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
			mBackArrow.setVisibility(View.VISIBLE);

			TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
			mBackLabel.setText(getResources().getString(R.string.common_back));
			mBackContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			titleBar.setText(curTitle);

			// 设置成员编辑方式
			int editType = 2;
			// The same selection is repeated in onResume, because the owner can change between
			// visits.
			if (isSystemChat()) {									// 系统聊天
				editType = 1;
			} else if (mChat != null && mChat.ownerId != null && mChat.ownerId.equals(AccountDao.getCurrentUserId())) { // 群聊，创建者
				editType = 3;
			} else {														// 群聊，不是创建者
				editType = 2;
			}

			mMembersViewGroup = (ViewGroup) findViewById(R.id.rl_members);
			mMemberEditHelper = new MemberEdit(this, this, mMembersViewGroup, editType);
			tvMemberEmpty = (TextView) findViewById(R.id.tv_chat_member_empty);

			// The checked-change listener is attached before the stored state is restored, so
			// restoring a state that differs from the layout fires it, rewriting the preference
			// and sending the setting to the server.
			setViews();
			if (isSystemChat()) {// 系统聊天
				// The grid stays hidden until downloadChatMembers has a member list to show.
				mMembersViewGroup.setVisibility(View.GONE);
				downloadChatMembers();
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Three cases: chat mode, user mode with the user not yet loaded, and user mode with the
		// user already loaded.
		if (mChatId != null) {

			if (!this.mIsFirst) {
				mChat = ChatDao.getChatByID(mChatId);

				if (mChat != null) {

					// 设置成员编辑方式
					int editType = 2;
					if (isSystemChat()) {									// 系统聊天
						editType = 1;
					} else if (mChat != null && mChat.ownerId != null && mChat.ownerId.equals(AccountDao.getCurrentUserId())) { // 群聊，创建者
						editType = 3;
					} else {
						editType = 2;
					}

					mMemberEditHelper.setEditType(editType);
					// Type 0 is one-to-one, so the grid shows only the other party and gets no
					// owner id.
					if (0 == mChat.type) {
						List<User> users = new ArrayList<User>();
						User user = mChat.getOther();
						users.add(user);
						mMemberEditHelper.populateMembersView(users, null);
					} else {
						mMemberEditHelper.populateMembersView(mChat.getMembers(), mChat.ownerId);
					}
				}

				if (mChat != null && mChat.type == 1) {
					// 同步更新标题名称
					curTitle = getResources().getString(R.string.chat_setting_title) + String.format(getResources().getString(R.string.chat_setting_title_people), mChat.getMembers().size());
				} else {
					curTitle = getResources().getString(R.string.chat_setting_title);
				}

				titleBar.setText(curTitle);

				updateViews();

				mIsFirst = false;
			} else {
				// 第一次进入聊天设置，需要从服务端获取聊天信息。第二次进入，从数据库获取聊天信息
				getChatDetails();
			}
		} else if (mIsUser && mUser == null) {
			// 查询相应用户详细信息
			fetchUser();
		} else {
			// User mode with a known user: mChat is null here, so updateViews hides the edit area
			// and the delete button.
			List<User> users = new ArrayList<User>();
			users.add(mUser);
			mMemberEditHelper.populateMembersView(users, null);
			updateViews();
			mIsFirst = false;
		}

	}

	@Override
	public void onBackPressed() {
		// User mode with no chat yet: plain back with no result set.
		if (mChat == null) {
			super.onBackPressed();
		} else {
			// One-to-one and system chats have no rename field, so back only reports a cleared
			// history.
			if (mChat.type == 0 || mChat.isClassChat() || mChat.isStaffChat()) {
				// 清空聊天记录成功
				if (isCleaned) {
					Intent intent = new Intent();
					intent.putExtra("com.torlaren.minhang.yuan.String", mChatId);
					intent.putExtra("isCleaned", isCleaned);
					setResult(RESULT_OK, intent);
				}
				super.onBackPressed();
			} else {
				// In a group, a changed name is sent first; modifyChatName then finishes the
				// activity from its completion, so this path does not call super.onBackPressed.
				String chatName = mEditName.getText().toString();
				if (chatName != null && !chatName.equals(mChat.name)) {
					modifyChatName(chatName);
				} else {

					if (mIsUser) {
						Intent intent = new Intent();
						intent.putExtra("com.torlaren.minhang.yuan.String", this.mChatId);
						if (mChatId != null) {
							// RESULT_OK with the chat id when one exists; without an id the caller
							// gets RESULT_CANCELED.
							setResult(RESULT_OK, intent);
						} else {
							setResult(RESULT_CANCELED, intent);
						}

					} else {
						// 清空聊天记录成功
						if (isCleaned) {
							Intent intent = new Intent();
							intent.putExtra("com.torlaren.minhang.yuan.String", mChatId);
							intent.putExtra("isCleaned", isCleaned);
							if (mChatId != null) {
								setResult(RESULT_OK, intent);
							}
						}
					}

					super.onBackPressed();
				}
			}
		}
	}

	/**
	 * 判断系统聊天
	 */
	private boolean isSystemChat() {
		// Class and staff chats count as system chats; a null chat is not one.
		return mChat != null && (mChat.isClassChat() || mChat.isStaffChat());
	}

	private void setViews() {
		// 编辑区域
		mEditView = findViewById(R.id.ll_edit_name);
		// 触摸编辑区域时隐藏删除View
		mEditView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the touch still reach the edit views beneath.
				if (mMemberEditHelper != null) {
					mMemberEditHelper.hideDeleteView();
				}
				return false;
			}
		});

		mEditNameView = findViewById(R.id.settings_chat_name);

		TextView key = (TextView) mEditNameView.findViewById(R.id.setting_key);
		key.setText(R.string.chat_setting_name);

		mEditName = (EditText) mEditNameView.findViewById(R.id.setting_edit_value);
		mEditName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (mMemberEditHelper != null) {
					mMemberEditHelper.hideDeleteView();
				}
			}
		});

		mSettingNameVisiableView = findViewById(R.id.settings_chat_name_visiable);

		key = (TextView) mSettingNameVisiableView.findViewById(R.id.setting_key);
		key.setText(R.string.chat_setting_name_visiable);

		EditText editValue = (EditText) mSettingNameVisiableView.findViewById(R.id.setting_edit_value);
		// The visibility row reuses the key/value row layout, so its text field is hidden and its
		// checkbox shown instead.
		editValue.setVisibility(View.GONE);

		// 设置，群聊，是否显示成员姓名
		mChatNameVisiable = (CheckBox) mSettingNameVisiableView.findViewById(R.id.setting_name_btn);
		mChatNameVisiable.setVisibility(View.VISIBLE);
		mChatNameVisiable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference and mIsNameVisiable change at once, before the server call;
				// setChatNameVisiable's completion reads mIsNameVisiable to update the database.
				sft.putStringPrefs("com.torlaren.minhang.yuan.namevisiable." + mChatId, isChecked ? "true" : "false");
				mIsNameVisiable = isChecked ? "true" : "false";
				setChatNameVisiable(isChecked);

			}
		});

		if (mIsNameVisiable != null) {
			mChatNameVisiable.setChecked(mIsNameVisiable.equals("true"));
		}

		// 清空聊天记录
		mCleanChatHistory = findViewById(R.id.clean_chat_history);
		mCleanChatHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiUtils.showDialog(ChatSettingActivity.this, "清空聊天记录", getString(R.string.chat_setting_clean_history_confirm), R.string.app_clean, R.string.common_cancel, new AppDialog.OnClickListener() {
					@Override
					public void onDialogClick(int nButtonId) {
						// Both dialogs on this screen run their action only for button id -1; any
						// other button leaves things as they are.
						if (nButtonId == -1) {
							cleanChatCache();
						}
					}
				});

			}
		});

		// 删除按钮
		mBtnDelete = (Button) findViewById(R.id.btn_delete_chat);
		mBtnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 退出群组
				startDeleteDialog();
			}
		});

		mScrollView = (ScrollView) findViewById(R.id.chat_setting_content);
		// Tells taps from drags so that only a tap on the content hides the member delete view.
		mScrollView.setOnTouchListener(new ScrollViewOnTouchListener());
	}

	private void updateViews() {
		// 编辑区域
		if (mChat == null) {
			mEditView.setVisibility(View.GONE);
		} else if (mChat.type == 0) {
			mEditView.setVisibility(View.VISIBLE);

			mEditNameView.setVisibility(View.GONE);
			mSettingNameVisiableView.setVisibility(View.GONE);
			mCleanChatHistory.setVisibility(View.VISIBLE);
		} else {
			// System chat: name visibility and clear history, but no rename.
			if (isSystemChat()) {
				mEditView.setVisibility(View.VISIBLE);
				mEditNameView.setVisibility(View.GONE);
				mSettingNameVisiableView.setVisibility(View.VISIBLE);

				mCleanChatHistory.setVisibility(View.VISIBLE);
			} else {
				mEditView.setVisibility(View.VISIBLE);

				mEditNameView.setVisibility(View.VISIBLE);
				mSettingNameVisiableView.setVisibility(View.VISIBLE);
				mCleanChatHistory.setVisibility(View.VISIBLE);

				if (mChat.name != null && mChat.name.length() > 0) {
					// A non-empty name is written into the field through EmotionManager; an empty
					// name leaves the field blank with the default hint.
					EmotionManager.dealContent(mEditName, mChat.name);
				} else {
					mEditName.setHint(R.string.chat_setting_name_default);
				}
			}
		}

		// 删除按钮
		if (mChat == null || isSystemChat()) {
			mBtnDelete.setVisibility(View.GONE);
		} else {
			mBtnDelete.setVisibility(View.VISIBLE);
		}

	}

	private void startDeleteDialog() {
		if (mChat != null) {
			int messageString;
			// A one-to-one chat asks about clearing records and a group shows the delete tip, but
			// confirming either one calls deleteChat.
			if (mChat.type == 0) {
				messageString = R.string.chat_setting_confirm_clean_record;
			} else {
				messageString = R.string.chat_setting_delete_chat_tip;
			}

			UiUtils.showDialog(this, "提示", getString(messageString), R.string.app_ok, R.string.common_cancel, new AppDialog.OnClickListener() {
				@Override
				public void onDialogClick(int nButtonId) {
					if (nButtonId == -1) {
						deleteChat();
					} else {
						// 隐藏删除View等
						if (mMemberEditHelper != null) {
							mMemberEditHelper.hideDeleteView();
						}
					}
				}
			});
		}
	}

	/**
	 * 隐藏键盘
	 */
	public void hideSoftKeypad() {
		// mEditView and mEditName are both assigned in setViews, so a non-null mEditView means
		// mEditName is ready.
		if (mEditView != null) {
			InputMethodManager imm = (InputMethodManager) mEditName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_CHAT_ADD_MEMBER comes from startChatWithActivity. "forbid" is passed straight up to the
		// caller. Any other value is the id of the chat to show from now on, and it is one-to-one
		// exactly when its type is 0.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CHAT_ADD_MEMBER:
				if (data != null) {
					String result = data.getStringExtra("com.torlaren.minhang.yuan.String");
					if (result.equals("forbid")) {
						Intent intent = new Intent();
						intent.putExtra("com.torlaren.minhang.yuan.String", "forbid");
						setResult(RESULT_OK, intent);
						finish();
						break;
					} else {
						mChatId = result;
						mChat = ChatDao.getChatByID(mChatId);
						mIsUser = mChat.type == 0 ? true : false;
					}
				}
				break;
			}
			// Runs for every OK result that does not finish the screen, after any switch to the
			// new chat.
			updateViews();
		}
	}

	public void startChatWithActivity() {
		Intent intent = new Intent(this, ChatWithActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.Type", 2);
		// User mode passes the user id with flag true; chat mode passes the chat id with flag
		// false.
		if (this.mIsUser) {
			intent.putExtra("com.torlaren.minhang.yuan.String", mUser.id);
			intent.putExtra("com.torlaren.minhang.yuan.flag", true);
		} else {
			intent.putExtra("com.torlaren.minhang.yuan.String", mChatId);
			intent.putExtra("com.torlaren.minhang.yuan.flag", false);
		}
		// REQUEST_CHAT_ADD_MEMBER must match the case in onActivityResult.
		startActivityForResultWithTitle(intent, REQUEST_CHAT_ADD_MEMBER, curTitle);
	}

	private void downloadChatMembers() {
		// Used only for system chats, whose members are fetched from the server when the screen
		// opens.
		ChatProtocol protocol = ChatProtocol.getChatMember(mChatId);
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int resultCode, final HztException e) {
				closeLoadingLayer();
				// Only success re-reads the chat; on failure the chat loaded in onCreate is shown
				// instead.
				if (resultCode == 0) {
					mChat = ChatDao.getChatByID(mChatId);
				}

				if (mChat != null) {
					List<User> users = mChat.getMembers();
					if (users != null && users.size() > 0) {
						mMembersViewGroup.setVisibility(View.VISIBLE);
						tvMemberEmpty.setVisibility(View.GONE);
						mMemberEditHelper.populateMembersView(users, mChat.ownerId);
						// 同步更新标题名称
						curTitle = getResources().getString(R.string.chat_setting_title) + String.format(getResources().getString(R.string.chat_setting_title_people), users.size());
						titleBar.setText(curTitle);
					} else {
						mMembersViewGroup.setVisibility(View.GONE);
						tvMemberEmpty.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		registerThread(thread);
		// The loading layer is shown after the thread starts and is closed in the completion for
		// every result code.
		showLoadingLayer();
	}

	/**
	 * 删除聊天信息
	 */
	private void deleteChat() {
		ChatProtocol protocol = ChatProtocol.deleteChat(mChatId);
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int resultCode, final HztException e) {
				closeLoadingLayer();
				// Success and 403 do the same local cleanup: the chat row, its entries and its
				// extra rows of kinds 1 and 2 are removed, and the caller gets "close". Any other
				// code leaves the screen open with nothing removed.
				if (resultCode == 0) {
					// 删除数据库聊天信息，未读消息数表
					ChatDao.deleteChatById(mChatId);
					ChatEntryDao.deleteChatEntryByChatId(mChatId);
					ChatExtraDao.removeByChatId(mChatId, 1);
					ChatExtraDao.removeByChatId(mChatId, 2);
					Intent intent = new Intent();
					intent.putExtra("com.torlaren.minhang.yuan.String", "close");
					setResult(RESULT_OK, intent);
					finish();
				} else if (resultCode == 403) {// 被管理员移除
					// 删除数据库聊天信息，未读消息数表
					ChatDao.deleteChatById(mChatId);
					ChatEntryDao.deleteChatEntryByChatId(mChatId);
					ChatExtraDao.removeByChatId(mChatId, 1);
					ChatExtraDao.removeByChatId(mChatId, 2);

					Intent intent = new Intent();
					intent.putExtra("com.torlaren.minhang.yuan.String", "close");
					setResult(RESULT_OK, intent);

					finish();
				}
			}
		});

		registerThread(thread);
		showLoadingLayer();
	}

	/**
	 * 删除聊天成员
	 */
	public void deleteChatMember(String memberNum) {
		if (mChatId != null) {
			ChatProtocol protocol = ChatProtocol.deleteChatMember(mChatId, memberNum);
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int resultCode, HztException e) {
					if (resultCode == 0) {
						// The grid and the title are rebuilt from the database copy of the chat,
						// not from an edit of the in-memory member list.
						mChat = ChatDao.getChatByID(mChatId);
						mMemberEditHelper.populateMembersView(mChat.getMembers(), mChat.ownerId);
						closeProgressLayer();

						// 同步更新标题名称
						if (mChat != null && mChat.type == 1) {
							curTitle = getResources().getString(R.string.chat_setting_title) + String.format(getResources().getString(R.string.chat_setting_title_people), mChat.getMembers().size());
						} else {
							curTitle = getResources().getString(R.string.chat_setting_title);
						}

						titleBar.setText(curTitle);

					} else {
						closeProgressLayer();
					}
				}
			});
			registerThread(thread);
			// The progress layer is closed in both branches of the completion.
			showProgressLayer("请稍后...");
		}
	}

	/**
	 * 修改聊天名称
	 * 
	 * @param name
	 *            新的聊天名称。
	 */
	private void modifyChatName(String name) {
		if (mChatId != null) {
			ChatProtocol protocol = ChatProtocol.modifyChatName(mChatId, name);
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int resultCode, HztException e) {
					closeProgressLayer();
					if (resultCode == 0) {
						// The stored name is read back from the field, which still holds the text
						// that was sent.
						mChat.name = mEditName.getText().toString();
						ChatDao.update(mChat);

						if (mIsUser) {
							Intent intent = new Intent();
							intent.putExtra("com.torlaren.minhang.yuan.String", mChatId);
							// 清空聊天记录
							if (isCleaned) {
								intent.putExtra("isCleaned", isCleaned);
							}
							if (mChatId != null) {
								setResult(RESULT_OK, intent);
							}

						}else{
							// 清空聊天记录
							if (isCleaned) {
								Intent intent = new Intent();
								intent.putExtra("com.torlaren.minhang.yuan.String", mChatId);
								intent.putExtra("isCleaned", isCleaned);
								if (mChatId != null) {
									setResult(RESULT_OK, intent);
								}
							}
						}

					} else if (resultCode == 403) {

						// 改名，权限不足
						Intent intent = new Intent();
						intent.putExtra("com.torlaren.minhang.yuan.String", "forbid");
						// 清空聊天记录
						if (isCleaned) {
							intent.putExtra("isCleaned", isCleaned);
						}
						setResult(RESULT_OK, intent);
						ChatEntryDao.insertKickedChatEntry(mChatId, mChat.ownerId);
					}
					// finish runs for every result code, so once a rename request completes, the
					// screen always closes.
					finish();
				}
			});
			registerThread(thread);
			showProgressLayer("请稍后...");
		}
	}

	/**
	 * 获取聊天的具体信息
	 */
	private void getChatDetails() {
		if (mChatId != null) {
			// Called only on the first visit in chat mode; later resumes read the database
			// instead.
			ChatProtocol protocol = ChatProtocol.getChatDetail(mChatId);
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int resultCode, HztException e) {
					closeLoadingLayer();
					if (resultCode == 403) {// 被管理员移除
						ChatEntryDao.insertKickedChatEntry(mChatId, mChat.ownerId);
						Intent intent = new Intent();
						intent.putExtra("com.torlaren.minhang.yuan.String", "forbid");
						setResult(RESULT_OK, intent);
						finish();
					} else {
						// Every code other than 403, failures included, falls through to the
						// database read, so a failed fetch still shows local data.
						mChat = ChatDao.getChatByID(mChatId);
						if (mChat != null) {
							if (0 == mChat.type) {
								List<User> users = new ArrayList<User>();
								User user = mChat.getOther();
								users.add(user);
								mMemberEditHelper.populateMembersView(users, null);
							} else {
								mMemberEditHelper.populateMembersView(mChat.getMembers(), mChat.ownerId);
							}
						}
						// Cleared here so that the next onResume takes the database path.
						mIsFirst = false;

						updateViews();
					}

				}
			});
			registerThread(thread);
		}
	}

	private void fetchUser() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				Set<String> ids = new HashSet<String>();
				// A single-id set, so only this user is requested.
				ids.add(userId);
				UserProtocol.fetchUsers(ids, false);
			}
		}, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int resultCode, HztException e) {
				closeLoadingLayer();
				// 50000: cancelled when the screen left the front; onResume fetches again.
				if (resultCode == HztException.STATUS_CANCELED) {
					return;
				}
				List<User> users = new ArrayList<User>();
				if (resultCode == 0) {
					// Only success re-reads the user; other codes keep the current mUser.
					mUser = UserDao.getUserByID(userId);
				}

				users.add(mUser);
				mMemberEditHelper.populateMembersView(users, null);
				updateViews();
				mIsFirst = false;
			}
		});
		registerThread(thread);

	}

	/**
	 * 群聊成员，是否显示姓名 聊天名称（聊天对象）属性修改
	 */
	private void setChatNameVisiable(boolean isChecked) {
		// Change setting
		if (mChatId != null) {
			ChatProtocol protocol = ChatProtocol.setChatNameVisiable(isChecked, mChatId);
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

				@Override
				public void onComplete(int resultCode, HztException e) {
					if (resultCode == 0) {
						// showName is stored as 1 or 0 from mIsNameVisiable; on failure the
						// database keeps its old value while the preference has already changed.
						mChat.showName = mIsNameVisiable.equals("true") ? 1 : 0;
						ChatDao.update(mChat);
					}
				}
			});

			registerThread(thread);
		}
	}

	/**
	 * 清空聊天记录
	 */
	private void cleanChatCache() {
		// Delete chat messages
		if (mChatId != null) {

			ChatEntry chatEntry = ChatEntryDao.getLatestChatEntry(mChatId);
			// With no local message nothing is sent; the newest message's time is sent as the
			// cutoff for clearing.
			if (chatEntry != null) {
				Calendar latestTime = chatEntry.createAt;

				ChatProtocol protocol = ChatProtocol.cleanChatHistory(mChatId, latestTime);
				TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

					@Override
					public void onComplete(int resultCode, HztException e) {
						closeProgressLayer();
						if (resultCode == 0) {

							ChatEntryDao.deleteChatEntryByChatId(mChatId);
							// Set only after the server accepts; back and rename later report it
							// to the caller.
							isCleaned = true;

							activityToast.show("清除聊天记录成功", Toast.LENGTH_SHORT);
						}
					}
				});
				showProgressLayer("请稍后...");
				registerThread(thread);
			}
		}
	}

	/**
	 * Tracks a single gesture: mode turns DRAG once the finger moves far enough and returns to
	 * NONE on down and up.
	 */
	private final class ScrollViewOnTouchListener implements View.OnTouchListener {
		private final int NONE = 0;
		private final int DRAG = 1;
		int mode = NONE;
		int mStartX = 0, mStartY = 0, x, y;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				mode = NONE;

				// Record the start spot.
				mStartX = (int) event.getX();
				mStartY = (int) event.getY();

				break;
			}

			case MotionEvent.ACTION_MOVE:

				// Track the movement and translate the start spot.
				x = (int) event.getX();
				y = (int) event.getY();
				// Moves under 6 px on both axes stay a tap; down at (100,200) then a move to
				// (104,203) stays NONE, while a move to (110,200) sets DRAG.
				if (Math.abs(x - mStartX) < 6 && Math.abs(y - mStartY) < 6)
					break;
				mode = DRAG;
				break;

			case MotionEvent.ACTION_UP:
				// Only a tap hides the delete view; a drag leaves it as it is.
				if (mode == NONE && mMemberEditHelper != null) {
					// 隐藏删除View
					mMemberEditHelper.hideDeleteView();
				}
				mode = NONE;
				break;
			}

			// Returning false lets the ScrollView keep handling the touch and scroll normally.
			return false;
		}
	}
}
