/*
 * Shows the notice timeline: a pull-to-refresh list whose adapter holds NoteStoreItem rows, read
 * in pages of 25 from a local StoreMgr, while a NotesUpdater fetches from the network and reports
 * changes as broadcast notifications. The notifications queue in notificationList and are handled
 * one at a time. ParseNotesUpdateNotificationTask sorts the head notification's combinIds into
 * five arrays, and OnNotesUpdateParseDone applies them to the adapter list, drops the head and
 * parses again until the queue is empty. After each list change, notesUpdater.noteItems is pointed
 * back at the adapter's list. Receivers registered in onCreate and unregistered in onDestroy drive
 * the refreshes.
 */
package com.torlaren.minhang.yuan.ui.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.entity.AbstractStoreItem;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.NoteStoreItem;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.AbstractProtocol;
import com.torlaren.minhang.yuan.protocol.CommentsProtocol;
import com.torlaren.minhang.yuan.protocol.FileServerProtocol;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.TimelineFragmentAdapter;
import com.torlaren.minhang.yuan.ui.timeline.UpdateNotesHelper;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.util.NotesUpdaterNotification;
import com.torlaren.minhang.yuan.util.NotesUpdaterNotificationItem;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.util.push.AbstractPushManager;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's item-operation callbacks. The popup-menu and comment callbacks store
 * the tapped row position in cilckPosition, and deleteItem later removes the row at that position.
 */
public class NoticeContentFragment extends Fragment implements TimelineFragmentAdapter.IItemOperateInterface {

    /**
     * Local store of notice notes. refreshTimeline and refreshTimelineBySbuType reopen it for
     * another source value, and LoadNotesTask and the noteUpdate methods read rows from whichever
     * store is current.
     */
    private StoreMgr storeMgr;
    /**
     * Fetches from the network and reports results through the notesupdater broadcast. Its
     * noteItems field is reassigned to mAdapter.listStoreItems after each list change, so updater
     * and adapter share one list object.
     */
    public NotesUpdater notesUpdater;
    /**
     * Read from NotesUpdater.notesUpdaterTokenSequence right after an updater is built.
     * Notifications with a different token do not clear the list, do not add items, and do not
     * stop the refresh or load-more spinners.
     */
    private int notesUpdaterToken;
    /**
     * True when no parse-and-handle chain is running. It is set to false just before a chain
     * starts, and OnNotesUpdateParseDone sets it back to true when it finds the queue empty or
     * catches an index exception.
     */
    private Boolean notesUpdaterOnIdle;
    /**
     * FIFO queue of updater notifications. The parse task and the handler both read index 0, and
     * the head is removed only at the end of handleNotesUpdateNotification. Adds, reads and
     * removals lock mLockAdapter. Switching the timeline replaces the whole list, which drops
     * pending entries.
     */
    private List<NotesUpdaterNotification> notificationList;
    // pull to refresh
    private PullToRefreshListView mLvTimeline;
    private TimelineFragmentAdapter mAdapter;
    private ImageView mDetailLoading;
    private Profile profile;
    /**
     * Guards the refreshing flag, so that a test-and-set in forwardRefresh and the reset in
     * refreshFinished cannot interleave.
     */
    private final Object runnerLock = new Object();
    /**
     * Adapter position of the last row whose operation menu or comment box was opened. deleteItem
     * removes the list entry at this index.
     */
    private int cilckPosition;
    /**
     * Holds the combinIds sorted out of the head notification by the parse task. Each parse clears
     * all five arrays first, and the handler passes copies to the noteUpdate methods.
     */
    private final List<String> sleepArray = new ArrayList<String>();
    private final List<String> addedArray = new ArrayList<String>();
    private final List<String> updatedArray = new ArrayList<String>();
    private final List<String> deletedArray = new ArrayList<String>();
    /**
     * Lock for notificationList and for most mutations of mAdapter.listStoreItems, including
     * appends in LoadNotesTask, draft and sleep inserts, and deletions.
     */
    private final Object mLockAdapter = new Object();
    /**
     * Keeps whole items instead of ids, because noteUpdateReplaced needs both combinId and
     * oldCombinId from each item.
     */
    private final List<NotesUpdaterNotificationItem> replacedArray = new ArrayList<NotesUpdaterNotificationItem>();
    /**
     * All eight receivers are created with the fragment, so the null checks in
     * finalizeNoteUpdaterReceivers always pass.
     */
    private DraftAddedReceiver draftAddedReceiver = new DraftAddedReceiver();
    private NotesUpdaterReceiver notesUpdaterReceiver = new NotesUpdaterReceiver();
    private CommentRefreseReceiver commentRefreshRefresh = new CommentRefreseReceiver();
    private RefreshNoteTopReceiver TitleRefresh = new RefreshNoteTopReceiver();
    private LeftMenuSwitchRefreshReceiver mLeftMenuSwitchRefreshReceiver = new LeftMenuSwitchRefreshReceiver();
    private TitleChangeRefreshReceiver mTitleChangeRefreshReceiver = new TitleChangeRefreshReceiver();
    private Back2TopReceiver mbackTopreceiver = new Back2TopReceiver();
    private NoteDetailRefreshReceiver mNoteDetailRefreshReceiver = new NoteDetailRefreshReceiver();
    /**
     * 草稿被插入
     */
    private Boolean newDraft;
    private String draftCombinId;
    public static final int SET_NEWSLIST = 0;
    private boolean fastPause = false;
    /**
     * Allows only one backward load at a time. refreshDown clears it. It is set again when a
     * backward load finishes or fails, when an empty backward load cannot call the updater, when a
     * main load completes, and when a MORE or FRACTURE notification is handled.
     */
    private Boolean canBackLoadFlag = true;
    /**
     * True while a forward network refresh is pending. refreshFinished clears it, which happens
     * when a LATEST notification with the current token is handled or when a store load fails.
     */
    private boolean refreshing = false;
    private View footer;
    private static boolean fristFrom = true;
    /**
     * Cached so that the list, store, updater and adapter are built only on the first
     * onCreateView. Later calls detach the view from its old parent and return it.
     */
    private View rootView;
    /**
     * Stored before super.onAttach runs. The eight receivers are unregistered through this object,
     * and in onCreate getActivity() returns the same attached activity that registered them.
     */
    private Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        this.mActivity = activity;
        super.onAttach(activity);
    }

    /**
     * Registers the current profile id with the push manager when a profile exists, requests the
     * file server host if none is known, and registers the broadcast receivers, which stay
     * registered until onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ProfileDao.getCurrent();
        if (profile != null) {
            AbstractPushManager.setCurrentUser(profile.id);
        }
        getFileServer();
        initNoteUpdaterReceivers();
    }

    /**
     * The pull-down gesture runs forwardRefresh for newer notes. The pull-up gesture removes the
     * footer and runs refreshDown for older ones. The store and updater are both opened for
     * Note.NotesFromNotice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.content_fragment,
                    container, false);
            mDetailLoading = (ImageView) rootView.findViewById(R.id.detail_loading);
            mLvTimeline = (PullToRefreshListView) rootView
                    .findViewById(R.id.timeline_list_view);
            mLvTimeline.setPullRefreshEnable(true);
            mLvTimeline.setPullLoadEnable(true);
            mLvTimeline.setVisibility(View.INVISIBLE);
            // 设置下拉刷新监听器
            mLvTimeline.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                // 下拉,往下检查
                @Override
                public void onRefresh() {
                    forwardRefresh();
                }

                // 上拉,向上检查
                @Override
                public void onLoadMore() {
                    mLvTimeline.removeFooterView(footer);
                    refreshDown();
                }
            });
            storeMgr = StoreMgr
                    .openNoticeNotesStore(Note.NotesFromNotice);
            notesUpdater = new NotesUpdater(HztApp.context, "notice", null,
                    Note.NotesFromNotice, 1);
            // Read after the constructor runs, so it holds the sequence value current once this
            // updater exists.
            notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
            notesUpdaterOnIdle = true;
            newDraft = false;
            this.notificationList = new ArrayList<NotesUpdaterNotification>();
            // The anonymous subclass routes like actions. objs[0] chooses the action, objs[1] is
            // used as the combinId and objs[2] as the emotion type. The combinId parameter of
            // sendEmotion is not used, and any other objs[0] value does nothing.
            mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity,
                    R.layout.timeline_list_item, this, true, 0, -1) {

                @Override
                public void sendEmotion(int position, String combinId, Object[] objs) {
                    if (objs[0].equals("emotion")) { //点赞
                        addEmotion(position, (String) objs[1], (Integer) objs[2]);
                    } else if (objs[0].equals("delete")) {//取消赞
                        removeEmotion(position, (String) objs[1], (Integer) objs[2]);
                    }
                }
            };
            footer = getActivity().getLayoutInflater().inflate(
                    R.layout.normal_listview_footerview, null);
            mLvTimeline.setAdapter(mAdapter);
            // The cast requires listStoreItems to be an ArrayList<NoteStoreItem>. After this line
            // the updater works on the adapter's own list, not on a copy.
            notesUpdater.noteItems = ((ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
        }
        // 缓存的rootView需要判断是否已经被加过parent，
        // 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Picks one of four actions. With an empty list but a non-empty store, it loads from the
     * store. With a pending draft, it inserts the draft. With both list and store empty, it starts
     * a network refresh. Otherwise it fetches the profile. For example, a first resume with an
     * empty store goes to forwardRefresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("fragment", "NoticeContentFragment onresume");
        TCAgent.onPageStart(getActivity(), "DailySchoolContentFragment");
        MobclickAgent.onPageStart("DailySchoolContentFragment");
        if (mAdapter.listStoreItems.size() == 0
                && storeMgr.getTotal() != 0) {
            Log.e("Fragment Content",
                    "NoticeContent获取到的数据：" + storeMgr.getTotal());
            mainLoadNotes();
        } else if (newDraft) {
            insertDraftNote();
        } else if (mAdapter.listStoreItems.size() == 0
                && storeMgr.getTotal() == 0) {
            forwardRefresh();
        } else {
            getProfile(false);
        }
        // Starts processing notifications that queued while the fragment was away, unless a parse
        // is already running.
        parseIfIdle();

    }

    /**
     * Runs the same four-way choice as onResume, but only on becoming visible and only once
     * mAdapter exists. Before onCreateView the adapter and storeMgr are still null, so nothing
     * runs.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser == true) {
            if (mAdapter != null) {
                if (mAdapter.listStoreItems.size() == 0
                        && storeMgr.getTotal() != 0) {
                    Log.e("Fragment Content",
                            "NoticeContent获取到的数据：" + storeMgr.getTotal());
                    mainLoadNotes();
                } else if (newDraft) {
                    insertDraftNote();
                } else if (mAdapter.listStoreItems.size() == 0
                        && storeMgr.getTotal() == 0) {
                    forwardRefresh();
                } else {
                    getProfile(false);
                }
                parseIfIdle();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Some receivers register through getActivity() and others through mActivity. During onCreate
     * both are the same activity, which keeps unregistration through mActivity consistent.
     */
    private void initNoteUpdaterReceivers() {
        IntentFilter draftFilter = new IntentFilter("com.torlaren.zella.draftadded");
        getActivity().registerReceiver(draftAddedReceiver, draftFilter);
        IntentFilter filter = new IntentFilter(
                "com.torlaren.minhang.yuan.notesupdater");
        getActivity().registerReceiver(notesUpdaterReceiver, filter);
        IntentFilter titleSwitchfilter = new IntentFilter("com.torlaren.minhang.yuan.refreshtimeline");
        getActivity().registerReceiver(commentRefreshRefresh, titleSwitchfilter);
        IntentFilter leftRefreshFilter = new IntentFilter("com.torlaren.minhang.yuan.leftrefreshtimeline");
        mActivity.registerReceiver(mLeftMenuSwitchRefreshReceiver, leftRefreshFilter);
        IntentFilter titlerefresh = new IntentFilter("com.torlaren.minhang.yuan.notetop");
        getActivity().registerReceiver(TitleRefresh, titlerefresh);
        IntentFilter titleRefreshFilter = new IntentFilter("com.torlaren.minhang.yuan.title_change_refresh");
        mActivity.registerReceiver(mTitleChangeRefreshReceiver, titleRefreshFilter);
        IntentFilter backTopFilter = new IntentFilter("com.torlaren.minhang.yuan.notice");
        mActivity.registerReceiver(mbackTopreceiver, backTopFilter);
        IntentFilter mNoteFilter = new IntentFilter("com.torlaren.minhang.yuan.notedetail.class");
        mActivity.registerReceiver(mNoteDetailRefreshReceiver, mNoteFilter);

    }

    private void initData() {

    }

    /**
     * Records the draft's combinId from the intent, raises newDraft, and inserts the draft into
     * the list right away.
     */
    private class DraftAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            newDraft = true;
            draftCombinId = intent.getStringExtra("combinId");
            insertDraftNote();
        }
    }

    /**
     * Appends each notification to the queue. A parse starts only when this notification is the
     * sole entry and no chain is running. For example, an empty idle queue receives one
     * notification and reaches size 1, so the parse starts. A second notification arriving
     * mid-parse brings the size to 2 and is left for the running chain.
     */
    private class NotesUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotesUpdaterNotification notification = intent.getParcelableExtra("notification");
            synchronized (mLockAdapter) {
                notificationList.add(notification);
            }
            // 只有队列中第一条通知且空闲时才开始解析
            if (NoticeContentFragment.this.notificationList.size() == 1 && notesUpdaterOnIdle) {
                notesUpdaterOnIdle = false;
                parseNotesUpdateNotification();
            }
        }
    }

    /**
     * Listens on the refreshtimeline action. The combinId comes from the extra keyed notecomment,
     * and a missing extra is ignored.
     */
    private class CommentRefreseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String combinId = intent.getStringExtra("com.torlaren.minhang.yuan.notecomment");
            LogUtils.d("qxf", "combinId: " + combinId);
            // A comment change marks the note as updated, starts parsing the queue unless a parse
            // is running and asks the updater for fresh data.
            if (combinId != null) {
                NotesUpdater.notifyNoteUpdated(combinId, getActivity());
                parseIfIdle();
                notesUpdater.refresh();
            }
        }
    }

    /**
     * Asks the updater to refresh around the note whose id arrives in the noteid extra.
     */
    private class NoteDetailRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("noteid");
            notesUpdater.refreshFracture(id);
        }
    }

    /**
     * Any notetop broadcast triggers a full updater refresh. The id extra is only logged.
     */
    private class RefreshNoteTopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String combinId = intent.getStringExtra("id");
            notesUpdater.refresh();
            Log.e("qxf", "combinId" + combinId);
        }
    }

    /**
     * Acts only when the selected tab type is 1. Missing extras default to -1, so a broadcast
     * without the tab extra is ignored, and the left sub-type becomes the new source.
     */
    private class LeftMenuSwitchRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("minhang", "LeftMenuSwitchRefreshReceiver is start!");
            int tabType = intent.getIntExtra("com.torlaren.minhang.yuan.selectedtabtype", -1);
            int leftSubType = intent.getIntExtra("com.torlaren.minhang.yuan.leftsbutype", -1);
            if (tabType == 1) {
                refreshTimelineBySbuType(leftSubType);
            }
        }
    }

    /**
     * Rebuilds the timeline for the Note.NotesFromNotice source whenever the title-change
     * broadcast arrives.
     */
    private class TitleChangeRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTimelineBySbuType(Note.NotesFromNotice);
        }
    }

    /**
     * Scrolls the list back to its first row when the notice broadcast arrives.
     */
    private class Back2TopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            back2Top();
        }
    }

    /**
     * Runs the parse task through TaskUtil with OnNotesUpdateParseDone as its completion. The
     * completion calls this method again, which forms the loop that drains the queue.
     */
    private void parseNotesUpdateNotification() {
        TaskUtil.executeProtocol(new ParseNotesUpdateNotificationTask(),
                new OnNotesUpdateParseDone());
    }

    /**
     * Starts the chain only when no chain is running and something is queued. The flag is cleared
     * first, so a second call cannot start a parallel chain.
     */
    private void parseIfIdle() {
        if (notesUpdaterOnIdle && notificationList.size() > 0) {
            notesUpdaterOnIdle = false;
            parseNotesUpdateNotification();
        }
    }

    /**
     * Applies the head notification that the parse task has just sorted. Only code 0 changes the
     * list. Afterwards the update type decides how refresh and load-more states end, and the head
     * is removed last so that parse and handling always work on the same notification.
     */
    private void handleNotesUpdateNotification() {
        if (notificationList != null && notificationList.size() > 0) {
            NotesUpdaterNotification notification;
            synchronized (mLockAdapter) {
                notification = notificationList.get(0);
            }
            switch (notification.code) {
                case 0:
                    // A clear request is honoured only for the current updater's token. The list
                    // is emptied in place, so the updater's reference is still reassigned and the
                    // view redrawn.
                    if (notesUpdaterToken == notification.token) {
                        if (notification.clear) {
                            mAdapter.listStoreItems.clear();
                            notesUpdater.noteItems = ((ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    // Sleep inserts exclude the other four kinds. The parse fills sleepArray only
                    // for UPDATE_TYPE_SLEEP_NOTE_ADDED, and in that case the other arrays stay
                    // empty. Copies are passed so that the next parse's clear() cannot change a
                    // list in use.
                    if (this.sleepArray.size() > 0) {
                        noteUpdateSleep(new ArrayList<String>(sleepArray));
                    } else {
                        if (this.addedArray.size() > 0) {
                            noteUpdateAdded(new ArrayList<String>(addedArray));
                        }
                        if (this.updatedArray.size() > 0) {
                            noteUpdateUpdated(new ArrayList<String>(updatedArray));
                        }
                        if (this.deletedArray.size() > 0) {
                            noteUpdateDeleted(new ArrayList<String>(deletedArray));
                        }
                        if (this.replacedArray.size() > 0) {
                            noteUpdateReplaced(new ArrayList<NotesUpdaterNotificationItem>(
                                    replacedArray));
                        }
                    }
                    break;
                default:
                    break;
            }
            mLvTimeline.setVisibility(View.VISIBLE);
            // State handling depends on the update type. LATEST stops the pull-down spinner and
            // ends refreshing. DELETED reports any code other than 0 or 404. MORE and FRACTURE
            // stop the load-more spinner and allow the next backward load.
            if (notesUpdaterToken == notification.token) {
                if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_LATEST) {
                    mLvTimeline.stopRefresh();
                    refreshFinished();
                    getProfile(false);
                } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_DELETED) {
                    if (notification.code != 0 && 404 != notification.code) {
                        BaseActivity.mActivity.onException(
                                notification.code,
                                new HztException(notification.code), -1);
                    }
                } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_MORE
                        || notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_FRACTURE) {
                    canBackLoadFlag = true;
                    mLvTimeline.stopLoadMore();
                }
            }
            // Removing the head here is what lets the next parse, started by the completion, see
            // the following notification at index 0.
            if (this.notificationList.size() > 0) {
                synchronized (mLockAdapter) {
                    notificationList.remove(0);
                }
            }
        }
    }

    /**
     * Completion of each parse. With items queued, it handles the head and parses again. The last
     * run of the chain finds the queue empty and marks the updater idle. For one notification the
     * trace is: parse, complete with size 1, handle and remove, parse (the task returns at once),
     * complete with size 0, idle.
     */
    private class OnNotesUpdateParseDone implements
            TaskUtil.ProtocolCompletion {

        @Override
        public void onComplete(int code, HztException exception) {
            Log.e("minhang", "OnNotesUpdateParseDone is start!");
            try {
                if (NoticeContentFragment.this.notificationList.size() != 0) {
                    Log.e("minhang",
                            "OnNotesUpdateParseDone notificationList.size() != 0");
                    handleNotesUpdateNotification();
                    parseNotesUpdateNotification();
                    return;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                UmengAnalyticsUtil.errorReport(e);
                notesUpdaterOnIdle = true;
                return;
            }
            notesUpdaterOnIdle = true;
        }
    }

    /**
     * Peeks at the queue head without removing it and fills the five arrays. Only code 0 with a
     * non-null item list is sorted. Any other code, or a null list, leaves the arrays empty after
     * the clear.
     */
    private class ParseNotesUpdateNotificationTask extends AbstractTask {

        @Override
        public void execute() throws Exception {
            Log.e("minhang", "ParseNotesUpdateNotificationTask is start!");
            if (NoticeContentFragment.this.notificationList.size() == 0) {
                Log.e("minhang",
                        "ParseNotesUpdateNotificationTask notificationList.size() == 0");
                return;
            } else {
                Log.e("minhang",
                        "ParseNotesUpdateNotificationTask notificationList.size() != 0");
                NoticeContentFragment.this.sleepArray.clear();
                NoticeContentFragment.this.addedArray.clear();
                NoticeContentFragment.this.updatedArray.clear();
                NoticeContentFragment.this.deletedArray.clear();
                NoticeContentFragment.this.replacedArray.clear();
                NotesUpdaterNotification notification;
                synchronized (mLockAdapter) {
                    notification = NoticeContentFragment.this.notificationList
                            .get(0);
                }
                switch (notification.code) {
                    case 0:
                        List<NotesUpdaterNotificationItem> items = notification.items;
                        if (items == null) {
                            return;
                        }
                        Log.e("minhang",
                                "ParseNotesUpdateNotificationTask items's size is "
                                        + items.size());
                        // A sleep notification contributes just the combinId of its first item,
                        // and any further items are not read.
                        if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_SLEEP_NOTE_ADDED) {
                            Log.e("minhang",
                                    "ParseNotesUpdateNotificationTask notification.updateType is UPDATE_TYPE_SLEEP_NOTE_ADDED");
                            if (items.size() > 0) {
                                NotesUpdaterNotificationItem item = items.get(0);
                                sleepArray.add(item.combinId);
                            }
                        } else {
                            for (NotesUpdaterNotificationItem item : items) {
                                if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED) {
                                    Log.e("minhang",
                                            "ParseNotesUpdateNotificationTask notification.updateType is NOTE_UPDATE_TYPE_ADDED");
                                    Log.e("minhang",
                                            "notesUpdaterToken is "
                                                    + notesUpdaterToken
                                                    + "------- notification.token is "
                                                    + notification.token);
                                    // Added ids are kept only for the current updater's token.
                                    // Updated, deleted and replaced items are kept whatever the
                                    // token.
                                    if (notesUpdaterToken == notification.token) {
                                        Log.e("minhang",
                                                "notesUpdaterToken == notification.token");
                                        addedArray.add(item.combinId);
                                    }
                                } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED) {
                                    Log.e("minhang",
                                            "ParseNotesUpdateNotificationTask notification.updateType is NOTE_UPDATE_TYPE_UPDATED");
                                    updatedArray.add(item.combinId);
                                } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_DELETED) {
                                    Log.e("minhang",
                                            "ParseNotesUpdateNotificationTask notification.updateType is NOTE_UPDATE_TYPE_DELETED");
                                    deletedArray.add(item.combinId);
                                } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_REPLACED) {
                                    Log.e("minhang",
                                            "ParseNotesUpdateNotificationTask notification.updateType is NOTE_UPDATE_TYPE_REPLACED");
                                    replacedArray.add(item);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Always closes the loading layer. It lowers refreshing under runnerLock only if the flag was
     * set, so repeated calls are harmless.
     */
    private void refreshFinished() {
        BaseActivity.mActivity.closeLoadingLayer();
        synchronized (runnerLock) {
            if (refreshing) {
                refreshing = false;
            } else {
                return;
            }
        }
    }

    /**
     * 上拉，加载更早的列表项
     */
    public void refreshDown() {
        if (mAdapter.listStoreItems.size() == 0) {
            mLvTimeline.stopLoadMore();
        } else {
            if (canBackLoadFlag) {
                canBackLoadFlag = false;
                backLoadNotes();
            }
        }
    }

    /**
     * Switches the timeline to another source. It reopens the store, builds a new updater and
     * takes its token, resets the queue and the idle flag, binds a new adapter, and then runs the
     * same four-way start as onResume.
     */
    public void refreshTimeline(int from) {
        storeMgr = StoreMgr.openNoticeNotesStore(from);
        Log.e("minhang", "NotesUpdater.notesUpdaterTokenSequence is " + NotesUpdater.notesUpdaterTokenSequence);
        notesUpdater = new NotesUpdater(HztApp.context, "notice", null, from, 1);
        Log.e("minhang", "NotesUpdater.notesUpdaterTokenSequence is " + NotesUpdater.notesUpdaterTokenSequence);
        notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
        Log.e("minhang", "notesUpdaterToken is " + notesUpdaterToken);
        notesUpdaterOnIdle = true;
        newDraft = false;
        // Replacing the queue drops notifications from the earlier updater that have not been
        // handled yet. NotesUpdaterReceiver adds later arrivals to the new list.
        this.notificationList = new ArrayList<NotesUpdaterNotification>();
        mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity,
                R.layout.timeline_list_item, this, true, 0, -1) {

            @Override
            public void sendEmotion(int position, String combinId, Object[] objs) {
                if (objs[0].equals("emotion")) { //点赞
                    addEmotion(position, (String) objs[1], (Integer) objs[2]);
                } else if (objs[0].equals("delete")) {//取消赞
                    removeEmotion(position, (String) objs[1], (Integer) objs[2]);
                }
            }
        };
        footer = getActivity().getLayoutInflater().inflate(R.layout.normal_listview_footerview, null);
        mLvTimeline.setAdapter(mAdapter);
        notesUpdater.noteItems = ((ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
        if (mAdapter.listStoreItems.size() == 0
                && storeMgr.getTotal() != 0) {
            Log.e("Fragment Content",
                    "NoticeContent获取到的数据：" + storeMgr.getTotal());
            mainLoadNotes();
        } else if (newDraft) {
            insertDraftNote();
        } else if (mAdapter.listStoreItems.size() == 0
                && storeMgr.getTotal() == 0) {
            forwardRefresh();
        } else {
            getProfile(false);
        }
        if (this.notificationList.size() > 0) {
            parseNotesUpdateNotification();
        }
        mAdapter.notifyDataSetChanged();


    }

    /**
     * Order matters here. The updater refreshes before the token is read. mainLoadNotes starts
     * while the old adapter is bound. The new adapter is created near the end. LoadNotesTask reads
     * the mAdapter field when it runs and completes, so its rows go to whichever adapter is
     * current by then.
     */
    private void refreshTimelineBySbuType(int from) {
        this.storeMgr = StoreMgr.openNoticeNotesStore(from);
        this.notesUpdater = new NotesUpdater(HztApp.context, "notice", null,
                from, 1);
        notesUpdater.refresh();
        notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
        notesUpdaterOnIdle = true;
        newDraft = false;
        this.notificationList = new ArrayList<NotesUpdaterNotification>();
        mainLoadNotes();
        if (mAdapter.listStoreItems.size() == 0
                && storeMgr.getTotal() != 0) {
            // The main load started above already covers this case.
        } else if (newDraft) {
            insertDraftNote();
        } else if (mAdapter.listStoreItems.size() == 0
                && storeMgr.getTotal() == 0) {
            forwardRefresh();
        } else {
            getProfile(false);
        }
        if (this.notificationList.size() > 0) {
            parseNotesUpdateNotification();
        }
        notesUpdater.refresh();
        // This adapter replaces the one the main load above may still append to. It is bound to
        // the list and shared with the updater before the redraw.
        mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity,
                R.layout.timeline_list_item, this, true, 0, -1) {

            @Override
            public void sendEmotion(int position, String combinId, Object[] objs) {
                if (objs[0].equals("emotion")) {
                    addEmotion(position, (String) objs[1], (Integer) objs[2]);
                } else if (objs[0].equals("delete")) {
                    removeEmotion(position, (String) objs[1], (Integer) objs[2]);
                }
            }
        };
        mLvTimeline.setAdapter(mAdapter);
        notesUpdater.noteItems = ((ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads one page of up to 25 store rows for the list. Forward loads, or any load into an empty
     * list, take the first 25 from listWithLimit. Backward loads take rows whose combin_id sorts
     * below the last row's.
     */
    private class LoadNotesTask extends AbstractTask {
        private static final int TYPE_MAIN_LOAD = 1;
        private static final int TYPE_BACKWARD_LOAD = 2;
        private static final int TYPE_FILL_FRACTURE = 3;
        public static final int DIRECTION_FORWARD = 1;
        public static final int DIRECTION_BACKWARD = 2;
        /**
         * Fixed at construction. Forward maps to TYPE_MAIN_LOAD and backward maps to
         * TYPE_BACKWARD_LOAD, and execute copies that value into loadType.
         */
        private final int direction;
        private int loadType;
        private final int defaultLoadType;
        /**
         * Null when the query returned nothing. The completion uses null to decide between asking
         * the network for more and stopping the spinner.
         */
        private List<? extends AbstractStoreItem> loadedItemList;

        public LoadNotesTask(int direction) {
            this.direction = direction;
            this.defaultLoadType = direction == DIRECTION_FORWARD ? TYPE_MAIN_LOAD
                    : TYPE_BACKWARD_LOAD;
        }

        @Override
        public void execute() throws Exception {
            List<? extends AbstractStoreItem> storeItems;
            if (direction == DIRECTION_FORWARD
                    || mAdapter.listStoreItems.size() == 0) {
                // Either branch locks mLockAdapter only to read the last combinId, and the page is
                // then read from the store.
                storeItems = storeMgr.listWithLimit(25);
            } else {
                String combinId;
                synchronized (mLockAdapter) {
                    combinId = mAdapter.listStoreItems.get(
                            mAdapter.listStoreItems.size() - 1).combinId;
                }
                // The list is ordered by descending combinId, so its last row is the oldest one
                // loaded. For example, a last combinId of abc gives combin_id<'abc'. Single quotes
                // are doubled, so an id containing ' stays inside the SQL string literal.
                String whereClause = String.format("combin_id<'%s'",
                        String.valueOf(combinId).replace("'", "''"));
                storeItems = storeMgr.listWithWhereClause(whereClause, false, 25);
            }
            if (storeItems.size() == 0) {
                this.loadType = this.defaultLoadType;
                this.loadedItemList = null;
            } else {
                this.loadType = this.defaultLoadType;
                this.loadedItemList = storeItems;
            }
            // Shows the loading layer at the end of execute. The completion closes it first,
            // whatever the result code.
            BaseActivity.mActivity.showLoadingLayer();
        }


        /**
         * On success, appends the non-null loaded rows under the lock and reshares the list with
         * the updater. A main load then reveals the list and starts a network refresh. On failure,
         * it reports the error, re-allows backward loads and ends refreshing.
         */
        public final TaskUtil.ProtocolCompletion onLoadFinished = new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int code, HztException exception) {
                BaseActivity.mActivity.closeLoadingLayer();
                if (code == 0) {
                    if (loadType == LoadNotesTask.TYPE_FILL_FRACTURE) {
                        if (!NotesUpdater.gUpdating) {
                            notesUpdater.refreshFracture(loadedItemList.get(cilckPosition).combinId);
                        } else {
                            canBackLoadFlag = true;
                        }
                    } else {
                        if (loadedItemList != null) {
                            List<NoteStoreItem> tempList = new ArrayList<NoteStoreItem>();
                            for (AbstractStoreItem itemTemp : loadedItemList) {
                                if (itemTemp != null) {
                                    tempList.add((NoteStoreItem) itemTemp);
                                }
                            }
                            synchronized (mLockAdapter) {
                                // Appends instead of replacing, so the new page lands after
                                // whatever the list already holds.
                                mAdapter.listStoreItems.addAll(tempList);
                                LogUtils.e("Notice数据的条数：" + mAdapter.listStoreItems.size());
                                mAdapter.notifyDataSetChanged();
                            }
                            // listStoreItems 改变，通知notesUpdater，防止数据不同步
                            notesUpdater.noteItems = ((ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                            mLvTimeline.removeFooterView(footer);
                        }
                        if (loadType == LoadNotesTask.TYPE_MAIN_LOAD) {
                            if (loadedItemList != null) {
                                mLvTimeline.setVisibility(View.VISIBLE);
                            }
                            canBackLoadFlag = true;
                            // After showing stored rows, a main load always goes on to ask the
                            // network for newer notes.
                            forwardRefresh();
                        } else if (loadType == LoadNotesTask.TYPE_BACKWARD_LOAD) {
                            if (loadedItemList != null) {
                                canBackLoadFlag = true;
                                mLvTimeline.stopLoadMore();
                                // A backward page came from the store, so the shared refresh state
                                // in UpdateNotesHelper is reset to 0.
                                UpdateNotesHelper.refreshState = 0;
                            } else {
                                // The store has nothing older, so the network is asked for more
                                // unless an update is already running. In that case the flag is
                                // set again so the user can pull once more.
                                if (!NotesUpdater.gUpdating) {
                                    notesUpdater.refreshMore();
                                } else {
                                    canBackLoadFlag = true;
                                }
                            }
                        }
                    }
                } else {
                    BaseActivity.mActivity.onException(code,
                            exception, -1);
                    if (defaultLoadType == LoadNotesTask.TYPE_BACKWARD_LOAD) {
                        canBackLoadFlag = true;
                    }
                    refreshFinished();
                }
            }
        };
    }

    /**
     * Starts a backward page load. The thread is registered with the base activity so that the
     * activity can track it.
     */
    private void backLoadNotes() {
        LoadNotesTask task = new LoadNotesTask(
                LoadNotesTask.DIRECTION_BACKWARD);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task,
                task.onLoadFinished);
        BaseActivity.mActivity.registerThread(thread);
    }

    /**
     * Shows the loading layer before starting the forward store load. The task shows it again when
     * it runs, and its completion closes it.
     */
    private void mainLoadNotes() {
        BaseActivity.mActivity.showLoadingLayer();
        LoadNotesTask task = new LoadNotesTask(LoadNotesTask.DIRECTION_FORWARD);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task,
                task.onLoadFinished);
        BaseActivity.mActivity.registerThread(thread);
    }

    /**
     * Skips the network refresh when the note being published already appears in the store,
     * because its combinId is built from the note's creation time in milliseconds and its id.
     * Otherwise it test-and-sets refreshing, so a second pull while one is pending returns at
     * once.
     */
    private void forwardRefresh() {
        // 如果正在发布的note已在列表中，直接停止刷新
        String combinId = null;
        if (PublishService.getPublishingNoteId() != null) {
            Note note = NoteDao.getNoteByID(PublishService
                    .getPublishingNoteId());
            if (note != null) {
                combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(),
                        note.id);
                if (storeMgr.containsCombinId(combinId)) {
                    mLvTimeline.stopRefresh();
                    return;
                }
            }
        }
        // 再次刷新直接返回
        synchronized (runnerLock) {
            if (refreshing) {
                LogUtils.d("onTouchEvent", "refreshing");
                return;
            } else {
                refreshing = true;
            }
        }

        // gUpdating is static on NotesUpdater. When it is set, no new refresh is started, and
        // refreshing is dropped again so that later pulls are not blocked.
        if (NotesUpdater.gUpdating) {
            mLvTimeline.stopRefresh();
            synchronized (runnerLock) {
                if (refreshing) {
                    refreshing = false;
                } else {
                    return;
                }
            }
        } else {
            // refreshing stays true until the LATEST notification for this token is handled or
            // refreshFinished runs.
            notesUpdater.refresh();
        }
    }

    @Override
    public void onDestroy() {
        finalizeNoteUpdaterReceivers();
        super.onDestroy();
    }

    /**
     * Unregisters through mActivity, the context that registered every receiver. All eight calls
     * share one try block, so an exception from one call means the calls after it are not
     * attempted.
     */
    private void finalizeNoteUpdaterReceivers() {
        try {
            if (notesUpdaterReceiver != null) {
                mActivity.unregisterReceiver(notesUpdaterReceiver);
            }
            //用于草稿箱的
            if (draftAddedReceiver != null) {
                mActivity.unregisterReceiver(draftAddedReceiver);
            }
            //用于刷新评论区
            if (commentRefreshRefresh != null) {
                mActivity.unregisterReceiver(commentRefreshRefresh);
            }
            if (mLeftMenuSwitchRefreshReceiver != null) {
                mActivity.unregisterReceiver(mLeftMenuSwitchRefreshReceiver);
            }
            //刷新置顶的
            if (TitleRefresh != null) {
                mActivity.unregisterReceiver(TitleRefresh);
            }
            if (mTitleChangeRefreshReceiver != null) {
                mActivity.unregisterReceiver(mTitleChangeRefreshReceiver);
            }
            if (mbackTopreceiver != null) {
                mActivity.unregisterReceiver(mbackTopreceiver);
            }
            if (mNoteDetailRefreshReceiver != null) {
                mActivity.unregisterReceiver(mNoteDetailRefreshReceiver);
            }
        } catch (Exception e) {
            // ignore: receiver was not registered
        }
    }

    /**
     * Requests the file server only when HztApp has no host yet. Only a non-zero result code does
     * anything here, and it goes to the activity's exception handler.
     */
    private void getFileServer() {
        String fileServerHost = HztApp.getFileServerHost();
        if (fileServerHost == null) {
            AbstractProtocol fileServerProtocol = new FileServerProtocol();
            BaseActivity.mActivity.registerThread(TaskUtil.executeProtocol(
                    fileServerProtocol, new TaskUtil.ProtocolCompletion() {

                        @Override
                        public void onComplete(int code, HztException exception) {
                            if (code != 0) {
                                BaseActivity.mActivity.onException(code,
                                        exception, -1);
                            }
                        }
                    }));
        }
    }

    // 这个方法也是回调的接口
    @Override
    public void pickUpFullText(int position) {
        mLvTimeline.setSelection(position);
    }


    @Override
    public void showOperateDialog(int position, String combinId, String noteId) {
        cilckPosition = position;
        ((MainBoardActivity) getActivity()).showPopupMenu(combinId, noteId);
    }

    @Override
    public void showComentEdit(int position, String noteId) {
        cilckPosition = position;
        ((MainBoardActivity) getActivity()).showPopupComment(position, noteId);
    }

    /**
     * Precondition: cilckPosition must still index the row the menu was opened for. The local Note
     * row is deleted, the list entry at that position is removed, and the network removal then
     * uses the combinId argument.
     */
    public void deleteItem(String combinId) {
        Note note = mAdapter.getItem(cilckPosition);
        if (note != null) {
            NoteDao.deleteNoteById(note.id);
        }
        mAdapter.listStoreItems.remove(cilckPosition);
        mAdapter.notifyDataSetChanged();
        removeFromNetWork(combinId);
    }

    public void removeFromNetWork(String noteCombineId) {
        notesUpdater.removeNoteFromNetwork(noteCombineId);
    }

    /**
     * Consumes newDraft and inserts the draft's store row, unless the row is already listed or
     * sorts at or below the last (smallest) listed combinId. compareTo is lexicographic, so a
     * draft 08 against a last row 10 returns, while 9 against 10 compares '9' to '1' and
     * continues.
     */
    private void insertDraftNote() {
        if (newDraft) {
            newDraft = false;
        } else {
            return;
        }
        if (MiscUtils.binarySearchIndex(draftCombinId, true,
                (ArrayList<NoteStoreItem>) mAdapter.listStoreItems) == -1) {
            // 如果notes项为空，那么插到第一个
            final int index;
            if (mAdapter.listStoreItems.size() == 0) {
                index = 0;
            } else if (mAdapter.listStoreItems.size() > 0) {
                // 如果草稿id小于当前最小的id，比他还小，草稿不插入
                if (draftCombinId.compareTo(mAdapter.listStoreItems
                        .get(mAdapter.listStoreItems.size() - 1).combinId) <= 0) {
                    return;
                }

                // 草稿id大于取当前最小的id，比他还大，草稿插到比他大并且是比他小的最大的那条note之前
                index = MiscUtils.binaryInsertIndex(draftCombinId, true,
                        (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            } else {
                return;
            }
            if (index >= 0) {
                // 转义单引号，避免广播传入的id破坏查询条件
                String whereClause = String.format("combin_id='%s'",
                        String.valueOf(draftCombinId).replace("'", "''"));
                // Reads exactly one store row by combinId. An empty or multi-row result leaves the
                // list unchanged.
                List<? extends AbstractStoreItem> items = storeMgr
                        .listWithWhereClause(whereClause, false, 1);
                if (items != null && items.size() == 1) {
                    final NoteStoreItem item = (NoteStoreItem) items.get(0);
                    if (item != null) {
                        // The store lookup runs in the caller. The list mutation and redraw are
                        // posted to the UI thread, and the list jumps to the top only while it is
                        // visible.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                synchronized (mLockAdapter) {
                                    mAdapter.listStoreItems.add(index, item);
                                    notesUpdater.noteItems = ((ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                                    mAdapter.notifyDataSetChanged();
                                }
                                if (mLvTimeline.getVisibility() == View.VISIBLE) {
                                    mLvTimeline.setSelection(0);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Inserts only the first sleeping combinId, and only when the list lacks it, its Note exists
     * in NoteDao, and the store returns exactly one row. Unlike draft insertion, there is no check
     * against the oldest listed row.
     */
    private void noteUpdateSleep(List<String> array) {
        String combinId = null;
        combinId = array.get(0);
        if (MiscUtils.binarySearchIndex(combinId, true,
                (ArrayList<NoteStoreItem>) mAdapter.listStoreItems) == -1) {
            String id = MiscUtils.idFromCombinId(combinId);
            Note brokeNote = NoteDao.getNoteByID(id);
            if (brokeNote != null) {
                int index = MiscUtils.binaryInsertIndex(combinId, true,
                        (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                String whereClause = String.format("combin_id='%s'",
                        String.valueOf(combinId).replace("'", "''"));
                List<? extends AbstractStoreItem> items = storeMgr
                        .listWithWhereClause(whereClause, false, 1);
                if (items != null && items.size() == 1) {
                    NoteStoreItem item = (NoteStoreItem) items.get(0);
                    if (item != null) {
                        synchronized (mLockAdapter) {
                            mAdapter.listStoreItems.add(index, item);
                        }
                        notesUpdater.noteItems = ((ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //onReceive方法接收到added action的数据，解析出来也是一个插入的流程
    private void noteUpdateAdded(List<String> array) {
        Boolean needReloadData = false;
        for (String combinId : array) {
            int index = MiscUtils.binarySearchIndex(combinId, true,
                    (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            Log.e("minhang", "noteUpdateAdded binarySearchIndex = " + index);
            if (index == -1) {
                // binarySearchIndex returned -1, meaning the id is absent, so the insert position
                // is searched for separately.
                index = MiscUtils.binaryInsertIndex(combinId, true,
                        (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                Log.e("minhang", "noteUpdateAdded binaryInsertIndex = " + index);
                String whereClause = String.format("combin_id='%s'",
                        String.valueOf(combinId).replace("'", "''"));
                List<? extends AbstractStoreItem> items = storeMgr
                        .listWithWhereClause(whereClause, false, 1);
                Log.e("minhang",
                        "noteUpdateAdded storeMgr.listWithWhereClause = "
                                + items.size());
                if (items != null && items.size() == 1) {
                    Log.e("minhang", "items != null && items.size() == 1");
                    NoteStoreItem item = (NoteStoreItem) items.get(0);
                    if (item != null) {
                        Log.e("minhang", "items.get(0) != null");
                        this.mAdapter.listStoreItems.add(index, item);
                        needReloadData = true;
                    }
                }
            }
        }
        LogUtils.e("noteUpdateAdded mAdapter.listStoreItems : "
                + mAdapter.listStoreItems.size());
        if (needReloadData) {
            notesUpdater.noteItems = ((ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves the list unchanged. A redraw happens only if at least one updated combinId is
     * currently listed, so ids outside the loaded range cost nothing.
     */
    private void noteUpdateUpdated(List<String> array) {
        Boolean needReloadData = false;
        for (String combinId : array) {
            int index = MiscUtils.binarySearchIndex(combinId, true,
                    (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            if (index != -1) {
                needReloadData = true;
            }
        }
        if (needReloadData) {
            notesUpdater.noteItems = ((ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes every listed combinId under the lock. Each index is searched against the already
     * shrunken list, and there is one redraw at the end.
     */
    private void noteUpdateDeleted(List<String> array) {
        Boolean needReloadData = false;
        for (String combinId : array) {
            int index = MiscUtils.binarySearchIndex(combinId, true,
                    (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            if (index != -1) {
                synchronized (mLockAdapter) {
                    mAdapter.listStoreItems.remove(index);
                }
                needReloadData = true;
            }
        }
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Swaps an old combinId for its new one. The old row is removed if listed, and the new row is
     * inserted from the store only if absent and not older than the last listed row. An empty list
     * at entry returns at once.
     */
    private void noteUpdateReplaced(List<NotesUpdaterNotificationItem> array) {
        Boolean needReloadData = false;
        if (mAdapter.listStoreItems.size() == 0) {
            return;
        }
        for (NotesUpdaterNotificationItem item : array) {
            if (item == null)
                continue;
            String newCombinId = item.combinId;
            String oldCombinId = item.oldCombinId;
            int index = MiscUtils.binarySearchIndex(oldCombinId, true,
                    (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            if (index != -1) {
                mAdapter.listStoreItems.remove(index);
                needReloadData = true;
            }

            // 如果新id小于当前最小的id，比他还小，不插入
            if (mAdapter.listStoreItems.size() > 0) {
                NoteStoreItem storeItem = mAdapter.listStoreItems
                        .get(mAdapter.listStoreItems.size() - 1);
                if (newCombinId.compareTo(storeItem.combinId) < 0)
                    continue;
            }

            index = MiscUtils.binarySearchIndex(newCombinId, true,
                    (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            if (index == -1) {
                String whereClause = String.format("combin_id='%s'",
                        String.valueOf(newCombinId).replace("'", "''"));
                List<? extends AbstractStoreItem> items = storeMgr
                        .listWithWhereClause(whereClause, false, 1);
                if (items != null && items.size() == 1) {
                    NoteStoreItem storeItem = (NoteStoreItem) items.get(0);
                    index = MiscUtils.binaryInsertIndex(newCombinId, true,
                            (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                    if (storeItem != null) {
                        mAdapter.listStoreItems.add(index, storeItem);
                        needReloadData = true;
                    }
                }
            }
        }
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the profile through ProfileProtocol. The completion does nothing here. Java requires
     * the captured fetchProfileOnly to be effectively final.
     */
    private void getProfile(boolean fetchProfileOnly) {
        TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, HztException ex) {
                        if (code == 0 && !fetchProfileOnly) {
                        }
                    }
                });
    }

    /**
     * Likes a note only when its combinId yields a non-empty id and NoteDao returns a note that is
     * not a draft. A note that is missing or is a draft produces the cannot-comment-draft toast.
     */
    private void addEmotion(int position, String combinId, int emotionType) {

        //处理草稿
        String noteId = MiscUtils.idFromCombinId(combinId);
        if (noteId != null && noteId.length() != 0) {
            Note note = NoteDao.getNoteByID(noteId);
            if (note != null && !note.isDraft()) {
                AddEmotionTask task = new AddEmotionTask(combinId, emotionType, position);
                TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task,
                        task.onEmotionAdded);

                BaseActivity.mActivity.registerThread(thread);
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.note_detail_cannot_comment_draft),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Removes a like under the same non-draft rule as addEmotion, but a note that is missing or is
     * a draft is ignored without a toast.
     */
    private void removeEmotion(int position, String combinId, int emotionType) {
        //处理草稿
        String noteId = MiscUtils.idFromCombinId(combinId);
        if (noteId != null && noteId.length() != 0) {
            Note note = NoteDao.getNoteByID(noteId);

            if (note != null && !note.isDraft()) {
                RemoveEmotionTask task = new RemoveEmotionTask(combinId,
                        emotionType, position);
                TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task,
                        task.onREEmotionAdded);
                BaseActivity.mActivity.registerThread(thread);
            }
        }

    }

    public void back2Top() {
        mLvTimeline.setSelection(0);
    }

    /**
     * Sends the protocol request that removes an emotion of the given type from the note derived
     * from the combinId.
     */
    private class RemoveEmotionTask extends AbstractTask {
        private final String noteIdRemove;
        private final int emotionTypeRemove;
        private final String combinIdRemove;

        private RemoveEmotionTask(String combinId, int emotionType, int position) {
            super();
            this.noteIdRemove = MiscUtils.idFromCombinId(combinId);
            this.emotionTypeRemove = emotionType;
            this.combinIdRemove = combinId;
        }

        @Override
        public void execute() throws Exception {
            new CommentsProtocol(noteIdRemove, emotionTypeRemove, "delete").execute();
        }

        /**
         * On success, broadcasts the changed combinId, marks it updated, drains the queue if idle
         * and refreshes the updater. A 404 ends refreshing and shows the failure toast. Other
         * codes also go to the activity's exception handler.
         */
        public final TaskUtil.ProtocolCompletion onREEmotionAdded = new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int code, HztException exception) {
                if (code == 0) {
                    if (combinIdRemove != null) {
                        List<String> array = new ArrayList<String>();
                        array.add(combinIdRemove);
                        // 发送消息，刷新列表界面
                        NotesUpdater.notifyNotesUpdated(array, HztApp.context);
                        if (combinIdRemove != null) {
                            NotesUpdater.notifyNoteUpdated(combinIdRemove,
                                    getActivity());
                            parseIfIdle();
                            notesUpdater.refresh();
                        }
                    }
                    Toast.makeText(getActivity(),
                            getString(R.string.reemotion_success),
                            Toast.LENGTH_SHORT).show();
                } else if (code == 404) {
                    refreshFinished();
                    Toast.makeText(getActivity(),
                            getString(R.string.reemotion_failure),
                            Toast.LENGTH_SHORT).show();
                } else {
                    BaseActivity.mActivity.onException(code, exception, -1);
                    Toast.makeText(getActivity(),
                            getString(R.string.reemotion_failure),
                            Toast.LENGTH_SHORT).show();
                }

            }
        };

    }

    /**
     * Sends the like to the server and then records it on the local note. If the protocol call
     * throws, addEmotionToNote is not reached and the local note stays unchanged.
     */
    private class AddEmotionTask extends AbstractTask {
        private final String noteId;
        private final int emotionType;
        private final String combinId;

        private AddEmotionTask(String combinId, int emotionType, int position) {
            super();
            this.noteId = MiscUtils.idFromCombinId(combinId);
            this.emotionType = emotionType;
            this.combinId = combinId;
        }

        @Override
        public void execute() throws Exception {
            new CommentsProtocol(noteId, emotionType).execute();
            Note.addEmotionToNote(noteId, emotionType);
        }

        public final TaskUtil.ProtocolCompletion onEmotionAdded = new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int code, HztException exception) {
                // On success the change is broadcast, the queue is parsed unless a parse is running,
                // and the updater refreshes.
                if (code == 0) {
                    if (combinId != null) {
                        List<String> array = new ArrayList<String>();
                        array.add(combinId);
                        // 发送消息，刷新列表界面
                        NotesUpdater.notifyNotesUpdated(array, HztApp.context);
                        if (combinId != null) {
                            NotesUpdater.notifyNoteUpdated(combinId,
                                    getActivity());
                            parseIfIdle();
                            notesUpdater.refresh();
                        }
                    }
                    Toast.makeText(getActivity(),
                            getString(R.string.emotion_success),
                            Toast.LENGTH_SHORT).show();
                } else if (code == 404) {
                    refreshFinished();
                    Toast.makeText(getActivity(),
                            getString(R.string.emotion_failure),
                            Toast.LENGTH_SHORT).show();
                } else {
                    BaseActivity.mActivity.onException(code, exception, -1);
                    Toast.makeText(getActivity(),
                            getString(R.string.emotion_failure),
                            Toast.LENGTH_SHORT).show();
                }

            }
        };

    }

}
