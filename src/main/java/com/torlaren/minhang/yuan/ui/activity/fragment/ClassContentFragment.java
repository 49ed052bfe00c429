/*
 * Shows a pull-to-refresh timeline of class notes. A page is first read from a local StoreMgr, and
 * NotesUpdater then keeps the list current from the network. NotesUpdater broadcasts queue
 * NotesUpdaterNotification objects in notificationList. ParseNotesUpdateNotificationTask sorts the
 * head notification's items into scratch lists. OnNotesUpdateParseDone then applies them to the
 * adapter, drops the head and starts the next parse, and notesUpdaterOnIdle records whether this
 * chain is running. The adapter's listStoreItems is the list notesUpdater.noteItems points to, and
 * it is reassigned after every edit. Other broadcasts switch the note source, insert drafts,
 * scroll to the top or refresh one note. Emotion tasks send a request and then trigger a refresh.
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
import com.torlaren.minhang.yuan.protocol.CommentsProtocol;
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
import java.util.Iterator;
import java.util.List;

public class ClassContentFragment extends Fragment implements TimelineFragmentAdapter.IItemOperateInterface {

    public static final int SET_NEWSLIST = 0;
    /**
     * Fetches notes from the network for the current source. It is replaced whenever the source
     * switches, and its noteItems always points at the current adapter's list.
     */
    public NotesUpdater notesUpdater;
    /**
     * Guards the refreshing flag, so only one forwardRefresh gets past its check until
     * refreshFinished or the gUpdating branch clears the flag.
     */
    private final Object runnerLock = new Object();
    /**
     * Scratch lists that ParseNotesUpdateNotificationTask clears and refills from the head
     * notification on every parse. handleNotesUpdateNotification reads them afterwards, so they
     * hold data for one notification at a time.
     */
    private final List<String> sleepArray = new ArrayList<String>();
    private final List<String> addedArray = new ArrayList<String>();
    private final List<String> updatedArray = new ArrayList<String>();
    private final List<String> deletedArray = new ArrayList<String>();
    /**
     * Taken around reads and removals of notificationList's head and around several adapter list
     * edits.
     */
    private final Object mLockAdapter = new Object();
    private final List<NotesUpdaterNotificationItem> replacedArray = new ArrayList<NotesUpdaterNotificationItem>();
    private Activity mActivity;
    /**
     * Copied from NotesUpdater.notesUpdaterTokenSequence whenever a new updater is set up. A
     * notification carrying a different token never clears the list, never contributes added
     * items, and never stops the refresh or load-more indicators.
     */
    private int notesUpdaterToken;
    /**
     * True while no parse chain is running. It is set false just before a parse starts and back to
     * true once a completion finds the queue empty or hits the caught exception.
     */
    private Boolean notesUpdaterOnIdle;
    /**
     * Set by DraftAddedReceiver and consumed (reset to false) at the start of insertDraftNote.
     */
    private Boolean newDraft;
    /**
     * FIFO of pending updater notifications, with the head at index 0. It is replaced by an empty
     * list when the source switches, so anything still queued for the old updater is dropped.
     */
    private List<NotesUpdaterNotification> notificationList;
    private String draftCombinId;
    private TimelineFragmentAdapter mAdapter;
    private StoreMgr storeMgr;
    private DraftAddedReceiver draftAddedReceiver = new DraftAddedReceiver();
    private NotesUpdaterReceiver notesUpdaterReceiver = new NotesUpdaterReceiver();
    private CommentRefreseReceiver commentRefreshRefresh = new CommentRefreseReceiver();
    private LeftMenuSwitchRefreshReceiver mLeftMenuSwitchRefreshReceiver = new LeftMenuSwitchRefreshReceiver();
    private TitleChangeRefreshReceiver mTitleChangeRefreshReceiver = new TitleChangeRefreshReceiver();
    private Back2TopReceiver mbackTopreceiver = new Back2TopReceiver();
    private NoteDetailRefreshReceiver mNoteDetailRefreshReceiver = new NoteDetailRefreshReceiver();
    private Profile profile;
    private PullToRefreshListView mLvTimeline;
    private View rootView;
    /**
     * Adapter position of the last item whose operate menu or comment editor was opened.
     * deleteItem removes exactly this position.
     */
    private int cilckPosition;
    private boolean fastPause = false;
    private ImageView mDetailLoading;
    /**
     * Gate that lets only one backward load run. refreshDown clears it, and it is restored when
     * the load ends, when a MORE or FRACTURE notification arrives, or when a global update blocks
     * refreshMore.
     */
    private Boolean canBackLoadFlag = true;
    /**
     * True from a forwardRefresh that starts a network refresh until refreshFinished runs.
     */
    private boolean refreshing = false;
    private String mSelectedClassId;
    /**
     * Removed from the list before each load-more and after each page from the store is appended.
     */
    private View footer;
    private static boolean fristFrom = true;

    @Override
    public void onAttach(Activity activity) {
        // Stored before super so that initNoteUpdaterReceivers in onCreate and
        // finalizeNoteUpdaterReceivers in onDestroy register and unregister on the same activity
        // object.
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profile = ProfileDao.getCurrent();

        if (profile != null) {
            // The push manager is given a user only when a current profile exists. With no profile
            // it keeps whatever it had.
            AbstractPushManager.setCurrentUser(profile.id);
        }

        // Receivers are registered once per fragment instance, not per view. They therefore stay
        // live across view recreation until onDestroy.
        initNoteUpdaterReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree, adapter and updater are built only the first time. Later calls reuse
        // rootView and keep the loaded list.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.content_fragment, container, false);

            mDetailLoading = (ImageView) rootView.findViewById(R.id.detail_loading);

            mLvTimeline = (PullToRefreshListView) rootView
                    .findViewById(R.id.timeline_list_view);

            mLvTimeline.setPullRefreshEnable(true);
            mLvTimeline.setPullLoadEnable(true);
            // Kept hidden until data arrives. A main load with items, or any handled updater
            // notification, makes it visible.
            mLvTimeline.setVisibility(View.INVISIBLE);

            mLvTimeline.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    forwardRefresh();
                }

                @Override
                public void onLoadMore() {
                    // The footer is taken off before paging back, and refreshDown then decides
                    // whether a backward load can start.
                    mLvTimeline.removeFooterView(footer);
                    refreshDown();
                }
            });

            // Default source: the class notes store, with an updater whose token is read right
            // after construction so later notifications can be matched to it.
            storeMgr = StoreMgr.openClassNotesStore();
            notesUpdater = new NotesUpdater(HztApp.context, "class", null, Note.NotesFromClass, 8);
            notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
            notesUpdaterOnIdle = true;
            newDraft = false;
            notificationList = new ArrayList<NotesUpdaterNotification>();

            // sendEmotion expects objects[0] to be the action tag, objects[1] the combin id and
            // objects[2] the emotion type. Any tag other than "emotion" or "delete" is ignored.
            mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity, R.layout.timeline_list_item, this, true, 0, -1) {
                @Override
                public void sendEmotion(int position, String combinId, Object[] objects) {
                    if (objects[0].equals("emotion")) {
                        addEmotion(position, (String) objects[1], (Integer) objects[2]);
                    } else if (objects[0].equals("delete")) {
                        removeEmotion(position, (String) objects[1], (Integer) objects[2]);
                    }
                }
            };

            // 添加footerView:
            footer = getActivity().getLayoutInflater().inflate(R.layout.normal_listview_footerview, null);

            //给默认列表设置adapter
            mLvTimeline.setAdapter(mAdapter);
            // Points the updater at the adapter's own list object. Every later edit of
            // listStoreItems repeats this assignment to keep the two pointing at the same list.
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems);
        }

        // A view can have only one parent. A reused rootView still attached to an earlier
        // container must be detached before it is returned, or adding it again fails.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("fragment", "ClassContentFragment onresume");
        TCAgent.onPageStart(getActivity(), "ClassContentFragment");
        MobclickAgent.onPageStart("ClassContentFragment");

        // Picks one startup action. If the adapter is empty but the store holds rows (say 0 and
        // 30), a page is loaded from the store, and that load later calls forwardRefresh.
        // Otherwise a pending draft is inserted. If both are empty, a network refresh starts. In
        // every other case only the profile is fetched.
        if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) {
            Log.e("Fragment Content", "ClassContent获取到的数据：" + storeMgr.getTotal());
            mainLoadNotes();
        } else if (newDraft) {
            insertDraftNote();
        } else if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) {
            forwardRefresh();
        } else {
            getProfile(false);
        }

        // Notifications queued while the fragment was paused are processed here if no chain is
        // running.
        startParseIfIdle();

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The same decision as onResume, made when the page becomes visible. mAdapter is null
        // until onCreateView has run, so hints that arrive before the view exists do nothing.
        if (isVisibleToUser) {
            if (mAdapter != null) {
                if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) {
                    Log.e("Fragment Content", "ClassContent获取到的数据：" + storeMgr.getTotal());
                    mainLoadNotes();
                } else if (newDraft) {
                    insertDraftNote();
                } else if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) {
                    forwardRefresh();
                } else {
                    getProfile(false);
                }

                startParseIfIdle();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }


    /**
     * Each receiver is registered on the host activity. getActivity() and mActivity refer to the
     * same object after onAttach, and finalizeNoteUpdaterReceivers unregisters all seven through
     * mActivity.
     */
    private void initNoteUpdaterReceivers() {
        IntentFilter draftFilter = new IntentFilter("com.torlaren.zella.draftadded");
        this.getActivity().registerReceiver(draftAddedReceiver, draftFilter);
        IntentFilter filter = new IntentFilter("com.torlaren.minhang.yuan.notesupdater");
        this.getActivity().registerReceiver(notesUpdaterReceiver, filter);

        IntentFilter commentRefreshfilter = new IntentFilter("com.torlaren.minhang.yuan.refreshtimeline");
        this.getActivity().registerReceiver(commentRefreshRefresh, commentRefreshfilter);
        IntentFilter leftRefreshFilter = new IntentFilter("com.torlaren.minhang.yuan.leftrefreshtimeline");
        mActivity.registerReceiver(mLeftMenuSwitchRefreshReceiver, leftRefreshFilter);
        IntentFilter titleRefreshFilter = new IntentFilter("com.torlaren.minhang.yuan.title_change_refresh");
        mActivity.registerReceiver(mTitleChangeRefreshReceiver, titleRefreshFilter);

        IntentFilter backTopFilter = new IntentFilter("com.torlaren.minhang.yuan.class");
        mActivity.registerReceiver(mbackTopreceiver, backTopFilter);

        IntentFilter mNoteFilter = new IntentFilter("com.torlaren.minhang.yuan.notedetail.class");
        mActivity.registerReceiver(mNoteDetailRefreshReceiver, mNoteFilter);
    }

    private void parseNotesUpdateNotification() {
        // The task sorts the head notification into the scratch lists. The completion applies that
        // result and continues the chain.
        ParseNotesUpdateNotificationTask task = new ParseNotesUpdateNotificationTask();
        TaskUtil.executeProtocol(task, new OnNotesUpdateParseDone());
    }

    /**
     * Starts the parse chain when notifications are queued and no chain is running.
     */
    private void startParseIfIdle() {
        if ((notificationList.size() > 0) && notesUpdaterOnIdle) {
            // The flag is flipped before the parse starts, so a second caller arriving meanwhile
            // sees the chain as busy and does not start another.
            notesUpdaterOnIdle = false;
            parseNotesUpdateNotification();
        }
    }

    private void handleNotesUpdateNotification() {
        if ((notificationList != null) && (notificationList.size() > 0)) {
            // The head is read but not removed. The parse task sorted this same head, and it is
            // dropped only at the end of this method.
            NotesUpdaterNotification notification = null;
            synchronized (mLockAdapter) {
                notification = notificationList.get(0);
            }

            // Only a successful notification edits the list. A failed one still reaches the
            // indicator handling below.
            if (notification.code == 0) {
                // A clear is honoured only for the current token. It empties the list before this
                // notification's own items are applied, so the result is the notification's items
                // alone.
                if ((notesUpdaterToken == notification.token)
                        && notification.clear) {
                    mAdapter.listStoreItems.clear();
                    notesUpdater.noteItems = (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems);
                    mAdapter.notifyDataSetChanged();
                }

                // A sleep notification is handled on its own. For that type the parse task leaves
                // the other four lists empty, so only the else branch applies added, updated,
                // deleted and replaced items, in that order. Copies are passed so the scratch
                // lists can be refilled by the next parse.
                if (sleepArray.size() > 0) {
                    noteUpdateSleep(new ArrayList<String>(sleepArray));
                } else {
                    if (addedArray.size() > 0) {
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
            // Any handled notification reveals the list, including an empty or failed one.
            mLvTimeline.setVisibility(View.VISIBLE);

            // Indicators are touched only for the current token. LATEST ends the pull refresh and
            // clears the refreshing flag. DELETED reports errors other than 0 and 404. MORE and
            // FRACTURE reopen the backward-load gate and stop load-more.
            if (notesUpdaterToken == notification.token) {
                if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_LATEST) {
                    mLvTimeline.stopRefresh();
                    refreshFinished();
                    getProfile(false);
                } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_DELETED) {
                    if (notification.code != 0 && 404 != notification.code) {
                        BaseActivity.mActivity.onException(notification.code, new HztException(notification.code), -1);
                    }
                } else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_MORE || notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_FRACTURE) {
                    canBackLoadFlag = true;
                    mLvTimeline.stopLoadMore();
                }
            }

            // The head is removed last, so the parse and apply steps always work on the same
            // notification.
            if (notificationList.size() > 0) {
                synchronized (mLockAdapter) {
                    notificationList.remove(0);
                }
            }
        }
    }

    /**
     * Drives the chain. While the queue is non-empty, each completion applies and removes the
     * head, then parses again. With two queued: parse N1, apply N1, parse N2, apply N2, then a
     * parse of the empty queue, whose completion finds size 0 and sets notesUpdaterOnIdle back to
     * true. The code and e arguments are not read.
     */
    private class OnNotesUpdateParseDone implements TaskUtil.ProtocolCompletion {
        @Override
        public void onComplete(int code, HztException e) {
            try {
                if (notificationList.size() != 0) {
                    handleNotesUpdateNotification();
                    parseNotesUpdateNotification();
                    return;
                }
            } catch (ArrayIndexOutOfBoundsException e1) {
                UmengAnalyticsUtil.errorReport(e1);
                notesUpdaterOnIdle = true;
                return;
            }
            notesUpdaterOnIdle = true;
        }
    }

    private class ParseNotesUpdateNotificationTask extends AbstractTask {
        @Override
        public void execute() throws Exception {
            if (notificationList.size() != 0) {
                // All five lists are cleared before sorting, so they only ever describe the head
                // notification being parsed now.
                sleepArray.clear();
                addedArray.clear();
                updatedArray.clear();
                deletedArray.clear();
                replacedArray.clear();

                NotesUpdaterNotification notification = null;
                synchronized (mLockAdapter) {
                    notification = notificationList.get(0);
                }

                // A failed notification, or one with null items, leaves every list empty, and
                // handleNotesUpdateNotification then only updates the indicators.
                if (notification.code == 0) {
                    List<NotesUpdaterNotificationItem> items = notification.items;
                    if (items != null) {
                        // For a sleep notification only the first item's combin id is kept, and
                        // the rest are ignored.
                        if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_SLEEP_NOTE_ADDED) {
                            if (items.size() > 0) {
                                NotesUpdaterNotificationItem item = (NotesUpdaterNotificationItem) items
                                        .get(0);
                                sleepArray.add(item.combinId);
                            }
                        } else {
                            for (NotesUpdaterNotificationItem item : items) {
                                if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED) {
                                    // Added ids are kept only for the current token. Updated,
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
        }
    }

    /**
     * Closes the activity's loading layer and releases the refreshing flag, so the next
     * forwardRefresh can start a network refresh.
     */
    private void refreshFinished() {
        BaseActivity.mActivity.closeLoadingLayer();
        synchronized (runnerLock) {
            if (refreshing) {
                refreshing = false;
            }
        }
    }

    public void refreshDown() {
        // With nothing loaded there is no last combin id to page back from, so the load-more
        // indicator just stops.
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
     * Switches to the notes store of one class, with an updater built with the class id. The token
     * is read after that updater is created and refreshed. The pending queue is dropped, and a
     * store page load starts at once.
     */
    public void refreshTimelineByClassId(String classId) {

        //先刷新班圈数据源
        storeMgr = StoreMgr.openUserNotesStore(classId);
        notesUpdater = new NotesUpdater(HztApp.context, "class", classId, Note.NotesFromUser, 8, 1);
        notesUpdater.refresh();
        notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
        notesUpdaterOnIdle = true;
        newDraft = false;
        notificationList = new ArrayList<NotesUpdaterNotification>();
        mainLoadNotes();
        // This repeats onResume's decision, with the first branch left empty because mainLoadNotes
        // was already called unconditionally above.
        if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) {
            // The store page is already being loaded by the call above.
        } else if (newDraft) {
            insertDraftNote();
        } else if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) {
            forwardRefresh();
        } else {
            getProfile(false);
        }

        // The queue was just replaced with an empty list, so this starts a parse only if a
        // broadcast queued something in between.
        if (notificationList.size() > 0) {
            parseNotesUpdateNotification();
        }

        //刷新数据
        notesUpdater.refresh();

        // A fresh adapter with an empty list replaces the old one. The updater is then pointed at
        // that new list, so items shown for the previous source are gone.
        mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity, R.layout.timeline_list_item, this, true, 0, -1) {
            @Override
            public void sendEmotion(int position, String combinId, Object[] objects) {
                if (objects[0].equals("emotion")) {
                    addEmotion(position, (String) objects[1], (Integer) objects[2]);
                } else if (objects[0].equals("delete")) {
                    removeEmotion(position, (String) objects[1], (Integer) objects[2]);
                }
            }
        };
        //给默认列表设置adapter
        mLvTimeline.setAdapter(mAdapter);
        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Like refreshTimelineByClassId, but it returns to the class notes store with the given sub
     * type. The sub type goes to both the updater and the adapter's last argument.
     * TitleChangeRefreshReceiver calls this with 8, the value used when the view is created.
     */
    public void refreshTimelineBySbuType(int selectedsbuType) {

        //先刷新班圈数据源
        storeMgr = StoreMgr.openClassNotesStore();
        notesUpdater = new NotesUpdater(HztApp.context, "class", null, Note.NotesFromClass, selectedsbuType);
        notesUpdater.refresh();
        notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
        notesUpdaterOnIdle = true;
        newDraft = false;
        notificationList = new ArrayList<NotesUpdaterNotification>();

        mainLoadNotes();

        if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) {
            // The store page is already being loaded by the call above.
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

        //刷新数据
        notesUpdater.refresh();

        mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity, R.layout.timeline_list_item, this, true, 0, selectedsbuType) {
            @Override
            public void sendEmotion(int position, String combinId, Object[] objects) {
                if (objects[0].equals("emotion")) {
                    addEmotion(position, (String) objects[1], (Integer) objects[2]);
                } else if (objects[0].equals("delete")) {
                    removeEmotion(position, (String) objects[1], (Integer) objects[2]);
                }
            }
        };
        //给默认列表设置adapter
        mLvTimeline.setAdapter(mAdapter);
        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems);
        mAdapter.notifyDataSetChanged();

    }

    // Escapes single quotes so a combin id can be placed inside a quoted SQL literal.
    private static String quoteSqlValue(String value) {
        // Doubling each quote keeps the value inside one SQL string literal: it's becomes it''s. A
        // null passes through and String.format then writes it as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads up to 25 notes from storeMgr. A forward load, or any load on an empty adapter, takes
     * the first 25 rows. A backward load takes rows whose combin_id is below the last loaded item.
     * Success appends the rows to the adapter and then hands off to a network refresh or a network
     * load-more.
     */
    private class LoadNotesTask extends AbstractTask {

        private static final int TYPE_MAIN_LOAD = 1;
        private static final int TYPE_BACKWARD_LOAD = 2;
        private static final int TYPE_FILL_FRACTURE = 3;

        public static final int DIRECTION_FORWARD = 1;
        public static final int DIRECTION_BACKWARD = 2;

        private final int direction;
        private List<? extends AbstractStoreItem> loadedItemList;
        private int loadType;
        private final int defaultLoadType;

        public LoadNotesTask(int direction) {
            this.direction = direction;
            // Forward loads are main loads and everything else is a backward load. execute assigns
            // this value to loadType in both of its branches.
            this.defaultLoadType = (this.direction == DIRECTION_FORWARD) ? TYPE_MAIN_LOAD : TYPE_BACKWARD_LOAD;
        }

        @Override
        public void execute() throws Exception {
            List<? extends AbstractStoreItem> storeItems = null;

            // An empty adapter falls back to the first page even for a backward load, because
            // there is no last item to page after.
            if ((this.direction == DIRECTION_FORWARD) || mAdapter.listStoreItems.size() == 0) {
                storeItems = storeMgr.listWithLimit(25);
            } else {
                String combinId = null;
                synchronized (mLockAdapter) {
                    // The last loaded item has the smallest combin id, since backward pages ask
                    // for ids below it. Its id bounds the next page, and the lock keeps that item
                    // steady while it is read.
                    combinId = mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1).combinId;
                }
                String whereClause = String.format("combin_id<'%s'", quoteSqlValue(combinId));
                storeItems = storeMgr.listWithWhereClause(whereClause, false, 25);
            }

            // An empty store result is stored as null, which onLoadFinished reads as "nothing more
            // locally".
            if (storeItems.size() == 0) {
                loadType = this.defaultLoadType;
                loadedItemList = null;
            } else {
                loadType = this.defaultLoadType;
                loadedItemList = storeItems;
            }
            BaseActivity.mActivity.showLoadingLayer();
        }

        public final TaskUtil.ProtocolCompletion onLoadFinished = new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int code, HztException e) {
                // The layer is shown and at once closed, so it ends up closed whatever state
                // execute left it in.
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
                        // Null rows are dropped before appending. The list, loading image and
                        // footer change only when the store returned something.
                        List<NoteStoreItem> tempList = new ArrayList<>();
                        if (loadedItemList != null) {
                            for (AbstractStoreItem item : loadedItemList) {
                                if (item != null) {
                                    tempList.add((NoteStoreItem) item);
                                }
                            }
                            synchronized (mLockAdapter) {
                                mAdapter.listStoreItems.addAll(tempList);
                                LogUtils.e("ClassContent数据的条数：" + mAdapter.listStoreItems.size());
                                mAdapter.notifyDataSetChanged();

                                mDetailLoading.setVisibility(View.GONE);
                            }
                            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems);
                            mLvTimeline.removeFooterView(footer);
                        }
                        // After a main load the list is shown only if rows came back. The gate
                        // reopens either way, and forwardRefresh then checks the network for newer
                        // notes.
                        if (loadType == TYPE_MAIN_LOAD) {
                            if (loadedItemList != null) {
                                mLvTimeline.setVisibility(View.VISIBLE);
                                mDetailLoading.setVisibility(View.GONE);
                            }
                            canBackLoadFlag = true;
                            forwardRefresh();
                        } else if (loadType == TYPE_BACKWARD_LOAD) {
                            // A backward load that found rows ends here and resets
                            // UpdateNotesHelper.refreshState to 0. With no local rows it asks the
                            // network for older notes, unless a global update is running, in which
                            // case the gate is simply reopened.
                            if (loadedItemList != null) {
                                canBackLoadFlag = true;
                                mLvTimeline.stopLoadMore();
                                UpdateNotesHelper.refreshState = 0;
                            } else {
                                if (!NotesUpdater.gUpdating)
                                    notesUpdater.refreshMore();
                                else
                                    canBackLoadFlag = true;
                            }
                        }
                    }
                } else {
                    // On failure the error goes to the activity. A backward load reopens its gate,
                    // and refreshFinished closes the layer and clears the refreshing flag.
                    BaseActivity.mActivity.onException(code, e, -1);
                    if (defaultLoadType == TYPE_BACKWARD_LOAD) {
                        canBackLoadFlag = true;
                    }
                    refreshFinished();
                }
            }
        };
    }

    private void backLoadNotes() {
        LoadNotesTask backLoadNotesTask = new LoadNotesTask(LoadNotesTask.DIRECTION_BACKWARD);
        // The thread is registered with the activity, the same as for main loads and emotion
        // tasks.
        TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(backLoadNotesTask, backLoadNotesTask.onLoadFinished);
        BaseActivity.mActivity.registerThread(taskThread);
    }

    private void mainLoadNotes() {
        // The loading layer is shown before the task starts. LoadNotesTask.execute shows it again
        // and onLoadFinished closes it.
        BaseActivity.mActivity.showLoadingLayer();
        LoadNotesTask mainLoadNotesTask = new LoadNotesTask(LoadNotesTask.DIRECTION_FORWARD);
        TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(mainLoadNotesTask, mainLoadNotesTask.onLoadFinished);
        BaseActivity.mActivity.registerThread(taskThread);
    }

    private void forwardRefresh() {

        // If the note being published is already in the store by its combin id, the pull indicator
        // just stops and no network refresh starts.
        if (PublishService.getPublishingNoteId() != null) {
            Note note = NoteDao.getNoteByID(PublishService.getPublishingNoteId());
            if (note != null) {
                String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                if (storeMgr.containsCombinId(combinId)) {
                    mLvTimeline.stopRefresh();
                    return;
                }
            }
        }

        // Only one caller at a time gets past this check. The flag stays set until refreshFinished
        // runs after a LATEST notification with the current token or after a failed main load.
        synchronized (runnerLock) {
            if (refreshing) {
                LogUtils.d("onTouchEvent", "refreshing");
                return;
            }
            refreshing = true;
        }

        // While any updater is already updating, the pull is abandoned and the flag cleared again
        // so a later pull can retry.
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
        // Receivers are unregistered here because onCreate, not onCreateView, registered them.
        finalizeNoteUpdaterReceivers();
        super.onDestroy();
    }

    private void finalizeNoteUpdaterReceivers() {
        // Exceptions from unregisterReceiver, such as one for a receiver that is not registered,
        // are swallowed so destruction goes on.
        try {
            if (notesUpdaterReceiver != null)
                mActivity.unregisterReceiver(notesUpdaterReceiver);
            if (draftAddedReceiver != null)
                mActivity.unregisterReceiver(draftAddedReceiver);
            if (commentRefreshRefresh != null)
                mActivity.unregisterReceiver(commentRefreshRefresh);
            if (mLeftMenuSwitchRefreshReceiver != null)
                mActivity.unregisterReceiver(mLeftMenuSwitchRefreshReceiver);
            if (mTitleChangeRefreshReceiver != null)
                mActivity.unregisterReceiver(mTitleChangeRefreshReceiver);
            if (mbackTopreceiver != null)
                mActivity.unregisterReceiver(mbackTopreceiver);
            if (mNoteDetailRefreshReceiver != null)
                mActivity.unregisterReceiver(mNoteDetailRefreshReceiver);
        } catch (Exception e) {
        }
    }

    private class DraftAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The draft's combin id and the flag are kept, so a draft that cannot be inserted now
            // is retried by onResume or setUserVisibleHint through the newDraft check.
            newDraft = true;
            draftCombinId = intent.getStringExtra("combinId");
            insertDraftNote();
        }
    }

    private class NotesUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Each notification is appended to the queue. A chain starts only when this is the
            // sole entry and the chain is idle. If one is already being parsed, the size becomes 2
            // and the running chain reaches the new entry on its next turn.
            NotesUpdaterNotification notification = intent.getParcelableExtra("notification");
            synchronized (mLockAdapter) {
                notificationList.add(notification);
            }
            if ((notificationList.size() == 1) && notesUpdaterOnIdle) {
                notesUpdaterOnIdle = false;
                parseNotesUpdateNotification();
            }
        }
    }

    private class CommentRefreseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String combinId = intent.getStringExtra("com.torlaren.minhang.yuan.notecomment");
            LogUtils.d("qxf", "combinId: " + combinId);
            if (combinId != null) {
                // Starts parsing queued notifications unless a parse is already running, then
                // refreshes from the network.
                NotesUpdater.notifyNoteUpdated(combinId, getActivity());
                startParseIfIdle();
                notesUpdater.refresh();
            }
        }
    }

    private class LeftMenuSwitchRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Both extras default to -1 when missing.
            int tabType = intent.getIntExtra("com.torlaren.minhang.yuan.selectedtabtype", -1);
            int leftSbuType = intent.getIntExtra("com.torlaren.minhang.yuan.leftsbutype", -1);

            // Only tab type 8 is handled. A sub type of -1 means switch by the class id from the
            // intent, and any other value switches the class store to that sub type.
            if (tabType == 8) {
                if (leftSbuType == -1) {
                    mSelectedClassId = intent.getStringExtra("com.torlaren.minhang.yuan.selectedclassid");
                    refreshTimelineByClassId(mSelectedClassId);
                } else {
                    refreshTimelineBySbuType(leftSbuType);
                }
            }
        }
    }

    private class TitleChangeRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            refreshTimelineBySbuType(8);
        }
    }

    private class Back2TopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            back2Top();
        }
    }

    private class NoteDetailRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String id = intent.getStringExtra("noteid");
            // The note id from the intent is passed straight to refreshFracture.
            notesUpdater.refreshFracture(id);
        }
    }

    @Override
    public void pickUpFullText(int position) {
        // Scrolls so the item at the given adapter position is at the top of the list.
        mLvTimeline.setSelection(position);
    }

    @Override
    public void showOperateDialog(int position, String combinId, String noteId) {
        // The position is kept for deleteItem. The host activity must be a MainBoardActivity,
        // since it is cast to one.
        cilckPosition = position;
        ((MainBoardActivity) getActivity()).showPopupMenu(combinId, noteId);
    }

    @Override
    public void showComentEdit(int position, String noteId) {
        cilckPosition = position;
        ((MainBoardActivity) getActivity()).showPopupComment(position, noteId);
    }

    public void deleteItem(String combinId) {
        // The item is found by cilckPosition, not by combinId, so the stored position must still
        // match the list. The local note row is deleted, the adapter entry removed and redrawn,
        // and only then is the network removal requested by combin id.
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

    private void insertDraftNote() {
        if (newDraft) {
            // The flag is consumed first, so a second call without a new draft does nothing.
            newDraft = false;
            int index = MiscUtils.binarySearchIndex(draftCombinId, true, (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems));
            // binarySearchIndex returns -1 when the id is not in the list, so a draft already
            // shown is never added twice.
            if (index == -1) {
                int insertIndex = 0;
                if (mAdapter.listStoreItems.size() == 0) {
                    insertIndex = 0;
                } else if (mAdapter.listStoreItems.size() > 0) {
                    // The list runs from larger to smaller combin ids. A draft at or below the
                    // last loaded id belongs to a page not loaded yet, so it is left for a later
                    // backward load.
                    if (draftCombinId.compareTo(mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1).combinId) > 0) {
                        insertIndex = MiscUtils.binaryInsertIndex(draftCombinId, true, (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems));
                    } else {
                        return;
                    }
                }
                if (insertIndex >= 0) {
                    String whereClause = String.format("combin_id='%s'", quoteSqlValue(draftCombinId));
                    // The row is read back from the store by its exact combin id, and nothing is
                    // inserted unless exactly one row comes back.
                    List<? extends AbstractStoreItem> items = storeMgr.listWithWhereClause(whereClause, false, 1);
                    if ((items != null) && (items.size() == 1)) {
                        final NoteStoreItem item = (NoteStoreItem) items.get(0);
                        if (item != null) {
                            final int finalIndex = insertIndex;
                            // The insert runs on the UI thread with the list locked. If the list
                            // is visible it then scrolls to the top, where the new note usually
                            // lands.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (mLockAdapter) {
                                        mAdapter.listStoreItems.add(finalIndex, item);
                                        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems);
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
    }

    private void noteUpdateSleep(List<String> array) {
        // Only the first id of a sleep notification is used. It is inserted only if it is not
        // shown yet, its note exists locally and the store has exactly one row for it.
        String combinId = (String) array.get(0);
        int index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems));
        if (index == -1) {
            String noteId = MiscUtils.idFromCombinId(combinId);
            Note note = NoteDao.getNoteByID(noteId);
            if (note != null) {
                int insertIndex = MiscUtils.binaryInsertIndex(combinId, true, (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems));
                String whereClause = String.format("combin_id='%s'", quoteSqlValue(combinId));
                List<? extends AbstractStoreItem> items = storeMgr
                        .listWithWhereClause(whereClause, false, 1);
                if ((items != null) && (items.size() == 1)) {
                    NoteStoreItem item = (NoteStoreItem) items.get(0);
                    if (item != null) {
                        synchronized (mLockAdapter) {
                            mAdapter.listStoreItems.add(insertIndex, item);
                        }
                        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each id not already shown is read from the store and inserted at its sorted position. The
     * insert index is found again per id, so earlier inserts in the same batch are accounted for,
     * and the adapter is redrawn once at the end.
     */
    private void noteUpdateAdded(List<String> array) {
        Boolean needReloadData = false;
        Iterator<String> i = array.iterator();
        while (i.hasNext()) {
            String combinId = i.next();
            int index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems));
            if (index == -1) {
                int insertIndex = MiscUtils.binaryInsertIndex(combinId, true, (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems));
                String whereClause = String.format("combin_id='%s'", quoteSqlValue(combinId));
                List<? extends AbstractStoreItem> items = storeMgr
                        .listWithWhereClause(whereClause, false, 1);
                if ((items != null) && (items.size() == 1)) {
                    NoteStoreItem item = (NoteStoreItem) items.get(0);
                    if (item != null) {
                        mAdapter.listStoreItems.add(insertIndex, item);
                        needReloadData = true;
                    }
                }
            }
        }
        LogUtils.e("noteUpdateAdded mAdapter.listStoreItems : " + mAdapter.listStoreItems.size());
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The list itself is not changed. If any updated id is currently shown, the adapter is redrawn
     * so the rows rebind to the current data.
     */
    private void noteUpdateUpdated(List<String> array) {
        Boolean needReloadData = false;
        Iterator<String> i = array.iterator();
        while (i.hasNext()) {
            String combinId = i.next();
            int index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems));
            if (index != -1) {
                needReloadData = true;
            }
        }
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each shown id is removed. Its index is searched again after earlier removals, so positions
     * never go stale within the batch.
     */
    private void noteUpdateDeleted(List<String> array) {
        Boolean needReloadData = false;
        Iterator<String> i = array.iterator();
        while (i.hasNext()) {
            String combinId = i.next();
            int index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems));
            if (index != -1) {
                synchronized (mLockAdapter) {
                    mAdapter.listStoreItems.remove(index);
                }
                needReloadData = true;
            }
        }
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Swaps a note's old combin id for its new one. Nothing happens on an empty list. The old
     * entry is removed if shown. The new one is inserted only if it does not sort below the last
     * loaded item: with last id L and new id below L, it is skipped because that page is not
     * loaded.
     */
    private void noteUpdateReplaced(List<NotesUpdaterNotificationItem> array) {
        Boolean needReloadData = false;
        if (mAdapter.listStoreItems.size() != 0) {
            Iterator<NotesUpdaterNotificationItem> i = array.iterator();
            while (i.hasNext()) {
                NotesUpdaterNotificationItem item = i.next();
                if (item != null) {
                    String newCombinId = item.combinId;
                    String oldCombinId = item.oldCombinId;
                    int index = MiscUtils.binarySearchIndex(oldCombinId, true, (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems));
                    if (index != -1) {
                        mAdapter.listStoreItems.remove(index);
                        needReloadData = true;
                    }
                    if (mAdapter.listStoreItems.size() > 0) {
                        NoteStoreItem lastItem = mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1);
                        if (newCombinId.compareTo(lastItem.combinId) < 0) {
                            continue;
                        }
                    }
                    index = MiscUtils.binarySearchIndex(newCombinId, true, (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems));
                    if (index == -1) {
                        // The replacement row must come from the store as exactly one row before
                        // it is inserted at its sorted position.
                        String whereClause = String.format("combin_id='%s'", quoteSqlValue(newCombinId));
                        List<? extends AbstractStoreItem> items = storeMgr
                                .listWithWhereClause(whereClause, false, 1);
                        if ((items != null) && (items.size() == 1)) {
                            NoteStoreItem storeItem = (NoteStoreItem) items.get(0);
                            int insertIndex = MiscUtils.binaryInsertIndex(newCombinId, true, (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems));
                            if (storeItem != null) {
                                mAdapter.listStoreItems.add(insertIndex, storeItem);
                                needReloadData = true;
                            }
                        }
                    }
                }
            }
            if (needReloadData) {
                notesUpdater.noteItems = (ArrayList<NoteStoreItem>) (mAdapter.listStoreItems);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void getProfile(final boolean fetchProfileOnly) {
        // Runs the profile fetch protocol. The completion takes no action in either outcome, so
        // only what the protocol itself does matters.
        ProfileProtocol protocol = ProfileProtocol.getFetchProtocol();
        TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException e) {
                if ((code == 0) && !fetchProfileOnly) {

                }
            }
        });
    }

    private void addEmotion(int position, String combinId, int emotionType) {
        String noteId = MiscUtils.idFromCombinId(combinId);
        // A null or empty note id does nothing. A missing or draft note gets a toast instead of a
        // request.
        if ((noteId != null) && (noteId.length() != 0)) {
            Note note = NoteDao.getNoteByID(noteId);
            if ((note == null) || note.isDraft()) {
                Toast.makeText(getActivity(), getString(R.string.note_detail_cannot_comment_draft), Toast.LENGTH_SHORT).show();
            } else {
                AddEmotionTask addEmotionTask = new AddEmotionTask(combinId, emotionType, position);
                TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(addEmotionTask, addEmotionTask.onEmotionAdded);
                BaseActivity.mActivity.registerThread(taskThread);
            }
        }
    }

    private void removeEmotion(int position, String combinId, int emotionType) {
        String noteId = MiscUtils.idFromCombinId(combinId);
        // Unlike addEmotion, a missing or draft note is skipped without any message.
        if (noteId != null && noteId.length() != 0) {
            Note note = NoteDao.getNoteByID(noteId);
            if (note != null && !note.isDraft()) {
                RemoveEmotionTask task = new RemoveEmotionTask(combinId, emotionType, position);
                TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task, task.onREEmotionAdded);
                BaseActivity.mActivity.registerThread(thread);
            }
        }
    }

    public void back2Top() {
        mLvTimeline.setSelection(0);
    }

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
            // The request is sent first, and the emotion is added to the local note only after it
            // returns. If execute throws, the local copy is left unchanged.
            CommentsProtocol protocol = new CommentsProtocol(this.noteId,
                    this.emotionType);
            protocol.execute();
            Note.addEmotionToNote(this.noteId, this.emotionType);
        }

        public final TaskUtil.ProtocolCompletion onEmotionAdded = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException e) {
                // On success, the change is broadcast, parsing of queued notifications starts
                // unless already running, and the timeline refreshes.
                if (code == 0) {
                    if (combinId != null) {
                        List<String> array = new ArrayList<String>();
                        array.add(combinId);
                        NotesUpdater.notifyNotesUpdated(array, HztApp.context);
                        if (combinId != null) {
                            NotesUpdater.notifyNoteUpdated(combinId, getActivity());
                            startParseIfIdle();
                            notesUpdater.refresh();
                        }
                    }
                    Toast.makeText(getActivity(), getString(R.string.emotion_success), Toast.LENGTH_SHORT).show();
                } else if (code == 404) {
                    refreshFinished();
                    Toast.makeText(getActivity(), getString(R.string.emotion_failure), Toast.LENGTH_SHORT).show();
                } else {
                    BaseActivity.mActivity.onException(code, e, -1);
                    Toast.makeText(getActivity(), getString(R.string.emotion_failure), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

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
            // Only the delete request is sent. No local note change is made here, unlike
            // AddEmotionTask.
            CommentsProtocol protocol = new CommentsProtocol(noteIdRemove, emotionTypeRemove, "delete");
            protocol.execute();
        }

        public final TaskUtil.ProtocolCompletion onREEmotionAdded = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException e) {

                // Mirrors onEmotionAdded. On success the id is broadcast, queued notifications are
                // parsed if idle, and the timeline refreshes. Failures are handled as there, with
                // the remove messages.
                if (code == 0) {
                    if (combinIdRemove != null) {
                        List<String> array = new ArrayList<String>();
                        array.add(combinIdRemove);
                        NotesUpdater.notifyNotesUpdated(array, HztApp.context);
                        if (combinIdRemove != null) {
                            NotesUpdater.notifyNoteUpdated(combinIdRemove, getActivity());
                            startParseIfIdle();
                            notesUpdater.refresh();
                        }
                    }
                    Toast.makeText(getActivity(), getString(R.string.reemotion_success), Toast.LENGTH_SHORT).show();
                } else if (code == 404) {
                    refreshFinished();
                    Toast.makeText(getActivity(), getString(R.string.reemotion_failure), Toast.LENGTH_SHORT).show();
                } else {
                    BaseActivity.mActivity.onException(code, e, -1);
                    Toast.makeText(getActivity(), getString(R.string.reemotion_failure), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
}
