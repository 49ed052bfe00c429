/*
 * Shows a pull-to-refresh timeline of nurse notes, read from a local store (StoreMgr) and kept
 * current by a NotesUpdater that reports changes through broadcasts. LoadNotesTask reads pages of
 * up to 25 rows from the store and appends them to the adapter list, which the updater shares by
 * reference through noteItems. Update notifications are queued in notificationList and handled one
 * at a time: a background parse splits the head notification into the
 * sleep/added/updated/deleted/replaced lists, then the completion applies those lists to the
 * adapter, drops the head and parses the next. notesUpdaterOnIdle marks whether such a chain is
 * running. Further receivers react to new drafts, comment refreshes, tab or title switches and
 * scroll-to-top requests, and emotion tasks post reactions and then trigger a refresh.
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
import com.torlaren.minhang.yuan.util.NotesUpdaterNotification.UPDATE_TYPE;
import com.torlaren.minhang.yuan.util.NotesUpdaterNotificationItem;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.util.push.AbstractPushManager;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NurseContentFragment extends Fragment implements TimelineFragmentAdapter.IItemOperateInterface {

    public static final int SET_NEWSLIST = 0;
    private ImageView mDetailLoading;

    /**
     * Adapter row of the last popup menu or comment action; deleteItem relies on it, so
     * showOperateDialog must run for a row before that row is deleted.
     */
    private int cilckPosition; //点击position

    /**
     * Replaced wholesale by refreshTimelineBySbuType, so any code holding the old instance must
     * not assume it is still current.
     */
    public NotesUpdater notesUpdater;
    private StoreMgr storeMgr;
    private TimelineFragmentAdapter mAdapter;  //adapter插入数据，进行刷新操作，
    private Activity mActivity;

    private DraftAddedReceiver draftAddedReceiver;
    private NotesUpdaterReceiver notesUpdaterReceiver;
    private CommentRefreseReceiver commentRefreshRefresh;
    private LeftMenuSwitchRefreshReceiver mLeftMenuSwitchRefreshReceiver;
    private TitleChangeRefreshReceiver mTitleChangeRefreshReceiver;
    private Back2TopReceiver mbackTopreceiver;
    private NoteDetailRefreshReceiver mNoteDetailRefreshReceiver;

    private PullToRefreshListView mLvTimeline;
    private View footer;//添加便显示更多

    private Profile profile;
    private static boolean fristFrom = true;

    private Boolean newDraft;  //是否有新草稿
    private String draftCombinId;//草稿ID号

    /**
     * Token sequence value captured right after the current NotesUpdater is built; notifications
     * carrying another token may not clear the list, add items or end the refresh spinner.
     */
    private int notesUpdaterToken;
    /**
     * True when no parse/handle chain is running; only the starter that flips it to false may
     * launch parseNotesUpdateNotification, and OnNotesUpdateParseDone sets it back once the queue
     * is empty.
     */
    private Boolean notesUpdaterOnIdle;
    /**
     * FIFO of pending notifications; adds, reads of the head and removals happen under
     * mLockAdapter, and index 0 is always the one being parsed or handled.
     */
    private List<NotesUpdaterNotification> notificationList;
    private final Object runnerLock = new Object();
    /**
     * These five lists carry the split of the head notification from
     * ParseNotesUpdateNotificationTask to handleNotesUpdateNotification; the parse clears them
     * first, so they hold data for one notification at a time.
     */
    private final List<String> sleepArray = new ArrayList<String>();
    private final List<String> addedArray = new ArrayList<String>();
    private final List<String> updatedArray = new ArrayList<String>();
    private final List<String> deletedArray = new ArrayList<String>();
    /**
     * Guards notificationList and many of the structural edits to mAdapter.listStoreItems that can
     * race with task code.
     */
    private final Object mLockAdapter = new Object();
    private final List<NotesUpdaterNotificationItem> replacedArray = new ArrayList<NotesUpdaterNotificationItem>();
    /**
     * Set while a forward refresh is in flight, under runnerLock; forwardRefresh ignores new pull
     * gestures until refreshFinished or the busy path clears it.
     */
    private boolean refreshing;
    /**
     * Allows one load-more at a time: refreshDown clears it before starting, and the load-more
     * completion paths set it back.
     */
    private Boolean canBackLoadFlag = true; //解决加载更多的友好提示

    private View rootView;//globle varible root view;

    @Override
    public void onAttach(Activity activity) {
        // Kept so receivers registered here can be unregistered in onDestroy through the same
        // activity reference.
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pushes are tied to the logged-in profile when one exists; with no profile the push user
        // is left untouched.
        profile = ProfileDao.getCurrent();
        if (profile != null) {
            AbstractPushManager.setCurrentUser(profile.id);
        }
        getFileServer();
        // Receivers are registered in onCreate, not onCreateView, so they persist across the
        // repeated view creation below and stay in place until onDestroy.
        initNoteUpdaterReceivers();    //广播接收器的启动；
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view and everything built below are created only on the first call; later
        // calls reuse them, which keeps the adapter list and updater state alive while the
        // fragment's view is recreated.
        if (rootView == null) { // rootView只创建一次，之后重复使用

            rootView = inflater.inflate(R.layout.content_fragment, container, false);

            mDetailLoading = (ImageView) rootView.findViewById(R.id.detail_loading);
            mLvTimeline = (PullToRefreshListView) rootView.findViewById(R.id.timeline_list_view);
            mLvTimeline.setPullRefreshEnable(true);
            mLvTimeline.setPullLoadEnable(true);

            // Hidden until the first page or notification arrives; LoadNotesTask and
            // handleNotesUpdateNotification make it visible.
            mLvTimeline.setVisibility(View.INVISIBLE);

            mLvTimeline.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    forwardRefresh();
                }

                @Override
                public void onLoadMore() {
                    // The "more" footer is dropped before loading so it does not sit under rows
                    // appended by the backward load.
                    mLvTimeline.removeFooterView(footer);
                    refreshDown();
                }
            });

            storeMgr = StoreMgr.openNurseNotesStore();
            //在这里对notesUpdater进行初始化
            int notesUpdaterType = Note.NotesFromNurse;
            String notesUpdaterSource = "nurse";
            // Builds the updater for the nurse source with type 9; the same value is what
            // LeftMenuSwitchRefreshReceiver and TitleChangeRefreshReceiver check for or pass back.
            notesUpdater = new NotesUpdater(HztApp.context, notesUpdaterSource, null, notesUpdaterType, 9);
            // Read immediately after construction so this fragment recognises notifications
            // produced by its own updater.
            notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
            notesUpdaterOnIdle = true;

            newDraft = false;

            notificationList = new ArrayList<NotesUpdaterNotification>();

            mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity, R.layout.timeline_list_item, this, true,
                    0, -1) {
                // The combinId argument is not used; objects carries a tag ("emotion" or
                // "delete"), the combin id string at index 1 and the emotion type int at index 2.
                public void sendEmotion(int position, String combinId, Object[] objects) {
                    if (objects[0].equals("emotion")) {
                        addEmotion(position, (String) objects[1], (int) objects[2]);
                    } else if (objects[0].equals("delete")) {
                        removeEmotion(position, (String) objects[1], (int) objects[2]);
                    }

                };
            };
            footer = getActivity().getLayoutInflater().inflate(R.layout.normal_listview_footerview, null);

            mLvTimeline.setAdapter(mAdapter); //在时间轴过后再来刷新；
            // noteItems and the adapter list become the same list object, so rows the updater sees
            // are exactly the rows on screen; each later edit re-points it in case the adapter was
            // replaced.
            notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A view may have only one parent, so the cached root is detached from its previous
        // container before being handed back to the framework.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.e("fragment", "NurseContentFragment onresume");
        TCAgent.onPageStart(getActivity(), "DailySchoolContentFragment");  //数据挖掘
        MobclickAgent.onPageStart("DailySchoolContentFragment");  //友盟页面统计

        //初次进入页面时，刷新
        if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) {
            mainLoadNotes();
        } else if (newDraft) {
            insertDraftNote();
        } else if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) {
            forwardRefresh();
        } else {
            getProfile(false);
        }

        // Notifications that arrived while the page was away are processed now, unless a chain is
        // already running.
        if (notificationList.size() > 0) { //回到首页，对提示进行change；
            parseNotificationsIfIdle();
        }
    }

    //页面可见时，进行数据刷新
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // setUserVisibleHint can be called before onCreateView, when the adapter and store do
            // not exist yet, so the same decision as onResume runs only once they are built.
            if (mAdapter != null) {
                if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) {
                    Log.e("Fragment Content", "NurseContent获取到的数据：" + storeMgr.getTotal());
                    mainLoadNotes();
                } else if (newDraft) {
                    insertDraftNote();
                } else if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) {
                    forwardRefresh();
                } else {
                    getProfile(false);
                }
                if (notificationList.size() > 0) { //回到首页，对提示进行change；
                    parseNotificationsIfIdle();
                }
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    // 注册广播接收器
    private void initNoteUpdaterReceivers() {
        draftAddedReceiver = new DraftAddedReceiver();
        IntentFilter filter = new IntentFilter("com.torlaren.zella.draftadded");
        // The first three receivers go through getActivity(), the rest through mActivity; both are
        // the activity given to onAttach, so it is valid to call from onCreate.
        getActivity().registerReceiver(draftAddedReceiver, filter);

        notesUpdaterReceiver = new NotesUpdaterReceiver();
        filter = new IntentFilter("com.torlaren.minhang.yuan.notesupdater");
        getActivity().registerReceiver(notesUpdaterReceiver, filter);

        commentRefreshRefresh = new CommentRefreseReceiver();
        filter = new IntentFilter("com.torlaren.minhang.yuan.refreshtimeline");
        getActivity().registerReceiver(commentRefreshRefresh, filter);

        mLeftMenuSwitchRefreshReceiver = new LeftMenuSwitchRefreshReceiver();
        filter = new IntentFilter("com.torlaren.minhang.yuan.leftrefreshtimeline");
        mActivity.registerReceiver(mLeftMenuSwitchRefreshReceiver, filter);

        mTitleChangeRefreshReceiver = new TitleChangeRefreshReceiver();
        filter = new IntentFilter("com.torlaren.minhang.yuan.title_change_refresh");
        mActivity.registerReceiver(mTitleChangeRefreshReceiver, filter);

        mbackTopreceiver = new Back2TopReceiver();
        filter = new IntentFilter("com.torlaren.minhang.yuan.nures");
        mActivity.registerReceiver(mbackTopreceiver, filter);

        mNoteDetailRefreshReceiver = new NoteDetailRefreshReceiver();
        filter = new IntentFilter("com.torlaren.minhang.yuan.notedetail.class");
        mActivity.registerReceiver(mNoteDetailRefreshReceiver, filter);

    }

    /*解析操作进行设置数据，时间轴的本地存储*/
    private void parseNotesUpdateNotification() {
        // The parse task fills the five shared lists, and OnNotesUpdateParseDone then applies
        // them; calling this while another chain runs would let two parses share those lists.
        TaskUtil.executeProtocol(new ParseNotesUpdateNotificationTask(), new OnNotesUpdateParseDone()); //解析任务
    }

    /**
     * Starts a parse chain only when notifications are queued and no chain is running.
     */
    private void parseNotificationsIfIdle() {
        if (notesUpdaterOnIdle && notificationList.size() > 0) {
            notesUpdaterOnIdle = false;
            parseNotesUpdateNotification();
        }
    }

    private void handleNotesUpdateNotification() { //解析处理
        // An empty queue returns at once, so the completion callback may call this freely.
        if (notificationList == null || notificationList.size() <= 0) {
            return;
        }

        NotesUpdaterNotification notification;
        synchronized (mLockAdapter) {
            notification = notificationList.get(0);
        }

        // Items are applied only for successful notifications; a failed one still reaches the
        // visibility and spinner handling below.
        if (!(notification.code != 0)) {
            if ((notesUpdaterToken == notification.token)) {
                // A clear request empties the list before this notification's items are applied,
                // so the new set replaces rather than merges with the old rows.
                if (notification.clear) {
                    mAdapter.listStoreItems.clear();
                    notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
                    mAdapter.notifyDataSetChanged();
                }
            }

            // A sleep notification is handled on its own; the parse leaves the other lists empty
            // in that case.
            if (sleepArray.size() > 0) {
                noteUpdateSleep(new ArrayList<String>(sleepArray));
            } else {
                if (addedArray.size() > 0) {
                    // Copies are passed so that the per-type handlers work on a snapshot rather
                    // than the shared list a later parse will clear.
                    noteUpdateAdded(new ArrayList<String>(addedArray));
                }
                if (updatedArray.size() > 0) {
                    noteUpdateUpdated(new ArrayList<String>(updatedArray));
                }
                if (deletedArray.size() > 0) {
                    noteUpdateDeleted(new ArrayList<String>(deletedArray));
                }
                if (replacedArray.size() > 0) {
                    noteUpdateReplaced(new ArrayList<NotesUpdaterNotificationItem>(replacedArray));
                }
            }
        }

        // Any notification reveals the list, including one with an error code, so the hidden state
        // set in onCreateView does not persist after a failed update.
        mLvTimeline.setVisibility(View.VISIBLE);

        // Spinner and error handling runs only for this updater's own token, so notifications from
        // a replaced updater cannot stop the current refresh.
        if (notesUpdaterToken == notification.token) {
            if (notification.updateType == UPDATE_TYPE.UPDATE_TYPE_LATEST) {
                mLvTimeline.stopRefresh();
                refreshFinished();
                // The profile fetch is started after a completed refresh; fetchProfileOnly false
                // is passed as in onResume.
                getProfile(false);
            } else if (notification.updateType == UPDATE_TYPE.UPDATE_TYPE_DELETED) {
                // A 404 on a deleted-type update is silent, while other non-zero codes go to the
                // activity's error handler.
                if ((notification.code != 0) && (404 != notification.code)) {
                    BaseActivity.mActivity.onException(notification.code, new HztException(notification.code), -1);
                }
            } else if (notification.updateType == UPDATE_TYPE.UPDATE_TYPE_MORE || notification.updateType == UPDATE_TYPE.UPDATE_TYPE_FRACTURE) {
                // A completed load-more or fracture fill re-arms load-more and stops its footer
                // spinner.
                canBackLoadFlag = true;
                mLvTimeline.stopLoadMore();
            }
        }

        // The head is removed only after handling, so the parse of the next notification sees the
        // following entry at index 0.
        if (notificationList.size() > 0) {
            synchronized (mLockAdapter) {
                notificationList.remove(0);
            }
        }
    }

    private void refreshFinished() {
        BaseActivity.mActivity.closeLoadingLayer();
        // Clears the in-flight flag so the next pull gesture can start a refresh; it is safe to
        // call when no refresh is running.
        synchronized (runnerLock) {
            if (refreshing) {
                refreshing = false;
            }
        }
    }

    //加载更多，先判断是否存在数据
    public void refreshDown() {
        // With nothing shown there is no last row to page back from, so the footer spinner is
        // stopped instead.
        if (mAdapter.listStoreItems.size() == 0) {
            mLvTimeline.stopLoadMore();
        } else {
            if (canBackLoadFlag) {
                canBackLoadFlag = false;
                backLoadNotes();
            }
        }
    }

    private void refreshTimelineBySbuType(int type) {
        // Builds a fresh updater for the given sub-type, captures its token, resets the draft flag
        // and the queue, and then binds a new adapter whose list becomes the updater's noteItems.
        notesUpdater = new NotesUpdater(HztApp.context, "nurse", null, Note.NotesFromNurse, type);
        notesUpdater.refresh();  //需要根据不同的type加载数据，如果数据库中存在数据，这时候可以调用数据库数据，如果不存在数据，需要从网络端加载数据
        notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
        notesUpdaterOnIdle = true;
        newDraft = false;
        notificationList = new ArrayList<NotesUpdaterNotification>();
        mainLoadNotes();
        // Mirrors the onResume decision after the store page load above; the first branch has
        // nothing left to do because that load already started.
        if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) {
            // The first page is already being loaded by the call above.
        } else if (newDraft) {
            insertDraftNote();
        } else if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) {
            forwardRefresh();
        } else {
            getProfile(false);
        }
        if (notificationList.size() > 0) {
            parseNotesUpdateNotification();
        }
        notesUpdater.refresh();  //需要根据不同的type加载数据，如果数据库中存在数据，这时候可以调用数据库数据，如果不存在数据，需要从网络端加载数据
        //初始化bar，adapter里面的传递参数；
        mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity, R.layout.timeline_list_item, this, true,
                0, type) {
            public void sendEmotion(int position, String combinId, Object[] objects) {
                if (objects[0].equals("emotion")) {
                    addEmotion(position, (String) objects[1], (int) objects[2]);
                } else if (objects[0].equals("delete")) {
                    removeEmotion(position, (String) objects[1], (int) objects[2]);
                }
            }
        };
        mLvTimeline.setAdapter(mAdapter);
        notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
        mAdapter.notifyDataSetChanged();
    }

    // 上拉加载更多时触发
    private void backLoadNotes() {
        // Backward direction reads rows older than the last one shown; when the store has none,
        // the completion asks the updater for more from the network.
        LoadNotesTask protocol = new LoadNotesTask(LoadNotesTask.DIRECTION_BACKWARD);
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(protocol, protocol.onLoadFinished);
        // Registering the thread with the activity ties the task's lifetime to it.
        BaseActivity.mActivity.registerThread(t);

    }

    //初始化时触发
    private void mainLoadNotes() {
        // The loading layer shown here is closed in LoadNotesTask's completion, whatever its
        // result.
        BaseActivity.mActivity.showLoadingLayer();
        LoadNotesTask protocol = new LoadNotesTask(LoadNotesTask.DIRECTION_FORWARD);
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(protocol, protocol.onLoadFinished);
        BaseActivity.mActivity.registerThread(t);

    }

    // 刷新timeline,只将最顶级的数据加载到本地
    private void forwardRefresh() {
        // If the note being published is already in the store, the pull is ended without asking
        // the updater for anything.
        if (PublishService.getPublishingNoteId() != null) {
            Note note = NoteDao.getNoteByID(PublishService.getPublishingNoteId());
            if (note != null) {
                // The combin id is built from the note's creation time in milliseconds and its id,
                // matching how store rows are keyed.
                String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                if (this.storeMgr.containsCombinId(combinId)) {
                    mLvTimeline.stopRefresh(); // 停止刷新

                    return;
                }
            }
        }

        // Test-and-set under runnerLock so two quick pull gestures start at most one refresh.
        synchronized (runnerLock) {
            if (refreshing) {
                LogUtils.d("onTouchEvent", "refreshing");
                return;
            }
            refreshing = true;
        }

        // NotesUpdater.gUpdating is a global busy flag; while it is set this fragment does not
        // start another refresh and clears its own flag at once so later pulls are not blocked.
        if (NotesUpdater.gUpdating) {
            mLvTimeline.stopRefresh();
            synchronized (runnerLock) {
                if (refreshing) {
                    refreshing = false;
                }
            }
        } else {
            notesUpdater.refresh();
        }
    }


    @Override
    public void onDestroy() {
        finalizeNoteUpdaterReceivers();
        super.onDestroy();
    }

    private void finalizeNoteUpdaterReceivers() {
        try {
            // Receivers are unregistered through mActivity; any exception thrown while
            // unregistering is caught so onDestroy still reaches super.
            if (notesUpdaterReceiver != null) mActivity.unregisterReceiver(notesUpdaterReceiver);
            if (draftAddedReceiver != null) mActivity.unregisterReceiver(draftAddedReceiver);
            if (commentRefreshRefresh != null) mActivity.unregisterReceiver(commentRefreshRefresh);
            if (mLeftMenuSwitchRefreshReceiver != null)
                mActivity.unregisterReceiver(mLeftMenuSwitchRefreshReceiver);
            if (mTitleChangeRefreshReceiver != null)
                mActivity.unregisterReceiver(mTitleChangeRefreshReceiver);
            if (mbackTopreceiver != null) mActivity.unregisterReceiver(mbackTopreceiver);
            if (mNoteDetailRefreshReceiver != null)
                mActivity.unregisterReceiver(mNoteDetailRefreshReceiver);
        } catch (Exception e) {

        }
    }

    private void getFileServer() {
        // The file server host is fetched only when none is known yet; a non-zero result code is
        // routed to the activity's error handler.
        String fileServerHost = HztApp.getFileServerHost();
        if (fileServerHost == null) {
            AbstractProtocol p = new FileServerProtocol();
            BaseActivity.mActivity.registerThread(TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {

                @Override
                public void onComplete(int code, HztException ex) {
                    if (code != 0) {
                        BaseActivity.mActivity.onException(code, ex, -1);
                    }
                }
            }));
        }
    }

    @Override
    public void pickUpFullText(int position) {
        mLvTimeline.setSelection(position);
    }

    @Override
    public void showOperateDialog(int position, String combinId, String notesid) {
        // Remembers the row so a later deleteItem from the popup menu knows which row to drop.
        this.cilckPosition = position;
        ((MainBoardActivity) getActivity()).showPopupMenu(combinId, notesid);

    }

    public void showComentEdit(int position, String noteid) {
        this.cilckPosition = position;
        //添加评论
        ((MainBoardActivity) getActivity()).showPopupComment(position, noteid);
    }

    //删除条目
    public void deleteItem(String combinId) {
        // The row at cilckPosition is read as a Note and its local record deleted, then the row is
        // removed from the list and the server removal is requested through the updater.
        Note note = (Note) mAdapter.getItem(cilckPosition);
        if (note != null) {
            NoteDao.deleteNoteById(note.id);
        }
        mAdapter.listStoreItems.remove(cilckPosition); // 本地列表删除
        mAdapter.notifyDataSetChanged();    //数据的刷新操作
        removeFromNetWork(combinId);
    }

    public void removeFromNetWork(String noteCombineId) {
        notesUpdater.removeNoteFromNetwork(noteCombineId);
    }

    //刷新数据库内存，确保在时间轴中插入；
    private void insertDraftNote() {

        // The flag is consumed first, so a draft is inserted at most once per DraftAddedReceiver
        // broadcast even though onResume and setUserVisibleHint also call here.
        if (newDraft) {
            newDraft = false;

            // A result other than -1 means the draft is already shown and nothing is done.
            int index = MiscUtils.binarySearchIndex(draftCombinId, true, (ArrayList) mAdapter.listStoreItems);

            if (index == -1) {
                if (mAdapter.listStoreItems.size() == 0) {
                    index = 0;
                } else if (mAdapter.listStoreItems.size() > 0) {
                    // The list is in descending combin id order (load-more reads rows with a
                    // smaller id than the last one), so a draft smaller than the last row lies
                    // outside the loaded window and is left for paging; for example, with last row
                    // "a", draft "b" is inserted and a draft below "a" returns.
                    if (draftCombinId.compareTo(mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1).combinId) > 0) {
                        index = MiscUtils.binaryInsertIndex(draftCombinId, true, (ArrayList) mAdapter.listStoreItems);
                    } else
                        return;
                }

                if (index >= 0) {
                    // 根据特殊码获取草稿，单引号转义后再拼入查询条件
                    String whereClause = String.format("combin_id='%s'",
                            draftCombinId == null ? null : draftCombinId.replace("'", "''"));
                    List<? extends AbstractStoreItem> list = storeMgr.listWithWhereClause(whereClause, false, 1);
                    if (list != null && list.size() == 1) {
                        final NoteStoreItem item = (NoteStoreItem) list.get(0);
                        if (item != null) {

                            final int finalIndex = index;
                            // The list edit and redraw are posted to the UI thread because this
                            // method can run from a broadcast or lifecycle call.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    synchronized (mLockAdapter) {
                                        mAdapter.listStoreItems.add(finalIndex, item);
                                        notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
                                        mAdapter.notifyDataSetChanged();
                                    }

                                    // Scrolls to the top only when the list is already shown.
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
    }

    /**
     * Only the first id of a sleep notification is used; it is inserted at its sorted position if
     * it is not shown yet, the note exists locally and exactly one store row matches.
     */
    private void noteUpdateSleep(List<String> screenedArray) {
        String combinId = screenedArray.get(0);
        int index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList) mAdapter.listStoreItems);
        if (index == -1) {
            String noteId = MiscUtils.idFromCombinId(combinId);
            Note note = NoteDao.getNoteByID(noteId);
            if (note != null) {
                index = MiscUtils.binaryInsertIndex(combinId, true, (ArrayList) mAdapter.listStoreItems);

                String whereClause = String.format("combin_id='%s'", escapeSqlLiteral(combinId));
                List<? extends AbstractStoreItem> list = storeMgr.listWithWhereClause(whereClause, false, 1);
                if ((list != null) && (list.size() == 1)) {
                    NoteStoreItem item = (NoteStoreItem) list.get(0);
                    if (item != null) {
                        synchronized (mLockAdapter) {
                            mAdapter.listStoreItems.add(index, item);
                        }
                        notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void noteUpdateAdded(List<String> screenedArray) {
        Boolean needReloadData = false;
        for (String combinId : screenedArray) {
            // Each id not already shown is inserted at the position binaryInsertIndex gives for
            // it, keeping the descending order; one redraw follows the whole loop.
            int index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList) mAdapter.listStoreItems);
            if (index == -1) {
                index = MiscUtils.binaryInsertIndex(combinId, true, (ArrayList) mAdapter.listStoreItems);

                String whereClause = String.format("combin_id='%s'", escapeSqlLiteral(combinId));
                List<? extends AbstractStoreItem> list = storeMgr.listWithWhereClause(whereClause, false, 1);
                if ((list != null) && (list.size() == 1)) {
                    NoteStoreItem item = (NoteStoreItem) list.get(0);
                    if (item != null) {
                        mAdapter.listStoreItems.add(index, item);
                        needReloadData = true;
                    }
                }
            }
        }
        LogUtils.e("noteUpdateAdded mAdapter.listStoreItems : " + mAdapter.listStoreItems.size());
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    private void noteUpdateUpdated(List<String> screenedArray) {
        Boolean needReloadData = false;
        for (String combinId : screenedArray) {
            int index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList) mAdapter.listStoreItems);
            // Updated rows are neither moved nor refetched here; the adapter is only redrawn if at
            // least one of the ids is on screen.
            if (index != -1) {
                needReloadData = true;
            }
        }
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    private void noteUpdateDeleted(List<String> screenedArray) {
        Boolean needReloadData = false;
        for (String combinId : screenedArray) {
            int index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList) mAdapter.listStoreItems);
            // Ids not shown are ignored, so deleting a row that was never loaded has no effect.
            if (index != -1) {
                synchronized (mLockAdapter) {
                    mAdapter.listStoreItems.remove(index);
                }
                needReloadData = true;
            }
        }
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    private void noteUpdateReplaced(List<NotesUpdaterNotificationItem> screenedArray) {
        Boolean needReloadData = false;
        // An empty list skips all replacements, including inserting new ids.
        if (mAdapter.listStoreItems.size() != 0) {
            NotesUpdaterNotificationItem item;
            for (Iterator i = screenedArray.iterator(); i.hasNext(); ) {
                item = (NotesUpdaterNotificationItem) i.next();
                if (item != null) {
                    String newCombinId = item.combinId;
                    String oldCombinId = item.oldCombinId;

                    // The old id is removed first so the replacement cannot appear twice.
                    int index = MiscUtils.binarySearchIndex(oldCombinId, true, (ArrayList) mAdapter.listStoreItems);
                    if (index != -1) {
                        mAdapter.listStoreItems.remove(index);
                        needReloadData = true;
                    }
                    if (mAdapter.listStoreItems.size() > 0) {
                        AbstractStoreItem lastItem = mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1);
                        // A new id smaller than the last shown row falls beyond the loaded page,
                        // so it is not inserted and will come in through load-more instead.
                        if (newCombinId.compareTo(lastItem.combinId) < 0) {
                            continue;
                        }
                    }
                    index = MiscUtils.binarySearchIndex(newCombinId, true, (ArrayList) mAdapter.listStoreItems);
                    if (index == -1) {
                        String whereClause = String.format("combin_id='%s'", escapeSqlLiteral(newCombinId));
                        List<? extends AbstractStoreItem> list = storeMgr.listWithWhereClause(whereClause, false, 1);
                        if ((list != null) && (list.size() == 1)) {
                            NoteStoreItem storeItem = (NoteStoreItem) list.get(0);
                            // The insert position is computed after the removal above, so it
                            // reflects the list as it now stands.
                            index = MiscUtils.binaryInsertIndex(newCombinId, true, (ArrayList) mAdapter.listStoreItems);
                            if (storeItem != null) {
                                mAdapter.listStoreItems.add(index, storeItem);
                                needReloadData = true;
                            }
                        }
                    }
                }
            }
            if (needReloadData) {
                notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private static String escapeSqlLiteral(String value) {
        // Doubles each single quote so the value can be placed inside a quoted SQL literal; for
        // example a'b becomes a''b; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    private void getProfile(final boolean fetchProfileOnly) {
        AbstractProtocol p = ProfileProtocol.getFetchProtocol();
        TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int code, HztException exception) {
                // Success with fetchProfileOnly false runs no extra step; the protocol's own work
                // is the only effect.
                if ((code == 0) && (!fetchProfileOnly)) {
                }
            }
        });
    }

    // 网络请求添加表情
    private void addEmotion(int position, String combinId, int emotionType) {
        // Combin ids that yield no note id are ignored without feedback.
        String noteId = MiscUtils.idFromCombinId(combinId);
        if ((noteId == null) || (noteId.length() == 0)) {
            return;
        }
        Note note = NoteDao.getNoteByID(noteId);
        // Reactions are refused for drafts and for notes not in the local database, with a toast
        // explaining drafts cannot be commented.
        if ((note == null) || note.isDraft()) {
            Toast.makeText(getActivity(), getString(R.string.note_detail_cannot_comment_draft), Toast.LENGTH_SHORT).show();
            return;
        }

        AddEmotionTask task = new AddEmotionTask(combinId, emotionType, position);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task, task.onEmotionAdded);
        BaseActivity.mActivity.registerThread(thread);
    }

    // 取消表情接口
    private void removeEmotion(int position, String combinId, int emotionType) {
        String noteId = MiscUtils.idFromCombinId(combinId);
        if ((noteId == null) || (noteId.length() == 0)) {
            return;
        }
        Note note = NoteDao.getNoteByID(noteId);
        // Unlike addEmotion, a draft or missing note returns without a toast.
        if ((note == null) || note.isDraft()) {
            return;
        }
        RemoveEmotionTask task = new RemoveEmotionTask(combinId, emotionType, position);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task, task.onREEmotionAdded);
        BaseActivity.mActivity.registerThread(thread);
    }


    /**
     * Sends an emotion for one note and, on success, broadcasts that the note changed so the
     * timeline reloads it; the position argument is accepted but not stored.
     */
    private class AddEmotionTask extends AbstractTask {

        private final String noteId;
        private final int emotionType;

        private final String combinId;


        private AddEmotionTask(String combinId, int emotionType, int position) {
            this.noteId = MiscUtils.idFromCombinId(combinId);
            this.emotionType = emotionType;
            this.combinId = combinId;
        }

        @Override
        public void execute() throws Exception {
            AbstractProtocol emotionProtocol = new CommentsProtocol(noteId, emotionType);
            emotionProtocol.execute();

            // The local note is updated only after the server call returns without throwing.
            Note.addEmotionToNote(noteId, emotionType);
        }

        public final TaskUtil.ProtocolCompletion onEmotionAdded = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException ex) {
                if (code == 0) {
                    if (combinId != null) {
                        List<String> screenedArray = new ArrayList<String>();
                        screenedArray.add(combinId);
                        // Two broadcasts go out, the list form through the app context and the
                        // single-note form through the activity, before this fragment resumes any
                        // queued notifications and asks the updater to refresh.
                        NotesUpdater.notifyNotesUpdated(screenedArray, HztApp.context);

                        if (combinId != null) {
                            NotesUpdater.notifyNoteUpdated(combinId, getActivity());  //更新
                            parseNotificationsIfIdle();
                            notesUpdater.refresh();
                        }
                    }
                    Toast.makeText(getActivity(), getString(R.string.emotion_success), Toast.LENGTH_SHORT).show();

                } else {
                    // A 404 shows only the failure toast and ends any refresh in progress; other
                    // codes also go to the activity's error handler.
                    if (code == 404) {
                        refreshFinished();
                        Toast.makeText(getActivity(), getString(R.string.emotion_failure), Toast.LENGTH_SHORT).show();
                    } else {
                        BaseActivity.mActivity.onException(code, ex, -1);
                        Toast.makeText(getActivity(), getString(R.string.emotion_failure), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

    }

    /**
     * Counterpart of AddEmotionTask that sends the "delete" variant of CommentsProtocol.
     */
    private class RemoveEmotionTask extends AbstractTask {

        private final String noteIdRemove;
        private final int emotionTypeRemove;
        private final String combinIdRemove;

        private RemoveEmotionTask(String combinId, int emotionType, int position) {
            this.noteIdRemove = MiscUtils.idFromCombinId(combinId);
            this.emotionTypeRemove = emotionType;
            this.combinIdRemove = combinId;
        }

        @Override
        public void execute() throws Exception {
            // Only the server request runs here, whereas AddEmotionTask also writes the emotion
            // into the local note.
            AbstractProtocol emotionProtocol = new CommentsProtocol(noteIdRemove, emotionTypeRemove, "delete");
            emotionProtocol.execute();
        }


        /**
         * Same success and failure handling as onEmotionAdded, with the remove-specific toast
         * strings.
         */
        public final TaskUtil.ProtocolCompletion onREEmotionAdded = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException ex) {
                if (code == 0) {
                    if (combinIdRemove != null) {
                        List<String> screenedArray = new ArrayList<String>();
                        screenedArray.add(combinIdRemove);
                        NotesUpdater.notifyNotesUpdated(screenedArray, HztApp.context);

                        if (combinIdRemove != null) {
                            NotesUpdater.notifyNoteUpdated(combinIdRemove, getActivity());
                            parseNotificationsIfIdle();
                            notesUpdater.refresh();
                        }
                    }
                    Toast.makeText(getActivity(), getString(R.string.reemotion_success), Toast.LENGTH_SHORT).show();
                } else {
                    if (code == 404) {
                        refreshFinished();
                        Toast.makeText(getActivity(), getString(R.string.reemotion_failure), Toast.LENGTH_SHORT).show();
                    } else {
                        BaseActivity.mActivity.onException(code, ex, -1);
                        Toast.makeText(getActivity(), getString(R.string.reemotion_failure), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

    }

    /**
     * Reads one page of up to 25 store rows off the UI path and appends it to the adapter in its
     * completion, choosing follow-up work by direction.
     */
    private class LoadNotesTask extends AbstractTask {

        private static final int TYPE_MAIN_LOAD = 1;
        private static final int TYPE_BACKWARD_LOAD = 2;
        private static final int TYPE_FILL_FRACTURE = 3;

        public static final int DIRECTION_FORWARD = 1;
        public static final int DIRECTION_BACKWARD = 2;

        private int loadType;

        private final int defaultLoadType;
        private final int direction;

        private List<? extends AbstractStoreItem> loadedItemList;

        public LoadNotesTask(int direction) {
            super();
            this.direction = direction;
            // Forward loads are treated as the main load and backward loads as load-more; execute
            // always keeps this type.
            this.defaultLoadType = this.direction == DIRECTION_FORWARD ? TYPE_MAIN_LOAD : TYPE_BACKWARD_LOAD;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void execute() throws Exception {
            List<? extends AbstractStoreItem> list;
            // A backward load with an empty list has no anchor row, so it falls back to reading
            // the first page like a forward load.
            if ((direction == DIRECTION_FORWARD) || (mAdapter.listStoreItems.size() == 0)) {
                list = storeMgr.listWithLimit(25);
            } else {
                String combinId;
                synchronized (mLockAdapter) {
                    // The last row holds the smallest shown id; the next page is rows below it,
                    // e.g. last id X gives combin_id<'X' limited to 25.
                    combinId = mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1).combinId;
                }
                int length = 25;
                String whereClause = String.format("combin_id<'%s'", escapeSqlLiteral(combinId));
                list = storeMgr.listWithWhereClause(whereClause, false, length);
            }
            // An empty page is recorded as null, which the completion reads as "the store has
            // nothing more".
            if (list.size() == 0) {
                this.loadType = defaultLoadType;

                this.loadedItemList = null;
            } else {
                this.loadType = defaultLoadType;
                this.loadedItemList = list;
            }
            BaseActivity.mActivity.showLoadingLayer();
        }

        public final TaskUtil.ProtocolCompletion onLoadFinished = new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int code, HztException ex) {
                // Closes the layer opened by mainLoadNotes or execute, on success and failure
                // alike.
                BaseActivity.mActivity.closeLoadingLayer();
                if (code == 0) {
                    if (loadType == TYPE_FILL_FRACTURE) {
                        if (!NotesUpdater.gUpdating) {
                            notesUpdater.refreshFracture(loadedItemList.get(cilckPosition).combinId);
                        } else {
                            canBackLoadFlag = true;
                        }
                    } else {
                        if (loadedItemList != null) {
                            List<NoteStoreItem> noteList = new ArrayList<NoteStoreItem>();
                            // Null rows are skipped before appending.
                            for (AbstractStoreItem item : loadedItemList) {
                                if (item != null) {
                                    noteList.add((NoteStoreItem) item);
                                }
                            }

                            synchronized (mLockAdapter) {
                                mAdapter.listStoreItems.addAll(noteList);

                                LogUtils.e("Nurse数据的条数：" + mAdapter.listStoreItems.size());
                                mAdapter.notifyDataSetChanged();
                            }

                            // Re-points the updater at the adapter list after the append, and
                            // removes the footer once rows arrive.
                            notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
                            mLvTimeline.removeFooterView(footer);
                        }

                        // After the first store page the forward refresh follows at once, so newer
                        // notes from the network are added on top of what the store already had.
                        if (loadType == TYPE_MAIN_LOAD) {
                            if (loadedItemList != null) {
                                mLvTimeline.setVisibility(View.VISIBLE);
                            }
                            canBackLoadFlag = true;
                            forwardRefresh();
                        } else if (loadType == TYPE_BACKWARD_LOAD) {
                            // Rows found locally end the load-more; with none, the updater is
                            // asked to fetch older notes, and handleNotesUpdateNotification
                            // re-arms load-more when that finishes.
                            if (loadedItemList != null) {
                                canBackLoadFlag = true;
                                mLvTimeline.stopLoadMore();
                                UpdateNotesHelper.refreshState = 0;
                            } else {
                                if (!NotesUpdater.gUpdating) {
                                    notesUpdater.refreshMore(); // "加载更多数据";
                                } else {
                                    canBackLoadFlag = true;
                                }
                            }
                        }
                    }
                } else {
                    BaseActivity.mActivity.onException(code, ex, -1);
                    // On failure load-more is re-armed, but only for backward loads, and any
                    // forward refresh flag is cleared.
                    if (defaultLoadType == TYPE_BACKWARD_LOAD) {
                        canBackLoadFlag = true;
                    }
                    refreshFinished();
                }
            }
        };

    }


    /**
     * Splits the head notification into the five shared lists; a failed notification or one
     * without items leaves them empty.
     */
    private class ParseNotesUpdateNotificationTask extends AbstractTask {

        @Override
        public void execute() throws Exception {
            NotesUpdaterNotification notification;
            if (notificationList.size() != 0) {
                // All lists are cleared before reading so nothing from the previous notification
                // is applied again.
                sleepArray.clear();
                addedArray.clear();
                updatedArray.clear();
                deletedArray.clear();
                replacedArray.clear();

                synchronized (mLockAdapter) {
                    notification = notificationList.get(0);
                }
                if (!(notification.code != 0)) {
                    List<NotesUpdaterNotificationItem> notificationItems = notification.items;
                    if (notificationItems == null)
                        return;
                    // A sleep notification carries one relevant id, its first item, and returns
                    // before the type loop.
                    if (notification.updateType == UPDATE_TYPE.UPDATE_TYPE_SLEEP_NOTE_ADDED) {
                        if (notificationItems.size() > 0) {
                            NotesUpdaterNotificationItem item = notificationItems.get(0);
                            sleepArray.add(item.combinId);
                        }
                        return;
                    }
                    for (NotesUpdaterNotificationItem item : notificationItems) {
                        if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED) {
                            // Added ids are kept only for this updater's token, while updated,
                            // deleted and replaced items are kept whatever the token.
                            if (notesUpdaterToken == notification.token) {
                                addedArray.add(item.combinId);
                            }
                        } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED) {
                            updatedArray.add(item.combinId);
                        } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_DELETED) {
                            deletedArray.add(item.combinId);
                        } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_REPLACED) {
                            replacedArray.add(item);
                        }
                    }
                }
            }

        }


    }

    /**
     * Drives the chain: while the queue is not empty it applies the head and starts the next
     * parse; once empty it marks the chain idle.
     */
    private class OnNotesUpdateParseDone implements TaskUtil.ProtocolCompletion {

        @Override
        public void onComplete(int code, HztException ex) {
            try {
                if (notificationList.size() != 0) {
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

    private class DraftAddedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag and id are set before inserting; if the view is not built yet, onResume or
            // setUserVisibleHint picks the draft up later.
            newDraft = true;
            draftCombinId = intent.getStringExtra("combinId");
            insertDraftNote();
        }
    }

    // 接收时间轴更新通知
    private class NotesUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotesUpdaterNotification notification = intent.getParcelableExtra("notification");
            synchronized (mLockAdapter) {
                notificationList.add(notification);
            }

            // Starts a chain only for the first queued item while idle; later items wait for the
            // running chain to reach them.
            if ((notificationList.size() == 1) && notesUpdaterOnIdle) {
                notesUpdaterOnIdle = false;
                parseNotesUpdateNotification();
            }
        }
    }

    private class CommentRefreseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String combinIdRfresh = intent.getStringExtra("com.torlaren.minhang.yuan.notecomment");

            LogUtils.d("qxf", "combinId: " + combinIdRfresh);
            // A comment change broadcasts the note as updated, resumes queued notifications and
            // asks the updater to refresh.
            if (combinIdRfresh != null) {
                NotesUpdater.notifyNoteUpdated(combinIdRfresh, getActivity());  //更新
                parseNotificationsIfIdle();
                notesUpdater.refresh();

            }

        }

    }

    private class LeftMenuSwitchRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int key_type = intent.getIntExtra("com.torlaren.minhang.yuan.selectedtabtype", -1);
            int key_subtype = intent.getIntExtra("com.torlaren.minhang.yuan.leftsbutype", -1);
            // Only tab type 9 rebuilds this timeline, using the sub-type from the intent, which is
            // -1 when the extra is absent.
            if (key_type == 9) {
                refreshTimelineBySbuType(key_subtype);
            }
        }

    }

    private class TitleChangeRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A title change rebuilds the timeline with type 9, the value used when the fragment
            // first builds its updater.
            refreshTimelineBySbuType(9);

        }

    }

    private class RefreshNoteTopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String combinIdRfresh = intent.getStringExtra("id");
            notesUpdater.refresh();
            Log.e("qxf", "combinId" + combinIdRfresh);
        }

    }

    //回到顶部
    private class Back2TopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            back2Top();
        }

    }

    public void back2Top() {
        // Selecting row 0 jumps the list to the top without animation.
        mLvTimeline.setSelection(0);
    }

    private class NoteDetailRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("noteid");
            // Asks the updater to fill the timeline around the note id carried in the "noteid"
            // extra.
            notesUpdater.refreshFracture(id);
        }

    }
}
