/*
 * Gives the screen width in pixels by asking ViewUtils for the display width.
 */
package com.torlaren.minhang.yuan.util;

import android.content.Context;

public class ScreenUtils {

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return ViewUtils.getDisplayWidth(context);
    }
}
