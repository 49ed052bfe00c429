/*
 * Runs manual update checks through UmengUpdateAgent and keeps their state in static fields shared
 * by update(), UpdateListener and popUpdateDialog. update() rejects overlapping or too-frequent
 * checks, stores the context and silent flag, and forces a check. The SDK then calls the listener,
 * which clears the in-progress flag, cancels the checking toast and, on HAS_UPDATE, keeps the
 * response. A silent check leaves showing the dialog to a later popUpdateDialog call.
 */
package com.torlaren.minhang.yuan.util;

import android.content.Context;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.Calendar;

public class UmengUpdateUtil {
	
	private static long mLastUpdateTime;
	
	public static class UpdateListener implements UmengUpdateListener
    {
		@Override
        public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
			// Reset first, so a new check can start even when the status matches none of the cases
			// below.
			mIsChecking = false;
			hasUpdate = false;
			if (!mSilent && mToast != null) {
				mToast.cancel();
				mToast = null;
			}
			switch (updateStatus) {
            case HAS_UPDATE: // has update
            	hasUpdate = true;
            	mUpdateRsp = updateInfo;
        		// In silent mode hasUpdate stays true and the response is kept, so checkeUpdate()
        		// reports the update and popUpdateDialog can show it later.
        		if (!mSilent) {
        			//若不弹出升级对话框需要自己根据updateInfor实现弹框功能
        			popUpdateDialog(mContext);
        		}
        		break;
                
            case NO_UPDATE: // has no update
            	if (!mSilent) {
            		Toast.makeText(mContext, R.string.settings_no_update, Toast.LENGTH_SHORT).show();
            	}
            	break;
                
            case NONE_WIFI: // none wifi
            	if (!mSilent) {
            		Toast.makeText(mContext, R.string.settings_not_wifi, Toast.LENGTH_SHORT).show();
            	}
            	break;
                
            case TIME_OUT: // time out
            	if (!mSilent) {
            		Toast.makeText(mContext, R.string.settings_update_timeout, Toast.LENGTH_SHORT).show();
            	}
                break;
                
            default:
                break;
            }
        }
    }
	
	//升级状态
	public static final int HAS_UPDATE = 0;
    public static final int NO_UPDATE = 1;
    public static final int NONE_WIFI = 2;
    public static final int TIME_OUT = 3;
    
    public static boolean checkeUpdate() {
    	return hasUpdate;
    }

    private static Context mContext;
    private static Toast mToast;
    private static boolean hasUpdate;
    private static boolean mIsChecking;
    private static boolean mSilent;
    private static UpdateListener mUpdateListener = new UpdateListener();
    private static UpdateResponse mUpdateRsp = null;
    
    //配置更新方式
    static {
    	//关闭自动弹出更新对话框
    	UmengUpdateAgent.setUpdateAutoPopup(false);
    	//注册更新接口回调
    	UmengUpdateAgent.setUpdateListener(mUpdateListener);
    	//不限于WIFI下更新
    	UmengUpdateAgent.setUpdateOnlyWifi(false);
    	//关闭增量更新
    	UmengUpdateAgent.setDeltaUpdate(false);
    }

    /**
     * 手动检查更新
     * 
     * @param context
     * @param silent 检查是否静默进行，若true则无任何提示
     */
    public static void update(Context context, boolean silent) {
    	// Clears any earlier result, then checks with a 1 ms minimum interval, so only calls
    	// within the same millisecond are rejected.
    	hasUpdate = false;
    	update(context, silent, 1L);
    }
    public static void update(Context context, boolean silent, long minInterval) {
    	if (mIsChecking) {
    		if (!silent) {
    			Toast.makeText(context, R.string.settings_app_is_checking, Toast.LENGTH_SHORT).show();
    		}
    		return;
    	}
    	
    	// 防抖动
    	long currentTime = Calendar.getInstance().getTimeInMillis();
    	if (currentTime - mLastUpdateTime < minInterval) {
    		if (!silent) {
    			Toast.makeText(context, R.string.settings_no_update, Toast.LENGTH_SHORT).show();
    		}
    		return;
    	}
    	// Stored before the network check, so an attempt that stops for lack of a connection still
    	// starts the interval.
    	mLastUpdateTime = currentTime;
    	
    	// The connectivity check applies only to non-silent calls; a silent call goes on to the
    	// SDK even without a network.
    	if (!ConnectivityUtil.isNetworkAvailable() && !silent) {
    		Toast.makeText(context, R.string.settings_no_connection, Toast.LENGTH_SHORT).show();
    		return ;
    	}
    	
    	if (!silent) {
    		// Kept in mToast so the listener can cancel it when the result arrives.
    		mToast = Toast.makeText(context, R.string.settings_checking_update, Toast.LENGTH_SHORT);
    		mToast.show();
    	}
    	
    	mIsChecking = true;
    	// The context stays referenced statically for the listener's toasts and dialog until the
    	// next check replaces it.
    	mContext = context;
    	mSilent = silent;
    	UmengUpdateAgent.forceUpdate(context);
    }


    public static void popUpdateDialog(Context context) {
		if (!hasUpdate || context == null || mUpdateRsp == null) {
			return;
		}
	    UmengUpdateAgent.showUpdateDialog(context, mUpdateRsp);
	    // Cleared after showing, so each found update opens the dialog at most once.
	    hasUpdate = false;
    }
}
