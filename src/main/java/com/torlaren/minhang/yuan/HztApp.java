/*
 * Android application entry point that prepares process-wide state and exposes it to the rest of
 * the app through static fields and helpers. onCreate stores the application context, starts the
 * push and analytics agents and installs a crash handler. Then, only in the process whose name
 * matches the package, it opens preferences and the writable database, records the installed
 * version, migrates a legacy account and starts background initializers. The static context,
 * preferences and database fields are null until onCreate sets them, so the static helpers here
 * must not run earlier. A crash counter in the default preferences links the crash handler and
 * onCreate, and a separate preferences file holds the file server host and namespace.
 */
package com.torlaren.minhang.yuan;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.db.DatabaseHelper;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.system.Initializer;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.AlarmUtil;
import com.torlaren.minhang.yuan.util.AppLocationManager;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.ImportExportHelper;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.VoiceUtil;
import com.torlaren.minhang.yuan.util.push.AbstractPushManager;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class HztApp extends Application {

    public static final String ACCOUNT_SHARED_PREFERENCES = "account.preferences";
    /**
     * Keys inside the legacy account preferences file, for example "account.preferences.userid";
     * they are read only once, by the account migration in onCreate.
     */
    private static final String ACCOUNT_USER_ID = ACCOUNT_SHARED_PREFERENCES + ".userid";
    private static final String ACCOUNT_USER_TOKEN = ACCOUNT_SHARED_PREFERENCES + ".token";

    /**
     * 定义上传图片的尺寸
     */
    public static final int UPLOAD_PICTURE_HIGH = 1600;
    public static final int UPLOAD_PICTURE_LOW = 400;

    /**
     * 系统环境
     */
    public static String SYSTEM_HOST = "";

    /**
     * 找回密码链接
     */
    public static String FIND_BACK_PWD_URL = "http://203.0.113.10:7777/1/web/manage-passwd-page";
    /**
     * 隐私声明链接
     */
    public static String PRIVACY_POLICY_URL = "http://www.kidlink.example/protect.html";

    /**
     * Reads SYSTEM_HOST from this package's manifest meta-data and caches it in the static field.
     * If the package lookup fails, it logs the error and returns whatever SYSTEM_HOST already
     * held. It reads context, so it works only after onCreate has set it.
     */
    public static String getSystemHost() {
        try {
            SYSTEM_HOST = context.getApplicationContext().getPackageManager()
                    .getApplicationInfo(SystemUtil.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("SYSTEM_HOST");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return SYSTEM_HOST;
    }

    /**
     * True when the string resource system_online equals "1"; it relies on context being set.
     */
    public static boolean isDevServer() {
        return context.getString(R.string.system_online).equals("1");
    }

    /**
     * 请求头
     */
    public static final String REQUEST_HEADER_APPNAME = "yuan";
    /**
     * Four positional placeholders joined by semicolons, with a fixed trailing "1.1". Formatting
     * it with a, b, c and d yields "a;b;c;d;1.1".
     */
    public static final String REQUEST_HEADER_FORMAT = "%1$s;%2$s;%3$s;%4$s;1.1";

    private static final String PREF_KEY_INSTALLED_VERSION_NAME = "com.torlaren.minhang.installed_version.name";
    private static final String PREF_KEY_INSTALLED_VERSION_CODE = "com.torlaren.minhang.installed_version.code";

    public static final String PREF_KEY_CACHE_CLEAN_TIME_STAMP = "com.torlaren.minhangdev.cache_clean_timestamp";
    public static final String PREF_KEY_CACHE_CLEAN_MANUAL_TIME = "com.torlaren.minhangdev.cache_clean_manual_time";
    public static final String PREF_KEY_AREA_INITIALIZE_TIMESTAMP = "com.torlaren.minhang.area_data.initial.timestamp";

    public static final String PREF_KEY_SHOW_INTRO = "com.torlaren.minhang.show_intro";
    /**
     * 记录初始密码的key
     */
    public static final String PREF_KEY_INIT_PASSWD = "com.torlaren.minhang.init_password";

    /**
     * 退出当前school之后保留对于accountid
     */
    public static final String PREF_KEY_EXIT_SCHOOL = "com.torlaren.minhang.exit_accountid";

    /**
     * 存取google连接状态时间的key
     */
    public static final String PREF_KEY_GOOGLE_SERVICE_STATUS_UPDATE_TIME = "com.torlaren.minhang.google_service.time";
    public static final String PREF_KEY_GOOGLE_SERVICE_AVAILABLE = "com.torlaren.minhang.google_service";

    /**
     * 草稿箱
     */
    public static final String PUBLISH_DEAFT = "com.torlaren.minhang.draft";
    public static final String PUBLISH_DEAFT_ENTRY = "com.torlaren.minhang.draft_entry";

    /**
     * APP ID
     */
    public static final String APP_ID = "YOUR_APP_ID";

    /**
     * 缓存自动清理间隔
     */
    public static final long AUTO_CACHE_CLEAN_INTERVAL = 1000L * 60 * 60 * 24 * 7;
    /**
     * 缓存手动清理间隔
     */
    public static final long MANUAL_CACHE_CLEAN_INTERVAL = 1000L * 60 * 60 * 24 * 2;

    /**
     * 如果滞留时间小于该时间认为是短暂活动，以下是以20秒作为阈值
     */
    public static final long FREQUENTLY_CLICK_TIME = 20 * 1000L;

    private static final String PREF_KEY_UNHANDLED_CRASH_COUNT_KEY = "com.torlaren.minhang.unhandled_crash_count";

    /**
     * Number of crashes in a row that makes the crash handler wipe the database.
     */
    private static final int MAX_FC_COUNT_TO_RESET_DATABASE = 3;

    private static final String PREF_KEY_FILE_SERVER = "com.torlaren.minhang.file_server";

    public static final boolean VIDEO_PICKER_ENABLED = false;

    /**
     * Set by setForeground and setBackground. offlineModePrompted becomes true on going to the
     * background, and setForeground does not reset it.
     */
    public static boolean isRunningForeground = false;

    public static boolean offlineModePrompted = false;

    public static boolean isGoogleServiceOnline = true;

    /**
     * Process-wide handles that are null until onCreate assigns them. In a process that fails the
     * main-process check, preferences and database stay null.
     */
    public static Context context;
    public static SharedPreferences preferences;
    public static SQLiteDatabase database;
    /**
     * Created when the class loads, so it is bound to the Looper of the thread that loads it.
     */
    public static Handler handler = new Handler();

    /**
     * When true, the service start and stop helpers, Initializer, EmotionManager and the database
     * close in finalize are all skipped.
     */
    public static boolean isTesting = false;

    public static String UPDATE_ONLINE = "upgrade_mode";
    public static String UPDATE_DEV = "upgrade_mode_dev";
    /**
     * Defaults to the online upgrade key; UPDATE_DEV is the other value it can take.
     */
    public static String UPDATE_MODEL = UPDATE_ONLINE;

    public static VoiceUtil voiceUtil = new VoiceUtil();

    /**
     * Wraps the previous default handler, so each crash is still passed on after it is counted.
     */
    private class HZTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

        public HZTUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultExceptionHandler) {
            super();
            mDefaultUncaughtExceptionHandler = defaultExceptionHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace();

            // Dev builds pass the crash straight through without counting it. So do crashes before
            // preferences exist, whether early in onCreate or in a non-main process, where
            // preferences is never set.
            if (SystemUtil.isDev() || preferences == null) {
                if (mDefaultUncaughtExceptionHandler != null) {
                    mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
                }
                return;
            }

            // 连续崩溃达到阈值后清空数据库
            int fcCount = preferences.getInt(PREF_KEY_UNHANDLED_CRASH_COUNT_KEY, 0);
            fcCount++;
            // The third consecutive counted crash wipes the database and resets the counter. For
            // example, a stored 2 becomes 3, the database is cleaned, and 0 is written back. In
            // this class the counter also returns to 0 at the end of a clean start (onCreate).
            if (fcCount >= MAX_FC_COUNT_TO_RESET_DATABASE) {
                fcCount = 0;
                DatabaseHelper.cleanAllDatabase(database);
            }
            // commit() writes synchronously, so the count is stored before the default handler
            // runs.
            preferences.edit().putInt(PREF_KEY_UNHANDLED_CRASH_COUNT_KEY, fcCount).commit();

            if (mDefaultUncaughtExceptionHandler != null) {
                mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because later steps, including getSystemHost and the import/export init
        // calls, use it.
        context = getApplicationContext();

        // 注册推送服务
        AbstractPushManager.init();
        AbstractPushManager.start();
        TCAgent.init(this);
        // StrictMode is enabled only for beta builds on API 9 or later. It logs disk and network
        // access on the main thread and leaked SQLite objects.
        if (SystemUtil.isBeta() && SystemUtil.getAPILevel() >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .penaltyLog()
                    .build());
        }

        // When both are enabled, export runs before import, and each calls init first.
        if (ImportExportHelper.isExportEnabled()) {
            ImportExportHelper.init(context);
            ImportExportHelper.export();
        }

        if (ImportExportHelper.isImportEnabled()) {
            ImportExportHelper.init(context);
            ImportExportHelper.importFromDefault();
        }

        // Installed before the process check, so every process gets this handler. Only the main
        // process reaches the preferences assignment that makes crash counting possible.
        Thread.setDefaultUncaughtExceptionHandler(new HZTUncaughtExceptionHandler(Thread
                .getDefaultUncaughtExceptionHandler()));

        SYSTEM_HOST = getSystemHost();

        // 只在主进程中继续初始化
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks for this pid among the running processes. If that entry's name differs from the
        // package name (ignoring case), the rest of onCreate is skipped. If the list is null or
        // has no entry for this pid, initialization continues.
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
            if (runningApps != null) {
                boolean sameProcess = false;
                for (ActivityManager.RunningAppProcessInfo info : runningApps) {
                    if (info.pid == android.os.Process.myPid()) {
                        sameProcess = context.getPackageName().equalsIgnoreCase(info.processName);
                        if (!sameProcess) {
                            LogUtils.d("Process name is different from package name, returned!");
                            return;
                        }
                        break;
                    }
                }
            }
        }

        MobclickAgent.setDebugMode(false);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Must follow the preferences assignment, because appUpgrade reads preferences and the
        // crash handler uses both fields.
        database = DatabaseHelper.getInstance().getWritableDatabase();

        appUpgrade();

        // 将旧版本保存在SharedPreferences中的账号迁移到数据库
        List<Account> accountList = AccountDao.getAccounts();
        // The migration runs only while no account exists, and both userid and token must be
        // non-empty. The new account gets status 1, and the old keys are then removed so the
        // migration does not repeat.
        if (accountList == null || accountList.size() == 0) {
            SharedPreferences pref = context.getSharedPreferences(ACCOUNT_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if (pref != null) {
                String userid = pref.getString(ACCOUNT_USER_ID, "");
                String token = pref.getString(ACCOUNT_USER_TOKEN, "");
                if (userid.length() > 0 && token.length() > 0) {
                    LogUtils.d("userid" + userid);
                    Account account = new Account();
                    account.userid = userid;
                    account.token = token;
                    account.status = 1;
                    AccountDao.insert(account);

                    pref.edit().remove(ACCOUNT_USER_ID).remove(ACCOUNT_USER_TOKEN).commit();
                }
            }
        }

        // Background initializers are skipped under test, while ImageUtil is initialized either
        // way.
        if (!isTesting) {
            new Initializer().start();

            EmotionManager.initial();
        }

        ImageUtil.initialize();
        // a clean start ends a run of crashes, so only crashes in a row count
        preferences.edit().putInt(PREF_KEY_UNHANDLED_CRASH_COUNT_KEY, 0).commit();
    }

    /**
     * Stops the push alarm, the publish service and the location providers. The platform calls
     * onTerminate only in emulated process environments, not on production devices.
     */
    @Override
    public void onTerminate() {
        stopPushAlarm();
        stopPublishService();

        AppLocationManager.getInstance().stopProviders();

        super.onTerminate();
    }

    public static void setForeground() {
        isRunningForeground = true;
    }

    public static void setBackground() {
        isRunningForeground = false;
        offlineModePrompted = true;
    }

    /**
     * Starts the push alarm and then the publish service; each helper also checks isTesting on its
     * own.
     */
    public static void startAllBackgroundServices() {
        if (isTesting) {
            LogUtils.d("----Service not started because Testing ----");
            return;
        }
        startPushAlarm();
        startPublishService();
    }

    public static void startPushAlarm() {
        if (isTesting) {
            LogUtils.d("----Push Service not started because Testing ----");
            return;
        }
        AlarmUtil.setPushServiceAlarm();
    }

    public static void stopPushAlarm() {
        if (isTesting) {
            LogUtils.d("----Push Service not stopped because Testing ----");
            return;
        }
        AlarmUtil.cancelPushServiceAlarm();
    }

    public static void startPublishService() {
        if (isTesting) {
            LogUtils.d("----Push Service not started because Testing ----");
            return;
        }
        // Uses the static context, so it can be called only after onCreate.
        Intent service = new Intent(context, PublishService.class);
        context.startService(service);
        LogUtils.d("----Publish service started----");
    }

    public static void stopPublishService() {
        if (isTesting) {
            LogUtils.d("----Publish Service not stopped because Testing ----");
            return;
        }
        Intent service = new Intent(context, PublishService.class);
        context.stopService(service);
        LogUtils.d("----Publish service stopped----");
    }

    /**
     * Closes the shared DatabaseHelper when this Application object is garbage-collected, unless
     * testing.
     */
    @Override
    protected void finalize() throws Throwable {
        if (!isTesting) {
            DatabaseHelper.getInstance().close();
        }
        super.finalize();
    }

    /**
     * Compares the current version name with the stored one. On first run the current version is
     * stored, but the installed name is taken as "1.0.0", so any other version counts as an
     * upgrade. For example, a fresh 2.7.0 install compares 2.7.0 with 1.0.0 and clears the file
     * server data. Only a change that lands on exactly 2.7.0 clears it, after which the stored
     * name and code are updated. Requires preferences to be set.
     */
    private static void appUpgrade() {
        String versionName = SystemUtil.getCurrentVersionName();
        int versionCode = SystemUtil.getCurrentVersionCode();
        String installedVersionName;
        if (!preferences.contains(PREF_KEY_INSTALLED_VERSION_NAME)) {
            installedVersionName = "1.0.0";
            preferences.edit().putString(PREF_KEY_INSTALLED_VERSION_NAME, versionName).
                    putInt(PREF_KEY_INSTALLED_VERSION_CODE, versionCode).commit();
        } else {
            installedVersionName = preferences.getString(PREF_KEY_INSTALLED_VERSION_NAME, "1.0.0");
        }
        if (!versionName.equals(installedVersionName)) {
            /* App just upgraded */
            /* Clean outdated file server data */
            if (versionName.equals("2.7.0")) {
                cleanFileServerData();
            }
            preferences.edit().putString(PREF_KEY_INSTALLED_VERSION_NAME, versionName)
                    .putInt(PREF_KEY_INSTALLED_VERSION_CODE, versionCode).commit();
        }
    }

    /**
     * Host and namespace live in their own private preferences file, and each getter returns null
     * until setFileServerData writes them.
     */
    public static String getFileServerHost() {
        SharedPreferences fileServerPref = context.getSharedPreferences(PREF_KEY_FILE_SERVER, Context.MODE_PRIVATE);
        if (fileServerPref != null) {
            return fileServerPref.getString("host", null);
        }
        return null;
    }

    public static String getFileServerNameSpace() {
        SharedPreferences fileServerPref = context.getSharedPreferences(PREF_KEY_FILE_SERVER, Context.MODE_PRIVATE);
        if (fileServerPref != null) {
            return fileServerPref.getString("namespace", null);
        }
        return null;
    }

    /**
     * optString stores "" for a missing key, so after this call the getters return "" rather than
     * null.
     */
    public static void setFileServerData(JSONObject jsonData) {
        SharedPreferences fileServerPref = context.getSharedPreferences(PREF_KEY_FILE_SERVER, Context.MODE_PRIVATE);
        fileServerPref.edit().putString("host", jsonData.optString("host"))
                .putString("namespace", jsonData.optString("namespace")).commit();
    }

    /**
     * Clears host and namespace together, so both getters return null again.
     */
    public static void cleanFileServerData() {
        SharedPreferences fileServerPref = context.getSharedPreferences(PREF_KEY_FILE_SERVER, Context.MODE_PRIVATE);
        if (fileServerPref != null) {
            fileServerPref.edit().clear().commit();
        }
    }

    /**
     * Sends one event id, btn_onClick, with key as its label, to both TCAgent and MobclickAgent.
     */
    public static void clickEReport(String key) {
        TCAgent.onEvent(context, "btn_onClick", key);
        MobclickAgent.onEvent(context, "btn_onClick", key);
    }
}
