/*
 * Keeps an ordered cache of combinId keys for one named list, such as a feed or a user's notes, in
 * the item table of moClass, with each row tagged by the list's store id. The static open methods
 * look up or create the Store row, then set the item class and whether the list is sorted.
 * insert(listId, merge, prevCombinId) compares each downloaded page with the cached range and
 * writes it inside one database transaction. Depending on that comparison it appends newer ids,
 * appends older ids, merges, or replaces the span around a gap. A gap between a page and the
 * cached top is marked by a fracture item, and removeByCombinId drops surplus markers. The list
 * methods read rows back by combinId for sorted stores and by identity otherwise.
 */
package com.torlaren.minhang.yuan.dao;

import android.database.Cursor;
import android.util.Log;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.db.PersistenceHelper;
import com.torlaren.minhang.yuan.entity.AbstractStoreItem;
import com.torlaren.minhang.yuan.entity.AbstractUserSpecEntity;
import com.torlaren.minhang.yuan.entity.NoteStoreItem;
import com.torlaren.minhang.yuan.entity.Store;
import com.torlaren.minhang.yuan.entity.TopicStoreItem;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.MiscUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**存储某个列表的combinId，有序存储时按从大到小排列，
 * 中间未加载的部分用豁口(fracture)项标记
 */
public class StoreMgr {
    /**
     * Key of the Store row resolved by getStoreId; every query, delete and insert here filters or
     * stamps rows with it, so stores of the same item class share one table.
     */
    private long storeId; //对应store表中的主键
    private String storeName; //store的名称
    /**
     * openStore sets this to 0, so until setPageSize is called the listId.size() == pageSize
     * checks in insert never match a non-empty page and no fracture is written.
     */
    private int pageSize;
    /**
     * Entity class instantiated reflectively for each new row and mapped to its table by
     * PersistenceHelper; NoteStoreItem unless openForumTopicStore replaces it.
     */
    private Class<? extends AbstractStoreItem> moClass;
    //是否按combinId排序
    private boolean bSortedStore;
    
    /**
     * Appended to every store name except the demo store's, so each account gets its own store
     * rows.
     */
    private static String getUniqueStringForUser() {
        return AbstractUserSpecEntity.buildAccountIdentity();
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Returns the id of the first Store row with this name, inserting a new row of the given type
     * when none exists. The type only matters on creation, so an existing row keeps its stored
     * type. If the insert returns 0, that 0 becomes the store id.
     */
    static private long getStoreId(String name, Store.StoreType type) {
        long storeId = 0;
        List<Store> listStore = AbstractDao.getAll(Store.class, false,
                "store_name=?", new String[]{name}, null, null, null, null);
        Store store;
        if(listStore.size() == 0) {
            LogUtils.d("getStoreId, insert a new store");
            store = new Store();
            store.storeName = name;
            store.type = type;
            store.identity = AbstractDao.insert(store);
        }
        else {
            store = listStore.get(0);
        }
        storeId = store.identity;
        return storeId;
    }
    
    /**
     * Shared setup for every open method: the Store row is resolved as ENUM_ST_NOTE, items use
     * NoteStoreItem and pageSize starts at 0. Callers then set bSortedStore, and the forum store
     * also swaps moClass.
     */
    static private StoreMgr openStore(String storeName) {
        StoreMgr store = new StoreMgr();
        store.storeId = getStoreId(storeName, Store.StoreType.ENUM_ST_NOTE);
        store.moClass = NoteStoreItem.class;
        store.storeName = storeName;
        store.pageSize = 0;

        return store;
    }
    
    static public StoreMgr openDemoStore() {
        StoreMgr store = openStore("Demo");
        store.bSortedStore = true;
        return store;
    }
    
    static public StoreMgr openHomeStore() {
        StoreMgr store = openStore("home" + getUniqueStringForUser());
        store.bSortedStore = true;
        return store;
    }

    static public StoreMgr openMyNotesStore() {
        StoreMgr store = openStore("my" + getUniqueStringForUser());
        store.bSortedStore = true;
        return store;
    }

    /**
     * The flag is part of the name, so each flag value keeps a separate notice list for the
     * account.
     */
    static public StoreMgr openNoticeNotesStore(int flag) {
        StoreMgr store = openStore("notice_" + getUniqueStringForUser() + "_" + flag);
        store.bSortedStore = true;
        return store;
    }

    static public StoreMgr openDailySchoolNotesStore() {
        StoreMgr store = openStore("dailyshcool" + getUniqueStringForUser());
        store.bSortedStore = true;
        return store;
    }

    static public StoreMgr openClassNotesStore() {
        StoreMgr store = openStore("class" + getUniqueStringForUser());
        store.bSortedStore = true;
        return store;
    }

    static public StoreMgr openNurseNotesStore() {
        StoreMgr store = openStore("nurse" + getUniqueStringForUser());
        store.bSortedStore = true;
        return store;
    }

    static public StoreMgr openParentNotesStore() {
        StoreMgr store = openStore("parent" + getUniqueStringForUser());
        store.bSortedStore = true;
        return store;
    }

    static public StoreMgr openMyEntryNotesStore() {
        StoreMgr store = openStore("entry" + getUniqueStringForUser());
        store.bSortedStore = true;
        return store;
    }
    
    static public StoreMgr openPrivateNotesStore() {
        StoreMgr store = openStore("private" + getUniqueStringForUser());
        store.bSortedStore = true;
        return store;
    }

    /**
     * Both the current account identity and the viewed userId go into the name, so the same user
     * seen from two accounts gets two separate stores.
     */
    static public StoreMgr openUserNotesStore(String userId) {
        StoreMgr store = openStore("user_" + getUniqueStringForUser() + "_" + userId);
        store.bSortedStore = true;
        return store;
    }

    static public StoreMgr openUserPostStore(String userId) {
        StoreMgr store = openStore("user_post_" + getUniqueStringForUser() + "_" + userId);
        store.bSortedStore = true;
        return store;
    }
    //搜索结果
    static public StoreMgr openSearchStore() {
        StoreMgr store = openStore("search_" + getUniqueStringForUser());
        store.bSortedStore = true;
        return store;
    }
    //我的收藏列表 
    static public StoreMgr openFavoriteStore() {
        // Unsorted store: preprocessIds returns ids as given, duplicates included, insertFracture
        // writes nothing, and listings order by identity instead of combinId.
        StoreMgr store = openStore("favorite_" + getUniqueStringForUser());
        store.bSortedStore = false;
        return store;
    }
    
    static public StoreMgr openForumTopicStore(String forumId) {
        StoreMgr store = openStore("forum_" + getUniqueStringForUser() + "_" + forumId);
        store.bSortedStore = true;
        // Set after openStore, so the Store row was resolved as ENUM_ST_NOTE while the items go to
        // the TopicStoreItem table.
        store.moClass = TopicStoreItem.class;
        return store;
    }
    
    public String getName() {
        return this.storeName;
    }
    
    /**
     * For sorted stores, drops duplicates through a HashSet and sorts the rest in descending
     * string order; for example ["3","8","3","6"] becomes ["8","6","3"]. insert and mergeIds rely
     * on index 0 being the max and the last index the min. The comparison is lexicographic, so
     * "10" sorts below "9" unless ids have equal length.
     */
    private List<String> preprocessIds(List<String> ids) {
        if(!bSortedStore) {
            return ids;
        }
        //sort desc
        Set<String> setNew = new HashSet<String>(ids);
        List<String> listId = new ArrayList<String>(setNew);
        Comparator<String> comp = new Comparator<String>() {
            @Override
            public int compare(String object1, String object2) {
                return object2.compareTo(object1);
            }
        };
        Collections.sort(listId, comp);
        return listId;
    }

    /**
     * Deletes every row in this store with exactly this combinId, whatever its item type or
     * fracture flag; returns true when at least one row was removed.
     */
    private boolean deleteByCombinId(String combinId) {
        int nRow = HztApp.database.delete(PersistenceHelper.getTableName(moClass),
                "store_id=?" + " and " + "combin_id=?", 
                new String[]{String.valueOf(storeId), combinId});
        return nRow > 0;
    }

    public boolean containsCombinId(String combinId) {
        int nCount = AbstractDao.queryCount(moClass, false,
                "store_id=?" + " and " + "combin_id=?",
                new String[]{String.valueOf(storeId), combinId},
                null, null, null, null);
        return nCount > 0;
    }
    
    /**
     * Deletes the inclusive combinId range [minId, maxId] in this store but keeps item_type 1
     * rows, the type insertDraft writes; fracture rows in the range are removed too. It returns
     * false when nothing matched, and the callers in insert then skip the reinsert and leave the
     * transaction uncommitted.
     */
    private boolean removeIds(String maxId, String minId){
        int nRow = HztApp.database.delete(PersistenceHelper.getTableName(moClass), 
                "store_id=?"+ 
                        " and " + "combin_id>=?" + 
                        " and " + "combin_id<=?" + 
                        " and " + "item_type!=1",
                new String[]{String.valueOf(storeId), minId, maxId});
        return nRow > 0;
    }
    /**
     * Inserts listId entries from first up to but not including last as non-fracture rows, with
     * extId derived from each combinId by MiscUtils.idFromCombinId. It stops at the first insert
     * that returns 0, or at any exception, and returns false. Rows already written remain unless
     * the caller's transaction rolls back.
     */
    private boolean insert(List<String> listId, int first, int last) {
        boolean result = true;
        if(last <= first)
            return result;
        try {
            for(int i = first; i < last; i++) {
                AbstractStoreItem item = moClass.newInstance();
                item.combinId = listId.get(i);
                item.extId = MiscUtils.idFromCombinId(item.combinId);
                item.storeId = storeId;
                item.isFractureItem = false;
                long id = AbstractDao.insert(item); 
                if(id == 0) {
                    result = false; 
                    break;
                }
            }
        }
        catch (Exception e) {
            LogUtils.e("insert error:" + e.getMessage());
            result = false;
        }
        return result;
    }
    
    /**
     * Public variant that inserts the whole list in the given order, with no sorting, no range
     * checks and no transaction of its own; a null list counts as success.
     */
    public boolean insert(List<String> listId) {
        boolean result = true;
        if(null == listId) {
            return result;
        }
        try {
            for(String strId : listId) {
                AbstractStoreItem item = moClass.newInstance();
                item.combinId = strId;
                item.extId = MiscUtils.idFromCombinId(item.combinId);
                item.storeId = storeId;
                item.isFractureItem = false;
                long id = AbstractDao.insert(item); 
                if(id == 0) {
                    result = false;
                    break;
                }
            }
        }
        catch (Exception e) {
            LogUtils.e("insert error:" + e.getMessage());
            result = false;
        }
        return result;
    }
    
    /**
     * Merges a descending, duplicate-free page into the cached rows of the same combinId range by
     * walking both lists downward like a merge step. Equal ids re-save the cached row through
     * update; a page id above the current cached id is queued for insert; a smaller one advances
     * the cached cursor. Example, page [9,7,5] against cached [9,6,5]: 9=9 update, 7>6 queue 7,
     * 5<6 skip 6, 5=5 update, so only 7 is inserted. An update that changes no row returns false
     * at once.
     */
    private boolean mergeIds(List<String> sortedIds) {
        boolean result = true;
        // sortedIds must be non-empty; its first and last entries bound the cached rows that are
        // read.
        String maxId = sortedIds.get(0);
        String minId = sortedIds.get(sortedIds.size() - 1);
        List<? extends AbstractStoreItem> oldIds = AbstractDao.getAll(moClass, false, 
                "store_id=?"+ 
                        " and " + "combin_id>=?" + 
                        " and " + "combin_id<=?",
                new String[]{String.valueOf(storeId), minId, maxId}, 
                null, null, 
                "combin_id desc",
                null);
        if(0 == oldIds.size()) {
            result = insert(sortedIds, 0, sortedIds.size());
        } else {
            List<String> toInsertIds = new ArrayList<String>();
            int idxNew = 0;
            int idxOld = 0;
            do {
                String newId = sortedIds.get(idxNew);
                String oldId = oldIds.get(idxOld).combinId;
                int ret = newId.compareTo(oldId);
                if(ret == 0) {
                    AbstractStoreItem item = oldIds.get(idxOld);
                    int count = AbstractDao.update(item);
                    if(count == 0) {
                        return false;
                    }
                    idxNew++;
                    idxOld++;
                } else if(ret > 0) { //new bigger
                    toInsertIds.add(sortedIds.get(idxNew)); //to be inserted
                    idxNew++;
                } else {
                    idxOld++; //new smaller, use old
                }
            } while(idxNew < sortedIds.size() && idxOld < oldIds.size());

            // Page ids left after the cached rows run out are all smaller than every cached row in
            // range and are queued. Cached rows left when the page runs out stay untouched.
            if( idxNew < sortedIds.size() && idxOld == oldIds.size()) {
                //appended to end
                for(; idxNew < sortedIds.size(); idxNew++) {
                    toInsertIds.add(sortedIds.get(idxNew));
                }
            }
            
            result = toInsertIds.size() > 0? insert(toInsertIds, 0, toInsertIds.size()) : true;
        }
        
        return result;
    }
    
    /**
     * Builds the fracture key from minId. The characters after index 33 are parsed as a hex number
     * and incremented, then written back as at least six lowercase hex digits behind the first 33
     * characters. Example: suffix 00000f becomes 000010, so with a six-digit suffix the new key
     * sorts just above minId.
     */
    private String calcFracture(String minId, String maxId) {
		int minNumId = Integer.valueOf(minId.substring(33), 16);
		int fractureNumId = minNumId + 1;
		return String.format("%s%06x", minId.substring(0, 33),
				fractureNumId);
	}
    
    /**
     * Writes one fracture row, keyed just above minId, only for a sorted store and only when maxId
     * is strictly greater than minId; otherwise it returns true without writing. In insert, minId
     * is the cached bound below the unloaded span and maxId is the new page's bottom, so the
     * marker falls inside the gap.
     */
    private boolean insertFracture(String minId, String maxId){
        boolean result = true;
        if(maxId.compareTo(minId) > 0 && bSortedStore) {
            try {
                String fractureId = calcFracture(minId, maxId);
                AbstractStoreItem item = moClass.newInstance();
                item.combinId = fractureId;
                item.extId = MiscUtils.idFromCombinId(item.combinId);
                item.storeId = storeId;
                item.isFractureItem = true;
                long id = AbstractDao.insert(item);
                if(id == 0) {
                    result = false;
                }
            }
            catch (Exception e) {
                LogUtils.e("insert error:" + e.getMessage());
                result = false;
            } 
        }
        return result; 
    }
    
    /**
     * MAX(combin_id) over every row of this store, drafts and fractures included. It returns null
     * when the cursor is null or when the store is empty and the aggregate yields NULL.
     */
    private String getStoreMaxId() {
        String value = null;
        Cursor cursor = HztApp.database.rawQuery("SELECT MAX(combin_id)"
                + " from " + PersistenceHelper.getTableName(moClass)
                + " WHERE store_id=?", new String[] { String.valueOf(storeId) });
        if (cursor == null) {
            return value;
        }
        try {
            while (cursor.moveToNext()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtils.e(e);
        } finally {
            cursor.close();
        }
        return value;
    }
    
    /**
     * Same query with MIN; insert uses this pair to decide whether a page lies above, below or
     * inside the cached range.
     */
    private String getStoreMinId() {
        String value = null;
        Cursor cursor = HztApp.database.rawQuery("SELECT MIN(combin_id)" 
                + " from " + PersistenceHelper.getTableName(moClass)
                + " WHERE store_id=?", new String[] { String.valueOf(storeId) });
        if (cursor == null) {
            return value;
        }
        try {
            while (cursor.moveToNext()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtils.e(e);
        } finally {
            cursor.close();
        }
        return value;
    }

    public boolean isSorted() {
        return bSortedStore;
    }
    
    /**
     * Counts every row of this store, drafts and fracture items included; insert takes its plain
     * first-fill path only when this is 0.
     */
    public int getTotal() {
        return AbstractDao.queryCount(moClass, false,
                "store_id=?",
                new String[] { String.valueOf(storeId) }, null, null, null, null); 
    }
    
    /**
     * Nearest item_type 0 combinId strictly below the given one by SQL text order, or null when
     * none exists.
     */
    public String getNormalIdLessThan(String combinId) {
        String value = null;
        Cursor cursor = HztApp.database.rawQuery("SELECT MAX(combin_id)"
                + " from " + PersistenceHelper.getTableName(moClass)
                + " WHERE store_id=?"
                + " and combin_id<?"
                + " and item_type=0", 
                new String[] { String.valueOf(storeId), combinId });
        if (cursor == null) {
            return value;
        }
        try {
            while (cursor.moveToNext()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtils.e(e);
        } finally {
            cursor.close();
        }
        return value;
    }
    
    /**
     * Nearest item_type 0 combinId strictly above the given one, or null when none exists.
     */
    public String getNormalIdGreatThan(String combinId) {
        String value = null;
        Cursor cursor = HztApp.database.rawQuery("SELECT MIN(combin_id)"
                + " from " + PersistenceHelper.getTableName(moClass)
                + " WHERE store_id=?"
                + " and combin_id>?"
                + " and item_type=0", 
                new String[] { String.valueOf(storeId), combinId });
        if (cursor == null) {
            return value;
        }
        try {
            while (cursor.moveToNext()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtils.e(e);
        } finally {
            cursor.close();
        }
        return value;
    }
    
    /**
     * Deletes all rows of this store, drafts included; returns false when the store was already
     * empty.
     */
    public boolean cleanAll() {
        int nRow = HztApp.database.delete(PersistenceHelper.getTableName(moClass), 
                "store_id=?", 
                new String[]{String.valueOf(storeId)});
        return nRow > 0;
    }
    
    /**
     * Same as cleanAll but keeps the item_type 1 rows that insertDraft writes.
     */
    public boolean cleanAllExceptDraft() {
        int nRow = HztApp.database.delete(PersistenceHelper.getTableName(moClass), 
                "store_id=?" + " and " + "item_type!=1", 
                new String[]{String.valueOf(storeId)});
        return nRow > 0;
    }
    
    /**
     * Deletes one id; when its item_type 0 neighbours on both sides are fracture items, it also
     * deletes the lower one, so a single gap keeps one marker. If the id has no such neighbour on
     * one side, only the id is deleted. Otherwise up to three item_type 0 rows from the lower to
     * the upper neighbour are read in ascending order. With three rows the ends are the
     * neighbours; with two, the id itself is not type 0 and the two rows are its neighbours.
     * Returns false when the id is absent.
     */
    public boolean removeByCombinId(String combinId) {
        boolean result = false;
        if(containsCombinId(combinId)) {
            String maxId = getNormalIdGreatThan(combinId);
            String minId = getNormalIdLessThan(combinId);
            if(maxId == null || minId == null) { //id is the first or last one
                result = deleteByCombinId(combinId);
            } else {
                List<? extends AbstractStoreItem> listItem = listWithWhereClause( 
                        "combin_id>=" + "'"+ minId + "'" + 
                        " and " + "combin_id<=" + "'" + maxId + "'" +
                        " and " + "item_type=0", false, 3);
                if(listItem.size() > 1) {
                    AbstractStoreItem lowItem = listItem.get(0);
                    AbstractStoreItem upItem;
                    if(listItem.size() == 3) {
                        upItem = listItem.get(2);
                    } else {
                        upItem = listItem.get(1);
                    }
                    result = true;
                    try {
                        HztApp.database.beginTransaction();
                        if(lowItem.isFractureItem && upItem.isFractureItem) {
                            result = deleteByCombinId(lowItem.combinId);
                        } 
                        if(result) {
                            result = deleteByCombinId(combinId);
                        }
                        if(result) {
                            HztApp.database.setTransactionSuccessful();    
                        }
                    } finally {
                         HztApp.database.endTransaction();
                    }
                } else {
                    result = deleteByCombinId(combinId);
                }
            }
        }
        return result;
    }

    /**
     * Writes one downloaded page into the cache. An empty page only removes prevCombinId, when
     * given, through removeByCombinId and reports success. Otherwise the page is deduplicated and
     * sorted, then compared with the cached bounds: a max above the cached max is newer data, a
     * min below the cached min is older data, and anything else lies within the cache. merge
     * selects mergeIds over insert-only or remove-and-reinsert. Every write runs in one
     * transaction that commits only if result stays true.
     */
    public boolean insert(List<String> listId, boolean merge, String prevCombinId) {
        boolean result;
        if(listId.isEmpty()) {
            if(null != prevCombinId) {
                removeByCombinId(prevCombinId);
            }
            result = true;
        } else {
            List<String> sortedIds = this.preprocessIds(listId);
            String maxId = sortedIds.get(0);
            String minId = sortedIds.get(sortedIds.size() - 1);
            LogUtils.d("StoreMgr preprocessIds maxId:" + maxId + " minId:" + minId);
            int nTotalCount = getTotal();
            LogUtils.d("StoreMgr current total count : " + nTotalCount);
            try {
                HztApp.database.beginTransaction();
                // Empty store: the whole page is written and no fracture is added, even for a full
                // page.
                if(nTotalCount == 0) {
                    result = insert(sortedIds, 0, sortedIds.size());
                } else {
                    // These bounds cover every row, drafts and fractures included, so such rows
                    // widen the range a page is compared against.
                    String storeMaxId = getStoreMaxId();
                    String storeMinId = getStoreMinId();
                    LogUtils.d("StoreMgr storeMaxId:" + storeMaxId + " storeMinId:" + storeMinId);
                    if(maxId.compareTo(storeMaxId) > 0) {
                        //maxId > storeMaxId, new data
                        if(!merge){
                            //只插入大于storeMaxId的部分
                            int i;
                            // i stops at the first id not above storeMaxId. Example: store max "5",
                            // page ["8","6","3"] -> inserts "8","6".
                            for(i = 0; i < sortedIds.size(); i++) {
                                if(sortedIds.get(i).compareTo(storeMaxId) <= 0) {
                                    break;
                                }
                            }
                            result = insert(sortedIds, 0, i);
                        } else {
                            result = mergeIds(sortedIds);
                        }
                        //minId > storeMaxId, 中间包含还没加载的豁口，要判断
                        if(result && minId.compareTo(storeMaxId) > 0 && listId.size() == pageSize) {
                            //出现了豁口
                            LogUtils.d("StoreMgr insertFracture item.");
                            // A full page whose lowest id is still above the old top may have
                            // skipped ids between them, so a fracture is written just above
                            // storeMaxId. A shorter page is taken to reach the old top, and no
                            // marker is added.
                            result = insertFracture(storeMaxId, minId);
                        }
                    } else if(minId.compareTo(storeMinId) < 0) {
                        //往老了翻页，老帖子或者最开始的，没有豁口的概念
                        if(!merge) {
                            // i stops at the first id below storeMinId, and only ids from i onward
                            // are inserted, so ids overlapping the cache are skipped. Example:
                            // store min "4", page ["6","4","2","1"] gives i=2 and inserts "2","1".
                            int i;
                            for(i = 0; i < sortedIds.size(); i++) {
                                if(sortedIds.get(i).compareTo(storeMinId) < 0) {
                                    break; 
                                }
                            }
                            result = insert(sortedIds, i, sortedIds.size());
                            LogUtils.d("StoreMgr insert newIds from " + i + " to " + sortedIds.size() + ", result:" + result);
                        } else {
                            result = mergeIds(sortedIds);
                        }
                    } else { 
                        //fall here: storeMinId <= minId, maxId <= storeMaxId
                        if(prevCombinId != null) {
                            //从豁口处加载，替换豁口附近的数据
                            String nearGreatId = getNormalIdGreatThan(prevCombinId);
                            String nearLessId = getNormalIdLessThan(prevCombinId);
                            // The top of the range to clear is the higher of prevCombinId's upper
                            // normal neighbour and the page max.
                            String removedMax = nearGreatId;
                            if(nearGreatId.compareTo(maxId) < 0) {
                                removedMax = maxId;
                            }
                            // If the lower neighbour is at or above the page min, the page covers
                            // the whole gap: [minId, removedMax] is cleared and refilled and no
                            // marker is added. Otherwise only the rows down to prevCombinId,
                            // itself included, are cleared. A full page then gets a new fracture
                            // just above nearLessId for the part still unloaded.
                            if(nearLessId.compareTo(minId) >= 0) {
                                result = removeIds(removedMax, minId);
                                LogUtils.d("StoreMgr removeIds newIds from " + removedMax + " to " + minId + ", result:" + result);
                                if(result) {
                                    result = insert(sortedIds, 0, sortedIds.size());
                                    LogUtils.d("StoreMgr insert newIds from 0 to " + sortedIds.size() + ", result:" + result);
                                }
                            } else {
                                result = removeIds(removedMax, prevCombinId);
                                LogUtils.d("StoreMgr removeIds newIds from " + removedMax + " to " + prevCombinId + ", result:" + result);
                                if(result) {
                                    result = insert(sortedIds, 0, sortedIds.size());
                                    LogUtils.d("StoreMgr insert newIds from 0 to " + sortedIds.size() + ", result:" + result);
                                }
                                //中间还包含还没加载的豁口，要判断
                                if(result && listId.size() == pageSize) {
                                    LogUtils.d("StoreMgr insertFracture item.");
                                    result = insertFracture(nearLessId, minId);
                                }
                            }
                        } else {
                            // Page inside the cached range with no gap: merge keeps existing rows
                            // and adds missing ones, while the other path replaces every non-draft
                            // row in [minId, maxId] with the page.
                            if(merge) {
                                result = mergeIds(sortedIds);
                                LogUtils.d("StoreMgr mergeIds result:" + result);
                            } else {
                                result = removeIds(maxId, minId);
                                LogUtils.d("StoreMgr removeIds newIds from " + maxId + " to " + minId + ", result:" + result);
                                if(result) {
                                    result = insert(sortedIds, 0, sortedIds.size());
                                    LogUtils.d("StoreMgr insert newIds from 0 to " + sortedIds.size() + ", result:" + result);
                                }
                            }
                            
                        }
                    }
                }
                // Any false result leaves the transaction unmarked, so endTransaction rolls back
                // every delete and insert made in this call.
                if(result) {
                    HztApp.database.setTransactionSuccessful();
                }
            } finally {
                HztApp.database.endTransaction();
            }
        }
        return result; 
    }
    
    /**
     * Adds an item_type 1 (draft) row whose combinId and extId come straight from the "combinId"
     * and "id" params, with no duplicate check and no sorting. cleanAllExceptDraft and removeIds
     * never delete these rows.
     */
    public boolean insertDraft(Map<String, String> params) {
        boolean result = true;
        try {
            AbstractStoreItem item = moClass.newInstance();
            item.combinId = params.get("combinId");
            item.extId = params.get("id");
            item.storeId = storeId;
            item.isFractureItem = false;
            item.itemType = 1;
            long id = AbstractDao.insert(item); 
            if(id == 0) {
                result = false;
            }
         }
         catch (Exception e) {
             LogUtils.e("insertDraft error:" + e.getMessage());
             result = false;
         }

        return result;
    }
    
    /**
     * Adds one row of the given item type keyed by the "id" param and returns false when that key
     * is missing. If this store already has a row with that ext_id, it returns true without
     * writing. combinId is set only when the params contain it.
     */
    public boolean insertItem(Map<String, String> params, int itemType) {
        boolean result = true;
        String extId = params.get("id");
        if(extId == null) {
            result = false;
        } else {
            int count = AbstractDao.queryCount(moClass, false, "ext_id=? and " + 
                    "store_id=?", new String[] {
                extId, String.valueOf(storeId)
            }, null, null, null, null);
            if (count > 0) {
                return result;
            }
            try {
                AbstractStoreItem item = moClass.newInstance();
                String tempCombinId = params.get("combinId");
                if (tempCombinId != null) {
                    item.combinId = tempCombinId;
                }
                item.extId = extId;
                item.storeId = storeId;
                item.isFractureItem = false;
                item.itemType = itemType;
                long id = AbstractDao.insert(item);
                if (id == 0) {
                    result = false;
                }
            }
            catch (Exception e) {
                LogUtils.e("insertItem error:" + e.getMessage());
                result = false;
            }
        }

        return result;
    }
   
    /**
     * Sorted stores list the highest combinId first; others list by identity ascending. A count of
     * 0 or less means no LIMIT.
     */
    public List<? extends AbstractStoreItem> listWithLimit(int count) {
        String orderBy;
        if(bSortedStore) {
            orderBy = "combin_id desc";
        }else{
            orderBy = "identity asc";
        }
        return AbstractDao.getAll(moClass, false,
                "store_id=?",
                new String[] { String.valueOf(storeId) }, null, null, orderBy, (count > 0? String.valueOf(count) : null));
    }
    
    /**
     * Builds raw SQL in which storeId and limit are appended as literals and clause is inserted
     * verbatim, so callers must quote values themselves, as removeByCombinId does. Ordering
     * follows listWithLimit, but either direction can be chosen, and a limit of 0 or less means no
     * limit. The statement is logged at error level under the tag "sql".
     */
    public List<? extends AbstractStoreItem> listWithWhereClause(String clause, boolean ascending, int limit) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ");
        sql.append(PersistenceHelper.getTableName(moClass));
        sql.append(" WHERE ").append("store_id").append("=").append(String.valueOf(storeId));
        if(clause != null) {
            sql.append(" and ").append(clause);
        }
        if(bSortedStore) {
            if(ascending) {
                sql.append(" ORDER BY ").append("combin_id").append(" asc");
            }else {
                sql.append(" ORDER BY ").append("combin_id").append(" desc");
            }
        }else{
            if(ascending) {
                sql.append(" ORDER BY ").append("identity").append(" asc");
            }else {
                sql.append(" ORDER BY ").append("identity").append(" desc");
            }
        }
        if(limit > 0){
            sql.append(" LIMIT ").append(limit);
        } 
        String temp = "listWithWhereClause : " + sql.toString();
        Log.e("sql", temp);
        List<? extends AbstractStoreItem> lst = AbstractDao.getAll(moClass, sql.toString()); 
        return lst;
    }
    
    /**
     * Same deletion as cleanAll, with the deleted-row count discarded.
     */
    public void clear() {
        HztApp.database.delete(PersistenceHelper.getTableName(moClass),
                "store_id=?",
                new String[] { String.valueOf(storeId) });
    }
}
