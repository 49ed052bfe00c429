/*
 * Shows the stored push notifications as a list of at most 30 and opens the screen each one points
 * to when tapped. onResume and onNotificationReceived both call loadData, which reads PushDao into
 * PushAdapter; a tap goes through startPushActivity, which picks a note, user timeline, chat or
 * forum topic target by which id the push carries, then marks it read. A push from another school
 * opens a reusable confirm dialog whose OK button runs the switch protocol in the background.
 * Finishing the activity clears PushDao.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ChatDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.PushDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Chat;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.SchoolProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.UmengUpdateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NotificationCenterActivity extends BaseActivity
{
	/**
	 * Row cap passed to PushDao.getAll, so no more than 30 notifications are listed.
	 */
	private static final int LIST_MAX_SIZE = 30;
	private TextView mTextEmpty;
	private ListView mListView;
	private PushAdapter mAdapter;
	private AlertDialog mSwitchSchoolDialog = null;
	// 当前切换对话框对应的目标学校
	private String mSwitchTargetSchool = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notification_center_activity);

		TextView mTitleBar = (TextView) findViewById(R.id.title_bar_name);
		mTitleBar.setText(getString(R.string.noti_center_title));

		RelativeLayout mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
		mBackContainer.setVisibility(View.VISIBLE);
		ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
		mBackArrow.setVisibility(View.VISIBLE);
		TextView mBackLabel = (TextView) findViewById(R.id.back_label_text);
		mBackLabel.setText(getString(R.string.common_back));
		mBackContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HztApp.clickEReport("通知管理页面返回按钮");
				NotificationCenterActivity.this.onBackPressed();
			}
		});

		RelativeLayout mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
		mRightContainer.setVisibility(View.VISIBLE);
		TextView mRightBtn = (TextView) findViewById(R.id.title_right_bar);
		mRightBtn.setText(getString(R.string.menu_home));
		mRightContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HztApp.clickEReport("通知管理页面跳转主页");
				goHome();
			}
		});
		
		mTextEmpty = (TextView) findViewById(R.id.push_list_empty_text);
		mListView = (ListView) findViewById(R.id.push_list);
		
		// The adapter starts empty and is filled in onResume, which runs after onCreate, so the
		// first frame already has data.
		mAdapter = new PushAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				PushNotification noti = mAdapter.getItem(position);
				if (noti != null)
					startPushActivity(noti);
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		HztApp.setForeground();
		// Reloading on every resume picks up read flags and deletions made while another screen
		// was in front.
		loadData();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// The caller gets RESULT_OK whether or not any notification was opened.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	
	private void startPushActivity(PushNotification push)
	{
		// The broadcast goes out before any checks, so it is sent even when the tap ends in the
		// school dialog or in no navigation.
		final Intent pushBroadcast = new Intent();
		pushBroadcast.setAction(NoteDetailsActivity.ACTION_PUSH);
		sendBroadcast(pushBroadcast);

		// A push tagged with a non-empty school id other than the current one is not opened here;
		// it only offers the school switch and stays unread.
		if (push.sid != null && push.sid.length() > 0 && !push.sid.equals(AccountDao.getCurrentSchoolId()))
		{
			LogUtils.w("Received another school's push. current is "
					+ AccountDao.getCurrentSchoolId() + ", received is " +  push.sid);
			showSwitchSchoolDialog(push.sid);
			return;
		}
		
		Intent intent = null;
		
		// Ids are checked in a fixed order (note, user, chat, topic), so a push carrying several
		// ids opens only the first non-empty one.
		if (push.noteId != null && push.noteId.length() > 0)
		{
			Note note = NoteDao.getNoteByID(push.noteId);
			if (note != null && note.unsupportedType())
			{
				// 不支持的消息类型，不做处理
			}
			else if (note == null && push.isRead)
			{
				// A note missing locally is treated as deleted only if the push was already read;
				// an unread push with no local note still opens the note details screen.
				activityToast.show(R.string.activity_note_deleted, Toast.LENGTH_SHORT);
				deletePush(push);
				return;
			}
			else
			{				
				// The "push" extra lets the details screen tell it was opened from a notification.
				intent = new Intent(this, NoteDetailsActivity.class);
				intent.putExtra("push", "push");
				intent.putExtra("com.torlaren.minhang.yuan.noteid", push.noteId);
			}
		}
		else if (push.userId != null && push.userId.length() > 0)
		{
			intent = new Intent(this, UserTimelineActivity.class);
			intent.putExtra("com.torlaren.minhang.yuan.String", push.userId);
		}
		else if (push.chatId != null && push.chatId.length() > 0)
		{
			Chat chat = ChatDao.getChatByID(push.chatId);
			if (chat == null)
			{
				return;
			}
			
			// Example: a class group chat seen by a teacher who is not a doctor gets singleFlag
			// false, delFlag true and talkFlag true.
			boolean singleFlag = false;
			boolean delFlag = false;
			boolean talkFlag = false;
			//判断是否为单聊类型
			if (chat.type == 0) {
				singleFlag = true;
			} 
			// Speaking is allowed by default and only withdrawn below for class chats.
			talkFlag = true;
			//判断是否为班级群聊，若是，根据用户角色设置删除和发言权限
			if(chat.isClassChat()){
				String id = AccountDao.getCurrentUserId();
				User user = UserDao.getUserByID(id);
				// Looks up the current user each time, so role changes take effect on the next
				// tap.
				if (!user.isDoctor()) {
					delFlag = true;
				}
				if (!user.isTeacher() && !user.isFormMaster()) {
					talkFlag = false;
				}
			}
			intent = new Intent(this, ChatEntryActivity.class);
			intent.putExtra("com.torlaren.minhang.chat_entry_activity.chat_id", push.chatId);
			intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", singleFlag);
			intent.putExtra("com.torlaren.minhang.chat_entry_activity.del_flag", delFlag);
			intent.putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", talkFlag);
		}
		else if (push.topicId != null && push.topicId.length() > 0)
		{
			intent = new Intent(this, ForumTopicCommentsActivity.class);
			intent.putExtra("com.torlaren.minhang.yuan.String", push.topicId);
		}
		
		// With no target, as for an unsupported note type or a push with no ids, an update check
		// runs instead.
		if (intent != null)
			startActivity(intent);
		else
			UmengUpdateUtil.update(this, false);
		
		// Reached only when the push was not redirected, deleted or dropped for a missing chat;
		// the list shows the new read state on the next loadData.
		push.isRead = true;
		PushDao.update(push);
	}
	
	/**
	 * Deleting triggers an immediate reload so the row disappears without waiting for onResume.
	 */
	private void deletePush(PushNotification push)
	{
		PushDao.delete(push);
		loadData();
	}
	
	private void loadData()
	{
		final List<PushNotification> pushList = PushDao.getAll(LIST_MAX_SIZE);
		// On an empty result the adapter is not updated; only the empty text is shown and the list
		// is hidden.
		if (pushList.size() <= 0)
		{
			mTextEmpty.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
		else
		{
			mTextEmpty.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// updateItems replaces the whole contents, and notifyDataSetChanged must follow so the
			// ListView redraws.
			mAdapter.updateItems(pushList);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void goHome() {
		Intent intent = new Intent(this, MainBoardActivity.class);
		// CLEAR_TOP with SINGLE_TOP returns to an existing main board instance rather than
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	private class PushAdapter extends BaseAdapter {
		
		/**
		 * Owns its own copy of the rows, so later changes to the list passed in do not affect the
		 * adapter.
		 */
		private final List<PushNotification> items = new ArrayList<PushNotification>();
		
		public void updateItems(List<PushNotification> list)
		{
			items.clear();
			items.addAll(list);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public PushNotification getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are recycled: a new view is inflated only when none is given, and its child
			// views are cached in a Holder tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(NotificationCenterActivity.this).inflate(R.layout.notification_center_push_list_item, null);
				assert convertView != null;
				holder.alert = (TextView) convertView.findViewById(R.id.push_item_alert);
				holder.createAt = (TextView) convertView.findViewById(R.id.push_item_time);
				holder.arrow = (ImageView) convertView.findViewById(R.id.push_item_arrow);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (Holder) convertView.getTag();
			}
			
			PushNotification noti = getItem(position);
			// Alert text passes through EmotionManager so emoticon markup is rendered rather than
			// shown raw.
			EmotionManager.dealContent(holder.alert, noti.alert);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(noti.createTimeInMillis);
			holder.createAt.setText(DateUtil.timeString(cal));
			
			// Read and unread rows differ in text colour and arrow icon; both branches set both,
			// so a recycled view never keeps the other state.
			if(noti.isRead){
			    holder.alert.setTextColor(getResources().getColor(R.color.light_gray));
			    holder.arrow.setImageResource(R.drawable.notification_list_arrow);
			}
			else{
			    holder.alert.setTextColor(getResources().getColor(R.color.gray_black));
			    holder.arrow.setImageResource(R.drawable.notification_list_arrow_unread);
			}
			return convertView;
		}

		private class Holder {
			TextView alert;
			TextView createAt;
			ImageView arrow;
		}
	}
	
	private void goToAnotherSchool(final String targetSchool)
	{
		// The switch request runs on a task thread and its completion callback handles both
		// outcomes, closing the progress bar first in either case.
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(SchoolProtocol.switchToSchool(targetSchool), new TaskUtil.ProtocolCompletion()
		{
			@Override
			public void onComplete(int statusCode, HztException error) 
			{
				closeProgressBar();
				// Status 0 means success: the home timeline is brought to the top and this screen
				// finishes, which also clears stored pushes.
				if (statusCode == 0) {
					Intent intent = new Intent(NotificationCenterActivity.this, HomeTimelineActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
				else
				{
					onException(statusCode, error, -1);
				}
			}
		});
		
		// The progress bar is tied to the running thread and is started after the thread is
		// created.
		startProgressBar(R.string.common_processing, thread);
	}
	
	private void showSwitchSchoolDialog(final String targetSchool)
	{
		// The target is stored in a field so the cached dialog's OK handler, created only once,
		// always switches to the latest school rather than the first one.
		mSwitchTargetSchool = targetSchool;
		if (mSwitchSchoolDialog == null) {
			mSwitchSchoolDialog = new AlertDialog.Builder(this).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					goToAnotherSchool(mSwitchTargetSchool);
				}
			}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
		}
		
		// Falls back to a generic message when the school is not stored locally, so no name is
		// needed.
		School tSchool = SchoolDao.getSchoolByID(targetSchool);
		String message;
		if (tSchool != null) {
			message = getString(R.string.notification_switch_school_alert_message_format, tSchool.getAbbrName());
		} else {
			message = getString(R.string.notification_switch_school_alert_message);
		}
		mSwitchSchoolDialog.setMessage(message);
		mSwitchSchoolDialog.show();
	}

	@Override
	public void finish() {
		// Any path that calls finish, such as goHome or a successful school switch, empties the
		// stored notifications before the activity closes.
		PushDao.clear();
		super.finish();
	}

	@Override
	protected boolean onNotificationReceived(PushNotification push)
	{
		// The list reloads only when the insert reports success; the method returns true
		// regardless.
		if (push != null && PushDao.insert(push)) {
			loadData();
		}
		return true;
	}
}
