/*
 * Runs an animated publish menu for MainBoardActivity: a composer button turns its icon and flies
 * a set of category panels up from parked margins, and tapping a panel enlarges it while the
 * others shrink and fade, then starts PublishInfoActivity for that category. onClick dispatches
 * every tap by view id to showAnimationMenu, closeAmMenu or the panel path. Two shared fields
 * carry the state: isClockwise (true while closed) is flipped by rotation-end callbacks and by
 * close or restore, and clickType holds the chosen category until an animation-end listener reads
 * it. The constructor needs a current Profile, because the role decides which panels are shown and
 * where they go.
 */
package com.torlaren.minhang.yuan.ui.timeline;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.ui.activity.fragment.MainBoardActivity;
import com.torlaren.minhang.yuan.ui.activity.publish.PublishInfoActivity;
import com.torlaren.minhang.yuan.util.DensityUtil;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the composer button, the backdrop layer and every panel in
 * currentMenuList.
 */
public abstract class OperateMenusAnimationListener implements View.OnClickListener {
    /**
     * All six panels; used only to park their bottom margins at -120 dp, including panels the
     * current role never shows.
     */
    private List<RelativeLayout> allMenuList;
    /**
     * The role's panels in display order; list positions are the indices used by onClick and the
     * Y/X helpers.
     */
    private List<RelativeLayout> currentMenuList;
    private ScaleAnimation composerScaleAm;
    private RotateAnimation clockwiseAm, anticlockwiseAm;
    private Animation animationScale, animationAlpha;
    private AnimationSet animationSet;
    /**
     * True while the menu is closed and the icon sits at 0°. It turns false only when clockwiseAm
     * finishes, and turns true again in closeAmMenu, showComposerScaleAm or when anticlockwiseAm
     * ends.
     */
    private boolean isClockwise = true;

    private RelativeLayout composeBotton;
    private RelativeLayout mPublishNotice;
    private RelativeLayout mPublishDailySchool;
    private RelativeLayout mPublishLife;
    private RelativeLayout mPublishGame;
    private RelativeLayout mPublishSports;
    private RelativeLayout mPublishStudy;

    private MainBoardActivity activity;
    private ImageView publishComposer;
    /**
     * 0 means no launch is pending; 1–6 name the tapped panel and are read and reset to 0 by the
     * end listener built in setAnimation.
     */
    public int clickType = 0;
    private View baseLayer;
    /**
     * Angle spread across the items: index i uses 90 − i·rotatePerOffset degrees in the sin/cos
     * helpers.
     */
    final float ROTATE_ANGLE = 90;
    float rotateOffset;
    /**
     * 90/(menuCount−1): 90° for the two master panels and 22.5° for the five others.
     */
    float rotatePerOffset;
    int menuCount;
    /**
     * Stagger between items, so item i's fly-out starts at 50·i ms.
     */
    int aniStartOffset = 50;
    /**
     * Fly-out legs of 200, 50 and 50 ms: item i finishes at 50·i + 300 ms.
     */
    int outInAnimationDurationState1 = 200;
    int outInAnimationDurationState2 = 50;
    int outInAnimationDurationState3 = 50;
    int scaleAnimationDuration = 250;
    /**
     * Height in dp at which the first row settles; the 200 default is replaced by initBaseHeight
     * during construction.
     */
    int baseHeight = 200;
    /**
     * Pixels per dp, used by diptopx.
     */
    private final float scale;

    public OperateMenusAnimationListener(MainBoardActivity activity) {
        // Must be set before initMenu, because the margin setup there calls diptopx.
        scale = HztApp.context.getResources().getDisplayMetrics().density;
        this.activity = activity;
        // initBaseHeight and initAnimationMenuLoc call isMaster on the current Profile, and size()
        // is called on the list from getMenuItems, so a Profile must exist at this point.
        initMenu();
        initComposeButton();
    }

    public void initComposeButton() {
        composeBotton = (RelativeLayout) activity.findViewById(R.id.composer_button);
        composeBotton.setOnClickListener(this);
        publishComposer = (ImageView) activity.findViewById(R.id.ivComposer);

        // Turns the icon 0→120° about its centre in 200 ms. Fill-after holds it at 120° while the
        // menu is open, and anticlockwiseAm starts at 120 so closing turns it back without a jump.
        clockwiseAm = new RotateAnimation(0, 120, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        clockwiseAm.setDuration(200);
        clockwiseAm.setFillEnabled(true);
        clockwiseAm.setFillAfter(true);
        LinearInterpolator lin = new LinearInterpolator();
        clockwiseAm.setInterpolator(lin);
        clockwiseAm.setAnimationListener(clockwiseAmListener);

        anticlockwiseAm = new RotateAnimation(120, 0, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
                0.5F);
        anticlockwiseAm.setDuration(200);
        anticlockwiseAm.setFillEnabled(true);
        anticlockwiseAm.setFillAfter(true);
        anticlockwiseAm.setInterpolator(lin);
        anticlockwiseAm.setAnimationListener(anticlockwiseAmListener);

        // Grows the composer button from nothing, pivoting on its bottom-right corner; there is no
        // fill-after, and its end listener makes the current panels visible again.
        composerScaleAm = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        composerScaleAm.setInterpolator(activity,
                android.R.anim.accelerate_decelerate_interpolator);
        composerScaleAm.setDuration(500);
        composerScaleAm.setFillAfter(false);
        composerScaleAm.setAnimationListener(composerScaleAmListener);
    }

    @SuppressLint("NewApi")
    public void initMenu() {
        // The backdrop stays hidden until the menu opens; a tap on it closes the menu.
        baseLayer = activity.findViewById(R.id.baseLayer);
        baseLayer.setVisibility(View.GONE);
        baseLayer.setOnClickListener(this);
        mPublishNotice = (RelativeLayout) activity.findViewById(R.id.re_notice_content);
        mPublishDailySchool = (RelativeLayout) activity.findViewById(R.id.re_dailyschool_content);
        mPublishLife = (RelativeLayout) activity.findViewById(R.id.re_life_content);
        mPublishGame = (RelativeLayout) activity.findViewById(R.id.re_game_content);
        mPublishSports = (RelativeLayout) activity.findViewById(R.id.re_sports_content);
        mPublishStudy = (RelativeLayout) activity.findViewById(R.id.re_study_content);
        // 216/255 ≈ 0.85 opacity for all six panels.
        float alpha = 216 / 255f;
        mPublishNotice.setAlpha(alpha);
        mPublishDailySchool.setAlpha(alpha);
        mPublishLife.setAlpha(alpha);
        mPublishGame.setAlpha(alpha);
        mPublishSports.setAlpha(alpha);
        mPublishStudy.setAlpha(alpha);
        // All six are parked first; the role positions set afterwards by initAnimationMenuLoc
        // override the margins of the current ones.
        allMenuList = getAllMenuItems();
        currentMenuList = getMenuItems();
        menuCount = currentMenuList.size();
        // Example: master has 2 items, so 90/1 = 90; the 5-item list gives 90/4 = 22.5.
        rotatePerOffset = ROTATE_ANGLE / (menuCount - 1);
        initBaseHeight();
        initAnimationAllMenuLoc();
        initAnimationMenuLoc();
    }

    private void initBaseHeight() {
        Profile profile = ProfileDao.getCurrent();
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int picHeight = DensityUtil.dip2px(activity, 105);
        // Half the screen height left after two 105-dp blocks. Half of that, converted to dp, plus
        // 120 (master) or 180 gives the dp base: at density 2, a 1920-px screen gives (1920 −
        // 420)/2 = 750 px, so 375 px ≈ 187 dp.
        int height = (screenHeight - picHeight * 2) / 2;
        if (profile.isMaster()) {
            baseHeight = DensityUtil.px2dip(activity, height / 2) + 120;
        } else {
            baseHeight = DensityUtil.px2dip(activity, height / 2) + 180;
        }
    }

    private void startOutAnimation() {

        if (currentMenuList != null) {
            for (int i = 0; i < menuCount; i++) {
                RelativeLayout iv = currentMenuList.get(i);
                iv.setOnClickListener(this);
                // Every item uses index 0, so all rise the same height and differ only by delay.
                // The legs add up: with B = baseHeight they go up 130 dp, down 20 and up 10,
                // netting −px(B+120). From a −120 dp margin, that lands at B dp.
                AnimationSet OutTASet = new AnimationSet(true);
                OutTASet.addAnimation(transAnimation(0, 0, 0, -diptopx(beginYValue(0)),
                        aniStartOffset * i, outInAnimationDurationState1));
                OutTASet.addAnimation(transAnimation(0, 0, 0, diptopx(beginYValue(0))
                        - diptopx(midYValue(0)), aniStartOffset * i + outInAnimationDurationState1,
                        outInAnimationDurationState2));

                OutTASet.addAnimation(transAnimation(0, 0, 0, diptopx(midYValue(0))
                        - diptopx(endYValue(0)), aniStartOffset * i + outInAnimationDurationState1
                        + outInAnimationDurationState2, outInAnimationDurationState3));

                // The set has no fill-after, so without this listener each panel would snap back
                // to its parked margin when the set ends.
                OutTASet.setAnimationListener(new OutAnimationListener(i));
                iv.startAnimation(OutTASet);
            }
        }
    }

    private void startInAnimation() {
        if (currentMenuList != null) {
            for (int i = 0; i < menuCount; i++) {
                RelativeLayout iv = currentMenuList.get(i);
                iv.setOnClickListener(this);
                AnimationSet InTASet = new AnimationSet(true);
                // Uses endY(i), so heights differ by index: for five items B+120, 110, 84, 45 and
                // B+0 dp. Each panel drops to 120 dp below its reset margin over 200 ms after a
                // shared 50 ms delay, then returns to the parked margin.
                InTASet.addAnimation(transAnimation(0, 0, -diptopx(endYValue(i)),
                        diptopx(120), aniStartOffset, outInAnimationDurationState1));

                iv.startAnimation(InTASet);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Profile profile = ProfileDao.getCurrent();

        // With no current Profile, every tap is ignored.
        if (profile != null) {
            switch (v.getId()) {
                case R.id.baseLayer:
                    closeAmMenu();
                    break;
                case R.id.composer_button:
                    // isClockwise selects open or close, so the same button toggles the menu.
                    if (isClockwise) {
                        showAnimationMenu();
                    } else {
                        closeAmMenu();
                    }
                    break;

                // The index is the panel's position in the list for the role that shows it. Daily
                // school is index 1 in the master list and life is index 1 in the other list; the
                // type numbers stay distinct.
                case R.id.re_notice_content:
                    onClickMenuItemAnimation(0);
                    // The composer button shrinks and fades as well; its set carries the same
                    // launching listener as the panels.
                    composeBotton.startAnimation(setAnimation(0, 0));
                    setClickType(1);
                    break;
                case R.id.re_dailyschool_content:
                    onClickMenuItemAnimation(1);
                    composeBotton.startAnimation(setAnimation(0, 0));
                    setClickType(2);
                    break;
                case R.id.re_life_content:
                    onClickMenuItemAnimation(1);
                    composeBotton.startAnimation(setAnimation(0, 0));
                    setClickType(3);
                    break;
                case R.id.re_game_content:
                    onClickMenuItemAnimation(2);
                    composeBotton.startAnimation(setAnimation(0, 0));
                    setClickType(4);
                    break;
                case R.id.re_sports_content:
                    onClickMenuItemAnimation(3);
                    composeBotton.startAnimation(setAnimation(0, 0));
                    setClickType(5);
                    break;
                case R.id.re_study_content:
                    onClickMenuItemAnimation(4);
                    composeBotton.startAnimation(setAnimation(0, 0));
                    setClickType(6);
                    break;
            }
        }
    }

    /**
     * The chosen panel grows to 1.5× while the others shrink to 0, all fading over 500 ms.
     * clickType is set after this call but read only when the animations end.
     */
    private void onClickMenuItemAnimation(int index) {
        if (currentMenuList != null) {
            for (int i = 0; i < menuCount; i++) {
                RelativeLayout iv = currentMenuList.get(i);
                if (i == index) {
                    iv.startAnimation(setAnimation(1.5f, 1.5f));
                } else {
                    iv.startAnimation(setAnimation(0f, 0f));
                }
            }
            baseLayer.setVisibility(View.GONE);
        }
    }

    private Animation setAnimation(float toX, float toY) {

        // A new set and listener are built on each call; the three fields hold only the latest
        // objects.
        animationSet = new AnimationSet(true);
        animationScale = new ScaleAnimation(1f, toX, 1f, toY, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.45F);
        animationScale.setInterpolator(activity,
                android.R.anim.accelerate_decelerate_interpolator);
        animationScale.setDuration(500);
        animationScale.setFillAfter(false);
        animationScale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Several sets built here end together. The first to see a non-zero clickType
                // launches and sets it back to 0, so the others skip and each tap starts one
                // activity.
                if (clickType != 0) {
                    // isClockwise is still false here, so this parks and hides the panels and the
                    // composer button. The flag stays false, which lets showComposerScaleAm
                    // restore the button later.
                    hideAnimationMenu();

                    Intent intent = new Intent(activity, PublishInfoActivity.class);
                    intent.putExtra("from", "主页");
                    switch (clickType) {
                        case 1:
                            intent.putExtra("publish_title", activity.getResources().getString(R.string.message_info_notice));
                            // The type extra matches clickType: 1 notice, 2 daily school, 3 life,
                            // 4 game, 5 sports, 6 study.
                            intent.putExtra("com.torlaren.minhang.yuan.Type", 1);
                            break;
                        case 2:
                            intent.putExtra("publish_title", activity.getResources().getString(R.string.message_info_dailyschool));
                            intent.putExtra("com.torlaren.minhang.yuan.Type", 2);
                            break;
                        case 3:
                            intent.putExtra("publish_title", activity.getResources().getString(R.string.message_info_life));
                            intent.putExtra("com.torlaren.minhang.yuan.Type", 3);
                            break;
                        case 4:
                            intent.putExtra("publish_title", activity.getResources().getString(R.string.message_info_game));
                            intent.putExtra("com.torlaren.minhang.yuan.Type", 4);
                            break;
                        case 5:
                            intent.putExtra("publish_title", activity.getResources().getString(R.string.message_info_sport));
                            intent.putExtra("com.torlaren.minhang.yuan.Type", 5);
                            break;
                        case 6:
                            intent.putExtra("publish_title", activity.getResources().getString(R.string.message_info_study));
                            intent.putExtra("com.torlaren.minhang.yuan.Type", 6);
                            break;
                        // Any other non-zero clickType still launches the activity, with only the
                        // "from" extra.
                        default:
                            break;
                    }
                    activity.startActivity(intent);
                    clickType = 0;
                }
            }
        });
        animationAlpha = new AlphaAnimation(1, 0);
        animationAlpha.setDuration(500);
        animationAlpha.setFillAfter(false);
        animationSet.addAnimation(animationScale);
        animationSet.addAnimation(animationAlpha);

        return animationSet;
    }

    /**
     * Rotates about the view's centre after the given delay; offsets and duration are in ms.
     */
    private Animation rotateAnimation(float fromD, float toD, int startOffset, int duration) {
        Animation rotateAnimation = new RotateAnimation(fromD, toD, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setStartOffset(startOffset);
        rotateAnimation.setDuration(duration);
        return rotateAnimation;
    }

    private TranslateAnimation transAnimation(float fromX, float toX, float fromY, float toY,
            int startOffset, int duration) {
        // ABSOLUTE deltas are pixels, applied relative to the view's current layout position.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, fromX,
                Animation.ABSOLUTE, toX, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);
        translateAnimation.setStartOffset(startOffset);
        translateAnimation.setDuration(duration);
        return translateAnimation;
    }

    private void setClickType(int type) {
        clickType = type;
    }

    private Animation.AnimationListener clockwiseAmListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The menu counts as open only once the icon has finished turning.
            isClockwise = false;
        }
    };

    private Animation.AnimationListener anticlockwiseAmListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isClockwise = true;
        }
    };

    private Animation.AnimationListener composerScaleAmListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisible();
        }
    };

    public abstract void publishButtonClicked(int position);

    /**
     * Acts only when isClockwise is false, as it is after a launch. clearAnimation drops the 120°
     * fill so the icon is reset before the button grows back.
     */
    public void showComposerScaleAm() {
        if (!isClockwise) {
            isClockwise = true;
            publishComposer.clearAnimation();
            publishComposer.setImageResource(R.drawable.btn_icon_center_selector);
            composeBotton.setVisibility(View.VISIBLE);
            composeBotton.startAnimation(composerScaleAm);
        }
    }

    public void closeAmMenu() {
        if (!isClockwise) {
            // Set at once rather than waiting for anticlockwiseAm to end. Margins are reset first
            // so the drop-down translation starts from the parked position.
            isClockwise = true;

            initAnimationMenuLoc();
            publishComposer.startAnimation(anticlockwiseAm);
            startInAnimation();
        }
        // The backdrop is hidden even if the menu was already closed.
        baseLayer.setVisibility(View.GONE);
    }

    private void initAnimationAllMenuLoc() {
        for (int i = 0; i < allMenuList.size(); i++) {
            RelativeLayout.LayoutParams ivParam = (RelativeLayout.LayoutParams) allMenuList.get(i)
                    .getLayoutParams();
            // Parks each panel 120 dp below its normal bottom position.
            ivParam.bottomMargin = diptopx(-120);
            allMenuList.get(i).setLayoutParams(ivParam);
        }
    }

    private void initAnimationMenuLoc() {
        Profile profile = ProfileDao.getCurrent();

        // Master profiles use the two-item layout, and all others use the two-row layout.
        if (profile.isMaster()) {
            initMasterMenuLoc();
        } else {
            initTeacherMenuLoc();
        }
    }

    private void initMasterMenuLoc() {
        int screenWidth = HztApp.context.getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < currentMenuList.size(); i++) {
            RelativeLayout.LayoutParams ivParam = (RelativeLayout.LayoutParams) currentMenuList.get(i)
                    .getLayoutParams();
            ivParam.bottomMargin = diptopx(-120);
            if (i == 0) {
                // Two panels placed 100 dp apart around the centre: at 1080 px wide and density 3,
                // margins are 540 − 270 = 270 and 540 + 30 = 570.
                ivParam.leftMargin = (screenWidth / 2) - diptopx(90);
            } else if (i == 1) {
                ivParam.leftMargin = (screenWidth / 2) + diptopx(10);
            }
            currentMenuList.get(i).setLayoutParams(ivParam);
        }
    }

    private void initTeacherMenuLoc() {
        int screenWidth = HztApp.context.getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < currentMenuList.size(); i++) {
            RelativeLayout.LayoutParams ivParam = (RelativeLayout.LayoutParams) currentMenuList.get(i)
                    .getLayoutParams();
            // First row: three panels 95 dp apart, parked at −120 dp.
            if (i < 3) {
                ivParam.bottomMargin = diptopx(-120);
                if (i == 0) {
                    ivParam.leftMargin = (screenWidth / 2) - diptopx(135);
                } else if (i == 1) {
                    ivParam.leftMargin = (screenWidth / 2) - diptopx(40);
                } else if (i == 2) {
                    ivParam.leftMargin = (screenWidth / 2) + diptopx(55);
                }
            } else {
                // Second row: parked at −240 dp with the two-panel horizontal spacing.
                ivParam.bottomMargin = diptopx(-240);
                if (i == 3) {
                    ivParam.leftMargin = (screenWidth / 2) - diptopx(90);
                } else if (i == 4) {
                    ivParam.leftMargin = (screenWidth / 2) + diptopx(10);
                }
            }
            currentMenuList.get(i).setLayoutParams(ivParam);
        }
    }

    private void setVisible() {
        // Runs when the composer scale-in ends.
        for (RelativeLayout layout : currentMenuList) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    private void setGone() {
        for (RelativeLayout layout : currentMenuList) {
            layout.setVisibility(View.GONE);
        }
    }

    private void clearAllAnimation() {
        for (RelativeLayout iv : currentMenuList) {
            // Removes fills and running animations so the reset margins show immediately.
            iv.clearAnimation();
        }
    }

    public void showAnimationMenu() {
        // The guard reads the flag, which changes only when clockwiseAm ends 200 ms later.
        if (isClockwise) {
            initAnimationMenuLoc();
            publishComposer.startAnimation(clockwiseAm);
            startOutAnimation();
            baseLayer.setVisibility(View.VISIBLE);
        }
    }

    public void hideAnimationMenu() {
        if (!isClockwise) {
            // Stops animations before re-parking so no leftover offset is drawn over the reset
            // margins.
            clearAllAnimation();
            initAnimationMenuLoc();
            composeBotton.setVisibility(View.GONE);
            setGone();
        }
        baseLayer.setVisibility(View.GONE);
    }

    /**
     * Hides everything without animation and leaves isClockwise unchanged.
     */
    public void setMenuGone() {
        composeBotton.setVisibility(View.GONE);
        setGone();
        baseLayer.setVisibility(View.GONE);
    }

    public void setMenuVisible() {
        composeBotton.setVisibility(View.VISIBLE);
        setVisible();
    }

    /**
     * Reports the composer button's visibility only, not whether the menu is open.
     */
    public boolean isShowing() {
        if (composeBotton.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    private List<RelativeLayout> getMenuItems() {
        Profile profile = ProfileDao.getCurrent();
        List<RelativeLayout> list = new ArrayList<RelativeLayout>();

        // Master: notice and daily school; other roles: notice, life, game, sports, study; no
        // Profile gives null.
        if (profile != null) {
            if (profile.isMaster()) {
                list.add(mPublishNotice);
                list.add(1, mPublishDailySchool);
            } else {
                list.add(mPublishNotice);
                list.add(1, mPublishLife);
                list.add(2, mPublishGame);
                list.add(3, mPublishSports);
                list.add(4, mPublishStudy);
            }
        } else {
            list = null;
        }
        return list;
    }

    private List<RelativeLayout> getAllMenuItems() {
        // Fixed order of all six panels, used only for parking.
        List<RelativeLayout> list = new ArrayList<RelativeLayout>();
        list.add(mPublishNotice);
        list.add(mPublishDailySchool);
        list.add(mPublishLife);
        list.add(mPublishGame);
        list.add(mPublishSports);
        list.add(mPublishStudy);
        return list;
    }

    private int diptopx(int dip) {
        // Adding 0.5 rounds positive values to the nearest pixel, but the cast truncates toward
        // zero. At density 2.75, 120 dp gives 330 px and −120 gives −329.
        return (int) (dip * scale + 0.5f);
    }

    private int beginYValue(int index) {
        // Logs 130·sin 90° = 130 through LogUtils.e on every call.
        LogUtils.e("130 * Math.sin(Math.toRadians(ROTATE_ANGLE) : " + 130 * Math.sin(Math.toRadians(ROTATE_ANGLE)));
        // Peak height of the fly-out: at index 0 the angle is 90° and sin = 1, giving B + 130 dp.
        return baseHeight + (int) (float) (130 * Math.sin(Math.toRadians(ROTATE_ANGLE - index * rotatePerOffset)));
    }

    private int midYValue(int index) {
        return baseHeight + (int) (float) (110 * Math.sin(Math.toRadians(ROTATE_ANGLE - index * rotatePerOffset)));
    }

    private int endYValue(int index) {
        return baseHeight + (int) (float) (120 * Math.sin(Math.toRadians(ROTATE_ANGLE - index * rotatePerOffset)));
    }

    private int bottomMarginValue(int index) {
        // 9 + 120·sin: index 0 gives 129; master index 1 (0°) gives 9.
        return (int) (9 + (float) (120 * Math.sin(Math.toRadians(ROTATE_ANGLE - index * rotatePerOffset))));
    }

    private int beginXValue(int index) {
        // Horizontal offsets use cos of the same angle: index 0 (90°) casts to 0, and master index
        // 1 (0°) gives 130, 110 or 120.
        return (int) (float) (130 * Math.cos(Math.toRadians(ROTATE_ANGLE - index * rotatePerOffset)));
    }

    private int midXValue(int index) {
        return (int) (float) (110 * Math.cos(Math.toRadians(ROTATE_ANGLE - index * rotatePerOffset)));
    }

    private int endXValue(int index) {
        return (int) (float) (120 * Math.cos(Math.toRadians(ROTATE_ANGLE - index * rotatePerOffset)));
    }

    private int leftMarginValue(int index) {
        // 10 + 120·cos: master index 1 gives 130, and index 0 gives 10.
        return (int) (10 + (float) (120 * Math.cos(Math.toRadians(ROTATE_ANGLE - index
                * rotatePerOffset))));
    }

    // Pins each menu item at its final position once its fly-out animation ends.
    private class OutAnimationListener implements Animation.AnimationListener {
        /**
         * Position in currentMenuList captured when the fly-out was started.
         */
        private int index;

        public OutAnimationListener(int index) {
            this.index = index;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            int screenWidth = HztApp.context.getResources().getDisplayMetrics().widthPixels;
            RelativeLayout iv = currentMenuList.get(index);
            // The translation is removed first so the new margins alone place the panel.
            iv.clearAnimation();
            RelativeLayout.LayoutParams ivParam = (RelativeLayout.LayoutParams) iv
                    .getLayoutParams();

            // Fewer than three items means the two-panel master layout.
            if (currentMenuList.size() < 3) {
                // beginY(0) − 130 equals baseHeight, the height the translation already reached,
                // so the panel does not jump.
                ivParam.bottomMargin = diptopx(beginYValue(0) - 130);
                if (index == 0) {
                    ivParam.leftMargin = (screenWidth / 2) - diptopx(90);
                } else if (index == 1) {
                    ivParam.leftMargin = (screenWidth / 2) + diptopx(10);
                }
            } else {
                if (index < 3) {
                    ivParam.bottomMargin = diptopx(beginYValue(0) - 130);
                    if (index == 0) {
                        ivParam.leftMargin = (screenWidth / 2) - diptopx(135);
                    } else if (index == 1) {
                        ivParam.leftMargin = (screenWidth / 2) - diptopx(40);
                    } else if (index == 2) {
                        ivParam.leftMargin = (screenWidth / 2) + diptopx(55);
                    }
                } else {
                    // Second row settles at baseHeight − 100 dp.
                    ivParam.bottomMargin = diptopx(beginYValue(0) - 230);
                    if (index == 3) {
                        ivParam.leftMargin = (screenWidth / 2) - diptopx(90);
                    } else if (index == 4) {
                        ivParam.leftMargin = (screenWidth / 2) + diptopx(10);
                    }
                }
            }

            iv.setLayoutParams(ivParam);

            // Made visible even if setGone had hidden it during the fly-out.
            iv.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
