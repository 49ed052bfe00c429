package com.torlaren.minhang.yuan.ui.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Alert dialog whose content view fills the window without the platform's padding (the video
 * saving progress dialog).
 */
public class KAlertDialog extends AlertDialog {

    protected KAlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public AlertDialog create() {
            AlertDialog dialog = super.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
