/*
 * Gets a still frame from a video file by reaching android.media.MediaMetadataRetriever through
 * reflection, and can store that frame in DownloadedImageManager's cache. The video's width and
 * height are taken from the same frame. associateVideoToAlbum separately inserts a file path into
 * the external video MediaStore table.
 */
package com.torlaren.minhang.yuan.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VideoUtil {
	/**
	 * Pixel dimensions; the no-argument constructor starts both at 0.
	 */
	public static class Size {
		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public Size() {
			this.width = 0;
			this.height = 0;
		}
	}

	/**
	 * 获得视频大小
	 * 
	 * @param videoPath
	 * @return Size
	 */
	public static Size getVideoSize(String videoPath) {
		// Returns null when no frame can be read. The frame is recycled after its dimensions are
		// copied, so only the numbers survive.
		Size size = null;
		Bitmap bitmap = getVideoFileBitmap(videoPath, false);
		if (bitmap != null) {
			size = new Size();
			size.height = bitmap.getHeight();
			size.width = bitmap.getWidth();
			bitmap.recycle();
		}
		return size;
	}

	/**
	 * 获得视频文件截图
	 * 
	 * @param filePath
	 * @return
	 */
	public static Bitmap getVideoFileBitmap(String filePath, boolean save) {
		Bitmap bitmap = null;
		Class<?> MediaMetadataRetriever = null;
		Object retriever = null;
		Method setDataSource = null;
		Method getFrameAtTime = null;
		Method release = null;
		// Each reflective step depends on the one before, and any listed exception is printed and
		// leaves bitmap null. release is looked up last; if an earlier step fails, the invoke in
		// finally throws, and that exception is swallowed.
		try {
			MediaMetadataRetriever = Class
					.forName("android.media.MediaMetadataRetriever");
			retriever = MediaMetadataRetriever.newInstance();
			setDataSource = retriever.getClass().getDeclaredMethod(
					"setDataSource", String.class);
			setDataSource.invoke(retriever, filePath);
			getFrameAtTime = retriever.getClass().getDeclaredMethod(
					"getFrameAtTime");
			bitmap = (Bitmap) getFrameAtTime.invoke(retriever);
			release = retriever.getClass().getDeclaredMethod("release");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} finally {
			try {
				release.invoke(retriever);
			} catch (RuntimeException e) {
			} catch (Exception e) {
			}
		}
		// The cache entry is keyed by the file path with the MEDIUM shrink; a failed insert is
		// ignored and the frame is still returned.
		if (save && bitmap != null) {
			// 保存到缓存
			try {
				DownloadedImageManager.getInstance().insertVideoFrameImage(
						filePath,
						ImageProtocol.Shrink.MEDIUM,
						bitmap);
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	private static final Uri STORAGE_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

	public static void associateVideoToAlbum(String videoPath) {
		if (videoPath != null) {
			//添加到手机视频
			ContentValues values = new ContentValues(3);
			ContentResolver cr = HztApp.context.getContentResolver();
			long time = System.currentTimeMillis();
			// Title and date taken both get the current time in milliseconds, and DATA gets the
			// given path; a null path inserts nothing.
			values.put(MediaStore.Video.Media.TITLE, time);
			values.put(MediaStore.Video.Media.DATE_TAKEN, time);
			values.put(MediaStore.Video.Media.DATA, videoPath);
			cr.insert(STORAGE_URI, values);
		}
	}
}
