package com.torlaren.minhang.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout that reports its new bounds whenever a layout pass moves or resizes it. */
public class LinearLayoutResizeListener extends LinearLayout {

    public interface ParamsChangedListener {
        void onChangedListener(int l, int t, int r, int b);
    }

    private ParamsChangedListener mListener;

    public LinearLayoutResizeListener(Context context) {
        super(context);
    }

    public LinearLayoutResizeListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParamsChangedListener(ParamsChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && mListener != null) {
            mListener.onChangedListener(l, t, r, b);
        }
    }
}
