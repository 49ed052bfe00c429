/*
 * Shows the parent notes timeline in a pull-to-refresh list, backed by a local note store and a
 * NotesUpdater that fetches from the network. When the fragment resumes or becomes visible, it
 * either pages from the store, inserts a pending draft, or starts a network refresh. Updater
 * results arrive as broadcasts and are queued in notificationList. A background parse task sorts
 * the head notification's items into scratch arrays, and the completion handler then applies them
 * to the adapter list, drops the head and repeats until the queue is empty. The adapter's list is
 * the same object as notesUpdater.noteItems and is reassigned there after changes.
 */
package com.torlaren.minhang.yuan.ui.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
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
 * Also acts as the adapter's item-operation callback, so position-based actions such as the popup
 * menu, comment editing and scrolling come back here.
 */
public class ParentContentFragment extends Fragment implements TimelineFragmentAdapter.IItemOperateInterface{
	private View rootView;
	private PullToRefreshListView mLvTimeline;/*首页时间流listview*/
	private TextView mEmptyView;
	private View mFooterView;/*脚布局*/
	
	/*亲友数据模块*/	
	public NotesUpdater notesUpdater;
	/**
	 * True while no parse-and-apply chain is running. Every path that starts
	 * parseNotesUpdateNotification sets it to false first, and OnNotesUpdateParseDone sets it back
	 * to true once the queue is empty, so only one chain drains the queue at a time.
	 */
	private Boolean notesUpdaterOnIdle;	
	/**
	 * Holds the value of NotesUpdater.notesUpdaterTokenSequence read right after this fragment
	 * built its updater. Notifications with a different token still apply updates, deletes and
	 * replacements, but they add no items and do not stop the refresh or load-more indicators.
	 */
	private int notesUpdaterToken;
    /**
     * Set by DraftAddedReceiver and consumed (reset) by insertDraftNote, so a draft that arrives
     * while the fragment is not showing is inserted on the next resume or visibility change.
     */
    private Boolean newDraft;
    /**
     * FIFO queue of updater notifications: receivers append to the end, and only the head (index
     * 0) is parsed and applied, then removed.
     */
    private List<NotesUpdaterNotification> notificationList; 
    public static final int SET_NEWSLIST = 0;
	private final Object runnerLock = new Object();
    /**
     * Scratch buffers written by ParseNotesUpdateNotificationTask for the head notification and
     * read by handleNotesUpdateNotification right after. Each parse clears all five before filling
     * them.
     */
    private final List<String> sleepArray = new ArrayList<String>();
    private final List<String> addedArray = new ArrayList<String>();
    private final List<String> updatedArray = new ArrayList<String>();
    private final List<String> deletedArray = new ArrayList<String>();
    /**
     * Guards notificationList and many mutations of the adapter list, because the parse and load
     * tasks read them outside the UI callbacks.
     */
    private final Object mLockAdapter = new Object();
    private final List<NotesUpdaterNotificationItem> replacedArray = new  ArrayList<NotesUpdaterNotificationItem>();		
	private StoreMgr storeMgr;
	/**
	 * Position of the item whose menu or comment box was opened last; deleteItem removes the list
	 * entry at this index.
	 */
	private int cilckPosition;
	private TimelineFragmentAdapter mAdapter;
	private Profile profile;
	/**
	 * combinId delivered with the last draft-added broadcast, used by insertDraftNote to look up
	 * and place the draft.
	 */
	private String draftCombinId;
	private Activity mActivity;
	
	
	/*广播接收模块*/
	private DraftAddedReceiver draftAddedReceiver = new DraftAddedReceiver();
	private NotesUpdaterReceiver notesUpdaterReceiver = new NotesUpdaterReceiver();	
	private CommentRefreseReceiver commentRefreshRefresh = new CommentRefreseReceiver();
	private TitleChangeRefreshReceiver mTitleChangeRefreshReceiver = new TitleChangeRefreshReceiver();
	private Back2TopReceiver mbackTopreceiver = new Back2TopReceiver();
	private NoteDetailRefreshReceiver mNoteDetailRefreshReceiver = new NoteDetailRefreshReceiver();
	private static boolean fristFrom = true;
	
	/*其他模块*/
    private ImageView mDetailLoading;
    private boolean fastPause = false;
    /**
     * Allows only one backward (load-more) page load at a time. refreshDown clears it before
     * loading, and it is set again when the load ends, fails, or a MORE/FRACTURE notification for
     * this token is handled.
     */
    private Boolean canBackLoadFlag = true;
	
	// 由于刷新标识量得更改存在有效区间，所以要加锁。
	private boolean refreshing = false;
	@Override
	public void onAttach(Activity activity) {
		// Kept so the receivers can be registered and later unregistered on the same activity in
		// finalizeNoteUpdaterReceivers.
		mActivity = activity;
		super.onAttach(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When a current profile exists, its id is handed to the push manager as the active user
		// before any timeline work starts.
		profile = ProfileDao.getCurrent();
		if (profile != null) {
			AbstractPushManager.setCurrentUser(profile.id);
		}
		// Receivers are registered in onCreate, before any view exists, so broadcasts can arrive
		// before mAdapter and notificationList are created in onCreateView.
		getFileServer();
        this.initNoteUpdaterReceivers();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflated view and everything built inside this block are created once and reused
		// when the fragment's view is recreated, so adapter contents and updater state survive.
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.content_fragment, container, false);
			mDetailLoading = (ImageView) rootView.findViewById(R.id.detail_loading);
			mLvTimeline = (PullToRefreshListView) rootView.findViewById(R.id.timeline_list_view);
			mLvTimeline.setPullRefreshEnable(true);
			mLvTimeline.setPullLoadEnable(true);
			// The list stays invisible until a store load returns items or a notification has been
			// applied, which then makes it visible.
			mLvTimeline.setVisibility(View.INVISIBLE);
			mLvTimeline.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

				@Override
				public void onRefresh() {					
					// Any load-more in progress is stopped before a top refresh starts, so the two
					// indicators never run together.
					mLvTimeline.stopLoadMore();
					forwardRefresh();
				}

				@Override
				public void onLoadMore() {					
					// The footer is removed before paging; refreshDown then loads older notes only
					// if the list is non-empty and no backward load is running.
					mLvTimeline.removeFooterView(mFooterView);
					refreshDown();
				}

			});
			
            // 初始化NotesUpdater
            storeMgr = StoreMgr.openParentNotesStore();
            // The store is opened before the updater is built; onResume and the loaders read
            // storeMgr, so both must exist before the fragment resumes.
            notesUpdater = new NotesUpdater(HztApp.context, "parent", null, Note.NotesFromParent, 7);
            // Read immediately after construction so it can be compared with each incoming
            // notification's token in handleNotesUpdateNotification.
            notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
            notesUpdaterOnIdle = true;
            newDraft = false;
            notificationList = new ArrayList<NotesUpdaterNotification>();            
            
			// Emotion taps arrive as an array: element 0 is "emotion" or "delete", element 1 is
			// the combinId and element 2 the emotion type as Integer. Any other first element is
			// ignored.
			mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity, R.layout.timeline_list_item, this, true, 0, -1){		
				@Override
				public void sendEmotion(int noteClickPotion,String combinId,Object[] emotionConent) {
					if (emotionConent[0].equals("emotion")) {
						addEmotion(noteClickPotion, (String) emotionConent[1],(Integer)emotionConent[2]);
					}else if (emotionConent[0].equals("delete")) {
						removeEmotion(noteClickPotion, (String) emotionConent[1],(Integer)emotionConent[2]);
					}
				}
				
			};//首页adapter
			mFooterView = getActivity().getLayoutInflater().inflate(
					R.layout.normal_listview_footerview, null);
			mLvTimeline.setAdapter(mAdapter);
            // The updater and the adapter share one list object. Each method that changes the list
            // assigns it here again so the updater sees the current list.
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
			mEmptyView = (TextView) rootView.findViewById(R.id.item_textview);
			mEmptyView.setVisibility(View.GONE);
		}
		
		// Because rootView is cached, it may still be attached to the container of a previous view
		// creation. A view that already has a parent cannot be added again, so it is detached
		// first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	public void onResume() {
		super.onResume();
		Log.e("fragment", "ParentContentFragment onresume");
		TCAgent.onPageStart(this.getActivity(), "DailySchoolContentFragment");
		MobclickAgent.onPageStart("DailySchoolContentFragment");
		// Picks one action: if the list is empty but the store has rows, load from the store; else
		// insert a pending draft; else if both are empty, go to the network; otherwise only fetch
		// the profile.
		if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) { // 请求DB 避免黑屏
			Log.e("Fragment Content", "ParentContent获取到的数据：" + storeMgr.getTotal());
			mainLoadNotes();
		} else if (newDraft) { // 新草稿
			insertDraftNote();
		} else if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) { // 第一次进来没数据强制刷新去网络请求数据
			forwardRefresh();
		} else {
			getProfile(false);
		}
		//网络数据
		if (notesUpdaterOnIdle && notificationList.size() > 0) {
			notesUpdaterOnIdle = false;
			parseNotesUpdateNotification();
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Runs the same decision as onResume when the fragment becomes visible in a pager. The
		// mAdapter check covers calls made before onCreateView has built the adapter.
		if (isVisibleToUser && mAdapter != null) {
			if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) { // 请求DB 避免黑屏
				Log.e("Fragment Content", "ClassContent获取到的数据：" + storeMgr.getTotal());
				mainLoadNotes();
			} else if (newDraft) { // 新草稿
				insertDraftNote();
			} else if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) { // 第一次进来没数据强制刷新去网络请求数据
				forwardRefresh();
			} else {
				getProfile(false);
			}
			//网络数据
			if (notesUpdaterOnIdle && notificationList.size() > 0) {
				notesUpdaterOnIdle = false;
				parseNotesUpdateNotification();
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * Registers six receivers: draft added, updater notifications, comment refresh, title change,
	 * back-to-top and note detail. finalizeNoteUpdaterReceivers unregisters the same six in
	 * onDestroy.
	 */
	private void initNoteUpdaterReceivers() {
		IntentFilter filter = new IntentFilter("com.torlaren.zella.draftadded");
		getActivity().registerReceiver(draftAddedReceiver, filter);
        filter = new IntentFilter("com.torlaren.minhang.yuan.notesupdater");
        getActivity().registerReceiver(notesUpdaterReceiver, filter);
        filter = new IntentFilter("com.torlaren.minhang.yuan.refreshtimeline");
        getActivity().registerReceiver(commentRefreshRefresh, filter);
        filter = new IntentFilter("com.torlaren.minhang.yuan.title_change_refresh");
        mActivity.registerReceiver(mTitleChangeRefreshReceiver,filter);
        filter = new IntentFilter("com.torlaren.minhang.yuan.parent");
        mActivity.registerReceiver(mbackTopreceiver,filter);
        filter = new IntentFilter("com.torlaren.minhang.yuan.notedetail.class");
        mActivity.registerReceiver(mNoteDetailRefreshReceiver,filter);
	}
	private void initData() {
	}
	/**
	 * 标题切换刷新
	 * */
    public void refreshTimeline() {
        // Rebuilds the store handle, updater and token, and resets the queue, flags and adapter.
        // Notifications still queued for the old token are discarded with the old list.
        storeMgr = StoreMgr.openParentNotesStore();
        notesUpdater = new NotesUpdater(HztApp.context, "parent", null, Note.NotesFromParent, 7);
        notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;
        notesUpdaterOnIdle = true;
        newDraft = false;
        notificationList = new ArrayList<NotesUpdaterNotification>();
        // Starts a store load with the current adapter. The load's completion appends to whatever
        // mAdapter refers to when it finishes, which by then is the new adapter created below.
        mainLoadNotes();
		if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() != 0) { // 请求DB 避免黑屏
			// The database load was already started above.
		} else if (newDraft) { // 新草稿
			insertDraftNote();
		} else if (mAdapter.listStoreItems.size() == 0 && storeMgr.getTotal() == 0) { // 第一次进来没数据强制刷新去网络请求数据
			forwardRefresh();
		} else {
			getProfile(false);
		}
		//网络数据
		if (notificationList.size() > 0) {
			parseNotesUpdateNotification();
		}
        // Asks the new updater for the latest notes; its result comes back later as a notification
        // through NotesUpdaterReceiver.
        notesUpdater.refresh();
        // The replacement adapter starts with its own empty list, so the list view is rebound and
        // noteItems repointed to keep the updater and the view on the same list.
        mAdapter = new TimelineFragmentAdapter(BaseActivity.mActivity, R.layout.timeline_list_item, this, true, 0, -1){		
            @Override
            public void sendEmotion(int noteClickPotion,String combinId,Object[] emotionConent) {
                if (emotionConent[0].equals("emotion")) {
                    addEmotion(noteClickPotion, (String) emotionConent[1],(Integer)emotionConent[2]);
                }else if (emotionConent[0].equals("delete")) {
                    removeEmotion(noteClickPotion, (String) emotionConent[1],(Integer)emotionConent[2]);
                }
            }
            
        };//首页adapter
        mLvTimeline.setAdapter(mAdapter);;
        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Classifies the items of the head notification into the scratch arrays. It returns early,
     * leaving the arrays empty, when the queue is empty, the code is non-zero or there are no
     * items.
     */
    private class ParseNotesUpdateNotificationTask extends AbstractTask {
        @Override
        public void execute() throws Exception {
            if (notificationList.size() == 0) {
                return;
            }
            // All buffers are cleared first so results from the previous notification never leak
            // into this one.
            sleepArray.clear();
            addedArray.clear();
            updatedArray.clear();
            deletedArray.clear();
            replacedArray.clear();
            NotesUpdaterNotification notification = null;
            // Only peeks at the head; handleNotesUpdateNotification removes it after applying it.
            synchronized (mLockAdapter) {
                notification = notificationList.get(0);
            }
            if (notification.code != 0) {
                return;
            }
            List<NotesUpdaterNotificationItem> noteItems = notification.items;
            if (noteItems == null) {
                return;
            }
            
            // A sleep-type notification contributes just its first item's combinId, and the other
            // arrays stay empty.
            if(notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_SLEEP_NOTE_ADDED) {
                if (noteItems.size() > 0) {
                    NotesUpdaterNotificationItem noteItem = noteItems.get(0);
                    sleepArray.add(noteItem.combinId);                    
                }
            } else {
                for (NotesUpdaterNotificationItem noteItem : noteItems) {        
                    if (noteItem.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED) {
                        // Additions are accepted only from notifications carrying this fragment's
                        // token. Updated, deleted and replaced items are taken whatever the token.
                        if (notesUpdaterToken == notification.token) {
                            addedArray.add(noteItem.combinId);    
                        }
                    } else if (noteItem.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED) {
                        updatedArray.add(noteItem.combinId);    
                    } else if (noteItem.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_DELETED) {
                        deletedArray.add(noteItem.combinId);
                    } else if (noteItem.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_REPLACED) {
                        replacedArray.add(noteItem);    
                    }
                }
            }
        }
    }     
    
    /**
     * Runs after each parse. It applies the parsed head, then parses the next head or marks the
     * chain idle, so the queue is processed one notification at a time.
     */
    private class OnNotesUpdateParseDone implements TaskUtil.ProtocolCompletion {
        @Override
        public void onComplete(int code, HztException exception) {
            try {
                if (notificationList.size() != 0) {
                    handleNotesUpdateNotification();
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                UmengAnalyticsUtil.errorReport(e);
                synchronized (mLockAdapter) {
                    if (notificationList.size() > 0) {
                        notificationList.remove(0);
                    }
                }
            }
            // Continues with the next queued notification. notesUpdaterOnIdle stays false until
            // the queue is fully drained.
            if (notificationList.size() != 0) {
                parseNotesUpdateNotification();
                return;
            }
            notesUpdaterOnIdle = true;
        }
    }
	/**
	 * Runs the parse task, with OnNotesUpdateParseDone as its completion. Callers must set
	 * notesUpdaterOnIdle to false before calling.
	 */
	private void parseNotesUpdateNotification() {
        TaskUtil.executeProtocol(new ParseNotesUpdateNotificationTask(), new OnNotesUpdateParseDone());
	}
    /**
     * Applies what the parse task collected to the adapter list, ends the indicator matching the
     * notification type, then removes the head. The scratch arrays are copied before use so the
     * helper methods work on their own lists.
     */
    private void handleNotesUpdateNotification() {
        if (notificationList != null && notificationList.size() > 0) {   
            NotesUpdaterNotification notification = null;
            synchronized (mLockAdapter) {
                notification = notificationList.get(0);
            }
            if (notification.code == 0) {
                // A clearing notification from this fragment's updater empties the list before the
                // new items are merged in.
                if (notesUpdaterToken == notification.token && notification.clear) {
                    mAdapter.listStoreItems.clear();
                    notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
                    mAdapter.notifyDataSetChanged();                    
                }
                // Sleep results take priority. Because the parse fills only sleepArray for a sleep
                // notification, the other branch would have nothing to apply anyway.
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
            
            // Reached for every head notification, including failed ones, so the list becomes
            // visible once the first notification is handled.
            mLvTimeline.setVisibility(View.VISIBLE);
            
            // For this token, LATEST ends a pull refresh and releases the refreshing flag; MORE or
            // FRACTURE re-enables load-more; DELETED reports any failure except code 0 and 404.
            if (notesUpdaterToken == notification.token) {
                if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_LATEST) {
                    mLvTimeline.stopRefresh();
                    refreshFinished();
                    getProfile(false);
                }else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_DELETED) {
                    if(notification.code != 0 && 404 != notification.code) {                        
                        BaseActivity.mActivity.onException(notification.code, new HztException(notification.code), -1);
                    }                
                }else if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_MORE
                        || notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_FRACTURE) {
                	canBackLoadFlag = true;
                	mLvTimeline.stopLoadMore();
                }
            }
            
            // The head is removed only after it has been fully applied, so the receiver's
            // size-equals-one check sees the list as busy during processing.
            if (notificationList.size() > 0) {
                synchronized (mLockAdapter) {
                    notificationList.remove(0);    
                }                
            }
        }
    } 
    
    /**
     * Closes the loading layer and releases the refreshing flag taken in forwardRefresh.
     */
    private void refreshFinished() {
    	BaseActivity.mActivity.closeLoadingLayer();
    	synchronized (runnerLock) {
    		if(refreshing) {
    			refreshing = false;
    		}
		}    	
    }    

    /**
     * With an empty list there is nothing to page from, so the load-more indicator is just
     * stopped. Otherwise one backward load runs at a time.
     */
    public void refreshDown() {
    	if (mAdapter.listStoreItems.size() == 0) {
    		mLvTimeline.stopLoadMore();
    	} else if(canBackLoadFlag){
    		canBackLoadFlag = false;
        	backLoadNotes();
    	}
    }	
    /**
     * Pages older notes from the store below the last shown item. If the store has none, the
     * completion falls back to notesUpdater.refreshMore.
     */
    private void backLoadNotes(){
    	LoadNotesTask getCacheTask = new LoadNotesTask(LoadNotesTask.DIRECTION_BACKWARD);
    	TaskUtil.TaskThread thread = TaskUtil.executeProtocol(getCacheTask, getCacheTask.onLoadFinished);
        BaseActivity.mActivity.registerThread(thread);	
    }
    /**
     * Loads up to 25 store rows in the background and merges them in onLoadFinished. The direction
     * fixes the default load type: forward means a main load, backward means load-more.
     */
    private class LoadNotesTask extends AbstractTask {
        public static final int DIRECTION_FORWARD = 1;
        public static final int DIRECTION_BACKWARD = 2;
        
        private static final int TYPE_MAIN_LOAD = 1;
        private static final int TYPE_BACKWARD_LOAD = 2;
        private static final int TYPE_FILL_FRACTURE = 3;
        private final int direction;
        private List<? extends AbstractStoreItem> loadedItemList;
        private final int defaultLoadType;
        private int loadType;        
        
        public LoadNotesTask(int direction) {
            this.direction = direction;
            this.defaultLoadType = (direction == DIRECTION_FORWARD) ? TYPE_MAIN_LOAD : TYPE_BACKWARD_LOAD;
        }
        
        @Override
        public void execute() throws Exception {            
            int limit = 25;
            List<? extends AbstractStoreItem> storeList;

            // Forward loads, and backward loads on an empty list, read the first 25 rows.
            // Otherwise rows are read starting after the last shown item.
            if (direction == DIRECTION_FORWARD || mAdapter.listStoreItems.size() == 0) {
                storeList = storeMgr.listWithLimit(limit);
            } else {                	
                String combinId;
                synchronized (mLockAdapter) {
                    combinId = mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1).combinId;                	
				}
                // The list runs from largest combinId down, so older rows are those below the last
                // one. For a last combinId of abc the clause is combin_id<'abc', because
                // sqlEscapeString adds the quotes and escapes any inner quote.
                String whereClause = String.format("combin_id<%s", DatabaseUtils.sqlEscapeString(combinId));
                storeList = storeMgr.listWithWhereClause(whereClause, false, limit);                
            }                         
            
            // Both branches use the default type. An empty result is stored as null, which the
            // completion reads as "the store has no more rows".
            if (storeList.size() == 0) {
                loadType = defaultLoadType;                
                loadedItemList = null;
            } else {
                loadType = defaultLoadType;
                loadedItemList = storeList;
            }
            BaseActivity.mActivity.showLoadingLayer();
        }
         
        public final TaskUtil.ProtocolCompletion onLoadFinished = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
				// The layer shown at the end of execute is closed here in every outcome.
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
						// Non-null rows are appended under mLockAdapter and noteItems is
						// reassigned. Nothing is deduplicated, so the rows are expected to follow
						// the current last item.
						if (loadedItemList != null) {
							List<NoteStoreItem> tempList = new ArrayList<NoteStoreItem>();
							for (AbstractStoreItem abstractStoreItem : loadedItemList) {
								if (abstractStoreItem != null) {
									tempList.add((NoteStoreItem) abstractStoreItem);
								}
							}
							synchronized (mLockAdapter) {
								mAdapter.listStoreItems.addAll(tempList);
								LogUtils.e("Parents数据的条数："+ mAdapter.listStoreItems.size());
								mAdapter.notifyDataSetChanged();
							}
							notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
							mLvTimeline.removeFooterView(mFooterView);
						}
                        // After a main load from the store, a network refresh always follows,
                        // whether or not the store returned rows.
                        if (loadType == TYPE_MAIN_LOAD) {
                            if (loadedItemList != null) {
                                mLvTimeline.setVisibility(View.VISIBLE);
                            }
                            canBackLoadFlag = true;
                            forwardRefresh();
                        } else if (loadType == TYPE_BACKWARD_LOAD) {
                            if (loadedItemList != null) {
                            	canBackLoadFlag = true;
                            	mLvTimeline.stopLoadMore();
                                UpdateNotesHelper.refreshState=0;
                            } else if (!NotesUpdater.gUpdating) {
                                notesUpdater.refreshMore();
                            } else {
                              canBackLoadFlag = true;
                            }
                        }
                    }
                } else {
                    BaseActivity.mActivity.onException(code, exception, -1);
                    if (defaultLoadType == TYPE_BACKWARD_LOAD) {
                    	canBackLoadFlag = true;
                    }
                    refreshFinished();
                }
            }
        };            
    }    
    
    /**
     * Shows the loading layer first; execute shows it again and the completion closes it.
     */
    private void mainLoadNotes(){
    	BaseActivity.mActivity.showLoadingLayer();
        LoadNotesTask getCacheTask = new LoadNotesTask(LoadNotesTask.DIRECTION_FORWARD);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(getCacheTask, getCacheTask.onLoadFinished);
        BaseActivity.mActivity.registerThread(thread);
	}
	/**
	 * Starts a network refresh for the newest notes. It is skipped when the note being published
	 * is already in the store, and it is guarded so only one refresh is in flight.
	 */
	private void forwardRefresh(){
        // If a note is being published and its combinId, built from the creation time in
        // milliseconds and the id, is already stored, the pull ends without a network call.
        if (PublishService.getPublishingNoteId() != null) {
            Note note = NoteDao.getNoteByID(PublishService.getPublishingNoteId());
            if (note != null){
                String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
                if (storeMgr.containsCombinId(combinId)) {
                    mLvTimeline.stopRefresh();
                    return ;
                }
            }
        }
        
    	// 用户主动触发刷新时，不断加入runner队列，必须等待前一个runner完成，所以用lock。
		synchronized (runnerLock) {
			if (refreshing) {
				LogUtils.d("onTouchEvent", "refreshing");
				return;
			}else {
				refreshing = true;				
			}			
		}
            // While a global update runs, this refresh is abandoned and the flag released at once.
            // Otherwise the flag stays set until a LATEST notification or a failed load calls
            // refreshFinished.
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
    /**
     * Unregisters through mActivity, the same activity the receivers were registered on. Any
     * exception, such as the IllegalArgumentException unregisterReceiver throws for a receiver
     * that is not registered, is swallowed.
     */
    private void finalizeNoteUpdaterReceivers() {
        try{
	        if (notesUpdaterReceiver != null) {
		        mActivity.unregisterReceiver(notesUpdaterReceiver);
	        }
	        if (draftAddedReceiver != null) {
		        mActivity.unregisterReceiver(draftAddedReceiver);
	        }
            if (commentRefreshRefresh!=null){
            	mActivity.unregisterReceiver(commentRefreshRefresh);
            }
            if (mTitleChangeRefreshReceiver!=null){
                mActivity.unregisterReceiver(mTitleChangeRefreshReceiver);
            }
            if (mbackTopreceiver!=null){
                mActivity.unregisterReceiver(mbackTopreceiver);
            }
            if (mNoteDetailRefreshReceiver!=null){
                mActivity.unregisterReceiver(mNoteDetailRefreshReceiver);
            }
        }catch (Exception e) {
        }
    }
	/**
	 * Fetches the file server address only when HztApp has none yet; a failure is passed to the
	 * activity's exception handler.
	 */
	private void getFileServer() {
		String fsHost = HztApp.getFileServerHost();
		if (fsHost == null) {
			AbstractProtocol protocol = new FileServerProtocol();
			BaseActivity.mActivity.registerThread(TaskUtil.executeProtocol(protocol, 
					new TaskUtil.ProtocolCompletion() {
						@Override
						public void onComplete(int apiStatusCode, HztException exception) {
							if (apiStatusCode != 0) {
								BaseActivity.mActivity.onException(apiStatusCode, exception, -1);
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
	public void showOperateDialog(int position, String combinId, String noteId) {
		// Remembers the position so that deleteItem, called later from the popup menu, removes the
		// matching list entry.
		this.cilckPosition = position;
		((MainBoardActivity)getActivity()).showPopupMenu(combinId, noteId);		 
	}
	@Override
	public void showComentEdit(int position, String noteId) {
		this.cilckPosition = position;
		((MainBoardActivity)getActivity()).showPopupComment(position,noteId);
	}
    /*删除笔记数据*/
    public void deleteItem(String noteCombinId) {
        Note note = mAdapter.getItem(cilckPosition);
        if (note != null) {
            NoteDao.deleteNoteById(note.id);
        }

        mAdapter.listStoreItems.remove(cilckPosition);
        mAdapter.notifyDataSetChanged();
        removeFromNetWork(noteCombinId);
    }
    
	/**
	 * Marks a draft as pending and tries to insert it right away. If the list is not ready, the
	 * flag makes onResume or setUserVisibleHint retry.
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
	 * Inserts the pending draft into the list at its sorted place. It does nothing when no draft
	 * is pending, the draft is already shown, or it sorts at or after the oldest loaded item.
	 */
	private void insertDraftNote() {
        if (newDraft) {
            newDraft = false;
        } else {
            return;
        }
        // Dedup check: a draft already in the list is not inserted twice.
        int index = MiscUtils.binarySearchIndex(draftCombinId, true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
        if (index != -1) return;

        final int insertIndex;
        if (mAdapter.listStoreItems.size() == 0) {
            insertIndex = 0;
        } else {
            if (mAdapter.listStoreItems.size() == 0) {
                return;
            }
			// With combinIds c3, c2, c1 shown, a draft c0 compares at or below c1 and is skipped,
			// because it belongs to a page not yet loaded. A draft c4 goes on to be placed.
			if (draftCombinId.compareTo(mAdapter.listStoreItems
					.get(mAdapter.listStoreItems.size() - 1).combinId) <= 0) {// 草稿不晚于本地最后一条笔记时不插入
				return;
			}
            insertIndex = MiscUtils.binaryInsertIndex(draftCombinId, true,(ArrayList<NoteStoreItem>) mAdapter.listStoreItems);           
        }
        
        // The row is read from the store by exact combinId. Only a single matching row is
        // inserted, and the insert runs on the UI thread, which then scrolls to the top if the
        // list is visible.
        if (insertIndex >= 0) {
            String whereClause = String.format("combin_id=%s", DatabaseUtils.sqlEscapeString(draftCombinId));
            List<? extends AbstractStoreItem> items = storeMgr.listWithWhereClause(whereClause, false, 1);
            if (items != null && items.size() == 1) {
                final NoteStoreItem item = (NoteStoreItem) items.get(0);
                if (item != null) {
                    getActivity().runOnUiThread(new Runnable() {                        
                        @Override
                        public void run() {
							synchronized (mLockAdapter) {
								mAdapter.listStoreItems.add(insertIndex,item);
								notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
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
	/**
	 * 只添加第一条笔记数据
	 * @param sleepArray
	 */
	private void noteUpdateSleep(List<String> sleepArray) {
		// Handles a sleep notification: inserts its first combinId at the sorted position, but
		// only if it is not already shown and the note exists locally.
		String combinId=sleepArray.get(0);
		if (MiscUtils.binarySearchIndex(combinId, true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems) != -1) return;
		String noteId = MiscUtils.idFromCombinId(combinId);
		Note note = NoteDao.getNoteByID(noteId);
		if (note == null) return;//本地没有该笔记，什么也不做
		final int insertIndex = MiscUtils.binaryInsertIndex(combinId, true,
				(ArrayList<NoteStoreItem>) mAdapter.listStoreItems);		
		String whereClause = String.format("combin_id=%s", DatabaseUtils.sqlEscapeString(combinId));
		List<? extends AbstractStoreItem> items = storeMgr.listWithWhereClause(whereClause, false, 1);
		if (items != null && items.size() == 1) {
		    final NoteStoreItem item = (NoteStoreItem) items.get(0);
		    if (item != null) {
                synchronized (mLockAdapter) {
                    mAdapter.listStoreItems.add(insertIndex, item);        
                }
		        notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;		         
		        mAdapter.notifyDataSetChanged();
		    }
		}
	}	
	// 仅添加笔记
	private void noteUpdateAdded(List<String> addedArray) {
		// Inserts each added combinId that is not yet shown and that has exactly one store row.
		// Since every insert goes to a binary-search position, the list order is kept. The adapter
		// is notified once at the end.
		Boolean needReloadData = false;
		for (String combinId : addedArray) {		    
	        if (MiscUtils.binarySearchIndex(combinId, true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems) != -1) continue;  //去重
			final int insertIndex = MiscUtils.binaryInsertIndex(combinId, true,(ArrayList<NoteStoreItem>) mAdapter.listStoreItems);	
			String whereClause = String.format("combin_id=%s", DatabaseUtils.sqlEscapeString(combinId));	        
	        List<? extends AbstractStoreItem> items = storeMgr.listWithWhereClause(whereClause, false, 1);	        
	        if (items != null && items.size() == 1) {
	            final NoteStoreItem item = (NoteStoreItem) items.get(0);
	            if (item != null) {
                    mAdapter.listStoreItems.add(insertIndex, item);
                    needReloadData = true;
				}
	        }		    
		}
		LogUtils.e("noteUpdateAdded mAdapter.listStoreItems : "+ mAdapter.listStoreItems.size());
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;            
            mAdapter.notifyDataSetChanged();
        }
	}	
	//笔记更改
	private void noteUpdateUpdated(List<String> updatedArray) {
		// No list data changes for updated notes. If any of them is currently shown, the adapter
		// is notified so the rows redraw with fresh data.
		Boolean needReloadData = false;
		for (String combinId1 : updatedArray) {
            if (MiscUtils.binarySearchIndex(combinId1, true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems) != -1) {
                needReloadData = true;
            }
        }
		
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;		     
        	mAdapter.notifyDataSetChanged();
        }
	}	
	//笔记删除
	private void noteUpdateDeleted(List<String> deletedArray) {
        // Removes each shown combinId. The index is searched again for every id, so earlier
        // removals do not shift later ones.
        Boolean needReloadData = false;
        for (String combinId : deletedArray) {
            final int index = MiscUtils.binarySearchIndex(combinId, true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);        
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
	//笔记 替换
	private void noteUpdateReplaced(List<NotesUpdaterNotificationItem> replacedArray) {
		// For each replacement, removes the old combinId, then inserts the new one at its sorted
		// place. The new one is skipped if it sorts below the oldest item still shown, is already
		// present, or has no single store row. Nothing happens when the list is empty.
		Boolean needReloadData = false;
		if (mAdapter.listStoreItems.size() == 0)  return; //DB无数据，网络数据也不需要插入了。
		for (NotesUpdaterNotificationItem noteItem : replacedArray) {            
            if (noteItem == null) {
                continue;
            }
            String newCombinId = noteItem.combinId;
            String oldCombinId = noteItem.oldCombinId;   
            int oldIndex = MiscUtils.binarySearchIndex(oldCombinId, true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);                  
            if (oldIndex != -1) {                    
                mAdapter.listStoreItems.remove(oldIndex);
                needReloadData = true;                    
            }  
			if (mAdapter.listStoreItems.size() > 0) {
				NoteStoreItem lastElement = mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1);
				if (newCombinId.compareTo(lastElement.combinId) < 0) continue;// 早于本地最后一条笔记时不插入
			}
            if (MiscUtils.binarySearchIndex(newCombinId, true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems) != -1) continue;
            String whereClause = String.format("combin_id=%s", DatabaseUtils.sqlEscapeString(newCombinId));
            List<? extends AbstractStoreItem> items = storeMgr.listWithWhereClause(whereClause, false, 1);
            if (items != null && items.size() == 1) {
                final NoteStoreItem item = (NoteStoreItem) items.get(0);
                int index = MiscUtils.binaryInsertIndex(newCombinId, true, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
                if (item != null) {
				mAdapter.listStoreItems.add(index, item);
                needReloadData = true;                                            
				}
            }
		}  
        if (needReloadData) {
            notesUpdater.noteItems = (ArrayList<NoteStoreItem>) mAdapter.listStoreItems;
			mAdapter.notifyDataSetChanged();
            
        }
	}
	
	/**
	 * Queues each updater notification. Draining starts only when this one made the queue
	 * non-empty and no chain is running; otherwise the running chain reaches it via
	 * OnNotesUpdateParseDone.
	 */
	private class NotesUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    NotesUpdaterNotification notification = intent.getParcelableExtra("notification");
            synchronized (mLockAdapter) {
                notificationList.add(notification);
            }
            
            if (notificationList.size() == 1) {
                if (notesUpdaterOnIdle) {
                    notesUpdaterOnIdle = false;
                    parseNotesUpdateNotification();
                }
            }
		}
	}
	
	
	/**
	 * Runs the profile fetch protocol. The completion returns on every path, so callers depend
	 * only on the fetch itself running.
	 */
	private void getProfile(boolean fetchProfileOnly) {
		TaskUtil.executeProtocol(
				ProfileProtocol.getFetchProtocol(), 
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int code, HztException exception) {
						if (code != 0) {
							return;
						}
						if (fetchProfileOnly) {
							return;
						}
					}
				});
	}
	
	/**
	 * 启动一个task，在task中给NoteDao中对应笔记添加赞。
	 * 并通过AddEmotionTask中定义的内部类，实现http请求。
	 * @param combinId
	 */
	private void addEmotion(int position,String combinId,int emotionClassify) {
		// Refuses an empty id and shows a toast for missing or draft notes. Otherwise it runs
		// AddEmotionTask, whose completion broadcasts the change and refreshes the updater.
		String noteId = MiscUtils.idFromCombinId(combinId);

		if (noteId == null || noteId.length() == 0 ) return;
		Note note = NoteDao.getNoteByID(noteId);
		if (note == null || note.isDraft()) {
			Toast.makeText(getActivity(), getString(R.string.note_detail_cannot_comment_draft), Toast.LENGTH_SHORT).show();
			return;
		}
		AddEmotionTask addEmotionTask = new AddEmotionTask(combinId,emotionClassify,position);
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(addEmotionTask, addEmotionTask.onEmotionAdded);
		BaseActivity.mActivity.registerThread(thread);		
	}
	/**
	 * Same checks as addEmotion, but without a toast, then runs RemoveEmotionTask.
	 */
	private void removeEmotion(int position,String combinId,int emotionClassify){
		String noteId = MiscUtils.idFromCombinId(combinId);

		if (noteId == null || noteId.length() == 0 ) return;
		Note note = NoteDao.getNoteByID(noteId);
		if (note == null || note.isDraft()) {
			return;
		}
		RemoveEmotionTask removeEmotionTask = new RemoveEmotionTask(combinId,emotionClassify,position); 
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(removeEmotionTask, removeEmotionTask.onREEmotionAdded);
		BaseActivity.mActivity.registerThread(thread);	
	}
	
	/**
	 * Sends the emotion to the server and then records it on the local note. The local update runs
	 * only if the request did not throw.
	 */
	private class AddEmotionTask extends AbstractTask {		
		private final String noteId;
		private final String combinId;
		private final int emotionType;
		private AddEmotionTask(String combinId,int emotionType,int position) {
			this.noteId = MiscUtils.idFromCombinId(combinId);			
			this.emotionType = emotionType;
			this.combinId = combinId;			
		}

		/**
		 * On success it broadcasts the combinId as updated, restarts queue draining if idle,
		 * refreshes the updater and shows a toast. Code 404 releases the refresh flag; other codes
		 * go to the activity's exception handler.
		 */
		public final TaskUtil.ProtocolCompletion onEmotionAdded = new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				if (code == 0) {
					if (combinId != null) {
						List<String> combinIds = new ArrayList<String>();
						combinIds.add(combinId);
						NotesUpdater.notifyNotesUpdated(combinIds,HztApp.context);
						if (combinId != null) {
							NotesUpdater.notifyNoteUpdated(combinId, getActivity());
							if (notesUpdaterOnIdle && notificationList.size() > 0) {
								notesUpdaterOnIdle = false;
								parseNotesUpdateNotification();
							}
							notesUpdater.refresh();							
						}
					}
					Toast.makeText(getActivity(), getString(R.string.emotion_success), Toast.LENGTH_SHORT).show();
				}else if (code == 404) {
					refreshFinished();
					Toast.makeText(getActivity(), getString(R.string.emotion_failure), Toast.LENGTH_SHORT).show();
				} else {
					BaseActivity.mActivity.onException(code, exception, -1);								
					Toast.makeText(getActivity(), getString(R.string.emotion_failure), Toast.LENGTH_SHORT).show();
				}				
			}
		};
		@Override
		public void execute() throws Exception {
			CommentsProtocol executor = new CommentsProtocol(noteId,emotionType);
			executor.execute();	
			Note.addEmotionToNote(noteId,this.emotionType);	
		}
	}
	/**
	 * Sends an emotion delete request; execute makes no change to the local note.
	 */
	private class RemoveEmotionTask extends AbstractTask {
		private final String noteIdRemove;		
		private final int emotionTypeRemove;
		private final String combinIdRemove;
		private RemoveEmotionTask(String combinId,int emotionType,int position) {
			this.noteIdRemove = MiscUtils.idFromCombinId(combinId);			
			this.emotionTypeRemove = emotionType;
			this.combinIdRemove = combinId;			
		}
		/**
		 * Same success and failure handling as AddEmotionTask's completion, with the remove
		 * messages.
		 */
		public final TaskUtil.ProtocolCompletion onREEmotionAdded = new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				if (code == 0) {
					if (combinIdRemove != null) {
						List<String> combinIds = new ArrayList<String>();
						combinIds.add(combinIdRemove);
						NotesUpdater.notifyNotesUpdated(combinIds,HztApp.context);
						if (combinIdRemove != null) {
							NotesUpdater.notifyNoteUpdated(combinIdRemove, getActivity());
							if (notesUpdaterOnIdle && notificationList.size() > 0) {
								notesUpdaterOnIdle = false;
								parseNotesUpdateNotification();
							}
							notesUpdater.refresh();
						}
					}
					Toast.makeText(getActivity(), getString(R.string.reemotion_success), Toast.LENGTH_SHORT).show();
				}else if (code == 404) {
					refreshFinished();
					Toast.makeText(getActivity(), getString(R.string.reemotion_failure), Toast.LENGTH_SHORT).show();
				} else {
					BaseActivity.mActivity.onException(code, exception, -1);								
					Toast.makeText(getActivity(), getString(R.string.reemotion_failure), Toast.LENGTH_SHORT).show();
				}				
			}
		};
		@Override
		public void execute() throws Exception {
			CommentsProtocol executor = new CommentsProtocol(noteIdRemove,emotionTypeRemove,"delete");
			executor.execute();	
		}
	}

    public void back2Top() {
        mLvTimeline.setSelection(0);
    }
    // 收到广播后刷新笔记
    private class RefreshNoteTopReceiver extends BroadcastReceiver {

        /**
         * Refreshes the updater on receipt; the id extra is only logged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String combinId = intent.getStringExtra("id");
            notesUpdater.refresh();
            Log.e("qxf", "combinId" + combinId);
        }
    }

    /**
     * Delegates network deletion to the updater; deleteItem calls it after the local removal.
     */
    public void removeFromNetWork(String noteCombinId) {
        notesUpdater.removeNoteFromNetwork(noteCombinId);
    }
	/**
	 * A title-change broadcast rebuilds the whole timeline through refreshTimeline.
	 */
	private class TitleChangeRefreshReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {	
				refreshTimeline();	
		}
	}
	/**
	 * When a comment changes on a note, it broadcasts that note as updated, resumes queue draining
	 * if idle, and refreshes the updater; a missing combinId extra is ignored.
	 */
	private class CommentRefreseReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
		    String combinId = intent.getStringExtra("com.torlaren.minhang.yuan.notecomment");
            LogUtils.d("qxf", "combinId: " + combinId);
			if(combinId != null){
				NotesUpdater.notifyNoteUpdated(combinId, getActivity());
				if (notesUpdaterOnIdle && notificationList.size() > 0) {
					notesUpdaterOnIdle = false;
					parseNotesUpdateNotification();
				}
				notesUpdater.refresh();
			}
		}
	}
	private class Back2TopReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
            back2Top();
		}
	}
	/**
	 * Asks the updater to refill the timeline around the note id from the note-detail broadcast.
	 */
	private class NoteDetailRefreshReceiver extends BroadcastReceiver {	    
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra("noteid");
			notesUpdater.refreshFracture(id);			
		}
	}
}
