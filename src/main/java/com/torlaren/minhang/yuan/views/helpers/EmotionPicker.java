/*
 * Shows and hides a floating picker of five emotion buttons over an activity. The constructor
 * finds the overlay, wrapper and buttons and hides the overlay. Public show asks the subclass for
 * coordinates, positions the wrapper with margins, slides or animates it in, and scales each
 * button up in turn. The flags isVisible and isAnimating make show and hide ignore calls when the
 * picker is already in that state or mid-animation. A button click reports its index through
 * onEmotionClick and then hides, and onResume resets both flags without animating.
 */
package com.torlaren.minhang.yuan.views.helpers;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class EmotionPicker {

  protected final BaseActivity activity;

  protected final View emotionButtonsOverlay;

  protected final ViewGroup emotionButtonsWrapper;

  private final View emotionButtonHappy;
  private final View emotionButtonLaugh;
  private final View emotionButtonSurprise;
  private final View emotionButtonSad;
  private final View emotionButtonLove;

  /**
   * isVisible becomes true at the start of show and false only when the hide animation ends or in
   * onResume; isAnimating blocks both show and hide until the running animation finishes.
   */
  private boolean isVisible;
  private boolean isAnimating;

  public EmotionPicker(BaseActivity activity, int backgroundRes) {
    this.activity = activity;
    this.emotionButtonsOverlay = this.activity.findViewById(R.id.emotion_buttons_overlay);
    this.emotionButtonsWrapper =
        (ViewGroup) this.emotionButtonsOverlay.findViewById(R.id.emotion_buttons_wrapper);
    this.emotionButtonsWrapper.setBackgroundResource(backgroundRes);

    this.emotionButtonHappy = this.emotionButtonsWrapper.findViewById(R.id.emotion_button_happy);
    this.emotionButtonLaugh = this.emotionButtonsWrapper.findViewById(R.id.emotion_button_laugh);
    this.emotionButtonSurprise =
        this.emotionButtonsWrapper.findViewById(R.id.emotion_button_surprise);
    this.emotionButtonSad = this.emotionButtonsWrapper.findViewById(R.id.emotion_button_sad);
    this.emotionButtonLove = this.emotionButtonsWrapper.findViewById(R.id.emotion_button_love);

    this.emotionButtonsOverlay.setVisibility(View.GONE);
    // Every touch that reaches the overlay is consumed, and a down event closes the picker.
    this.emotionButtonsOverlay.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          EmotionPicker.this.hide();
        }
        return true;
      }
    });
  }

  /**
   * Returns the layout params' width and height, which can be the MATCH_PARENT or WRAP_CONTENT
   * constants rather than pixel sizes.
   */
  private int[] getDispatcherDimensions(View view) {
    int[] dimensions = new int[2];
    int width = view.getLayoutParams().width;
    dimensions[0] = width;
    int height = view.getLayoutParams().height;
    dimensions[1] = height;
    return dimensions;
  }

  /**
   * List index matches the emotion type each button's click listener reports (0 happy through 4
   * love) and sets its scale start offset.
   */
  private List<View> getEmotionButtons() {
    List<View> list = new ArrayList<View>();
    list.add(this.emotionButtonHappy);
    list.add(1, this.emotionButtonLaugh);
    list.add(2, this.emotionButtonSurprise);
    list.add(3, this.emotionButtonSad);
    list.add(4, this.emotionButtonLove);
    return list;
  }

  public abstract Animation getAnimationIn();

  public abstract Animation getAnimationOut();

  public abstract int[] getPickerCoordinates(View dispatcherBtn);

  /**
   * Ignored when hidden or mid-animation; otherwise onHide runs first, then the subclass's out
   * animation, whose end hides the overlay, clears isAnimating and only then clears isVisible.
   */
  public void hide() {
    if ((!this.isVisible) || (this.isAnimating)) {
      return;
    }
    onHide();
    this.isAnimating = true;
    Animation animation = getAnimationOut();
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        emotionButtonsOverlay.setVisibility(View.GONE);
        afterEmotionAnimation();
        isVisible = false;
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}

      @Override
      public void onAnimationStart(Animation animation) {}
    };
    animation.setAnimationListener(hideListener);
    this.emotionButtonsWrapper.startAnimation(animation);
  }

  /**
   * 
   * @param ctrlLocation the global x,y of the picker
   * @param viewLocation the global x,y of the view that the picker is attached to
   * @param dispatcherDimensions the layout width and height of the view that the picker is attached to
   * @param yOffset how far the picker is raised; the picker slides in from this offset when positive
   */
  private void show(int[] ctrlLocation, int[] viewLocation, int[] dispatcherDimensions, int yOffset) {
    if (this.isVisible) {
      return;
    }

    if (this.isAnimating) {
      return;
    }

    this.emotionButtonsOverlay.setVisibility(View.VISIBLE);
    this.emotionButtonsWrapper.setVisibility(View.VISIBLE);

    // Both flags are set before any animation starts, so a second show or a hide during the
    // entrance is ignored.
    this.isAnimating = true;
    this.isVisible = true;

    ViewGroup.MarginLayoutParams mlp =
        (ViewGroup.MarginLayoutParams) this.emotionButtonsWrapper.getLayoutParams();
    // Left and top margins put the wrapper at the picker coordinates raised by yOffset, and the
    // right and bottom margins are the negatives of x and y; for example y 600 with yOffset 40
    // gives top margin 560 and bottom margin -600.
    mlp.leftMargin = ctrlLocation[0];
    mlp.rightMargin = -ctrlLocation[0];
    // set y coord
    mlp.topMargin = ctrlLocation[1] - yOffset;
    mlp.bottomMargin = -ctrlLocation[1];
    this.emotionButtonsWrapper.setLayoutParams(mlp);

    this.emotionButtonHappy.setOnClickListener(new EmotionClickListener(0));
    this.emotionButtonLaugh.setOnClickListener(new EmotionClickListener(1));
    this.emotionButtonSurprise.setOnClickListener(new EmotionClickListener(2));
    this.emotionButtonSad.setOnClickListener(new EmotionClickListener(3));
    this.emotionButtonLove.setOnClickListener(new EmotionClickListener(4));

    Animation.AnimationListener showListener = new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        isAnimating = false;
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}

      @Override
      public void onAnimationStart(Animation animation) {}
    };

    // With a positive offset the wrapper starts drawn yOffset pixels lower, at the unraised y, and
    // rises to its margin position over 500 ms; otherwise the subclass's in animation runs.
    if (yOffset > 0) {
      int fromYDelta = yOffset;
      Animation animation =
          new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F,
              Animation.ABSOLUTE, fromYDelta, Animation.ABSOLUTE, 0.0F);
      animation.setDuration(500L);
      animation.setAnimationListener(showListener);
      this.emotionButtonsWrapper.startAnimation(animation);
    } else {
      Animation animation = getAnimationIn();
      this.emotionButtonsWrapper.startAnimation(animation);
      animation.setAnimationListener(showListener);
    }

    List<View> buttons = getEmotionButtons();
    // Each button scales from zero to full size about its centre over 100 ms with a strong
    // overshoot, starting 100, 110, 120, 130 and 140 ms after show.
    for (int i = 0; i < buttons.size(); ++i) {
      ScaleAnimation animation = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, Animation.RELATIVE_TO_SELF,
          0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      animation.setDuration(100L);
      OvershootInterpolator interpolator = new OvershootInterpolator(3.0F);
      animation.setInterpolator(interpolator);
      long startOffset = (100 + i * 10);
      animation.setStartOffset(startOffset);
      // Only the last button clears isAnimating when it ends, at 240 ms.
      if (i == (buttons.size() - 1)) {
        Animation.AnimationListener emotionAnimationListener = new Animation.AnimationListener() {
          @Override
          public void onAnimationEnd(Animation animation) {
            afterEmotionAnimation();
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}

          @Override
          public void onAnimationStart(Animation animation) {}
        };
        animation.setAnimationListener(emotionAnimationListener);
      }
      buttons.get(i).startAnimation(animation);
    }
  }

  /**
   * Clears isAnimating; the hide end callback and the last button's scale end both call it.
   */
  public void afterEmotionAnimation() {
    this.isAnimating = false;
  }

  /**
   * Receives 0 to 4 in getEmotionButtons order, and runs before the picker starts hiding.
   */
  public abstract void onEmotionClick(int emotionType);

  public boolean isVisible() {
    return this.isVisible;
  }

  public void onEmotionSubmitSuccess() {}

  /**
   * Runs at the start of an accepted hide, before the out animation.
   */
  public void onHide() {}

  /**
   * Any running animation is cleared and isAnimating is reset here.
   */
  public void onResume() {
    this.emotionButtonsWrapper.clearAnimation();
    this.isAnimating = false;
    // Clearing isVisible too, and hiding both views directly, leaves the next show starting from a
    // hidden state even if a hide was cut off.
    this.isVisible = false;
    this.emotionButtonsOverlay.setVisibility(View.GONE);
    this.emotionButtonsWrapper.setVisibility(View.GONE);
  }

  /**
   * Collects the subclass's picker coordinates, the button's location and its layout size, then
   * passes them with the offset to the private show.
   */
  public void show(View dispatcherBtn, int offset) {
    int[] pickerCoords = getPickerCoordinates(dispatcherBtn);
    int[] buttonCoords = ViewUtils.getViewLocation(dispatcherBtn, this.activity);
    int[] dispatcherDimensions = getDispatcherDimensions(dispatcherBtn);
    show(pickerCoords, buttonCoords, dispatcherDimensions, offset);
  }

  private class EmotionClickListener implements View.OnClickListener {

    private final int emotionType;

    public EmotionClickListener(int emotionType) {
      this.emotionType = emotionType;
    }

    @Override
    public void onClick(View view) {
      // onEmotionClick runs first, while the picker is still marked visible, and only then does
      // hide start.
      EmotionPicker.this.onEmotionClick(this.emotionType);
      EmotionPicker.this.hide();
    }

  }
}
