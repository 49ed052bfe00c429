/*
 * Picks and prepares the app's storage folders, using paths on external storage when it is
 * recorded as mounted and under the internal data directory otherwise. The mount state and all
 * paths are read once when the class loads, and setExtMediaMounted lets other code change the flag
 * later. Each getter creates its folder on demand. isStorageNearlyFull compares the free space at
 * the app data folder against a 100 MB threshold.
 */
package com.torlaren.minhang.yuan.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

public class StorageUtil {
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes, computed in int, which it fits well within.
     */
    public static final long MAX_STORAGE_SIZE_IN_BYTE = 100 * 1024 * 1024;	// 100 * 1024 * 1024 bytes
    /**
     * A snapshot taken at class load that is never re-read, so only setExtMediaMounted changes it.
     */
    private static boolean mExtMediaMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    private static File mExtMediaRootPath = android.os.Environment.getExternalStorageDirectory();
    private static String mExtStorageDirectory= Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".HztYuan" + File.separator;
    private static String mIntStorageDirectory= Environment.getDataDirectory().getAbsolutePath() + File.separator + "data" + File.separator + "com.torlaren.hztdev.yuan" + File.separator;
    private static String mExtPhotoLibDirectory= Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM"+ File.separator +"Camera"+ File.separator;
    private static String mIntPhotoLibDirectory= Environment.getDataDirectory().getAbsolutePath() + File.separator + "data" + File.separator + "com.torlaren.hztdev.yuan" + File.separator;

    public static void setExtMediaMounted(boolean isMounted) {
        mExtMediaMounted = isMounted;
    }

    public static boolean isExtMediaMounted() {
        return mExtMediaMounted;
    }

    /**
     * mkdirs also creates any missing parent folders.
     */
    public static void ensureDirectory(String dirPath) {
        File dir = new File(dirPath);

        if (!dir.isDirectory() || !dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * .nomedia stops the media scanner from indexing files in the folder. createNewFile returns
     * false if the file already exists, so repeat calls leave it as it is and return true only on
     * first creation.
     */
    private static boolean createNoMediaFile(String dirPath) {
        boolean result = false;
        File dir = new File(dirPath);

        if (dir.isDirectory()) {
            // The stored paths end with a separator, giving for example ".../.HztYuan//.nomedia";
            // File collapses the doubled separator.
            String noMediaFilePath = dirPath + File.separator + ".nomedia";
            File noMediaFile = new File(noMediaFilePath);

            try {
                result = noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {

                e.printStackTrace();
            }
        }

        return result;
    }

    public static String getAppDataFolder() {
        String path = null;

        if (isExtMediaMounted()) {
            // 外部存储器可以使用
            path = mExtStorageDirectory;
        } else {
            // 外部存储器不可使用
            path = mIntStorageDirectory;
        }

        ensureDirectory(path);
        // Called on every lookup, so the marker is recreated if it was deleted.
        createNoMediaFile(path);

        return path;
    }

    public static String getPhotoLibPath() {
        String path = null;

        if (isExtMediaMounted()) {
            // 外部存储器可以使用
            path = mExtPhotoLibDirectory;
        } else {
            // 外部存储器不可使用
            path = mIntPhotoLibDirectory;
        }

        ensureDirectory(path);

        return path;
    }

    public static boolean isStorageNearlyFull() {
        String path = StorageUtil.getAppDataFolder();
        try {
            StatFs sf = new StatFs(path);

            // The long cast keeps the product from overflowing int on large volumes. Example:
            // 25,000 free blocks of 4,096 bytes give 102,400,000 bytes, which is at or below
            // 104,857,600, so the result is true.
            return ((long) sf.getAvailableBlocks() * sf.getBlockSize() <= MAX_STORAGE_SIZE_IN_BYTE) ? true : false;
        } catch (IllegalArgumentException e) {}

        // Reached when StatFs rejects the path, which is then reported as not full.
        return false;
    }

    /**
     * Returns null when external storage is not marked mounted; otherwise returns the HztApp
     * folder at its root, creating it if needed.
     */
    public static String getOriginalMediaPath() {
        File sdCard = null;

        if (isExtMediaMounted()) {
            sdCard = mExtMediaRootPath;
        }

        String path = null;
        if (sdCard != null) {
            path = sdCard.toString() + File.separator + "HztApp" + File.separator;
            ensureDirectory(path);
        }

        return path;
    }
}
