package com.torlaren.minhang.yuan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;

import org.robolectric.RuntimeEnvironment;

/** Chat and forum tests: a second user signs in the way the account screen adds an account. */
public final class Users {
    private Users() {
    }

    public static Activity addAccount(AppHost host, String login, String password) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class).putExtra("modifyPwd", "addAccount");
        Activity signIn = host.start(i);
        ((EditText) signIn.findViewById(R.id.login_name)).setText(login);
        ((EditText) signIn.findViewById(R.id.edit_passwd)).setText(password);
        signIn.findViewById(R.id.btn_submit).performClick();
        return host.follow(6000);
    }
}
