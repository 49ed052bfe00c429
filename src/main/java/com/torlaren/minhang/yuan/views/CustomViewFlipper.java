package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/** The ViewFlipper of the first sign-in guide's steps. */
public class CustomViewFlipper extends ViewFlipper {

    public CustomViewFlipper(Context context) {
        super(context);
    }

    public CustomViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
