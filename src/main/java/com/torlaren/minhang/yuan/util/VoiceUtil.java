/*
 * Plays one voice clip at a time through a single MediaPlayer, first downloading remote audio into
 * a local cache when no cached copy exists. A request goes from playUrl to downloadAndPlay, then
 * either to an asynchronous download whose completion re-enters playUrl, or to initAndStartPlayer,
 * which walks the player through initialize, asynchronous prepare and start. mState mirrors the
 * MediaPlayer lifecycle, and every change goes through setState, which relays it to the caller's
 * VoicePlayingStatusChangedListener. The MediaPlayer callbacks and a phone-call listener drive the
 * later transitions, pausing during calls and resuming when the line goes idle.
 */
package com.torlaren.minhang.yuan.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.AbstractProtocol;
import com.torlaren.minhang.yuan.protocol.AudioProtocol;
import com.torlaren.minhang.yuan.system.AudioManager;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.ActivityToast;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.widget.KMediaController;

import java.io.IOException;

public class VoiceUtil {

    private Context mCtx;
    private String mVoiceUrl = null;

    private ActivityToast mActivityToast = null;
    private MediaPlayer mPlayer = null;
    private boolean isPlaying = false;
    /**
     * EMPTY means no usable player exists, which makes resetPlayer build a new one.
     */
    private EPlayerState mState = EPlayerState.EMPTY;
    private VoicePlayingStatusChangedListener voiceListener = null;
    
    private String mVoiceSessionId;
    private BaseActivity mActivity;
    private String mLocalPath;
    private TaskUtil.TaskThread mDownloadThread;
    /**
     * Last buffering percent the player reported; onCompletion reads it to tell a stream cut short
     * (below 99) from a finished one.
     */
    private int bufferingPercentage;
    /**
     * One callback object is attached to every MediaPlayer this class creates, so callbacks from a
     * replaced player still arrive here; onCompletion compares mp with mPlayer to tell them apart.
     */
    private MediaCallBacks mMediaCallbacks;

	public VoiceUtil() {
    	initialize();
    }
    
    private void initialize() {
    	mMediaCallbacks = new MediaCallBacks();
    }

    public boolean isPlaying() {
        // Either signal is enough; the player itself is only asked when one exists.
        return (mState == EPlayerState.STARTED) || (mPlayer != null && mPlayer.isPlaying());
    }

    public String getVoiceSessionId() {
        return mVoiceSessionId;
    }

    public String getPlayingUrl() {
        return mVoiceUrl;
    }

    public static boolean isUrl(String url) {
        return url != null && url.startsWith("http");
    }

    public static boolean isDraftVoice(String path) {
        // A plain prefix test on the path, not a check that the file exists.
        return path != null && path.startsWith("/storage/");
    }

	private boolean isLocal(String url) {
		// Anything not starting with http counts as a local file path; callers pass only non-null
		// URLs, since null would throw here.
		return !url.startsWith("http");
	}

    public void playUrl(BaseActivity ctxActivity, String url, String voiceSessionId, VoicePlayingStatusChangedListener voiceListener) {
        // Defaults animated to true, so this overload records the request but does not start
        // playback itself.
        playUrl(ctxActivity, url, true, voiceSessionId, voiceListener);
    }

    public void playUrl(BaseActivity ctxActivity, String url, boolean animated, String voiceSessionId, VoicePlayingStatusChangedListener voiceListener) {
        // The stop goes to the listener of the previous request, because the new listener has not
        // been stored yet.
        if (url == null || url.length() <= 0) {
        	if(this.voiceListener != null){
        		this.voiceListener.onStop();
        	}
            return;
        }
        if (voiceSessionId == null || voiceSessionId.length() <= 0) {
        	if(this.voiceListener != null){
        		this.voiceListener.onStop();
        	}
            return;
        }
        // A clip that is playing or preparing is reset to IDLE and its listener told to stop
        // before the new request takes over, so only one clip plays at a time.
        if(isPlaying() || mState == EPlayerState.PREPARING) {
        	resetPlayer();
        	if(this.voiceListener != null){
        		this.voiceListener.onStop();
        	}
        }
        
        this.voiceListener = voiceListener;
        mCtx = ctxActivity;
        mActivity = ctxActivity;
        mVoiceUrl = url;
        mVoiceSessionId = voiceSessionId;
        
		// 保存在本地
		if(!isLocal(mVoiceUrl)) {
			// For a remote URL this holds the cached file path, or null when nothing is cached
			// yet.
			mLocalPath = AudioManager.getInstance().getFilePathIfExist(mVoiceUrl);
		} else {
			// 发送端，直接播放
			mLocalPath = mVoiceUrl;
		}
		
		// Only the non-animated path starts work; with animated true the method ends after
		// recording the request.
		if(!animated) {
			downloadAndPlay();
		}
    }
	
	/**
	 * Repeats the cache lookup instead of trusting mLocalPath, since a download may have finished
	 * after playUrl ran; a cache miss starts a download and stops here.
	 */
	private void downloadAndPlay() {
		if(!isLocal(mVoiceUrl)) {
			mLocalPath = AudioManager.getInstance().getFilePathIfExist(mVoiceUrl);
			if(mLocalPath == null) {
				// download to the local address
				downloadAudio(mVoiceUrl);
				return;
			}
		} else {
			// 发送端，直接播放
			mLocalPath = mVoiceUrl;
		}
		
		initAndStartPlayer();
	}
	
	private void downloadAudio(final String audioUrl) {
		// Kept so hide can interrupt the download; it is cleared once the completion callback
		// finishes.
		mDownloadThread = TaskUtil.executeProtocol(
				new AudioProtocol(audioUrl, new AbstractProtocol.ProgressListener() {
					
					@Override
					public void onProgressChanged(int progress) {}
				}),
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int code, HztException exception) {
						// Code 0 is success, a cancel is ignored silently, and any other code goes
						// to the activity's error handler before everything is torn down through
						// hide.
						if(code == 0) {
							onDownloadDone();
						} else if(code != HztException.STATUS_CANCELED) {
							// 50000: download was cancelled
							if (mActivity == null) return;
							mActivity.onException(code, exception, -1);
							hide();
						}
						mDownloadThread = null;
					}
				});
	}
    
	/**
	 * Interrupts a running download unless it was already cancelled, releases the player (state
	 * EMPTY, phone listener removed) and drops the activity, so late download results are ignored.
	 */
	public void hide() {
        if(mDownloadThread != null && mDownloadThread.isAlive()) {
        	if(!mDownloadThread.isCancelled()) {
        		mDownloadThread.interrupt();
        		mDownloadThread = null;
        	}
        }
        
        releasePlayer();
        setPlayStateChangeListener(null);
        mActivity = null;
	}
    
	public void setPlayStateChangeListener(OnPlayerStateChangeListener l) {
	}
	
	private void onDownloadDone() {
		// 找到了本地地址
		playUrl(mActivity, mVoiceUrl, false, mVoiceSessionId, voiceListener);
	}

	/**
	 * Unlike hide, keeps the player object and only resets it to IDLE, which sends no listener
	 * callback, so onStop is sent explicitly at the end.
	 */
	public void stopVoicePlay() {
		resetPlayer();
		mVoiceUrl = null;
		mLocalPath = null;
		mVoiceSessionId = null;
		if (voiceListener != null) {
			voiceListener.onStop();
        }
    }
	
	private void onNetworkError() {
		Toast.makeText(mCtx, R.string.voice_play_fail, Toast.LENGTH_SHORT).show();
	}

    /**
     * Resetting first guarantees mPlayer is non-null and IDLE before setDataSource. On failure the
     * player is released to EMPTY, so a following preparePlayerAsync, which needs INITIALIZED,
     * does nothing.
     */
    private void initPlayer(String url) {
    	resetPlayer();
		try {
			mPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
			mPlayer.setDataSource(mCtx, Uri.parse(url));
			setState(EPlayerState.INITIALIZED);
		} catch (IllegalStateException e) {
			Toast.makeText(mCtx, R.string.voice_play_fail, Toast.LENGTH_LONG).show();
			releasePlayer();
		} catch (IOException e) {
			Toast.makeText(mCtx, R.string.voice_play_fail, Toast.LENGTH_LONG).show();
			releasePlayer();
			e.printStackTrace();
		} catch (SecurityException e) {
			Toast.makeText(mCtx, R.string.voice_play_fail, Toast.LENGTH_LONG).show();
			releasePlayer();
		}
    }

    private void initAndStartPlayer() {
    	// Advances from whatever state the player is in: a fresh or failed player is loaded from
    	// mLocalPath, an initialized one is prepared, and a prepared, paused or finished one is
    	// started. With mLocalPath null nothing happens.
    	if(mState == EPlayerState.EMPTY ||
    			mState == EPlayerState.IDLE ||
    			mState == EPlayerState.ERROR) {
    		if(mLocalPath != null) {
    			initPlayer(mLocalPath);
        		preparePlayerAsync();
    		}
    	} else if(mState == EPlayerState.INITIALIZED) {
    		preparePlayerAsync();
    	} else if(mState == EPlayerState.PREPARED ||
    			mState == EPlayerState.PAUSED ||
    			mState == EPlayerState.COMPLETED ||
    			mState == EPlayerState.PREPARING) {
    		// For PREPARING, startPlayer does nothing because it only accepts PREPARED, PAUSED or
    		// COMPLETED; onPrepared starts playback once preparation ends.
    		startPlayer();
    	}
	}
    
    private void preparePlayerAsync() {
    	if(mState == EPlayerState.INITIALIZED) {
    		try {
    			// Preparation finishes asynchronously in onPrepared, which then calls startPlayer.
    			mPlayer.prepareAsync();
    			setState(EPlayerState.PREPARING);
    		} catch (IllegalStateException e) {
    			Toast.makeText(mCtx, R.string.voice_play_fail, Toast.LENGTH_LONG).show();
    			releasePlayer();
    			UmengAnalyticsUtil.errorReport(e);
    		}
    	}
	}
	
    private void startPlayer() {
    	LogUtils.d("Player starting");
    	if(mPlayer != null) {
    		if(mState == EPlayerState.PREPARED ||
        			mState == EPlayerState.PAUSED ||
        			mState == EPlayerState.COMPLETED) {
        		try {
        	        // Registered before start so that calls arriving during playback can pause it;
        	        // releasePlayer unregisters it.
        	        registerPhoneStateListener();
        			mPlayer.start();
        			setState(EPlayerState.STARTED);
        		} catch (IllegalStateException e) {
        			Toast.makeText(mCtx, R.string.voice_play_fail, Toast.LENGTH_LONG).show();
        			releasePlayer();
        			UmengAnalyticsUtil.errorReport(e);
        		}
        	}
    	}
    }
    
	private void pausePlayer() {
		LogUtils.d("Player pausing");
		if(mPlayer != null) {
			// Only a STARTED player is paused; when the call ends, the idle handler resumes it
			// through initAndStartPlayer.
			if(mState == EPlayerState.STARTED) {
				try {
					mPlayer.pause();
					setState(EPlayerState.PAUSED);
				} catch (IllegalStateException e) {
        			Toast.makeText(mCtx, R.string.voice_play_fail, Toast.LENGTH_LONG).show();
        			releasePlayer();
        			UmengAnalyticsUtil.errorReport(e);
        		}
			}
		}
	}
	
    private void setState(EPlayerState state) {
        mState = state;
        
        // INITIALIZED and PREPARING both send onPrepare, and PREPARED and STARTED both send
        // onStart, so a normal start sends each of them twice. IDLE, EMPTY and PAUSED send
        // nothing.
        switch(mState) {
        case IDLE:break;
        case INITIALIZED:
        case PREPARING:
			if (voiceListener != null) {
				voiceListener.onPrepare();
            }break;
        case PREPARED:
        case STARTED:
			if (voiceListener != null) {
				voiceListener.onStart();
            }break;
        case COMPLETED:
			if (voiceListener != null) {
				voiceListener.onStop();
            }break;
        case ERROR:
			if (voiceListener != null) {
				voiceListener.onError();
            }break;
        default:
        	break;
        }
    }
    
    private void resetPlayer() {
    	// A new player is built when none exists or when the current one is released (EMPTY) or
    	// failed (ERROR); otherwise the existing one is reset and reused.
    	if(mPlayer == null || mState == EPlayerState.EMPTY || mState == EPlayerState.ERROR) {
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
    
    private void releasePlayer() {
    	LogUtils.d("Player released");
    	if(mPlayer != null) {
        	mPlayer.release();
    		mPlayer = null;
        }
        // Once unregistered, call events can no longer reach a released player.
        unregisterPhoneStateListener();
        setState(EPlayerState.EMPTY);
    }
    
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
    	@Override
		public void onCallStateChanged(int state, String incomingNumber) {
    		// When a call ends, initAndStartPlayer resumes a PAUSED clip; ringing or an active
    		// call pauses only a STARTED one.
    		switch(state) {
    		case TelephonyManager.CALL_STATE_IDLE:
    			initAndStartPlayer();
    			break;
    		case TelephonyManager.CALL_STATE_OFFHOOK:
	        case TelephonyManager.CALL_STATE_RINGING:
	        	pausePlayer();
	            break;
	        }
    	}
    };
    
    private void registerPhoneStateListener() {
    	try {
    		// Without the phone-state permission the SecurityException is logged and playback goes
    		// on without call handling.
    		TelephonyManager tm = (TelephonyManager)mCtx.getSystemService(Context.TELEPHONY_SERVICE);
    		if(tm != null) {
    			tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    		}
    	} catch(SecurityException e) {
    		LogUtils.e("Can not require READ_PHONE_STATE permission.");
    	}
    }
    
    private void unregisterPhoneStateListener() {
    	try {
    		TelephonyManager tm = (TelephonyManager)mCtx.getSystemService(Context.TELEPHONY_SERVICE);
    		if(tm != null) {
    			tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    		}
    	} catch(SecurityException e) {
    		LogUtils.e("Can not require READ_PHONE_STATE permission.");
    	}
    }
    
    @SuppressWarnings("unused")
	private void seekPlayer(int position) {
    	LogUtils.d("Player seek: " + position);
    	try {
			mPlayer.seekTo(position);
		} catch (IllegalStateException e) {
			Toast.makeText(mCtx, R.string.voice_play_fail, Toast.LENGTH_LONG).show();
			releasePlayer();
			UmengAnalyticsUtil.errorReport(e);
		}
    }
    
    private class MediaCallBacks implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferingPercentage = percent;
		}
	
		@Override
		public void onCompletion(MediaPlayer mp) {
			LogUtils.d("onCompletion");
			// A player replaced after its error is released here, once its own callbacks are done.
			if(mp != mPlayer) mp.release();
			if(mState == EPlayerState.ERROR) return;
			
			// 本地路径为空时，若文件已下载则改为从本地重新播放
			if (mLocalPath == null) {
				// The clip is loaded from that cached file and prepared again, and completion
				// handling stops here.
				mLocalPath = AudioManager.getInstance().getFilePathIfExist(mVoiceUrl);
				if(mLocalPath != null) {
					initPlayer(mLocalPath);
					preparePlayerAsync();
					return;
				}
			}

			// 缓冲未完成且网络不可用时，提示播放失败
			if(isUrl(mLocalPath) && bufferingPercentage < 99 && !ConnectivityUtil.isNetworkAvailable()) {
				onNetworkError();
			}
			
			// 播放语音完成
			mVoiceUrl = null;
			mLocalPath = null;
			mVoiceSessionId = null;
			// COMPLETED sends onStop, then the reset to IDLE leaves the player ready for the next
			// clip.
			setState(EPlayerState.COMPLETED);
			resetPlayer();
		}
	
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			LogUtils.e("onError what " + what + " extra " + extra);
			// For MEDIA_ERROR_UNKNOWN the network is checked so the network failure toast can be
			// shown.
			if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				if(!ConnectivityUtil.isNetworkAvailable()) {
					onNetworkError();
				} else {
					Toast.makeText(mCtx, R.string.voice_play_fail, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(mCtx, R.string.voice_play_fail, Toast.LENGTH_LONG).show();
			}
			// ERROR sends onError; resetPlayer then sees ERROR and attaches a fresh player,
			// leaving the state at IDLE.
			setState(EPlayerState.ERROR);
			resetPlayer();
			// Returning false makes MediaPlayer also call onCompletion for this player, per the
			// Android listener contract.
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
			// Completes the chain begun in preparePlayerAsync.
			startPlayer();
		}
	
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			LogUtils.d("onSeekComplete");
		}
	}
    
    /**
     * Shows the play or pause image on the button and a countdown label, driven by controller
     * callbacks; the countdown subtracts the whole seconds of timespan from len.
     */
    public static class OnPlayerStateChangeListener implements KMediaController.OnStateChangeListener {
		private int mAudioLength;
		private TextView mTextTimer;
		private ImageView mButton;
		private int mBtnPause;
		private int mBtnPlay;

		public OnPlayerStateChangeListener(TextView tv, ImageView btn, int len, int btnPlay, int btnPause) {
			mAudioLength = len;
			mTextTimer = tv;
			mButton = btn;
			mBtnPause = btnPause;
			mBtnPlay = btnPlay;
		}

		@Override
		public void onStateChange(boolean isPlaying, long timespan) {
			if(isPlaying) {
				mButton.setImageResource(mBtnPause);
				// Integer division drops the partial second: len 10 and timespan 3500 give 10 - 3
				// = 7, shown as 7''.
				long remain = mAudioLength - timespan / 1000;
				mTextTimer.setText(remain + "''");
			} else {
				mButton.setImageResource(mBtnPlay);
				mTextTimer.setText(mAudioLength + "''");
			}
		}
	}
    
    /**
     * Receives the transitions relayed by setState: onPrepare, onStart, onStop on completion or an
     * explicit stop, and onError on a player error.
     */
    public interface VoicePlayingStatusChangedListener {
    	void onPrepare();
    	void onStart();
        void onStop();
        void onError();
    }
}
