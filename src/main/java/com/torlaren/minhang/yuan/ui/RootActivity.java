/*
 * Entry activity with no layout that routes each launch by the extras of its current intent.
 * onCreate may start an update check. onResume then does one of three things: it opens
 * SplashActivity, or it releases both image caches and finishes on a close request, or it
 * relaunches a notification's target activity. That target falls back to SplashActivity when it
 * does not resolve inside this app. onNewIntent replaces the stored intent, so the next onResume
 * routes an existing instance by the new extras.
 */
package com.torlaren.minhang.yuan.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.SystemImageManager;
import com.torlaren.minhang.yuan.ui.activity.SplashActivity;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.UmengUpdateUtil;

/**
 * The RootActivity NEVER set View.
 * It dispatches launches, force close requests and notifications.
 */
public class RootActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check auto update
        if (SystemUtil.isCheckUpdateEnabled()) {
            UmengUpdateUtil.update(HztApp.context, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Intent intent;
            Bundle extra = getIntent().getExtras();
            // No extras means a plain launch; finish() is not called here, so the root activity
            // stays under the splash.
            if (extra == null) {
                // Launching from scratch, show Splash.
                intent = new Intent(RootActivity.this,
                        SplashActivity.class);
                startActivity(intent);
            } else if (extra.getBoolean("com.torlaren.minhang.yuan.flag", false)) {

                SystemImageManager.getInstance().releaseAllCachedBitmap();
                DownloadedImageManager.getInstance().releaseAllCachedBitmap();

                // requested force close, finish itself.
                finish();

            } else if (extra.getBoolean("com.torlaren.minhang.yuan.notify", false)) {
                // The target comes from the notification extras. It is used only if it resolves to
                // an activity of this package; otherwise SplashActivity is shown.
                intent = extra.getParcelable("com.torlaren.minhang.yuan.activity");
                if (null == intent || !isOwnActivity(intent)) {
                    intent = new Intent(RootActivity.this,
                            SplashActivity.class);
                }
                // Clears the URI read and write grant flags from the target, so starting it passes
                // on no URI permission grants.
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                intent.putExtra("com.torlaren.minhang.yuan.notify", true);
                // If the app is already in the foreground, the root activity is not needed and
                // finishes. Otherwise it stays as the task root, and the started activity gets the
                // notify_foreground extra.
                if (HztApp.isRunningForeground) {
                    // in case application is running in foreground, close root activity.
                    startActivity(intent);
                    finish();
                } else {
                    // in case application is not start yet, keep root activity.
                    intent.putExtra("com.torlaren.minhang.yuan.notify_foreground", true);
                    startActivity(intent);
                }

            } else {
                // show root default, start the SplashActivity
                intent = new Intent(RootActivity.this,
                        SplashActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.notify", true);
                if (HztApp.isRunningForeground) {
                    // in case application is running in foreground, close root activity.
                    startActivity(intent);
                    finish();
                } else {
                    // in case application is not start yet, keep root activity.
                    intent.putExtra("com.torlaren.minhang.yuan.notify_foreground", true);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            // Any failure while routing is only printed; the activity is left as it is.
            e.printStackTrace();
        }
    }

    private boolean isOwnActivity(Intent target) {
        // Resolves the intent against the package manager and accepts it only when the resolved
        // component belongs to this app's package. On success the component is set explicitly, so
        // the later start goes to exactly that activity.
        ComponentName component = target.resolveActivity(getPackageManager());
        if (component == null || !getPackageName().equals(component.getPackageName())) {
            return false;
        }
        target.setComponent(component);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 更新 intent, 让 onResume 读取新的 extras
        try {
            setIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getFinishInAnimation() {
        // Fade resources are returned for finishing; both start getters return 0.
        return R.anim.app_exit_fade_in;
    }

    @Override
    protected int getFinishOutAnimation() {
        return R.anim.app_exit_fade_out;
    }

    @Override
    protected int getStartInAnimation() {
        return 0;
    }

    @Override
    protected int getStartOutAnimation() {
        return 0;
    }
}
