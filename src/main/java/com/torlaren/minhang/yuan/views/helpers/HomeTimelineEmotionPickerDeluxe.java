/*
 * Emotion picker for the home timeline that forwards picks and hide events to a TimelineAdapter.
 * Each accepted pick also goes to the activity callback, tagged "emotion" and carrying the note id
 * held by the base picker.
 */
package com.torlaren.minhang.yuan.views.helpers;

import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.TimelineAdapter;
import com.torlaren.minhang.yuan.util.LogUtils;

public class HomeTimelineEmotionPickerDeluxe extends EmotionPickerDeluxe {

    private TimelineAdapter adapter;
    private BaseActivity.CallBack callback;

    public HomeTimelineEmotionPickerDeluxe(BaseActivity paramBaseActivity, TimelineAdapter adapter, BaseActivity.CallBack cb, Boolean secretary) {
        super(paramBaseActivity, cb, secretary);
        this.adapter = adapter;
        this.callback = cb;
    }

    @Override
    public void onEmotionClick(int paramEmotionType) {
        LogUtils.e("emotion", String.format("!!!!!!!!!!!!%d", paramEmotionType));
        // Only indices 0 to 4 are forwarded, which matches the five entries per size in
        // EmotionResIdHelper; other values are logged and dropped.
        if (paramEmotionType >= 0 && paramEmotionType <= 4) {
            adapter.onClickEmotionPicker(paramEmotionType);
            // The callback receives a positional array: the "emotion" tag, the combined note id
            // from the base class, then the chosen index.
            Object[] objects = {"emotion", super.getNoteCombineId(), paramEmotionType};
            callback.execute(objects);
        }
    }

    @Override
    public void onHide() {
        adapter.onEmotionPickerHide();
    }


}
