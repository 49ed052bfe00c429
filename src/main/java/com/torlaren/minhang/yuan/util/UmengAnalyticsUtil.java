/*
 * Forwards custom events and error reports to MobclickAgent with the application context. The
 * Throwable overload renders the stack trace to text, skips any HztException whose isToReport() is
 * false, and rate-limits OutOfMemoryError reports through the shared oomeTimeStamp. The
 * one-argument overload supplies a default level and category.
 */
package com.torlaren.minhang.yuan.util;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.exception.HztException;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;

public class UmengAnalyticsUtil {
    
    public static final String UM_EVENT_ID_VIDEO_PLAY_TYPE = "EVENT_VIDEO_TYPE";
    
    public static final String UM_ERROR_LOG_LEVEL_ERROR = "[UM_ERROR]: ";
    public static final String UM_ERROR_LOG_LEVEL_WARN = "[UM_WARN]: ";
    public static final String UM_ERROR_LOG_LEVEL_INFO = "[UM_INFO]: ";
    
    public static void eventReport(String eventId, String eventData)
    {
        MobclickAgent.onEvent(HztApp.context, eventId, eventData);
    }
    
    public static void eventReport(String eventId, HashMap<String, String> eventDataMap)
    {
        MobclickAgent.onEvent(HztApp.context, eventId, eventDataMap);
    }
    
    private static String getUserSpecificString()
    {
        return "";
    }
    
    public static void errorReport(String level, String errorMsg)
    {
        MobclickAgent.reportError(HztApp.context, level + "\n" + getUserSpecificString() + "\n" + errorMsg);
    }
    
    public static void exceptionHandled(Throwable e)
    {
    }
    
    /**
     * Time of the last reported OutOfMemoryError. It starts at 0, so the first one always passes
     * the interval check.
     */
    private static long oomeTimeStamp = 0;
    
    private static final long OOME_REPORT_INTERVAL = 10 * 1000;
    
    public static void errorReport(String level, String category, Throwable e)
    {
        if (e instanceof OutOfMemoryError) {
            // 对OutOfMemory错误进行处理。当频繁出现OutOfMemory错误时，不进行统计
            Calendar currentTime = Calendar.getInstance();
            long currentStamp = currentTime.getTimeInMillis();
            LogUtils.d("DEBUG", " " + String.valueOf(currentStamp) + "-" + String.valueOf(oomeTimeStamp) + " = " + String.valueOf(currentStamp - oomeTimeStamp));
            // An error within 10 s of the last reported one is dropped without moving the stamp.
            // For example: reported at t, dropped at t+4 s and t+9 s, reported again at t+12 s.
            if ((currentStamp - oomeTimeStamp) < OOME_REPORT_INTERVAL) {
                return;
            }
            
            oomeTimeStamp = currentStamp;
        }
        // Throwables that are not HztException are always reported; an HztException only when
        // isToReport() returns true.
        if (!(e instanceof HztException) || ((HztException)e).isToReport())
        {
            // The stack trace is printed into an in-memory StringWriter so it can be sent inside
            // the message text.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            pw.close();
            String err = sw.getBuffer().toString();
            MobclickAgent.reportError(HztApp.context, level + "\n" + "=== This exception has been caught." +
                    "=== \n" + getUserSpecificString() + "\nCategory: " + category + "\n" + err);
        }
    }
    
    public static void errorReport(Throwable e)
    {
        errorReport(UM_ERROR_LOG_LEVEL_ERROR, "Exception: ", e);
    }
}
