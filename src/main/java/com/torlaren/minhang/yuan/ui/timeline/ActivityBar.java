/*
 * Shows and hides the timeline's notification bar for unseen activities, and raises the publish
 * menu button by a 48dp bottom margin while the bar is visible. show(int, ActivityEntity) stores
 * the count and latest activity, and refreshes the bar's text and sender icon only when the count
 * changes. show() replays the stored values. isShowing makes show and hide act only on a real
 * visibility change, each pairing a slide animation with a margin change and a relayout.
 */
package com.torlaren.minhang.yuan.ui.timeline;

import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ActivityEntity;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.HomeTimelineActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.views.RoundedCornersImage;

/**
 * 消息栏管理类
 *
 */
public class ActivityBar {

    /**
     * Static, so it is shared by all instances; each constructor overwrites it with 48dp in pixels
     * for that activity's display, e.g. 96 px at density 2.0.
     */
    private static float mPublishMarginBottomInPixel; // Set in the constructor

    private RoundedCornersImage mActivityBarIcon;
    private TextView mActivityBarMostRecent;
    private TextView mActivityBarNumUnseen;
    /**
     * Last count rendered; a different incoming count is what triggers a content refresh.
     */
    private int mCount;
    private ActivityEntity mLatestActivity;

    private boolean isShowing;

    private View mPublishMenu; // Need to resize this
    private View mActivityBar; // Need to show/hide this
    private View mOverlay;  // Dummy overlay for re-layout
    private HomeTimelineActivity mActivity;

    public ActivityBar(HomeTimelineActivity activity, View.OnClickListener onBarClickListener) {
        mPublishMarginBottomInPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, activity.getResources().getDisplayMetrics());

        mOverlay = activity.findViewById(R.id.timeline_overlay);
        mPublishMenu = activity.findViewById(R.id.timeline_animation_menu_button);
        mActivityBar = activity.findViewById(R.id.activity_popup_bar);
        mActivityBarIcon = (RoundedCornersImage) activity.findViewById(R.id.activity_popup_actor_photo);
        mActivityBarMostRecent = (TextView) activity.findViewById(R.id.activity_most_recent);
        mActivityBarNumUnseen = (TextView) activity.findViewById(R.id.activity_popup_num_unseen);
        mActivityBar.setOnClickListener(onBarClickListener);

        this.mActivity = activity;
        isShowing = false;
    }

    /**
     * Only the count is cleared, so show() afterwards hides, and the next show(n, …) with nonzero
     * n repopulates the bar.
     */
    public void reset() {
        mCount = 0;
    }

    public void show() {
        if(mCount == 0 || mLatestActivity == null) {
            hide();
        } else {
            show(mCount, mLatestActivity);
        }
    }

    public void show(int count , ActivityEntity latestActivity) {
        // A zero count or a null activity hides the bar; a null brief string leaves the bar as it
        // is, neither shown nor hidden.
        if(count == 0 || latestActivity == null) hide();
        else if(latestActivity == null || latestActivity.getBriefString() == null) {
        } else {
            // update notifications
            if(mCount != count) {
                // A new activity that arrives with the same count keeps the previous text and
                // icon.
                mCount = count;
                mLatestActivity = latestActivity;

                mActivityBarNumUnseen.setText(String.valueOf(count));
                EmotionManager.dealContent(mActivityBarMostRecent, latestActivity.getBriefString());

                User sender = UserDao.getUserByID(latestActivity.senderId);
                ImageLoader.loadUserIcon(mActivityBarIcon, mActivity, sender);
            }

            if(!isShowing) {
                // The menu animation starts displaced down by the margin and ends at 0, so after
                // the margin raises it, the button appears to glide up from its old spot.
                startShowAnimation();

                mActivityBar.setVisibility(View.VISIBLE);
                // Measuring with zero (unspecified) specs gives the bar a measured height before
                // the next layout pass, which getActivityBarHeight reads.
                mActivityBar.measure(0,0);


                RelativeLayout.LayoutParams menuLp = (android.widget.RelativeLayout.LayoutParams) mPublishMenu.getLayoutParams();
                menuLp.setMargins(0, 0, 0, (int) mPublishMarginBottomInPixel);
                mPublishMenu.setLayoutParams(menuLp);
                //force re-layout
                mOverlay.requestLayout();

                isShowing = true;
            }
        }
    }

    /** 移除消息栏，如果已被隐藏，则无视**/
    public void hide() {
        if(isShowing) {
            // Mirror of the show path: the menu starts raised by the margin and ends at 0 after
            // the margin is removed, so it appears to glide down.
            startHideAnimation();

            mActivityBar.setVisibility(View.GONE);

            RelativeLayout.LayoutParams menuLp = (android.widget.RelativeLayout.LayoutParams) mPublishMenu.getLayoutParams();
            menuLp.setMargins(0, 0, 0, 0);
            mPublishMenu.setLayoutParams(menuLp);

            mOverlay.requestLayout();
            isShowing = false;
        }
    }

    private void startShowAnimation() {
        //animation to move up the + menu
        Animation menuButtonAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, mPublishMarginBottomInPixel,
                Animation.ABSOLUTE, 0f);

        menuButtonAnimation.setDuration(500);

        //animation to slide up the notification bar
        Animation menuBarAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f);

        // Offsets are fractions of the bar's own height: it slides from one full height below into
        // place in 500 ms.
        menuBarAnimation.setDuration(500);

        mPublishMenu.startAnimation(menuButtonAnimation);
        mActivityBar.startAnimation(menuBarAnimation);
    }

    private void startHideAnimation() {
        //animation to move down the + menu
        Animation menuButtonAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f - mPublishMarginBottomInPixel,
                Animation.ABSOLUTE, 0f);

        menuButtonAnimation.setDuration(500);

        //animation to slide down the notification bar
        Animation menuBarAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f);

        // The bar slides from its place to one full height below.
        menuBarAnimation.setDuration(500);

        mPublishMenu.startAnimation(menuButtonAnimation);
        mActivityBar.startAnimation(menuBarAnimation);
    }

    /**
     * Returns the height from the last measure, including the unspecified measure done in show.
     */
    public int getActivityBarHeight() {
        return mActivityBar.getMeasuredHeight();
    }
}
