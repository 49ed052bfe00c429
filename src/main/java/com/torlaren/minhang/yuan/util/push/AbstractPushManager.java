package com.torlaren.minhang.yuan.util.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.exception.HztNetworkException;
import com.torlaren.minhang.yuan.exception.HztProtocolAbortedException;
import com.torlaren.minhang.yuan.protocol.JSONProtocol;
import com.torlaren.minhang.yuan.system.XThread;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Static holder for Baidu push state: starts the service, keeps the signed-in channel, push user
 * and tags in preferences, and signs that channel in to the app server on a background thread.
 */
public abstract class AbstractPushManager {

	private static boolean isStarted; // whether push is started
	private static boolean isStarting;  // whether push is being started

	/**
	 * At most one sign-in thread exists at a time; guarded by LOCK and cleared once its sign-in
	 * loop ends.
	 */
	private static EnsureSignInThread signInThread;
	private static final Object LOCK = new Object();
	/**
	 * Wait between failed sign-in attempts: 30 * 1000 ms = 30 seconds.
	 */
	private static final long NETWORK_ERROR_DELAY = 30 * 1000L;

	/**
	 * Set by clearTags so the delete callback that follows a clear does not re-apply the profile
	 * tags.
	 */
	private static boolean isClearingTag = false;
	
	// The registered user's id
	public static final String PREF_KEY_KMX_USER_ID = "com.torlaren.minhang.yuan.baiduPush.kmx_user_id";
	public static final String PREF_KEY_CHANNEL_ID = "com.torlaren.minhang.yuan.baiduPush.channelId";
	public static final String PREF_KEY_BD_USER_ID = "com.torlaren.minhang.yuan.baiduPush.bd_userId";
	/**
	 * Tags last sent to the server, as a JSON array string; read as "[]" when absent.
	 */
	public static final String PREF_KEY_BD_TAG_STRING = "com.torlaren.minhang.yuan.baiduPush.bd_tag_string";

	private static final SharedPreferences mPref = HztApp.context.getSharedPreferences(
			"baidu_push_pref", Context.MODE_PRIVATE);
	private static String mCurAPIKey = null;
	
	
	/**
	 * The key comes from application meta-data and is cached only once a non-null value is found,
	 * so a failed lookup is retried on the next call.
	 */
	private static String getApiKey() {
		if (mCurAPIKey == null) {
			try {
				mCurAPIKey = HztApp.context.getApplicationContext().getPackageManager()
						.getApplicationInfo(SystemUtil.getPackageName(), PackageManager.GET_META_DATA)
						.metaData.getString("BAIDU_PUSH_APIKEY");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return mCurAPIKey;
	}
	
	public static void setStarted(boolean started) {
		LogUtils.i("Set push status - " + started);

		isStarted = started;
		// Ending the starting state here lets start() call startWork again.
		isStarting = false;
	}

	public static boolean isStarted() {
		return isStarted;
	}

	public static void init() {
		LogUtils.i("Push init called.");
		PushSettings.enableDebugMode(HztApp.context, SystemUtil.isBeta());
	}
	
	/**
	 * Together with isStarting, repeated calls issue one startWork until setStarted reports back.
	 */
	public static synchronized void start() {
		LogUtils.i("Push start called.");
		if (!isStarting) {
			LogUtils.i("Push starting...");
			isStarting = true;
			PushManager.startWork(HztApp.context, 0,
					getApiKey());
		}
	}
	
	public static void stop() {
		LogUtils.i("Push stop called.");
		// Clearing the user first lets a sign-out go out with the stored push ids before the
		// service stops.
		setCurrentUser("");
		PushManager.stopWork(HztApp.context);
	}
	

	/** To set or clear a user who is signed in. */
	public static void setCurrentUser(String newUserId) {
		String bdChannelId = "";
		String bdUserId = "";
		String oldUserId = ""; 
		
		if (mPref != null) {
			oldUserId = mPref.getString(PREF_KEY_KMX_USER_ID, oldUserId);
			bdChannelId = mPref.getString(PREF_KEY_CHANNEL_ID, bdChannelId);
			bdUserId = mPref.getString(PREF_KEY_BD_USER_ID, bdUserId);
		}
				
		LogUtils.e("old user is " + oldUserId + ", setCurrentUser - " + newUserId);
		
		// Without a stored channel and push user id there is nothing to sign in, so only the
		// service is started; newUserId is not recorded here.
		if (!(bdChannelId.length() > 0 && bdUserId.length() > 0))
		{
			start();
			return;
		}
		
		final String fChannelId = bdChannelId;
		final String fBdUserId = bdUserId;

		// If there are users logged in before, need to deal with task queue - sign out old user first, then start to sign in new user
		if (!oldUserId.equals(newUserId))
		{
			if (oldUserId.length() > 0) {
				// The new user is applied only if sign-out completes with status 0; otherwise the
				// stored user stays the old one.
				TaskUtil.executeProtocol(PushSigninProtocol.getBDSignOut(bdChannelId, bdUserId, oldUserId),
						new TaskUtil.ProtocolCompletion() {
							@Override
							public void onComplete(int status, HztException error) {
								LogUtils.i("setCurrentUser sign out onComplete " + status);
								if (status == 0) {
									setCurrentUser(fChannelId, fBdUserId, newUserId);
								}
							}
						});
			} else {
				LogUtils.i("setCurrentUser old is empty, no need to sign out");
				setCurrentUser(fChannelId, fBdUserId, newUserId);
			}
		} else {
			LogUtils.i("setCurrentUser User not changed.");
		}
	}
	
	/**
	 * Sends the stored channel with the given tags as a JSON array, e.g. a list of a and b becomes
	 * the text ["a","b"]; dropped if a sign-in thread is already running.
	 */
	public static void onTagsSet(List<String> tags) {
		String bdChannelId = "";
		String bdUserId = "";
		String oldUserId = "";
		
		if (mPref != null) {
			oldUserId = mPref.getString(PREF_KEY_KMX_USER_ID, oldUserId);
			bdChannelId = mPref.getString(PREF_KEY_CHANNEL_ID, bdChannelId);
			bdUserId = mPref.getString(PREF_KEY_BD_USER_ID, bdUserId);
		}
		
		JSONArray tagsArray = new JSONArray(tags); 
		ensureSignIn(bdChannelId, bdUserId, oldUserId, tagsArray.toString()); 
	}
	
	public static void onTagsDeleted(List<String> deletedTags) {
		// After a clear, the flag is reset and nothing is re-added; otherwise the profile's tags
		// are re-applied, or an empty tag list is signed in when the profile has none.
		if (isClearingTag == false) {
			Profile p = ProfileDao.getCurrent();
			if (p != null) {
				List<String> pushTags = p.pushTags;
				if (pushTags != null && pushTags.size() > 0) {
					PushManager.setTags(HztApp.context, pushTags);
				} else {
					onTagsSet(new ArrayList<String>());
				}
			}
		} else {
			isClearingTag = false;
		}
	}
	
	/**
	 * The third argument is the user being set. An empty or null id means
	 * signing out: tags are cleared and the stored user and tags are reset.
	 */
	private static void setCurrentUser(String bdChannelId, String bdUserId, String newUserId) {
		if (newUserId != null && newUserId.length() > 0) {
			// Start sign in progress
			LogUtils.i("start to set user " + newUserId + " " + bdChannelId + " " + bdUserId);
			
			Account acct = AccountDao.getCurrent();
			if (acct != null) {
				// Only sign in when current account is the signed in user. It will be set before acct switch thus this case is possible.
				if (acct.userid.equals(newUserId))
					ensureSignIn(bdChannelId, bdUserId, newUserId, null);
			}
		} else {
			clearTags();
			
			// If someone sign out from kmx service, we only need to clear the baidu push info stored in local pref
			onSignIn(bdChannelId, bdUserId, newUserId, "[]");
		}
	}

	/**
	 * Retry to sign in
	 */
	public static synchronized void ensureSignIn(String bdChannelId, String bdUserId, String userId, String tagString) {
		// Calls made while a thread is running are ignored along with their arguments, so only the
		// first pending request is sent.
		synchronized (LOCK) {
			if (signInThread == null) {
				signInThread = new EnsureSignInThread(bdChannelId, bdUserId, userId, tagString);
				signInThread.start();
			}
		}
	}
	
	private static class EnsureSignInThread extends XThread {

		private String mChannelId = null;
		private String mBdUserId = null;
		private String mUserId = null;
		private String mTagString = null;

		public EnsureSignInThread(String bdChannelId, String bdUserId, String userId, String tagString) {
			super();
			mChannelId = bdChannelId;
			mBdUserId = bdUserId;
			mUserId = userId;
			mTagString = tagString;
		}
		
		@Override
		public void run() {
			// The thread reference is cleared once the retry loop ends, which keeps later
			// ensureSignIn calls out while it runs.
			boolean success = ensureTokenSignedIn();
			if (success) {
				onSignIn(mChannelId, mBdUserId, mUserId, mTagString);
			}
			synchronized (LOCK) {
				signInThread = null;
			}
		}

		/**
		 * Sign in the registered token
		 * @return success
		 */
		private boolean signinTokenSync() {
			boolean result = false;
			Account acct = AccountDao.getCurrent();
			Log.e("push", "acct:" + (acct == null? "null" : acct.userid));
			// With no current account the attempt counts as failed, so the loop waits and retries
			// until one exists.
			if (acct != null) {

				PushSigninProtocol protocol = PushSigninProtocol.getBDPush(mChannelId, mBdUserId, mTagString);
				try {
					protocol.execute();
					result = true;
				} catch (InterruptedException ie) {
					LogUtils.i("PushSigninProtocol cancelled" + ie);
				} catch (HztProtocolAbortedException ae) {
					LogUtils.i("PushSigninProtocol cancelled" + ae);
				} catch (HztNetworkException xne) {
					LogUtils.e("Encountered NetworkException: " + xne);
					// A true result from handleException counts as a successful sign-in.
					result = handleException(xne, true);
				} catch (HztException xe) {
					LogUtils.e("Execute PushSigninProtocol error" + xe);
					result = handleException(xe, true);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.e("Execute PushSigninProtocol error" + e);
				}
			}
			return result;
		}
		/**
		 * ensure the registered token is signed in. 
		 * Keep sending signin request & wait the result until the signed in success
		 */
		private boolean ensureTokenSignedIn() {
			boolean success = true;
			int continusFailCount = 0;
			// Loops until a sign-in succeeds; only an interrupt during the sleep ends it,
			// returning false.
			while(!signinTokenSync()) {
				LogUtils.i("ensureTokenSignedIn + " + continusFailCount);
				continusFailCount++;
				
				// An error occurred! Sleep a while then retry!
				LogUtils.e("Sign in failed, no one tells to quit, sleep then retry");
				
				try {
					Thread.sleep(NETWORK_ERROR_DELAY);
				} catch (InterruptedException e) {
					success = false;
					break;
				}
			}
			
			return success;
		}

	
		/**
		 * 
		 * @param e
		 * @param inSigninRemoveToken
		 *            whether in PushSigninProtocol.getBDPush call
		 * @return whether the error counts as a successful sign in
		 */
		private boolean handleException(HztException e, boolean inSigninRemoveToken) {
			// Both callers pass true, so codes 0, 10004 and 70000 return false here and the sign-in
			// is retried after the delay; 401, 403 and 404 during push sign-in stop the thread; the
			// 401 and 403 branches re-enter ensureTokenSignedIn only when false is passed.
			boolean retry = false;
			switch (e.getCode()) {
			case 0:
			case 10004:
			case 70000:
				// received success or aborted, return success=true to exit this thread
				if (!inSigninRemoveToken) {
					retry = true;
				}
				break;
			case HztException.HTTP_STATUS_403:
				if (!inSigninRemoveToken) {
					// normal case received 403 error, remove token and retry to sign in
					LogUtils.e("403 Forbidden, retry to sign in");
					retry = ensureTokenSignedIn();
				} else {
					// received 403 error within push signin, retry to sign in may lead to endless loop
					LogUtils.e("Push 403 Forbidden, signing in, will not retry, stop the thread and return");
					Thread.currentThread().interrupt();
				}
				break;
			case HztException.HTTP_STATUS_401:
				if (!inSigninRemoveToken) {
					// normal case received 401 error, remove token and retry to sign in. No endless loop guaranteed?
					LogUtils.e("Push 401 Unauthorized, not signing in, retry to sign in");
					retry = ensureTokenSignedIn();
				} else {
					// received 401 error within push signin, retry to sign in may lead to endless loop
					LogUtils.e("Push 401 Unauthorized, signing in, will not retry, stop the thread and return");
					Thread.currentThread().interrupt();
				}
				break;
			case HztException.HTTP_STATUS_404:
				// Not handled erroc code. Stop!
				LogUtils.e("Push 404 Not Found, will not retry, stop the thread and return");
				Thread.currentThread().interrupt();
				break;
			case HztException.HTTP_STATUS_500:
			case HztException.HTTP_STATUS_502:
			case HztException.HTTP_STATUS_503:
			case HztException.NETWORK_UNKNOWN_HOST_ERROR:
			case HztException.NETWORK_UNREACHABLE:
			case HztException.NETWORK_SOCKET_EXCEPTION:
			case HztException.NETWORK_NOT_CONNECTED:
				// Service unavailable or network errors, nothing to report
				break;
			default:
				// Those unknown erroc code should be logged and used to fix the code
				UmengAnalyticsUtil.errorReport("[UM_ERROR]: ", "KPush", e);
				break;
			}
			return retry;
		}
	}
	
	/**
	 * Stores the signed-in push channel, user and tags in the preferences.
	 */
	private static void onSignIn(String bdChannelId, String bdUserId, String userId, String tagString) {
		// save sign in info to preference
		LogUtils.e("signIn finished " + userId + " " + bdChannelId + " " + bdUserId + "\ntags: " + tagString);

		// commit() writes synchronously, so the values are stored before this returns.
		mPref.edit().putString(PREF_KEY_CHANNEL_ID, bdChannelId).putString(PREF_KEY_BD_USER_ID, bdUserId)
		.putString(PREF_KEY_KMX_USER_ID, userId).putString(PREF_KEY_BD_TAG_STRING, tagString).commit();
	}

	/**
	 * Deletes stored tags missing from the new list, e.g. stored [a,b] and new [b,c] delete [a];
	 * the tags applied afterwards come from the current profile in onTagsDeleted, not from this
	 * argument. Both lists empty does nothing.
	 */
	public static void setTags(List<String> tags) {
		if (tags == null) {
			tags = new ArrayList<String>();
		}

		String curTagString = mPref.getString(PREF_KEY_BD_TAG_STRING, "[]");
		List<String> curTagArray = JSONProtocol.parseStringArray(curTagString);
		
		if (curTagArray.size() > 0 || tags.size() > 0) {
			if (tags.size() > 0) {
				List<String> tagsToDelete = new ArrayList<String>(curTagArray);
				tagsToDelete.removeAll(tags);
				if (tagsToDelete.size() > 0) {
					PushManager.delTags(HztApp.context, tagsToDelete);
					//TODO: Wait until tagsToDelete have been removed
				} else {
					// Nothing to delete means no delete callback will arrive, so the follow-up
					// runs directly.
					onTagsDeleted(tagsToDelete);
				}
			} else {
				// An empty new list removes every stored tag.
				PushManager.delTags(HztApp.context, curTagArray);
				//TODO: Wait until oldTags have been removed
			}
		}
	}

	private static void clearTags() {
		String curTagString = mPref.getString(PREF_KEY_BD_TAG_STRING, "[]");
		List<String> oldTags = JSONProtocol.parseStringArray(curTagString);

		LogUtils.i("Clearing tags: " + curTagString);

		// isClearingTag is set only when a delete is actually issued.
		if (oldTags != null && oldTags.size() > 0) {
			isClearingTag = true;
			PushManager.delTags(HztApp.context, oldTags);
			//TODO: Wait until oldTags have been removed
		}
	}
}
