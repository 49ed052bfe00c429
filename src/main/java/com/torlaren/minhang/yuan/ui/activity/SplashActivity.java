/*
 * Shows the splash layout for one second, then opens the main board when the stored account has a
 * non-empty token, or the sign-in screen otherwise. The sign-in intent also gets any non-empty
 * string extra that came with the launch. The delayed runnable is kept in mAfterSplash so
 * onDestroy can cancel it if the activity goes away first.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;
import com.torlaren.minhang.yuan.util.UpdateAppMandatoryUtil;

public class SplashActivity extends BaseActivity {

    private Runnable mAfterSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView, so the splash layout is drawn on an RGBA_8888 surface.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.splash_activity);

        // If setup failed, nothing is scheduled and the splash never moves on by itself.
        if (!mInitViewFail) {
            UpdateAppMandatoryUtil
                    .prepare4UmengUpdate(this);
            HztApp.setForeground();
            // The assignment inside the call keeps the runnable so onDestroy can remove this same
            // instance.
            HztApp.handler.postDelayed(mAfterSplash = new Runnable() {

                @Override
                public void run() {
                    afterSplash();
                }
            }, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        // back is ignored while the splash screen is shown
    }

    @Override
    protected void onDestroy() {
        // Removing the callback stops afterSplash from starting a new screen from an activity that
        // is already destroyed.
        HztApp.handler.removeCallbacks(mAfterSplash);
        super.onDestroy();
    }

    private void afterSplash() {
        Intent intent;

        Account account = AccountDao.getCurrent();
        // A null account, a null token or an empty token all lead to sign-in.
        if (account != null && account.token != null && account.token.length() > 0) {
            intent = new Intent(HztApp.context, MainBoardActivity.class);
        } else {
            HztApp.preferences.getBoolean(
                    "com.torlaren.minhang.show_intro", true);
            intent = new Intent(HztApp.context, SignInActivity.class);
            Bundle bundle = getIntent().getExtras();
            // Only a non-empty incoming string extra is passed on to sign-in.
            if (bundle != null) {
                String whoami = bundle.getString("com.torlaren.minhang.yuan.String");
                if (whoami != null && whoami.length() > 0) {
                    intent.putExtra("com.torlaren.minhang.yuan.String", whoami);
                }
            }
        }
        startActivity(intent);
        // Finishing here keeps back on the next screen from returning to the splash.
        finish();
        overridePendingTransition(R.anim.anim_splash_fade_in,
                R.anim.anim_splash_fade_out);
    }
}
