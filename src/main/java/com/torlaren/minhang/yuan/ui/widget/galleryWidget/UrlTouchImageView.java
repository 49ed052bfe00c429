/*
 * Shows one remote image as a zoomable view with a centred progress bar. loadImage stores the URL
 * and starts a background task that tries the shared GalleryCache, then a local copy, then a
 * download followed by a second local read, and caches any result. The completion callback reads
 * the cache again and either shows the bitmap or hides the view and retries. Taps and long presses
 * on the inner image reach the registered listener only when the image reports that the gesture is
 * free for it.
 */
package com.torlaren.minhang.yuan.ui.widget.galleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;

public class UrlTouchImageView extends RelativeLayout {

	protected Context mContext;
	protected TouchImageView mImageView;
	protected ProgressBar mProgressBar;
	protected OnImageViewLongClickListener mOnIVLongClickListener;
	private String mImageUrl;
	/**
	 * Counts loadBitmap calls on this view and is never reset; a retry happens only while it is
	 * below 2, so only the first load can be retried.
	 */
	private int count = 0;
	
	public UrlTouchImageView(Context ctx) {
		super(ctx);
		mContext = ctx;
		init();
	}

	public UrlTouchImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		mContext = ctx;
		init();
	}

	public TouchImageView getImageView() {
		return mImageView;
	}

	protected void init() {
		mImageView = new TouchImageView(mContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mImageView.setLayoutParams(params);
		this.addView(mImageView);
		mImageView.setVisibility(GONE);
		
		mImageView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returns false, leaving the long press unhandled, when
				// pagerAllowLongClickHanlde() is false or no listener is set.
				return (mImageView.pagerAllowLongClickHanlde() 
						&& mOnIVLongClickListener != null) ? mOnIVLongClickListener.onLongClick(v) : false;
			}
		
		});
		
		mImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mImageView.pagerAllowClickHandele() && mOnIVLongClickListener != null) {
					mOnIVLongClickListener.onClick(v);
				}
			}
		});
		
		mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleInverse);
		RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar.setLayoutParams(lpp);
		mProgressBar.setIndeterminate(false);
		mProgressBar.setMax(50);
		this.addView(mProgressBar);
	}
	
	public void loadImage(String imageUrl) {
		mImageUrl = imageUrl;
		mImageView.setVisibility(VISIBLE);
		mProgressBar.setVisibility(VISIBLE);
		loadBitmap();
	}
	
	private void loadBitmap() {
		count ++;
		// The task passes no bitmap to the completion callback; the cache is the only link between
		// them, so a decoded bitmap that was not cached is never shown.
		TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				Bitmap bitmap = GalleryCache.getInstance().getBitmapFromCache(mImageUrl);
				if (bitmap == null) {
					try {
						// The local copy comes first; the image is downloaded only when it is
						// missing, and then the local store is read again.
						bitmap = ImageLoader.loadLocalImage(DownloadedImageManager.getInstance(), mImageUrl, ImageProtocol.Shrink.MEDIUM);
						if (bitmap == null) {
							new ImageProtocol(DownloadedImageManager.getInstance(), mImageUrl, ImageProtocol.Shrink.MEDIUM, null).execute();
							checkCancel();
							bitmap = ImageLoader.loadLocalImage(DownloadedImageManager.getInstance(), mImageUrl, ImageProtocol.Shrink.MEDIUM);
						}
						if (bitmap != null) {
							GalleryCache.getInstance().putBitmapToCache(mImageUrl, bitmap);
						}
					} catch (HztException e) {
						if (e.getCode() == HztException.OUT_OF_MEMORY_ERROR) {
						}
					}
				}
			}
		}, new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int code, HztException exception) {
				// The progress bar is hidden whatever the code; only code 0 goes on to display or
				// retry.
				mProgressBar.setVisibility(GONE);
				if (code == 0) {
					Bitmap bitmap = GalleryCache.getInstance().getBitmapFromCache(mImageUrl);
					if (bitmap != null && !bitmap.isRecycled()) 
					{
						mImageView.setVisibility(VISIBLE);
						mImageView.setScaleType(ImageView.ScaleType.MATRIX);
						mImageView.setImageBitmap(bitmap);
					} 
					else 
					{
						mImageView.setVisibility(GONE);
						// retry once if the bitmap could not be loaded
						if(count <2)
							loadBitmap();
					}
				}
			}
		});
	}
	
	public void setOnImageViewLongClickListern(OnImageViewLongClickListener listener) {
		mOnIVLongClickListener = listener;
	}

	public interface OnImageViewLongClickListener {
		public boolean onLongClick(View v);
		public void onClick(View v);
	}
}
