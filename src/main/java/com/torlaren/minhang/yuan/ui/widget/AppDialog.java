package com.torlaren.minhang.yuan.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's confirm dialog: a title, a message and one or two buttons. The listener gets the
 * DialogInterface id of the tapped button (BUTTON_POSITIVE -1, BUTTON_NEGATIVE -2).
 */
public class AppDialog extends AlertDialog {

    public interface OnClickListener {
        void onDialogClick(int nButtonId);
    }

    /** negativeRes 0 shows only the positive button. */
    public AppDialog(Context context, String title, String message, int positiveRes, int negativeRes,
                     final OnClickListener listener) {
        super(context);
        setTitle(title);
        setMessage(message);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDialogClick(which);
                }
            }
        };
        setButton(BUTTON_POSITIVE, context.getString(positiveRes), click);
        if (negativeRes != 0) {
            setButton(BUTTON_NEGATIVE, context.getString(negativeRes), click);
        }
    }
}
