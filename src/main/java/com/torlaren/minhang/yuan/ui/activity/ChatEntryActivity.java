/*
 * Shows one conversation as a pull-to-refresh list and lets the user reply with text, a recorded
 * voice clip, a gallery or camera image, or a video; the entry type codes are 1 text, 2 voice, 3
 * image and 4 video. The chat is known by chat id, or for a one-to-one chat that may not exist yet
 * by the other user's id, and the chat id is filled in once the server returns one on send or on a
 * detail download. onResume starts a handler loop that calls chatEntryRefresh every 15 seconds
 * while no fetch is running and the last one did not fail, and onPause removes it. Network work
 * goes through TaskUtil.executeProtocol as a task plus a completion, and each completion reloads
 * the adapter from local DAO storage starting at the time of the last shown entry. Recording and
 * preview playback share mRecorder, mediaPlayer and runnables posted on one handler, and picked
 * media returns through onActivityResult.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ChatDao;
import com.torlaren.minhang.yuan.dao.ChatEntryDao;
import com.torlaren.minhang.yuan.dao.ChatExtraDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Chat;
import com.torlaren.minhang.yuan.entity.ChatEntry;
import com.torlaren.minhang.yuan.entity.ChatExtra;
import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.AbstractProtocol;
import com.torlaren.minhang.yuan.protocol.ChatProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.VideoProtocol;
import com.torlaren.minhang.yuan.publish_expression.Publish;
import com.torlaren.minhang.yuan.publish_expression.PublishExpression;
import com.torlaren.minhang.yuan.system.AudioManager;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.VideoManager;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.ChatEntryAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.ui.widget.AudioPlayerView;
import com.torlaren.minhang.yuan.util.AppLocationManager;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.SpfUtil;
import com.torlaren.minhang.yuan.util.StorageUtil;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.util.VideoUtil;
import com.torlaren.minhang.yuan.views.CustomEntryPanel;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * MediaRecorder.OnInfoListener stops a recording at its duration or size limit, the MediaPlayer
 * listeners serve both the recorded-clip preview and voice-message playback, and Publish lets the
 * expression panel write into the text input.
 */
public class ChatEntryActivity extends BaseActivity implements MediaRecorder.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, Publish {

	private static final String TAG = ChatEntryActivity.class.getSimpleName();
	/**
	 * Intent extra keys read in onCreate; when KEY_CHAT_ID is absent, onResume titles the screen
	 * from the user looked up by KEY_SINGLE_USER_ID.
	 */
	public static final String KEY_SINGLE_USER_ID = "com.torlaren.minhang.chat_entry_activity.single_user_id";
	public static final String KEY_CHAT_ID = "com.torlaren.minhang.chat_entry_activity.chat_id";
	/**
	 * Starting value of the one-to-one flag; onResume overwrites it from the stored chat's type
	 * whenever a chat id is known.
	 */
	public static final String KEY_SINGLE_FLAG = "com.torlaren.minhang.chat_entry_activity.single_flag";
	/**
	 * When false, long-press menus on other people's messages drop their first item (delete), see
	 * itemLongClickHandler.
	 */
	public static final String KEY_DEL_FLAG = "com.torlaren.minhang.chat_entry_activity.del_flag";

	/**
	 * When false, initSwitchReplyUI hides the whole reply bar, so the screen is read-only.
	 */
	public static final String KEY_TALK_FLAG = "com.torlaren.minhang.chat_entry_activity.talk_flag";

	private static final String SAVED_BUNDLE_KEY_IS_VIDEO = "com.torlaren.minhang.chat_entry_activity.bundles.is_video";

	/**
	 * setExpression refuses an insertion that would pass this many characters, while
	 * InputTextChangeWatcher only shows a toast once the text reaches it.
	 */
	private final int CHAT_ENTRY_CONTENT_MAX_LIMITED = 500;
	private String mChatId;
	/**
	 * Kept as the text "true" or "false", mirroring the per-chat preference value, and compared
	 * with it in onResume to decide whether the adapter must redraw.
	 */
	private String isNameVisiable;
	/**
	 * Creation time of the newest entry at the last jump to the bottom; chatEntryRefresh compares
	 * the newest stored time against it to decide whether to scroll again.
	 */
	private Calendar latestTime;

	// indicate chat type
	private Chat mChat;
	/**
	 * Other party of a one-to-one chat; if the activity was opened with a chat id only, onResume
	 * fills these from the chat.
	 */
	private User mSingleUser;
	private String mSingleUserId;

	/**
	 * Preference store whose keys are the name-visibility prefix followed by the chat id, so each
	 * chat has its own value.
	 */
	private SpfUtil spf;

	private PullToRefreshListView mListView;
	private ChatEntryAdapter mChatEntryAdapter;

	private EditText mEText;
	private View keyboardOverlay;
	private CustomEntryPanel mPanelView;
	private PublishExpression pubExss;

	private View mReplyCtrl;
	private TextView titleBar;
	private RelativeLayout mBackContainer;
	private RelativeLayout mRightContainer;

	private boolean mSingleFlag = false;
	private boolean mDelFlag = true;
	private boolean mTalkFlag = true;

	/**
	 * Set on the main thread just before sendChatEntry(3) or sendChatEntry(4) and read by that
	 * send's background task.
	 */
	private String mImagePath;
	private String mVideoPath;

	//voice components
	public final int ARG_STATE_AUDIO_PLAY = 1;
	public final int ARG_STATE_AUDIO_PAUSE = 2;
	public final int ARG_STATE_AUDIO_STOP = 3;
	private AudioManager audioManager = AudioManager.getInstance();

	private String audioUrl;

	private AudioPlayerView mAudioPlayer;

	private Button btn_switch;
	private Button btn_record;
	private RelativeLayout messageLayout;
	private RelativeLayout audioControlLayout;
	private RelativeLayout recordingLayout;
	private TextView tv_currentTime;
	private RelativeLayout playLayout;
	private ImageView iv_paly;
	private Button btn_cancle;
	private Button btn_send;
	private TextView tv_playPreview;
	private TextView tv_playCurrentTime;
	private Button expressBtn;
	private MediaRecorder mRecorder;
	private MediaPlayer mediaPlayer;

	private Button btnPublishSend;

	/*语音消息录制的临时文件路径*/
	private String recordTempPath;
	//语音消息已录制时间
	private int recordTime;

	/**
	 * Set to STATE_PLAY by recorderPlay and back to STATE_RECORD when the preview is sent,
	 * re-recorded or found too short.
	 */
	private final int STATE_RECORD = 1;
	private final int STATE_PLAY = 2;
	private int state = STATE_RECORD;
	/**
	 * refreshing is read and cleared under refreshLock; pull-to-refresh does nothing while it is
	 * true, and both refresh completions clear it only on success.
	 */
	private Object refreshLock = new Object();
	private boolean refreshing = false;

	/**
	 * true puts the reply bar in voice mode, showing the record button in place of the text input;
	 * flipped by the switch button.
	 */
	private Boolean isRecord = false;
	/**
	 * true from onCreate until the first chatEntryRefresh completes; that first fetch asks for the
	 * newest page without a since time, shows the loading layer, clears unread counts and always
	 * scrolls to the bottom.
	 */
	private boolean isFirstLoad = false;

	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper and every
	 * timer and delayed scroll posted here runs there.
	 */
	private Handler handler = new Handler();

	private Runnable updateTimeTask;
	private Runnable updatePlayTimeTask;
	/**
	 * The periodic refresh chain; only one is kept, startTimerRefreshChatEntry removes any
	 * previous one first.
	 */
	private RefreshRunnable refreshRunnable;

	/**
	 * refreshChatEntry is true while a chatEntryRefresh request runs, so the timer does not start
	 * an overlapping one. refreshFail is set by a failed refresh other than 403 or cancel, and
	 * stops the timer chain until a later refresh succeeds.
	 */
	private boolean refreshChatEntry = false;
	private boolean refreshFail = false;
	
	/**
	 * Tells the REQUEST_CHOOSE_IMAGE result which MediaStore column to query and whether to send a
	 * video or filter an image; both picker launches share one request code, so this flag is the
	 * only distinction.
	 */
	private boolean isVideo = false;
	
	/** for video **/
	private VideoManager videoManager = VideoManager.getInstance();

	/**
	 * Makes the record button a toggle: false means the next tap starts recording, true means it
	 * stops. Automatic stops reset it too.
	 */
	boolean isClickRecord = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_entry_activtiy);
		// Stops setup when the inherited mInitViewFail flag is set, leaving every view field
		// unassigned.
		if (mInitViewFail) {
			return;
		}
		Bundle extras = getIntent().getExtras();
		// Without extras there is no chat or user to show, so the screen closes immediately.
		if (extras == null) {
			finish();
			return;
		}

		//初始化actionBar
		titleBar = (TextView) findViewById(R.id.title_bar_name);
		mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
		mBackContainer.setVisibility(View.VISIBLE);
		ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
		mBackArrow.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.back_label_text)).setText("返回");
		mBackContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatEntryActivity.this.onBackPressed();
				HztApp.clickEReport("聊天页面返回");
			}
		});

		mRightContainer = (RelativeLayout) findViewById(R.id.re_right_btn_container);
		mRightContainer.setVisibility(View.VISIBLE);
		ImageView mRightImage = (ImageView) findViewById(R.id.title_right_notice);
		mRightImage.setBackgroundResource(R.drawable.chat_setting);
		mRightContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("设置聊天界面");
				Intent intent_to_chat_setting = new Intent(ChatEntryActivity.this,ChatSettingActivity.class);
				// With no chat yet, settings get the user id and flag true. Otherwise they get the
				// chat id and flag false. The result comes back as REQUEST_CHAT_SETTING.
				if(mChat==null){
					intent_to_chat_setting.putExtra("com.torlaren.minhang.yuan.String",mSingleUserId);
					intent_to_chat_setting.putExtra("com.torlaren.minhang.yuan.flag",true);	
				}else{
					intent_to_chat_setting.putExtra("com.torlaren.minhang.yuan.String",mChatId);
					intent_to_chat_setting.putExtra("com.torlaren.minhang.yuan.flag",false);
				}
				startActivityForResultWithTitle(intent_to_chat_setting, REQUEST_CHAT_SETTING, curTitle);
			}
		});


		// Bundle.getBoolean returns false for a missing key, so these replace the field defaults:
		// a missing KEY_TALK_FLAG hides the reply bar and a missing KEY_DEL_FLAG restricts
		// deletion.
		mTalkFlag = extras.getBoolean(KEY_TALK_FLAG);
		mDelFlag = extras.getBoolean(KEY_DEL_FLAG);
		mSingleFlag = extras.getBoolean(KEY_SINGLE_FLAG);

		mChatId = extras.getString(KEY_CHAT_ID);
		mSingleUserId = extras.getString(KEY_SINGLE_USER_ID);

		// Local database lookups; mChat stays null when the chat is not stored yet, and the
		// settings button then sends the user id instead.
		if (mChatId != null) {
			mChat = ChatDao.getChatByID(mChatId);
		}

		if (mSingleUserId != null) {
			mSingleUser = UserDao.getUserByID(mSingleUserId);
		}

		if (isSingleChatWithService()) {
		}
		curTitle = getResources().getString(R.string.chat_list_title);
		mListView = (PullToRefreshListView) findViewById(R.id.chat_entry_list);
		// Only the pull-down header is used; onLoadMore merely stops the indicators.
		mListView.setPullLoadEnable(false);
		mListView.setHeaderTextString(getResources().getString(R.string.loading_label),
				getResources().getString(R.string.pull_down_load_more_label),
				getResources().getString(R.string.release_load_more_label));
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Ignores the gesture while a backward load is marked running; the lock keeps this
				// read consistent with completions that clear the flag.
				synchronized (refreshLock) {
					if (refreshing) {
						return;
					}
				}

				// until is the creation time of the oldest shown entry (adapter index 0), so the
				// backward load asks for entries older than it; with an empty list it stays null
				// and the request has no upper bound.
				Calendar until = null;

				if (mChatEntryAdapter != null) {
					ChatEntry chatEntry = (ChatEntry)mChatEntryAdapter.getItem(0);
					if (chatEntry != null) until = chatEntry.createAt;
				}
				chatEntryBackRefresh(until);
			}

			@Override
			public void onLoadMore() {
				onLoadFinish();
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean ret = true;
				// Row 0 is the pull-to-refresh header, so list position p maps to adapter index p
				// - 1; position 1 is item 0, and the header or a row past the data is ignored but
				// still reported as handled.
				if (position <= 0 || position > mChatEntryAdapter.getCount()) return ret;

				int pos = position - 1;
				ChatEntry ce = (ChatEntry)mChatEntryAdapter.getItem(pos);
				if (ce == null) {
					ret = false;
				} else {
					itemLongClickHandler(ce,pos);
				}

				return ret;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position <= 0 || position > mChatEntryAdapter.getCount()) return;
				ChatEntry ce = (ChatEntry)mChatEntryAdapter.getItem(position - 1);
				if (ce != null) {
					// Tapping opens video entries in the streaming player and image entries in the
					// photo viewer; text and voice entries do nothing here.
					if (4 == ce.type) {
						startVideoPlayActivity(ce);
					} else if (3 == ce.type) {
						startPhotoViewActivity(ce);
					} else if (2 == ce.type) {

					}
					if (1 == ce.type) {

					} else if (2 == ce.type) {

					} else if (3 == ce.type) {

					} else if (4 == ce.type) {

					}
				}
			}
		});

		keyboardOverlay = (View) findViewById(R.id.keyboard_temp);
		// Any touch on the overlay hides the keyboard; returning false leaves the touch unconsumed
		// so it still reaches the view's normal handling.
		keyboardOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager inputmanger = (InputMethodManager) (mEText.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE));
				if (inputmanger.isActive()) {
					inputmanger.hideSoftInputFromWindow(mEText.getWindowToken(), 0);
				}
				return false;
			}
		});
		mAudioPlayer = (AudioPlayerView) findViewById(R.id.audio_player);

		initRecordUI();
		initSwitchReplyUI();
		spf = new SpfUtil(this, "com.torlaren.minhang.yuan.namevisiable");
		// 获取聊天是否显示姓名的值  spf中没有则再去db中获取
		if (mChat != null) {
			checkNameVisiableValue();
		} else {
			isNameVisiable = "false";
		}
		mChatEntryAdapter = new ChatEntryAdapter(this, this,isNameVisiable.equals("true")?true:false);
		mListView.setAdapter(mChatEntryAdapter);

		// Set last, so the first refresh posted by onResume takes the first-load path.
		isFirstLoad = true;
	}

	// 从spf和db中取姓名是否可见的值
	private void checkNameVisiableValue() {

		// 从spf中获取   姓名是否可见
		String isNameVisiableSpf = spf.getPrefsStr("com.torlaren.minhang.yuan.namevisiable."+mChatId, null);
		int isNameVisiableDB = mChat.showName;
		// 比较spf和db中的值  以spf中的值为主，并同步到db
		if(isNameVisiableSpf != null){
			isNameVisiable = isNameVisiableSpf;

			if("true".equals(isNameVisiableSpf)){
				if(isNameVisiableDB == 0)
					try {
						mChat.showName = 1;
						ChatDao.update(mChat);
						ChatProtocol protocol = ChatProtocol.setChatNameVisiable(true, mChatId);
						protocol.execute();

					} catch (Exception e) {
						e.printStackTrace();
					}
			} else if("false".equals(isNameVisiableSpf)){
				if(isNameVisiableDB == 1)
					try {
						mChat.showName = 0;
						ChatDao.update(mChat);
						ChatProtocol protocol = ChatProtocol.setChatNameVisiable(false, mChatId);
						protocol.execute();

					} catch (Exception e) {
						e.printStackTrace();
					}
			}

		}else{
			if(isNameVisiableDB == 1){
				spf.putStringPrefs("com.torlaren.minhang.yuan.namevisiable."+ mChatId, "true");
				isNameVisiable = "true";    
			}else{
				spf.putStringPrefs("com.torlaren.minhang.yuan.namevisiable."+ mChatId, "false");
				isNameVisiable = "false";
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从db中获取显示姓名的值
		if (mChatId != null) {
			mChat = ChatDao.getChatByID(mChatId);
			if (mChat == null) {
				finish();
				return;
			}
			// Chat type 0 is one-to-one; sendChatEntry turns this flag into the chat type it
			// sends.
			mSingleFlag = mChat.type == 0;
			//显示群名称或用户名
			curTitle = (mChat != null && mChat.name != null && mChat.name.length() > 0)
					? mChat.name
					: mChat.type == 0 ? mChat.getOther().getFullName() : mChat.getChatDisplayName();

			// When opened by chat id only, the user id is taken from the chat so that sends and
			// the settings screen carry it.
			if (mSingleFlag && mSingleUserId == null) {
				mSingleUser = mChat.getOther();
				if (mSingleUser != null) mSingleUserId = mSingleUser.id;
			}

			// The adapter is told and redrawn only when the stored value differs from the one
			// already shown.
			String nameVisiable = spf.getPrefsStr("com.torlaren.minhang.yuan.namevisiable."+ mChatId, null);
			if (nameVisiable != null) {
				// 判断spf中的值是否是最新的值
				if (!nameVisiable.equals(isNameVisiable)) {
					isNameVisiable = nameVisiable;
					if(nameVisiable.equals("true")){
						mChatEntryAdapter.setNameVisiable(true);
					}else{
						mChatEntryAdapter.setNameVisiable(false);
					}
					mChatEntryAdapter.notifyDataSetChanged();
				}
			}
			if(nameVisiable != isNameVisiable)isNameVisiable = nameVisiable;
		} else {
			// No chat id means a one-to-one chat not created yet; the title comes from the user
			// fetched in onCreate.
			mSingleFlag = true;
			curTitle = mSingleUser.getFullName();
		}

		titleBar.setText(curTitle);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// If the input method is active for the text field, the expression and attachment panels
		// are closed so they are not shown together with the keyboard.
		if(imm.isActive(mEText)){
			pubExss.hidden();
			mPanelView.hidePanel();
		}
		// The first refresh runs right away because the runnable is posted without delay; later
		// ones follow every 15 seconds.
		startTimerRefreshChatEntry();
	}

	@Override
	protected void onPause() {
		// Pauses a playing voice message and marks it paused in the adapter, then stops the
		// refresh loop and hides the player view.
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			audioOnPause();
		}
		removeRefreshChatEntry();
		mAudioPlayer.hide();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Frees the player and recorder, which also removes their timers.
		mediaPlayRelease();
		recorderRelease();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Enter inserts a line break through insertEndOfLine instead of the default key action,
		// and returns true so the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			insertEndOfLine(mEText);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Check to see whether this is a single chat with service
	 * @return bool
	 */
	private boolean isSingleChatWithService() {
		return mSingleUserId != null && mSingleUserId.equals(AccountDao.secretaryId);
	}

	/**
	 * 初始化发送区域MODE CHANGE
	 */
	private void initSwitchReplyUI(){
		// Without talk permission the whole reply area is hidden, and the controls below are still
		// wired but unreachable.
		mReplyCtrl = (View) findViewById(R.id.message_reply);
		if (mTalkFlag) {
			mReplyCtrl.setVisibility(View.VISIBLE);
		} else {
			mReplyCtrl.setVisibility(View.GONE);
		}
		btn_switch = (Button)findViewById(R.id.text_voice_switch);

		messageLayout = (RelativeLayout)findViewById(R.id.text_reply);
		mEText = (EditText)findViewById(R.id.message_reply_text_input);
		// Click, touch and gaining focus all call showSubmitAttach, so any way into the text field
		// closes both panels and asks for the keyboard; the touch listener returns false to let
		// the field handle the touch as well.
		mEText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("聊天内容文本框");
				showSubmitAttach(true);
			}
		});

		mEText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showSubmitAttach(true);
				return false;
			}
		});

		mEText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				//这个判断不准确
				if (v.isFocused()) {
					showSubmitAttach(true);
				}
			}
		});

		btnPublishSend = (Button)findViewById(R.id.message_reply_send_button);
		// EmotionTextWatcher receives the voice switch, the send button and an
		// InputTextChangeWatcher capped at the 500-character limit.
		mEText.addTextChangedListener(new EmotionTextWatcher(mEText, btn_switch, btnPublishSend, new InputTextChangeWatcher(CHAT_ENTRY_CONTENT_MAX_LIMITED)));
		btn_record = (Button)findViewById(R.id.voice_reply);
		expressBtn= (Button)findViewById(R.id.input_exp_btn);
		mPanelView = (CustomEntryPanel)findViewById(R.id.reply_chart_pannel);
		// The video, photo and camera actions each launch their picker and fold the panel; the
		// emotion action swaps to the expression panel instead.
		mPanelView.setPannelClictListener(new CustomEntryPanel.PannelClickListener() {
			@Override
			public void videoClickHandle() {
				enterVideoGallery();
				mPanelView.hidePanel();
			}

			@Override
			public void photoClickHandle() {
				enterImageGallery();
				mPanelView.hidePanel();
			}

			@Override
			public void emotionClickHandle() {
				showPubExssPannel();
			}

			@Override
			public void cameraClickHandle() {
				entryCamera();
				mPanelView.hidePanel();
			}
		});
		RelativeLayout actionContainer = (RelativeLayout)findViewById(R.id.reply_expression_container);
		pubExss = new PublishExpression(this, actionContainer, 2);
		expressBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("表情发送");
				togglePannel();
			}
		});
		// Flipping isRecord and rebuilding the bar moves between text and voice mode.
		btn_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("文字语音切换");
				isRecord = !isRecord;
				switchReplyUI();
			}
		});
		// Sends only when the text has a non-whitespace character, so "   " is ignored; the send
		// task reads the field again on its own thread.
		btnPublishSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HztApp.clickEReport("聊天发送");
				String text = mEText.getText().toString();
				if(null != text && text.length() > 0 && text.trim().length() > 0)
					sendChatEntry(1);
			}
		});
		// First tap releases any player, resets the adapter's play state and starts recording;
		// second tap stops recording and opens the preview.
		btn_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isClickRecord == false){
					mediaPlayRelease();
					audioOnStopUI();   //停止音频播放
					recordStart();
					isClickRecord = true;
					LogUtils.e("record...");
				}else{
					recorderStop();
					isClickRecord = false;
				}

			}
		});
		// Without audio support the switch is hidden, so voice mode cannot be entered.
		if (SystemUtil.isAudioSupport()) {
			btn_switch.setVisibility(View.VISIBLE);
		} else {
			btn_switch.setVisibility(View.GONE);
		}

	}

	private void switchReplyUI(){
		// Voice mode closes both panels, hides the text field, shows the record button in its idle
		// look and hides the keyboard. Text mode refocuses the field and re-enables the switch,
		// which recordStart disables.
		if(isRecord){
			pubExss.hidden();
			mPanelView.hidePanel();
			btn_switch.setBackgroundResource(R.drawable.publish_keyboard_button_selector);
			mEText.setVisibility(View.GONE);
			btn_record.setVisibility(View.VISIBLE);
			btn_record.setText(R.string.voice_record_record);
			btn_record.setTextColor(Color.parseColor("#cecece"));
			btn_record.setBackgroundResource(R.drawable.voice_record_rerecord_button);
			InputMethodManager inputmanger = (InputMethodManager) (mEText.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE));
			if (inputmanger.isActive()) {
				inputmanger.hideSoftInputFromWindow(mEText.getWindowToken(), 0);
			}
			
		}else{
			mEText.requestFocus();
			btn_switch.setEnabled(true);
			btn_switch.setBackgroundResource(R.drawable.publish_voice_button_selector);
			mEText.setVisibility(View.VISIBLE);
			btn_record.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化录音模式UI
	 */
	private void initRecordUI() {
		audioControlLayout = (RelativeLayout) findViewById(R.id.voice_record_layout);
		recordingLayout = (RelativeLayout) findViewById(R.id.voice_record_rl);
		tv_currentTime = (TextView) findViewById(R.id.voice_record_time_current);
		playLayout = (RelativeLayout) findViewById(R.id.voice_record_play_rl);
		iv_paly = (ImageView) findViewById(R.id.voice_record_play_icon);
		btn_cancle = (Button) findViewById(R.id.voice_record_play_rerecord_button);
		btn_send = (Button) findViewById(R.id.voice_record_play_send_button);
		tv_playPreview = (TextView) findViewById(R.id.voice_record_play_preview);
		tv_playCurrentTime = (TextView) findViewById(R.id.voice_record_play_time);

		// The recording and preview area stays hidden until a recording starts.
		audioControlLayout.setVisibility(View.GONE);
		iv_paly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a player present the icon toggles pause and resume; without one it builds a
				// new player for the recorded file through recorderPlay.
				if(mediaPlayer != null){
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						iv_paly.setImageResource(R.drawable.voice_play_active);
						tv_playPreview.setText(R.string.voice_play_preview);
					} else {
						mediaPlayer.start();
						iv_paly.setImageResource(R.drawable.voice_pause_active);
						tv_playPreview.setText(R.string.voice_play_pause);
					}
				}else{
					recorderPlay();
				}

			}
		});
		// Releases the preview, closes the area and sends the clip as type 2 only when at least
		// one second was counted; the clip path and length are read later by the send task.
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mediaPlayRelease();
				state = STATE_RECORD;
				audioControlLayout.setVisibility(View.GONE);
				if(recordTime >= 1)
					sendChatEntry(2);
				btn_switch.setEnabled(true);
			}
		});
		// Discards the clip without sending; the file stays on disk until the next recordStart
		// deletes it.
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				state = STATE_RECORD;
				audioControlLayout.setVisibility(View.GONE);
				mediaPlayRelease();
				btn_switch.setEnabled(true);
			}
		});
	}

	/**
	 * 录音中更新语音显示时间
	 */
	private void setRecordingCurrentTimeUI(int recordSeconds){
		// Reads the recordTime field and pads one digit: 7 shows "07''", 42 shows "42''".
		if(recordTime < 10){
			tv_currentTime.setText( "0" + recordTime + "''");
		}else{
			tv_currentTime.setText(recordTime + "''");
		}
	}

	/**
	 * 录音开始，更新录音模式UI
	 */
	private void setRecordingUI(){
		btn_record.setFocusable(true);
		btn_record.setText(R.string.voice_record_release);
		btn_record.setBackgroundResource(R.drawable.voice_record_rerecord_button_pressed);
		btn_record.setTextColor(Color.WHITE);
		audioControlLayout.setVisibility(View.VISIBLE);
		playLayout.setVisibility(View.GONE);
		recordingLayout.setVisibility(View.VISIBLE);
		// The counter restarts at zero, and any earlier tick runnable is removed so only one chain
		// counts.
		recordTime = 0;
		setRecordingCurrentTimeUI(recordTime);
		if(updateTimeTask != null){
			handler.removeCallbacks(updateTimeTask);
			updateTimeTask = null;
		}
		if(updateTimeTask == null){
			updateTimeTask = new Runnable(){
				@Override
				public void run() {
					// Each tick runs only while the recorder exists. At the 120th tick, about two
					// minutes, recording stops automatically; otherwise the label updates and the
					// next tick is posted one second later. recorderRelease removes the chain,
					// freezing the count at the recorded length.
					if (mRecorder != null) {
						recordTime++;
						if(recordTime >= 120){
							recorderStop();
							isClickRecord = false;
						}else{
							setRecordingCurrentTimeUI(recordTime);
							handler.postDelayed(updateTimeTask, 1000);
						}
						
					}
				}
			};
		}
		handler.postDelayed(updateTimeTask, 1000);
	}

	private void setRecordFailUI(){
		btn_record.setText(R.string.voice_record_record);
		btn_record.setTextColor(Color.parseColor("#cecece"));
		btn_record.setBackgroundResource(R.drawable.voice_record_rerecord_button);
		audioControlLayout.setVisibility(View.GONE);
	}

	/**
	 * 录音结束,更新录音模式UI
	 */
	private void setRecordStopUI(){
		btn_record.setText(R.string.voice_record_record);
		btn_record.setTextColor(Color.parseColor("#cecece"));
		btn_record.setBackgroundResource(R.drawable.voice_record_rerecord_button);
		// A stop before the first tick (recordTime 0) discards the clip and shows a too-short
		// toast; otherwise the area switches to playback with the recorded length, e.g. "15''".
		if(recordTime < 1){
			state = STATE_RECORD;
			audioControlLayout.setVisibility(View.GONE);
			activityToast.show(R.string.voice_record_too_short, Toast.LENGTH_LONG);
		}else{
			recordingLayout.setVisibility(View.GONE);
			playLayout.setVisibility(View.VISIBLE);
			tv_playCurrentTime.setText(recordTime + "''");
			tv_playPreview.setText(R.string.voice_play_preview);
			iv_paly.setImageResource(R.drawable.voice_play_active);

		}

	}

	/**
	 * 长按后的选择菜单弹窗
	 * @param ce 聊天条目对象
	 */
	private void itemLongClickHandler(final ChatEntry ce,int pos){

		// Stops any preview playback before the menu opens.
		mediaPlayRelease();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView titleTV = new TextView(this.mActivity);
		titleTV.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		titleTV.setBackgroundColor(Color.parseColor("#5b7fc9"));
		titleTV.setTextColor(Color.parseColor("#e5e5e5"));
		titleTV.setPadding(10, 25, 0, 25);
		titleTV.setTextSize(20);
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setText(getString(R.string.note_detail_choose_way));

		CharSequence[] menu = null;
		boolean isSelftChatEntry = ce.userId.equals(AccountDao.getCurrentUserId()) ? true : false;
		// Menu resources by type: text, voice, and a shared one for image and video; any other
		// type gets no menu.
		if (ce.type == 1) {
			menu = (CharSequence[]) getResources().getTextArray(R.array.chat_entry_long_click_menu);
		} else if(ce.type == 2){
			menu = (CharSequence[]) getResources().getTextArray(R.array.chat_entry_long_click_delete_menu);
		} else if (ce.type == 3 || ce.type == 4) {
			menu = (CharSequence[]) getResources().getTextArray(R.array.chat_entry_long_click_del_save_menu);
		} else {
			return;
		}
		// When the entry is someone else's and deletion is not allowed, the first item (delete) is
		// dropped. If only one item would remain, no menu is shown. longClickMenuListener reads
		// indexes knowing this shift.
		if(isSelftChatEntry==false&&mDelFlag==false){
		    List<CharSequence> menuList = new ArrayList<CharSequence>(Arrays.asList(menu));
		    menuList.remove(0);
		    if(menuList.size()==1)return ;
		    menu = new CharSequence[menuList.size()];
		    for (int i = 0; i < menuList.size(); i++) {
		    	menu[i]=menuList.get(i);
			}
		}
		
		
	    builder.setItems(menu, new longClickMenuListener(ce));
		builder.setCustomTitle(titleTV);
		AlertDialog localAlertDialog = builder.create();
		localAlertDialog.show();
	}

	/**
	 * 处理长按菜单点击事件
	 */
	public class longClickMenuListener implements DialogInterface.OnClickListener{
		private ChatEntry chatEntry;

		public longClickMenuListener(ChatEntry chatEntry){
			this.chatEntry = chatEntry;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
            // The meaning of which depends on whether the delete item is present, matching the
            // trimming in itemLongClickHandler: with it, 0 deletes and 1 copies or saves; without
            // it, 0 copies or saves. The remaining index only resets the audio play state.
            boolean isSelftChatEntry = chatEntry.userId.equals(AccountDao.getCurrentUserId()) ? true : false;
			switch (which) {
			case 0:
				if(isSelftChatEntry||mDelFlag){
					deleteChatEntry(chatEntry);
				}else{
					handleChatEntryMenu(chatEntry);
				}
				break;
			case 1:
				if(isSelftChatEntry||mDelFlag){
					handleChatEntryMenu(chatEntry);
				}else{
					audioOnStopUI();   //停止音频播放;
				}

				break;
			case 2:
				audioOnStopUI();   //停止音频播放;
				break;
			}
			dialog.dismiss();
		}
		
	}
/**
 * 长按后点击“复制”“保存”后的对应操作
 * @param chatEntry
 */
	private void handleChatEntryMenu(final ChatEntry chatEntry){
		// Text goes to the clipboard through android.text.ClipboardManager, with a toast on any
		// exception; image and video entries are saved, and other types only reset the play state.
		if (chatEntry.type == 1) {
			try {

				ClipboardManager cb = (ClipboardManager) HztApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
				if (cb != null) cb.setText(chatEntry.content);
			} catch (Exception e) {
				activityToast.show(R.string.copy_to_clipboard_fail, Toast.LENGTH_SHORT);
			}
		} else if (chatEntry.type == 4 || chatEntry.type == 3) {
				saveMedia(chatEntry.type, chatEntry.content);
		} else {
			audioOnStopUI();   //停止音频播放
		}
	}

	/**
	 * 删除聊天记录
	 * @param chatEntry
	 */
	private void deleteChatEntry(final ChatEntry chatEntry){
		if (chatEntry!=null) {
			// Deletes on the server first. A 404 (not found) is handled the same as success, so
			// the local row and the adapter item are removed in both cases; a deleted voice entry
			// also resets the play state. The loading layer shows after the task is registered and
			// closes in the completion.
			ChatProtocol chatProtocol = ChatProtocol.deleteChatEntry(chatEntry.chatId,chatEntry.id);
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(chatProtocol, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int code, HztException exception) {
					closeLoadingLayer();
					if (code == 0||code==404) {
						ChatEntryDao.deleteChatEntryById(chatEntry.id);
						int position=mChatEntryAdapter.getItemPosition(chatEntry.id);
						if (position!=-1) {
							if(chatEntry.type==2){
								mChatEntryAdapter.setPlayState(ARG_STATE_AUDIO_STOP, 0);
							}
							mChatEntryAdapter.chatEntryList.remove(position);
							mChatEntryAdapter.notifyDataSetChanged();
						}
					}else{
						audioOnStopUI();   //停止音频播放;
						onException(code, exception, -1);
					}
				}
			});
			registerThread(thread);
			showLoadingLayer();

		}

	}

	/**
	 * Download detailed single chat info, mChatId
	 */
	private void downloadSingleChat() {
		// Asks the server for the one-to-one chat with mSingleUserId; when a chat id comes back,
		// the chat is loaded and its display name becomes the title. With no id the title stays
		// unchanged.
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				//execute single chat info download protocol
				ChatProtocol protocol = ChatProtocol.getChatSingleDetail(mSingleUserId);
				protocol.execute();
				mChatId = protocol.getChatId();
				if (mChatId != null) {
					mChat = ChatDao.getChatByID(mChatId);
					curTitle = mChat.getChatDisplayName();
				}
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				// Views are touched on the main thread only.
				titleBar.setText(curTitle);
			}
		});
		registerThread(thread);
	}

	/**
	 * 加载聊天内容
	 */
	private void chatEntryRefresh() {
		// Without a chat id there is nothing to fetch, so a one-to-one screen first tries to learn
		// its chat through downloadSingleChat.
		if (mChatId == null) {
			if (mSingleUserId != null) {
				downloadSingleChat();
			}
		} else {
			// Marks a fetch in flight so RefreshRunnable skips starting another; the completion
			// clears it whatever the result.
			setRefreshChatEntry(true);
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
				@Override
				public void execute() throws Exception {
					// The first load passes no since time and the first-load flag, asking for the
					// newest page of 30; later loads pass the newest stored entry's time so only
					// newer entries come.
					Calendar since = null;
					if (!isFirstLoad) {
						ChatEntry ce = ChatEntryDao.getLastChatEntryByChatId(mChatId);
						if (ce != null) {
							since = ce.createAt;
						}
					}
					ChatProtocol protocol = ChatProtocol.getChatEntryList(mChatId, 30, since, null, isFirstLoad);
					protocol.execute();
				}
			}, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int code, HztException exception) {
					// After the first load, the unread counts in the chat's two ChatExtra records
					// (kinds 1 and 2) are set to zero.
					if (isFirstLoad) {
						closeLoadingLayer();
						//清除红点，并重置未读数据个数为0
						if (mChatId != null) {
							ChatExtra chatExtraUnread = ChatExtraDao.getChatExtraByChatId(mChatId, 1);
							if (chatExtraUnread != null) {
								chatExtraUnread.unread = 0;
								ChatExtraDao.updateChatExtra(chatExtraUnread);
							}
							ChatExtra chatExtra = ChatExtraDao.getChatExtraByChatId(mChatId, 2);
							if (chatExtra != null) {
								chatExtra.unread = 0;
								ChatExtraDao.updateChatExtra(chatExtra);
							}
						}
					}
					setRefreshChatEntry(false);
					if (code == 0) {
						// Success clears the failure flag, which keeps the timer chain alive.
						setRefreshFailFlag(false);
						// Reloads the adapter from storage starting at the time of the last shown
						// item; with an empty list since stays null.
						Calendar since = null;
						if (mChatEntryAdapter != null) {
							int size = mChatEntryAdapter.getCount();
							if (size > 0) {
								ChatEntry doodle = (ChatEntry)mChatEntryAdapter.getItem(size - 1);
								since = doodle.createAt;
							}
							mChatEntryAdapter.loadChatEntrys(mChatId, since, null);
							mChatEntryAdapter.notifyDataSetChanged();
						}
						//修改成如果原有列表中有历史消息，则不会定位至底部
						splashHandler.post(new Runnable() {
							@Override
							public void run() {
								ChatEntry newLatestChatEntry = ChatEntryDao.getLatestChatEntry(mChatId);
								if (newLatestChatEntry != null) {
									Calendar newLatestTime = newLatestChatEntry.createAt;
									// DateUtil decides whether the newest stored time counts as
									// newer than latestTime; only then does the list jump to the
									// bottom and latestTime advance.
									boolean successToSetBottom = DateUtil.compareLatestTimeAndOldLatestTime(newLatestTime, latestTime);
									if (successToSetBottom) {
										latestTime = newLatestTime;
										mListView.setSelection(mListView.getAdapter().getCount() - 1);
									}

								}
							}


						});

						synchronized (refreshLock) {
							refreshing = false;
						}
						// The first load always lands at the bottom and records the newest entry's
						// time as the reference for later comparisons.
						if(isFirstLoad){
							mListView.setSelection(mListView.getCount() - 1);
							ChatEntry latestChatEntry = ChatEntryDao.getLatestChatEntry(mChatId);
							if(latestChatEntry!=null){
								latestTime = ChatEntryDao.getLatestChatEntry(mChatId).createAt;
								Log.e("hzt", "chatEntryRefresh isFirstLoad latestTime " + latestTime.getTime());
							}
						}
						onLoadFinish();
					} else if (code == 403 || code == HztException.STATUS_CANCELED) {
					} else {
						// Any other error sets refreshFail, which ends the timer chain at its next
						// run, and reports the error.
						setRefreshFailFlag(true);
						onException(code, exception, -1);
					}

					// Cleared after every completion, so even a failed first load is not repeated
					// as a first load.
					isFirstLoad = false;
				}
			});
			registerThread(thread);
			// Only the first load shows the loading layer; the periodic polls run without it.
			if (isFirstLoad) {
			    showLoadingLayer();
			}

		}
	}

	/**
	 * 下拉刷新历史数据
	 * @param until
	 */
	private void chatEntryBackRefresh(final Calendar until) {
		if (mChatId == null) {
			onLoadFinish();
		} else {
			// Asks the server for up to 30 entries created before until, the oldest shown entry's
			// time.
			ChatProtocol protocol = ChatProtocol.getChatEntryList(mChatId, 30, null,until,false);
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int code, HztException exception) {
					closeLoadingLayer();
					if (code == 0) {
						Calendar until = null;
						if (mChatEntryAdapter != null) {
							int beforeRefreshCount = mChatEntryAdapter.getCount();
							ChatEntry chatEntry = (ChatEntry)mChatEntryAdapter.getItem(0);
							if (chatEntry != null){
								until = chatEntry.createAt;
							}
							if (until != null) {
								// Reloads the adapter bounded by the current first item's time, or
								// without bound if the list is empty.
								mChatEntryAdapter.loadChatEntrys(mChatId, null, until);
							} else {
								mChatEntryAdapter.loadChatEntrys(mChatId, null, null);
							}
							mChatEntryAdapter.notifyDataSetChanged();
							int afterRefreshCount = mChatEntryAdapter.getCount();
							// Repositions only when the list grew by two or more. For example 20
							// entries before and 50 after selects row 30, keeping the view near
							// where the earlier first entry now sits instead of jumping to the
							// top.
							if(afterRefreshCount-1 > beforeRefreshCount){
								mListView.setSelection(afterRefreshCount - beforeRefreshCount);
								Log.e("hzt", "chatEntryBackRefresh setSelection count" + (afterRefreshCount - beforeRefreshCount));	
							}
						}
						onLoadFinish();
						synchronized(refreshLock) {
							refreshing = false;
						}
					} else {
						onException(code, exception, -1);
					}
					// Stops the header indicator on every path, including errors; refreshing is
					// cleared only on success.
					onLoadFinish();
				}
			});
			registerThread(thread);
		}
	}

	/**
	 * 加载完毕
	 */
	private void onLoadFinish() {
		if(mListView != null){
			mListView.stopRefresh();
			mListView.stopLoadMore();
		}
	}

	/**
	 * 音频播放结束
	 */
	private void audioOnStopUI() {
		// Tells the adapter that playback stopped, with zero seconds left, and redraws.
		if(mChatEntryAdapter != null){
			mChatEntryAdapter.setPlayState(ARG_STATE_AUDIO_STOP, 0);
			mChatEntryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * audio pause
	 */
	private void audioOnPause() {
		// Called from onPause only when the player is playing, so pause() is not reached with a
		// null player there.
		if(mChatEntryAdapter != null){
			mediaPlayer.pause();
			mChatEntryAdapter.setPlayState(ARG_STATE_AUDIO_PAUSE, 0);
			mChatEntryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 音频播放
	 */
	private void audioOnPlay() {
		// Marks playing and replaces the countdown runnable. Each run, while the player plays,
		// remaining whole seconds are (duration - position) / 1000; for 9500 ms and position 2300
		// ms that is 7. The chain stops reposting when playback ends or the player is released.
		mChatEntryAdapter.setPlayState(ARG_STATE_AUDIO_PLAY, 0);
		if (updatePlayTimeTask != null) {
			handler.removeCallbacks(updatePlayTimeTask);
			updatePlayTimeTask = null;
		}
		if (updatePlayTimeTask == null) {
			updatePlayTimeTask = new Runnable(){
				@Override
				public void run() {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						int time = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000;
						mChatEntryAdapter.setPlayState(ARG_STATE_AUDIO_PLAY, time);
						mChatEntryAdapter.notifyDataSetChanged();
						handler.postDelayed(updatePlayTimeTask, 1000);
						LogUtils.e("MESSAGE_REFRESH", "time " + time);
					}
				}
			};
		}
		handler.post(updatePlayTimeTask);
		mChatEntryAdapter.notifyDataSetChanged();
	}

	private void mediaPlayNewStart(String audioPathString){
		mediaPlayReset();

		// MediaPlayer.create returns null when the source cannot be opened, which gives a toast
		// instead of playback.
		if (audioPathString != null && audioPathString.length() > 0) {
			Uri uri = Uri.parse(audioPathString);
			mediaPlayer = MediaPlayer.create(this, uri);
			if(mediaPlayer != null){
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.start();
				audioOnPlay();
			}else{
				activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Playback of a voice message runs through the AudioPlayerView; own messages get the left-hand
	 * selector and others the plain one, the same drawable for both states.
	 */
	public void audioOnClickHandle(String url,int len,TextView txtTimer,boolean isSelf,ImageView btnControl){
		mAudioPlayer.playUrl(this, url);
		if(isSelf){
			mAudioPlayer.setPlayStateChangeListener(new AudioPlayerView.OnPlayerStateChangeListener(txtTimer,btnControl,len,
					R.drawable.btn_video_selector_left,R.drawable.btn_video_selector_left));
		}else{
			mAudioPlayer.setPlayStateChangeListener(new AudioPlayerView.OnPlayerStateChangeListener(txtTimer,btnControl,len,
					R.drawable.btn_video_selector,R.drawable.btn_video_selector));
		}
	}

	/**
	 * 开启录音
	 */
	private void recordStart(){
		// Recording needs mounted external storage; without it the user gets a toast and nothing
		// starts.
		if (!StorageUtil.isExtMediaMounted()) {
			activityToast.show(R.string.voice_record_no_sd, Toast.LENGTH_LONG);
			return;
		}

		// The temp file from AudioManager is deleted first so every recording starts a fresh file
		// at the same path.
		File fPath = new File(AudioManager.getInstance().getTempFilePath(null));
		if (fPath != null && fPath.exists()) {
			fPath.delete();
		}

		try{
			recordTempPath = fPath.getAbsolutePath();
			// MediaRecorder must be configured in this order, source, format, encoder, output
			// file, then prepare and start; an existing recorder is reused.
			if(mRecorder == null){
				mRecorder = new MediaRecorder();
			}
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			mRecorder.setOutputFile(fPath.getAbsolutePath());
			// setMaxDuration is in milliseconds, so 120,500,000 is about 33.5 hours; the 120-tick
			// counter in setRecordingUI and the size limit of 1024 * 1024 * 2 = 2,097,152 bytes
			// are what end a recording, the latter through onInfo.
			mRecorder.setMaxDuration(120500000);
			mRecorder.setMaxFileSize(1024 * 1024 * 2);//2m

			mRecorder.setOnInfoListener(this);
			mRecorder.prepare();
			mRecorder.start();
			// The switch is disabled so the mode cannot change mid-recording; sending,
			// re-recording or returning to text mode enables it again.
			setRecordingUI();
			btn_switch.setEnabled(false);			
		} catch (IOException e) {
			recorderRelease();
			activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
			setRecordFailUI();
		} catch (RuntimeException e) {
			recorderRelease();
			activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
			setRecordFailUI();
		} catch (Exception e){
			recorderRelease();
			activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
			setRecordFailUI();
		}
	}

	/**
	 * 在设定的最大录制时间或文件大小到达时，自动中断录音
	 */
	private void recorderStop(){
		if (mRecorder != null) {
			try {
				// MediaRecorder.stop throws a RuntimeException when nothing valid was recorded,
				// for example when stopped right after starting; that case is treated as a failed
				// recording instead of a too-short one.
				mRecorder.stop();
				recorderRelease();
                setRecordStopUI();
			} catch (RuntimeException e) {
				recorderRelease();
				setRecordFailUI();
				activityToast.show(R.string.voice_record_fail, Toast.LENGTH_LONG);
				e.printStackTrace();
			}
		}

	}

	private void recorderRelease(){
		// Releasing also removes the tick runnable, so the counter keeps the recorded length for
		// sending.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;

			if(updateTimeTask != null){
				handler.removeCallbacks(updateTimeTask);
				updateTimeTask = null;
			}
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Only the duration and file-size limits are handled, and only while a recorder is still
		// active, so a stop by tap or tick is not repeated.
		if (mr != null && (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
				|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
						&& mRecorder != null) {
			recorderStop();
			isClickRecord = false;
			if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
				recordTime = 120500;
			}
		}
	}

	/**
	 * Shows the pause icon and replaces the countdown runnable. It keeps posting while paused,
	 * showing an unchanged value, until mediaPlayRelease removes it.
	 */
	private void recorderPlayUI(){
		iv_paly.setImageResource(R.drawable.voice_pause_active);
		tv_playPreview.setText(R.string.voice_play_pause);

		if(updatePlayTimeTask != null){
			handler.removeCallbacks(updatePlayTimeTask);
			updatePlayTimeTask = null;
		}
		updatePlayTimeTask = new Runnable(){
			@Override
			public void run() {
				if (mediaPlayer != null) {
					int current = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000;
					tv_playCurrentTime.setText(current + "''");
					handler.postDelayed(updatePlayTimeTask, 1000);
				}
			}
		};
		handler.post(updatePlayTimeTask);
	}

	/**
	 * Plays the recorded temp file; state becomes STATE_PLAY only if the player could be created.
	 */
	private void recorderPlay(){
		Uri uri = Uri.parse(recordTempPath);
		mediaPlayReset();
		mediaPlayer = MediaPlayer.create(this, uri);
		if(mediaPlayer != null){
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.start();
			state = STATE_PLAY;
			recorderPlayUI();
		}else{
			activityToast.show(R.string.voice_play_fail, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Unlike mediaPlayRelease, this neither removes the countdown runnable nor restores the label;
	 * the callers post a fresh runnable right after.
	 */
	private void mediaPlayReset(){
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Stops, releases and forgets the player, removes its countdown and resets the preview label
	 * to the recorded length, for example back to "15''".
	 */
	private void mediaPlayRelease(){
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;

			if (updatePlayTimeTask != null) {
				handler.removeCallbacks(updatePlayTimeTask);
				updatePlayTimeTask = null;
				tv_playCurrentTime.setText(recordTime + "''");    //手动停止服务或者点击发送后时间恢复到录制时长
			}

		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Serves both preview and voice-message playback, so both the adapter state and the
		// preview controls return to their idle look.
		mediaPlayRelease();
		audioOnStopUI();
		if(iv_paly != null && tv_playPreview != null){
            iv_paly.setImageResource(R.drawable.voice_play_active);
            tv_playPreview.setText(R.string.voice_play_preview);
        }
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtils.e("onError", "onError!!!!!!!!!");
		// Returning false makes MediaPlayer call onCompletion after an error, so the same cleanup
		// runs.
		return false;
	}

	/**
	 * 发送聊天信息
	 * @param chatEntryType
	 */
	private void sendChatEntry(final int chatEntryType) {
		// The whole send runs in the task. Location is attached only when the current profile has
		// lbs enabled, and the chat type is 0 for one-to-one and 1 otherwise. The content is the
		// text field for type 1 and a file path for the other types, with the recorded seconds
		// added for voice.
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				String loc = null;
				Profile profile = ProfileDao.getCurrent();
				if (profile != null && profile.lbs) {
					loc = AppLocationManager.getInstance().place;
				}

				int chatType = mSingleFlag ? 0 : 1;
				String content = null;
				String filePath = null;
				int voiceLen = 0;
				if (chatEntryType == 1) {
					content = mEText.getText().toString();
				}else if(chatEntryType == 2){
					filePath = recordTempPath;
					voiceLen = recordTime;
				}else if (chatEntryType == 3) {
					filePath = mImagePath;
				} else if (chatEntryType == 4) {
					filePath = mVideoPath;
				}

				// mSingleUserId goes along so a first message can create the one-to-one chat; the
				// returned chat id is then kept and the chat loaded.
				ChatProtocol chatProtocol = ChatProtocol.sendChatEntry(chatType, chatEntryType, mChatId, content, filePath, loc, voiceLen, mSingleUserId);
				chatProtocol.execute();
				if (mChatId == null && mSingleFlag) {
					mChatId = chatProtocol.getChatId();
					if (mChatId != null) {
						mChat = ChatDao.getChatByID(mChatId);
					}
				}

				// Fetches entries newer than the newest stored one, so the sent entry and any
				// others are in local storage before the completion reloads the adapter.
				ChatEntry lastChatEntry = ChatEntryDao.getLastChatEntryByChatId(mChatId);
				Calendar since = null;
				if (lastChatEntry != null) {
					since = lastChatEntry.createAt;
				}
				ChatProtocol clusterProtocol = ChatProtocol.getChatEntryList(mChatId, 30, since, null,false);
				clusterProtocol.execute();
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				closeLoadingLayer();
				// On success the adapter loads from the last shown item's time, a text send clears
				// the field, and the list scrolls to the end; 403 shows a forbidden toast and
				// other codes a generic failure toast.
				if (code == 0) {
					int size = mChatEntryAdapter.getCount();
					Calendar since = null;
					if(size > 0){
					    ChatEntry chatEntry = (ChatEntry) mChatEntryAdapter.getItem(size - 1);
					    since = chatEntry.createAt;
					}


					mChatEntryAdapter.loadChatEntrys(mChatId, since, null);
					mChatEntryAdapter.notifyDataSetChanged();
					if (chatEntryType == 1) mEText.setText("");

					mListView.setSelection(mListView.getCount() - 1);
					Log.e("hzt", "sendChatEntry setSelection count" + (mListView.getCount() - 1));
				} else if (code == 403) {
					activityToast.show(R.string.chat_entry_send_forbidden, Toast.LENGTH_LONG);
				} else {
					activityToast.show(R.string.chat_entry_send_fail, Toast.LENGTH_LONG);
				}
			}
		});
		registerThread(thread);
		// The loading layer stays until the completion closes it.
		showLoadingLayer();
	}

	/**
	 * onSelected Expression
	 * @param text
	 * @param resID
	 * @param whiteIndex
	 */
	@Override
	public void setExpression(String text, int resID, int whiteIndex) {
		StringBuffer messageStr = new StringBuffer(mEText.getText().toString());
		int lengthTotal = messageStr.length();

		int currentSelection;
		if(text != null && text.length() >= 1){
			// For whiteIndex 5 the characters after the first two are read as a hexadecimal code
			// point, and that single code point becomes the inserted text.
			if(whiteIndex == 5){
				int[] illgel = new int[]{Integer.parseInt(text.substring(2, text.length()), 16)};
				text = new String(illgel, 0, 1);
			}
			// Inserts at the cursor only if the result stays within 500 characters: 498 + 2 is
			// accepted, 499 + 2 is silently dropped. The cursor then moves past the inserted text.
			if(text.length() + lengthTotal <= CHAT_ENTRY_CONTENT_MAX_LIMITED){
				// append after cursor
				currentSelection = mEText.getSelectionEnd();
				messageStr.insert(currentSelection,text);
				mEText.setText(messageStr);
				currentSelection += text.length();
				mEText.setSelection(currentSelection);
			}
		}
	}

	@Override
	public void setText(CharSequence text, int whiteIndex) {
		// Appends at the end and puts the cursor whiteIndex characters before the end; with "[]"
		// appended and whiteIndex 1 the cursor lands between the brackets.
		mEText.append(text);  
		mEText.setSelection(mEText.getText().length()-whiteIndex);
	}

	@Override
	public void showsoftinput() {
		InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Flag value 1 is InputMethodManager.SHOW_IMPLICIT. Half a second later the list scrolls
		// to its last row so the newest entry stays visible above the keyboard.
		if (manager != null && manager.showSoftInput(mEText, 1));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(mListView.getCount() - 1);
				Log.e("hzt", "showsoftinput setSelection count" + (mListView.getCount() - 1));
			}
		}, 500);
		
	}

	/**
	 * 隐藏表情和附件面板并弹出键盘
	 * @param isShowInputMethod
	 */
	@Override
	public void showSubmitAttach(boolean isShowInputMethod) {
		// Closes both panels and brings up the keyboard; the parameter does not change the
		// behaviour.
		pubExss.hidden();
		mPanelView.hidePanel();
		showsoftinput();
	}

	public void hideSubmitAttach() {
		try {

			// Hides the keyboard, then opens the attachment panel; a NullPointerException is sent
			// to analytics instead of crashing.
			InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View docView = getWindow().getDecorView();
			if (docView != null) {
				m.hideSoftInputFromWindow(docView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			showEntryPannel();
		} catch (NullPointerException e) {
			UmengAnalyticsUtil.errorReport(e);
		}
	}
	
	private void showEntryPannel() {
		// The delayed scroll lets the panel take its height before the list is moved to its last
		// row.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(mListView.getCount() - 1);
				Log.e("hzt", "showEntryPannel setSelection count" + (mListView.getCount() - 1));
			}
		}, 500);
		mPanelView.showPanne();
	}
	
	/**
	 * show expression icons pannel
	 */
	private void showPubExssPannel() {
		// Only acts when the expression panel is hidden; the attachment panel is folded first so
		// only one panel shows.
		if (pubExss.getVisibility() == View.GONE) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(mListView.getCount() - 1);
					Log.e("hzt", "showPubExssPannel setSelection count" + (mListView.getCount() - 1));
				}
			}, 500);
			if (mPanelView.isShown()) mPanelView.hidePanel();
			pubExss.show();
		}
	}

	/**
	 * 点击表情选择按钮，显示表情和选择面板
	 */
	private void togglePannel() {
		// If neither panel is showing, the keyboard goes down and the attachment panel comes up;
		// otherwise both panels close and the keyboard returns.
		int expVisibility = pubExss.getVisibility(); 
		if (!(expVisibility == View.VISIBLE) &&!mPanelView.isShown()) {
			hideSubmitAttach();
		} else {
			showSubmitAttach(true);
		}
	}
	
	private void setRefreshFailFlag(Boolean flag) {
		refreshFail = flag;
	}

	private Boolean getRefreshFailFlag() {
		return refreshFail;
	}

	private void setRefreshChatEntry(Boolean flag) {
		refreshChatEntry = flag;
	}

	private Boolean getRefreshChatEntry() {
		return refreshChatEntry;
	}


	/**
	 * Removes any earlier runnable before posting a new one, so repeated resumes never run two
	 * refresh chains.
	 */
	private void startTimerRefreshChatEntry() {
		if (refreshRunnable != null) {
			handler.removeCallbacks(refreshRunnable);
			refreshRunnable = null;
		}
		refreshRunnable = new RefreshRunnable();
		handler.post(refreshRunnable);
	}

	private void removeRefreshChatEntry() {
		if (refreshRunnable != null) {
			handler.removeCallbacks(refreshRunnable);
			refreshRunnable = null;
			LogUtils.d(TAG, "removeRefreshChatEntry");
		}
	}
	
	/**
	 * Gallery and video picks share REQUEST_CHOOSE_IMAGE; isVideo is what tells the result apart.
	 */
	private void enterImageGallery() {
		isVideo = false;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		Intent wrapperIntent = Intent.createChooser(intent, null);
		startActivityForResult(wrapperIntent, REQUEST_CHOOSE_IMAGE);
	}
	
	private void enterVideoGallery(){
		isVideo = true;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("video/*");
		Intent wrapperIntent = Intent.createChooser(intent, null);
		startActivityForResult(wrapperIntent, REQUEST_CHOOSE_IMAGE);
	}
	
	/**
	 * The camera screen answers with REQUEST_CAMERA_WITH_DATA, carrying a path, a video flag and
	 * the destination type that must match IMAGE_DEST_SESSION.
	 */
	private void entryCamera () {
		isVideo = false;
		Intent intent = new Intent(this, ImageChooseActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.Type", ImageChooseActivity.IMAGE_DEST_SESSION);
        intent.putExtra("com.torlaren.minhang.camera_activity.length_limitation", CameraActivity.LENGTH_SHORT);
        intent.putExtra("com.torlaren.minhang.yuan.flag", false);
		startActivityForResultWithTitle(intent, REQUEST_CAMERA_WITH_DATA, curTitle, curTitlePicId);
	}
	
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		// Only RESULT_OK is handled; cancelled pickers and screens change nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CHOOSE_IMAGE: {
				if (data == null || data.getData() == null) {
					Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
					return;
				}
				// Starts from the URI's own path and replaces it with the MediaStore DATA column
				// when the query succeeds; any exception leaves the URI path in place.
				String dataType = isVideo ? MediaStore.Video.Media.DATA : MediaStore.Images.Media.DATA;
			    String path = data.getData().getPath();
			    Uri uri = data.getData();

			    String[] projection = {dataType};
			    try{
				    Cursor actualImageCursor = this.managedQuery(uri, projection, null, null, null);
				    if (null != actualImageCursor) {
					    int actual_image_column_index = actualImageCursor.getColumnIndexOrThrow(dataType);
					    actualImageCursor.moveToFirst();
					    path = actualImageCursor.getString(actual_image_column_index);
				    }
			    }catch(Exception e){
			    	
			    }
			    if(isVideo){
				    if (path == null) {
				    	Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
				    	break;
				    }
				    File file = new File(path);
				    // Videos over 1024 * 1024 * 50 = 52,428,800 bytes are refused. Images go
				    // through FilterImageActivity and come back as REQUEST_FILTER_IMAGE.
				    if(file.length() > 1024 * 1024 * 50){
				    	Toast.makeText(this, R.string.upload_video_too_large, Toast.LENGTH_LONG).show();
				    }else{
				    	mVideoPath = path;
				    	sendChatEntry(4);
				    }
			    }else{
				    filterImage(requestCode, path);
			    }
				break;
			}
			case REQUEST_CAMERA_WITH_DATA:
				if (data != null) {
					String path = data.getStringExtra("com.torlaren.minhang.yuan.String");
					isVideo = data.getBooleanExtra("com.torlaren.minhang.yuan.flag", false);
					int type = data.getIntExtra("com.torlaren.minhang.yuan.Type", -1);
					// The result is used only when it has a non-empty path and the session
					// destination. A video path is sent as is, while an image result is JSON that
					// ImageEntry.fromJson turns into the actual file path.
					if (path != null && path.length() > 0 && type == ImageChooseActivity.IMAGE_DEST_SESSION) {
						if(isVideo){
							mVideoPath = path;
							sendChatEntry(4);
						}else{
							mImagePath=path;
							ImageEntry ie = ImageEntry.fromJson(mImagePath);
							mImagePath=ie.actualPath;
							sendChatEntry(3);
						}
						
					}
				}
				break;
			case REQUEST_FILTER_IMAGE:
				if (data != null){
					// The filter screen also answers with JSON, and its actual path is what gets
					// sent as type 3.
					mImagePath = data.getStringExtra("com.torlaren.minhang.yuan.String");

					ImageEntry ie = ImageEntry.fromJson(mImagePath);
					mImagePath=ie.actualPath;
					sendChatEntry(3);
				}
				break;
				// 从聊天设置界面返回
			case REQUEST_CHAT_SETTING:
				// A result of "close" ends this screen, any other non-null result becomes the chat
				// id, and isCleaned empties the adapter's history cache.
				if(data!=null){
	                String result = data.getStringExtra("com.torlaren.minhang.yuan.String");
	                boolean isCleaned = data.getBooleanExtra("isCleaned", false);
	                if(result!=null){
	                	if(result.equals("close")){
		                	finish();
		                }else{
		                	mChatId = data.getStringExtra("com.torlaren.minhang.yuan.String");
		                }
	                }
	                if (isCleaned) mChatEntryAdapter.cleanHistoryCache();
				}
				break;
			}
		}
	}
	
	private void filterImage(int requestCode,String imagePath) {
		if(imagePath!=null){
			Intent it=new Intent(this, FilterImageActivity.class);
			it.putExtra("image_path", imagePath);
			it.putExtra("image_source", requestCode);
			startActivityForResult(it, REQUEST_FILTER_IMAGE);
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // isVideo must survive from launching the picker to onActivityResult. If the activity is
        // recreated in between, REQUEST_CHOOSE_IMAGE would otherwise read the image DATA column for a video.
        if (outState != null) {
            outState.putBoolean(SAVED_BUNDLE_KEY_IS_VIDEO, isVideo);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Bundle.getBoolean gives false when the key is missing, so an absent value means
            // image.
            isVideo = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_IS_VIDEO);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    

	/**
	 * Scrolls the list to the bottom when the input's line count changes while it is at most 3
	 * lines, because a taller input covers the last rows. For example going from 1 to 2 lines
	 * schedules a scroll after 500 ms; beyond 3 lines prevLineCount is left unchanged and no
	 * scroll happens.
	 */
	private class InputTextChangeWatcher implements TextWatcher {

		private int prevLineCount = 1;
		private final int MAX_LINE_COUNT = 3;
		int maxLength = -1;

		public InputTextChangeWatcher(int maxLength) {
			this.maxLength = maxLength;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			int length = s.toString().length();
			// Shows the limit toast on every change at or above 500 characters; the text itself is
			// not cut here.
			if (maxLength > 0 && length >= maxLength) {
				activityToast.show(R.string.common_input_reach_limit, Toast.LENGTH_LONG);
			}

			int cur = mEText.getLineCount();
			if (cur <= MAX_LINE_COUNT) {
				if (cur != prevLineCount) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mListView.setSelection(mListView.getCount() - 1);
							Log.e("hzt", "afterTextChanged setSelection count" + (mListView.getCount() - 1));
						}
					}, 500);

					prevLineCount = cur;
				}
			}
		}
	}

    /**
     * A handler bound to the activity's looper that handles no messages; chatEntryRefresh uses it
     * only to post the bottom-scroll check.
     */
    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        };
    };

	@Override
    protected boolean onNotificationReceived(PushNotification push) {
    	boolean handled = false;

    	// Every type-10 push with a chat id is reported as handled, but only a group chat whose id
    	// matches the open one triggers a refresh.
    	if (push.type == 10) {
    		if (push.chatId != null && push.chatId.length() > 0) {
    			handled = true;
    			if (!mSingleFlag) {
    				if (mChatId != null && push.chatId.equals(mChatId)) {
    				    Log.e("hzt", "onNotificationReceived chatEntryRefresh");
    					chatEntryRefresh();
    				}
    			}
    		}
    	}

    	return handled;
    }

	private void startVideoPlayActivity(final ChatEntry chatEntry) {
		// The entry content is the video URL, and the preview picture URL is that content with
		// "/i" appended; playback does not start until the user asks.
		Intent intent = new Intent(this, StreamingMediaPlayActivity.class);
		intent.putExtra("com.torlaren.minhang.streaming_activity.video_url", chatEntry.content);
		intent.putExtra("com.torlaren.minhang.streaming_activity.video_pic_url", chatEntry.content + "/i");
		intent.putExtra("com.torlaren.minhang.streaming_activity.play_immediately", false);
		intent.putExtra("com.torlaren.minhang.streaming_activity.use_local_file", false);
		intent.putExtra("com.torlaren.minhang.streaming_activity.hls_supported", false);
		intent.putExtra("com.torlaren.minhang.yuan.Type", 0);
		startActivity(intent);
	}
	
	private void startPhotoViewActivity(ChatEntry chatEntry) {
        Intent intent = new Intent(this, PhotoViewActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.String", chatEntry.content);
        intent.putExtra("com.torlaren.minhang.yuan.Type", 0);
        startActivity(intent);
    }

	/**
	 * Save kinds for DownloadAndSaveCompletionListener, separate from the entry type codes 3 and 4
	 * that saveMedia receives.
	 */
	private final int TYPE_PHOTO = 1;
    private final int TYPE_VIDEO = 2;
	private void saveMedia(int saveType, String saveUrl) {
		if (saveType == 3) {

			// For an image, imagePath is the cached original and originalPath the saved-copy path;
			// with no saved path nothing happens. With a cached original, FileUtil.copyFile gets
			// both paths only when the saved copy does not exist, the copy is registered with the
			// album, and a toast names the media folder. Without a cached original it is
			// downloaded behind a progress bar.
			String imagePath = DownloadedImageManager.getInstance().getImagePathIfExist(saveUrl, ImageProtocol.Shrink.ORIGINAL);
			String originalPath = DownloadedImageManager.getInstance().getSavedPath(saveUrl);
			if (originalPath != null) {
				if (imagePath != null) {
					try {
						if (!FileUtil.fileExists(originalPath)) {
							FileUtil.copyFile(originalPath, imagePath);
							ImageUtil.associateImageToAlbum(originalPath);
						}   
						String pathString = StorageUtil.getOriginalMediaPath();
						activityToast.show(String.format(getString(R.string.photo_saved), pathString), Toast.LENGTH_LONG);
					} catch (Exception e) {
						activityToast.show(getResources().getString(R.string.photo_saved_failed), Toast.LENGTH_LONG);
					}
				} else {
					TaskUtil.TaskThread downThread = TaskUtil.executeProtocol(new ImageDownloaderTask(saveUrl),
							new DownloadAndSaveCompletionListener(TYPE_PHOTO, saveUrl));
					startRoundProgressBar(R.string.photo_view_downloading, downThread);
				}
			}
			} else if (saveType == 4) {
				// A cached video is copied by SaveVideoTask without a progress bar; otherwise
				// DownLoadVideoTask downloads it with one.
				String videoPath = videoManager.getFilePathIfExist(saveUrl); 
				if (videoPath != null) {
					TaskUtil.executeProtocol(new SaveVideoTask(saveUrl),
							new DownloadAndSaveCompletionListener(TYPE_VIDEO, saveUrl));
				} else {
					TaskUtil.TaskThread downThread = TaskUtil.executeProtocol(new DownLoadVideoTask(saveUrl),
							new DownloadAndSaveCompletionListener(TYPE_VIDEO, saveUrl));
					startRoundProgressBar(R.string.video_saving, downThread);
				}
			}
		}
   
    private class ImageDownloaderTask extends AbstractTask {

        private String mSaveUrl;

        public ImageDownloaderTask(String saveUrl) {
            mSaveUrl = saveUrl;
        }

        @Override
        public void execute() throws Exception {
            // Downloads the original image with progress reported to this activity, then performs
            // the same saved-copy step as saveMedia. Failures become HztException codes so the
            // completion sees a code: IllegalArgumentException as a decode error, everything else
            // as a save-file error.
            ImageProtocol p = new ImageProtocol(DownloadedImageManager.getInstance(), mSaveUrl,
                    ImageProtocol.Shrink.ORIGINAL, new ImageProtocol.DownloadProgressListener(ChatEntryActivity.this));
            p.execute();
            String src = DownloadedImageManager.getInstance().getImagePathIfExist(mSaveUrl, ImageProtocol.Shrink.ORIGINAL);
            String originalPath = DownloadedImageManager.getInstance().getSavedPath(mSaveUrl);
            if (!FileUtil.fileExists(originalPath)) {
                try {
                    FileUtil.copyFile(originalPath, src);
                    ImageUtil.associateImageToAlbum(originalPath);
                } catch (IllegalArgumentException e) {
                    throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
                } catch (IOException e) {
                    throw new HztException(HztException.IO_SAVE_FILE_EXCEPTION);
                } catch (Exception e) {
                    throw new HztException(HztException.IO_SAVE_FILE_EXCEPTION);
                }
            }
        }

    }

	private class DownloadAndSaveCompletionListener implements TaskUtil.ProtocolCompletion {
        
        private String mSaveUrl;
        int type;
        
        public DownloadAndSaveCompletionListener(int type, String saveUrl) {
        	this.type = type;
            mSaveUrl = saveUrl;
        }

        @Override
        public void onComplete(int code, HztException exception) {
            // Success toasts the media folder. A cancel deletes the cached file for that URL if
            // one exists, and any other code shows "Failed".
            closeLoadingLayer();
            switch (type) {
			case TYPE_PHOTO:
				if (code == 0) {
					String pathString = StorageUtil.getOriginalMediaPath();
					activityToast.show(String.format(getString(R.string.photo_saved), pathString), Toast.LENGTH_LONG);

				} else if (code == HztException.STATUS_CANCELED) {
					String src = DownloadedImageManager.getInstance().getImagePathIfExist(mSaveUrl, ImageProtocol.Shrink.ORIGINAL);
					if (FileUtil.fileExists(src)) {
						FileUtil.fileDelete(src);
						LogUtils.d("originalImageDownLoad", "Original picture delete");
					}
				} else {
					activityToast.show("Failed", Toast.LENGTH_LONG);
				}
				break;

			case TYPE_VIDEO:
				if (code == 0) {
					String pathString = StorageUtil.getOriginalMediaPath();
					activityToast.show(String.format(getString(R.string.video_saved), pathString), Toast.LENGTH_LONG);

				} else if (code == HztException.STATUS_CANCELED) {
					String src = videoManager.getFilePathIfExist(mSaveUrl);
					if (FileUtil.fileExists(src)) {
						FileUtil.fileDelete(src);
						LogUtils.d("originalImageDownLoad", "Original video delete");
					}
				} else {
					activityToast.show("Failed", Toast.LENGTH_LONG);
				}
				break;

			default:
				break;
			}
        }
    }

    private class DownLoadVideoTask extends AbstractTask {

    	private String mSaveUrl;

		public DownLoadVideoTask(String saveUrl) {
			mSaveUrl = saveUrl;    
		}

    	@Override
    	public void execute() throws Exception {
    		// Progress updates the bar only while the activity is showing; after the download the
    		// video goes through the same copy-and-register step as SaveVideoTask.
    		VideoProtocol p = new VideoProtocol(mSaveUrl, new AbstractProtocol.ProgressListener() {

				@Override
				public void onProgressChanged(int progress) {
					if (ChatEntryActivity.this.isShowing()) {
						ChatEntryActivity.this.setProgressBarProgress(progress);
					}
				}
			});
    		p.execute();
    		String destVideoPath = videoManager.getSavedPath(mSaveUrl);
    		if (!FileUtil.fileExists(destVideoPath)) {
    			try {
    				FileUtil.copyFile(destVideoPath, videoManager.getFilePathIfExist(mSaveUrl));
    				VideoUtil.associateVideoToAlbum(destVideoPath);
    			} catch (IllegalArgumentException e) {
    				throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
    			} catch (IOException e) {
    				throw new HztException(HztException.IO_SAVE_FILE_EXCEPTION);
    			}
    		}
    	}

    }

	private class SaveVideoTask extends AbstractTask {

    	private String mSaveUrl;

		public SaveVideoTask(String saveUrl) {
			mSaveUrl = saveUrl;    
		}

    	@Override
    	public void execute() throws Exception {
    		// Skips the copy when the saved file already exists, so saving twice gives the success
    		// toast without copying again.
    		String destVideoPath = videoManager.getSavedPath(mSaveUrl);
    		if (!FileUtil.fileExists(destVideoPath)) {
    			try {
    				FileUtil.copyFile(destVideoPath, videoManager.getFilePathIfExist(mSaveUrl));
    				VideoUtil.associateVideoToAlbum(destVideoPath);
    			} catch (IllegalArgumentException e) {
    				throw new HztException(HztException.IMAGE_DECODE_EXCEPTION);
    			} catch (IOException e) {
    				throw new HztException(HztException.IO_SAVE_FILE_EXCEPTION);
    			}
    		}
    	}

    }
	private class RefreshRunnable implements Runnable {

		@Override
		public void run() {
			// Reposts itself every 15,000 ms while no failure is recorded, skipping the fetch but
			// keeping the chain when one is still running. After a failure the chain ends, and a
			// later startTimerRefreshChatEntry also stops at once until some chatEntryRefresh,
			// such as one from a push, succeeds and clears the flag.
			if (!getRefreshFailFlag()) {
				if (!getRefreshChatEntry()) {
					chatEntryRefresh();
				}
				handler.postDelayed(this, 15*1000);
			} else {
				LogUtils.d(TAG, "RefreshChatEntryRunnable:fail to refreash chatEntry");
			}
		}
	}

}
