/*
 * Keeps one note list, chosen by `from`, in step with the server and reports each change as a
 * NotesUpdaterNotification broadcast on the notesupdater action. Each update entry point first
 * takes the process-wide gUpdating flag and then runs one protocol on an XThread through TaskUtil.
 * Its completion callback edits the store, broadcasts the result and calls disableUpdatingState,
 * which sends any queued notifications and frees the flag. A sorted list of UpdateState ranges
 * records which createAt spans were synced and when, so tryUpdate skips a span it rechecked less
 * than a minute ago. Static helpers remove, replace or mark notes across the stores, and they
 * queue their broadcasts while any update holds the flag.
 */
package com.torlaren.minhang.yuan.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.entity.AbstractStoreItem;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.NoteLite;
import com.torlaren.minhang.yuan.entity.NoteStoreItem;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.FavoriteProtocol;
import com.torlaren.minhang.yuan.protocol.NoteBatchProtocol;
import com.torlaren.minhang.yuan.protocol.NoteIdsProtocol;
import com.torlaren.minhang.yuan.protocol.NotesProtocol;
import com.torlaren.minhang.yuan.protocol.SubmitNoteProtocol;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.system.XThread;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotesUpdater {
	
	/**
	 * Guards notesUpdaterTokenSequence. Each instance takes the next value when it is built and
	 * puts it on every notification it sends; the static replace notifications also step it.
	 */
	public static final Object notesUpdaterTokenSequenceLock = new Object();
	public static int notesUpdaterTokenSequence = 0;
	
	/**
	 * gUpdating is static, so all NotesUpdater instances share it and only one of their updates
	 * can run at a time. The static notify methods read it under this lock to choose between
	 * sending a broadcast now and queueing it.
	 */
	public static final Object gUpdatingLock = new Object();
	public static boolean gUpdating = false;
	
	/* 已更新过的createAt区间及其最后更新时间 */
	private class UpdateState  {
		/**
		 * Both bounds are inclusive: searchByCreateAt treats a createAt equal to either one as
		 * inside the range. updateStatesWithMin keeps the list ascending so that the binary search
		 * works.
		 */
		public long minCreateAt;
		public long maxCreateAt;
		/**
		 * Wall-clock milliseconds, set when the range is inserted or covered again. suggestSince
		 * compares it against UPDATE_VALID_INTERVAL.
		 */
		public long lastModified;
	}
	
	/* 时间边界 */
	private class timeEdge {
		/**
		 * Out-parameter holder that lets suggestSince return both bounds through its arguments.
		 */
		public long createAt;
	}
	private class Position {
		/**
		 * Out-parameter for the insertion index that searchByCreateAt computes.
		 */
		public int pos;
	}
	
	/**
	 * Used only to send broadcasts.
	 */
	private Context cxt;
	private final Object protocolThreadLock = new Object();
	/**
	 * The XThread most recently started by this instance, kept so that cancel can stop it. Guarded
	 * by protocolThreadLock.
	 */
	public XThread protocolThread = null;
	
	public int entry = 0;
	/**
	 * Forwarded to NotesProtocol. It stays 0 unless the six-argument constructor is used.
	 */
	private int isAllClass = 0;
	/**
	 * Selects the store in ensureStoreMgr and is sent to NoteIdsProtocol and NotesProtocol.
	 */
	public int from;
	public String name;				// 名字，用于日志
	/**
	 * Assigned once per instance at construction, so every notification from this instance carries
	 * the same token.
	 */
	public int notesUpdaterToken = stepNotesUpdaterTokenSequence();
	public String userId;
	
	/**
	 * Synced createAt ranges, ascending and inclusive. They are written only by insert and
	 * updateStatesWithMin.
	 */
	private List<UpdateState> states;

	/**
	 * Set by each entry point before its request and copied into the notifications it builds.
	 * disableUpdatingState resets it to UPDATE_TYPE_NONE.
	 */
	public NotesUpdaterNotification.UPDATE_TYPE updateType;
	
	/**
	 * The list being displayed. addedIdsFrom, suggestSince and notifyRefreshResult binary-search
	 * it by combinId. refresh replaces it with an empty list on success, and refreshMore and
	 * favoriteRefresh read its size.
	 */
	public ArrayList<NoteStoreItem> noteItems;
	/**
	 * Anchor for tryUpdate, set only by becomeVisible.
	 */
	private NoteStoreItem lastVisibleItem;
	
	/**
	 * Opened lazily by ensureStoreMgr and kept for the life of the instance.
	 */
	private StoreMgr storeMgr;
	
	/**
	 * The increment and the read happen under one lock, so two threads never receive the same
	 * token. The first value handed out is 1.
	 */
	private static int stepNotesUpdaterTokenSequence() {
		synchronized(notesUpdaterTokenSequenceLock) {
			notesUpdaterTokenSequence++;
			Log.e("minhang", "notesUpdaterTokenSequence++ is " + notesUpdaterTokenSequence);
			return notesUpdaterTokenSequence;
		}
	}
	
	/**
	 * 60000 ms. A synced range younger than this is not fetched again by tryUpdate.
	 */
	private static final int UPDATE_VALID_INTERVAL = 60000; 	 // 拍扁条目一分钟内有效
	
	private static final int UPDATE_INTERVAL_COUNT = 20;
	/**
	 * Upper bound on the number of ids requested by NoteIdsProtocol in tryUpdate.
	 */
	private static final int UPDATE_COUNT = 1000;
	/**
	 * Page size for refresh, paging and favorites, and the local list limit used when building
	 * their broadcasts; favorites list every page loaded so far.
	 */
	private static final int LOADING_ITEM_COUNT = 25;
	
	/**
	 * tryLockUpdating calls this while it already holds gUpdatingLock. Java monitors are
	 * reentrant, so the nested synchronized block does not block.
	 */
	private void setUpdating(boolean updating) {
		synchronized(gUpdatingLock) {
			LogUtils.i(String.format(updating?"%s - get updating lock":"%s - release updating lock", name));
			
			gUpdating = updating;
		}
	}
	
	/**
	 * Test-and-set under one lock, so two callers cannot both see false. A false result makes the
	 * caller return at once, without a request or a notification.
	 */
	private boolean tryLockUpdating() {
		synchronized(gUpdatingLock) {
			if (gUpdating)
				return false;
			
			setUpdating(true);
			
			return true;
		}
	}
	
	private void setProtocolThread(XThread thread) {
		synchronized(protocolThreadLock) {
			protocolThread = thread;
		}
	}
	
	/**
	 * isAllClass stays 0. noteItems starts null, and tryUpdate, refreshMore and favoriteRefresh
	 * read it, so it needs a list before they run. The store is not opened until an entry point
	 * calls ensureStoreMgr.
	 */
	public NotesUpdater(Context context, String name, String userId, int from, int entry) { 
		cxt = context;
		states = new ArrayList<NotesUpdater.UpdateState>();
		
		this.name = name;
		this.userId = userId;
		this.from = from;
		this.entry = entry;
	}
	/**
	 * Same as the other constructor, but also sets isAllClass for the NotesProtocol requests.
	 */
	public NotesUpdater(Context context, String name, String userId, int from, int entry, int isAllClass) { 
		cxt = context;
		states = new ArrayList<NotesUpdater.UpdateState>();
		
		this.name = name;
		this.userId = userId;
		this.from = from;
		this.entry = entry;
		this.isAllClass = isAllClass;
	}
	
	/*
	 * 更新完成后的收尾工作：发出排队中的通知并释放更新锁
	 * */
	public void disableUpdatingState() {
		// The queue is drained and the flag cleared inside the same lock that the static notify
		// methods use to decide whether to enqueue. Each of their notifications is therefore
		// either drained here or sent directly, never left in the queue. Queued notifications go
		// out before the flag is released.
		NotificationQueue queue = NotificationQueue.getInstance();
		synchronized(gUpdatingLock) {
			while (!queue.isEmpty()) {
				Intent updateIntent = new Intent("com.torlaren.minhang.yuan.notesupdater");
				NotesUpdaterNotification notification = queue.dequeue();
				updateIntent.putExtra("notification", notification);
				LogUtils.i(notification.toString());
				cxt.sendBroadcast(updateIntent);
			}
			
			updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_NONE;
			setUpdating(false);
		}
	}
	
	/* 查找createAt所在区间的下标，找不到时返回-1，并把应插入的位置写入pos */
	private int searchByCreateAt(long createAt, Position pos) {
		// Binary search over the ascending ranges. With [100,200],[300,400] and createAt 250:
		// middle 0 gives 250>200, so begin=1; middle 1 gives 250<300, so end=0; the loop ends,
		// pos=1 and the result is -1. An empty list gives pos 0 and -1.
		int begin = 0;
		int end = states.size() -1;
		int middle = -1;
		int ret = -1;
		
		while ( end >= begin) {
			middle = (begin + end) / 2;
			UpdateState state = states.get(middle); 
			if (createAt < state.minCreateAt) {
				end = middle - 1;
				ret = -1;
			} else if (createAt > state.maxCreateAt) {
				begin = middle + 1;
				ret = -1;
			} else{
				ret = middle;
				break;
			}
		}
		
		// On a miss, end+1 equals begin, the index that keeps the list ordered. On a hit it is not
		// an insertion point, and updateStatesWithMin overwrites it with the hit index.
		if (pos != null) pos.pos = end + 1;
		return ret;
	}

	/* 往中间插入一个区间	 */
	public void insert(long min, long max, int index) {
		// An index outside 0..size is ignored silently. The new range is stamped with the current
		// time.
		if (index < 0 || index > states.size()) return;
		
		UpdateState state = new UpdateState();
		state.minCreateAt = min;
		state.maxCreateAt = max;
		state.lastModified = System.currentTimeMillis();
		states.add(index, state);
	}

	/* 把[min, max]区间合并到已更新的区间列表中 */
	public void updateStatesWithMin(long min, long max) {
		// Example of a merge: ranges [100,200],[300,400] merged with [150,350] become
		// [100,149],[150,350],[351,400]. Merged with [50,450] instead, both searches miss (minPos
		// 0, maxPos 2), the loop removes both ranges and [50,450] is inserted at 0.
		if (states.size() == 0) {
			this.insert(min, max, 0);
		} else {
			Position minPos = new Position();
			Position maxPos = new Position();
			int indexOfMin = this.searchByCreateAt(min, minPos);
			int indexOfMax = this.searchByCreateAt(max, maxPos);
			// When both ends fall in the same range, only its timestamp is refreshed. The range is
			// not split, so [100,400] stays whole after merging [150,350].
			if (indexOfMax >= 0 && indexOfMin >= 0  && indexOfMax == indexOfMin) {
				UpdateState state = states.get(indexOfMin);
				state.lastModified = System.currentTimeMillis();
			} else {
				/* min所在的区间应该截断 */
				if (indexOfMin >= 0) {
					UpdateState state = states.get(indexOfMin);
					minPos.pos = indexOfMin;
					// If min starts the range exactly, the range is left for the removal loop
					// below. Otherwise it is cut to end at min-1, and the new range goes right
					// after it.
					if (state.minCreateAt != min) {
						state.maxCreateAt = min - 1;
						minPos.pos++;
					}
				}
				/* max所在区间也应截断  */
				if (indexOfMax >= 0) {
					UpdateState state = states.get(indexOfMax);
					maxPos.pos = indexOfMax;
					// If max ends the range exactly, the whole range is covered and removed.
					// Otherwise it is cut to start at max+1. Example: [300,400] with max 350
					// becomes [351,400].
					if (state.maxCreateAt != max) {
						state.minCreateAt = max + 1;
					} else {
						states.remove(indexOfMax);
						// 移除当前分区
					}
				} 
				/* 移除被[min, max]覆盖的区间  */
				while (maxPos.pos > minPos.pos){
					states.remove(maxPos.pos -1);
					maxPos.pos--;
				}
				this.insert(min, max, minPos.pos);
			}	
		}
	}
	
	
	
	/* 根据当前条目的时间戳确定需要更新的区间，结果写入since和until	 */
	public boolean suggestSince(timeEdge since, timeEdge until, long createAt) {
		// Returns true and fills since and until when a fetch is due. It returns false when the
		// covering range is fresh, or when the visible item is not found in noteItems.
		Position pos = new Position();
		pos.pos = 0;
		boolean ret;
		int find = this.searchByCreateAt(createAt, pos);
		if (find != -1 ) {   // 落在已有区间内
			UpdateState state = states.get(find);
			long now = System.currentTimeMillis();
			// For a stale range, the window runs from just after the previous range up to this
			// range's max, so the gap before the range is rechecked as well.
			if (now - state.lastModified > UPDATE_VALID_INTERVAL)  {
				if (since != null) {
					if (find > 0) {
						UpdateState previous = states.get(find - 1);
						since.createAt = previous.maxCreateAt + 1;
					} else {
						since.createAt = state.minCreateAt;
					}
				}
				
				if (until != null) {
					until.createAt = state.maxCreateAt;
				}
				ret = true;
			} else {
				ret = false;
			}
		} else {
			// Outside every synced range, the window is built from about ten list items on each
			// side of the visible item instead.
			find = MiscUtils.binarySearchIndex(lastVisibleItem.combinId, true, noteItems);
			if (find != -1) {
				int beginIndex =find - 10;
				int endIndex = find + 10;
				// Example clamping with 50 items: find=3 gives begin 0 and end 20; find=45 gives
				// end 49 and begin 29; find=20 gives 10..30. Each case covers 21 items.
				if (beginIndex < 0) {
					beginIndex = 0; endIndex = Math.min(20, noteItems.size() - 1);
				} else if (endIndex >= noteItems.size()) {
					endIndex = noteItems.size() - 1; beginIndex = Math.max(0, endIndex - 20);
				}
				
				// since is read from the higher index and until from the lower. The pair forms an
				// ascending window only if noteItems runs newest first.
				if (since != null) {
					NoteStoreItem endItem = noteItems.get(endIndex);
					since.createAt = MiscUtils.createAtFromCombinId(endItem.combinId);
				}
				if (until != null) {
					NoteStoreItem beingItem = noteItems.get(beginIndex);
					until.createAt = MiscUtils.createAtFromCombinId(beingItem.combinId);
				}
				
				ret = true;
			} else {
				ret = false;
			}
		}
		
		return ret;
	}
	
	/* 按来源打开对应的存储 */
	public void ensureStoreMgr() {
		// Opens a store only once per instance. A `from` value with no case throws
		// IllegalStateException. The four notice variants share one opener keyed by the `from`
		// constant.
		if (storeMgr == null) {
			switch (from) {
			case Note.NotesFromHome: {
				storeMgr = StoreMgr.openHomeStore();
				break;
			}
			case Note.NotesFromMyTimeline: {
				storeMgr = StoreMgr.openMyNotesStore();
				break;
			}
			case Note.NotesFromMyPrivateTimeline: {
				storeMgr = StoreMgr.openPrivateNotesStore();
				break;
			}
			case Note.NotesFromUser: {
				storeMgr = StoreMgr.openUserNotesStore(userId);
				break;
			}
			case Note.NotesFromSearch: {
				storeMgr = StoreMgr.openSearchStore();
				break;
			}
			case Note.NotesFromFavorite: {
				storeMgr = StoreMgr.openFavoriteStore();
				break;
			}
			case Note.NotesFromDemo: {
				storeMgr = StoreMgr.openDemoStore();
				break;
			}
			case Note.NotesFromPost: {
				storeMgr = StoreMgr.openUserPostStore(userId);
				break;
			}
			case Note.NotesFromDailySchool:
			{
				storeMgr = StoreMgr.openDailySchoolNotesStore();
				break;
			}
			case Note.NotesFromClass:
			{
				storeMgr = StoreMgr.openClassNotesStore();
				break;
			}
			case Note.NotesFromNurse:
			{
				storeMgr = StoreMgr.openNurseNotesStore();
				break;
			}
			case Note.NotesFromParent:
			{
				storeMgr = StoreMgr.openParentNotesStore();
				break;
			}
			case Note.NotesFromCatgroys:
			{
				storeMgr = StoreMgr.openMyEntryNotesStore();
				break;
			}
			case Note.NotesFromNotice:
			{
				storeMgr = StoreMgr.openNoticeNotesStore(Note.NotesFromNotice);
				break;
			}
			case Note.NotesFromNoticeSchool:
			{
				storeMgr = StoreMgr.openNoticeNotesStore(Note.NotesFromNoticeSchool);
				break;
			}
			case Note.NotesFromNoticeNurse:{
				storeMgr = StoreMgr.openNoticeNotesStore(Note.NotesFromNoticeNurse);
				break;
			}
			case Note.NotesFromNoticeClass:{
				storeMgr = StoreMgr.openNoticeNotesStore(Note.NotesFromNoticeClass);
				break;
			}
			default:{
				throw new IllegalStateException();
			}
			}
		}
	}
	
	/* 从后往前找第一个不早于create_at的条目在笔记列表里面的index */
	public int firstItemIndexLaterThan(long create_at, List<NoteStoreItem> noteItemList){
		// Scans from the end and returns the highest index whose createAt is at or after
		// create_at, or -1 if there is none. Example: createAts [500,400,300,200,100] with
		// create_at 200 give index 3.
		for (int i = noteItemList.size() -1 ; i >= 0; i--) {
			NoteStoreItem noteItem=noteItemList.get(i);
			long item_create_at = MiscUtils.createAtFromCombinId(noteItem.combinId);
			if (item_create_at >= create_at){
				return i;
			}
		}
		
		return -1;
	}
	
	/* 从前往后找第一个不晚于create_at的条目在笔记列表里面的index */
	public int lastItemIndexEarliearThan(long create_at, List<NoteStoreItem> noteItemList){
		// Returns the lowest index whose createAt is at or before create_at, or -1. Example:
		// [500,400,300,200,100] with create_at 400 give index 1.
		int lastIndex = 0;
		for (NoteStoreItem noteItem : noteItemList) {
			long item_create_at = MiscUtils.createAtFromCombinId(noteItem.combinId);
			if (item_create_at <= create_at){
				return lastIndex;
			}
			
			++ lastIndex;
		}
		
		return -1; 
	}
	
	/* 查询结果集合里是否有该id的记录 */
	public Boolean idExists(String ext_id, List<NoteLite> result){
		// Linear scan. ext_id must be non-null, because equals is called on it.
		for(NoteLite note : result){
			String exitExt_id = note.id;
			if (ext_id.equals(exitExt_id)){
				return true;
			}
		}
		
		return false;
	}
	
	/* 判断那些笔记是新增进来的，通过结果集比对本地数据   	*/
	public List<String> addedIdsFrom(List<NoteLite> result, ArrayList<NoteStoreItem> noteItemList) {
		List<String> addedIds = new ArrayList<String>();
		// Rebuilds each server note's combinId from its createAt and id, then looks it up in the
		// local list. Any id not found there counts as new. The list must be in the order
		// binarySearchIndex expects.
		for (NoteLite note : result) {
			String item_id = note.id;
			long item_create_at = note.createAt.getTimeInMillis();
			String combin_id = MiscUtils.getCombinId(item_create_at, item_id);
			
			int index = MiscUtils.binarySearchIndex(combin_id, true, noteItemList);
			if (index == -1) {
				addedIds.add(item_id);
			}
		}
		return addedIds;
	}
	
	/* 找出区间内本地有而结果集中没有的笔记，并从存储中删除  */
	public List<Map<String,String >> deletedIdsFrom(List<NoteLite> result, long since, 
			long until, List<NoteStoreItem> noteItemList){
		List<Map<String,String >> removed = new ArrayList<Map<String,String >>();
		
		// Together the two searches bound the list slice inside [since, until]. With
		// [500,400,300,200,100], since 200 and until 400, the loop visits indexes 1..3, which are
		// the items 400, 300 and 200.
		int beginIndex = firstItemIndexLaterThan(since, noteItemList);
		int lastIndex = lastItemIndexEarliearThan(until, noteItemList);
		if (lastIndex >= 0 && beginIndex >= 0){
			for (int i = lastIndex; i <= beginIndex; i++){
				NoteStoreItem noteItem = noteItemList.get(i);
				// Items with itemType 1 are never removed. Each other item absent from the server
				// result is removed from the store immediately, and its combinId and id are
				// returned for the notification.
				if (noteItem.itemType != 1 && idExists(noteItem.extId, result) == false){
					Map<String, String> removedItem = new HashMap<String, String>();
					removedItem.put("combinId", noteItem.combinId);
					removedItem.put("id", noteItem.extId);
					removed.add(removedItem);
					
					storeMgr.removeByCombinId(noteItem.combinId);
				}
			}
		}
		return removed;
	}
	
	/* 笔记拍扁时候的通知，把新增、删除和替换的条目提示到接收端	 */
	public void notifyUpdateComplete(List<Map<String,String>> addedIds, List<Map<String,String>> deleteIds, List<Map<String, String>> replacedIds) {
		// Builds one notification holding deleted, then added, then replaced items. A group's flag
		// is ORed in only when that group is non-empty. It is broadcast at once rather than
		// queued, because it runs while this instance holds gUpdating.
		NotesUpdaterNotification info = new NotesUpdaterNotification();
		
		info.code = 0;
		info.token = notesUpdaterToken;
		info.updateType = updateType;
		info.clear = false;
		info.updateFlags = 0;
		
		info.items = new ArrayList<NotesUpdaterNotificationItem>();
		if (deleteIds != null && deleteIds.size() > 0) {
			for (Map<String, String> dicId : deleteIds) {
				NotesUpdaterNotificationItem item = new NotesUpdaterNotificationItem();
				item.combinId = dicId.get("combinId");
				item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_DELETED;
				info.items.add(item);
			}
			info.updateFlags |= NotesUpdaterNotification.NOTE_UPDATE_FLAG_DELETED;
		}
		
		if (addedIds != null && addedIds.size() > 0) {
			for (Map<String, String> dicId : addedIds) {
				NotesUpdaterNotificationItem item = new NotesUpdaterNotificationItem();
				item.combinId = dicId.get("combinId");
				item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED;
				info.items.add(item);
			}
			info.updateFlags |= NotesUpdaterNotification.NOTE_UPDATE_FLAG_ADDED;
		}
		
		if (replacedIds != null && replacedIds.size() > 0) {
			for (Map<String, String> dicId : replacedIds) {
				NotesUpdaterNotificationItem item = new NotesUpdaterNotificationItem();
				item.combinId = dicId.get("combinId");
				item.oldCombinId = dicId.get("oldCombinId");
				item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_REPLACED;
				info.items.add(item);
			}
			info.updateFlags |= NotesUpdaterNotification.NOTE_UPDATE_FLAG_REPLACED;
		}
		
		Intent intentUpdate = new Intent("com.torlaren.minhang.yuan.notesupdater");
		intentUpdate.putExtra("notification", info);
		LogUtils.i(info.toString());
		cxt.sendBroadcast(intentUpdate);
	}
	
	/**
	 * Matches newId against the "id" key of each replaced entry. Null or empty input gives false.
	 */
	public boolean isReplacedId(String newId, List<Map<String, String>> replacedNotes) {
		if (newId == null || replacedNotes == null || replacedNotes.size() == 0) {
			return false;
		}

		for (Map<String, String> replacedMap : replacedNotes) {
			String replacedId = replacedMap.get("id");
			if (newId.equals(replacedId)) {
				return true;
			}
		}
		
		return false;
	}
	
	/* 对新增加的笔记条目，从服务器上拉数据 */
	public void handleAddedIds(List<String> addedIds, final List<Map<String, String>> deletedIds, final long since, final long until) {
		if (addedIds != null && addedIds.size() > 0) {
			if (addedIds != null && !addedIds.isEmpty()) {
				
				final List<Map<String,String>> addedCombinIds = new ArrayList<Map<String,String>>();
				Set<String> ids = new HashSet<String>(addedIds);
				final NoteBatchProtocol protocol = new NoteBatchProtocol(ids, false, false);
				// The batch fetch brings in details for the new ids. Ids the server reports as
				// removed are dropped, and replaced ids are skipped.
				XThread thread = TaskUtil.executeProtocol(protocol, new  TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int code, HztException exception) {
						if (code == 0) {
							
							for (String rId : protocol.getRemovedIds()) {
								String id = rId;
								if (addedIds.contains(id)){
									addedIds.remove(id);
								}
							}
							List<Map<String, String>> replacedNotes = protocol.getReplacedNotes();

							for (String id : addedIds) {
								if (isReplacedId(id, replacedNotes))
									continue;
								
								// Only ids that NoteDao can load are inserted into the store and
								// reported as added.
								Note noteItem = NoteDao.getNoteByID(id);
								if (noteItem != null) {
									String combinId = MiscUtils.getCombinId(noteItem.createAt.getTimeInMillis(), id);
									Map<String,String> dic = new HashMap<String, String>();
									dic.put("combinId", combinId);
									dic.put("id", id);
									addedCombinIds.add(dic);
									
									storeMgr.insertItem(dic, 0);
								}
							}
							
							if (replacedNotes == null) replacedNotes = new ArrayList<Map<String,String>>();
							if (!addedCombinIds.isEmpty() || !deletedIds.isEmpty() || !replacedNotes.isEmpty()) {
								notifyUpdateComplete(addedCombinIds, deletedIds, replacedNotes);
							}
							// The range is recorded as synced only on success. After a failure,
							// only the deletions are reported, and the next tryUpdate tries the
							// same span again.
							updateStatesWithMin(since, until);
						} else if (!deletedIds.isEmpty()) {
							notifyUpdateComplete(null, deletedIds, null);
						}
						// Every path in this method ends by freeing the flag that tryUpdate took,
						// including the path with no added ids below.
						disableUpdatingState();
					}
				});
				
				setProtocolThread(thread);
			}
		} else {
			if (deletedIds != null) {
				if (!deletedIds.isEmpty()) {
					notifyUpdateComplete(null, deletedIds, null);
				}
			}
			
			updateStatesWithMin(since, until);
			disableUpdatingState();
		}
	}

	/* 更新最近可见条目附近的区间 */
	public void tryUpdate() {
		// Order of work: take the flag, compute the window, fetch ids in it, diff them against the
		// list, delete locally, fetch any added notes, then merge the range and free the flag.
		if (tryLockUpdating() == false) 	{ return; }
		
		updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_UPDATE;
		ensureStoreMgr();
		
		long visibleCreateAt = MiscUtils.createAtFromCombinId(lastVisibleItem.combinId);
		timeEdge since = new timeEdge();
		timeEdge until = new timeEdge();

		// A fresh range or an unknown visible item means nothing to do, so the flag is freed
		// without a request.
		if (suggestSince(since, until, visibleCreateAt) == false) {
			disableUpdatingState();
			return;
		}

		final NoteIdsProtocol protocol = new NoteIdsProtocol(since.createAt, until.createAt, UPDATE_COUNT, from, userId);
		
		XThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				if (code == 0) {
					// The diff runs against a snapshot of noteItems (the same item objects), so
					// swapping or growing the field while the request runs does not change this
					// diff.
					ArrayList<NoteStoreItem> noteItemCopy = new ArrayList<NoteStoreItem>();
					noteItemCopy.addAll(noteItems);
					
					List<String> addedIds = addedIdsFrom(protocol.result, noteItemCopy);
					List<Map<String, String>> deletedIds = deletedIdsFrom(protocol.result, since.createAt, until.createAt, noteItemCopy);
					
					handleAddedIds(addedIds, deletedIds, since.createAt, until.createAt);
				} else {
					// On failure, states is left unchanged and only the flag is released.
					LogUtils.e(String.format("%s - tryUpdate error code: %d", name, code));
					disableUpdatingState();
				}
			}
		});
		
		setProtocolThread(thread);
	}
	
	/* 板块可见时记录可见条目并尝试更新 */
	public void becomeVisible(NoteStoreItem storeItem) {
		// A null item is ignored. The previous anchor is kept, and no update is tried.
		if (storeItem != null) {
			lastVisibleItem = storeItem;
		    tryUpdate(); 	
		}
	}
	
	public void updateRefreshResultState(List<Map<String, String>> ids) {
		if (ids == null || ids.size() == 0) { return; }
		
		// Sorts a copy by the combinId string, so the caller's list keeps its order. The first and
		// last entries then give the min and max createAt. Each map needs a non-null combinId for
		// compareTo.
		List<Map<String, String>> idsCopy = new ArrayList<Map<String,String>>(ids); 
		Collections.sort(idsCopy, new Comparator<Map<String,String>>() {
			@Override
			public int compare(Map<String, String> object1,
					Map<String, String> object2) {
				String combin1 = object1.get("combinId");
				String combin2 = object2.get("combinId");
				return combin1.compareTo(combin2);
			}
		});
		
		long minCreateAt = MiscUtils.createAtFromCombinId(idsCopy.get(0).get("combinId"));
		long maxCreateAt = MiscUtils.createAtFromCombinId(idsCopy.get(idsCopy.size() - 1).get("combinId"));
		
		updateStatesWithMin(minCreateAt, maxCreateAt);
	}
	
	/*
	 * 刷新笔记之后发出通知
	 * */
	public void notifyRefreshResult(int code, List<Map<String, String>> ids, Boolean toClear) {
		NotesUpdaterNotification info = new NotesUpdaterNotification();
		
		info.code = code;
		info.token = notesUpdaterToken;
		info.updateType = updateType;
		info.clear = toClear;
		info.updateFlags = 0;
		
		info.items = new ArrayList<NotesUpdaterNotificationItem>();
		
		// A non-zero code still sends a notification, with no items and clear as passed, so the
		// receiver learns that the request failed.
		if (code == 0 && ids != null && ids.size() > 0) {
			for (Map<String, String> idItem : ids) {
				NotesUpdaterNotificationItem item = new NotesUpdaterNotificationItem();
				item.combinId = idItem.get("combinId");
				
				String oldCombinId = idItem.get("oldCombinId");
				// An oldCombinId marks a replacement. Any other id is added or updated, depending
				// on whether it is already in the list or the store.
				if (oldCombinId != null) {
					item.oldCombinId = oldCombinId;
					item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_REPLACED;
					info.updateFlags |= NotesUpdaterNotification.NOTE_UPDATE_FLAG_REPLACED;
				} else { 
				
					// Sorted stores are checked by binary search over noteItems, others by a store
					// lookup. After refresh has emptied noteItems, the search runs over an empty
					// list.
					if (storeMgr.isSorted()) {
						if (MiscUtils.binarySearchIndex(item.combinId, true, noteItems) == -1) {
							item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED;
							info.updateFlags |= NotesUpdaterNotification.NOTE_UPDATE_FLAG_ADDED;
						} else {
							item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED;
							info.updateFlags |= NotesUpdaterNotification.NOTE_UPDATE_FLAG_UPDATED;
						}
					} else {
						
						if (storeMgr.containsCombinId(item.combinId) == false) {
							item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED;
							info.updateFlags |= NotesUpdaterNotification.NOTE_UPDATE_FLAG_ADDED;
						} else {
							item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED;
							info.updateFlags |= NotesUpdaterNotification.NOTE_UPDATE_FLAG_UPDATED;
						}
					}
				}
				
				info.items.add(item);
			}
			
			// Only successful results mark their createAt span as synced.
			updateRefreshResultState(ids);
		}
		
		Intent intentUpdate = new Intent("com.torlaren.minhang.yuan.notesupdater");
		intentUpdate.putExtra("notification", info);
		LogUtils.e(info.toString());
		cxt.sendBroadcast(intentUpdate);
	}
	
	public void notifyFavoriteRefreshResult(int code, List<Map<String, String>> ids, Boolean toClear) {
		NotesUpdaterNotification info = new NotesUpdaterNotification();
		
		info.code = code;
		info.token = notesUpdaterToken;
		info.updateType = updateType;
		info.clear = toClear;
		info.updateFlags = 0;
		
		info.items = new ArrayList<NotesUpdaterNotificationItem>();
		
		if (code == 0 && ids != null && ids.size() > 0) {
			// Every favorite id is reported as added, without a membership check.
			for (Map<String, String> idItem : ids) {
				NotesUpdaterNotificationItem item = new NotesUpdaterNotificationItem();
				item.combinId = idItem.get("combinId");
				{ 
					item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED;
					info.updateFlags |= NotesUpdaterNotification.NOTE_UPDATE_FLAG_ADDED;
				}
				
				info.items.add(item);
			}
			
			updateRefreshResultState(ids);
		}
		
		Intent intentUpdate = new Intent("com.torlaren.minhang.yuan.notesupdater");
		intentUpdate.putExtra("notification", info);
		LogUtils.i(info.toString());
		cxt.sendBroadcast(intentUpdate);
	}
	
	/*
	 * 相当于下拉刷新更新id列表
	 * */
	public void refresh() {
		// Fetches a page with since and until both 0 and no fracture id. The broadcast is then
		// rebuilt from the first LOADING_ITEM_COUNT items in the store.
		if (tryLockUpdating() == false) { return; }
		
		updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_LATEST;
		ensureStoreMgr();

		long since = 0;
		
		final NotesProtocol protocol = new NotesProtocol(since, 0, LOADING_ITEM_COUNT, from, userId, null, entry, isAllClass);
		
		XThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(final int code, HztException exception) {
				// Closes the loading layer on BaseActivity's static activity before any result
				// handling, whether the request succeeded or failed.
				BaseActivity.mActivity.closeLoadingLayer();
				boolean toClear = true;
				// On failure, noteItems is kept and clear is false, yet the cached store items are
				// still sent. On success, the list is emptied and clear=true tells the receiver to
				// drop what it shows.
				if (code != 0) {
					LogUtils.e(String.format("%s - refresh failed, code: %d", name, code));
					toClear = false;
				} else {
					noteItems = new ArrayList<NoteStoreItem>();
				}

				List<? extends AbstractStoreItem> storeItems = storeMgr.listWithLimit(LOADING_ITEM_COUNT);
				List<Map<String,String>> updatedIds = new ArrayList<Map<String, String>>();
				for (AbstractStoreItem storeItem : storeItems) {
					Note noteItem = NoteDao.getNoteByID(storeItem.extId);
					// Store items whose note row NoteDao cannot load are left out of the
					// broadcast.
					if (noteItem != null) {
						String combinId = MiscUtils.getCombinId(noteItem.createAt.getTimeInMillis(), noteItem.id);
						HashMap<String,String> dicId = new HashMap<String, String>();
						dicId.put("id", noteItem.id);
						dicId.put("combinId", combinId);
						updatedIds.add(dicId);
					}
				}
				
				notifyRefreshResult(code, updatedIds, toClear);
				disableUpdatingState();
			}
		});
		
		setProtocolThread(thread);
	}
	
	/*
	 * 刷新断层区间里的条目
	 * */
	public void refreshFracture(String combinFractureId) {
		// The null check runs first, so a null id returns without taking the flag.
		if (combinFractureId == null || tryLockUpdating() == false) { return; }
		
		updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_FRACTURE;
		ensureStoreMgr();
		
		long since = 0;
		long until = 0;
		
		// The bounds come from the nearest normal ids on either side of the fracture id in the
		// store. A missing neighbour leaves that bound at 0.
		String sinceCombindId = storeMgr.getNormalIdLessThan(combinFractureId);
		if (sinceCombindId != null) {
			since = MiscUtils.createAtFromCombinId(sinceCombindId);
		}
		
		String untilCombinId = storeMgr.getNormalIdGreatThan(combinFractureId);
		if (untilCombinId != null) {
			until = MiscUtils.createAtFromCombinId(untilCombinId);
		}
		
		final NotesProtocol protocol = new NotesProtocol(since, until, LOADING_ITEM_COUNT, from, userId, combinFractureId, this.entry, this.isAllClass);
		
		XThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				if (code != 0) {
					LogUtils.e(String.format("%s - refreshFracture failed, code:%d", name, code));
				}
				
				// Reports the ids the protocol itself updated, on success and failure alike.
				notifyRefreshResult(code, protocol.getUpdatedIds(), false);
				disableUpdatingState();
			}
		});
		
		setProtocolThread(thread);
	}
	
	/*
	 * 上拉获取更多
	 * */
	public void refreshMore() {
		if (tryLockUpdating() == false) { return; }
		
		LogUtils.i("GetMore - refreshMore...");
		
		updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_MORE;
		ensureStoreMgr();
		
		long until = 0;
		String untilCombinId = null;
		
		// The anchor is the last item whose itemType is not 1, found by scanning from the end.
		if (noteItems.size() > 0) {
			for (int i = noteItems.size() - 1; i >= 0; i--) {
				NoteStoreItem itemStore = noteItems.get(i);
				if (itemStore.itemType != 1) {
					until = MiscUtils.createAtFromCombinId(itemStore.combinId);
					untilCombinId = itemStore.combinId;
					break;
				}
			}
		}

		// With no anchor (an empty list, or only itemType 1 items), code 200 is broadcast with no
		// items and the flag is freed without a request.
		if (untilCombinId == null) {
			notifyRefreshResult(200, null, false);
			disableUpdatingState();
		} else {
			final String finalCombinId = untilCombinId;
			final NotesProtocol protocol = new NotesProtocol(0, until, LOADING_ITEM_COUNT, from, userId, null, this.entry, this.isAllClass);
			LogUtils.i(name + " - Do refreshMore..");
			
			XThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int code, HztException exception) {
					LogUtils.i(String.format("GetMore - refreshMore complete, code: %d",code));
					if (code != 0) {
						LogUtils.e(String.format("%s - refreshMore failed, code:%d", name, code));
					}
					
					// 转义单引号，避免拼接出错误的查询条件
					String whereClause = String.format("combin_id<'%s'", finalCombinId.replace("'", "''"));
					// Lists up to LOADING_ITEM_COUNT store items whose combin_id sorts below the
					// anchor. These are sent whether or not the request succeeded.
					List<? extends AbstractStoreItem> storeItems = storeMgr.listWithWhereClause(whereClause, false, LOADING_ITEM_COUNT);
					List<Map<String,String>> updatedIds = new ArrayList<Map<String, String>>();
					for (AbstractStoreItem storeItem : storeItems) {
						Note noteItem = NoteDao.getNoteByID(storeItem.extId);
						if (noteItem != null) {
							String combinId = MiscUtils.getCombinId(noteItem.createAt.getTimeInMillis(), noteItem.id);
							HashMap<String,String> dicId = new HashMap<String, String>();
							dicId.put("id", noteItem.id);
							dicId.put("combinId", combinId);
							updatedIds.add(dicId);
						}
					}
					
					notifyRefreshResult(code, updatedIds, false);
					disableUpdatingState();
				}
			});
			
			setProtocolThread(thread);
		}
	}
	
	/*
	 * 刷收藏列表，按已有条目数计算页码
	 * */
	public void favoriteRefresh() {
		if (tryLockUpdating() == false) { return; }
		
		updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_LATEST;
		ensureStoreMgr();
		
		int count = LOADING_ITEM_COUNT;
		// Example: 30 loaded items give page 30/25=1 and limit 50, so page 1 is fetched and up to
		// 50 store items are listed. With 0 items, page is 0 and limit is 25.
		int page = noteItems.size() / count;
		final int limit = (page + 1) * count;
		
		final FavoriteProtocol protocol = new FavoriteProtocol(page, count);
		
		XThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				if (code != 0) {
					LogUtils.e(String.format("%s - favorite refresh failed, code: %d", name, code));
				}

				List<? extends AbstractStoreItem> storeItems = storeMgr.listWithLimit(limit);
				List<Map<String,String>> updatedIds = new ArrayList<Map<String, String>>();
				for (AbstractStoreItem storeItem : storeItems) {
					Note noteItem = NoteDao.getNoteByID(storeItem.extId);
					if (noteItem != null) {
						String combinId = MiscUtils.getCombinId(noteItem.createAt.getTimeInMillis(), noteItem.id);
						HashMap<String,String> dicId = new HashMap<String, String>();
						dicId.put("id", noteItem.id);
						dicId.put("combinId", combinId);
						updatedIds.add(dicId);
					}
				}
				
				notifyFavoriteRefreshResult(code, updatedIds, false);
				disableUpdatingState();
			}
		});
		
		setProtocolThread(thread);
	}
	
	/*
	 * 通知面板更新有变化的笔记
	 * */
	public void notifyUpdateNotesComplete(List<String> combinIds) {
		// Empty or null input sends nothing. It broadcasts at once, because it runs while this
		// instance holds the flag.
		if (combinIds == null || combinIds.size() == 0) {
			return;
		}

		NotesUpdaterNotification info = new NotesUpdaterNotification();
		
		info.code = 0;
		info.token = notesUpdaterToken;
		info.updateType = updateType;
		info.clear = false;
		info.updateFlags = NotesUpdaterNotification.NOTE_UPDATE_FLAG_UPDATED;
		
		info.items = new ArrayList<NotesUpdaterNotificationItem>();
		for (String combinId : combinIds) {
			NotesUpdaterNotificationItem item = new NotesUpdaterNotificationItem();
			item.combinId = combinId;
			item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED;
			info.items.add(item);
		}
		
		Intent intentUpdate = new Intent("com.torlaren.minhang.yuan.notesupdater");
		intentUpdate.putExtra("notification", info);
		LogUtils.i(info.toString());
		cxt.sendBroadcast(intentUpdate);
	}
	
	/*
	 * 批量更新指定的笔记
	 * */
	public void updateNotes(List<String> ids) {
		// The empty check comes before locking, so an empty call never takes the flag. Duplicates
		// are collapsed by the HashSet. This path does not open the store.
		if (ids == null || ids.size() == 0) { return; }
		if (tryLockUpdating() == false) { return; }

		updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_REVIEW;
		LogUtils.i(name + "% - Do updateNotes..");
		Set<String> uniqueIds = new HashSet<String>(ids);
		final NoteBatchProtocol protocol = new NoteBatchProtocol(uniqueIds, false, false);
		
		XThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				// On failure nothing is broadcast; the flag is still released.
				if (code == 0) {
					notifyUpdateNotesComplete(protocol.getModifiedCombinIds());
				}
				
				disableUpdatingState();
			}
		});
		
		setProtocolThread(thread);
	}
	
	/*
	 * 取消当前正在执行的请求线程
	 * */
	public void cancel() {
		// Locks are taken in the order gUpdatingLock, then protocolThreadLock; setProtocolThread
		// takes only the inner one. cancel does not clear gUpdating or reset updateType, since
		// only disableUpdatingState does that.
		synchronized(gUpdatingLock) {
			if (gUpdating) {
				synchronized(protocolThreadLock) {
					if (protocolThread != null) {
						TaskUtil.cancelProtocol(protocolThread);
						protocolThread = null;
					}
				}
			}
		}
	}
	
	/**
	 * Removes the combinId from each fixed store, from the sender's user store when noteItem is
	 * given, and from the current account's user store. Any store that opens as null is skipped.
	 * It ends with a deleted notification using the given token.
	 */
	public static void removeNoteFromStores(String combinId, int token, Context cxt, Note noteItem) {
		if (combinId == null) {
			return;
		}

		StoreMgr storeMgr = StoreMgr.openHomeStore();
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);

		storeMgr = StoreMgr.openMyNotesStore();
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);

		storeMgr = StoreMgr.openPrivateNotesStore();
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);

		storeMgr = StoreMgr.openMyEntryNotesStore();
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);

		storeMgr = StoreMgr.openNoticeNotesStore(Note.NotesFromNotice);
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);
		
		storeMgr = StoreMgr.openNoticeNotesStore(Note.NotesFromNoticeSchool);
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);
		
		storeMgr = StoreMgr.openNoticeNotesStore(Note.NotesFromNoticeClass);
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);
		
		storeMgr = StoreMgr.openNoticeNotesStore(Note.NotesFromNoticeNurse);
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);
		
		storeMgr = StoreMgr.openDailySchoolNotesStore();
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);
		
		storeMgr = StoreMgr.openClassNotesStore();
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);
		
		storeMgr = StoreMgr.openNurseNotesStore();
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);
		
		storeMgr = StoreMgr.openParentNotesStore();
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);

		if (noteItem != null) {
			storeMgr = StoreMgr.openUserNotesStore(noteItem.senderId);
			if (storeMgr != null)
				storeMgr.removeByCombinId(combinId);
		}

		Account account = AccountDao.getCurrent();
		if (account != null) {
			storeMgr = StoreMgr.openUserNotesStore(account.userid);
			if (storeMgr != null)
				storeMgr.removeByCombinId(combinId);
		}
		
		storeMgr = StoreMgr.openSearchStore();
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);
		
		storeMgr = StoreMgr.openFavoriteStore();
		if (storeMgr != null)
			storeMgr.removeByCombinId(combinId);

		notifyNoteDeleted(combinId, token, cxt);
	}
	
	/**
	 * Uses token -1 and no note, so no sender store is touched.
	 */
	public static void removeNoteFromStores(String combinId, Context cxt) {
		removeNoteFromStores(combinId, -1, cxt, null);
	}
	
	/* 删除笔记：草稿直接在本地删除，其他笔记通过服务器删除后通知各板块 */
	public void removeNoteFromNetwork(String combinId) {
		if (combinId == null) {
			return;
		}
		
		final String id = MiscUtils.idFromCombinId(combinId);
		if (id == null) {
			return;
		}
		
		Note n = NoteDao.getNoteByID(id);
		// A note still being published is left alone. A draft is deleted locally inside one
		// database transaction, without any request, unless PublishService reports that it is
		// publishing this id.
		if (n != null && n.isPublishing()) {
			return;
		} else if (n != null && n.isDraft()) {
			String publishingNoteId = PublishService.getPublishingNoteId();
			if (publishingNoteId != null && id.equals(PublishService.getPublishingNoteId())) {
				return ;
			}
			
			try {
				HztApp.database.beginTransaction();
				
				NoteDao.deleteNoteById(id);
				removeNoteFromStores(combinId, notesUpdaterToken, cxt, n);

				notifyNoteDeleted(combinId, notesUpdaterToken, cxt);
				HztApp.database.setTransactionSuccessful();
			} finally {
				HztApp.database.endTransaction();
			}
			
			return ;
		}
		
		SubmitNoteProtocol protocol = SubmitNoteProtocol.deleteNote(id);
		XThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, HztException exception) {
				// 404 is handled like success, since the server no longer has the note, so it is
				// removed locally as well. Any other code sends a deleted notification that
				// carries the code and no items.
				if (code == 0 || code == 404) {
					Note noteItem = NoteDao.getNoteByID(id);
					removeNoteFromStores(combinId, notesUpdaterToken, cxt, noteItem);
				} else
					notifyNoteDeleted(combinId, notesUpdaterToken, code, cxt);
			}
		});
		
		setProtocolThread(thread);
	}
	
	/*
	 * 通知草稿被新笔记替换
	 * */
	public static void notifyNoteReplaced(Map<String, String> replacedInfo, Context cxt) {
		// Both keys must be present, or nothing is sent. Each call takes a fresh token from the
		// shared sequence.
		if (replacedInfo == null) {
			return;
		}

		String combinId = replacedInfo.get("combinId");
		String oldCombinId = replacedInfo.get("oldCombinId");
		if (combinId == null || oldCombinId == null) {
			return;
		}

		NotesUpdaterNotification info = new NotesUpdaterNotification();

		info.code = 0;
		info.token = stepNotesUpdaterTokenSequence();
		info.updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_DRAFT_UPDATED;
		info.clear = false;
		info.updateFlags = NotesUpdaterNotification.NOTE_UPDATE_FLAG_REPLACED;

		info.items = new ArrayList<NotesUpdaterNotificationItem>();

		{
			NotesUpdaterNotificationItem item = new NotesUpdaterNotificationItem();
			item.combinId = combinId;
			item.oldCombinId = oldCombinId;
			item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_REPLACED;
			info.items.add(item);
		}

		boolean notify = false;
		// The choice is made under gUpdatingLock, but the broadcast is sent outside it. A queued
		// notification is sent later by disableUpdatingState, after the running update has sent
		// its own.
		synchronized(gUpdatingLock) {
			if (gUpdating) {
				NotificationQueue.getInstance().enqueue(info);
			} else {
				notify = true;
			}
		}
		
		if (notify) {
			Intent intentUpdate = new Intent(
					"com.torlaren.minhang.yuan.notesupdater");
			intentUpdate.putExtra("notification", info);
			LogUtils.i(info.toString());
			cxt.sendBroadcast(intentUpdate);
		}
	}
	
	/*
	 * 在各存储中用新的combinId替换旧的
	 * */
	public static void updateNoteStoresItem(String oldCombinId, String combinId) {
		// Assumes NoteDao has the note. A missing row leaves note null, and the first field access
		// throws.
		String id = MiscUtils.idFromCombinId(combinId);
		Note note = NoteDao.getNoteByID(id);
		Map<String, String> userInfo = new HashMap<String, String>();
		userInfo.put("id", note.id);
		userInfo.put("combinId", combinId);

		try {
			HztApp.database.beginTransaction();
			
			// The note's flags pick the stores. The home store is always updated. Without xrep, my
			// notes and the current user's store are updated; a secret note also goes to the
			// private store; with xrep, the sender's store is updated instead. Example: a secret
			// note without xrep updates home, my notes and private.
			boolean hasXrep = (note.xrep != null) && (note.xrep.length() > 0);
			
			// All removals and inserts share one transaction, so they are committed together.
			StoreMgr mgr = StoreMgr.openHomeStore();
			mgr.removeByCombinId(oldCombinId);
			mgr.insertItem(userInfo, 2);

			if (! hasXrep) {
				mgr = StoreMgr.openMyNotesStore();	// 我的笔记
				mgr.removeByCombinId(oldCombinId);
				mgr.insertItem(userInfo, 2);
			}
			
			if (note.isSecret) {
				mgr = StoreMgr.openPrivateNotesStore();	// 私密区
				mgr.removeByCombinId(oldCombinId);
				mgr.insertItem(userInfo, 2);
			}
			
			if (! note.isSecret && ! hasXrep) {
				mgr = StoreMgr.openUserNotesStore(AccountDao.getCurrentUserId());
				mgr.removeByCombinId(oldCombinId);
				mgr.insertItem(userInfo, 2);
			}
			
			if (hasXrep) {
				mgr = StoreMgr.openUserNotesStore(note.senderId);
				mgr.removeByCombinId(oldCombinId);
				mgr.insertItem(userInfo, 2);
			}
			
			HztApp.database.setTransactionSuccessful();
		} finally {
			HztApp.database.endTransaction();
		}
	}
	
	public static void notifyNoteOnTopReplaced(Map<String, String> replacedInfo, Context cxt) {
		if (replacedInfo == null) {
			return;
		}
		
		String combinId = replacedInfo.get("combinId");
		String oldCombinId = replacedInfo.get("oldCombinId");
		if (combinId == null || oldCombinId == null) {
			return;
		}

		// The stores are updated before the notification is built, so receivers that read the
		// stores see the new combinId.
		updateNoteStoresItem(oldCombinId, combinId);
		
		NotesUpdaterNotification info = new NotesUpdaterNotification();

		info.code = 0;
		info.token = stepNotesUpdaterTokenSequence();
		info.updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_ON_TOP;
		info.clear = false;
		info.updateFlags = NotesUpdaterNotification.NOTE_UPDATE_FLAG_REPLACED;

		info.items = new ArrayList<NotesUpdaterNotificationItem>();

		{
			NotesUpdaterNotificationItem item = new NotesUpdaterNotificationItem();
			item.combinId = combinId;
			item.oldCombinId = oldCombinId;
			item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_REPLACED;
			info.items.add(item);
		}

		boolean notify = false;
		synchronized(gUpdatingLock) {
			if (gUpdating) {
				NotificationQueue.getInstance().enqueue(info);
			} else {
				notify = true;
			}
		}

		if (notify) {
			Intent intentUpdate = new Intent(
					"com.torlaren.minhang.yuan.notesupdater");
			intentUpdate.putExtra("notification", info);
			LogUtils.i(info.toString());
			cxt.sendBroadcast(intentUpdate);
		}
	}
	
	/* 笔记删除的通知 */
	public static void notifyNoteDeleted(String combinId, int token, int code, Context cxt) {
		if (combinId == null) {
			return;
		}
		
		NotesUpdaterNotification info = new NotesUpdaterNotification();

		info.code = code;
		info.token = token;
		info.updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_DELETED;
		info.clear = false;
		
		info.items = new ArrayList<NotesUpdaterNotificationItem>();
		// Only code 0 adds the deleted item and flag. Other codes send an empty list and leave
		// updateFlags unassigned here.
		if (code == 0) {
			info.updateFlags = NotesUpdaterNotification.NOTE_UPDATE_FLAG_DELETED;
			NotesUpdaterNotificationItem item = new NotesUpdaterNotificationItem();
			item.combinId = combinId;
			item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_DELETED;
			info.items.add(item);
		}
		
		boolean notify = false;
		synchronized(gUpdatingLock) {
			if (gUpdating) {
				NotificationQueue.getInstance().enqueue(info);
			} else {
				notify = true;
			}
		}
		
		if (notify) {
			Intent intentUpdate = new Intent(
					"com.torlaren.minhang.yuan.notesupdater");
			intentUpdate.putExtra("notification", info);
			LogUtils.i(info.toString());
			cxt.sendBroadcast(intentUpdate);
		}
	}
	
	/**
	 * Defaults the code to 0, so the deleted item is included.
	 */
	public static void notifyNoteDeleted(String combinId, int token, Context cxt) {
		notifyNoteDeleted(combinId, token, 0, cxt);
	}
	
	/**
	 * Defaults the token to -1.
	 */
	public static void notifyNoteDeleted(String combinId, Context cxt) {
		notifyNoteDeleted(combinId, -1, cxt);
	}
	
	
	public static void notifyNotesUpdated(List<String> combinIds, Context cxt) {
		if (combinIds == null || combinIds.size() == 0) {
			return;
		}
		
		NotesUpdaterNotification info = new NotesUpdaterNotification();

		info.code = 0;
		// Token -1 is used because no instance sent this notification.
		info.token = -1;
		info.updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_NOTE_UPDATED;
		info.clear = false;

		info.updateFlags = NotesUpdaterNotification.NOTE_UPDATE_FLAG_UPDATED;
		info.items = new ArrayList<NotesUpdaterNotificationItem>();
		
		for (String combinId : combinIds) {
			NotesUpdaterNotificationItem item = new NotesUpdaterNotificationItem();
			item.combinId = combinId;
			item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED;
			info.items.add(item);
		}
		
		boolean notify = false;
		synchronized(gUpdatingLock) {
			if (gUpdating) {
				NotificationQueue.getInstance().enqueue(info);
			} else {
				notify = true;
			}
		}
		
		if (notify) {
			Intent intentUpdate = new Intent(
					"com.torlaren.minhang.yuan.notesupdater");
			intentUpdate.putExtra("notification", info);
			LogUtils.i(info.toString());
			cxt.sendBroadcast(intentUpdate);
		}
	}
	
	
	/**
	 * Wraps a single non-null combinId in a list for notifyNotesUpdated.
	 */
	public static void notifyNoteUpdated(String combinId, Context cxt) {
		if (combinId == null) {
			return;
		}
		
		List<String> combinIds = new ArrayList<String>();
		combinIds.add(combinId);
		
		notifyNotesUpdated(combinIds, cxt);
	}
	
	/**
	 * Sends a single added item with token -1, queued while any update holds the flag.
	 */
	public static void notifySleepNoteAdded(String combinId, Context cxt) {
		if (combinId == null) {
			return;
		}
		
		NotesUpdaterNotification info = new NotesUpdaterNotification();

		info.code = 0;
		info.token = -1;
		info.updateType = NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_SLEEP_NOTE_ADDED;
		info.clear = false;

		info.updateFlags = NotesUpdaterNotification.NOTE_UPDATE_FLAG_ADDED;
		info.items = new ArrayList<NotesUpdaterNotificationItem>();
		
		NotesUpdaterNotificationItem item = new NotesUpdaterNotificationItem();
		item.combinId = combinId;
		item.type = NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED;
		info.items.add(item);
		
		boolean notify = false;
		synchronized(gUpdatingLock) {
			if (gUpdating) {
				NotificationQueue.getInstance().enqueue(info);
			} else {
				notify = true;
			}
		}
		
		if (notify) {
			Intent intentUpdate = new Intent(
					"com.torlaren.minhang.yuan.notesupdater");
			intentUpdate.putExtra("notification", info);
			LogUtils.i(info.toString());
			cxt.sendBroadcast(intentUpdate);
		}
	}
	
	
}
