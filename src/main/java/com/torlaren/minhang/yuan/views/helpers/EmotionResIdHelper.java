/*
 * Maps an emotion index to a drawable resource id in one of three size sets. Each getter indexes
 * its own five-entry array directly: indices 0 to 3 pick per-emotion icons, and index 4 picks the
 * same drawable in every set.
 */
package com.torlaren.minhang.yuan.views.helpers;

import com.torlaren.minhang.yuan.R;

public class EmotionResIdHelper {

    private static final int[] emotion_extrasmall = {
            R.drawable.em_ic_smile_extrasmall,
            R.drawable.em_ic_wink_extrasmall,
            R.drawable.em_ic_gasp_extrasmall,
            R.drawable.em_ic_sad_extrasmall,
            R.drawable.icon_tab_nice_pressed
    };

    private static final int[] emotion_small = {
            R.drawable.em_ic_smile_small,
            R.drawable.em_ic_wink_small,
            R.drawable.em_ic_gasp_small,
            R.drawable.em_ic_sad_small,
            R.drawable.icon_tab_nice_pressed
    };

    private static final int[] emotion_normal = {
            R.drawable.em_ic_smile,
            R.drawable.em_ic_wink,
            R.drawable.em_ic_gasp,
            R.drawable.em_ic_sad,
            R.drawable.icon_tab_nice_pressed
    };

    public static int getExtraSmallEmotionIcon(int paramEmotionType) {

        // There is no range check, so any index outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException, as do the other two getters.
        return emotion_extrasmall[paramEmotionType];
    }

    public static int getSmallEmotionIcon(int paramEmotionType) {

        return emotion_small[paramEmotionType];
    }

    public static int getNormalEmotionIcon(int emotionCode) {
        return emotion_normal[emotionCode];
    }

}
