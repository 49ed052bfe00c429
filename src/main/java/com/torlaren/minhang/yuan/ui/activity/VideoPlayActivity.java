/*
 * Plays one video, either a local draft file or a remote video that is first downloaded into
 * VideoManager's cache. onCreate reads the path, preview and flags from the extras, shows a
 * preview image and either waits for the play button or starts at once when direct_play is set.
 * videoStartPlay picks the draft path or the cached path and starts the view; downLoadVideo
 * fetches the file through VideoProtocol on a task thread and calls videoStartPlay when it
 * succeeds. The flags isHasPlayed, playCount and isNeedResume are shared by the button,
 * completion, error and gesture callbacks to choose between resuming and starting fresh.
 * Long-pressing a non-draft video pauses it and offers a save dialog.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.VideoProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.system.VideoManager;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.StorageUtil;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.views.CustomerVideoView;

import java.io.File;

public class VideoPlayActivity extends BaseActivity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, GestureDetector.OnGestureListener{
	private static final String TAG = "VideoPlayActivity";
	private CustomerVideoView mVideoView;
	/**
	 * -1 means no saved position; onPause stores the current position and onResume seeks to it and
	 * resets it to -1.
	 */
	private int mPositionWhenPaused = -1;
	/**
	 * 0 means setVideoPath has not been called, so the next start goes through videoStartPlay; a
	 * larger value means start() alone replays the loaded file. onError resets it to 0.
	 */
	private int playCount = 0;
	private ImageView previewPic;
	private ImageView playButton;
	private TextView currentTimeTextView;
	private VideoManager videoManager = VideoManager.getInstance();
	private String videoPath;
	private String previewPath;
	/**
	 * Set once playback is requested; onCompletion and onError clear it, so the next button press
	 * takes the start branch again.
	 */
	private boolean isHasPlayed;
	/**
	 * A draft is a local file played straight from videoPath, is never downloaded and has no
	 * long-press dialog.
	 */
	private boolean isDraft;
	private GestureDetector gestureDetector;
	// 记录当前视频是否处于播放状态
	private boolean isNeedResume = false;
	// 是否直接开始播放
	boolean isDirectPlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplay_activity);
		if(!mInitViewFail) {
			// Built with this activity as listener; onTouchEvent feeds it every touch.
			gestureDetector = new GestureDetector(this);
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				videoPath = extras.getString("com.torlaren.minhang.yuan.String");
				previewPath = extras.getString("preview_pic");
				isDirectPlay = extras.getBoolean("direct_play");
				isDraft = extras.getBoolean("com.torlaren.minhang.yuan.flag");
			}
			// Without a video path there is nothing to play, so the page closes.
			if(videoPath == null || videoPath.length() <=0){
				finish();
				return;
			}
			isHasPlayed = false;
			previewPic = (ImageView)findViewById(R.id.preview_pic);
			if(isDraft){
				// For a draft, the preview is a medium image looked up by the video path, and only
				// on devices that support reading video frames; otherwise no preview is loaded.
				if(SystemUtil.isSupportGetVideoFrame()){
					previewPath =
							DownloadedImageManager.getInstance().getImagePathIfExist(videoPath, ImageProtocol.Shrink.MEDIUM);
					ImageLoader.load(DownloadedImageManager.getInstance(), previewPath, ImageProtocol.Shrink.MEDIUM, previewPic,this);
				}
			}else{
				ImageLoader.load(DownloadedImageManager.getInstance(), previewPath, ImageProtocol.Shrink.ORIGINAL, previewPic,this);
			}
			// A missing view shows up as a NullPointerException here, which closes the page.
			try {
				mVideoView = (CustomerVideoView) findViewById(R.id.video_surface);
				currentTimeTextView = (TextView)findViewById(R.id.currenttime_text);
				currentTimeTextView.setVisibility(View.GONE);
				playButton = (ImageView)findViewById(R.id.playButton);
				mVideoView.setOnCompletionListener(this);
				mVideoView.setOnErrorListener(this);
				playButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Resumes after a pause from a single tap, where the file is already
						// loaded.
						if(isHasPlayed){ //继续播放
							mVideoView.start();
							playButton.setVisibility(View.GONE);
							previewPic.setVisibility(View.GONE);
						}else{ // 开始播放
							isHasPlayed = true;
							playButton.setVisibility(View.GONE);
							previewPic.setVisibility(View.GONE);
							// A non-draft video not yet in the cache is downloaded first; the
							// download completion starts playback.
							if(videoManager.getFilePathIfExist(videoPath) == null && !isDraft){
								downLoadVideo();
							}else{
								// Example: the first press moves playCount from 0 to 1 and loads
								// the file; after completion the next press sees playCount 1 and
								// calls start() from the rewound position.
								if(playCount == 0){
									playCount++;
									videoStartPlay();
								}else{
									mVideoView.start();
								}   
							}
						}
					}
				});
				if(isDirectPlay){
					// Counted here too, so a later press after completion replays with start()
					// instead of reloading the path.
					playCount++;
					isHasPlayed = true;
					playButton.setVisibility(View.GONE);
					previewPic.setVisibility(View.GONE);
					if(videoManager.getFilePathIfExist(videoPath) == null && !isDraft){
						downLoadVideo();
					}else{
						videoStartPlay();
					}
				}
			}catch (NullPointerException e) {
				finish();
				return;
			}
		}
	}

	private void videoStartPlay(){
		String videoUrl;
		// Drafts play their own path; other videos use the cached file path, and a null path means
		// nothing starts. Any exception shows the failure toast.
		if(isDraft){
			videoUrl = videoPath;
		}else{
			videoUrl = videoManager.getFilePathIfExist(videoPath);
		}
		try {
			if(videoUrl != null && videoUrl.length() > 0){
				mVideoView.setVideoPath(videoUrl);
				mVideoView.start();
			}
		}catch(IllegalStateException e){
			activityToast.show(R.string.common_record_fail, Toast.LENGTH_LONG);
		} catch (NullPointerException e) {
			activityToast.show(R.string.common_record_fail, Toast.LENGTH_LONG);
		} catch (Exception e) {
			activityToast.show(R.string.common_record_fail, Toast.LENGTH_LONG);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		if (mPositionWhenPaused >= 0) {
			try {
				// The seek happens before super.onResume, restoring the spot saved in onPause.
				mVideoView.seekTo(mPositionWhenPaused);
				mPositionWhenPaused = -1;
			} catch (IllegalStateException e) {
			}catch (Exception e) {
				activityToast.show(R.string.common_record_fail, Toast.LENGTH_LONG);
			}
		}
        super.onResume();
	}
	
	@Override
	protected void onPause() {
        // The position is captured before pausing so onResume can seek back to it.
        mPositionWhenPaused = mVideoView.getCurrentPosition();
        try{
            if(mVideoView.canPause()) {
                mVideoView.pause();
            }
        }catch (IllegalStateException e){

        }
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		if(mVideoView != null){
			try {
				// Rewinds to position 1 so a replay starts near the beginning.
				mVideoView.seekTo(1);
			}catch (IllegalStateException e) {
				
			}
		}
		isHasPlayed = false;
		previewPic.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.VISIBLE);
		
	}

	/**
	 * @param what 发生错误类型
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtils.d(TAG, "MediaPlayer " + " onError" + what);
		// While the page is showing, state resets so the next press reloads through
		// videoStartPlay, and returning false lets MediaPlayer go on to call onCompletion;
		// otherwise the error is reported as handled.
		if (isShowing()) {
			playCount = 0;
			isHasPlayed = false;
			previewPic.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
		} else {
			return true;
		}
		return false;
	}

	//-------------------------------- 手势操作 --------------------------------//

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap pauses a playing video and shows the play button; a tap on a stopped video closes
		// the page.
		if(mVideoView.isPlaying()){
			mVideoView.pause();
			playButton.setVisibility(View.VISIBLE);
		}else{
		    finish();
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Drafts get no dialog. The dialog is shown first and the video is then paused; videoPause
		// sets isNeedResume only if it was playing.
		if(!isDraft){
			if(!isShowing()){
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(R.array.video_dialog,new VideoCloseOrSave());
			builder.setNegativeButton(getResources().getString(R.string.common_cancel),
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel resumes only a video that the long press actually paused.
							if(isNeedResume) {
                                videoResume();
                            }
						}
					});
			builder.create().show();
			videoPause();
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
		return false;
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) {
	    return gestureDetector.onTouchEvent(event);
	}

	private class VideoCloseOrSave implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
			// Only item 0, save, is handled; it resumes playback afterwards, while any other item
			// just dismisses the dialog.
			case 0:
				saveVideo();
				if(isNeedResume) {
                    videoResume();
                }
				break;
			default:
				break;
			}
			dialog.dismiss(); 
		}
	}


	private void videoResume(){
		try {
			if(mVideoView != null){
				mVideoView.start();
				// Cleared only after start() succeeds, so a failed resume leaves the flag set.
				isNeedResume = false;
			}
		}catch(IllegalStateException e){
			activityToast.show(R.string.common_record_fail, Toast.LENGTH_LONG);
		} catch (NullPointerException e) {
			activityToast.show(R.string.common_record_fail, Toast.LENGTH_LONG);
		} catch (Exception e) {
			activityToast.show(R.string.common_record_fail, Toast.LENGTH_LONG);
		}
	}
	
	private void videoPause(){
		try {
			if (mVideoView != null) {
				if (mVideoView.isPlaying()) {
					isNeedResume = true;
					mVideoView.pause();
				}
			}
		}catch(IllegalStateException e){}
	}

	private void downLoadVideo(){
        VideoProtocol protocol = new VideoProtocol(videoPath);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException e) {
                // The progress bar started below for this thread closes on every outcome.
                closeProgressBar();
                if (code == 0) {
                    videoStartPlay();
                } else if (code != HztException.STATUS_CANCELED && code != HztException.FILE_ERROR) {
                    // 删除本地视频数据
                    String videoFullPath = videoManager.getFilePathIfExist(videoPath);
                    if (videoFullPath != null) {
                        File video = new File(videoFullPath);
                        if (video.exists()) {
                            video.delete();
                            LogUtils.e(TAG, "onZellaException delete video file");
                        }
                    }
                    onException(code, e, -1);
                } else {
                    // On cancel or file error, the cached file is deleted and the page closes, but
                    // only when that file existed.
                    final String videoFullPath = videoManager.getFilePathIfExist(videoPath);
                    if (videoFullPath != null) {
                        File video = new File(videoFullPath);
                        if (video.exists()) {
                            video.delete();
                            LogUtils.e(TAG, "onZellaException video cancel");
                            finish();
                        }
                    }
                }
            }
        });
        registerThread(thread);
        // The progress bar is given the download thread.
        startProgressBar(R.string.video_downloading, thread);
    }

	private void saveVideo() {
		// Copies the cached file to its saved location. Failures show a failure toast.
		String destVideoPath = videoManager.getSavedPath(videoPath);
		try {
			// The cached file is copied to VideoManager's saved path; the success toast names
			// StorageUtil's original media path, and any exception shows the save-failed toast.
			FileUtil.copyFile(destVideoPath, videoManager.getFilePathIfExist(videoPath));
			String pathString = StorageUtil.getOriginalMediaPath();
			activityToast.show(String.format(getString(R.string.video_saved), pathString),Toast.LENGTH_LONG);
		} catch (Exception e) {
			activityToast.show(R.string.video_save_failed, Toast.LENGTH_LONG);
		}
	}
}
