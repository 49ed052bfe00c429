/*
 * Singleton ImageManager subclass for downloaded images, cached under Images/Downloaded.
 */
package com.torlaren.minhang.yuan.system;

import java.io.File;

public class DownloadedImageManager extends ImageManager {
    private static final DownloadedImageManager mInstance = new DownloadedImageManager();

    public static DownloadedImageManager getInstance() {
        return mInstance;
    }

    @Override
    protected String getImageDirectory(String filename) {
        // Buckets files by their first two characters: "ab12.jpg" goes to getDirectory() + "ab";
        // names shorter than two characters throw.
        return getDirectory() + filename.substring(0, 2);
    }

    @Override
    protected String getCacheDirName() {
        return File.separator + "Images" + File.separator + "Downloaded";
    }
}
