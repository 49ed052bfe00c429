/*
 * Runs a fan-out publish menu: tapping the composer button spins its icon and flies three or five
 * icons out along a quarter circle, and tapping it again or the cover layer brings them back. The
 * flag isClockwise means the menu is closed; opening only sets it false once the composer rotation
 * ends, while closing sets it true at once. Tapping an icon stores a numeric click type chosen by
 * the current profile's role and plays a grow-and-fade animation. When that animation ends, the
 * menu hides and the code either calls the subclass hook or starts a publish activity.
 */
package com.torlaren.minhang.yuan.ui.timeline;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.PublishActivity;
import com.torlaren.minhang.yuan.ui.activity.PublishPlaceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply publishButtonClicked, which receives click types 1 and 201; every other
 * nonzero type is handled here.
 */
public abstract class PublishAnimation implements OnClickListener{
    /*存储菜单变量*/    
    private List<ImageView> ivMenuList;
    /**菜单按钮*/
    private RelativeLayout composeBotton;
    /**菜单组件*/
    private ImageView publishOne;
    private ImageView publishTwo;
    private ImageView publishThree;
    private ImageView publishFour;
    private ImageView publishFive;
    /**基组件*/
    private ImageView publishComposer;
    /**顺时针旋转动画*/
    private RotateAnimation clockwiseAm;
    /**逆时针旋转动画*/
    private RotateAnimation anticlockwiseAm;
    /**右下角按钮放大动画*/
    private ScaleAnimation composerScaleAm;
    
    /*存储菜单界面变量*/
    int menuCount;
    /**
     * The arc the icons span: index 0 sits at 90 degrees (straight up from the origin) and the
     * last index at 0 degrees (straight right).
     */
    final float ROTATE_ANGLE = 90.0f;
    /**
     * rotatePerOffset is the angle between neighbouring icons, set in initMenu: 90/(5-1) = 22.5
     * degrees for five icons, 90/(3-1) = 45 for three.
     */
    float rotateOffset,rotatePerOffset;
    /**
     * In the out animation, icon i starts 20*i ms late, so with five icons the last one starts 80
     * ms after the first.
     */
    int aniStartOffset = 20;
    /**
     * The three flight phases of the out animation: 200 ms out to radius 130 dp, 50 ms back to 110
     * dp, 25 ms to the resting 120 dp, 275 ms in total.
     */
    int outInAnimationDurationState1 = 200,outInAnimationDurationState2 = 50,outInAnimationDurationState3 = 25;
    int scaleAnimationDuration = 250;
    
    /**
     * Screen density read once per instance and used by diptopx to turn dp into pixels.
     */
    private final float scale = HztApp.context.getResources().getDisplayMetrics().density;
    /**标识动画的进行方向，true：顺时针  false：逆时针*/
    private boolean isClockwise = true;
    private BaseActivity activity;
    /**
     * Zero means no pending choice; onClick sets it and the end listener built in setAnimation
     * consumes it and resets it to zero.
     */
    public int clickType = 0;
    
    /**标识移动遮挡层*/
    private View baseLayer;
    
    /**
     * These fields are overwritten on each setAnimation call; each caller keeps only the returned
     * set.
     */
    private AnimationSet animationSet;
    private Animation animationScale,animationAlpha;
    
    /**
     * The activity must already show a layout containing every id looked up here, because each
     * found view is cast and used straight away.
     */
    public PublishAnimation(BaseActivity _activity){
        activity = _activity;
        
        initMenu();
        initComposeButton();
    }
    
    public void initComposeButton(){
        composeBotton = (RelativeLayout) activity.findViewById(R.id.composer_button);
        composeBotton.setOnClickListener(this);
        
        publishComposer = (ImageView)activity.findViewById(R.id.ivComposer);
        
        // Turns the composer image 0 to 315 degrees about its centre, and fill-after holds it at
        // 315 while the menu is open.
        clockwiseAm = new RotateAnimation(0f,315f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        clockwiseAm.setDuration(200);
        clockwiseAm.setFillEnabled(true);
        clockwiseAm.setFillAfter(true);
        LinearInterpolator lin = new LinearInterpolator();
        clockwiseAm.setInterpolator(lin);
        // isClockwise flips to false only when this rotation ends, so a second tap within 200 ms
        // still takes the open path.
        clockwiseAm.setAnimationListener(clockwiseAmListener);
        
        anticlockwiseAm = new RotateAnimation(315f,0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        anticlockwiseAm.setDuration(200);
        anticlockwiseAm.setFillEnabled(true);
        anticlockwiseAm.setFillAfter(true);
        anticlockwiseAm.setInterpolator(lin);
        anticlockwiseAm.setAnimationListener(anticlockwiseAmListener);
        
        // Grows the composer from nothing to full size, pivoting on its bottom-right corner; its
        // listener makes the icons visible when it ends.
        composerScaleAm = new ScaleAnimation(0, 1, 0, 1,Animation.RELATIVE_TO_SELF,1, Animation.RELATIVE_TO_SELF,1);
        composerScaleAm.setInterpolator(activity,android.R.anim.accelerate_decelerate_interpolator);
        composerScaleAm.setDuration(500);
        composerScaleAm.setFillAfter(false);
        composerScaleAm.setAnimationListener(composerScaleAmListener);
    }

    public void initMenu(){
        
        baseLayer = activity.findViewById(R.id.baseLayer);
        baseLayer.setVisibility(View.GONE);
        baseLayer.setOnClickListener(this);
        
        publishOne = (ImageView)activity.findViewById(R.id.ivOne);
        publishTwo = (ImageView)activity.findViewById(R.id.ivTwo);
        publishThree = (ImageView)activity.findViewById(R.id.ivThree);
        publishFour = (ImageView)activity.findViewById(R.id.ivFour);
        publishFive = (ImageView)activity.findViewById(R.id.ivFive);

        // Each role gets its own images; for doctors only the first three are set, and
        // getMenuItems leaves icons four and five out of the menu.
        Profile profile=ProfileDao.getCurrent();
        if(profile!=null){
            if(profile.isMaster()||profile.isFormMaster()){
                publishOne.setImageResource(R.drawable.story_button_video);
                publishTwo.setImageResource(R.drawable.story_button_photo);
                publishThree.setImageResource(R.drawable.story_button_voice);
                publishFour.setImageResource(R.drawable.story_button_text);
                publishFive.setImageResource(R.drawable.story_button_place);
            }else if(profile.isDoctor()){
                publishOne.setImageResource(R.drawable.story_button_food);
                publishTwo.setImageResource(R.drawable.story_button_post);
                publishThree.setImageResource(R.drawable.story_button_childrearing);
                
            }else{
                publishOne.setImageResource(R.drawable.story_button_news);
                publishTwo.setImageResource(R.drawable.story_button_post);
                publishThree.setImageResource(R.drawable.story_button_homework);
                publishFour.setImageResource(R.drawable.story_button_food);
                publishFive.setImageResource(R.drawable.story_button_course);
            }
        }else{
            publishOne.setImageResource(R.drawable.story_button_news);
            publishTwo.setImageResource(R.drawable.story_button_post);
            publishThree.setImageResource(R.drawable.story_button_homework);
            publishFour.setImageResource(R.drawable.story_button_food);
            publishFive.setImageResource(R.drawable.story_button_course);
        }
        // The int overload of ImageView.setAlpha uses a 0 to 255 scale, so 216 is about 85 percent
        // opaque.
        int alphaValue = 216;
        publishOne.setAlpha(alphaValue);
        publishTwo.setAlpha(alphaValue);
        publishThree.setAlpha(alphaValue);
        publishFour.setAlpha(alphaValue);
        publishFive.setAlpha(alphaValue);
        ivMenuList = getMenuItems();
        menuCount = ivMenuList.size();
        // menuCount is 3 or 5 here, so the divisor is 2 or 4.
        rotatePerOffset = ROTATE_ANGLE/(menuCount-1);
    }
    
    /**
     * Each icon gets a full spin over the whole 275 ms plus three chained translations, staggered
     * by index; the listener then pins the icon at its end position with real margins.
     */
    private void startOutAnimation(){
        if(ivMenuList!=null){
            for(int i=0;i<menuCount;i++){
                ImageView iv = ivMenuList.get(i);
                iv.setOnClickListener(this);
                
                AnimationSet OutTASet = new AnimationSet(true);
                OutTASet.addAnimation(rotateAnimation(0.0f,360.0f,aniStartOffset*i,outInAnimationDurationState1+outInAnimationDurationState2+outInAnimationDurationState3));
                // Translations in one set add up, so the second and third only carry the change
                // from the previous point; negative y moves upward. For index 0 of five: up 130
                // dp, down 20, up 10, ending 120 dp above the origin.
                OutTASet.addAnimation(transAnimation(0.0f,diptopx(beginXValue(i)),0.0f,-diptopx(beginYValue(i)),aniStartOffset*i,outInAnimationDurationState1));
                OutTASet.addAnimation(transAnimation(0.0f,diptopx(midXValue(i))-diptopx(beginXValue(i)),0.0f,diptopx(beginYValue(i))-diptopx(midYValue(i)),aniStartOffset*i+outInAnimationDurationState1,outInAnimationDurationState2));
                OutTASet.addAnimation(transAnimation(0.0f,diptopx(endXValue(i))-diptopx(midXValue(i)),0.0f,diptopx(midYValue(i))-diptopx(endYValue(i)),aniStartOffset*i+outInAnimationDurationState1+outInAnimationDurationState2,outInAnimationDurationState3));
                
                // Without this, the icon would jump back to its layout position when the animation
                // ends, since nothing here sets fill-after.
                OutTASet.setAnimationListener(new OutAnimationListener(i));
                
                iv.startAnimation(OutTASet);
            }
        }
    }
    
    private class OutAnimationListener implements AnimationListener{
        private int index;
        public OutAnimationListener(int _index) {
            index = _index;
        }
        @Override
        public void onAnimationStart(Animation animation) {
            
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Setting margins to 10 dp plus the arc x and 9 dp plus the arc y keeps the icon where
            // the flight ended, so its click area matches. For index 1 of five (67.5 degrees):
            // 10+45.9 gives left 55, and 9+110.9 gives bottom 119.
            if(activity.isShowing()){          
                ImageView iv = ivMenuList.get(index);
                iv.clearAnimation();
                
                RelativeLayout.LayoutParams ivParam = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                ivParam.bottomMargin = PublishAnimation.this.diptopx(PublishAnimation.this.bottomMarginValue(index));
                ivParam.leftMargin = PublishAnimation.this.diptopx(PublishAnimation.this.leftMarginValue(index));
                iv.setLayoutParams(ivParam);
                iv.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Runs after closeAmMenu has reset the margins to the origin. Each icon starts drawn at its
     * arc end point and moves to (begin minus end) from the origin, for example 10 dp above it for
     * index 0. All icons share one 20 ms delay, with no per-index stagger.
     */
    private void startInAnimation(){
        if(ivMenuList!=null){
            for(int i=0;i<menuCount;i++){
                ImageView iv = ivMenuList.get(i);
                iv.setOnClickListener(this);
                AnimationSet InTASet = new AnimationSet(true);
                InTASet.addAnimation(transAnimation(diptopx(endXValue(i)),diptopx(beginXValue(i))-diptopx(endXValue(i)),-diptopx(endYValue(i)),diptopx(endYValue(i))-diptopx(beginYValue(i)),aniStartOffset,outInAnimationDurationState1));
                iv.startAnimation(InTASet);
            }
        }
    }
    /**
     * Without a current profile every tap is ignored, including taps on the composer button and
     * the cover layer.
     */
    @Override
    public void onClick(View v){
        Profile profile=ProfileDao.getCurrent();
        if(profile==null){
            return;
        }
        switch(v.getId()){
        case R.id.composer_button:

            // The same button both opens and closes the menu, depending on isClockwise.
            if(isClockwise){
                showAnimationMenu();
            }else{
                closeAmMenu();
            }
            break;
        case R.id.baseLayer:
            closeAmMenu();
            break;
        case R.id.ivOne:
            // Every icon's animation and the composer's animation each carry an end listener that
            // reads clickType. The first to end does the navigation and resets clickType to zero,
            // so the rest do nothing. Setting clickType after starting the animations still works,
            // because the end callbacks run later on the UI thread.
            onClickMenuItemAnimation(0);
            composeBotton.startAnimation(setAnimation(0, 0));
            if(profile.isMaster()||profile.isFormMaster()){
                setClickType(201);
            }else if(profile.isDoctor()) {
                setClickType(10);
            } else{
                setClickType(12);
            }
            break;
        case R.id.ivTwo:
            onClickMenuItemAnimation(1);
            composeBotton.startAnimation(setAnimation(0, 0));
            if(profile.isMaster()||profile.isFormMaster()){
                setClickType(1);
            }else if(profile.isDoctor()){
                setClickType(6);
            }else{
                setClickType(6);
            }
            break;
        case R.id.ivThree:
            onClickMenuItemAnimation(2);
            composeBotton.startAnimation(setAnimation(0, 0));
            if(profile.isMaster()||profile.isFormMaster()){
                setClickType(200);
            }else if(profile.isDoctor()) {
                setClickType(15);
            } else{
                setClickType(7);
            }
            break;
        case R.id.ivFour:
            onClickMenuItemAnimation(3);
            composeBotton.startAnimation(setAnimation(0, 0));
            if(profile.isMaster()||profile.isFormMaster()){
                setClickType(4);
            }
            else { 
                setClickType(10);
            }
            break;
        case R.id.ivFive:
            onClickMenuItemAnimation(4);
            composeBotton.startAnimation(setAnimation(0, 0));
            if(profile.isMaster()||profile.isFormMaster()){
                setClickType(3);                
            }else{
                setClickType(11);
            }
            break;
        }
       
    }
    
    /**
     * The chosen icon grows to 10x by 9x while fading out, and the others shrink to nothing and
     * fade out.
     */
    private void onClickMenuItemAnimation(int position){
        if(ivMenuList!=null){
            for(int i=0;i<menuCount;i++){
                ImageView iv = ivMenuList.get(i);
                if(i==position){
                    iv.startAnimation(setAnimation(10f, 9f));
                }else{
                    iv.startAnimation(setAnimation(0f, 0f));
                }
            }
            baseLayer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Builds a fresh set on every call, so each started animation has its own listener; the scale
     * pivot is the horizontal centre at 45 percent of the height.
     */
    private Animation setAnimation(float toX,float toY){
        animationSet = new AnimationSet(true);
        animationScale = new ScaleAnimation(1, toX, 1, toY,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.45f);
        animationScale.setInterpolator(activity,android.R.anim.accelerate_decelerate_interpolator);
        animationScale.setDuration(500);
        animationScale.setFillAfter(false);
        animationScale.setAnimationListener(new AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // hideAnimationMenu runs before navigating; it hides the composer and icons only
                // while the menu is in its open state.
                if(clickType!=0){
                    hideAnimationMenu();
                    // Types 1 and 201 go to the subclass; type 3 opens the place screen for a
                    // result with REQUEST_LOCATION_SETTING; every other type opens PublishActivity
                    // with the type as an extra.
                    switch(clickType){
                        case 1:
                        case 201:
                            publishButtonClicked(clickType);
                            break;
                        case 3:
                            Intent placeIntent=new Intent(activity,PublishPlaceActivity.class);
                            activity.startActivityForResultWithTitle(placeIntent, BaseActivity.REQUEST_LOCATION_SETTING,activity.curTitle,activity.curTitlePicId);
                            break;
                        default:
                            Intent intent=new Intent(activity,PublishActivity.class);
                            intent.putExtra("com.torlaren.minhang.yuan.Type",clickType);
                            activity.startActivityWithTitle(intent,activity.curTitle,activity.curTitlePicId);
                            break;
                    }
                    clickType=0;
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
    
    public abstract void publishButtonClicked(int clickType);
    /**
     * Rotates about the view's centre after a delay, leaving the interpolator to the enclosing
     * set.
     */
    private Animation rotateAnimation(float fromDegrees, float toDegrees,int startOffset,int duration){
        Animation rotateAnimation =  new RotateAnimation(fromDegrees,toDegrees,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setStartOffset(startOffset);
        rotateAnimation.setDuration(duration);
        return rotateAnimation;
    }
    /**
     * Values are absolute pixel offsets from where the view is laid out.
     */
    private TranslateAnimation transAnimation(float fromX,float toX,float fromY,float toY,int startOffset,int duration){
        TranslateAnimation  ta = new TranslateAnimation(Animation.ABSOLUTE,fromX,Animation.ABSOLUTE,toX,Animation.ABSOLUTE,fromY,Animation.ABSOLUTE,toY);
        ta.setStartOffset(startOffset);
        ta.setDuration(duration);
        return ta;
    }
    private void setClickType(int clickType){
        this.clickType=clickType;
    }
    /**
     * Acts only while the menu is open; it resets the state without the reverse rotation, puts the
     * composer image back and regrows the button. The icons reappear when the growth ends.
     */
    public void showComposerScaleAm(){
        if(!isClockwise){
            isClockwise = true;
            publishComposer.clearAnimation();
            publishComposer.setImageResource(R.drawable.hometimeline_composer_icn_plus);
            composeBotton.setVisibility(View.VISIBLE);
            composeBotton.startAnimation(composerScaleAm);
        }
    }
    /**
     * isClockwise becomes true right away, so a tap during the 200 ms reverse rotation opens the
     * menu again; the cover layer is hidden either way.
     */
    public void closeAmMenu(){
        if(!isClockwise){
            isClockwise = true;
            initAnimationMenuLoc();
            publishComposer.startAnimation(anticlockwiseAm);
            startInAnimation();
        }
        baseLayer.setVisibility(View.GONE);
    }
    /**
     * The shared origin of 10 dp left and 9 dp bottom; leftMarginValue and bottomMarginValue add
     * these same offsets to the arc position.
     */
    private void initAnimationMenuLoc(){
        for(ImageView iv : ivMenuList){
            RelativeLayout.LayoutParams ivParam = (RelativeLayout.LayoutParams) iv.getLayoutParams();
            ivParam.bottomMargin = diptopx(9);
            ivParam.leftMargin = diptopx(10);
            iv.setLayoutParams(ivParam);
        }
    }
 
    private void setVisible(){
        for(ImageView view : ivMenuList){
            view.setVisibility(View.VISIBLE);
        }
    }
    
    private void setGone(){
        for(ImageView view : ivMenuList){
            view.setVisibility(View.GONE);
        } 
    }
    private void clearAllAnimation(){
        for(ImageView iv : ivMenuList){
            iv.clearAnimation();
        }
    }
    /**
     * Showing the cover layer lets a tap anywhere outside the icons reach onClick and close the
     * menu.
     */
    public void showAnimationMenu(){
        if(isClockwise){     
            initAnimationMenuLoc();
            publishComposer.startAnimation(clockwiseAm);
            startOutAnimation();
            baseLayer.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Clearing animations first drops any transformation still applied to the icons before their
     * margins are reset and they are hidden.
     */
    public void hideAnimationMenu(){
        if(!isClockwise){
            clearAllAnimation();
            initAnimationMenuLoc();
            composeBotton.setVisibility(View.GONE); 
            setGone();
        }
        baseLayer.setVisibility(View.GONE);
    }
    /**
     * Hides everything whatever the open state, and leaves isClockwise unchanged.
     */
    public void setMenuGone(){
        composeBotton.setVisibility(View.GONE); 
        setGone();
        baseLayer.setVisibility(View.GONE);
    }
    public void setMenuVisible(){
        composeBotton.setVisibility(View.VISIBLE);
        setVisible();
    }
    /**
     * Reports whether the composer button is visible, not whether the menu is open.
     */
    public boolean isShowing(){
        return composeBotton.getVisibility()==View.VISIBLE;
    }
    
    /**
     * List order fixes each icon's index and so its angle on the arc; adding at index 1, 2 and so
     * on here is the same as appending.
     */
    private List<ImageView> getMenuItems(){
        Profile profile=ProfileDao.getCurrent();
        List<ImageView> mCacheMenuItem = new ArrayList<ImageView>();
        if(profile!=null && profile.isDoctor()){ 
            mCacheMenuItem.add(publishOne);
            mCacheMenuItem.add(1, publishTwo);
            mCacheMenuItem.add(2, publishThree);
        }else{
            mCacheMenuItem.add(publishOne);
            mCacheMenuItem.add(1, publishTwo);
            mCacheMenuItem.add(2, publishThree);
            mCacheMenuItem.add(3, publishFour);
            mCacheMenuItem.add(4, publishFive);
        } 
        return mCacheMenuItem;
    }
    /**
     * dp转px
     */
    private int diptopx(int dip){
        // Adding 0.5 before truncating rounds to the nearest pixel; all callers pass values of
        // zero or more. At density 1.5, 9 dp gives 13.5+0.5, which is 14 px.
        return (int)(dip*scale +0.5f);
    }

    /**
     * 计算出每个图标所在界面的x y坐标
     */
    private int beginYValue(int i) {
        // Radius 130 dp, the overshoot point. Casting to int truncates, so index 2 of five (45
        // degrees) gives 130*0.707 = 91.9, which is 91.
        int x =  (int)(float)(130.0*Math.sin(Math.toRadians(ROTATE_ANGLE-i*rotatePerOffset)));
        return x;
    }
    private int midYValue(int i) {
        // Radius 110 dp, the point the icon springs back to.
        int x =  (int)(float)(110.0*Math.sin(Math.toRadians(ROTATE_ANGLE-i*rotatePerOffset)));
        return x;
    }

    private int endYValue(int i){
        // Radius 120 dp, where the icon comes to rest.
        int y =  (int)(float)(120.0*Math.sin(Math.toRadians(ROTATE_ANGLE-i*rotatePerOffset)));
        return y;
    }
    private int bottomMarginValue(int i){
      // Adds 9 dp before truncating, matching the bottom origin in initAnimationMenuLoc.
      int y =  (int)(9.0f+(float)(120.0*Math.sin(Math.toRadians(ROTATE_ANGLE-i*rotatePerOffset))));
      return y;
    }
    private int beginXValue(int i) {
        // The x side uses cosine, so index 0 at 90 degrees has x 0 and the last index has x equal
        // to the full radius.
        int x =  (int)(float)(130.0*Math.cos(Math.toRadians(ROTATE_ANGLE-i*rotatePerOffset)));
        return x;
    }
    private int midXValue(int i) {
        int x =  (int)(float)(110.0*Math.cos(Math.toRadians(ROTATE_ANGLE-i*rotatePerOffset)));
        return x;
    }

    private int endXValue(int i){
        int y =  (int)(float)(120.0*Math.cos(Math.toRadians(ROTATE_ANGLE-i*rotatePerOffset)));
        return y;
    }
    private int leftMarginValue(int i){
        // Adds 10 dp before truncating, matching the left origin in initAnimationMenuLoc.
        int y =  (int)(10.0f+(float)(120.0*Math.cos(Math.toRadians(ROTATE_ANGLE-i*rotatePerOffset))));
        return y;
    }
    
    /**
     * This listener is the only place isClockwise becomes false, and it runs when the opening
     * rotation ends.
     */
    private AnimationListener clockwiseAmListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
            isClockwise = false;
        }
    }; 
    /**
     * Sets the closed state again when the reverse rotation ends; closeAmMenu has already set it.
     */
    private AnimationListener anticlockwiseAmListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
            isClockwise = true;
        }
    };
    private AnimationListener composerScaleAmListener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The icons appear only after the regrown composer button has finished scaling.
            setVisible();
        }
    };
}
