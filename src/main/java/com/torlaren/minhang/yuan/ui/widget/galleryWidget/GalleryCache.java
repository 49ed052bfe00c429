/*
 * Keeps decoded gallery bitmaps in one shared, synchronized map keyed by image URL. Each bitmap is
 * held through a SoftReference, so the garbage collector may drop it under memory pressure.
 * Lookups therefore treat cleared or recycled entries as misses, and releaseBitmap recycles and
 * empties everything.
 */
package com.torlaren.minhang.yuan.ui.widget.galleryWidget;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.NoSuchElementException;

public class GalleryCache {

	private static GalleryCache mInstance = new GalleryCache();
	private HashMap<String,SoftReference<Bitmap>> mBitmapCache;
	
	public static GalleryCache getInstance() {
		return (mInstance == null) ? (new GalleryCache()) : mInstance;
	}
	
	public GalleryCache() {
		mBitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	}
	
	public synchronized void putBitmapToCache (String url, Bitmap bitmap) {
		mBitmapCache.put(url, new SoftReference<Bitmap>(bitmap));
	}
	
	/**
	 * Returns null when the URL is absent, when its reference was cleared or when the bitmap was
	 * already recycled.
	 */
	public synchronized Bitmap getBitmapFromCache (String url) {
		Bitmap bitmap = null;
		if (mBitmapCache != null && !mBitmapCache.isEmpty()) {
			if (mBitmapCache.containsKey(url)) {
				SoftReference<Bitmap> cache = mBitmapCache.get(url);
				if (cache != null) {
					bitmap = cache.get();
					if (bitmap != null) {
						if (bitmap.isRecycled()) {
							bitmap = null;
						}
					}
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Recycles every still-live bitmap before clearing the map, so any bitmap handed out earlier
	 * by getBitmapFromCache becomes unusable afterwards.
	 */
	public synchronized void releaseBitmap() {
		if (mBitmapCache != null && !mBitmapCache.isEmpty()) {
			
			Object[] keyImageUrls = null;
			try {
				keyImageUrls = mBitmapCache.keySet().toArray();
			} catch (NoSuchElementException e) {}

			if (keyImageUrls != null && keyImageUrls.length > 0) {
				for (int i = 0; i < keyImageUrls.length; i++) {
					SoftReference<Bitmap> cache = mBitmapCache.get(keyImageUrls[i]);
					if (cache != null) {
						Bitmap bitmap = cache.get();
						if (bitmap != null) {
							if (!bitmap.isRecycled()) {
								bitmap.recycle();
							}
						}
					}
				}
				mBitmapCache.clear();
			}
			
		}
	}
	
}
