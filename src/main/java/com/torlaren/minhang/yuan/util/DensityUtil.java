/*
 * Converts between dp and px using the context's display density.
 */
package com.torlaren.minhang.yuan.util;

import android.content.Context;

public class DensityUtil {

    /** dp to px, rounded. */
    public static int dip2px(Context context, float dpValue) {
        return ViewUtils.dipToPx(context, dpValue);
    }

    /** px to dp, rounded. */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds: 45px at density 2 gives 23.
        return (int) (pxValue / scale + 0.5f);
    }
}
