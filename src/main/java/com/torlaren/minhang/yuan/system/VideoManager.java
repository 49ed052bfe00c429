/*
 * Singleton media manager that keeps .mp4 files under a Video directory, with temp names such as
 * video_temp_<millis>.mp4 when no name is given.
 */
package com.torlaren.minhang.yuan.system;

import java.io.File;

/**
 * 视频管理器，用于管理视频文件。
 *
 */
public class VideoManager extends MediaManager {
	private static VideoManager mInstance = new VideoManager();

	public static VideoManager getInstance() {
		return mInstance;
	}

	/**
	 * Private, so getInstance is the only way to obtain one.
	 */
	private VideoManager() {

	}

	@Override
	protected String getCacheDirName() {
		return File.separator + "Video";
	}

	@Override
	protected String getFileSuffixName() {
		return ".mp4";
	}

	@Override
	protected String getTempFileName(String fileName) {
		if (fileName == null) {
			return "video_temp_" + System.currentTimeMillis() + ".mp4";
		} else {
			return fileName;
		}
	}
}
