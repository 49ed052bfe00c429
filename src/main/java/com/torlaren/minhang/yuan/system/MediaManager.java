/*
 * Maps media URLs to local file paths under the app data folder; subclasses supply the directory
 * name, the suffix and temp-file names, and the helpers here combine them. File names come from
 * getFileNameFromUrl, so one URL always maps to the same file name.
 */
package com.torlaren.minhang.yuan.system;

import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.StorageUtil;

import java.io.File;

/**
 * 保存多媒体（如照片、录音以及视频等）文件的管理器类。
 */
public abstract class MediaManager {

	protected static void ensureDirectory(String dir) {
		StorageUtil.ensureDirectory(dir);
	}

	protected String getFileNameFromUrl(String url) {
		return MiscUtils.makeMD5(url);
	}

	/**
	 * 获得存放文件的目录路径。
	 *
	 * @return 存放文件的目录。
	 */
	protected String getDirectory() {
		// Example: if getCacheDirName returns /Video, the result is the app data folder, then
		// /Video, then a separator, passed through ensureDirectory before it is returned.
		String path = StorageUtil.getAppDataFolder() + getCacheDirName() + File.separator;
		ensureDirectory(path);
		return path;
	}

	public String getTempFilePath(String fileName) {
		// All subclasses share one k_temp_files folder, and isTempFile looks for that name
		// anywhere in a path.
		String path = StorageUtil.getAppDataFolder() + "k_temp_files" + File.separator;
		ensureDirectory(path);

		return path + getTempFileName(fileName);
	}

	public boolean isTempFile(String filepath) {
		return filepath.contains("k_temp_files");
	}

	/**
	 * 获得存放文件的路径。
	 *
	 * @param url 文件地址。
	 * @return 指定地址所对应的媒体文件路径。
	 */
	public String getFilePath(String url) {
		// No suffix is added here, unlike in getSavedPath.
		return getDirectory() + getFileNameFromUrl(url);
	}

	public String getFilePathIfExist(String url) {
		// Stays null unless the file is found, in which case its absolute path is returned.
		String path = null;
		String fileName = getFileNameFromUrl(url);
		String dir = getDirectory();

		try {
			File file = new File(dir, fileName);
			if (file != null && file.exists()) {
				path = file.getAbsolutePath();
			}
		} catch (NullPointerException e) {
		}

		return path;
	}

	/**
	 * 获得该媒体文件存放于相册的路径和文件名。
	 * @param media 文件地址，用于获得文件名。
	 * @return 存放在相册的路径和文件名+后缀名
	 */
	public String getSavedPath(String media) {
		StringBuffer fullpathname = new StringBuffer();
		String filenameString = getFileNameFromUrl(media);
		String path = StorageUtil.getOriginalMediaPath();
		// Null when no original-media path is available.
		if (path != null) {
			fullpathname.append(path)
					.append(filenameString)
					.append(getFileSuffixName());
			return fullpathname.toString();
		} else {
			return null;
		}
	}

	/**
	 * 删除视频。
	 * @param url 视频地址。
	 */
	public void deleteVideo(String url) {
		// Deletes the URL's file in this manager's directory; any failure is ignored.
		String filename = getFileNameFromUrl(url);
		String dir = getDirectory();

		try {
			File video = new File(dir, filename);
			if (video != null && video.exists()) {
				video.delete();
			}
		} catch (NullPointerException e) {

		} catch (Exception e) {

		}
	}

	public String getCacheDirectory() {
		return getDirectory();
	}

	/**
	 * 返回用于创建缓存目录的目录名。
	 *
	 * @return 指定媒体文件对应的目录名。
	 */
	protected abstract String getCacheDirName();

	/**
	 * 返回用于存储的文件的后缀名。
	 *
	 * @return 指定媒体文件的后缀名。
	 */
	protected abstract String getFileSuffixName();

	protected abstract String getTempFileName(String fileName);
}
