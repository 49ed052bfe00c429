package com.torlaren.minhang.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The TextView of the publish screen's meeting and survey time rows. */
public class KTextView extends TextView {

    public KTextView(Context context) {
        super(context);
    }

    public KTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
