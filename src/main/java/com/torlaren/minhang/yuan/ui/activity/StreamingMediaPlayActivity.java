/*
 * Plays a video with MediaPlayer on a SurfaceView, using a path from the launching intent. Drafts
 * play that path as a local file; other videos play from the VideoManager cache, and a video
 * missing from the cache is downloaded first and then played. Playback starts when the surface is
 * created if the play-immediately extra is set, otherwise from the play button. mCurState and
 * mMediaPlayer together decide which start, pause and resume calls are allowed, and the player is
 * released on pause, surface loss, completion and errors. A long press on a non-draft video offers
 * to save it, downloading it first when needed.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.AbstractProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.VideoProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.system.VideoManager;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.StorageUtil;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;

import java.io.FileNotFoundException;

/**
 * This activity plays a video, either a local draft file or a video that is downloaded before
 * being played.
 */
public class StreamingMediaPlayActivity extends BaseActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnInfoListener, SurfaceHolder.Callback, GestureDetector.OnGestureListener,
        MediaPlayer.OnErrorListener
{
    /**
     * Intent extra keys read in onCreate: the video path, the preview picture path, whether to
     * play as soon as the surface exists, and whether the path is a local draft file.
     */
    public static final String EXTRA_PLAY_IMMEDIATELY = "com.torlaren.minhang.streaming_activity.play_immediately";
    public static final String EXTRA_USE_LOCAL_FILE = "com.torlaren.minhang.streaming_activity.use_local_file";
    public static final String EXTRA_HLS_SUPPORTED = "com.torlaren.minhang.streaming_activity.hls_supported";
    public static final String EXTRA_VIDEO_URL = "com.torlaren.minhang.streaming_activity.video_url";
    public static final String EXTRA_VIDEO_PREVIEW_PIC_URL = "com.torlaren.minhang.streaming_activity.video_pic_url";

    /**
     * Id of the long-press save dialog, passed to showDialogEx and matched in onCreateDialog.
     */
    private static final int DIALOG_ID_VIDEO = 8;

    private enum EVideoPlayType
    {
        /**
         * The only value; mType is set to it in onCreate and after each download, and it appears
         * in log and error-report text.
         */
        LOCAL_DATA
    }

    private enum EVideoError
    {
        /**
         * Handled by handleError: the first and last only free the player and show a toast, while
         * PREPARE_FAILED also drops the cached copy of a non-draft video.
         */
        ILLEGAL_STATE_WHILE_PREPARING, PREPARE_FAILED, DO_RETRY
    }

    private static class MediaPlayerCodes
    {
        public static final int MEDIA_PLAYER_INFO_UNKNOWN = MediaPlayer.MEDIA_INFO_UNKNOWN;
        public static final int MEDIA_PLAYER_ERROR_UNKNOWN = MediaPlayer.MEDIA_ERROR_UNKNOWN;
        public static final int MEDIA_PLAYER_ERROR_SERVER_DIED = MediaPlayer.MEDIA_ERROR_SERVER_DIED;
        public static final int MEDIA_PLAYER_ERROR_NOT_VALID_FOR_PROGRESSIVE = MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK;
        public static final int MEDIA_PLAYER_ERROR_IO = MediaPlayer.MEDIA_ERROR_IO;
        public static final int MEDIA_PLAYER_ERROR_MALFORMED = MediaPlayer.MEDIA_ERROR_MALFORMED;
        public static final int MEDIA_PLAYER_ERROR_UNSUPPORTED = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
        public static final int MEDIA_PLAYER_ERROR_TIMED_OUT = MediaPlayer.MEDIA_ERROR_TIMED_OUT;
        public static final int MEDIA_PLAYER_INFO_BAD_INTERLEAVING = MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING;
        public static final int MEDIA_PLAYER_INFO_NOT_SEEKABLE = MediaPlayer.MEDIA_INFO_NOT_SEEKABLE;
        public static final int MEDIA_PLAYER_INFO_METADATA_UPDATE = MediaPlayer.MEDIA_INFO_METADATA_UPDATE;
        public static final int MEDIA_PLAYER_INFO_BUFFERING_START = MediaPlayer.MEDIA_INFO_BUFFERING_START;
        public static final int MEDIA_PLAYER_INFO_BUFFERING_END = MediaPlayer.MEDIA_INFO_BUFFERING_END;
        public static final int MEDIA_PLAYER_INFO_TRACK_LAGGING = MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING;
    }

    // all possible internal states
    private static final int STATE_ERROR = -1;
    /**
     * STATE_PREPARING runs from prepareAsync until the player starts; isInPlaybackState treats
     * idle, preparing and error as states in which the player must not be started or paused.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;

    private int mCurState = STATE_IDLE;

    /**
     * True while a long press has paused a playing video for the save dialog; cleared again once
     * the video is resumed on cancel, after saving, or after a cancelled save download.
     */
    private boolean needResume = false;
    private GestureDetector gestureDetector;

    private String mVideoPath;
    private String mImagePath;
    /**
     * When true, surfaceCreated starts playback right away instead of just showing the play
     * button.
     */
    private boolean mIsDirectPlay;

    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mPreview;
    private MediaPlayer mMediaPlayer;
    /**
     * Hold the size scaled to the screen once onVideoSizeChanged has run; doCleanUp zeroes them.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    private ImageView playButton;
    private ImageView previewPic;

    private final VideoManager mVideoManager = VideoManager.getInstance();
    /**
     * Set by onPrepared and cleared by doCleanUp; onVideoSizeChanged starts playback only when it
     * is set.
     */
    private boolean mIsVideoReadyToBePlayed = false;
    private EVideoPlayType mType = EVideoPlayType.LOCAL_DATA;
    private boolean mIsDraft;

    /**
     * Called when the activity is first created. This is where you should do all of your normal
     * static set up: create views, bind data to lists, and so on. This method is passed a Bundle
     * object containing the activity's previous state, if that state was captured. Always followed
     * by onStart().
     * 
     * @param savedInstanceState
     *            the previously saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.streaming_media_activity);

        Bundle bundle = getIntent().getExtras();
        // Without extras, or with an empty path, the activity finishes at once and none of the
        // views below are set up.
        if (bundle != null)
        {
            mVideoPath = bundle.getString(EXTRA_VIDEO_URL);
            mImagePath = bundle.getString(EXTRA_VIDEO_PREVIEW_PIC_URL);
            mIsDirectPlay = bundle.getBoolean(EXTRA_PLAY_IMMEDIATELY, false);
            mIsDraft = bundle.getBoolean(EXTRA_USE_LOCAL_FILE, false);
            LogUtils.e(mVideoPath);
        }
        if (mVideoPath != null && mVideoPath.length() > 0)
        {
            gestureDetector = new GestureDetector(this);
            playButton = (ImageView) findViewById(R.id.playButton);
            playButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A paused player resumes from its position; anything else, including a player
                    // released by onPause or on completion, goes through playVideo, which builds a
                    // new one.
                    if (mCurState == STATE_PAUSED && mMediaPlayer != null)
                    {
                        replayVideo();
                        setPlayStateUI();
                    }
                    else
                    {
                        playVideo();
                    }
                }
            });
            previewPic = (ImageView) findViewById(R.id.preview_pic);
            if (mIsDraft)
            {
                // A draft's preview picture is looked up from the video path itself, and only on
                // devices that can extract a video frame; otherwise no preview is loaded.
                if (SystemUtil.isSupportGetVideoFrame())
                {
                    mImagePath = DownloadedImageManager.getInstance().getImagePath(mVideoPath,
                            ImageProtocol.Shrink.MEDIUM);
                    ImageLoader.load(DownloadedImageManager.getInstance(), mImagePath,
                            ImageProtocol.Shrink.MEDIUM, previewPic, this);
                }
            }
            else
            {
                ImageLoader.load(DownloadedImageManager.getInstance(), mImagePath,
                        ImageProtocol.Shrink.ORIGINAL, previewPic, this);
            }
            previewPic.setVisibility(View.GONE);
            mPreview = (SurfaceView) findViewById(R.id.surface);
            
            
            mType = EVideoPlayType.LOCAL_DATA;
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The holder callback is added on every resume; surfaceCreated then either plays or shows
        // the play button.
        initSurfaceHolder();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // release the media player in any case
        releaseMediaPlayer();
        // After releasing, the play button is shown; since mMediaPlayer is now null, a tap on it
        // goes to playVideo even if mCurState still reads paused.
        doCleanUp();
        setPauseStateUI();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        releaseMediaPlayer();
        if (mSurfaceHolder != null)
        {
            // Dropping the holder leaves the next use to take it from the preview view again.
            mSurfaceHolder = null;
        }
        doCleanUp();
    }

    private void initSurfaceHolder()
    {
        mSurfaceHolder = mPreview.getHolder();
        mSurfaceHolder.addCallback(this);
        // Push buffers is the surface type MediaPlayer output needs on older Android versions;
        // newer versions set it themselves.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch goes to the detector, which calls onSingleTapUp and onLongPress below.
        return gestureDetector.onTouchEvent(event);
    }

    private void handleError(EVideoError code)
    {
        switch (code)
        {
        case DO_RETRY:
        case ILLEGAL_STATE_WHILE_PREPARING:
        {
            if (mMediaPlayer != null)
            {
                // The player is only released here and the failure is reported; nothing is retried
                // in this method.
                mMediaPlayer.release();
            }
            activityToast.show(R.string.common_play_fail, Toast.LENGTH_LONG);
            break;
        }
        case PREPARE_FAILED:
        {
            // Only non-draft videos are passed to deleteVideo; a draft path is never handed to it.
            if (!mIsDraft)
            {
                mVideoManager.deleteVideo(mVideoPath);
            }
            activityToast.show(R.string.common_play_fail, Toast.LENGTH_LONG);
            break;
        }
        }
    }

    /*
     * Plays the draft file or the cached video; a video that is not cached yet is downloaded
     * first and played afterwards.
     */
    private void playVideo()
    {
        tryPlayVideo(mType);
    }

    private void tryPlayVideo(EVideoPlayType type)
    {
        LogUtils.d("playVideo mtype :" + mType);
        // Clears the size and ready flag left from any previous player before a new one is built.
        doCleanUp();
        try
        {
            String filePath = null;
            // drafts play the local file directly
            if (mIsDraft)
            {
                filePath = mVideoPath;
            }
            else
            {
                // A null result means the video is not cached; the download's completion calls
                // tryPlayVideo again, which then finds the file.
                filePath = mVideoManager.getFilePathIfExist(mVideoPath);
                if (filePath == null)
                {
                    downloadVideo(true);
                    return;
                }
            }

            mMediaPlayer = new MediaPlayer();
            // With an empty path the new player is left unprepared and the state is not changed.
            if (null != filePath && filePath.length() > 0)
            {
                // Set before setDataSource so an error raised during preparation takes the
                // PREPARE_FAILED branch of onError.
                mCurState = STATE_PREPARING;
                mMediaPlayer.setDataSource(filePath);
                mMediaPlayer.setDisplay(mSurfaceHolder);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnInfoListener(this);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Returns at once; onPrepared and onVideoSizeChanged later start playback and size
                // the surface.
                mMediaPlayer.prepareAsync();
            }
        }
        catch (IllegalStateException e)
        {
            // The failed player is replaced by a fresh, unconfigured one before the error is
            // reported.
            mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();
            handleError(EVideoError.ILLEGAL_STATE_WHILE_PREPARING);
        }
        catch (Exception e)
        {
            // Covers failures such as an unreadable data source; the cached copy of a non-draft
            // video is then dropped.
            if (mMediaPlayer != null)
            {
                mMediaPlayer.release();
            }
            LogUtils.w("mtype :" + mType);
            LogUtils.w("error: " + e.getMessage(), e);
            handleError(EVideoError.PREPARE_FAILED);
        }
    }

    private boolean pauseVideo()
    {
        boolean canPause = false;
        // Returns true only when a playing video was actually paused; onSingleTapUp finishes the
        // screen on false, and onLongPress stores the result in needResume.
        if (isInPlaybackState() && mMediaPlayer.isPlaying())
        {
            try
            {
                mMediaPlayer.pause();
                mCurState = STATE_PAUSED;
                canPause = true;
            }
            catch (IllegalStateException e)
            {
                LogUtils.e("pause error: " + e.getMessage(), e);
            }
        }
        return canPause;
    }

    private void resumeVideo()
    {
        // Only a video paused by pauseVideo is resumed; a released player or any other state
        // leaves it alone.
        if (mCurState == STATE_PAUSED && mMediaPlayer != null && !mMediaPlayer.isPlaying())
        {
            try
            {
                mMediaPlayer.start();
                mCurState = STATE_PLAYING;
            }
            catch (IllegalStateException e)
            {
                LogUtils.e("resume error: " + e.getMessage(), e);
            }
        }
    }

    private void replayVideo()
    {
        // Unlike resumeVideo, this starts the player from any playback state, paused or playing,
        // as long as it is not already playing.
        if (isInPlaybackState() && !mMediaPlayer.isPlaying())
        {
            try
            {
                mMediaPlayer.start();
                mCurState = STATE_PLAYING;
            }
            catch (IllegalStateException e)
            {
                LogUtils.e("start error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Whether a media player exists and is neither idle, preparing nor in the error state.
     */
    private boolean isInPlaybackState()
    {
        return (mMediaPlayer != null && mCurState != STATE_ERROR && mCurState != STATE_IDLE && mCurState != STATE_PREPARING);
    }

    private void releaseMediaPlayer()
    {
        if (mMediaPlayer != null)
        {
            try
            {
                // reset can throw in some player states; it is caught so release still runs.
                mMediaPlayer.reset();
            }
            // a failing reset is ignored so that the player is still released
            catch (IllegalStateException e)
            {
            }
            mMediaPlayer.release();
            // Nulling the field makes every later check treat the player as gone, so the next play
            // request builds a new one.
            mMediaPlayer = null;
        }
    }

    /**
     * Reset some internal parameters
     */
    private void doCleanUp()
    {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
    }

    private void startVideoPlayback()
    {
        // onPrepared and onVideoSizeChanged can both call this; the second call returns here
        // instead of starting twice.
        if (mCurState == STATE_PLAYING)
        {
            return;
        }
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
        {
            setPlayStateUI();
            try
            {
                mMediaPlayer.start();
                mCurState = STATE_PLAYING;
            }
            catch (IllegalStateException e)
            {
                // A start that fails in the wrong player state frees the player and shows the
                // failure toast.
                handleError(EVideoError.ILLEGAL_STATE_WHILE_PREPARING);
            }
        }
    }

    private void setFirstFrame()
    {
        // Only the play button is shown; no frame is drawn here.
        playButton.setVisibility(View.VISIBLE);
    }

    private void setPauseStateUI()
    {
        playButton.setVisibility(View.VISIBLE);
        previewPic.setVisibility(View.GONE);
    }

    private void setPlayStateUI()
    {
        playButton.setVisibility(View.GONE);
        previewPic.setVisibility(View.GONE);
    }

    /**
     * Save the cached video to the saved path of the original media directory
     */
    private void saveVideo()
    {
        // The copy runs as a background task; the completion shows the result, closes the progress
        // bar and resumes a video paused for the dialog.
        TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(new AbstractTask()
        {

            @Override
            public void execute() throws Exception
            {
                String destPath = mVideoManager.getSavedPath(mVideoPath);
                if (destPath != null && destPath.length() > 0)
                {
                    // copy the cached video file to the saved path
                    FileUtil.copyFile(destPath, mVideoManager.getFilePathIfExist(mVideoPath));
                }
                else
                {
                    // A null or empty saved path fails the task so the copy is never attempted.
                    throw new FileNotFoundException(destPath);
                }
            }
        }, new TaskUtil.ProtocolCompletion()
        {
            @Override
            public void onComplete(int statusCode, HztException exception)
            {
                closeProgressBar();
                // Status 0 means the copy succeeded; a cancelled task shows nothing, and any other
                // status shows the failure toast.
                if (0 == statusCode)
                {
                    String saveFolder = StorageUtil.getOriginalMediaPath();
                    Toast.makeText(StreamingMediaPlayActivity.this,
                            getString(R.string.video_saved, saveFolder), Toast.LENGTH_LONG).show();
                }
                else if (HztException.STATUS_CANCELED != statusCode)
                {
                    Toast.makeText(StreamingMediaPlayActivity.this,
                            getString(R.string.video_save_failed), Toast.LENGTH_LONG).show();
                }

                if (needResume)
                {
                    resumeVideo();
                    needResume = false;
                }
            }
        });
        registerThread(taskThread);
        startProgressBar(R.string.video_saving, taskThread);
    }

    private class DownloadProgressListener implements AbstractProtocol.ProgressListener
    {
        @Override
        public void onProgressChanged(int progress)
        {
            // Progress is only pushed to the bar while the activity is showing.
            if (isShowing())
            {
                setProgressBarProgress(progress);
            }
        }
    }

    /**
     * @param isToPlay
     *            If true, then play the video else save it
     */
    private void downloadVideo(final boolean isToPlay)
    {
        // Downloads the video at mVideoPath into the cache, reporting progress to the bar started
        // below.
        VideoProtocol protocol = new VideoProtocol(mVideoPath, new DownloadProgressListener());
        TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion()
        {
            @Override
            public void onComplete(int statusCode, HztException exception)
            {
                closeProgressBar();
                if (0 == statusCode)
                {
                    mType = EVideoPlayType.LOCAL_DATA;

                    // Either way the video is now cached, so tryPlayVideo or saveVideo find it
                    // through getFilePathIfExist.
                    if (isToPlay)
                    {
                        tryPlayVideo(mType);
                    }
                    else
                    {
                        saveVideo();
                    }
                }
                else if (HztException.VIDEO_NOT_AVAILABLE == statusCode)
                {
                    // This status shows the message carried by the exception instead of the
                    // generic failure handling.
                    Toast.makeText(StreamingMediaPlayActivity.this, exception.getVellaMessage(),
                            Toast.LENGTH_LONG).show();
                }
                else if (HztException.STATUS_CANCELED != statusCode)
                {
                    onException(statusCode, exception, R.string.voice_play_fail);
                }
                else if (HztException.STATUS_CANCELED == statusCode)
                {
                    // Only a cancelled save download resumes a video paused for the dialog; a
                    // cancelled play download leaves playback stopped.
                    if (!isToPlay && needResume)
                    {
                        resumeVideo();
                        needResume = false;
                    }
                }

            }
        });
        registerThread(taskThread);
        // The same round progress bar serves both uses, labelled loading when playing and
        // downloading when saving.
        startRoundProgressBar(isToPlay ? R.string.video_loading : R.string.video_downloading,
                taskThread);
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_ID_VIDEO:
        {
            return new AlertDialog.Builder(this).setItems(R.array.video_dialog,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case 0:
                            {
                                // Item 0 saves: a cached copy is copied at once, otherwise it is
                                // downloaded first and saved from the download's completion; other
                                // items only dismiss.
                                if (mVideoManager.getFilePathIfExist(mVideoPath) != null)
                                {
                                    saveVideo();
                                }
                                else
                                {
                                    downloadVideo(false);
                                }
                                break;
                            }
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling resumes a video that the long press paused.
                    if (needResume)
                    {
                        resumeVideo();
                        needResume = false;
                    }
                    dialog.dismiss();
                }
            }).create();
        }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        LogUtils.d("onBufferingUpdate percent:" + percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        LogUtils.d("onCompletion called");
        // The finished player is released, so the play button builds and prepares a new one
        // through playVideo.
        mCurState = STATE_IDLE;
        releaseMediaPlayer();
        setFirstFrame();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        if (mp != null)
        {
            mVideoWidth = width;
            mVideoHeight = height;
            LogUtils.d("onVideoSizeChanged mVideoHeight:" + mVideoHeight + " mVideoWidth:"
                    + mVideoWidth);
            if (mVideoHeight > 0 && mVideoWidth > 0)
            {
                int size[] = new int[2];
                // size receives the screen-fitted width and height, which replace the reported
                // size both in the fields and in the preview's layout.
                ImageUtil.adjustSizeToScreen(mVideoWidth, mVideoHeight, size);
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) mPreview
                        .getLayoutParams();
                mVideoWidth = lParams.width = size[0];
                mVideoHeight = lParams.height = size[1];
                mPreview.setLayoutParams(lParams);
                // try to ensure the surface holder before changing the size of the preview
                // surface view
                mSurfaceHolder = ensureSurfaceHolder();
                // Without a holder the callback is added again and the attempt is reported as
                // failed.
                if (mSurfaceHolder == null)
                {
                    initSurfaceHolder();
                    handleError(EVideoError.DO_RETRY);
                    return;
                }
                mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
            }
            // A size change after preparation starts playback; the playing-state check in
            // startVideoPlayback avoids a second start.
            if (mIsVideoReadyToBePlayed)
            {
                startVideoPlayback();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        LogUtils.d("onPrepared called");
        setPlayStateUI();
        // Playback starts as soon as preparation finishes; the flag also lets a later size change
        // start it.
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed)
        {
            startVideoPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        LogUtils.d("media player onError called what " + what);
        UmengAnalyticsUtil.errorReport("[UM_ERROR]: ", "VIDEO_PLAY_FAILED " + mType.toString()
                + "what: " + what + ", extra: " + extra);
        // An error while preparing goes through PREPARE_FAILED, which also drops a non-draft
        // cached copy; an error during playback only shows the toast and resets.
        if (mCurState == STATE_PREPARING)
        {
            // preparing failed, the cached video is dropped
            mCurState = STATE_ERROR;
            releaseMediaPlayer();
            handleError(EVideoError.PREPARE_FAILED);
            return true;
        }
        else
        {
            mCurState = STATE_ERROR;
            activityToast.show(R.string.common_play_fail, Toast.LENGTH_LONG);
            releaseMediaPlayer();
            doCleanUp();
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        LogUtils.d("media player onInfo called what " + what);
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        LogUtils.d("surfaceCreated called mtype\uff1a" + mType);
        // The holder is stored before playing because tryPlayVideo sets it as the player's
        // display.
        mSurfaceHolder = holder;
        if (mIsDirectPlay)
        {
            playVideo();
        }
        else
        {
            setFirstFrame();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        LogUtils.d("surfaceChanged called width" + width + "height" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        LogUtils.d("surfaceDestroyed  called");
        // Without a surface the player has nothing to draw on, so it is released and the next play
        // builds a new one.
        mSurfaceHolder = null;
        releaseMediaPlayer();
        doCleanUp();
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // A tap pauses a playing video; when nothing is playing the tap closes the screen.
        if (pauseVideo())
        {
            setPauseStateUI();
        }
        else
        {
            finish();
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        // Saving is offered only for non-draft videos and only while the activity is showing; a
        // playing video is paused first and resumed after the dialog.
        if (!mIsDraft && isShowing())
        {
            needResume = pauseVideo();
            showDialogEx(DIALOG_ID_VIDEO);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    private SurfaceHolder ensureSurfaceHolder()
    {
        if (mSurfaceHolder == null)
        {
            // Takes the holder from the preview view when the field was cleared, for example by
            // surfaceDestroyed or onDestroy.
            mSurfaceHolder = mPreview.getHolder();
        }
        return mSurfaceHolder;
    }

}
