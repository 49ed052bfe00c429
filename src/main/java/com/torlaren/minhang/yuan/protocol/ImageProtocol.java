/*
 * Downloads an image to the path that ImageManager assigns for its URL and size, requesting a
 * thumbnail or medium variant through a path suffix. Thumbnails are cropped once the download is
 * done. The nested listener forwards download progress to an activity's progress bar on the UI
 * thread.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageManager;
import com.torlaren.minhang.yuan.ui.BaseActivity;

import java.util.Map;

public class ImageProtocol extends DownloadProtocol {
	public enum Shrink {
		THUMBNAIL, MEDIUM, ORIGINAL;
	}
	
	private Shrink shrink;
	private String url;
	
	public ImageProtocol(ImageManager imageManager, String url, Shrink shrink) {
		this(imageManager, url, shrink, null);
	}
	
	public ImageProtocol(ImageManager imageManager, String url, Shrink shrink, DownloadProgressListener listener) {
		super(url, imageManager.getImagePath(url, shrink), listener);
		
		this.shrink = shrink;
		this.url = url;
	}

	@Override
	protected String getURL() {
		// The normalised URL is also written back into url. THUMBNAIL appends /t, MEDIUM appends
		// /m, and ORIGINAL requests the normalised URL unchanged. Example: a normalised URL ending
		// in /img/42 with THUMBNAIL becomes /img/42/t.
		String realUrl = ImageManager.getNormalUrl(url);
		this.url = realUrl;
		
		switch (shrink) {
		case THUMBNAIL:
			realUrl += "/t";
			break;
		case MEDIUM:
			realUrl += "/m";
			break;
		}
		
		return realUrl;
	}

	@Override
	protected void getParams(Map<String, Object> params) {

	}

	@Override
	protected void onDownloadDone(String filePath) {
		if (shrink == Shrink.THUMBNAIL) {
			DownloadedImageManager.getInstance().cropImage(filePath);
		}
	}
	
	public static class DownloadProgressListener implements ProgressListener {
		public BaseActivity activity;
		
		public DownloadProgressListener(BaseActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onProgressChanged(final int p) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The progress bar is only updated while the activity is showing.
					if (activity != null && activity.isShowing()) {
						activity.setProgressBarProgress(p);
					}
				}
			});
		}
	}

}
