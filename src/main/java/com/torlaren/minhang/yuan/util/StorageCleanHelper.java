/*
 * Deletes cached image, audio and video files in the background: either all of them, or only those
 * last modified more than 30 days before the task was built. cleanAllCachedFiles and
 * cleanOldCachedFiles both reach the synchronized cleanCachedFiles, which uses the static
 * mRunningTask to allow one StorageCleanTask at a time and hands it to TaskUtil.executeProtocol.
 * The task gathers the cache directories selected by the flag bits, walks them recursively to
 * collect file paths, then deletes them. The completion callback records the finish time in the
 * app preferences unless the task was canceled, notifies the listener, and clears mRunningTask.
 */
package com.torlaren.minhang.yuan.util;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.system.AudioManager;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.VideoManager;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StorageCleanHelper {
    public static final int FLAG_IMAGE = 1; // 0000 0001
    public static final int FLAG_AUDIO = 2; // 0000 0010
    public static final int FLAG_VIDEO = 4; // 0000 0100
    /**
     * The task below collects no directory for FLAG_READING, so this bit on its own removes
     * nothing.
     */
    public static final int FLAG_READING = 8; // 0000 1000

    /**
     * Non-null while a clean is running; it is set in cleanCachedFiles and cleared in the
     * completion callback.
     */
    private static StorageCleanTask mRunningTask = null;
    /**
     * 30 × 24 × 3600 × 1000 = 2,592,000,000 ms; the L suffixes are needed because that value
     * exceeds Integer.MAX_VALUE.
     */
    private static final long OLDEST_FILE_LAST_MODIFIED = 30L * 24L * 3600L * 1000L; // 最旧的文件的修改时间（30天前）

    /**
     * 清除所有指定类型的缓存。
     *
     * @param flag 用bitmask识别文件类型，清除掉类型对应的所有缓存文件。
     */
    public static TaskUtil.TaskThread cleanAllCachedFiles(int flag, OnStorageCleanedListener onStorageCleanedListener) {
        return cleanCachedFiles(flag, true, onStorageCleanedListener);
    }

    /**
     * 清除指令类型的缓存中超过指定时间范围（30天）的缓存
     * @param flag 用bitmask识别文件类型，清除掉类型对应的所有缓存文件。
     */
    public static TaskUtil.TaskThread cleanOldCachedFiles(int flag, OnStorageCleanedListener onStorageCleanedListener) {
        return cleanCachedFiles(flag, false, onStorageCleanedListener);
    }

    /**
     * A flag of 0 means audio, image and video, which is the value 7. If a task is already
     * running, no new one starts, the listener is called at once before that task ends, and null
     * is returned, so callers must accept a null thread.
     */
    private synchronized static TaskUtil.TaskThread cleanCachedFiles(int flag, boolean isCleaningAll, final OnStorageCleanedListener onStorageCleanedListener) {
        TaskUtil.TaskThread t = null;
        if (flag == 0x0)
            flag = FLAG_AUDIO | FLAG_IMAGE | FLAG_VIDEO;
        if (mRunningTask == null) {
            mRunningTask = new StorageCleanTask(flag, isCleaningAll);
            t = TaskUtil.executeProtocol(mRunningTask, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int code, HztException e) {
                    // 50000: task canceled
                    if (code == HztException.STATUS_CANCELED) {
                        LogUtils.d("Canceled");
                    } else {
                        // The time is saved after success and failure alike; only cancellation
                        // skips it.
                        HztApp.preferences.edit().putLong("com.torlaren.minhangdev.cache_clean_manual_time", System.currentTimeMillis()).commit();
                    }
                    if (onStorageCleanedListener != null) {
                        onStorageCleanedListener.onStorageCleaned();
                    }
                    // Cleared after the listener runs, so a new clean can start only once this
                    // task has reported.
                    mRunningTask = null;
                }
            });
        }
        else {
            if (onStorageCleanedListener != null) {
                onStorageCleanedListener.onStorageCleaned();
            }
        }
        return t;
    }

    private static class StorageCleanTask extends AbstractTask {
        private int flag;
        private boolean isCleaningAll;
        private long mOneMonthAgo;

        private StorageCleanTask(int flag, boolean isCleanAll) {
            this.flag = flag;
            this.isCleaningAll = isCleanAll;
            // The cutoff is fixed when the task is built, not when the files are scanned.
            mOneMonthAgo = System.currentTimeMillis() - OLDEST_FILE_LAST_MODIFIED;
        }

        /**
         * 清除模块各自维护的缓存文件目录中的缓存文件。首先获取需要清除缓存文件的目录，以供文件遍历方法遍历其中的文件列表。
         * 遍历每个目录，删除其中符合modified time的文件。
         */
        @Override
        public void execute() throws Exception {

            checkCancel();
            List<String> directories = new ArrayList<String>();

            if (hasFlag(FLAG_IMAGE)) {
                directories.add(DownloadedImageManager.getInstance().getCacheDirectory());
            }

            checkCancel();
            if (hasFlag(FLAG_AUDIO)) {
                directories.add(AudioManager.getInstance().getCacheDirectory());
            }

            checkCancel();
            if (hasFlag(FLAG_VIDEO)) {
                directories.add(VideoManager.getInstance().getCacheDirectory());
            }

            LogUtils.d("Preparing file list to be cleaned.");
            List<String> tobeRemoved = new ArrayList<String>();
            // Directories that do not exist are skipped. All paths are collected before any file
            // is deleted.
            for (String dir : directories) {
                checkCancel();
                File f = new File(dir);
                if (f.exists()) {
                    tobeRemoved.addAll(getFilesInDir(f, isCleaningAll));
                }
            }

            LogUtils.d("Files to be removed: " + tobeRemoved.size());
            for (String p : tobeRemoved) {
                checkCancel();
                LogUtils.d("Deleting file -- " + p);
                FileUtil.fileDelete(p);
            }
        }

        private boolean hasFlag(int toTest) {
            // Example: flag 5 tests true for FLAG_IMAGE (5 & 1 = 1) and FLAG_VIDEO (5 & 4 = 4),
            // but false for FLAG_AUDIO (5 & 2 = 0).
            return (flag & toTest) != 0;
        }

        /**
         * Recurses into subdirectories but returns only plain files, so the directories themselves
         * remain. listFiles returns null for an unreadable directory, which gives an empty list.
         */
        private List<String> getFilesInDir(File directory, boolean cleanAll) {
            List<String> result = new ArrayList<String>();
            File[] fileList = directory.listFiles();
            if (fileList == null) {
                return result;
            }
            for (File f : fileList) {
                if (f.isDirectory()) {
                    result.addAll(getFilesInDir(f, cleanAll));
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(f.lastModified());
                    LogUtils.d(DateUtil.getSTDDateFormat().format(cal.getTime()));

                    // With cleanAll false, a file is taken only if its lastModified is strictly
                    // before the cutoff. A lastModified of 0, which File reports when the time
                    // cannot be read, always counts as older.
                    if (cleanAll || f.lastModified() < mOneMonthAgo) {
                       LogUtils.d("Adding file -- " + f.getAbsolutePath());
                       result.add(f.getAbsolutePath());
                    }
                }
            }
            return result;
        }
    }

    /**
     * Called once per clean request: either on completion, or immediately when a clean is already
     * running.
     */
    public static interface OnStorageCleanedListener {
        void onStorageCleaned();
    }
}
