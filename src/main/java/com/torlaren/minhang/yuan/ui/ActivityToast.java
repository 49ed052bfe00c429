/*
 * Holds one bottom-aligned Toast per instance and reuses it, so each show() replaces the text and
 * duration of that same toast instead of making a new one, and hide() cancels it.
 */
package com.torlaren.minhang.yuan.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ActivityToast {
    private Context mContext;
    Toast mToast;

    public ActivityToast(Context context) {
        mContext = context;
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.BOTTOM, 0, 0);
    }

    public void show(int msgId, int duration) {
        mToast.setText(msgId);
        mToast.setDuration(duration);
        mToast.show();
    }

    public void show(String msg, int duration) {
        mToast.setText(msg);
        mToast.setDuration(duration);
        mToast.show();
    }

    public void hide() {
        mToast.cancel();
    }
}
