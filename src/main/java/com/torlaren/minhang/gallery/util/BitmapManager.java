/*
 * Loads MediaStore micro thumbnails into ImageViews through one shared instance with an in-memory
 * LRU cache. A load tags the view with the image id, shows a cached bitmap at once, and otherwise
 * queues a background task unless fast scrolling is flagged. The task decodes and caches the
 * thumbnail, then posts to the main handler, where the view's tag is compared again so a reused
 * view does not get another image.
 */
package com.torlaren.minhang.gallery.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.torlaren.minhang.yuan.HztApp;

import java.lang.ref.WeakReference;

public class BitmapManager {

	private static final String TAG=BitmapManager.class.getSimpleName();
	public static LruCache<Long, Bitmap> mThumbCache;
	private static BitmapManager mBitmapManager = new BitmapManager();
	private final Object mPauseWorkLock = new Object();
	private final Object mLock = new Object();
	private boolean mFastScroll =false;
	
	
	public static BitmapManager getInstance() {
		return mBitmapManager;
	}
	
	private BitmapManager() {
		int memClass = ((ActivityManager) HztApp.context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The budget is a sixteenth of the memory class in megabytes, capped at 32: a class of 24
		// gives 1.5 MB, 32 or more gives 2 MB.
		if (memClass > 32) memClass = 32;
        final int size = 1024 * 1024 * memClass / 16;
        mThumbCache = new LruCache<Long, Bitmap>(size) {
            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {
                // Counted in bytes to match the byte budget.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
	}
	
	
	public void loadImageByThreadPool(ImageView imageView,
			 long thumbnailId) {
		if (imageView == null || thumbnailId < 0) {
			return;
		}
		// The tag records which id this view now wants; tasks queued for an earlier id find a
		// different tag and skip or drop their result.
		imageView.setTag( Long.valueOf(thumbnailId));

		synchronized (mPauseWorkLock) {
			final Bitmap bitmap = mThumbCache.get(thumbnailId);
			if (bitmap != null) {
				mDefaultCallBack.onReady(thumbnailId, bitmap, imageView);
				return;
			}
		}
		// During fast scrolling a cache miss queues nothing, so the view keeps its current image
		// until loaded again.
		if (!mFastScroll) {
			ThreadPoolManager.getInstance().start();
			final ThreadPoolTaskLoadBitmap task =
					new ThreadPoolTaskLoadBitmap(thumbnailId, mDefaultCallBack, imageView);
			ThreadPoolManager.getInstance().addAsyncTask(task);
		}

	}
	
	
	public class ThreadPoolTaskLoadBitmap extends ThreadPoolTask {

		private static final String TAG = "ThreadPoolTaskLoadBitmap";

		private CallBack callBack;
		private boolean mIsCancel = false;

		private final WeakReference<ImageView> mImageViewRef;

		public ThreadPoolTaskLoadBitmap(Long url, CallBack cb,
				ImageView imageView) {
			super(url);
			callBack = cb;
			mImageViewRef = new WeakReference<ImageView>(imageView);
		}

		public boolean getCancel() {
			return mIsCancel;
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			// Holding mLock makes tasks decode one at a time.
			synchronized (mLock) {
				if (url != null && (url.longValue() > 0) && !getCancel() && mImageViewRef.get() != null) {
					// Checked before decoding so a view already rebound to another id costs no
					// disk work.
					if (checkImageStale(url, mImageViewRef.get())) {
						return;
					}

					Bitmap b= null;
					try {
						b=MediaStore.Images.Thumbnails.getThumbnail(HztApp.context.getContentResolver(), url, MediaStore.Images.Thumbnails.MICRO_KIND, null);						
					} catch (Exception e) {
						// Any failure leaves b null, so nothing is cached and the callback ignores
						// the null bitmap.
						b = null;
					}

					
					if (b != null) {
						mThumbCache.put(url,b);
					}
				}
			}

			if (getCancel() != true) {
				// Update the view
				if (callBack != null) {
					// Runs on the main thread; the bitmap is read from the cache again there, so
					// it is null if evicted meanwhile.
					HztApp.handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onReady(url, mThumbCache.get(url), mImageViewRef.get());
						}
					});
				}
			}
		}

	}

	public void loadImageResource(final ImageView imageView,
			 int resId) {
		if (imageView == null) {
			return;
		}
		// -1 never matches a loaded id, so any pending task for this view counts as stale.
		imageView.setTag(Long.valueOf(-1L));
		imageView.setImageResource(resId);
	}

	public void setPauseWork() {
		synchronized (mPauseWorkLock) {
			ThreadPoolManager.getInstance().stop();
		}
	}

	public void setScrollState(boolean scrollFast) {
		synchronized (mPauseWorkLock) {
			mFastScroll = scrollFast;
		}
	}

	private boolean checkImageStale(final Long url,
			final ImageView imageView) {
		if (url == null || imageView == null) {
			return true;
		}

		final Long tag = (Long) imageView.getTag();
		return tag == null || tag.longValue() != url;
	}

	private CallBack mDefaultCallBack = new CallBack() {

		@Override
		public void onReady(Long url, Bitmap bitmap, ImageView imageview) {

			if (imageview == null) {
				return;
			}
			if (bitmap == null) {
				return;
			}
			if (bitmap.isRecycled()) {
				return;
			}
			// Rechecked because the view may be rebound between posting and running.
			if (!checkImageStale(url, imageview)) {
				imageview.setImageBitmap(bitmap);
			}

		}
	};

	public static interface CallBack {
		public void onReady(Long url, Bitmap bitmap, ImageView imageview);
	}
	
	public void clearCache() {
		if (mThumbCache != null) {
			mThumbCache.evictAll();
		}
	}




}
