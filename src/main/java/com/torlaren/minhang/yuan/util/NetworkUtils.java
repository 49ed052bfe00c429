/*
 * Reports device connectivity through Android's ConnectivityManager. getNetType classifies the
 * active network as Wi-Fi, mobile (any other type) or none, and isNetworkAvaliable is true
 * whenever that result is not none. isNetworkAvailable takes a separate path: with airplane mode
 * on it accepts only a connected Wi-Fi network. Otherwise it checks the active network or, if
 * there is none, scans all networks. judgeNetwork wraps isNetworkAvailable and shows a short toast
 * when the answer is false.
 */
package com.torlaren.minhang.yuan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;

public final class NetworkUtils {
    
    /**
     * Codes returned by getNetType.
     */
    class NetworkConstants{
        public static final int NETWORK_TYPE_WIFI = 1;
        public static final int NETWORK_TYPE_MOBILE = 2;
        public static final int NETWORK_TYPE_NONE = -1;
    }
    
    public static int getNetType(Context applicationContext) {  
        int onRet = NetworkConstants.NETWORK_TYPE_NONE;
        if (applicationContext != null) {
            ConnectivityManager conn = (ConnectivityManager) applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {
                NetworkInfo netInfo = conn.getActiveNetworkInfo();
                // A null context, a null manager, a missing active network or an unavailable one
                // all leave the result at NONE.
                if (netInfo != null && netInfo.isAvailable()) {
                    int nType = netInfo.getType();
                    if (nType == ConnectivityManager.TYPE_WIFI) {
                        onRet = NetworkConstants.NETWORK_TYPE_WIFI;
                    } else {
                        // Any type other than Wi-Fi, such as Ethernet, is reported as mobile.
                        onRet = NetworkConstants.NETWORK_TYPE_MOBILE;
                    }
                }
            }
        }
        return onRet;
    }
    
    /**
     * Returns isNetworkAvailable's answer and, when it is false, also shows the collapse_text
     * string resource as a short toast.
     */
    public static boolean judgeNetwork(Context that){
        boolean networkAvailable = isNetworkAvailable(that);
    	if(!networkAvailable){
    		Toast.makeText(that, R.string.collapse_text, Toast.LENGTH_SHORT).show();
    		return false;
    	}else{
    		return true;
    	}
    }
    
    public static boolean isNetworkAvaliable(Context applicationContext) {  
        boolean nRet = false;  
        int onRet = getNetType(applicationContext);  
        if (NetworkConstants.NETWORK_TYPE_NONE != onRet) {  
            nRet = true;  
        }  
        return nRet;  
    }
    public static boolean isNetworkAvailable(final Context aContext)
    {
        boolean bResult = false;
        if(null == aContext)
        {
        	return bResult;
        }
        // Reads the airplane-mode system setting, treating a missing value as 0 (off); only 1
        // counts as on.
        boolean bAirplane = (1 == Settings.System.getInt(aContext.getContentResolver(),
                                                         Settings.System.AIRPLANE_MODE_ON, 0)) ? true : false;
        ConnectivityManager pManager = (ConnectivityManager)aContext.getApplicationContext()
                                                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(bAirplane)
        {
        	// With airplane mode on, only a connected Wi-Fi network makes the result true.
        	bResult = isWifiConnected(pManager, aContext);
        }
        else
        {
        	bResult = hasActiveNetwork(pManager, aContext);
        }
        return bResult;
    }
    private static boolean isWifiConnected(ConnectivityManager aManager, Context aContext) {
        boolean bResult = false;
        
        if(null != aManager &&
           null != aContext)
        {
            // True only when Wi-Fi info exists and its state is CONNECTED, so CONNECTING counts as
            // false.
            NetworkInfo pInfo = aManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (null != pInfo)
            {
                NetworkInfo.State aState = pInfo.getState();
                bResult = (NetworkInfo.State.CONNECTED == aState) ?true : false;
            }
        }
        
        return bResult;
    }
    
    private static boolean hasActiveNetwork(ConnectivityManager aManager, Context aContext)
    {
        boolean bResult = false;
        
        if(null != aManager &&
           null != aContext)
        {
            NetworkInfo pInfo = aManager.getActiveNetworkInfo();
            if (null == pInfo)
            {
                //not connect, check all network info to get connect info
                NetworkInfo[] aInfo = aManager.getAllNetworkInfo();
                int nSize = (null != aInfo) ? aInfo.length : 0;
                for(int nIdx = 0; nIdx < nSize; nIdx++)
                {
                    NetworkInfo pEntity = aInfo[nIdx];
                    if(null != pEntity &&
                       pEntity.isAvailable() &&
                       pEntity.isConnectedOrConnecting())
                    {
                        bResult = true;
                        break;
                    }
                }
            } else {
                //active network present, report its availability
                bResult = pInfo.isAvailable();
            }
        }
        
        return bResult;
    }
}
