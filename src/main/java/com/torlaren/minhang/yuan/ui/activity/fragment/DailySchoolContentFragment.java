/*
 * Shows the daily-school notes timeline in a pull-to-refresh list that is fed from a local note
 * store and kept in sync by a NotesUpdater that reports changes through NotesUpdaterNotification
 * broadcasts. Broadcast receivers registered in onCreate queue those notifications. A background
 * task sorts the head notification's items into the added, updated, deleted, replaced and sleep
 * lists, and its completion applies them to the adapter's list, removes the head and parses the
 * next one. The adapter's listStoreItems is the same object as notesUpdater.noteItems and is
 * ordered by descending combinId, which the binary search and insert helpers rely on. Pages of up
 * to 25 rows come from the local store through LoadNotesTask, while network refreshes go through
 * forwardRefresh, which is guarded by the refreshing flag.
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
 * 每日学校
 */
public class DailySchoolContentFragment extends Fragment implements TimelineFragmentAdapter.IItemOperateInterface {
    /**
     * Stored in onAttach so that onCreate can register the receivers on it and
     * finalizeNoteUpdaterReceivers can unregister them from the same activity.
     */
    private Activity mActivity;
    private PullToRefreshListView mLvTimeline;
    private TimelineFragmentAdapter mAdapter;
    /**
     * Read once in onCreate; its id becomes the push manager's current user when a profile exists.
     */
    private Profile profile;

    /**
     * Passed to both adapter constructions as the adapter's list mode.
     */
    public final static int SET_NEWSLIST = 0;
    //刷新状态锁
    private final Object runnerLock = new Object();
    //休息时更新的列表（服务器下发的待更新id列表）
    private final List<String> sleepArray = new ArrayList<String>();
    //新增的列表（服务器下发的待新增id列表）
    private final List<String> addedArray = new ArrayList<String>();
    //更新的列表（服务器下发的待更新id列表）
    private final List<String> updatedArray = new ArrayList<String>();
    //删除的列表（服务器下发的待删除id列表）
    private final List<String> deletedArray = new ArrayList<String>();
    //列表锁，通知逻辑处理与列表显示时而需要
    private final Object mLockAdapter = new Object();
    //替换的列表（服务器下发的原id与新id列表）
    private final List<NotesUpdaterNotificationItem> replacedArray = new ArrayList<NotesUpdaterNotificationItem>();

    //草稿ID，用于定位草稿插入到时间线上的位置
    private String draftCombinId;
    //草稿逻辑标志，草稿插入为异步操作，此处使用此方法判断goto到插入位置
    private Boolean newDraft;

    /**
     * Created with the fragment so that they are non-null when initNoteUpdaterReceivers registers
     * them and when finalizeNoteUpdaterReceivers checks and unregisters them.
     */
    private DraftAddedReceiver draftAddedReceiver = new DraftAddedReceiver();
    private NotesUpdaterReceiver notesUpdaterReceiver = new NotesUpdaterReceiver();
    private CommentRefreseReceiver commentRefreshRefresh = new CommentRefreseReceiver();
    private TitleChangeRefreshReceiver mTitleChangeRefreshReceiver = new TitleChangeRefreshReceiver();
    private Back2TopReceiver mbackTopreceiver = new Back2TopReceiver();
    private NoteDetailRefreshReceiver mNoteDetailRefreshReceiver = new NoteDetailRefreshReceiver();

    /**
     * Local daily-school note store that backs page loads and single-row lookups by combinId;
     * refreshTimeline replaces it.
     */
    private StoreMgr storeMgr;
    //更新逻辑
    public NotesUpdater notesUpdater;
    //更新逻辑空闲标志
    private Boolean notesUpdaterOnIdle;
    //更新逻辑用于区分标记
    private int notesUpdaterToken;

    //当前是否为刷新状态
    private boolean refreshing = false;
    private static boolean fristFrom = true;

    private ImageView mDetailLoading;
    /**
     * Adapter position of the row whose menu or comment popup was last opened; deleteItem removes
     * the row at this index, so it must still point at that row when deleteItem runs.
     */
    private int cilckPosition;

    private boolean fastPause = false;
    //向下加载标记
    private Boolean canBackLoadFlag = true;

    /**
     * Inflated once in onCreateView; it is taken off the list when a load-more starts and again
     * after a page is appended.
     */
    private View footer;
    /**
     * Cached so that the layout is inflated and wired only on the first onCreateView; later calls
     * reuse the same view tree, adapter and updater.
     */
    private View rootView;

    /**
     * The activity is stored before super runs so that it is available in onCreate, which
     * registers all the broadcast receivers on it.
     */
    @Override
    public void onAttach(Activity activity) {
        mActivity = activity;
        super.onAttach(mActivity);
    }

    /**
     * Runs in this order: load the current profile, tell the push manager the user id, look up the
     * file server host if none is cached, then register the receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ProfileDao.getCurrent();
        if (profile != null) {
            AbstractPushManager.setCurrentUser(profile.id);
        }
        // Starts a network lookup only when HztApp has no file server host yet.
        getFileServer();

        initNoteUpdaterReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything inside this block runs only once per fragment instance, even when the view is
        // requested again after being detached.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.content_fragment, container, false);
            //加载动画
            mDetailLoading = (ImageView) rootView.findViewById(R.id.detail_loading);
            mLvTimeline = (PullToRefreshListView) rootView.findViewById(R.id.timeline_list_view);
            //开启下拉刷新与上拉加载
            mLvTimeline.setPullRefreshEnable(true);
            mLvTimeline.setPullLoadEnable(true);
            //首次查询并拼接后才显示
            mLvTimeline.setVisibility(View.INVISIBLE);
            // A pull-down starts a network refresh. A pull-up removes the footer and loads older
            // rows, either from the local store or from the network.
            mLvTimeline.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                public void onRefresh() {
                    forwardRefresh();
                }

                public void onLoadMore() {
                    mLvTimeline.removeFooterView(footer);
                    refreshDown();
                }
            });
            //数据查询接入点
            storeMgr = StoreMgr.openDailySchoolNotesStore();
            //即时拼接接入点
            notesUpdater = new NotesUpdater(
                    HztApp.context,
                    "dailyschool",
                    null,
                    Note.NotesFromDailySchool,
                    2);
            // Read right after this updater is built. Notifications whose token matches this value
            // may clear the list, add rows and end the refresh or load-more animations, while
            // other tokens only get updates, deletions and replacements applied.
            notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
            //逻辑与界面刷新不同，执行标记
            notesUpdaterOnIdle = true;
            newDraft = false;
            //消息逻辑等待队列
            notificationList = new ArrayList<NotesUpdaterNotification>();

            //界面列表创建，设置adapter

            mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity, R.layout.timeline_list_item, this, true, SET_NEWSLIST, -1) {
                @Override
                public void sendEmotion(int position, String combinId, Object[] obj) {
                    if (obj[0].equals("emotion")) {
                        DailySchoolContentFragment.this.addEmotion(position, (String) obj[1], (Integer) obj[2]);
                    } else if (obj[0].equals("delete")) {
                        DailySchoolContentFragment.this.removeEmotion(position, (String) obj[1], (Integer) obj[2]);
                    }
                }
            };
            // Inflated without a parent so that it can be added to and removed from the list as a
            // footer view.
            footer = (View) getActivity().getLayoutInflater().inflate(R.layout.normal_listview_footerview, null);
            mLvTimeline.setAdapter(mAdapter);
            // The updater now works on the very list object the adapter displays. Every change
            // below that reshapes the list assigns it here again before notifying the adapter.
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
        }
        // A cached rootView may still sit in the container from an earlier view creation; Android
        // throws IllegalStateException when a view that already has a parent is added again, so it
        // is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs each resume and starts analytics page tracking for this fragment.
        Log.e("fragment", "DailySchoolContentFragment onresume");

        TCAgent.onPageStart(getActivity(), "DailySchoolContentFragment");
        MobclickAgent.onPageStart("DailySchoolContentFragment");

        //时间线为空处理于本地已有数据与第一次登陆两种情况时，查询最新网络数据，并显示
        //本地清空，则重新拼接
        if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) {
            // Example: an empty list with 40 stored notes loads the newest 25 locally, and that
            // load's completion then calls forwardRefresh. An empty list with an empty store, as
            // on a first login, goes straight to the network. A pending draft is inserted. In all
            // other cases only the profile is fetched.
            Log.e("Fragment Content", "DailySchoolContent获取到的数据：" + storeMgr.getTotal());
            mainLoadNotes();
        } else if (newDraft) {
            insertDraftNote(); // Insert new draft.
        } else if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) {
            forwardRefresh();
        } else {
            getProfile(false);
        }
        // Starts parsing any notifications queued while the fragment was not resumed, unless a
        // parse chain is already running.
        parseIfIdle();
    }

    /**
     * Repeats the onResume decision each time the pager makes this page visible. The mAdapter
     * check skips the work when the hint arrives before onCreateView has built the list.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (mAdapter != null) {
                if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) {
                    Log.e("Fragment Content", "ClassContent获取到的数据：" + storeMgr.getTotal());
                    mainLoadNotes();
                } else if (newDraft) {
                    insertDraftNote(); // Insert new draft.
                } else if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) {
                    forwardRefresh();
                } else {
                    getProfile(false);
                }
                parseIfIdle();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    //注册接受拼接广播
    private void initNoteUpdaterReceivers() {
        // Six receivers are registered on the host activity here, and each must have a matching
        // unregister in finalizeNoteUpdaterReceivers, which onDestroy calls.
        IntentFilter draftFilter = new IntentFilter("com.torlaren.zella.draftadded");
        mActivity.registerReceiver(draftAddedReceiver, draftFilter);

        IntentFilter filter = new IntentFilter("com.torlaren.minhang.yuan.notesupdater");
        mActivity.registerReceiver(notesUpdaterReceiver, filter);

        IntentFilter commentRefreshfilter = new IntentFilter("com.torlaren.minhang.yuan.refreshtimeline");
        mActivity.registerReceiver(commentRefreshRefresh, commentRefreshfilter);

        IntentFilter titleSwitchfilter = new IntentFilter("com.torlaren.minhang.yuan.title_change_refresh");
        mActivity.registerReceiver(mTitleChangeRefreshReceiver, titleSwitchfilter);

        // This action scrolls the timeline back to its first row.
        IntentFilter backeFilter = new IntentFilter("com.torlaren.minhang.yuan.dailyschool");
        mActivity.registerReceiver(mbackTopreceiver, backeFilter);


        // This action carries a "noteid" extra naming a note whose detail changed.
        IntentFilter mNoteFilter = new IntentFilter("com.torlaren.minhang.yuan.notedetail.class");
        mActivity.registerReceiver(mNoteDetailRefreshReceiver, mNoteFilter);
    }

    /**
     * Selecting position 0 jumps straight to the newest row without animating.
     */
    public void back2Top() {
        mLvTimeline.setSelection(0);
    }

    //广播监听后进行刷新操作
    private class TitleChangeRefreshReceiver extends BroadcastReceiver {
        /**
         * Any title-change broadcast rebuilds the store, the updater and the adapter from scratch.
         */
        public void onReceive(Context context, Intent intent) {
            refreshTimeline();
        }
    }

    private class Back2TopReceiver extends BroadcastReceiver {
        /**
         * Scrolls to the top on the daily-school action.
         */
        public void onReceive(Context context, Intent intent) {
            back2Top();
        }
    }

    private class NoteDetailRefreshReceiver extends BroadcastReceiver {
        /**
         * Asks the updater to refetch the note's fracture, then starts a forward refresh, which is
         * skipped if a refresh is already running or a global update is in progress.
         */
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("noteid");
            notesUpdater.refreshFracture(id);
            forwardRefresh();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the data side in the same way as onCreateView: new store, new updater, new token
     * and an empty notification queue. Queued notifications from the previous updater are dropped.
     * A fresh adapter is then installed and shared with the new updater.
     */
    private void refreshTimeline() {
        //数据查询接入点
        storeMgr = StoreMgr.openDailySchoolNotesStore();
        //即时拼接接入点
        notesUpdater = new NotesUpdater(
                HztApp.context,
                "dailyschool",
                null,
                Note.NotesFromDailySchool,
                2);
        // A new token means notifications still in flight from the old updater are no longer
        // treated as current by the token checks in the parse and handle steps.
        notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
        //逻辑与界面刷新不同，执行标记
        notesUpdaterOnIdle = true;
        newDraft = false;
        //消息逻辑等待队列
        notificationList = new ArrayList<NotesUpdaterNotification>();

        mainLoadNotes();
        if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) {
            mainLoadNotes();
        } else if (newDraft) {
            insertDraftNote(); // Insert new draft.
        } else if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) {
            forwardRefresh();
        } else {
            getProfile(false);
        }
        if (notificationList.size() > 0) {
            parseNotesUpdateNotification();
        }
        notesUpdater.refresh();
        //界面列表创建，设置adapter

        mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity, R.layout.timeline_list_item, this, true, SET_NEWSLIST, -1) {
            @Override
            public void sendEmotion(int position, String combinId, Object[] obj) {
                if (obj[0].equals("emotion")) {
                    DailySchoolContentFragment.this.addEmotion(position, (String) obj[1], (Integer) obj[2]);
                } else if (obj[0].equals("delete")) {
                    DailySchoolContentFragment.this.removeEmotion(position, (String) obj[1], (Integer) obj[2]);
                }
            }
        };
        mLvTimeline.setAdapter(mAdapter);
        // Rebinds the updater to the new adapter's list; without this it would keep working on the
        // list of the old adapter.
        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
        mAdapter.notifyDataSetChanged();
    }

    //解析逻辑采用线程分发方式执行
    private void parseNotesUpdateNotification() {
        TaskUtil.executeProtocol(new ParseNotesUpdateNotificationTask(),
                new OnNotesUpdateParseDone());
    }

    /**
     * The flag is cleared before the task starts, so a broadcast arriving meanwhile only queues
     * its notification instead of starting a second chain.
     */
    private void parseIfIdle() {
        if (notesUpdaterOnIdle && notificationList.size() > 0) {
            notesUpdaterOnIdle = false;
            parseNotesUpdateNotification();
        }
    }

    /**
     * Fills the five shared lists from the head notification without removing it.
     * handleNotesUpdateNotification reads the same head, applies the lists and removes the head
     * afterwards.
     */
    private class ParseNotesUpdateNotificationTask extends AbstractTask {

        @Override
        public void execute() throws Exception {

            if (notificationList.size() == 0) {
                return;
            }
            //解析逻辑采用数组列表形式执行
            sleepArray.clear();
            addedArray.clear();
            updatedArray.clear();
            deletedArray.clear();
            replacedArray.clear();

            // The head is read under mLockAdapter because NotesUpdaterReceiver appends to the same
            // list.
            NotesUpdaterNotification notification = null;
            synchronized (mLockAdapter) {
                notification = notificationList.get(0);
            }
            // A notification with a nonzero code leaves all five lists empty, so the handler
            // applies no row changes for it and only runs its token-based UI steps.
            if (notification.code == 0) {
                if (notification.items != null) {
                    //休息之后的下拉刷新情况
                    if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_SLEEP_NOTE_ADDED) {

                        // Only the first item's combinId is kept; noteUpdateSleep reads index 0
                        // alone.
                        for (NotesUpdaterNotificationItem item : notification.items) {
                            sleepArray.add(item.combinId);
                            break;
                        }
                    } else {

                        for (NotesUpdaterNotificationItem item : notification.items) {

                            // Additions are collected only for the current token, while updates,
                            // deletions and replacements are collected whatever the token is.
                            if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED) {
                                //只处理当前令牌的新增通知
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

    }

    /**
     * Example with three queued notifications: the first completion handles the head and starts a
     * new parse, and the same happens twice more. The fourth parse sees an empty queue and returns
     * at once, and its completion finds size 0 and sets the idle flag.
     */
    private class OnNotesUpdateParseDone implements TaskUtil.ProtocolCompletion {
        @Override
        public void onComplete(int code, HztException exception) {
            try {
                if (notificationList.size() != 0) {
                    handleNotesUpdateNotification();
                    parseNotesUpdateNotification();
                    return;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // The error is reported and the idle flag restored, so the next broadcast can
                // start a new chain; the failing head is not removed here.
                UmengAnalyticsUtil.errorReport(e);
                notesUpdaterOnIdle = true;
                return;
            }

            notesUpdaterOnIdle = true;
        }
    }

    /**
     * FIFO of pending updater notifications. The receiver appends and
     * handleNotesUpdateNotification removes the head, both under mLockAdapter. It is created in
     * onCreateView and replaced in refreshTimeline.
     */
    private List<NotesUpdaterNotification> notificationList;

    //被解析完成后通知刷新界面
    private void handleNotesUpdateNotification() {


        //列表为空时不处理
        if (notificationList == null || notificationList.size() <= 0) {
            // An empty queue is a no-op, which matters when the completion chain runs after
            // refreshTimeline has swapped in a new queue.
            return;
        }
        // This must be the same head the parse task read, because the five lists were built from
        // it.
        NotesUpdaterNotification notification = null;
        synchronized (mLockAdapter) {
            notification = notificationList.get(0);
        }

        // Row changes apply only for code 0. A matching token combined with the clear flag empties
        // the list first, so a full reload starts from nothing. Sleep results take priority: when
        // sleepArray has an entry, the other four lists are not applied for this notification.
        if (notification.code == 0) {
            {
                //令牌、清除判断，判断是否是在休息之后刷新的列表（主线程处理）
                if (notesUpdaterToken == notification.token && notification.clear == true) {
                    mAdapter.listStoreItems.clear();
                    notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
                    mAdapter.notifyDataSetChanged();
                }

                //休息之后的下拉刷新情况
                if (this.sleepArray.size() > 0) {
                    // Copies are passed so that the callees work on stable lists even though the
                    // next parse clears these shared fields.
                    this.noteUpdateSleep(new ArrayList<String>(this.sleepArray));
                } else {

                    //新增、更新、删除、替换逻辑通知
                    if (this.addedArray.size() > 0) {
                        this.noteUpdateAdded(new ArrayList<String>(this.addedArray));
                    }

                    if (this.updatedArray.size() > 0) {
                        this.noteUpdateUpdated(new ArrayList<String>(this.updatedArray));
                    }

                    if (this.deletedArray.size() > 0) {
                        this.noteUpdateDeleted(new ArrayList<String>(this.deletedArray));
                    }

                    if (this.replacedArray.size() > 0) {
                        this.noteUpdateReplaced(new ArrayList<NotesUpdaterNotificationItem>(this.replacedArray));
                    }
                }
            }
        }

        //主线程处理
        mLvTimeline.setVisibility(View.VISIBLE);

        // The refresh and load-more animations are stopped only for notifications from the current
        // updater.
        if (notesUpdaterToken == notification.token) {


            //最新数据刷新操作情况，关闭刷新动画与Loading（主线程处理）

            if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_LATEST) {
                // A LATEST notification closes the pull-to-refresh cycle: it stops the animation,
                // and refreshFinished clears the refreshing flag so that forwardRefresh can run
                // again.
                mLvTimeline.stopRefresh();

                refreshFinished();
                getProfile(false);
            } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_DELETED) {//服务器删除
                // Error codes are reported through the activity, except 404.
                if (notification.code != 0 && 404 != notification.code) {//获取数据时出现404错误不需要提示
                    BaseActivity.mActivity.onException(notification.code, new HztException(
                            notification.code), -1);
                }
            } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_MORE || notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_FRACTURE) {
                // Re-enables backward loading, which refreshDown disabled when it started this
                // load.
                canBackLoadFlag = true;
                mLvTimeline.stopLoadMore();

            }
        }
        // The head is removed only after it has been handled, so the next parse reads the
        // following notification.
        if (notificationList.size() > 0) {
            synchronized (mLockAdapter) {
                notificationList.remove(0);
            }
        }

    }

    /**
     * Closes the loading layer and clears the refreshing flag that forwardRefresh set, using
     * runnerLock as forwardRefresh does.
     */
    private void refreshFinished() {
        BaseActivity.mActivity.closeLoadingLayer();
        synchronized (runnerLock) {
            if (refreshing) {
                refreshing = false;
            }
        }
    }

    /**
     * With no rows shown there is no last combinId to page from, so the load-more animation is
     * simply stopped. Otherwise canBackLoadFlag allows only one backward load at a time; the
     * load's completion paths set it back to true.
     */
    public void refreshDown() {
        if (mAdapter.listStoreItems.size() == 0) {
            // We may not access the network if we don't have any notes in local storage.
            mLvTimeline.stopLoadMore();

        } else {
            if (canBackLoadFlag) {
                canBackLoadFlag = false;
                backLoadNotes();
            }
        }
    }

    /**
     * Loads older rows after the last shown one; the task thread is registered with the base
     * activity.
     */
    private void backLoadNotes() {
        LoadNotesTask task = new LoadNotesTask(LoadNotesTask.DIRECTION_BACKWARD);
        TaskUtil.TaskThread task1 = TaskUtil.executeProtocol(task, task.onLoadFinished);
        BaseActivity.mActivity.registerThread(task1);
    }

    /**
     * Shows the loading layer and loads the newest rows from the local store; the completion then
     * starts a network refresh.
     */
    private void mainLoadNotes() {
        BaseActivity.mActivity.showLoadingLayer();
        LoadNotesTask task = new LoadNotesTask(LoadNotesTask.DIRECTION_FORWARD);
        TaskUtil.TaskThread task1 = TaskUtil.executeProtocol(task, task.onLoadFinished);
        BaseActivity.mActivity.registerThread(task1);
    }

    /**
     * execute reads up to 25 rows from the store; onLoadFinished merges them into the adapter list
     * and chooses the follow-up based on loadType.
     */
    private class LoadNotesTask extends AbstractTask {
        public static final int DIRECTION_FORWARD = 1;
        public static final int DIRECTION_BACKWARD = 2;

        private static final int TYPE_MAIN_LOAD = 1;
        private static final int TYPE_BACKWARD_LOAD = 2;
        private static final int TYPE_FILL_FRACTURE = 3;

        private final int direction;
        private final int defaultLoadType;
        private List<? extends AbstractStoreItem> loadedItemList;
        private int loadType;

        public LoadNotesTask(int direction) {
            this.direction = direction;
            // A forward task always performs a main load, and a backward task always performs a
            // backward load.
            this.defaultLoadType = direction == LoadNotesTask.DIRECTION_FORWARD ?
                    TYPE_MAIN_LOAD : TYPE_BACKWARD_LOAD;
        }

        @Override
        public void execute() throws Exception {
            List<? extends AbstractStoreItem> list = null;
            // A forward load, or any load while the list is empty, takes the 25 newest rows.
            // Otherwise, with the last shown row holding combinId c, the query is combin_id<'c'
            // with a limit of 25, which continues below the smallest combinId shown.
            if (direction == DIRECTION_FORWARD || mAdapter.listStoreItems.size() == 0) {
                list = storeMgr.listWithLimit(25);
            } else {
                String combinId = null;
                synchronized (mLockAdapter) {
                    combinId = mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1).combinId;
                }
                String whereClause = String.format("combin_id<'%s'", combinId);
                list = storeMgr.listWithWhereClause(whereClause, false, 25);
            }
            // An empty result is stored as null so that the completion can tell that the local
            // store has no more rows in that direction.
            if (list.size() == 0) {
                loadType = defaultLoadType;
                loadedItemList = null;
            } else {
                loadType = defaultLoadType;
                loadedItemList = list;
            }
            BaseActivity.mActivity.showLoadingLayer();
        }

        public final TaskUtil.ProtocolCompletion onLoadFinished = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                BaseActivity.mActivity.showLoadingLayer();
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
                            List<NoteStoreItem> tempList = new ArrayList<NoteStoreItem>();
                            // Rows already in the list, found by binary search on combinId, are
                            // skipped; the others are appended at the end.
                            for (AbstractStoreItem item : loadedItemList) {
                                if (item != null && MiscUtils.binarySearchIndex(item.combinId,
                                        true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems) == -1) {
                                    tempList.add((NoteStoreItem) item);
                                }
                            }
                            // The append and the notify happen under mLockAdapter, the lock the
                            // notification handler uses for the queue.
                            synchronized (mLockAdapter) {
                                mAdapter.listStoreItems
                                        .addAll(tempList);
                                LogUtils.e("DailySchool数据的条数：" + mAdapter.listStoreItems.size());
                                mAdapter.notifyDataSetChanged();
                            }
                            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
                            mLvTimeline.removeFooterView(footer);
                        }

                        // After the local main load, the list is shown if any rows were added,
                        // backward loading is re-enabled and a network refresh is started, so
                        // stored rows appear before newer ones arrive from the server.
                        if (loadType == TYPE_MAIN_LOAD) {
                            // From mainLoadNotes.
                            if (loadedItemList != null) {
                                mLvTimeline.setVisibility(View.VISIBLE);
                            }
                            canBackLoadFlag = true;
                            forwardRefresh();
                        } else if (loadType == TYPE_BACKWARD_LOAD) {
                            // From backLoadNotes.
                            if (loadedItemList != null) {
                                // Local rows were found, so the load-more cycle ends here and the
                                // helper's refresh state is reset to 0.
                                canBackLoadFlag = true;
                                mLvTimeline.stopLoadMore();
                                UpdateNotesHelper.refreshState = 0;
                            } else {
                                // Call refreshMore to pull more.
                                if (!NotesUpdater.gUpdating) {
                                    // The local store is used up, so older notes are requested
                                    // from the network, unless a global update is running; in that
                                    // case the flag is released so the user can pull again.
                                    notesUpdater.refreshMore();
                                } else {
                                    canBackLoadFlag = true;
                                }
                            }
                        }
                    }

                } else {
                    // On failure the error is shown, backward loading is re-enabled for backward
                    // tasks, and the refreshing flag is cleared.
                    BaseActivity.mActivity.onException(code, exception, -1);
                    if (defaultLoadType == LoadNotesTask.TYPE_BACKWARD_LOAD) {
                        canBackLoadFlag = true;
                    }
                    refreshFinished();
                }
            }
        };
    }

    /**
     * Skips the refresh when the note being published is already in the store. Otherwise it claims
     * the refreshing flag under runnerLock and returns if the flag was already held. It releases
     * the flag at once if a global update is running; if not, the flag stays set until
     * refreshFinished runs.
     */
    private void forwardRefresh() {

        if (PublishService.getPublishingNoteId() != null) {
            Note note = NoteDao.getNoteByID(PublishService.getPublishingNoteId());
            if (note != null) {
                // The store key is built from the note's creation time in milliseconds and its id.
                String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                if (storeMgr.containsCombinId(combinId) == true) {
                    mLvTimeline.stopRefresh();
                    return;
                }
            }
        }

        synchronized (runnerLock) {
            if (refreshing) {
                LogUtils.d("onTouchEvent", "refreshing");
                return;
            }
            refreshing = true;
        }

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

    /**
     * Receivers are unregistered before super.onDestroy so that no broadcast reaches this fragment
     * after it is destroyed.
     */
    @Override
    public void onDestroy() {
        //注销接受拼接状态广播
        finalizeNoteUpdaterReceivers();
        super.onDestroy();

    }

    /**
     * Unregisters the same six receivers that initNoteUpdaterReceivers registered, on the same
     * activity; exceptions from unregisterReceiver are caught here.
     */
    private void finalizeNoteUpdaterReceivers() {

        try {
            if (notesUpdaterReceiver != null) {
                mActivity.unregisterReceiver(notesUpdaterReceiver);
            }
            if (draftAddedReceiver != null) {
                mActivity.unregisterReceiver(draftAddedReceiver);
            }
            if (commentRefreshRefresh != null) {
                mActivity.unregisterReceiver(commentRefreshRefresh);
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
        }
    }

    //监控发布草稿
    private class DraftAddedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag and the id are set before insertDraftNote because that method returns
            // unless newDraft is true, and it clears the flag itself.
            newDraft = true;
            draftCombinId = intent.getStringExtra("combinId");

            insertDraftNote();

        }

    }

    //广播监听后进行刷新操作
    private class RefreshNoteTopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The combinId extra is only logged; the refresh covers the whole timeline.
            String combinId = intent.getStringExtra("id");
            notesUpdater.refresh();
            Log.e("qxf", "combinId" + combinId);
        }
    }

    private class CommentRefreseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the extra is missing the broadcast is ignored. Otherwise the note is marked
            // updated, the queue is drained if idle, and the updater refreshes.
            String combinId = intent.getStringExtra("com.torlaren.minhang.yuan.notecomment");
            LogUtils.d("qxf", "combinId: " + combinId);
            if (combinId != null) {
                NotesUpdater.notifyNoteUpdated(combinId, getActivity());
                parseIfIdle();
                notesUpdater.refresh();
            }
        }
    }

    //拼接注册接受
    private class NotesUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The notification is appended under the lock. A parse chain starts only when this is
            // the sole queued entry and no chain is running; otherwise the running chain reaches
            // it in turn.
            NotesUpdaterNotification notification = (NotesUpdaterNotification) intent
                    .getParcelableExtra("notification");
            synchronized (mLockAdapter) {
                notificationList.add(notification);
            }

            if (notificationList.size() == 1 && notesUpdaterOnIdle) {
                notesUpdaterOnIdle = false;
                parseNotesUpdateNotification();
            }
        }

    }

    //插入新草稿
    private void insertDraftNote() {
        // The flag is cleared before any early return, so each draft broadcast leads to at most
        // one insertion attempt.
        if (newDraft == false) {
            return;
        }
        newDraft = false;
        // A draft whose combinId is already in the list is not inserted again.
        if (MiscUtils.binarySearchIndex(draftCombinId,
                true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems) != -1) {
            return;
        }

        // An empty list inserts at 0. Otherwise the draft is placed only when its combinId is
        // greater than the last row's, which is the smallest shown; a draft at or below that stays
        // out, since it falls outside the loaded window.
        int index = -1;
        if (mAdapter.listStoreItems.size() == 0) {
            index = 0;
        } else if (mAdapter.listStoreItems.size() > 0) {
            String maxId = mAdapter
                    .listStoreItems.get(mAdapter.listStoreItems.size() - 1).combinId;
            if (draftCombinId.compareTo(maxId) > 0) {

                index = MiscUtils.binaryInsertIndex(draftCombinId,
                        true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            }
        }

        if (index < 0) {
            return;
        }

        // Single quotes in the id are doubled so that it stays one SQL string literal in the where
        // clause.
        String whereClause = String.format("combin_id='%s'", String.valueOf(draftCombinId).replace("'", "''"));
        List<? extends AbstractStoreItem> list = storeMgr.listWithWhereClause(whereClause, false, 1);
        // The draft row must exist in the store exactly once; otherwise nothing is inserted.
        if (list == null || list.size() != 1) {
            return;
        }
        final NoteStoreItem item = (NoteStoreItem) list.get(0);


        if (item != null) {
            final int finalIndex = index;
            // The insertion and the scroll run on the UI thread, and the scroll to the top happens
            // only when the list is already visible.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLockAdapter) {
                        mAdapter.listStoreItems
                                .add(finalIndex, item);
                        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
                        mAdapter.notifyDataSetChanged();
                    }
                    if (mLvTimeline.getVisibility() == View.VISIBLE)
                        mLvTimeline.setSelection(0);
                }

            });
        }
    }

    /**
     * Inserts the single note named by a sleep notification, unless it is already shown or NoteDao
     * has no note with that id.
     */
    private void noteUpdateSleep(List<String> notProcessingArray) {
        //休息之后的下拉刷新情况
        String combinId = notProcessingArray.get(0);
        if (MiscUtils.binarySearchIndex(combinId,
                true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems) != -1) {
            return;
        }
        String noteId = MiscUtils.idFromCombinId(combinId);
        Note note = NoteDao.getNoteByID(noteId);
        if (note == null) {//未获取到详细的note内容
            return;
        }

        // The index is computed before the store query; the list is not changed between the two
        // steps.
        int index = MiscUtils.binaryInsertIndex(combinId,
                true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);

        String whereClause = String.format("combin_id='%s'", String.valueOf(combinId).replace("'", "''"));
        List<? extends AbstractStoreItem> list = storeMgr.listWithWhereClause(whereClause, false, 1);
        if (list == null || list.size() != 1) {
            return;
        }
        NoteStoreItem item = (NoteStoreItem) list.get(0);
        if (item != null) {
            synchronized (mLockAdapter) {
                mAdapter.listStoreItems.add(index, item);
            }
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * For each id not yet shown, finds its sorted slot and inserts the row read from the store.
     * Ids missing from the store are skipped, and the adapter is notified once at the end.
     */
    private void noteUpdateAdded(List<String> notProcessingArray) {
        Boolean needReloadData = false;
        for (String combinId : notProcessingArray) {
            if (MiscUtils.binarySearchIndex(combinId,
                    true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems) != -1) {
                continue;
            }
            int index = MiscUtils.binaryInsertIndex(combinId,
                    true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);

            String whereClause = String.format("combin_id='%s'", String.valueOf(combinId).replace("'", "''"));
            List<? extends AbstractStoreItem> list = storeMgr.listWithWhereClause(whereClause, false, 1);
            if (list == null || list.size() != 1) {
                continue;
            }
            NoteStoreItem item = (NoteStoreItem) list.get(0);
            if (item != null) {
                mAdapter.listStoreItems.add(index, item);

                needReloadData = true;
            }
        }
        LogUtils.e("noteUpdateAdded mAdapter.listStoreItems : " + mAdapter.listStoreItems.size());
        if (needReloadData == true) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Leaves the list unchanged; if any updated id is currently shown, the adapter is notified so
     * that the rows bind again with the stored data.
     */
    private void noteUpdateUpdated(List<String> notProcessingArray) {
        Boolean needReloadData = false;
        for (String combinId : notProcessingArray) {
            int index = MiscUtils.binarySearchIndex(combinId,
                    true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            if (index == -1) {
                continue;
            }
            needReloadData = true;
        }

        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each id is looked up again after the earlier removals, so the index used is always valid for
     * the current list.
     */
    private void noteUpdateDeleted(List<String> notProcessingArray) {
        Boolean needReloadData = false;
        for (String combinId : notProcessingArray) {
            int index = MiscUtils.binarySearchIndex(combinId,
                    true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            if (index == -1) {
                continue;
            }
            synchronized (mLockAdapter) {
                mAdapter.listStoreItems.remove(index);
            }
            needReloadData = true;
        }

        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The old row is removed first. The new row is added only if its combinId is not below the
     * last shown row's, is not already present and exists in the store. For example, with rows c9
     * to c5 shown, a new c3 is skipped while a new c7 is inserted at its sorted slot.
     */
    private void noteUpdateReplaced(List<NotesUpdaterNotificationItem> notProcessingArray) {
        Boolean needReloadData = false;
        // With nothing shown, the whole batch of replacements is ignored.
        if (mAdapter.listStoreItems.size() == 0) {
            return;
        }
        for (NotesUpdaterNotificationItem tempItem : notProcessingArray) {
            if (tempItem == null) {
                continue;
            }
            String newCombinId = tempItem.combinId;
            String oldCombinId = tempItem.oldCombinId;
            int index = MiscUtils.binarySearchIndex(oldCombinId,
                    true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            if (index != -1) {
                mAdapter.listStoreItems.remove(index);
                needReloadData = true;
            }

            if (mAdapter.listStoreItems.size() > 0) {
                String maxId = mAdapter
                        .listStoreItems.get(mAdapter.listStoreItems.size() - 1).combinId;
                if (newCombinId.compareTo(maxId) < 0) {
                    continue;
                }
            }

            if (MiscUtils.binarySearchIndex(newCombinId,
                    true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems) != -1) {
                continue;
            }

            String whereClause = String.format("combin_id='%s'", String.valueOf(newCombinId).replace("'", "''"));
            List<? extends AbstractStoreItem> list = storeMgr.listWithWhereClause(whereClause, false, 1);
            if (list == null || list.size() != 1) {
                continue;
            }
            NoteStoreItem item2 = (NoteStoreItem) list.get(0);

            index = MiscUtils.binaryInsertIndex(newCombinId,
                    true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
            if (item2 != null) {
                mAdapter.listStoreItems.add(index, item2);
                needReloadData = true;
            }

        }

        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the profile fetch protocol. The completion takes no action whatever the code or flag,
     * so any effect of the fetch comes from ProfileProtocol itself.
     */
    private void getProfile(final boolean fetchProfileOnly) {
        TaskUtil.ProtocolCompletion onProfileFetched = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                if (code == 0) {
                    if (!fetchProfileOnly) {
                    }
                }
            }
        };
        TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(), onProfileFetched);
    }

    /**
     * A missing id, an unknown note or a draft stops here; unknown notes and drafts also show the
     * cannot-comment toast. Otherwise the emotion is posted in a background task.
     */
    private void addEmotion(int position, String combinId, int type) {
        String noteId = MiscUtils.idFromCombinId(combinId);

        if (noteId == null || noteId.length() == 0) {
            return;
        }

        Note note = NoteDao.getNoteByID(noteId);

        if (note == null || note.isDraft()) {
            Toast.makeText(getActivity(),
                    getString(R.string.note_detail_cannot_comment_draft),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        AddEmotionTask task = new AddEmotionTask(combinId, type, position);
        BaseActivity.mActivity.registerThread(TaskUtil.executeProtocol(task, task.onEmotionAdded));
    }

    /**
     * execute sends the emotion through CommentsProtocol and then records it on the local Note; if
     * the protocol throws, the local step does not run.
     */
    private class AddEmotionTask extends AbstractTask {
        private final String noteId;
        private final int type;
        private final String combinId;

        private AddEmotionTask(String combinId, int type, int position) {
            this.noteId = MiscUtils.idFromCombinId(combinId);
            this.type = type;
            this.combinId = combinId;
        }

        @Override
        public void execute() throws Exception {
            CommentsProtocol protocol = new CommentsProtocol(noteId, type);
            protocol.execute();
            Note.addEmotionToNote(noteId, type);
        }

        /**
         * On success, the note is reported as updated through both notify calls, the queue is
         * drained if idle and the updater refreshes. A 404 clears the refreshing state and shows
         * the failure toast, and other errors go to the activity's exception handler.
         */
        public final TaskUtil.ProtocolCompletion onEmotionAdded = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                if (code == 0) {
                    if (combinId != null) {
                        List<String> list = new ArrayList<String>();
                        list.add(combinId);
                        NotesUpdater.notifyNotesUpdated(list, HztApp.context);
                        if (combinId != null) {
                            NotesUpdater.notifyNoteUpdated(combinId, getActivity());
                            parseIfIdle();
                            notesUpdater.refresh();

                        }


                    }
                    Toast.makeText(getActivity(), getString(R.string.emotion_success), Toast.LENGTH_SHORT).show();

                } else if (code == 404) {
                    refreshFinished();
                    Toast.makeText(getActivity(), getString(R.string.emotion_failure), Toast.LENGTH_SHORT).show();
                } else {

                    BaseActivity.mActivity.onException(code, exception, -1);
                    Toast.makeText(getActivity(), getString(R.string.emotion_failure), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Unlike addEmotion, a missing or draft note returns without any toast.
     */
    private void removeEmotion(int position, String combinId, int type) {
        String noteId = MiscUtils.idFromCombinId(combinId);

        if (noteId == null || noteId.length() == 0) {
            return;
        }

        Note note = NoteDao.getNoteByID(noteId);

        if (note == null || note.isDraft()) {
            return;
        }

        RemoveEmotionTask task = new RemoveEmotionTask(combinId, type, position);
        BaseActivity.mActivity.registerThread(TaskUtil.executeProtocol(task, task.onREEmotionAdded));
    }


    /**
     * execute sends only the delete request to the server; no local Note update happens in this
     * task.
     */
    private class RemoveEmotionTask extends AbstractTask {
        private final String noteIdRemove;
        private final int emotionTypeRemove;
        private final String combinIdRemove;

        private RemoveEmotionTask(String combinId, int type, int position) {
            this.noteIdRemove = MiscUtils.idFromCombinId(combinId);
            this.emotionTypeRemove = type;
            this.combinIdRemove = combinId;
        }

        @Override
        public void execute() throws Exception {
            CommentsProtocol protocol = new CommentsProtocol(noteIdRemove, emotionTypeRemove, "delete");
            protocol.execute();
        }

        /**
         * Success and failure handling mirror onEmotionAdded, using the remove-emotion messages.
         */
        public final TaskUtil.ProtocolCompletion onREEmotionAdded = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                if (code == 0) {
                    if (combinIdRemove != null) {
                        List<String> list = new ArrayList<String>();
                        list.add(combinIdRemove);
                        NotesUpdater.notifyNotesUpdated(list, HztApp.context);

                        if (combinIdRemove != null) {
                            NotesUpdater.notifyNoteUpdated(combinIdRemove, getActivity());
                            parseIfIdle();
                            notesUpdater.refresh();
                        }
                    }
                    Toast.makeText(getActivity(), getString(R.string.reemotion_success), Toast.LENGTH_SHORT).show();
                } else if (code == 404) {
                    refreshFinished();
                    Toast.makeText(getActivity(), getString(R.string.reemotion_failure), Toast.LENGTH_SHORT).show();
                } else {
                    BaseActivity.mActivity.onException(code, exception, -1);
                    Toast.makeText(getActivity(), getString(R.string.reemotion_failure), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * When the host is not yet known, FileServerProtocol runs in the background; only failures are
     * reported.
     */
    private void getFileServer() {
        String uri = HztApp.getFileServerHost();
        if (uri == null) {
            AbstractProtocol protocol = new FileServerProtocol();
            TaskUtil.ProtocolCompletion onFileServerGot = new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int code, HztException exception) {
                    if (code != 0) {
                        BaseActivity.mActivity.onException(code, exception, -1);
                    }
                }
            };
            BaseActivity.mActivity.registerThread(TaskUtil.executeProtocol(protocol, onFileServerGot));
        }

    }

    @Override
    public void pickUpFullText(int index) {
        // Scrolls the list so that the row at the given index becomes selected.
        mLvTimeline.setSelection(index);

    }

    @Override
    public void showOperateDialog(int position, String combinId, String noteId) {
        // The position is recorded for deleteItem. The host activity must be a MainBoardActivity,
        // or the cast throws ClassCastException.
        cilckPosition = position;
        ((MainBoardActivity) getActivity()).showPopupMenu(combinId, noteId);
    }

    @Override
    public void showComentEdit(int position, String noteId) {
        // Records the position and opens the host's comment popup for the note.
        cilckPosition = position;
        ((MainBoardActivity) getActivity()).showPopupComment(position, noteId);

    }

    /**
     * Deletes the local Note at the recorded position, removes that row by index and then asks the
     * updater to delete the note on the network by the given combinId; the caller must pass the
     * combinId of that same row.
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

    /**
     * The network deletion and any later notification are handled by the updater.
     */
    public void removeFromNetWork(String noteCombineId) {
        notesUpdater.removeNoteFromNetwork(noteCombineId);
    }

}
