/*
 * Presents one note with its sender, text, repost styling, voice clip and photo grid, above a
 * three-page ViewPager that lists the note's emotions, visitors and comments. It lets the user
 * comment, reply, add or remove an emotion, favorite, pin, repost or delete the note. onCreate
 * reads the note id and options from the launching intent, loads the note through loadNote, binds
 * the views in a fixed order and fills the tabs with updateNoteInfo. Each network action runs a
 * protocol on a TaskUtil background task; its completion reloads the note from NoteDao and calls
 * updateNoteInfo again, so the screen shows what the local store holds after each action. Shared
 * state is the note and noteId fields, the visits and emotionLists lists backing two adapters,
 * emotionMaps for the current user's emotion, and replyUserId for the comment being written, while
 * two receivers refresh the note on push and follow a replaced id.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.comparable.CommentComparable;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.CommentDao;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.FavoriteDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Comment;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.CommentsProtocol;
import com.torlaren.minhang.yuan.protocol.FavoriteProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.NoteBatchProtocol;
import com.torlaren.minhang.yuan.protocol.NoteOperationProtocol;
import com.torlaren.minhang.yuan.protocol.SubmitNoteProtocol;
import com.torlaren.minhang.yuan.publish_expression.Publish;
import com.torlaren.minhang.yuan.publish_expression.PublishExpression;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.publish.PublishInfoChoiceActivity;
import com.torlaren.minhang.yuan.ui.adapter.AudioPlayInterface;
import com.torlaren.minhang.yuan.ui.adapter.MyPagerAdapter;
import com.torlaren.minhang.yuan.ui.adapter.TimelinePhotoAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.ui.timeline.TimelineContentMaker;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.ui.widget.AudioPlayerView;
import com.torlaren.minhang.yuan.util.AppLocationManager;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.util.NotesUpdaterNotification;
import com.torlaren.minhang.yuan.util.NotesUpdaterNotificationItem;
import com.torlaren.minhang.yuan.util.URLSpanUtil;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.util.VoiceUtil;
import com.torlaren.minhang.yuan.views.helpers.EmotionPicker;
import com.torlaren.minhang.yuan.wxapi.MMAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity of viewing a note's details
 * Message detail Activity
 */
public class NoteDetailsActivity extends BaseActivity implements MediaRecorder.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, Publish, AudioPlayInterface {
    /**
     * Same text as the key onCreate reads into initPage; the value picks the starting tab using
     * the page constants below.
     */
    public static final String EXTRA_PAGE_NUMBER = "com.torlaren.minhang.yuan.pagenumber";
    /**
     * These indexes must match the order in which initViewPager adds the tab views to listViews:
     * emotions first, then visitors, then comments.
     */
    public static final int	EMOTIONS_PAGE = 0;
    public static final int	BROWSWS_PAGE = 1;
    public static final int	COMMENTS_PAGE = 2;

    /**
     * Static, so one monitor is shared by every instance; it guards the check-and-set of mSending
     * in doSendComment and its reset in the commentNote completion.
     */
    private static Object LOCK = new Object();

	/**
	 * The action that mNpbr is registered for in onCreate; any broadcast with it triggers a
	 * background refresh of this note.
	 */
	public static String ACTION_PUSH = "com.torlaren.push";
    private String[] momentMainStrings;

    public View feed_comments_append_divider;
    public TextView feed_comments_append_extra_content;
    public ImageView feed_comments_append_more;
    public View feed_comments_append_survey_1_view;
    public View feed_comments_append_survey_2_view;
    public View feed_comments_append_survey_3_view;
    public View feed_comments_append_survey_4_view;
    public View feed_comments_append_survey_5_view;
    public TextView feed_comments_deadline;
    public TextView feed_comments_deadline_content;
    public TextView feed_comments_not_replied;
    public TextView feed_comments_not_replied_content;
    public TextView feed_comments_people;
    public TextView feed_comments_people_content;
    public TextView feed_comments_question;
    public TextView feed_comments_question_content;
    public TextView feed_comments_replied;
    public TextView feed_comments_replied_content;
    public LinearLayout feed_comments_survey_content;

    private TextView mUserName;// 姓名
    private TextView mSendTime;
    private TextView mFromLabel;
    private TextView mOrganizationName;//组织机构名称
    private View mHeaderView;
    private Button mCommentBtn;//评论
    private Button mEmotionBtn;//赞
    private Button btn_commentSend;//输入框发送按钮
    private Button expButton;
    private EditText editText;
    private LinearLayout closeLayout;
    private RelativeLayout replyLayout;
    private TextView replyTextView;
    /**
     * Id of the user the next comment answers; null sends a plain comment. It is passed to
     * CommentsProtocol and cleared by the close button, by a successful send, by initEditCtrl and
     * when comments are disabled.
     */
    private String replyUserId;
    private View keyboardOverlay;
    /**
     * The expression panel shown in place of the soft keyboard; showSubmitAttach hides it and
     * hideSubmitAttach shows it, so only one of the two is open at a time.
     */
    private PublishExpression pubExss;
    private EmotionPicker emotionPicker;

    private RelativeLayout mNiceReTab;
    private RelativeLayout mVisitsReTab;
    private RelativeLayout mCommentReTab;

    private TextView    mNiceCount;
    private TextView    mVisitsCount;
    private TextView    mCommentCount;

    private TextView    mEmotionListEmpty;
    private TextView    mVisitsTextEmpty;
    private TextView    mComentTextEmpty;

    private ViewPager mPager;
    private List<View> listViews; // Tab页面列表

    private View        mEmotionTabView;        // 赞
    private View        mVisitsTabView;         // 浏览
    private View        mCommentTabView;        // 评论

    private ListView    mEmotionListView;       // Emotion List
    private ListView    mVisitsListView;        // Visits List
    private ListView    mComentListView;        // Comment List

    private VisitsItemAdapter visitsAdapter;
    private CommentsItemAdapter commentsAdapter;
    private EmotionItemAdapter emotionAdapter;

    private View     mCommentDialog;       // 评论
	private View     mCommentInputContainer;

    /**
     * Read from the "timelineType" extra before initTitle runs, where it only chooses the label
     * next to the back arrow.
     */
    int mTimelineType = 0;
	private String  mPush = "push";
	private String  mtrunToMsg;

    private RelativeLayout mView;
    private RelativeLayout mContentContainer;
    private RelativeLayout imageLayout;
    private GridView photoGv;
    private TextView mRepostText;       //转发消息标志

	/**
	 * Set in onCreate by comparing the note's senderId with AccountDao.secretaryId.
	 */
	private Boolean     isSecretary = false;
	
	private String      noteId;
    /**
     * Id of the note whose voice clip is playing, written by setPlayState; the voice callbacks
     * compare against it so that only the current clip animates its label.
     */
    private String      notePlayingId;
	private Resources   res;
    private Note        note = null;
	private User        noteUser;       //消息发送者

    private TextView titleTV;
    private View leftView;
    private View rightView;
    private ImageView rightImageView;

    private AudioPlayerView mAudioPlayer;

	/**
	 * From the "com.torlaren.minhang.yuan.flag" extra; when false, initEditCtrl hides the
	 * placeholder input and makes the real comment field focusable.
	 */
	private boolean isHide;

    /**
     * True only when the isShowShieldFlagInComment field is set and the note is shielded; it
     * dereferences note, so it must not be called before onCreate has loaded one.
     */
    public boolean isShowShieldFlagInComment()
    {
    	return isShowShieldFlagInComment && note.shielded;
    }

    /**
     * Re-entry guard for sending a comment: set under LOCK in doSendComment and cleared under LOCK
     * when the commentNote task completes, whatever the result code.
     */
    private boolean mSending = false;
    /**
     * Width in pixels available to the photo grid, computed once by calcImageSize when
     * isCalcPhotoWidth is still false.
     */
    private int photoContainerWidth;
    private Boolean isCalcPhotoWidth = false;
    /**
     * Backing list of VisitsItemAdapter, which reads this field directly; updateNoteInfo clears
     * and refills it in place rather than replacing it.
     */
    private List<Note.Visit> visits = new ArrayList<Note.Visit>();

    /**
     * Captured when the activity object is constructed, so a later account change is not seen
     * here; several paths check it for null before use.
     */
    private Account account = AccountDao.getCurrent();
    /**
     * Set by doUpdateTimeLineComment after a comment or emotion change; onBackPressed then tells
     * NotesUpdater that the note changed.
     */
    private boolean noteChanged = false;
    private NoteUpdatedBroadcastReceiver noteUpdatedReceiver;
    private NoteUpdatedPushBroadcastReceiver mNpbr;

    private boolean isScrollDown = false;
    /**
     * Emotion code passed to CommentsProtocol when the current user adds or removes an emotion on
     * this note.
     */
    private int emotionType = 4;     // 对信息点赞

    private Handler handler = new Handler();
    private boolean isLoadingMore = false;
    private boolean hasAttachCmt = false;
    /**
     * Mirrors FavoriteDao for this note when the screen opens; setFavNote refuses to act when the
     * store and this flag disagree.
     */
    private boolean hasFavorited = false;
    /**
     * Set when the user removes the note from favorites here; the title back button then returns
     * RESULT_OK with the note id.
     */
    private boolean unFavDone = false;
    private boolean isShowShieldFlagInComment = true;
    private int currIndex = 0;
    /**
     * Maps user id to emotion code. updateNoteInfo only adds entries, so removeCommentEmotion must
     * remove the current user itself; the presence of account.userid decides the emotion button's
     * state.
     */
    Map<String, Integer> emotionMaps = new HashMap<String, Integer>();
    /**
     * Shared by reference with EmotionItemAdapter; updateNoteInfo clears and refills it, so the
     * adapter sees the new entries.
     */
    List<Note.Emotion> emotionLists = new ArrayList<Note.Emotion>();
    int niceCount = 0;
    int commentCount = 0;
    /**
     * Overwritten in onCreate by Bundle.getInt, which yields 0 when the page extra is absent, so a
     * launch without it opens the emotion tab, not the visitors tab.
     */
    int initPage = 1;

    @Override
	public void onCreate(Bundle saveBundle)
	{
		super.onCreate(saveBundle);
		setContentView(R.layout.notedetails_activity);
		// When mInitViewFail is set, onCreate returns before reading extras or looking up any
		// view.
		if (mInitViewFail)
			return;
		
		// Extras are required; without them the activity finishes at once, before any receiver is
		// registered.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			noteId = extras.getString("com.torlaren.minhang.yuan.noteid");
            isHide = extras.getBoolean("com.torlaren.minhang.yuan.flag");
			isScrollDown = extras.getBoolean("com.torlaren.minhang.yuan.scroll_down");
			initPage = extras.getInt("com.torlaren.minhang.yuan.pagenumber");
			mtrunToMsg = extras.getString("push");
			mTimelineType = extras.getInt("timelineType");
		}
		else
		{
			finish();
			return;
		}

		// Resources come from the application context held by HztApp, not from this activity.
		res = HztApp.context.getResources();

        // initTitle must follow the extras read, because it switches on mTimelineType.
        initTitle();
        setTitleListener();
        //表情的父窗口
        RelativeLayout actionContainer = (RelativeLayout)findViewById(R.id
                .comment_expression_container);

        pubExss = new PublishExpression(this, actionContainer, 1);
        expButton = (Button) findViewById(R.id.input_exp_detail);
        // Toggles between keyboard and expression panel: while the panel is hidden a tap hides the
        // keyboard and shows the panel, otherwise it hides the panel and shows the keyboard.
        expButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pubExss.getVisibility() == View.GONE) {
                    hideSubmitAttach();
                } else {
                    showSubmitAttach(true);
                }
            }
        });

        // Registered before the note is loaded, so if loadNote returns null and the activity
        // finishes, onDestroy still finds mNpbr non-null and unregisters it.
        IntentFilter filters = new IntentFilter(ACTION_PUSH);
        mNpbr = new NoteUpdatedPushBroadcastReceiver();
        registerReceiver(mNpbr, filters);

        // loadNote reads the store by noteId and converts a repost into a normal note; a missing
        // note ends the screen.
        note = loadNote();
        if (note == null)
        {
            finish();
            return;
        }
        else {
            //判断是否为校秘书
            if (note.senderId.equals(AccountDao.secretaryId)) {
                isSecretary = true;
            } else {
                isSecretary = false;
            }

            // curTitle belongs to the base class; it is also passed to startActivityWithTitle when
            // reposting.
            curTitle = getString(R.string.menu_note_detail);
            Profile pf = ProfileDao.getCurrent();
            // Each branch here ends with hasFavorited equal to FavoriteDao.isFavorite(note.id), so
            // the profile test does not change the value.
            if(pf != null && !pf.hasChargeOf())
            {
                if(FavoriteDao.isFavorite(note.id))
                {
                    hasFavorited = true;
                }
                else
                {
                    hasFavorited = FavoriteDao.isFavorite(note.id);
                }
            }
            else
            {
                hasFavorited = FavoriteDao.isFavorite(note.id);
            }
            titleTV.setText(curTitle);

        }

        //Header
        LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHeaderView = mInflater.inflate(R.layout.notedetails_activity_header, null, false);
        addNoteDetailsHeader();

        mAudioPlayer = (AudioPlayerView) findViewById(R.id.audio_player);
        
        // The order of these calls matters: initEditCtrl sets replyTextView, which initCommonUI
        // uses; initTextView and initViewPager create the count labels and tab views that
        // initTabViews and updateNoteInfo write into; initEmotionAndCommentButton comes after
        // updateNoteInfo so emotionMaps is already filled.
        initUserInfo();
		initNoteDetailsText();
		initNoteDetailsPhoto();
		initEditCtrl();
        initCommonUI();
        initTextView();
        initViewPager();//初始化viewpager+3个list视图
        initTabViews(); //初始化相应的listview的视图
        updateNoteInfo(note);
        initEmotionAndCommentButton();  // 初始化点赞和评论按钮
            
        // Registered last, so only a fully built screen reacts to note-replacement broadcasts.
        noteUpdatedReceiver = new NoteUpdatedBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.torlaren.minhang.yuan.notesupdater");
        registerReceiver(noteUpdatedReceiver, filter);
    }

    /**
     * Binds the title bar: a back arrow whose label depends on the timeline the note came from,
     * and a right button showing the repost-more icon.
     */
    private void initTitle() {
        titleTV = (TextView) findViewById(R.id.title_bar_name);
        leftView = findViewById(R.id.re_common_cancel);
        ImageView backArrow = (ImageView)findViewById(R.id.btn_back_img);
        backArrow.setVisibility(View.VISIBLE);
        TextView backLabelText = (TextView)findViewById(R.id.back_label_text);
        switch (mTimelineType) {
            case Note.NotesFromHome:
            	backLabelText.setText(getString(R.string.menu_home));
            	break;
            case Note.NotesFromFavorite:
            	backLabelText.setText(getString(R.string.menu_favorite));
            	break;
            default:
            	backLabelText.setText(getString(R.string.common_back));
            	break;
        }
        leftView.setVisibility(View.VISIBLE);
        rightView = findViewById(R.id.re_right_btn_container);
        rightView.setVisibility(View.VISIBLE);

        rightImageView = (ImageView) findViewById(R.id.title_right_notice);
        rightImageView.setBackgroundResource(R.drawable.ic_repost_more);
    }

    private void setTitleListener() {
        //右上更多按钮
        rightView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HztApp.clickEReport("消息详情，更多按钮");
                if (note == null || note.isDraft()) {
                    return;
                }
                Profile profile = ProfileDao.getCurrent();
                if (profile != null) {
                    final String[] operateItems = getOperateStringList();
            		MMAlert.showAlert(NoteDetailsActivity.this, null, operateItems, null, new MMAlert.OnAlertSelectId() {
                        public void onClick(int whichButton) {
            				// Indexes past the last item are ignored, so only real menu rows are
            				// dispatched.
            				if(whichButton  <= operateItems.length - 1)
            				{
                				String itemText = operateItems[whichButton];
	                            doOperateByButtonText(itemText);
            				}
                        }
            		});
                }
            }
        });

        //左上退出按钮
        leftView.setOnClickListener(new View.OnClickListener() {
            // Finishes directly and does not pass through onBackPressed, so no NotesUpdater update
            // is sent on this path even when noteChanged is set.
            public void onClick(View v) {
                if (unFavDone) {
                	Intent intent = new Intent();
                	intent.putExtra("com.torlaren.minhang.yuan.unfav.noteid", note.id);
                	NoteDetailsActivity.this.setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });
    }
    
    /**
     * Builds the action labels for the comment at position, which must be inside the adapter's
     * range. The checks run in order, so a comment by the current user offers only delete, even to
     * an admin; a teacher may only reply; an admin or master may reply and delete; anyone else may
     * reply.
     */
    private String[] getitemOperateNoteDetailActivity(int position) {
        List<String> mOperateNoteDetailList = new ArrayList<String>();
        final Comment comment = (Comment) commentsAdapter.getItem(position);
        String userId = comment.userId;
        User accountUser = UserDao.getUserByID(account.userid);
        User commentUser = UserDao.getUserByID(userId);
    	
        // 自己的评论只能删除，管理员和园长/校长可以回复并删除全部评论
        if (commentUser != null && commentUser.id.equals(account.userid)) {
        	mOperateNoteDetailList.add(getString(R.string.note_delete)); // 删除
        } else if (accountUser != null && accountUser.isTeacher()) {
        	mOperateNoteDetailList.add(getString(R.string.comment_reply));  // 评论回复
        } else if (accountUser != null && (accountUser.isAdmin() || accountUser.isMaster())) {
        	mOperateNoteDetailList.add(getString(R.string.comment_reply)); // 回复
        	mOperateNoteDetailList.add(getString(R.string.note_delete)); // 删除
        } else {
        	mOperateNoteDetailList.add(getString(R.string.comment_reply)); // 回复
        }
        String[] operateItems = mOperateNoteDetailList.toArray(new String[mOperateNoteDetailList.size()]);
        return operateItems;
	}
    
    /**
     * Builds the labels of the more menu; doOperateByButtonText matches on these exact strings, so
     * each label must stay distinct. Example: an admin on an unpinned, unfavorited notice gets add
     * bookmark, top and delete; a draft gets only delete.
     */
    private String[] getOperateStringList() {
    	User user = UserDao.getUserByID(account.userid);
        List<String> operateList = new ArrayList<String>();
        if (!note.isDraft()) {
        	if (FavoriteDao.isFavorite(note.id)) {
                operateList.add(getString(R.string.note_remove_bookmark)); // 取消收藏
        	} else {
                operateList.add(getString(R.string.note_add_bookmark));    // 收藏
        	}
            // Repost is offered only to masters and nurse teachers; user must be found in UserDao
            // for these role checks.
            if (user.who == User.WHO_MASTER || user.who == User.WHO_NURSE_TEACHER) {
                operateList.add(getString(R.string.note_repost));          // 转发
            }
            if (user.who == User.WHO_MASTER || user.who == User.WHO_ADMIN) {
            	if (note.entry == Note.NOTE_TYPE_NOTICE) {
                	if (note.isOnTopNote())
                        operateList.add(getString(R.string.note_cancel_top_title)); // 取消置顶
                	else
                        operateList.add(getString(R.string.note_top_title)); // 置顶
            	}
                operateList.add(getString(R.string.common_delete_note)); // 删除
            } else if (note.operator != null
                    && !"".equals(note.operator)) {
            	if (note.operator.equals(account.userid))
            		operateList.add(getString(R.string.common_delete_note)); // 删除
            }
        } else {
        	operateList.add(getString(R.string.common_delete_note)); // 删除
        }
        String[] operateItems = operateList.toArray(new String[operateList.size()]);
        return operateItems;
    }
    
    // 针对右上菜单操作进行响应
    private void doOperateByButtonText(String itemText) {
		if (itemText.equals(getString(R.string.note_add_bookmark)) || itemText.equals(getString(R.string.note_remove_bookmark))) {
            HztApp.clickEReport("消息详情收藏");
			setFavNote();
		} else if (itemText.equals(getString(R.string.share_info))) {
            activityToast.show("正在接入中...", Toast.LENGTH_LONG);
		} else if (itemText.equals(getString(R.string.note_repost))) {
            HztApp.clickEReport("消息详情转发");
			enterRepostActivity();
		} else if (itemText.equals(getString(R.string.note_top_title)) || itemText.equals(getString(R.string.note_cancel_top_title))) {
            HztApp.clickEReport("消息详情置顶");
			UiUtils.showDialog(this, "提示", getString(R.string.note_set_top_confirmation), R.string.app_ok, R.string.app_cancel, new AppDialog.OnClickListener()
		    {
		    	public void onDialogClick(int nButtonId) {
		    		if(nButtonId == DialogInterface.BUTTON_POSITIVE) {
		    			setTopNote();
		    		}
		    	}
		    });
		} else if (itemText.equals(getString(R.string.common_delete_note))) {
			UiUtils.showDialog(this, "提示", getString(R.string.stu_list_delete_confirmation), R.string.app_ok, R.string.app_cancel, new AppDialog.OnClickListener()
		    {
		    	public void onDialogClick(int nButtonId) {
		    		if(nButtonId == DialogInterface.BUTTON_POSITIVE) {
                        HztApp.clickEReport("消息详情删除");
		    			// Drafts live only in the local store and are removed by deleteDraft;
		    			// published notes go through the delete protocol in deleteNote.
		    			if (!note.isDraft()) {
			    			deleteNote();
		    			} else {
		    				deleteDraft();
		    			}
		    		}
		    	}
		    });
		}
	}

    /**
     * Only photo and video notes get a grid. Its size comes from getPhotoContainerHeight, its
     * column count from getProperNumColumns, and the adapter receives the computed width. Example:
     * four images give two columns with 10 px spacing both ways.
     */
    private void initNoteDetailsPhoto() {
    	imageLayout = (RelativeLayout) findViewById(R.id.notedetails_image_layout);
    	photoGv = (GridView) findViewById(R.id.photo_grid);
        if((note.getRefType() == Note.TYPE_PHOTO || note.getRefType() == Note.TYPE_VIDEO))
        {
            // calcImageSize also sets the static ImageUtil limits that getOnePictSize reads, so it
            // must run before sizing.
            if(isCalcPhotoWidth == false)
                calcImageSize();

            List<ImageUtil.Image> images = note.images;                   // 图片
            CurrentImageContainer mCurrentImageContainer = new CurrentImageContainer();

            if(images != null)
            {
                mCurrentImageContainer = getPhotoContainerHeight(images, photoContainerWidth);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mCurrentImageContainer.width, mCurrentImageContainer.height);
                photoGv.setLayoutParams(lp);
                photoGv.setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(50, 50);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            imageLayout.setVisibility(View.VISIBLE);

            int photoMargin = 10;

            if(images != null)
            {
                //判断图片是什么数量类型
                int column = getProperNumColumns(images);
                photoGv.setNumColumns(column);
            }

            // Vertical spacing is needed only when there is more than one row, which for these
            // column counts happens above three images.
            if(images != null && images.size() > 3)
            {
                photoGv.setVerticalSpacing(photoMargin);
            }
            else
            {
                photoGv.setVerticalSpacing(0);
            }
            // Horizontal spacing applies as soon as two images share a row.
            if(images != null && images.size() > 1)
            {
                photoGv.setHorizontalSpacing(photoMargin);
            }
            else
            {
                photoGv.setHorizontalSpacing(0);
            }
            if(images != null)
            {
                TimelinePhotoAdapter adapter = new TimelinePhotoAdapter(note.images, this, mCurrentImageContainer.width, note.getRefType() == Note.TYPE_VIDEO ? true :false,note.isDraft(), note.hlsSupported);
                Profile profile = ProfileDao.getCurrent();
                // Grants picture deletion in the adapter only when the current profile may delete
                // pictures of this note.
                if(profile != null && profile.canDeleteNotePicture(note))
                    adapter.setOpNoteId(note.id);
                photoGv.setAdapter(adapter);
            }
            else
            {
                photoGv.setAdapter(null);
            }
            imageLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * setNoteUser runs first because it sets noteUser, iconUrl, userGender and userOrgType that
     * the icon load and the cover choice below depend on.
     */
    private void initUserInfo() {
        mUserName = (TextView) findViewById(R.id.item_user_name);
        mSendTime = (TextView) findViewById(R.id.item_send_time);
        mFromLabel = (TextView) findViewById(R.id.item_send_from_label);
        mOrganizationName = (TextView) findViewById(R.id.item_user_organization);

        setNoteUser();
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.user_press_content);

        ImageView mUserPict = (ImageView) findViewById(R.id.item_user_pict);
        ImageLoader.loadUserIcon(mUserPict, mActivity, iconUrl, userGender, userOrgType);
        ImageView mUserCover = (ImageView) findViewById(R.id.item_user_pict_cover);
        // Common accounts get a cover by role, organization accounts by school or class type; any
        // other combination leaves the layout's cover unchanged.
        if (noteUser.type == User.TYPE_COMMON) {
            if (noteUser.who == User.WHO_MASTER) {
                mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_m);
            } else if (noteUser.who == User.WHO_DAD || noteUser.who == User.WHO_MOM || noteUser.who == User.WHO_KID) {
                mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_m);
            } else if (noteUser.who == User.WHO_TEACHER) {
                mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_m);
            } else if (noteUser.who == User.WHO_ADMIN) {
                mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
            } else if (noteUser.who == User.WHO_NURSE_TEACHER) {
                mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
            }
        } else if (noteUser.type == User.TYPE_ORG) {
            if (noteUser.orgType == User.ORG_TYPE_SCHOOL) {
                mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_m);
            } else if (noteUser.orgType == User.ORG_TYPE_CLASS) {
                mUserCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_m);
            }
        }
        mSendTime.setText(DateUtil.timeString(note.getRealCreateAtTime()));
    }

    /**
     * Decides whose name and icon head the note. A notice with an operator shows the sender
     * organization, while noteUser becomes the operator. A notice without one shows the sender's
     * school, or the sender when there is no school. Other notes show the operator or the sender,
     * with the organization or school in the "from" label, hidden when there is none.
     */
    private void setNoteUser() {
        if (note.entry == Note.NOTE_TYPE_NOTICE) {
            mFromLabel.setVisibility(View.GONE);
            mOrganizationName.setVisibility(View.GONE);

            if (note.operator != null && !"".equals(note.operator)) {
                User organization = UserDao.getUserByID(note.senderId);
                String name = organization.name;
                mUserName.setText(name);

                iconUrl = UserDao.getUserIconUrlById(note.senderId);
                userGender = UserDao.getUserGenderById(note.senderId);
                userOrgType = organization.orgType;

                noteUser = UserDao.getUserByID(note.operator);
            } else {
                noteUser = UserDao.getUserByID(note.senderId);
                School school = noteUser.getSchool();

                if (school != null) {
                    String name = school.name;
                    mUserName.setText(name);

                    iconUrl = UserDao.getUserIconUrlById(school.userId);
                    userGender = UserDao.getUserGenderById(school.userId);
                    userOrgType = User.ORG_TYPE_SCHOOL;
                } else {
                    mUserName.setText(noteUser.name);

                    iconUrl = UserDao.getUserIconUrlById(note.senderId);
                    userGender = UserDao.getUserGenderById(note.senderId);
                    userOrgType = noteUser.orgType;
                }
            }
        } else {
            mFromLabel.setVisibility(View.VISIBLE);
            mOrganizationName.setVisibility(View.VISIBLE);

            if (note.operator != null && !"".equals(note.operator)) {
                noteUser = UserDao.getUserByID(note.operator);
                String name = noteUser.name;
                mUserName.setText(name);

                iconUrl = UserDao.getUserIconUrlById(note.operator);
                userGender = UserDao.getUserGenderById(note.operator);

                User organization = UserDao.getUserByID(note.senderId);
                mOrganizationName.setText(organization.name);

                userOrgType = noteUser.orgType;
            } else {
                noteUser = UserDao.getUserByID(note.senderId);

                String name = noteUser.name;
                mUserName.setText(name);

                iconUrl = UserDao.getUserIconUrlById(note.senderId);
                userGender = UserDao.getUserGenderById(note.senderId);

                userOrgType = noteUser.orgType;

                School school = noteUser.getSchool();
                if (school != null) {
                    mOrganizationName.setText(school.name);
                } else {
                    mFromLabel.setVisibility(View.GONE);
                    mOrganizationName.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fills the text area in three layers: plain text with emotions and links, then the styled
     * content from TimelineContentMaker when it returns any, then a voice row that replaces the
     * text for voice notes.
     */
    private void initNoteDetailsText() {
        mContentContainer = (RelativeLayout) findViewById(R.id.note_details_content);
        mRepostText = (TextView) findViewById(R.id.repost_text);

        TextView noteContentText = (TextView) findViewById(R.id.note_details_text);
        RelativeLayout voiceContent = (RelativeLayout) findViewById(R.id.voice_content);
        ImageView mVoicePlay = (ImageView) findViewById(R.id.voice_play_button);
        ImageView  mVoiceLabel =(ImageView) findViewById(R.id.voice_label);
        TextView mVoiceTime = (TextView) findViewById(R.id.voice_time);

        //绑定文本内容
        String noteText = note.text;
        if (noteText != null && noteText.length() > 0) {
        	EmotionManager.dealContent(noteContentText, noteText);
        	URLSpanUtil.wrapUrl(noteContentText);
        	noteContentText.setVisibility(View.VISIBLE);
        } else {
        	noteContentText.setVisibility(View.GONE);
        }

        //转发信息时有背景图
        if (note.repostId != null) {
            mRepostText.setVisibility(View.VISIBLE);
            mContentContainer.setBackgroundResource(R.drawable.repost_bg);
        } else {
            mRepostText.setVisibility(View.GONE);
            mContentContainer.setBackgroundResource(0);
        }

        TimelineContentMaker maker = new TimelineContentMaker(note, res, null);
        String content = maker.makeThoughtContent();
        if (content != null && content.length() > 0) {
            SpannableString sp = maker.makeThought(content, noteContentText.getTextSize());
            SpannableStringBuilder repostStyle = new SpannableStringBuilder(sp);
            noteContentText.setVisibility(View.VISIBLE);
            // If the styled text cannot be applied because of an IndexOutOfBoundsException, the
            // unstyled content string is shown instead; the same fallback is used below.
            try {
                noteContentText.setText(repostStyle);
            } catch (IndexOutOfBoundsException e) {
                noteContentText.setText(content);
            }
            URLSpanUtil.wrapUrl(noteContentText);

            //转发消息格式的加入
            if (note.repostId != null) {
                try {
                    mRepostText.setText(repostStyle);
                } catch (IndexOutOfBoundsException e) {
                    mRepostText.setText(content);
                }
                URLSpanUtil.wrapUrl(mRepostText);

                if (note.text != null && note.text.length() > 0 ) {
                    String text = note.text;
                    EmotionManager.dealContent(noteContentText, text);
                    URLSpanUtil.wrapUrl(noteContentText);
                    noteContentText.setVisibility(View.VISIBLE);
                } else{
                    noteContentText.setVisibility(View.GONE);
                }
            } else {
                noteContentText.setVisibility(View.VISIBLE);
                SpannableStringBuilder normalStyle = new SpannableStringBuilder(sp);
                try{
                    noteContentText.setText(normalStyle);
                }catch (IndexOutOfBoundsException e){
                    noteContentText.setText(content);
                }
                URLSpanUtil.wrapUrl(noteContentText);
            }
        }

        // Also taken when a note of another type carries a positive length, so any note with audio
        // duration shows the voice row.
        if(note.getRefType() == Note.TYPE_VOICE || note.len > 0) {
            noteContentText.setVisibility(View.GONE);
            voiceContent.setVisibility(View.VISIBLE);
            // VoiceLayoutOnClickListener compares this tag with its own note id and ignores the
            // click on a mismatch.
            mVoicePlay.setTag(note.id);  // tag via noteId
            mVoiceLabel.clearAnimation();
            mVoiceLabel.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.tab_icon_label_voice_0));

            // The click listener is attached only for a length of at least one second; the button
            // width grows with the duration through ViewUtils.
            if(note.len >= 1) {
                ViewGroup.LayoutParams para = mVoicePlay.getLayoutParams();
                para.width = ViewUtils.setUpPlayButtonWidthByTime(mActivity, note.len);
                mVoicePlay.setLayoutParams(para);
                mVoiceTime.setText(note.len+"秒" );
                // note.text is passed as the url argument, so for voice notes the text field
                // carries the clip address that VoiceUtil.isUrl checks before playing.
                mVoicePlay.setOnClickListener(new VoiceLayoutOnClickListener(note.id, note.text, mVoiceLabel));
            }
        } else {
            voiceContent.setVisibility(View.GONE);
        }
	}

    /**
     * The emotion button reflects whether emotionMaps holds the current user; a tap flips its
     * background at once and then starts the add or remove request through onEmotionClick.
     */
    public void initEmotionAndCommentButton() {
        mEmotionBtn = (Button) findViewById(R.id.btn_emotion);
        mCommentBtn = (Button) findViewById(R.id.btn_comment);

        if (account != null && emotionMaps.get(account.userid) != null) {
            mEmotionBtn.setBackgroundResource(R.drawable.icon_tab_nice_pressed);
        } else {
            mEmotionBtn.setBackgroundResource(R.drawable.icon_tab_nice_normal);
        }

        mCommentBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSubmitAttach(true);
            }
        });

        mEmotionBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (account != null && emotionMaps.get(account.userid) != null) {
                    mEmotionBtn.setBackgroundResource(R.drawable.icon_tab_nice_normal);
                    // 去除我对Emotion
                    onEmotionClick(true);
                } else {
                    mEmotionBtn.setBackgroundResource(R.drawable.icon_tab_nice_pressed);
                    // 我对消息表示赞
                    onEmotionClick(false);
                }
            }
        });
    }

    /**
     * Prepares a reply to the comment at position. When comments are disabled, any pending reply
     * target is dropped instead.
     */
    public void onCommentItemClicked(int position)
	{
		if(!note.isCommentEnabled)
		{
            replyLayout.setVisibility(View.GONE);
			replyUserId = null;
		}
		else
		{
			Comment comment = (Comment)commentsAdapter.getItem(position);
            if (comment != null) {
            	// Only comments that allow a reply set the target; others leave the input
            	// unchanged.
            	if (comment.canReply()) {
            		//记录被回复的用户
            		replyUserId = comment.userId;
            		User reply = UserDao.getUserByID(comment.userId);
            		EmotionManager.dealContent(replyTextView, getString(R.string.comment_reply_user_name_format, reply.getMemoName()));
            		replyLayout.setVisibility(View.VISIBLE);

            		//更新一下需要不要滚动到底部
            		needNotScrolToBottom = true;

                    editText.requestFocus();
                    // The soft keyboard is requested 500 ms later through the handler rather than
                    // in this call.
                    handler.postDelayed(new Runnable() {
                        @Override
						public void run() {
                            InputMethodManager manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 500);
				}
			}
		}
	}
    
    /**
     * Reads replyTextView, so it must run after initEditCtrl has bound it.
     */
    private void initCommonUI() {
        mCommentInputContainer = findViewById(R.id.comment_input_container);
        mCommentInputContainer.setVisibility(note.isCommentEnabled ? View.VISIBLE : View.GONE);
        replyTextView.setVisibility(!note.isCommentEnabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the per-comment actions from getitemOperateNoteDetailActivity. A delete sends the
     * comment's creation time in milliseconds, which commentDelete uses as the comment's key; a
     * reply goes through onCommentItemClicked.
     */
    public void showPopupMenu(int position)
	{
        final Comment comment = (Comment)commentsAdapter.getItem(position);
		Profile pf = ProfileDao.getCurrent();
		if (pf != null) {
			final String[] operateItems = getitemOperateNoteDetailActivity(position);
			MMAlert.showAlert(this, null, operateItems, null, new MMAlert.OnAlertSelectId() {
                public void onClick(int whichButton) {
                	String itemText = "";
                	// Maps the selected index to its label; an index outside the array leaves the
                	// empty string, which matches no action.
                	for (int i = 0; i < operateItems.length; i++) {
                		if (whichButton == i)
                			itemText = operateItems[whichButton];
                	}
    				if (itemText.equals(getString(R.string.note_delete))) {
                        long commentTime = comment.createAt.getTime().getTime();
    					commentDelete(commentTime);
    				} else if (itemText.equals(getString(R.string.comment_reply))) {
    					onCommentItemClicked(position);
    				}
                    // Restores the text container that the comment list's item click hid before
                    // opening this menu.
                    mView.setVisibility(View.VISIBLE);
                }
    		});
		}
	}

	@Override
	protected void onDestroy() 
	{
        // Both receivers are checked for null because onCreate can finish early before registering
        // them; noteUpdatedReceiver stays null when the note is missing.
        if (noteUpdatedReceiver != null) {
            unregisterReceiver(noteUpdatedReceiver);
        }
        if (mNpbr != null) {
        	unregisterReceiver(mNpbr);
        }
		super.onDestroy();
	}


    //根据图片数量决定所需的列数是1或2或3
    private int getProperNumColumns(List<ImageUtil.Image> image)
    {
        // Column count by image count: one to three images use that many columns, four use a 2 by
        // 2 grid, and five or more use three. An empty list also falls to the default of three.
        int column = 1;
        switch(image.size())
        {
            case 1:
                column = 1;
                break;

            case 2:
                column = 2;
                break;

            case 3:
                column = 3;
                break;

            case 4:
                column = 2;
                break;

            case 5:
                column = 3;
                break;

            case 6:
                column = 3;
                break;

            default:
                column = 3;
                break;
        }

        return column;
    }

    /**
     * Loads the moment strings and makes the keyboard overlay hide the soft keyboard on touch; the
     * listener returns false so the touch still reaches the views below.
     */
    private void addNoteDetailsHeader() {
        momentMainStrings = getResources().getStringArray(R.array.note_details_activity_moment_main);

        keyboardOverlay = findViewById(R.id.keyboard_overlay);
        keyboardOverlay.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                //支持按空白处自动隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                return false;
            }
        });
    }
    
	/**
	 * Binds the comment input. Touching, clicking or focusing the field opens the keyboard and
	 * hides the expression panel; the send button first checks isEnableSendComment, which rejects
	 * drafts.
	 */
	private void initEditCtrl()
	{
		mCommentDialog = findViewById(R.id.comment_dialog);
		mCommentDialog.setVisibility(note.isCommentEnabled ? View.VISIBLE : View.GONE);

        editText = (EditText) findViewById(R.id.comment_dialog_text_input);
        editText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                showSubmitAttach(true);
                return false;
            }
        });
        // EmotionTextWatcher wraps InputTextChangeWatcher, so both see each edit of the comment
        // text.
        editText.addTextChangedListener(new EmotionTextWatcher(editText, new InputTextChangeWatcher()));
        editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                showSubmitAttach(true);
			}
		});

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!needNotScrolToBottom && v.isFocused()) {
                    showSubmitAttach(true);
                }
            }
        });

        // With isHide false, the placeholder view is removed from focus and layout and the real
        // field becomes focusable.
        if(!isHide) {
            View inputTempView = findViewById(R.id.comment_dialog_text_input_temp);
			inputTempView.setFocusable(false);
            inputTempView.setFocusableInTouchMode(false);
			inputTempView.setVisibility(View.GONE);

			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);
        }

        btn_commentSend = (Button) findViewById(R.id.comment_dialog_send_button);
		btn_commentSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                if(isEnableSendComment())
                    doSendComment();
                else
                    activityToast.show(R.string.note_detail_cannot_comment_draft, Toast.LENGTH_SHORT);
			}
		});

        // 评论回复
        replyLayout = (RelativeLayout) findViewById(R.id.comment_reply);
        replyTextView = (TextView) findViewById(R.id.comment_reply_user_name);
        closeLayout = (LinearLayout) findViewById(R.id.comment_close);
        closeLayout.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		replyUserId = null;
        		replyLayout.setVisibility(View.GONE);
            }
        });

        // 是否回复
        replyUserId = null;
        replyLayout.setVisibility(View.GONE);
    }

    /**
     * Enter does not reach the default handling: it inserts a line end into the comment field
     * through insertEndOfLine and the event is consumed. Every other key goes to the base class.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode ==  KeyEvent.KEYCODE_ENTER) {
			insertEndOfLine(editText);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * When true, gaining focus in the comment field does not call showSubmitAttach;
	 * onCommentItemClicked sets it before requesting focus.
	 */
	private boolean needNotScrolToBottom = false;
	/**
	 * Watches the comment field's line count and records it in prevLineCount while it changes
	 * within the first three lines.
	 */
	private class InputTextChangeWatcher implements TextWatcher
	{
		private final static int MAX_LINE_COUNT = 3;
		private int prevLineCount = 1;
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			int cur = editText.getLineCount();
			// Counts above MAX_LINE_COUNT leave prevLineCount at its last value, so growing from
			// three to five lines records nothing.
			if (cur <= MAX_LINE_COUNT && cur != prevLineCount)
			{
                handler.postDelayed(new Runnable() {
                    @Override
					public void run() {
                    }
                }, 500);
				prevLineCount = cur;
			}
		}
	}
	
	/**
	 * Sends the typed comment when it holds any non-whitespace character; blank or whitespace-only
	 * input shows a tip instead.
	 */
	private void doSendComment() {
        final String text = editText.getText().toString();
		if (text != null && text.length() > 0 && text.trim().length() > 0) {
			// Check and set happen together under LOCK so a second tap while a send is in flight
			// returns here; the commentNote completion clears the flag.
			synchronized (LOCK) {
				if (mSending == true) {// 正在发送
					return;
				}
				mSending = true;
			}

			InputMethodManager imm = (InputMethodManager) editText.getContext().
	                getSystemService(Activity.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

	        // commentNote reads the field again on its background thread, so the text sent is what
	        // the field holds when the task runs.
	        commentNote(0);
		} else {
			activityToast.show(R.string.note_detail_tip_input_char, Toast.LENGTH_SHORT);
		}
	}

    // 判断用户是否在浏览者列表中
    private boolean isContainsAccountUserId(List<Note.Visit> visits, String userId) {
        boolean isContains = false;
        for (Note.Visit visit : visits) {
            if (visit.visitorId.equals(userId)) {
                isContains = true;
            }
        }
        return isContains;
    }

	// 刷新浏览、点赞和评论数据
    private void updateNoteInfo(Note note) {
        if (note != null) {
            visits.clear();
            if (note.visitors != null) {
                visits.addAll(note.visitors);
            }
            // 判断登陆用户是否属于最近查阅
            if ((account != null) && !isContainsAccountUserId(visits, account.userid)) {
                Note.Visit visit = new Note.Visit();
                visit.visitorId = account.userid;
                visits.add(visit);
            }

            //最近浏览用户列表
            mVisitsCount.setText("" + visits.size());
            // A new visits adapter is created on each call, but it reads the shared visits list.
            visitsAdapter = new VisitsItemAdapter();
            mVisitsListView.setAdapter(visitsAdapter);

            emotionLists.clear();
            if (note.emotions != null && note.emotions.size() > 0) {
            	for (Note.Emotion em : note.emotions) {
            		// Entries are added to emotionMaps but never cleared here, so a removed
            		// emotion stays in the map unless removeCommentEmotion deletes it.
            		emotionMaps.put(em.userId, em.emotion);
            		emotionLists.add(em);
                }

            	mNiceCount.setText(""+emotionLists.size());
            	emotionAdapter = new EmotionItemAdapter(emotionLists);
                mEmotionListView.setAdapter(emotionAdapter);

                mEmotionListView.setVisibility(View.VISIBLE);
                mEmotionListEmpty.setVisibility(View.GONE);
            } else {
            	mNiceCount.setText("0");

                mEmotionListView.setVisibility(View.GONE);
                mEmotionListEmpty.setVisibility(View.VISIBLE);
            }

            // 评论
			List<Comment> comments = CommentDao.getCommentsByNoteID(noteId);
            if (comments != null && comments.size() > 0) {
                LogUtils.e("当前note的ID ： " + note.id);
                Collections.sort(comments, new CommentComparable());
                mCommentCount.setText("" + note.commentCount);
                mComentListView.setVisibility(View.VISIBLE);
                mComentTextEmpty.setVisibility(View.GONE);
                commentsAdapter.setCommentsData(comments);//评论
                commentsAdapter.notifyDataSetChanged();
            } else {
            	mCommentCount.setText("0");
                mComentListView.setVisibility(View.GONE);
                mComentTextEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the comment field already holds the input method, the expression panel is hidden so
        // both do not show together.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm.isActive(editText)) {
            pubExss.hidden();
        }
    }

	@Override
    public void onPause() {
	    super.onPause();
	    // Leaving the screen hides the audio player and stops any voice clip started from here or
	    // elsewhere through HztApp.voiceUtil.
	    mAudioPlayer.hide();
        if (HztApp.voiceUtil.isPlaying()) {
			HztApp.voiceUtil.stopVoicePlay();
		}
    }

    @Override
    public void onBackPressed() {
 	    // Back first closes the emotion picker, then the expression panel, and only then leaves;
 	    // on leaving after a change, NotesUpdater is told about the note by its combin id.
 	    if (emotionPicker != null && emotionPicker.isVisible()) {
            emotionPicker.hide();
	    } else if (pubExss.getVisibility() == View.VISIBLE) {
            pubExss.hidden();
        } else {
            if (noteChanged && note != null) {
                String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                NotesUpdater.notifyNoteUpdated(combinId, this);
            }
            super.onBackPressed();
        }
    }

	/**
	 * Fetches this single note through NoteBatchProtocol so the store is current before a
	 * completion reloads it; it must run on a background task, as its callers do.
	 */
	private void refreshNote(boolean throwExIfNotExist) throws Exception
	{
		NoteBatchProtocol ntp = null;
		Set<String> noteIds = new HashSet<String>();
		noteIds.add(noteId);
		ntp = new NoteBatchProtocol(noteIds, true, throwExIfNotExist, false);
		ntp.execute();
	}
	
	/**
	 * Refreshes the note from the server, first recording a visit when the current user is not yet
	 * among its visitors. fromPush controls whether the progress layer is shown and closed; code 0
	 * reloads the tabs, and a note found deleted or missing is removed from the stores and the
	 * screen closes.
	 */
	private void noteUpdate(final boolean fromPush)
	{
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask()
		{
			@Override
			public void execute() throws Exception
			{
				SubmitNoteProtocol vsp = null;
				NoteBatchProtocol ntp = null;
				Set<String> noteIds = new HashSet<String>();
				noteIds.add(noteId);

                // 当前用户尚未浏览过时提交浏览记录
				if(note.visitors == null || note.visitors.size() <= 0 || !isContainsAccountUserId(note.visitors, AccountDao.getCurrentUserId())) {
					vsp = SubmitNoteProtocol.see(new ArrayList<String>(noteIds));
					vsp.execute();
				}
				ntp = new NoteBatchProtocol(noteIds, true, false);
				ntp.execute();
			}
		}, new TaskUtil.ProtocolCompletion()
		{
			@Override
			public void onComplete(int code, HztException exception)
			{
				// The progress layer is shown only for non-push refreshes at the end of this
				// method, so only those close it here.
				if (!fromPush) 
				{
					closeProgressLayer();
				}

				if (code == 0)
				{
					note = loadNote();
                    updateNoteInfo(note);

					if (!fromPush && isScrollDown)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{                              
							} 
						}, 500);
					}

                    // A note flagged deleted on the server is removed from local stores under its
                    // combin id before the screen closes.
                    if (note != null && note.isNoteDeleted())
					{
                    	String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                    	NotesUpdater.removeNoteFromStores(combinId, -1, NoteDetailsActivity.this, note);
		       	    	finish();
					}
				}
				else if (code == HztException.NOTE_NOT_EXIST)
				{
					activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_SHORT);
                	String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), noteId);
                	NotesUpdater.removeNoteFromStores(combinId, -1, NoteDetailsActivity.this, note);
		       	    finish();
				}
				else
				{
					onException(code, exception, -1);
				}
			}
		});
		// registerThread hands the task to the base class, which keeps track of it for this
		// activity.
		registerThread(thread);
		if (!fromPush) {
			showProgressLayer(getString(R.string.note_detail_update_note));
		}
	}

	/**
	 * Posts the typed comment and refreshes the note in one background task; type 0 is the only
	 * kind handled. On success it clears the input and reply target, broadcasts the note id,
	 * reloads the tabs, switches to the comments page and marks the note changed.
	 */
	private void commentNote(final int type)
	{
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask()
		{
			@Override
			public void execute() throws Exception
			{
                String loc = null;
                Profile profile = ProfileDao.getCurrent();
                // Location is attached only when the profile enables lbs; otherwise null is sent.
                if (profile != null && profile.lbs) {
                	loc = AppLocationManager.getInstance().place;
				}

				if (type == 0) {
                    String text = editText.getText().toString();
                    CommentsProtocol commentsThread = new CommentsProtocol(noteId, text, loc, replyUserId);
					commentsThread.execute();
					refreshNote(false);
				}
			}
		}, new TaskUtil.ProtocolCompletion()
		{
			@Override
			public void onComplete(int code, HztException exception)
			{
				closeProgressLayer();
				// Cleared before checking the result so any outcome, including errors, allows
				// another send.
				synchronized (LOCK) {
					mSending = false;
				}

				if (code == 0)
				{
					editText.setText("");
					replyUserId = null;
					replyLayout.setVisibility(View.GONE);

					// Tells other screens listening for this action that the note with this id has
					// a new comment.
					Intent intent = new Intent();
					intent.setAction("com.torlaren.minhang.yuan.notedetail.class");
					intent.putExtra("noteid", note.id);
					sendBroadcast(intent);

					note = loadNote();
                    updateNoteInfo(note);

					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
						}
					}, 500);

	                // Switching the pager also highlights the comments tab through
	                // MyOnPageChangeListener.onPageSelected.
	                mPager.setCurrentItem(COMMENTS_PAGE);
                    doUpdateTimeLineComment();
				}
				else if (code == 404)
				{
					activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_SHORT);
                	String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), noteId);
                	NotesUpdater.removeNoteFromStores(combinId, -1, NoteDetailsActivity.this, note);
		       	    finish();
				}
				else
				{
					updateNoteInfo(note);

					if (isScrollDown) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
							}
						}, 500);
					}

					// 403 means commenting is not permitted on this note; any other code goes to
					// the base onException.
					if (code == 403)
					{
						Toast.makeText(NoteDetailsActivity.this, R.string.note_detail_cannot_comment, Toast.LENGTH_LONG).show();
					}
					else
					{
						onException(code, exception, -1);
					}
				
				}
			}
		});
		registerThread(thread);
		showProgressLayer(getString(R.string.processing_send));
	}

    /**
     * isClicked true means the current user already has an emotion here, so it is removed;
     * otherwise one is added. Drafts are ignored.
     */
    public void onEmotionClick(boolean isClicked) {
        if (!note.isDraft()) {
            if (isClicked) 
                removeCommentEmotion(noteId);
            else 
                addCommentEmotion(noteId);
        }
    }

	/**
	 * Sends the emotion and then records it in the local note inside the same background task, so
	 * the completion's loadNote already sees it.
	 */
	private void addCommentEmotion(final String a_NoteId) {
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                CommentsProtocol commentsThread = new CommentsProtocol(noteId, emotionType);
                commentsThread.execute();
                Note.addEmotionToNote(noteId, emotionType);
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                if (code == 0) {
                    note = loadNote();
                    updateNoteInfo(note);
                    doUpdateTimeLineComment();
                } else if (code == 404) {
                    activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_SHORT);
                	String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                	NotesUpdater.removeNoteFromStores(combinId, -1, NoteDetailsActivity.this, note);
		       	    NoteDetailsActivity.this.finish();
                } else {
                	onException(code, exception, -1);
                }
            }
        });
        registerThread(thread);
    }

    /**
     * The server removal happens in the background, while the local note and emotionMaps are
     * updated in the completion; emotionMaps needs its own removal because updateNoteInfo only
     * adds entries.
     */
    private void removeCommentEmotion(final String a_NoteId) {
    	TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                CommentsProtocol commentsThread = new CommentsProtocol(noteId, emotionType, "delete");
                commentsThread.execute();
            }
        }, new TaskUtil.ProtocolCompletion() {
        	@Override
            public void onComplete(int code, HztException exception) {
            	if (code == 0) {
                    Note.removeEmotionFromNote(noteId);
                    emotionMaps.remove(account.userid);
                    note = loadNote();
                    updateNoteInfo(note);
                    doUpdateTimeLineComment();
                } else if (code == 404) {
                    activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_SHORT);
                	String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                	NotesUpdater.removeNoteFromStores(combinId, -1, NoteDetailsActivity.this, note);
		       	    NoteDetailsActivity.this.finish();
                } else {
                	onException(code, exception, -1);
                }
            }
        });
        registerThread(thread);
    }

    /**
     * Filled by buildWithUserName with user id to display name for each resolved mentioned user.
     */
    public HashMap<String, String> withNameMap = new HashMap<String, String>();
	/**
	 * iconUrl, userGender and userOrgType are set by setNoteUser and read by initUserInfo for the
	 * sender icon; EmotionItemAdapter.getView also overwrites userGender.
	 */
	String iconUrl;
    int userGender;
    int userOrgType;
    /**
     * Holds its own copy of the comment rows; setCommentsData replaces the contents, and a null
     * argument keeps the previous rows.
     */
    private class CommentsItemAdapter extends BaseAdapter
	{
        private List<Comment> mCommentsList = new ArrayList<Comment>();
        private int selectedPosition;

		@SuppressLint("NewApi")
		public void setCommentsData(List<Comment> commentsList)
		{
			if (commentsList != null)
			{
                if (mCommentsList != null) {
                    mCommentsList.clear();
                }
                mCommentsList.addAll(commentsList);
            }
        }
        
        @Override
		public int getCount()
        {
        	return mCommentsList != null ? mCommentsList.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null for a position past the end instead of throwing, which callers such as
			// onCommentItemClicked check for.
			return mCommentsList != null && mCommentsList.size() > position ? mCommentsList.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LogUtils.e("GetView -- mCommentsList的长度： " + mCommentsList.size());
			
			final ItemHolder itemHolder; 
			View itemView;
			
			// Rows are recycled: a new row gets an ItemHolder stored as its tag, and a recycled
			// row reuses that holder.
			if (convertView == null)
			{
				LayoutInflater mInflater = mActivity.getLayoutInflater();
				itemView = mInflater.inflate(R.layout.notedetails_tab_list_comment_item, parent, false);
				assert itemView != null;
				itemHolder = new ItemHolder(itemView);
				itemView.setTag(itemHolder);
			}
			else
			{
				itemView = convertView;
				itemHolder = (ItemHolder) convertView.getTag();
			}
			
			Comment comment = mCommentsList.get(position);
			if (comment != null && comment.userId != null)
			{
                User user = UserDao.getUserByID(comment.userId);
				ImageLoader.loadUserIcon(itemHolder.userIcon, mActivity, user);

                // A user missing from UserDao gets no cover change, so a recycled row keeps
                // whatever cover it had.
                if (user == null) {
                    // 本地无此用户时不设置头像遮罩
                } else if (user.who == User.WHO_MASTER) {
                    itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_s);
				} else if (user.who == User.WHO_ADMIN) {
				    itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
                } else if (user.who == User.WHO_NURSE_TEACHER) {
                    itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
                } else if (user.who == User.WHO_DAD || user.who == User.WHO_MOM || user.who == User.WHO_KID) {
                    itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_s);
                } else if (user.who == User.WHO_TEACHER) {
                    itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_s);
                }
                //点评中有回复谁的逻辑
				if (comment.replyUserId != null && comment.replyUserId.length() > 0) {
					User reply = UserDao.getUserByID(comment.replyUserId);
					if (user != null && reply != null) {
						StringBuilder userName = new StringBuilder();
						userName.append(user.getMemoName());
						userName.append(mActivity.getResources().getString(R.string.comment_reply));
						userName.append(reply.getMemoName());
						SpannableString name = EmotionManager.buildExpression(userName, itemHolder.userName.getTextSize());
						SpannableStringBuilder style = new SpannableStringBuilder(name);
						itemHolder.userName.setMovementMethod(LinkMovementMethod.getInstance());
						// The span covers the reply word. Example: a name of length 3 and a reply
						// word of length 2 color characters 3 to 5, leaving both names in the
						// default color.
						int end = user.getMemoName().length() + mActivity.getResources().getString(R.string.comment_reply).length();
						style.setSpan(new ForegroundColorSpan(res.getColor(R.color.main_blue)), user.getMemoName().length(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						itemHolder.userName.setText(style);
						itemHolder.userName.setFocusable(false);
					} else if (user != null){
						itemHolder.userName.setText(user.getMemoName());
					}
				} else if (user != null){
					itemHolder.userName.setText(user.getMemoName());
				}

                itemHolder.itemTime.setText(DateUtil.timeString(mCommentsList.get(position).createAt));//time字段
                itemHolder.itemText.setText(mCommentsList.get(position).text);//评论内容的显示
			}
			return itemView;
		}
	}

	/**
	 * Draws the visits list straight from the activity's visits field, which updateNoteInfo
	 * refills in place.
	 */
	@SuppressLint("NewApi")
	private class VisitsItemAdapter extends BaseAdapter
	{
		public VisitsItemAdapter()
		{
		}
		
		@Override
		public int getCount()
		{
			return visits.size();
		}

		@Override
		public Object getItem(int position)
		{
			return visits.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ItemHolder itemHolder; 
			View itemView;
			
			if (convertView == null)
			{
				itemView = mActivity.getLayoutInflater().inflate(R.layout.notedetails_tab_list_item, parent, false);
				assert itemView != null;
				itemHolder = new ItemHolder(itemView);
				itemView.setTag(itemHolder);
			}
			else
			{
				itemView = convertView;
				itemHolder = (ItemHolder) convertView.getTag();
			}
			
			Note.Visit visit = visits.get(position);
			User user = UserDao.getUserByID(visit.visitorId);
			
			// Gender 1 uses the default female icon; gender 2, any other value or an unknown user
			// uses the default male one.
			int icon = R.drawable.user_icon_default_male;
			if(user!=null && user.gender==1){
				icon = R.drawable.user_icon_default_female;
				}
			else
				if(user != null && user.gender==2){
					icon = R.drawable.user_icon_default_male;
				}
			ImageLoader.load(DownloadedImageManager.getInstance(),
					 	user != null ? user.icon : null, ImageProtocol.Shrink.THUMBNAIL,
					 	itemHolder.userIcon,mActivity, icon);

            // Unknown users and roles without their own cover fall back to the teacher cover, and
            // an unknown user gets an empty name.
            if (user == null) {
                itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_s);
            } else if (user.who == User.WHO_MASTER) {
                itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_s);
			} else if (user.who == User.WHO_ADMIN) {
			    itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
            } else if (user.who == User.WHO_NURSE_TEACHER) {
                itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
            } else if (user.who == User.WHO_DAD || user.who == User.WHO_MOM || user.who == User.WHO_KID) {
                itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_s);
            } else {
                itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_s);
            }

            itemHolder.userName.setText(user != null ? user.name : "");

			// Visits without a time, such as the entry updateNoteInfo adds for the current user,
			// leave the time label as it was.
			if (visit.useTime != null) {
		        itemHolder.itemTime.setText(DateUtil.timeString(visit.useTime));
			}
			return itemView;
		}
	}

	/**
	 * Draws one row per emotion from the list passed in, which is the emotionLists field refilled
	 * by updateNoteInfo.
	 */
	@SuppressLint("NewApi")
	private class EmotionItemAdapter extends BaseAdapter
	{
		private List<Note.Emotion> mEmotionList;

		public EmotionItemAdapter(List<Note.Emotion> emotions)
		{
			mEmotionList = emotions;
		}
		
		@Override
		public int getCount()
		{
			return mEmotionList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mEmotionList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ItemHolder itemHolder; 
			View itemView;
			
			if (convertView == null)
			{
				itemView = mActivity.getLayoutInflater().inflate(R.layout.notedetails_tab_list_item, parent, false);
				assert itemView != null;
				itemHolder = new ItemHolder(itemView);
				itemView.setTag(itemHolder);
			}
			else
			{
				itemView = convertView;
				itemHolder = (ItemHolder)convertView.getTag();
			}

			Note.Emotion em = (Note.Emotion)getItem(position);
			//获取点赞用户
            User user = UserDao.getUserByID(em.userId);
            // Writes the activity's userGender field as a side effect of drawing each row.
            if (user != null)
                userGender = user.gender;

			int icon = R.drawable.user_icon_default_male;
			if(user!=null && user.gender==1){
				icon = R.drawable.user_icon_default_female;
				}
				else
				if(user != null && user.gender==2){
					icon = R.drawable.user_icon_default_male;
				}
				ImageLoader.load(DownloadedImageManager.getInstance(),
	            user != null ? user.icon : null, ImageProtocol.Shrink.THUMBNAIL,
	            itemHolder.userIcon,mActivity, icon);

            if (user == null) {
                itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_s);
            } else if (user.who == User.WHO_MASTER) {
                itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_s);
			} else if (user.who == User.WHO_ADMIN) {
			    itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
            } else if (user.who == User.WHO_NURSE_TEACHER) {
                itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
            } else if (user.who == User.WHO_DAD || user.who == User.WHO_MOM || user.who == User.WHO_KID) {
                itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_s);
            } else {
                itemHolder.userCover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_s);
            }

            itemHolder.userName.setText(user != null ? user.name : "");
            itemHolder.itemTime.setText(DateUtil.timeString(em.clickTime));

			return itemView;
		}
	}

    /**
     * Joins the names of the users mentioned in the note, placing last_with_suffix before the last
     * one. Example with A, B, C: "A," then "A,B," whose comma is swapped for the suffix, then "C,"
     * is added and the final comma removed, giving "A,B" + suffix + "C".
     */
    private String buildWithUserName(Note note, boolean needMemo)
	{
		StringBuffer sbuf = new StringBuffer();
		String commaString = getResources().getString(R.string.common_comma);
		if (note.with != null && note.with.size() > 0)
		{
			int count = note.with.size();
			for (int i = 0; i < count; i++)
			{
				Note.WithUser withUsr = note.with.get(i);
				// Mentioned users with isVella set are looked up and skipped when missing; the
				// others are written as their raw id.
				if (withUsr.isVella) {
					User user = UserDao.getUserByID(withUsr.id);
					if (user != null)
					{
						if (needMemo) {
							sbuf.append(user.getFullNameAndMemoName()).append(commaString);
							this.withNameMap.put(user.id, user.getFullNameAndMemoName());
						} else {
							sbuf.append(user.getFullName()).append(commaString);
							this.withNameMap.put(user.id, user.getFullName());
						}
					}
				}
				else
				{
					sbuf.append(withUsr.id).append(commaString);
				}
				if (count > 1 && i == count - 2)
				{
					sbuf.delete(sbuf.length() - commaString.length(), sbuf.length());
					sbuf.append(getResources().getString(R.string.last_with_suffix));
				}
			}
			
			if (sbuf.length() > commaString.length())
				sbuf.delete(sbuf.length() - commaString.length(), sbuf.length());
    	}
		return sbuf.toString();
	}

    /**
     * Returns true for published notes. For a draft it reloads the stored note by identity, and if
     * that copy is now published it replaces note so the comment goes to the published one;
     * otherwise sending is refused.
     */
    private boolean isEnableSendComment() {
        boolean canSend = true;

        if (note.isDraft()) {
            Note no = NoteDao.getNoteByIdentity(note.identity);
            no = Note.transRepostToNormalNote(no);
            if (no != null && !no.isDraft()) {
                note = no;
            }
            else {
                canSend = false;
            }
        }

        return canSend;
    }

    /**
     * Upper bound on the comment field's length, checked only when an expression is inserted.
     */
    private final static int COMMENT_MESSAGE_MAX_LIMITED = 1700;
    @Override
    public void setExpression(String text, int resId, int expressionType) {
        StringBuffer messageText = new StringBuffer(editText.getText().toString());
        int lengthTotal = messageText.length();
        if (text == null || text.length() < 1) {
            return;
        }

        if (expressionType == 5) {
            int[] code = new int[1];
            code[0] = Integer.parseInt(text.substring(2, text.length()), 16);//按16进制解析
            String exp = new String(code, 0, 1);
            text = exp;
        }

        if (text.length() + lengthTotal <= COMMENT_MESSAGE_MAX_LIMITED)
        {
            int currentSelection = editText.getSelectionEnd();
            messageText.insert(currentSelection, text);
            editText.setText(messageText);
            currentSelection += text.length();
            editText.setSelection(currentSelection);
        }
    }

    @Override
    public void setText(CharSequence text, int backward) {
        editText.append(text);
        editText.setSelection(editText.getText().length() - backward);
    }

    @Override
    public void showsoftinput(){
        InputMethodManager manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 500);
    }

    @Override
    public void showSubmitAttach(boolean isShowInputMethod) {
        pubExss.hidden();
        showsoftinput();
    }

    /**
     * Hides the keyboard using the decor view's window token and shows the expression panel; a
     * NullPointerException here is sent to the error reporter instead of being thrown.
     */
    public void hideSubmitAttach() {
        try {
            InputMethodManager m = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
            View docView = getWindow().getDecorView();
            if (docView != null) {
                m.hideSoftInputFromWindow(docView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            pubExss.show();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 300);
        } catch (NullPointerException e) {
            UmengAnalyticsUtil.errorReport(e);
        }
    }

    private boolean isFirstItemRealComment() {
        return !hasAttachCmt;
    }

    /**
     * Uses the android.text.ClipboardManager type; any exception while writing shows a failure
     * toast.
     */
    private void copyText(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) HztApp.context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setText(text);
            }
        } catch (Exception e) {
            activityToast.show(R.string.copy_to_clipboard_fail, Toast.LENGTH_SHORT);
        }
    }

	/**
	 * Creation time in milliseconds of the comment being deleted, kept in a field so the
	 * background task can read it; CommentsProtocol uses it to identify the comment.
	 */
	private long deleteCommentCreateAt = 0;
    /**
     * Deletes one comment and refreshes the note in the background. Success reloads the tabs,
     * marks the note changed and broadcasts its id; a 404 reloads and marks the change without the
     * broadcast.
     */
    private void commentDelete(long createAt) {
        deleteCommentCreateAt = createAt;

		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				CommentsProtocol commentsThread = new CommentsProtocol(noteId, deleteCommentCreateAt);
				commentsThread.execute();
				refreshNote(false);
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				if (code == 0) {
					note = loadNote();
                    updateNoteInfo(note);

                    doUpdateTimeLineComment();

					Intent intent = new Intent();
					intent.setAction("com.torlaren.minhang.yuan.notedetail.class");
					intent.putExtra("noteid", note.id);
					sendBroadcast(intent);
				} else if (code == 404) {
                    doUpdateTimeLineComment();
					note = loadNote();
				    updateNoteInfo(note);
				} else {
					onException(code, exception, -1);
				}
			}
		});
		
		registerThread(thread);
    }

    /**
     * Switches this screen to another note id after a replacement. If the new id is not yet in the
     * store, noteId changes but note and the tabs keep the old content.
     */
    private void setNoteId(String noteId)
    {
    	this.noteId = noteId;
    	Note newNote = loadNote();
    	if (newNote != null)
    	{
    		note = newNote;
            updateNoteInfo(note);
    	}
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        audioOnStopUI();
    }

    private void audioOnStopUI() {

    }

    /**
     * Returning false means, by MediaPlayer's contract, that the completion listener of that
     * player is called after the error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtils.e("onError", "onError!!!!!!!!!");
        return false;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
    }

    /**
     * Plays url in the shared audio player view and lets its listener update the timer text and
     * the play or pause icon for a clip of audioLength.
     */
    public void audioOnClickHandle(String url, String noteId, TextView txtTimer, ImageView imgControl, int audioLength) {
        if (mAudioPlayer != null) {
            mAudioPlayer.playUrl(this, url);
            mAudioPlayer.setPlayStateChangeListener(new AudioPlayerView.OnPlayerStateChangeListener(txtTimer, imgControl, audioLength, R.drawable.voice_play_bt, R.drawable.voice_pause_bt));
        }
    }

    @Override
    public void notfiyRefrsh() {        
    }

    /**
     * Only marks the note as changed; the update notice itself goes out in onBackPressed.
     */
    private void doUpdateTimeLineComment() {
        noteChanged = true;
    }

    /**
     * Re-runs the header setup and rebuilds the photo grid from the current note, as after viewing
     * photos.
     */
    private void updatePhotoGridView() {
		addNoteDetailsHeader();
		initNoteDetailsPhoto();
    }

    /**
     * Width and height in pixels for the photo grid or for one image.
     */
    class CurrentImageContainer
    {
        public int height;
        public int width;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PHOTO_VIEW: {
                    // Reloads the note from the store and rebuilds the header after a successful
                    // result for REQUEST_PHOTO_VIEW.
                    note = NoteDao.getNoteByID(noteId);
                    // The note is read directly from NoteDao here, without the repost conversion
                    // that loadNote applies.
                    updatePhotoGridView();
                    break;
                }
            }
        }
    }

    @Override
    protected boolean onNotificationReceived(PushNotification push) {
        boolean handled = true;

        if (push.noteId != null && push.noteId.length() > 0)
        {
            if (push.noteId.equals(noteId)) {
                noteUpdate(true);
            }
            else {
                handled = false;
            }
        }
        else {
            handled = false;
        }

        return handled;
    }

    /**
     * The store lookup is followed by transRepostToNormalNote; the result can be null, which
     * onCreate and setNoteId check.
     */
    private Note loadNote()
    {
    	Note note = NoteDao.getNoteByID(noteId);
    	note = Note.transRepostToNormalNote(note);
    	return note;
    }

    // 菜单选项
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Shield and cancel are consumed without action; ids not listed here, including the
        // meeting and survey cancel items, go to the base class.
        int id = item.getItemId();
        switch (id) {
        case R.id.note_detail_menu_fav: {
            setFavNote();
            break;
        }
        case R.id.note_detail_menu_repost: {
            enterRepostActivity();
            break;
            }
        case R.id.note_detail_menu_delete: {
            deleteNote();
            break;
        }
        case R.id.note_detail_menu_top: {
            setTopNote();
            break;
        }

        case R.id.note_detail_menu_shield: {
            break;
        }

        case R.id.note_detail_menu_cancel: {
            break;
        }

        default: {
            return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The note menu is added only for the view with id qa_bar.
        if(v.getId() == R.id.qa_bar)
        {
            setupRightButtonContextMenu(menu);
        }
    }


    /**
     * Builds the note's context menu: favorite toggle first, shield when allowed, then cancelling
     * a meeting or survey that is still active, or repost for other notes, then pin and delete
     * when the profile permits, and back last.
     */
    private void setupRightButtonContextMenu(ContextMenu menu) {
        menu.add(0, R.id.note_detail_menu_fav, 0, FavoriteDao.isFavorite(note.id) ? R.string.note_remove_bookmark : R.string.note_add_bookmark);
        Profile pf = ProfileDao.getCurrent();

        //有屏蔽权限时才添加屏蔽菜单
        if(pf != null && pf.canShieldNote(note))
        {
            menu.add(0, R.id.note_detail_menu_shield, 0, note.shielded ? R.string.note_detail_shield_cancel : R.string.note_detail_shield);
        }
        if (note.isMeetingNote())
        {
            if (pf.canCancelMeetingOrSurveyNote(note) && !note.isMeetingCancelled())
            {
                if (!note.isMeetingExpired()){
                    menu.add(0, R.id.note_detail_menu_meeting_cancel, 0, R.string.meeting_cancelled_menu);
                }
            }
        }
        else if (note.isSurveyNote())
        {
            if (pf.canCancelMeetingOrSurveyNote(note) && !note.isSurveyCancelled())
            {
                if (!note.isSurveyExpired()){
                    menu.add(0, R.id.note_detail_menu_survey_cancel, 0, R.string.survey_cancel_menu);
                }
            }
        }
        else if (pf != null && pf.canRepostNote(note)) {
            menu.add(0, R.id.note_detail_menu_repost, 0, R.string.note_repost);
        }

        if(pf != null && pf.canTopNote(note))
            menu.add(0, R.id.note_detail_menu_top, 0, note.isOnTopNote() ? R.string.note_cancel_top_title : R.string.note_top_title);

        if(pf != null && pf.canDeleteNote(note))
            menu.add(0, R.id.note_detail_menu_delete, 0, R.string.common_delete);

        menu.add(0, R.id.note_detail_menu_cancel, 0, R.string.common_back);
    }

    /**
     * Toggles the favorite through FavoriteProtocol, sending true to add when the note is not yet
     * a favorite. On success the local FavoriteDao entry, hasFavorited and unFavDone follow; the
     * title icon changes only when a profile exists and has no charge of others.
     */
    private void setFavNote()
    {
        // 先简单验证一下对不对
        if (hasFavorited != FavoriteDao.isFavorite(note.id)) {
            activityToast.show(getResources().getString(R.string.note_bookmark_done), Toast.LENGTH_SHORT);
            return;
        }

        FavoriteProtocol protocol = FavoriteProtocol.getFavoriteProtocol(note.id, !hasFavorited);
        TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion()
        {
            @Override
            public void onComplete(int code, HztException exception)
            {
            	closeProgressLayer();
                if (code == 0)
                {
                	Profile pf = ProfileDao.getCurrent();
                	boolean isSetRightImage;
                	if(pf == null || pf.hasChargeOf())
                	{
                		isSetRightImage = false;
                	}
                	else
                	{
                		isSetRightImage = true;
                	}
                    
                    if (hasFavorited) {
                    	unFavDone = true;
                        FavoriteDao.remove(note.id);
                        hasFavorited = false;
                        if (isSetRightImage) {
                        	rightImageView.setBackgroundResource(R.drawable.ic_faving);
                        }
                        activityToast.show(getResources().getString(R.string.note_bookmark_remove_success), Toast.LENGTH_SHORT);
                    } else {
                    	unFavDone = false;
                        FavoriteDao.insert(note.id);
                        hasFavorited = true;
                        if (isSetRightImage) {
                        	rightImageView.setBackgroundResource(R.drawable.ic_faved);
                        }
                        activityToast.show(getResources().getString(R.string.note_bookmark_success), Toast.LENGTH_SHORT);
                    }
                }
                else if(code == 404)
				{
					activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_SHORT);
                	String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), noteId);
                	NotesUpdater.removeNoteFromStores(combinId, -1, NoteDetailsActivity.this, note);
		       	    finish();
				}
                else if(code == HztException.STATUS_CANCELED)
				{
				}
                else
                {
                	activityToast.show(getResources().getString(R.string.note_bookmark_failed), Toast.LENGTH_SHORT);
                    onException(code, exception, -1);
                }
            }
        });
        showProgressLayer(getString(R.string.common_processing));
    }

    private void setTopNote()
    {
        // Taken before the request because the replacement notice needs the note's combin id both
        // before and after the change.
        final String oldCombinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);

    	// The current pin state goes to the protocol. The in-memory note is not reloaded before
    	// the toast, so true means it was pinned and is now unpinned.
    	NoteOperationProtocol protocol = NoteOperationProtocol.getNoteOnTopProtocol(note.id, note.isOnTopNote());
        TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                closeProgressLayer();
                if (code == 0) {
                	Note newNote = NoteDao.getNoteByID(note.id);
                	// The new combin id comes from the reloaded copy, whose createAt is assumed
                	// updated by the server call.
                	String combinId = MiscUtils.getCombinId(newNote.createAt.getTimeInMillis(), noteId);
                	Map<String, String> userInfo = new HashMap<String, String>();
                	userInfo.put("id", note.id);
                	userInfo.put("combinId", combinId);
                	userInfo.put("oldId", note.id);
                	userInfo.put("oldCombinId", oldCombinId);
                    NotesUpdater.notifyNoteOnTopReplaced(userInfo, NoteDetailsActivity.this);
                    if (note.isOnTopNote())
                        activityToast.show(getString(R.string.note_remove_top_successed), Toast.LENGTH_SHORT);
                    else
                        activityToast.show(getString(R.string.note_set_top_successed), Toast.LENGTH_SHORT);
                } else if(code == HztException.NOTE_ON_TOP_EXCEED) {
                	activityToast.show(getResources().getString(R.string.note_top_exceed), Toast.LENGTH_SHORT);
                } else if (code == 403) {
                	activityToast.show(getResources().getString(R.string.note_top_permission_denied), Toast.LENGTH_SHORT);
                } else if (code == 404) {
                	activityToast.show(getResources().getString(R.string.note_top_not_found), Toast.LENGTH_SHORT);
                	String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), noteId);
                	NotesUpdater.removeNoteFromStores(combinId, -1, NoteDetailsActivity.this, note);
		       	    finish();
                } else {
                	activityToast.show(getResources().getString(R.string.note_top_failed), Toast.LENGTH_SHORT);
                	onException(code, exception, -1);
                }
            }
        });
        showProgressLayer(getString(R.string.common_processing));
    }

	private void enterRepostActivity()
	{
		// Opens the publish chooser for a repost, passing this note's id under the String extra
		// key.
		Intent intent = new Intent(this, PublishInfoChoiceActivity.class);
		intent.putExtra("from", "详情");
		intent.putExtra("publish_title", getResources().getString(R.string.repost_title));
        intent.putExtra("com.torlaren.minhang.yuan.String", noteId);
        startActivityWithTitle(intent, curTitle);
	}

	/**
	 * A draft exists only locally: it is removed from the note store and the publish-progress
	 * dictionary, and listeners are told it was deleted.
	 */
	private void deleteDraft()
	{
		NoteDao.deleteNoteInStoreById(note.id);
		
		DictionaryDao.remove("com.torlaren.dictionary.key.publish_progress", note.id);

    	String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
    	NotesUpdater.notifyNoteDeleted(combinId, this);
	}
	
    /**
     * 404 counts as success because the note is gone either way; both remove it locally, notify
     * listeners and return a result flag to the caller.
     */
    private void deleteNote()
    {
    	SubmitNoteProtocol protocol = SubmitNoteProtocol.deleteNote(note.id);
        TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion()
        {
            @Override
            public void onComplete(int code, HztException exception)
            {
            	closeProgressLayer();
                if (code == 0 || code == 404)
                {
                	String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), noteId);
                	NotesUpdater.removeNoteFromStores(combinId, -1, NoteDetailsActivity.this, note);
                	NotesUpdater.notifyNoteDeleted(combinId, NoteDetailsActivity.this);
                	Intent intent = new Intent();
                	intent.putExtra("com.torlaren.minhang.yuan.flag",true);
                	NoteDetailsActivity.this.setResult(Activity.RESULT_OK, intent);
                	finish();
                }
                else if (code != HztException.STATUS_CANCELED)
                {
                    onException(code, exception, -1);
                }
            }
        });
        showProgressLayer(getString(R.string.delete_note_process));
    }
    
    public boolean isLoadingMore()
    {
    	return isLoadingMore;
    }
    
    /**
     * Binds the three tab headers, each moving the pager to its page, plus the count labels and
     * the text container.
     */
    private void initTextView()
    {
    	mNiceReTab = (RelativeLayout) findViewById(R.id.re_nice_content);
    	mVisitsReTab = (RelativeLayout) findViewById(R.id.re_visits_content);
    	mCommentReTab = (RelativeLayout) findViewById(R.id.re_comment_content);

        mNiceCount = (TextView) findViewById(R.id.tv_nice_count);
        mVisitsCount = (TextView) findViewById(R.id.tv_visits_count);
        mCommentCount = (TextView) findViewById(R.id.tv_comment_count);

    	mNiceReTab.setOnClickListener(new MyOnClickListener(EMOTIONS_PAGE));
    	mVisitsReTab.setOnClickListener(new MyOnClickListener(BROWSWS_PAGE));
    	mCommentReTab.setOnClickListener(new MyOnClickListener(COMMENTS_PAGE));
    	mView = (RelativeLayout) findViewById(R.id.text_container);
        initTabTextBg();
    }

    private void initTabTextBg() {
        // Only the starting tab is highlighted here; the others keep the background from the
        // layout, and an out-of-range initPage highlights none.
        switch (initPage) {
        	case EMOTIONS_PAGE:
        		mNiceReTab.setBackgroundResource(R.drawable.bg_text_tab);
        		break;
        	case BROWSWS_PAGE:
        		mVisitsReTab.setBackgroundResource(R.drawable.bg_text_tab);
        		break;
        	case COMMENTS_PAGE:
        		mCommentReTab.setBackgroundResource(R.drawable.bg_text_tab);
        		break;
        	default:
        		break;
        }
    }

    private void initViewPager()
    {
        // The three tab pages are inflated without a parent and added in the order the page
        // constants assume.
        LayoutInflater mInflater  = LayoutInflater.from(this);

        mPager = (ViewPager) findViewById(R.id.vPager_listview);
        listViews = new ArrayList<View>();

        mEmotionTabView = mInflater.inflate(R.layout.notedetails_tab_list_nice, null);
        listViews.add(mEmotionTabView);// 添加赞视图

        mVisitsTabView = mInflater.inflate(R.layout.notedetails_tab_list_visits, null);
        listViews.add(mVisitsTabView);// 添加最近浏览视图

        mCommentTabView = mInflater.inflate(R.layout.notedetails_tab_list_comment, null);
        listViews.add(mCommentTabView);// 添加评论视图

        mPager.setAdapter(new MyPagerAdapter(listViews));
        mPager.setCurrentItem(initPage);

        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // Stops the parent from intercepting touches so horizontal swipes reach the pager;
        // returning false lets the pager still handle the event.
        mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
    }

    /**
     * Must run after initViewPager, whose inflated tab views hold these lists. The comments
     * adapter is created once here and updateNoteInfo relies on it.
     */
    public void initTabViews()
    {
        mEmotionListView = (ListView) mEmotionTabView.findViewById(R.id.notedetails_nice_list);
        mVisitsListView = (ListView) mVisitsTabView.findViewById(R.id.notedetails_visits_list);
        mComentListView = (ListView) mCommentTabView.findViewById(R.id.notedetails_comment_list);

        mEmotionListEmpty = (TextView) mEmotionTabView.findViewById(R.id.nice_list_empty_desc);
        mVisitsTextEmpty = (TextView) mVisitsTabView.findViewById(R.id.visits_list_empty_desc);
        mComentTextEmpty = (TextView) mCommentTabView.findViewById(R.id.comments_list_empty_desc);

        commentsAdapter = new CommentsItemAdapter();
        mComentListView.setAdapter(commentsAdapter);//初始化评论listview

		mComentListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The text container is hidden while the comment menu is open; showPopupMenu shows
				// it again after a choice.
				mView.setVisibility(View.GONE);
				showPopupMenu(position);
			}
		});
		mComentTextEmpty.setText(note.isCommentEnabled ? getResources().getString(R.string.comments_list_empty_desc) : getResources().getString(R.string.comments_cannot_comment));
   }

    /**
     * Moves the pager to its page and highlights the matching header; when the page changes,
     * onPageSelected applies the same highlight.
     */
    public class MyOnClickListener implements View.OnClickListener
    {
    	private int index = 0;

		public MyOnClickListener(int i)
		{
			index = i;
		}

		@Override
		public void onClick(View v)
		{
			mPager.setCurrentItem(index);//项的标志
			if(index == EMOTIONS_PAGE)
			{
				// 赞、喜欢
				mNiceReTab.setBackgroundResource(R.drawable.bg_text_tab);
				mVisitsReTab.setBackgroundResource(R.color.white);
				mCommentReTab.setBackgroundResource(R.color.white);
			}
			else if(index == BROWSWS_PAGE)
			{
				// 浏览
				mNiceReTab.setBackgroundResource(R.color.white);
				mVisitsReTab.setBackgroundResource(R.drawable.bg_text_tab);
				mCommentReTab.setBackgroundResource(R.color.white);
            }
			else if(index == COMMENTS_PAGE)
			{
				// 评论
				mNiceReTab.setBackgroundResource(R.color.white);
				mVisitsReTab.setBackgroundResource(R.color.white);
				mCommentReTab.setBackgroundResource(R.drawable.bg_text_tab);
			}
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
    {
		@Override
		public void onPageScrollStateChanged(int arg0)
		{

		}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Keeps the parent from taking over the gesture while pages scroll.
            mPager.getParent().requestDisallowInterceptTouchEvent(true);
        }

        /**
         * Highlights the header for the page that became current, also when the page changes from
         * code such as the jump after sending a comment.
         */
        public void onPageSelected(int index)
		{
			if(index == 0)
			{
                // 赞、喜欢
				mNiceReTab.setBackgroundResource(R.drawable.bg_text_tab);
				mVisitsReTab.setBackgroundResource(R.color.white);
				mCommentReTab.setBackgroundResource(R.color.white);
			}
			else if(index == 1)
			{
                // 浏览
				mNiceReTab.setBackgroundResource(R.color.white);
				mVisitsReTab.setBackgroundResource(R.drawable.bg_text_tab);
				mCommentReTab.setBackgroundResource(R.color.white);
			}
            else if(index == 2)
            {
            	// 评论
				mNiceReTab.setBackgroundResource(R.color.white);
				mVisitsReTab.setBackgroundResource(R.color.white);
				mCommentReTab.setBackgroundResource(R.drawable.bg_text_tab);
            }
        }
    }

    /**
     * Plays or stops the voice clip of one note. A second tap on the note that VoiceUtil is
     * already playing stops it; otherwise playback starts and the callbacks drive the label
     * animation and setPlayState.
     */
    private class VoiceLayoutOnClickListener implements View.OnClickListener {
        private String url;
        private String noteId;
        private ImageView mVoiceLabel;

        public VoiceLayoutOnClickListener(String noteId, String url, ImageView voiceLable) {
            this.url = url;
            this.noteId = noteId;
            this.mVoiceLabel = voiceLable;
        }

        @Override
        public void onClick(View v)
        {
            LogUtils.e("\nlayout tag: " + v.getTag() + "\nnote.id: " + noteId);//v.getTag:记录当前是哪一条消息被选中
            // The view's tag was set to the note id in initNoteDetailsText; a click from a view
            // carrying another id is ignored.
            if (v.getTag() == null || !v.getTag().equals(noteId))
            	return;
            if (noteId == null || !VoiceUtil.isUrl(url))//判断语音的url是否有效
            {
                mActivity.activityToast.show("播放出错: 数据格式错误(" + url + ")", Toast.LENGTH_SHORT);
                return;
            }

            //在这个地方获取了当前正在播放的noteId
            String voiceSessionId = HztApp.voiceUtil.getVoiceSessionId();
            // VoiceUtil's session id names the note being played, so a match means this clip is
            // the current one.
            if (voiceSessionId != null && noteId.equals(voiceSessionId))
            {
                //停止播放当前的语音消息
                if (HztApp.voiceUtil.isPlaying())
                {
                    //首先停止正在播放的语音
                    HztApp.voiceUtil.stopVoicePlay();
                }
                setPlayState(ARG_STATE_AUDIO_STOP, 0, noteId);
            }
            else {

                LogUtils.e("timeline voice url:" + url);
                HztApp.voiceUtil.playUrl(mActivity, url, false, noteId, new VoiceUtil.VoicePlayingStatusChangedListener() {
                    @Override
                    public void onPrepare() {
                        // Marks this note as playing, which lets the onStart and onStop checks
                        // below match.
                        setPlayState(ARG_STATE_AUDIO_PLAY, 0, noteId);
                    }

                    @Override
                    public void onStart() {
                        if (noteId.equals(notePlayingId)) {
                            mVoiceLabel.setImageResource(R.drawable.anim_voice_play);
                            AnimationDrawable animationDrawable = (AnimationDrawable) mVoiceLabel.getDrawable();
                            animationDrawable.start();
                        }
                    }

                    @Override
                    public void onStop() {
                        if (noteId.equals(notePlayingId)) {
                            mVoiceLabel.clearAnimation();
                            mVoiceLabel.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.tab_icon_label_voice_0));
                            setPlayState(ARG_STATE_AUDIO_STOP, 0, noteId);
                        }
                    }

                    @Override
                    public void onError() {
                        mActivity.activityToast.show("播放出错", Toast.LENGTH_SHORT);
                    }
                });
            }
        }
    }

    /**
     * States accepted by setPlayState.
     */
    public final int ARG_STATE_AUDIO_PLAY = 1;
    public final int ARG_STATE_AUDIO_PAUSE = 2;
    public final int ARG_STATE_AUDIO_STOP = 3;

    /**
     * Last state and position recorded by setPlayState; STOP resets both to 0.
     */
    private int playState;
    private int playCurrentTime;

    @Override
    public void setPlayState(int state, int currentTime, String noteId) {
        // The id is stored first and STOP then clears it, so after a stop no voice callback
        // matches notePlayingId and the label stays still.
        this.notePlayingId = noteId;
        if (state == ARG_STATE_AUDIO_PLAY) {
            playState = state;
            playCurrentTime = currentTime;
        }
        else if (state == ARG_STATE_AUDIO_PAUSE) {
            playState = state;
        }
        else if (state == ARG_STATE_AUDIO_STOP) {
            notePlayingId = null;
            playState = 0;
            playCurrentTime = 0;
        }
    }

    /**
     * Reacts only to notices flagged as replacements: if an item's old combin id belongs to this
     * note, the screen switches to the item's new id and stops looking.
     */
    private class NoteUpdatedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The "notification" extra is used without a null check on this action, so senders
        	// must include it.
        	NotesUpdaterNotification notification = (NotesUpdaterNotification) intent.getParcelableExtra("notification");
        	// 8: 消息的combinId被替换
        	if ((notification.updateFlags & NotesUpdaterNotification.NOTE_UPDATE_FLAG_REPLACED) != 0) {
        		for (NotesUpdaterNotificationItem item : notification.items) {
        			if (item.oldCombinId != null) {
		        		String id = MiscUtils.idFromCombinId(item.oldCombinId);
		        		if (id != null && id.equals(noteId)) {
		        			String newId = MiscUtils.idFromCombinId(item.combinId);
		        			setNoteId(newId);
		        			return;
		        		}
        			}
        		}
        	}
        }
    }

    private class NoteUpdatedPushBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.e("NoteDetailsActivity", "notifyNoteUpdated");
        	// Any exception from the refresh is printed so the replacement check below still runs.
        	try {
                // Refreshes this note in the background on any push broadcast, before the combin
                // id check below.
                if (note != null) {
                    NotesUpdater.notifyNoteUpdated(MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id), NoteDetailsActivity.this);
                }
				noteUpdate(true);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

        	// The same replacement handling as NoteUpdatedBroadcastReceiver, guarded against
        	// broadcasts without the extra.
        	NotesUpdaterNotification notification = (NotesUpdaterNotification) intent.getParcelableExtra("notification");
        	// 8: 消息的combinId被替换
        	// the push broadcasts (NotificationUtil, NotificationCenterActivity) carry no "notification" extra
        	if (notification != null && (notification.updateFlags & NotesUpdaterNotification.NOTE_UPDATE_FLAG_REPLACED) != 0) {
        		for (NotesUpdaterNotificationItem item : notification.items) {
        			if (item.oldCombinId != null) {
		        		String id = MiscUtils.idFromCombinId(item.oldCombinId);
		        		if (id != null && id.equals(noteId)) {
		        			String newId = MiscUtils.idFromCombinId(item.combinId);
		        			setNoteId(newId);
		        			return;
		        		}
        			}
        		}
        	}
        }
    }
    
    private void calcImageSize()
    {
		// Example: a 1080 px wide display with 20 px left and right margins gives (1080 - 40) * 4
		// / 5 = 832 px for the grid.
		int displayWidth = ViewUtils.getDisplayWidth(this);
		int autherPhotoWidth = 0;

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageLayout.getLayoutParams();
		int photoWrapperWidth = 12;
	    int marginAll = lp.rightMargin + autherPhotoWidth + lp.leftMargin;
	    photoContainerWidth = (displayWidth - marginAll) * 4 / 5;	
    	// These are static ImageUtil fields, so every screen that reads them sees the values
    	// computed here. With a 1920 px tall display the height limit is 576, and the timeline
    	// width is 832 - 12 = 820.
    	ImageUtil.MAX_PHOTO_SHOW_HEIGHT = ViewUtils.getDisplayHeight(mActivity) * 3 / 10;
    	ImageUtil.HOME_TIMELINE_PHOTO_WIDTH = photoContainerWidth - photoWrapperWidth;
        isCalcPhotoWidth = true;
    }
    
      //处理单个图片的缩放
    public CurrentImageContainer getOnePictSize(ImageUtil.Image image)
    {
        //计算单张图片的显示大小
        CurrentImageContainer cImageContainer = new CurrentImageContainer();

        //横向图片
        if(image.picWidth >= image.picHeight)
        {
            //超过容器宽度时缩放到容器宽度
            if(image.picWidth > photoContainerWidth)
            {
                // A wide or square image wider than the grid is scaled to the grid width. Example:
                // 1600 by 1200 in 832 px gives 832 by 832 * 1200 / 1600 = 624.
                cImageContainer.width = photoContainerWidth;
                cImageContainer.height = (int)(photoContainerWidth*1.0f*image.picHeight/(image.picWidth));
            }
            //不缩放
            else
            {
                // Images no larger than the bounds keep their own size.
                cImageContainer.width = image.picWidth;
                cImageContainer.height = image.picHeight;
            }
        }
        // 纵向图片,超过最大高度时按最大高度缩放
        else if(image.picWidth < image.picHeight)
        {
            if(image.picHeight > ImageUtil.MAX_PHOTO_SHOW_HEIGHT)
            {
                // A tall image is scaled to the height limit. Example: 600 by 1200 with a limit of
                // 576 gives 576 high and 576 * 600 / 1200 = 288 wide.
                cImageContainer.height = ImageUtil.MAX_PHOTO_SHOW_HEIGHT;
                cImageContainer.width = (int)(ImageUtil.MAX_PHOTO_SHOW_HEIGHT*1.0f*image.picWidth/image.picHeight);
            }
            else
            {
                cImageContainer.width = image.picWidth;
                cImageContainer.height = image.picHeight;
            }
        }
        return cImageContainer;
    }


    //根据不同数目的图片,处理gridview的高度和宽度
    private CurrentImageContainer getPhotoContainerHeight(List<ImageUtil.Image> images, int photoContainerWidth)
    {
        // Sizes the grid by image count, using 10 px spacing. With a width of 832: one image uses
        // getOnePictSize; two give 548 by 270; three 832 by 270; four 548 by 548; five or six 832
        // wide by 548 high; seven or more, and an empty list, 832 square.
        int photoMargin = 10;
        CurrentImageContainer cImageContainer = new CurrentImageContainer();

        switch(images.size())
        {
            case 1:
            {
                ImageUtil.Image im0 = images.get(0);
                cImageContainer = getOnePictSize(im0);
                break;
            }
            case 2:
                cImageContainer.height = (photoContainerWidth-20)/3;
                cImageContainer.width = ((photoContainerWidth-photoMargin)*2/3);
                break;

            case 3:
                cImageContainer.height = (photoContainerWidth-20)/3;
                cImageContainer.width = photoContainerWidth;
                break;
            case 4:
                cImageContainer.height = (photoContainerWidth-photoMargin)*2/3;
                cImageContainer.width = (photoContainerWidth-photoMargin)*2/3;
                break;
            case 5:
                cImageContainer.height = (photoContainerWidth-photoMargin)*2/3;
                cImageContainer.width = photoContainerWidth;
                break;
            case 6:
                cImageContainer.height = (photoContainerWidth-photoMargin)*2/3;
                cImageContainer.width = photoContainerWidth;
                break;

            default:
                cImageContainer.height = photoContainerWidth;
                cImageContainer.width = photoContainerWidth;
                break;
        }

        return cImageContainer;
    }

    /**
     * Caches the five child views of a list row so recycled rows skip the findViewById lookups.
     */
    public class ItemHolder
    {
        public final ImageView userIcon;
        public final ImageView userCover;
        public final TextView  userName;
        public final TextView  itemTime;
        public final TextView  itemText;

        public ItemHolder(View galleryItem)
        {
            userIcon = (ImageView) galleryItem.findViewById(R.id.tab_list_user_icon);
            userCover = (ImageView) galleryItem.findViewById(R.id.tab_list_user_cover);
            userName = (TextView) galleryItem.findViewById(R.id.tab_list_user_name);
            itemTime = (TextView) galleryItem.findViewById(R.id.tab_list_item_time);
            itemText = (TextView) galleryItem.findViewById(R.id.item_text_content);
        }
    }

}
