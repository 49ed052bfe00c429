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

    /**
     * Signs in from the app's start. Robolectric keeps the app's static singletons (the database helper,
     * the current account) from an earlier test in this JVM, so the start may land on that account's
     * board; then the user is added the way the account screen does it.
     */
    public static Activity signIn(AppHost host, String login, String password) {
        Activity top = host.launch();
        if (top.findViewById(R.id.login_name) == null) {
            return addAccount(host, login, password);
        }
        ((EditText) top.findViewById(R.id.login_name)).setText(login);
        ((EditText) top.findViewById(R.id.edit_passwd)).setText(password);
        top.findViewById(R.id.btn_submit).performClick();
        return host.follow(6000);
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
