/*
 * Keeps one process-wide cache, split by class, where each class gets its own least-recently-used
 * store of at most 100 non-null values. All public methods are synchronized on the singleton,
 * which also guards the inner stores, since those are reached only through it.
 */
package com.torlaren.minhang.yuan.entity.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ObjectCache {

	private static ObjectCache instance = new ObjectCache();

	private HashMap<Class<?>, SubObjectCache> cache = new HashMap<Class<?>,  SubObjectCache>();

	private ObjectCache(){}

	public static ObjectCache getInstance(){
		return instance;
	}

	public final synchronized Object get(Class<?> clazz, Object key){
		SubObjectCache subCache = cache.get(clazz);
		return (subCache == null) ? null : subCache.get(key);
	}

	public final synchronized void set(Class<?> clazz, Object key, Object value){
		SubObjectCache subCache = cache.get(clazz);
		if(subCache == null){
			subCache = new SubObjectCache();
			cache.put(clazz, subCache);
		}
		subCache.set(key, value);
	}

	public final synchronized void remove(Class<?> clazz, Object key){
		SubObjectCache subCache = cache.get(clazz);
		if (subCache != null) {
			subCache.remove(key);
		}
	}

	public final synchronized void cleanup(Class<?> clazz){
		SubObjectCache subCache = cache.get(clazz);
		if (subCache != null) {
			subCache.cleanup();
		}
	}

	public final synchronized void cleanup(){
		for (Class<?> clazz: cache.keySet()) {
			SubObjectCache subCache = cache.get(clazz);
			if (subCache != null) {
				subCache.cleanup();
			}
		}
	}

	/**
	 * Inner store that pairs a key-to-value map with a recency list whose head is the newest key.
	 * Both must hold the same keys at all times.
	 */
	private class SubObjectCache {

		private static final int CACHED_OBJECT_LENGTH = 100;

		private HashMap<Object, Object> subcache = new HashMap<Object, Object>();

		private List<Object> lruList = new ArrayList<Object>(CACHED_OBJECT_LENGTH);

		/**
		 * Update lruList, the head holds most recent used object
		 * Object may not exists in cache yet
		 */
		private void updateLruList(Object key) {
			// The key is typed Object, so this calls List.remove(Object), which matches by equals
			// even for Integer keys. Removing first keeps the key from appearing twice.
			lruList.remove(key);
			lruList.add(0, key);
		}

		public Object get(Object key) {
			Object object = subcache.get(key);
			if (object != null) {
				updateLruList(key);
			}
			return object;
		}

		public void set(Object key, Object value) {
			// Null values are never stored, so a null from get always means a miss.
			if (value == null) return;

			if (get(key) != null) { // get() method moves 'key' to the head
				subcache.put(key, value);
			} else {
				// Store is full: for example, with 100 keys, adding a 101st drops the tail (least
				// recently used) key from both the map and the list, so the size stays at 100.
				if (lruList.size() == CACHED_OBJECT_LENGTH) {
					int last = lruList.size() - 1;
					Object removedKey = lruList.get(last);
					subcache.remove(removedKey);
					lruList.remove(last);
				}
				subcache.put(key, value);
				lruList.add(0, key);
			}
		}

		public void remove(Object key) {
			if (key != null){
				subcache.remove(key);
				lruList.remove(key);
			}
		}

		public void cleanup() {
			lruList.clear();
			subcache.clear();
		}
	}
}
