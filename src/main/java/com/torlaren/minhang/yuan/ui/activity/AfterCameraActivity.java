/*
 * Previews a captured photo or video named in the launching intent and lets the user keep or
 * discard it. onCreate reads the type, the path and the publish-preview flag from the extras, then
 * init wires the buttons. In publish preview the choose layout is hidden and a delete button
 * returns RESULT_OK with the flag extra set. Otherwise cancel deletes the file and finishes, while
 * done returns the path and type. Playback is toggled by the play button and by a single tap sent
 * through the gesture detector, and the media callbacks either reset the screen for replay or
 * close it.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.VideoUtil;
import com.torlaren.minhang.yuan.views.CustomerVideoView;

public class AfterCameraActivity extends BaseActivity implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, GestureDetector.OnGestureListener{

	public static final int TYPE_CAMERA = 1;
	public static final int TYPE_VIDEO = 2;
	
	/**
	 * Stays 0 when the intent has no extras; init then skips both preview branches and leaves the
	 * views as the layout declares them.
	 */
	private int type = 0; //1，图片，2，视频
	private String picturePath;
	private ImageView picView;
	private String videoPath;
	private CustomerVideoView videoView;
	private ImageView playButton;
	private GestureDetector gestureDetector;
	/**
	 * Chooses which of the two button sets init wires up.
	 */
	private boolean isPublishPreview;//是否是发布预览
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.after_camera);
		// If the base class reports that view setup failed, the extras are not read and init is
		// skipped, so no listeners are attached.
		if (!mInitViewFail) {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				// One String key carries either path, and type decides which field receives it. A
				// path arriving with any other type is dropped.
				type = b.getInt("com.torlaren.minhang.yuan.Type");
				isPublishPreview = b.getBoolean("com.torlaren.minhang.yuan.flag", false);
				if (type == TYPE_CAMERA) {
					picturePath = b.getString("com.torlaren.minhang.yuan.String");
				} else if (type == TYPE_VIDEO) {
					videoPath = b.getString("com.torlaren.minhang.yuan.String");
				}
			}
			init();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		videoView.stopPlayback();
	}

	private void init() {
		
		picView = (ImageView) findViewById(R.id.pic_view);
		videoView = (CustomerVideoView) findViewById(R.id.videoView);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		// The activity itself is the gesture listener. Touch events reach the detector only
		// through onTouchEvent below.
		gestureDetector = new GestureDetector(this);
		
		if (isPublishPreview) {
			findViewById(R.id.video_choose_layout).setVisibility(View.GONE);
			findViewById(R.id.delete_layout).setVisibility(View.VISIBLE);
			Button deleteBt = (Button)findViewById(R.id.delete_photo);
			deleteBt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HztApp.clickEReport("删除照片");
					// Only a video file is deleted here; for a photo just the flag is returned to
					// the caller.
					if (type == TYPE_VIDEO) {
						FileUtil.fileDelete(videoPath);
						videoView.stopPlayback();
					} 
					
					//用户点击删除按钮之后，设置返回数据
					Intent intent = new Intent();
					intent.putExtra("com.torlaren.minhang.yuan.flag", true);//只要设置这个flag为true就行
					AfterCameraActivity.this.setResult(RESULT_OK, intent);
					AfterCameraActivity.this.finish();
				}
			});
		} else {
			Button cancelButton = (Button) findViewById(R.id.cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The captured file is discarded and no result is set, so the caller receives
					// RESULT_CANCELED, which is Android's default when finish runs without
					// setResult.
					if (type == TYPE_CAMERA) {
							FileUtil.fileDelete(picturePath);
					} else if (type == TYPE_VIDEO) {
						FileUtil.fileDelete(videoPath);
						videoView.stopPlayback();
					}
					AfterCameraActivity.this.finish();
				}
			});
			
			Button doneButton = (Button) findViewById(R.id.done);
			doneButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent();
					// Any type other than TYPE_CAMERA, including 0, is reported back as a video.
					if (type == TYPE_CAMERA) {
						i.putExtra("com.torlaren.minhang.yuan.String", picturePath);
						i.putExtra("com.torlaren.minhang.yuan.Type", TYPE_CAMERA);
					} else {
						i.putExtra("com.torlaren.minhang.yuan.String", videoPath);
						i.putExtra("com.torlaren.minhang.yuan.Type", TYPE_VIDEO);
						videoView.stopPlayback();
					}
					
					AfterCameraActivity.this.setResult(RESULT_OK, i);
					AfterCameraActivity.this.finish();
				}
			});
		}
	
		playButton =(ImageView) findViewById(R.id.play_button);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starting playback also hides picView, because it holds the still thumbnail drawn
				// over the video.
				if (!videoView.isPlaying()) {
					videoView.start();
					picView.setVisibility(View.GONE);
					playButton.setVisibility(View.GONE);
				}else {
					videoView.pause();
					playButton.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		Bitmap bm = null;
		if (type == TYPE_CAMERA) {
			try {
				// Decodes the image scaled to the screen width. Any exception is swallowed, which
				// leaves picView empty but still visible.
				bm = ImageUtil.getLargeBitmap(picturePath, getResources().getDisplayMetrics().widthPixels, ImageUtil.ImageSizeType.MAX_SIZE);
				picView.setImageBitmap(bm);
			} catch (Exception e) {}
			picView.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
		} else if(type == TYPE_VIDEO) {
			// A first-frame thumbnail is only attempted where SystemUtil allows it. Otherwise bm
			// stays null and picView is hidden, so the bare video view shows instead.
			if(SystemUtil.isSupportGetVideoFrame()){
				bm = VideoUtil.getVideoFileBitmap(videoPath, true);
			}
			
			if(bm == null){
				picView.setVisibility(View.GONE);
			}else {
				picView.setImageBitmap(bm);
				picView.setVisibility(View.VISIBLE);
			}
			
			videoView.setVideoPath(videoPath);
			videoView.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Taps on a photo preview do nothing.
		if (type != TYPE_VIDEO) {
			return false;
		}
		if(videoView.isPlaying()){
			videoView.pause();
			playButton.setVisibility(View.VISIBLE);
		}else {
			videoView.start();
			picView.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes to the detector, which calls onSingleTapUp on a tap.
		return gestureDetector.onTouchEvent(event);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// seekTo takes milliseconds, so this rewinds to the start and shows the play button again
		// for a replay.
		videoView.seekTo(1);
		picView.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtils.e("aftercamera", "MediaPlayer  onError" + what);
		// 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN and 200 is
		// MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK. For these the screen closes and the
		// error is marked handled. Returning false leaves any other error to the video view's
		// default handling.
		if (what == 200 || what == 1) {
			AfterCameraActivity.this.finish();
			return true;
		}
		return false;
	}
	
}
