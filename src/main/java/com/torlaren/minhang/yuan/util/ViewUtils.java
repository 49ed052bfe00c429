package com.torlaren.minhang.yuan.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

public class ViewUtils {

    /** Shortest and longest voice button, in dp; it grows by 2 dp a second up to 60 seconds. */
    private static final int PLAY_BUTTON_MIN_DP = 60;
    private static final int PLAY_BUTTON_DP_PER_SECOND = 2;
    private static final int PLAY_BUTTON_MAX_SECONDS = 60;

    public static int dipToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    public static int getNavigationBarHeight() {
        return getSystemDimension("navigation_bar_height");
    }

    private static int getSystemDimension(String name) {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** Left/top of the view relative to the activity's visible window area (below the status bar). */
    public static int[] getViewLocation(View view, Activity activity) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        location[1] -= frame.top;
        return location;
    }

    /** Height in px that the text takes in a TextView of the given width and text size (px). */
    public static int measureTextViewHeight(Context context, String text, int textSize, int width) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(text == null ? "" : text, paint, Math.max(width, 0),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return layout.getHeight();
    }

    /** Width in px of a voice play button for a recording of len seconds. */
    public static int setUpPlayButtonWidthByTime(Context context, int len) {
        int seconds = Math.max(0, Math.min(len, PLAY_BUTTON_MAX_SECONDS));
        return dipToPx(context, PLAY_BUTTON_MIN_DP + seconds * PLAY_BUTTON_DP_PER_SECOND);
    }
}
