/*
 * Drives the pressed and released look of a comment button view. The constructor looks up the
 * background, icon, text and target child views once; press and release then swap their images,
 * text color and text shadow. Resource ids come from protected getters, so a subclass can reskin
 * the button. Once an emotion type is set, both states show that emotion's small icon in place of
 * the default icon.
 */
package com.torlaren.minhang.yuan.views.helpers;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;

public class EmotionButtonBehavior {

  private ImageView background;

  private ImageView icon;

  private TextView text;

  /**
   * -1 means no emotion is chosen, so press and release fall back to the default pressed and
   * normal icons.
   */
  private int currentEmotionType = -1;

  private final View button;

  /**
   * Child view found in init and exposed publicly; nothing in this class reads it.
   */
  public View carrotTarget;

  public EmotionButtonBehavior(View view) {
    this.button = view;
    init();
  }

  public void setCurrentEmotionType(int emotionType) {
    currentEmotionType = emotionType;
  }

  /**
   * With a null button view, every child field stays null; press and release check the same null
   * before touching them.
   */
  private void init() {
    if (button != null) {
      background = ((ImageView) button.findViewById(R.id.comment_button_image));
      icon = ((ImageView) button.findViewById(R.id.comment_button_icon));
      text = ((TextView) button.findViewById(R.id.comment_button_text));
      carrotTarget = button.findViewById(R.id.comment_button_carrot_target);
      currentEmotionType = -1;
    }
  }

  /**
   * A subclass can override these resource getters to return its own drawables and colors; press
   * and release read them again on every call.
   */
  protected int getBackgroundResId() {
    return R.drawable.note_emotion_button;
  }

  protected int getBackgroundPressedResId() {
    return R.drawable.note_emotion_button_pressed;
  }

  protected int getIconPressedResId() {
    return R.drawable.note_moment_icn_emotion_pressed;
  }

  protected int getIconResId() {
    return R.drawable.note_moment_icn_emotion;
  }

  protected int getShadowColorPressedId() {
    return R.color.note_emotion_button_text_shadow_pressed;
  }

  protected int getShadowColorResId() {
    return R.color.note_emotion_button_text_shadow;
  }

  protected int getTextColorPressedResId() {
    return R.color.note_emotion_button_text_pressed;
  }

  protected int getTextColorResId() {
    return R.color.thought_emotion_color;
  }

  public void press() {
    if (button != null) {
      int bgPressed = getBackgroundPressedResId();
      background.setImageResource(bgPressed);
      // Colors are resolved through the application context's resources on each press.
      Resources resource = button.getContext().getApplicationContext().getResources();
      int textColorPressedRes = getTextColorPressedResId();
      int textColorPressed = resource.getColor(textColorPressedRes);
      text.setTextColor(textColorPressed);
      int shadowColor = resource.getColor(getShadowColorPressedId());
      text.setShadowLayer(0.1F, 0.0F, 2.0F, shadowColor);
      // A chosen emotion keeps its own icon in the pressed state, so pressing then changes only
      // the background and text.
      if (currentEmotionType != -1) {
        int iconImage = EmotionResIdHelper.getSmallEmotionIcon(currentEmotionType);
        this.icon.setImageResource(iconImage);
      } else {
        this.icon.setImageResource(getIconPressedResId());
      }
    }
  }

  public void release() {
    if (button != null) {
      int backgroundRes = getBackgroundResId();
      this.background.setImageResource(backgroundRes);
      Resources resource = this.button.getContext().getApplicationContext().getResources();
      int textColor = resource.getColor(getTextColorResId());
      this.text.setTextColor(textColor);
      int shadowColor = resource.getColor(getShadowColorResId());
      this.text.setShadowLayer(0.1F, 0.0F, 2.0F, shadowColor);
      if (currentEmotionType != -1) {
        int iconImage = EmotionResIdHelper.getSmallEmotionIcon(currentEmotionType);
        this.icon.setImageResource(iconImage);
      } else {
        int iconRes = getIconResId();
        this.icon.setImageResource(iconRes);
      }
    }
  }

  /**
   * A count of 1 or less hides the label; for example 3 shows "3", while 0 or 1 hides it.
   */
  public void updateText(int visitsCount) {
    if (visitsCount <= 1) {
      this.text.setVisibility(View.GONE);
    } else {
      this.text.setVisibility(View.VISIBLE);
      TextView textView = this.text;
      String visitsText = Integer.toString(visitsCount);
      textView.setText(visitsText);
    }
  }
}
