/*
 * Long-pressing an avatar opens PhotoViewActivity for the icon URL given at construction, with a
 * zoom-in enter transition.
 */
package com.torlaren.minhang.yuan.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.activity.PhotoViewActivity;

public class IconLongClickListener implements View.OnLongClickListener {
    private String   userIconUrl;
    private Activity activity = null;

    public IconLongClickListener(String userIconUrl, Activity act) {
        this.userIconUrl = userIconUrl;
        this.activity = act;

    }

    @Override
    public boolean onLongClick(View v) {
        // A null or empty URL opens nothing, but true is still returned, so the press is consumed
        // either way and no click follows it.
        if (userIconUrl != null && userIconUrl.length() > 0) {
            Intent intent = new Intent(activity, PhotoViewActivity.class);
            intent.putExtra("com.torlaren.minhang.yuan.String", userIconUrl);
            intent.putExtra("com.torlaren.minhang.yuan.Type",
                    1);
            activity.startActivity(intent);
            // The transition override comes right after startActivity so that it applies to this
            // launch.
            activity.overridePendingTransition(R.anim.anim_photoview_zoom_enter,
                    R.anim.anim_splash_fade_out);
        }
        return true;
    }

}
