/*
 * Decides whether the installed app must be updated by reading an online parameter through Umeng's
 * MobclickAgent, dropping its last two characters to get a server version, and comparing its major
 * and minor numbers with the current version name. prepare4UmengUpdate is the entry point: it
 * calls forcedUpdate, which refreshes and re-reads the same parameter. On a forced result it calls
 * UmengUpdateUtil.update and installs a dialog listener; otherwise it calls the same update only
 * when SystemUtil allows update checks. An empty parameter skips both paths.
 */
package com.torlaren.minhang.yuan.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;

public class UpdateAppMandatoryUtil{
   
	private static String TAG = "UpdateAppMandatoryUtil";
	
    /** 
     * 开关（是否是强制更新应用）
     */
    public static void prepare4UmengUpdate(final Activity mActivity) {
    	MobclickAgent.updateOnlineConfig(HztApp.context);
    	String update_mode = MobclickAgent.getConfigParams(HztApp.context, HztApp.UPDATE_MODEL);
    	Log.d(TAG, "MainActivity.prepare4UmengUpdate, update_mode = " +update_mode);
    	if(!TextUtils.isEmpty(update_mode) ){
    	   UmengUpdateAgent.setUpdateOnlyWifi(false);
    	   update_mode.substring(update_mode.length()-1, update_mode.length());
    	   
    	   // The parameter must be at least two characters long or substring throws; for "2.3.1"
    	   // this keeps "2.3", and the listener below captures that value.
    	   final String versionName = update_mode.substring(0, update_mode.length()-2);       // 取最新的版本号
    	   if(forcedUpdate(mActivity)){
        	   UmengUpdateUtil.update(HztApp.context,true);
        	    UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener(){
        		   @Override
        		   public void onClick(int status) {
                      switch (status) {
                      // Status 5 leaves everything as is; any other button status stores the
                      // server version under "versionName" in the "VERSIONNAME" preferences and
                      // shows a long toast.
                      case 5:
                    	  
                    	  break;
                      default:
                    	  SpfUtil sft = new SpfUtil(HztApp.context, "VERSIONNAME");
              		      sft.putPrefs("versionName", versionName);
              		      Toast.makeText(HztApp.context, "\u975e\u5e38\u62b1\u6b49\uff0c\u60a8\u9700\u8981\u66f4\u65b0\u5e94\u7528\u624d\u80fd\u7ee7\u7eed\u4f7f\u7528", Toast.LENGTH_LONG).show();
                          break;
                      }
                    }
        		   
        	   });
    	   }else if(SystemUtil.isCheckUpdateEnabled()){
    		   UmengUpdateUtil.update(HztApp.context,true);
    	   }
    	}
    } 
    
    /**
     * 获取当前版本号
     * @return the version
     */
    public static String getVersion() {
		// Returns the versionName of this app's own package, or an empty string if the lookup
		// throws.
		String version = "";
		try {
			PackageManager manager = HztApp.context.getPackageManager();

			PackageInfo info = manager.getPackageInfo(HztApp.context.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			version = "";
		}
		return version;
	}
      
    public static boolean forcedUpdate(Activity activity) {
    	MobclickAgent.updateOnlineConfig(activity);
    	String update_mode = MobclickAgent.getConfigParams(activity, HztApp.UPDATE_MODEL);
    	boolean bool1 = false;
    	if(TextUtils.isEmpty(update_mode) ){
    		bool1 = false;
    	}else{
    		update_mode.substring(update_mode.length()-1, update_mode.length());
        	final String serverVersion = update_mode.substring(0, update_mode.length()-2);
        	// The value is trimmed the same way as in prepare4UmengUpdate and compared with
        	// SystemUtil's current version name, not with getVersion.
        	bool1 = checkAppUpate(activity, serverVersion, SystemUtil.getCurrentVersionName());
    	}
    	return bool1;
    }
    
    /**
     * 判断当前的app 是否需要升级
     * @param mActivity 
     * @param mServerVersion
     * @param mCurrVersion
     * @return true：需要升级；false：不用升级 
     */
    private static boolean checkAppUpate(Activity mActivity, String mServerVersion,String mCurrVersion ){
        // Only the first two dot-separated numbers are compared: a higher server major means
        // update, and equal majors fall through to the minor numbers. For example, current "1.2"
        // against server "1.3" gives true, but "1.2.5" against "1.2.9" gives false because the
        // third part is ignored. When the majors match, both strings need a second part, and every
        // compared part must parse as an int, or an exception escapes.
        String[] mServerStrs = mServerVersion.split("\\.");
        Log.e("dev",mCurrVersion+"1111");
        String[] mCurrStrs = mCurrVersion.split("\\.");
        
        boolean isUpdateVersion = false;
        if(mCurrStrs.length > 0 && mServerStrs.length > 0){
            if(Integer.parseInt(mCurrStrs[0]) > Integer.parseInt(mServerStrs[0])){
                isUpdateVersion =  false;
            }else if(Integer.parseInt(mCurrStrs[0]) < Integer.parseInt(mServerStrs[0])){
                isUpdateVersion = true;
            }else if(Integer.parseInt(mCurrStrs[1]) == Integer.parseInt(mServerStrs[1])){
                isUpdateVersion = false;
            }else if(Integer.parseInt(mCurrStrs[1])  < Integer.parseInt(mServerStrs[1])){
                isUpdateVersion = true;
            }else{
                isUpdateVersion = false;
            }
        }
        return isUpdateVersion;
    }
}
