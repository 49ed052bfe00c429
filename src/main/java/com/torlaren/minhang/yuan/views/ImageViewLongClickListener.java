/*
 * Offers to save the original of a shown image or video when it is long-pressed. A confirm dialog
 * decides. On OK the code either copies an already cached file to its save location at once, or
 * runs a download-and-copy task through TaskUtil.executeProtocol while a round progress bar holds
 * the task thread. The three AbstractTask subclasses read the outer saveUrl, savePath and
 * activity, and DownloadAndSaveCompletionListener closes the progress bar, toasts the result and
 * removes a cached file left by a cancelled or failed download. Only save types 2 (image) and 10
 * (video) do anything.
 */
package com.torlaren.minhang.yuan.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.AbstractProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.VideoProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.VideoManager;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.StorageUtil;
import com.torlaren.minhang.yuan.util.VideoUtil;

import java.io.File;
import java.io.IOException;

/**
 * 图片 长按 动作实现
 **/
public class ImageViewLongClickListener implements View.OnLongClickListener {
    /**
     * These are internal tags passed to DownloadAndSaveCompletionListener, separate from the 2 and
     * 10 codes the constructor accepts.
     */
    private final int TYPE_PHOTO = 1;
    private final int TYPE_VIDEO = 2;

    private BaseActivity activity;
    /**
     * A value of 2 saves an image and 10 saves a video; any other value makes the long press a
     * no-op.
     */
    private int saveType;
    private String saveUrl;
    /**
     * May be null, in which case the image destination comes from getSavedPath(saveUrl). Only the
     * image paths use it; both video tasks always ask VideoManager for the destination.
     */
    private String savePath;

    private VideoManager videoManager = VideoManager.getInstance();

    /**
     * 保存路径可以传null
     *
     * @param type
     *            保存类型, 2 为图片, 10 为视频
     * @param savedUrl
     *            保存图片地址, 保存视频 url
     * @param savePath
     *            保存文件路径
     */
    public ImageViewLongClickListener(BaseActivity activity, int type,
            String savedUrl, String savePath) {
        this.activity = activity;

        this.saveType = type;
        this.saveUrl = savedUrl;
        this.savePath = savePath;

    }

    @Override
    public boolean onLongClick(View v) {

        // Every path that reaches the dialog reassigns this, so the initial value is never shown.
        int msg_detail = R.string.photo_view_save_original_message;

        if (saveType == 2) {
            msg_detail = R.string.photo_view_save_original_message;
        } else if (saveType == 10) {
            msg_detail = R.string.video_save;
        } else {
            // Unsupported types still return true, which consumes the long press without showing
            // anything.
            return true;
        }

        // Any exception while building or showing the dialog is caught and ignored, and the press
        // is still reported as handled.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.photo_view_save_original);
            builder.setMessage(msg_detail);
            DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (saveType == 2) {
                        // A null result means the original-size image is not in the download cache
                        // yet, which selects the download branch below.
                        String src = DownloadedImageManager.getInstance()
                                .getImagePathIfExist(saveUrl,
                                ImageProtocol.Shrink.ORIGINAL);
                        String dst = null;
                        if (savePath != null) {
                            dst = DownloadedImageManager.getInstance()
                                    .getCustomSavedPath(savePath);
                        } else {
                            dst = DownloadedImageManager.getInstance()
                                    .getSavedPath(saveUrl);
                        }
                        // When no destination path can be derived, pressing OK does nothing and
                        // shows no message.
                        if (dst != null) {
                            if (src != null) {// 原图已存在
                                try {
                                    // An existing file at the destination is left untouched, yet
                                    // the success toast still appears.
                                    if (!FileUtil.fileExists(dst)) {
                                        // FileUtil.copyFile takes the destination first and the
                                        // source second throughout this class.
                                        FileUtil.copyFile(dst, src);
                                        ImageUtil.associateImageToAlbum(dst);
                                    }
                                    // The toast names the folder from
                                    // StorageUtil.getOriginalMediaPath, not the exact dst file.
                                    String pathString = StorageUtil
                                            .getOriginalMediaPath();
                                    activity.activityToast.show(
                                            String.format(
                                                    activity.getString(R.string.photo_saved),
                                                    pathString), Toast.LENGTH_LONG);
                                } catch (Exception e) {
                                    String msg = activity.getResources()
                                            .getString(
                                                    R.string.photo_saved_failed);
                                    activity.activityToast.show(msg, Toast.LENGTH_LONG);
                                }
                            } else {// 需要重新下载原图并且保存
                                // The copy happens inside ImageDownloaderTask after the download,
                                // so the result message comes from the completion listener rather
                                // than from this method.
                                TaskUtil.TaskThread downThread = TaskUtil
                                        .executeProtocol(
                                                new ImageDownloaderTask(),
                                                new DownloadAndSaveCompletionListener(
                                                        TYPE_PHOTO));
                                // The running task thread is handed to the progress bar together
                                // with its message.
                                activity.startRoundProgressBar(
                                        R.string.photo_view_downloading,
                                        downThread);
                            }
                        }
                    } else if (saveType == 10) {
                        // 保存的是一个视频
                        String src = videoManager.getFilePathIfExist(saveUrl);
                        // The video is already cached, so SaveVideoTask only copies it, and no
                        // progress bar is started on this path.
                        if (src != null) {
                            // 已下载过这个视频,将这个视频拷贝到指定位置
                            TaskUtil.executeProtocol(
                                    new SaveVideoTask(),
                                    new DownloadAndSaveCompletionListener(
                                            TYPE_VIDEO));
                        } else {
                            // 需要重新下载视频并且保存
                            TaskUtil.TaskThread downThread = TaskUtil
                                    .executeProtocol(
                                            new DownLoadVideoTask(),
                                            new DownloadAndSaveCompletionListener(
                                                    TYPE_VIDEO));
                            activity.startRoundProgressBar(
                                    R.string.video_downloading, downThread);
                        }
                    }
                }
            };
            // The negative button needs no work because AlertDialog dismisses itself when a button
            // is pressed.
            DialogInterface.OnClickListener clickListener2 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            };
            builder.setPositiveButton(R.string.common_ok, clickListener1);
            builder.setNegativeButton(R.string.common_cancel, clickListener2);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
        }

        return true;
    }

    // 下载图片任务
    private class ImageDownloaderTask extends AbstractTask {

        /**
         * Kept in a field so that cancel can reach the running download.
         */
        private ImageProtocol protocol;

        @Override
        public void execute() throws Exception {
            // 下载原图
            protocol = new ImageProtocol(
                    DownloadedImageManager.getInstance(), saveUrl,
                    ImageProtocol.Shrink.ORIGINAL,
                    new ImageProtocol.DownloadProgressListener(activity));
            // Once the protocol has run, the cache is queried again. If the original still is not
            // there, the task ends without copying and without an error.
            protocol.execute();

            String src = DownloadedImageManager.getInstance()
                    .getImagePathIfExist(saveUrl,
                    ImageProtocol.Shrink.ORIGINAL);
            if (src != null) {
                // 图片已下载，复制到SD卡上指定的位置
                if (new File(src).exists()) {
                    String dst = null;
                    if (savePath != null) {
                        dst = DownloadedImageManager.getInstance()
                                .getCustomSavedPath(savePath);
                    } else {
                        dst = DownloadedImageManager.getInstance().getSavedPath(
                                saveUrl);
                    }
                    // An existing destination file is not overwritten.
                    if (!FileUtil.fileExists(dst)) {
                        try {
                            FileUtil.copyFile(dst, src);
                            ImageUtil.associateImageToAlbum(dst);
                        } catch (IllegalArgumentException e) {
                            // Copy failures become HztException: an IllegalArgumentException maps
                            // to code 100000, while IOException and any other exception map to
                            // IO_SAVE_FILE_EXCEPTION.
                            throw new HztException(
                                    100000);
                        } catch (IOException e) {
                            throw new HztException(
                                    HztException.IO_SAVE_FILE_EXCEPTION);
                        } catch (Exception e) {
                            throw new HztException(
                                    HztException.IO_SAVE_FILE_EXCEPTION);
                        }
                    }
                }
            }
        }

        @Override
        public void cancel() {
            // The base task is cancelled first, then the protocol if it is not already cancelled.
            // The field is then cleared, so this path cancels the protocol at most once.
            super.cancel();
            if (protocol != null && !protocol.isCanceled()) {
                protocol.cancel();
                protocol = null;
            }
        }
    }

    // 下载视频任务
    private class DownLoadVideoTask extends AbstractTask {

        private VideoProtocol protocol;

        @Override
        public void execute() throws Exception {
            // Download progress goes to the activity's progress bar only while the activity
            // reports that it is showing.
            protocol = new VideoProtocol(saveUrl, new AbstractProtocol.ProgressListener() {

                @Override
                public void onProgressChanged(int progress) {
                    if (activity.isShowing()) {
                        activity.setProgressBarProgress(progress);
                    }
                }

            });
            protocol.execute();
            // 判断是否下载成功
            String src = videoManager.getFilePathIfExist(saveUrl);
            // Success is judged by finding the video in VideoManager's cache afterwards, not by a
            // return value.
            if (src != null) {
                // 文件存在
                if (new File(src).exists()) {// 如果是本地文件存在
                    String dst = videoManager.getSavedPath(saveUrl);
                    // With no destination path, nothing is saved and no error is raised.
                    if (dst != null && dst.length() > 0) {
                        if (!FileUtil.fileExists(dst)) {
                            // An IllegalArgumentException maps to code 100000 and an IOException
                            // to IO_SAVE_FILE_EXCEPTION; other exceptions leave execute unchanged.
                            try {
                                FileUtil.copyFile(dst, src);
                                VideoUtil.associateVideoToAlbum(dst);
                            } catch (IllegalArgumentException e) {
                                throw new HztException(
                                        100000);
                            } catch (IOException e) {
                                throw new HztException(
                                        HztException.IO_SAVE_FILE_EXCEPTION);
                            }
                        }// else 保存的目标文件已存在
                    }// else 保存视频路径地址未指定
                }// else 视频下载文件不存在
            }
        }

        @Override
        public void cancel() {
            super.cancel();
            if (protocol != null && !protocol.isCanceled()) {
                protocol.cancel();
                protocol = null;
            }
        }
    }

    // 保存视频任务
    private class SaveVideoTask extends AbstractTask {

        @Override
        public void execute() throws Exception {

            // The destination comes only from saveUrl, so savePath plays no part in saving videos.
            String saveVideoPath = videoManager.getSavedPath(saveUrl);

            if (saveVideoPath != null && saveVideoPath.length() > 0) {
                if (!FileUtil.fileExists(saveVideoPath)) {
                    // The source path is looked up again from the video cache at copy time.
                    try {
                        // 该文件不存在执行保存操作
                        FileUtil.copyFile(
                                saveVideoPath,
                                videoManager.getFilePathIfExist(saveUrl));
                        VideoUtil.associateVideoToAlbum(saveVideoPath);
                    } catch (IllegalArgumentException e) {
                        throw new HztException(100000);
                    } catch (IOException e) {
                        throw new HztException(
                                HztException.IO_SAVE_FILE_EXCEPTION);
                    }
                }// else 保存的目标文件已存在
            }// else 保存路径错误或者不存在
        }

    }

    // 保存图片或者视频保存监听
    private class DownloadAndSaveCompletionListener implements TaskUtil.ProtocolCompletion {
        /**
         * Holds TYPE_PHOTO or TYPE_VIDEO, which chooses the messages and clean-up that apply.
         */
        int type;

        public DownloadAndSaveCompletionListener(int type) {
            this.type = type;
        }

        @Override
        public void onComplete(int code, HztException exception) {
            // The progress bar is closed first, whatever the outcome.
            activity.closeProgressBar();
            if (TYPE_PHOTO == type) {
                // Code 0 means success, and the toast again names the StorageUtil media folder.
                if (code == 0) {
                    String pathString = StorageUtil.getOriginalMediaPath();
                    activity.activityToast.show(
                            String.format(activity.getString(R.string.photo_saved),
                                    pathString), Toast.LENGTH_LONG);
                } else if (code == HztException.STATUS_CANCELED) {
                    // 下载取消即表示原图未下载成功,删除本地保存的源文件
                    String src = DownloadedImageManager.getInstance()
                            .getImagePathIfExist(saveUrl,
                            ImageProtocol.Shrink.ORIGINAL);
                    // A cancelled image download counts as incomplete. The cached original is
                    // deleted so that the existence check used on the next save does not treat a
                    // partial file as complete.
                    if (src != null && src.length() > 0 && FileUtil.fileExists(src)) {
                        FileUtil.fileDelete(src);
                        LogUtils.d("originalImageDownLoad", "Original picture delete");
                    }
                } else {
                    // Other codes go to the activity's onException, and for images the cached
                    // original is deleted as well.
                    activity.onException(code, exception, -1);
                    String src = DownloadedImageManager.getInstance()
                            .getImagePathIfExist(saveUrl,
                            ImageProtocol.Shrink.ORIGINAL);
                    if (src != null && src.length() > 0 && FileUtil.fileExists(src)) {
                        FileUtil.fileDelete(src);
                    }
                }
            } else if (TYPE_VIDEO == type) {
                if (code == 0) {
                    String pathString = StorageUtil.getOriginalMediaPath();
                    activity.activityToast.show(
                            String.format(activity.getString(R.string.video_saved),
                                    pathString), Toast.LENGTH_LONG);
                } else if (code == HztException.STATUS_CANCELED) {
                    // 下载取消即表示视频未下载成功,删除本地保存的文件
                    String src = videoManager.getFilePathIfExist(saveUrl);
                    if (src != null && src.length() > 0 && FileUtil.fileExists(src)) {
                        FileUtil.fileDelete(src);
                        LogUtils.d("originalImageDownLoad", "Original video delete");
                    }
                } else {
                    // For videos a failure is only reported; the cached file is deleted only on
                    // cancel.
                    activity.onException(code, exception, -1);
                }
            }
        }

    }

}
