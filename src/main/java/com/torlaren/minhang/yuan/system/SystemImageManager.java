/*
 * Singleton ImageManager that stores images under Images/Sys, spread into subdirectories named by
 * the first two characters of each file name.
 */
package com.torlaren.minhang.yuan.system;

import java.io.File;

public class SystemImageManager extends ImageManager {
	private final static SystemImageManager mInstance = new SystemImageManager();

	public static SystemImageManager getInstance() {
		return mInstance;
	}

	@Override
	protected String getImageDirectory(String filename) {
		// File names need at least two characters; a name starting with ab goes in subdirectory
		// ab.
		return getDirectory() + filename.substring(0, 2);
	}

	@Override
	protected String getCacheDirName() {
		return File.separator + "Images" + File.separator + "Sys";
	}
}
