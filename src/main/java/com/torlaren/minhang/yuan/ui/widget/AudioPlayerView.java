/*
 * Plays one audio clip in an overlay view, from a local path or from an http URL. A remote URL is
 * first looked up in the AudioManager cache; on a miss, AudioProtocol downloads it while a round
 * progress bar shows the download, then the clip is replayed from the local file. A MediaPlayer
 * runs through the EPlayerState values kept in mState, and every change goes through setState.
 * KMediaController drives playback through MediaPlayerControlImpl, while MediaCallBacks moves the
 * state forward on player events. The show animation starts playback when it ends, and hide
 * releases the player before the hide animation makes the view GONE.
 */
package com.torlaren.minhang.yuan.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.AbstractProtocol;
import com.torlaren.minhang.yuan.protocol.AudioProtocol;
import com.torlaren.minhang.yuan.system.AudioManager;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.ConnectivityUtil;
import com.torlaren.minhang.yuan.util.EPlayerState;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;

import java.io.IOException;

public class AudioPlayerView extends RelativeLayout {

	private Context mCtx;
	private MediaPlayer mPlayer;
	private String mUrl;
	private String mLocalPath;
	private RelativeLayout mContainer;
	private View mDownloadContainer;
	private KMediaController mMediaController;
	private RoundProgressBar mProgressBar;
	/**
	 * Starts at EMPTY. The start, pause, duration and seek checks all read this value rather than
	 * asking the MediaPlayer.
	 */
	private EPlayerState mState = EPlayerState.EMPTY;
	private MediaPlayerControlImpl mMediaPlayerControl;
	private MediaCallBacks mMediaCallbacks;
	/**
	 * Set to 100 for a local path and 0 for a remote one, then updated by onBufferingUpdate.
	 * onCompletion compares it with 99 to tell a cut-off stream from a normal end.
	 */
	private int bufferingPercentage;
	private int mCurrentPosition;
	private ImageView mBtnClose;
	private Animation showAnimation;
	private Animation hideAnimation;
	private TaskUtil.TaskThread mDownloadThread;
	private KMediaController.OnStateChangeListener mStateChangeListener;
	private BaseActivity mActivity;
	/**
	 * True only when a call paused playback that was running. A user pause clears it, so hanging
	 * up does not resume a clip the user paused.
	 */
	private boolean mPausedByCall;
	
    /**
     * A call ringing or being answered pauses playback; hanging up resumes playback the call
     * paused through initAndStartPlayer. The listener is registered only when playback starts and
     * removed on release.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE://挂断电话
                if (mPausedByCall) {
                    mPausedByCall = false;
                    initAndStartPlayer();
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING://响铃
            case TelephonyManager.CALL_STATE_OFFHOOK://接听
                // The flag is checked before pausePlayer runs, because pausePlayer moves the state
                // from STARTED to PAUSED.
                if (mState == EPlayerState.STARTED) mPausedByCall = true;
                pausePlayer();
                break;
            }
        }
    };
    
	public AudioPlayerView(Context context) {
		this(context, null);
	}

	public AudioPlayerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AudioPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCtx = context;
		initialize();
	}
	
	/**
	 * Any string that does not start with "http" counts as a file path. "https" URLs count as
	 * remote.
	 */
	private boolean isLocal(String url){
		return !url.startsWith("http");
	}

	public void playUrl(BaseActivity ctxActivity, String url) {
		playUrl(ctxActivity, url, true);
	}
	/**
	 * A null or empty url is ignored. The layout (download or controls) is chosen at once, but
	 * playback starts later: when the show animation ends if animated, otherwise right away
	 * through downloadAndPlay.
	 */
	public void playUrl(BaseActivity ctxActivity, String url, boolean animated) {
		if(url == null || url.length() <=0 ) return;
		mActivity = ctxActivity;
		mMediaController.reset();
		mUrl = url;
		setVisibility(View.VISIBLE);
		if(!isLocal(mUrl)){
			// This picks only the layout. downloadAndPlay repeats the lookup when playback
			// actually begins.
			mLocalPath = AudioManager.getInstance().getFilePathIfExist(mUrl);
			if (mLocalPath == null) setStateDownload();
			else setStatePlaying();
		}else{
			mLocalPath = mUrl;
			setStatePlaying();
		}
		requestFocus();
		if (animated) mContainer.startAnimation(showAnimation);
		else downloadAndPlay();
	}

	/**
	 * Starts a download and returns on a cache miss. Otherwise it plays the cached file or the
	 * local path.
	 */
	private void downloadAndPlay() {
		if(!isLocal(mUrl)){
			mLocalPath = AudioManager.getInstance().getFilePathIfExist(mUrl);
			if (mLocalPath == null) {
				downloadAudio(mUrl);
				return;
			}
		}else mLocalPath = mUrl;
		initAndStartPlayer();
	}

	/**
	 * The download thread is interrupted only while the download layout is visible and the thread
	 * is still running and not cancelled. The view becomes GONE later, in the hide animation's end
	 * listener.
	 */
	public void hide() {
		// 结束下载过程
		if (mDownloadContainer.getVisibility() == View.VISIBLE
				&& mDownloadThread != null && mDownloadThread.isAlive()
				&& !mDownloadThread.isCancelled()) {
			mDownloadThread.interrupt();
			mDownloadThread = null;
		}
		releasePlayer();
		setPlayStateChangeListener(null);
		mMediaController.setOnStateChangeListener(null);
		mActivity = null;
		mContainer.startAnimation(hideAnimation);
	}
	
	public void setPlayStateChangeListener(OnPlayerStateChangeListener l ){
		mStateChangeListener = l;
		mMediaController.setOnStateChangeListener(l);
	}

	/**
	 * Back is consumed by hide. This needs the view to have focus, which playUrl and the download
	 * completion request.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hide();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// 初始化控件
	private void initialize() {

		setFocusable(true);
		setFocusableInTouchMode(true);

		mMediaCallbacks = new MediaCallBacks();
		mMediaPlayerControl = new MediaPlayerControlImpl();

		View root = LayoutInflater.from(mCtx).inflate(
				R.layout.audio_player_view, this);
		mContainer = (RelativeLayout) root.findViewById(R.id.media_container);
		mDownloadContainer = root.findViewById(R.id.media_download_container);
		mMediaController = (KMediaController) root
				.findViewById(R.id.media_controller);
		mMediaController.setMediaPlayer(mMediaPlayerControl);
		mBtnClose = (ImageView) root.findViewById(R.id.media_controller_close);

		mBtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		// Returning true consumes every touch on this view, so touches do not reach the views
		// behind the overlay.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		mProgressBar = (RoundProgressBar) root
				.findViewById(R.id.media_controller_progress);
		// The view stays hidden until playUrl makes it visible.
		setVisibility(View.GONE);

		showAnimation = AnimationUtils.loadAnimation(mCtx,
				R.anim.anim_photoview_zoom_enter);
		hideAnimation = AnimationUtils.loadAnimation(mCtx,
				R.anim.anim_photoview_zoom_exit);

		showAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				downloadAndPlay();
			}
		});

		hideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
			}
		});

	}

	private void setStateDownload() {
		mMediaController.setVisibility(View.INVISIBLE);
		mDownloadContainer.setVisibility(View.VISIBLE);
		mProgressBar.setProgress(0);
	}

	private void setStatePlaying() {
		mMediaController.setVisibility(View.VISIBLE);
		mDownloadContainer.setVisibility(View.GONE);
	}

	/**
	 * On completion, error 0 plays the downloaded file. A cancelled download only restores focus.
	 * Any other error goes to the activity and closes the view; when no activity is set, the
	 * method returns before restoring focus and clearing the thread reference.
	 */
	private void downloadAudio(final String url) {
		setStateDownload();
		mDownloadThread = TaskUtil.executeProtocol(
				new AudioProtocol(url, new AbstractProtocol.ProgressListener() {
					@Override
					public void onProgressChanged(int progress) {
						mProgressBar.setProgress(progress);
					}
				}), new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int error, HztException e) {
						mDownloadContainer.setVisibility(View.GONE);
						if (error == 0) {
							onDownloadDone();
						} else if(error!=HztException.STATUS_CANCELED){
							if(mActivity==null) return;
							mActivity.onException(error, e, -1);
							hide();
						}
						requestFocus();
						mDownloadThread = null;
					}
				});
	}

	/**
	 * Passing animated=false makes playUrl find the file that has just been cached and start
	 * playback at once, with no second show animation.
	 */
	private void onDownloadDone() {
		setStatePlaying();
		playUrl(mActivity, mUrl, false);
	}

	/**
	 * resetPlayer puts the player in IDLE, and a source that is accepted moves it to INITIALIZED.
	 * On failure releasePlayer sets EMPTY, so a following preparePlayerAsync does nothing.
	 */
	private void initPlayer(String path) {
		resetPlayer();
		try {
			mPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
			mPlayer.setDataSource(mCtx, Uri.parse(path));
			bufferingPercentage = isLocal(path) ? 100 : 0;
			setState(EPlayerState.INITIALIZED);
		} catch (IOException e) {
			Toast.makeText(mCtx, R.string.voice_play_fail,
					Toast.LENGTH_LONG).show();
			releasePlayer();
			e.printStackTrace();
		} catch (IllegalStateException | SecurityException e) {
			Toast.makeText(mCtx, R.string.voice_play_fail,
					Toast.LENGTH_LONG).show();
			releasePlayer();
		}
	}

	/**
	 * Runs only from INITIALIZED. The state stays PREPARING until onPrepared sets PREPARED and
	 * starts playback.
	 */
	private void preparePlayerAsync() {
		if (mState == EPlayerState.INITIALIZED) {
			try {
				mPlayer.prepareAsync();
				setState(EPlayerState.PREPARING);
			} catch (IllegalStateException e) {
				Toast.makeText(mCtx, R.string.voice_play_fail,
						Toast.LENGTH_LONG).show();
				releasePlayer();
				UmengAnalyticsUtil.errorReport(e);
			}
		}
	}

	private void releasePlayer() {
		LogUtils.d("Player released");
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// Unregistering here ends call monitoring on every path that gives up the player.
		unregisterPhoneStateListener();
		setState(EPlayerState.EMPTY);
	}

	private void pausePlayer() {
		LogUtils.d("Player pausing");
		if (mPlayer != null && mState == EPlayerState.STARTED) {
			try {
				mPlayer.pause();
				setState(EPlayerState.PAUSED);
			} catch (IllegalStateException e) {
				Toast.makeText(mCtx, R.string.voice_play_fail,
						Toast.LENGTH_LONG).show();
				releasePlayer();
				UmengAnalyticsUtil.errorReport(e);
			}
		}
	}

	/**
	 * Runs only from PREPARED, PAUSED or COMPLETED; in any other state it returns without doing
	 * anything. The phone listener is registered before start, so a call during playback pauses
	 * it.
	 */
	private void startPlayer() {
		LogUtils.d("Player starting");
		if (mPlayer == null
				|| (mState != EPlayerState.PREPARED
						&& mState != EPlayerState.PAUSED && mState != EPlayerState.COMPLETED))
			return;
		try {
			registerPhoneStateListener();
			mPlayer.start();
			// start the controller after a short delay
			HztApp.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mMediaController.start();
				}
			}, 100);
			setState(EPlayerState.STARTED);
		} catch (IllegalStateException e) {
			Toast.makeText(mCtx, R.string.voice_play_fail,
					Toast.LENGTH_LONG).show();
			releasePlayer();
			UmengAnalyticsUtil.errorReport(e);
		}
	}

	/**
	 * Takes the player forward from whatever state it is in. For example, from PREPARING,
	 * startPlayer returns at once because PREPARING is not a state it accepts, and playback then
	 * begins from onPrepared. A null local path stops an empty player from starting.
	 */
	private void initAndStartPlayer() {
		if (mState == EPlayerState.EMPTY
				|| mState == EPlayerState.IDLE
				|| mState == EPlayerState.ERROR) {
			if(mLocalPath==null) return;
			initPlayer(mLocalPath);
			preparePlayerAsync();
		} else if (mState == EPlayerState.INITIALIZED) {
			preparePlayerAsync();
		} else if (mState == EPlayerState.PREPARED
				|| mState == EPlayerState.PAUSED
				|| mState == EPlayerState.COMPLETED
				|| mState == EPlayerState.PREPARING) {
			startPlayer();
		}
	}

	private void resetPlayer() {
		// A new MediaPlayer is created when there is none or the old one is EMPTY or ERROR (the
		// old one is released first); otherwise the existing one is reset. Either way the state
		// becomes IDLE.
		if (mPlayer == null || mState == EPlayerState.EMPTY
				|| mState == EPlayerState.ERROR) {
			if (mPlayer != null) mPlayer.release();
			mPlayer = new MediaPlayer();
			mPlayer.setOnPreparedListener(mMediaCallbacks);
			mPlayer.setOnBufferingUpdateListener(mMediaCallbacks);
			mPlayer.setOnCompletionListener(mMediaCallbacks);
			mPlayer.setOnErrorListener(mMediaCallbacks);
			mPlayer.setOnInfoListener(mMediaCallbacks);
			mPlayer.setOnSeekCompleteListener(mMediaCallbacks);
		} else {
			mPlayer.reset();
		}
		setState(EPlayerState.IDLE);
	}

	private void seekPlayer(int pos) {
		LogUtils.d("Player seek: " + pos);
		try {
			mPlayer.seekTo(pos);
		} catch (IllegalStateException e) {
			Toast.makeText(mCtx, R.string.voice_play_fail,
					Toast.LENGTH_LONG).show();
			releasePlayer();
			UmengAnalyticsUtil.errorReport(e);
		}
	}

	private void onNetworkError() {
		Toast.makeText(mCtx, R.string.voice_play_fail, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * COMPLETED shows the controller and then falls through to notify the listener. EMPTY, IDLE,
	 * ERROR and COMPLETED report "not playing" at position 0; the other states do not notify the
	 * listener.
	 */
	private void setState(EPlayerState state) {
		mState = state;
		switch (mState) {
		case COMPLETED:
			mMediaController.show();
		case EMPTY:
		case IDLE:
		case ERROR:
	        if(mStateChangeListener!=null) mStateChangeListener.onStateChange(false,0);
		}
	}

	private void registerPhoneStateListener() {
		try{
			TelephonyManager tm =
					(TelephonyManager)mCtx.getSystemService(Context.TELEPHONY_SERVICE);
			if( tm != null )
				tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}catch (SecurityException e){
			LogUtils.e("Can not require READ_PHONE_STATE permission.");
		}
	}
	
	private void unregisterPhoneStateListener() {
		try{
			TelephonyManager tm =
					(TelephonyManager)mCtx.getSystemService(Context.TELEPHONY_SERVICE);
			if( tm != null )
				tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}catch (SecurityException e){
			LogUtils.e("Can not require READ_PHONE_STATE permission.");
		}
	}

	/**
	 * Adapts KMediaController's calls to this view's state machine. Start and seek go through the
	 * same guarded helpers that the callbacks use.
	 */
	private class MediaPlayerControlImpl implements KMediaController.MediaPlayerControl {

		@Override
		public void start() {
			initAndStartPlayer();
		}

		@Override
		public void pause() {
			// A user pause cancels any resume that is waiting for a call to end.
			mPausedByCall = false;
			pausePlayer();
		}

		@Override
		public int getDuration() {
			// Returns 0 in the states where the MediaPlayer has no prepared source.
			if (mPlayer == null || mState == EPlayerState.EMPTY 
					|| mState == EPlayerState.INITIALIZED
					|| mState == EPlayerState.PREPARING
					|| mState == EPlayerState.IDLE || mState == EPlayerState.ERROR) {
				return 0;
			} else {
				return mPlayer.getDuration();
			}
		}

		@Override
		public int getCurrentPosition() {
			if (mPlayer == null 
					|| mState == EPlayerState.EMPTY 
					|| mState == EPlayerState.INITIALIZED 
					|| mState == EPlayerState.PREPARING 
					|| mState == EPlayerState.IDLE
					|| mState == EPlayerState.ERROR)
				return 0;
			mCurrentPosition = mPlayer.getCurrentPosition();
			return mCurrentPosition;
		}

		@Override
		public void seekTo(int pos) {
			seekPlayer(pos);
		}

		@Override
		public boolean isPlaying() {
			// Reports playing only in STARTED, so a player that is preparing or paused reads as
			// stopped.
			return (mPlayer == null || mState != EPlayerState.STARTED) ? false
					: mPlayer.isPlaying();
		}

		@Override
		public int getBufferPercentage() {
			return bufferingPercentage;
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return false;
		}

		@Override
		public boolean canSeekForward() {
			return false;
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public boolean hasPrev() {
			return false;
		}

		@Override
		public boolean canSeek() {
			// Seeking is allowed only once the player is prepared.
			return mPlayer!=null
					&&(mState == EPlayerState.STARTED
					|| mState == EPlayerState.PAUSED
					|| mState == EPlayerState.PREPARED
					|| mState == EPlayerState.COMPLETED);
		}
	}

	private class MediaCallBacks implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
			MediaPlayer.OnSeekCompleteListener {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferingPercentage = percent;
		}

		/**
		 * In ERROR this does nothing. If there is no local path, a cached copy that has appeared
		 * since is loaded and prepared instead. Example: a remote stream that stops at 40%
		 * buffered with no network shows the network toast and is not rewound; otherwise playback
		 * rewinds to 0 so it can be played again.
		 */
		@Override
		public void onCompletion(MediaPlayer mp) {
			LogUtils.d("onCompletion");
			if (mState == EPlayerState.ERROR) {
				// 出错时也会调用
			} else {
				// 本地文件丢失
				if(mLocalPath==null){
					mLocalPath = AudioManager.getInstance().getFilePathIfExist(mUrl);
					if (mLocalPath != null) {
						initPlayer(mLocalPath);
						preparePlayerAsync();
						return;
					}
				}
				// 这里需要检测网络状态， 网络不可用时播放会自动结束。
				if (bufferingPercentage < 99
						&& !ConnectivityUtil.isNetworkAvailable()) {
					onNetworkError();
				}else{
					seekPlayer(0);
				}
				setState(EPlayerState.COMPLETED);
			}
		}

		/**
		 * Returning false makes MediaPlayer call onCompletion as well, which is why onCompletion
		 * ignores the ERROR state.
		 */
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			LogUtils.e("onError what " + what + " extra " + extra);
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				if (!ConnectivityUtil.isNetworkAvailable()) {
					onNetworkError();
				} else {
					Toast.makeText(mCtx, R.string.voice_play_fail,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(mCtx, R.string.voice_play_fail,
						Toast.LENGTH_LONG).show();
			}
			setState(EPlayerState.ERROR);
			return false;
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			LogUtils.i("onInfo what " + what + " extra " + extra);
			return false;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			LogUtils.d("onPrepared");
			setState(EPlayerState.PREPARED);
			// Playback starts as soon as preparation ends, so a start request made while preparing
			// is not lost.
			startPlayer();
		}

		@SuppressLint("NewApi")
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			LogUtils.d("onSeekComplete");
		}
	}
	
	/**
	 * Shows a play or pause icon and a seconds counter for one clip. The length is in seconds,
	 * while the position is in milliseconds.
	 */
	public static class OnPlayerStateChangeListener implements KMediaController.OnStateChangeListener {
		
		private TextView mTextTimer;
		private int mAudioLength;
		private ImageView mButton;
		private int mBtnPause, mBtnPlay;
		
		public OnPlayerStateChangeListener(TextView timer, ImageView button, int length, int play, int pause){
			this.mAudioLength = length;
			this.mTextTimer = timer;
			this.mButton = button;
			this.mBtnPause = pause;
			this.mBtnPlay = play;
		}
		
		@SuppressLint("SetTextI18n")
		@Override
		public void onStateChange(boolean isPlaying, long currentPosition) {
			if(isPlaying){
				mButton.setImageResource(mBtnPause);
				// Integer division drops the fraction: a length of 30 at position 12500 ms gives
				// 30 - 12 = 18, shown as 18''.
				long remaining = mAudioLength - currentPosition/1000;
				mTextTimer.setText(remaining+"''");
			}else{
				mButton.setImageResource(mBtnPlay);
				mTextTimer.setText(mAudioLength+"''");
			}
		}
		
	}
	
}
