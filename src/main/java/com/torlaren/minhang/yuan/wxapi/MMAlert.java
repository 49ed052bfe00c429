/*
 * Builds a dialog in code and shows it at the bottom, full width, with a transparent window
 * background and the app's bottom animation. An outside touch cancels it. Every row comes from
 * row(). Each item or cancel row's listener dismisses the dialog, then reports that row's own
 * index. The title row, when present, is grey text with no background and no click listener. The
 * dialog is returned already shown.
 */
package com.torlaren.minhang.yuan.wxapi;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;

/**
 * The bottom action sheet: an optional title, one row per item and a cancel row. A tapped row
 * closes the sheet and reports its index; the cancel row reports items.length.
 */
public class MMAlert {

    public interface OnAlertSelectId {
        void onClick(int whichButton);
    }

    /**
     * Only the static method is used, so no instances are made.
     */
    private MMAlert() {
    }

    /** exit is the cancel row's text (null: the app's cancel label). */
    public static Dialog showAlert(Context context, String title, String[] items, String exit,
                                   final OnAlertSelectId listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(0xee, 0xee, 0xee));
        int pad = (int) (8 * density);
        root.setPadding(pad, pad, pad, pad);
        if (title != null) {
            TextView tv = row(context, title, density);
            tv.setTextColor(Color.GRAY);
            tv.setBackgroundColor(0);
            root.addView(tv);
        }
        // Null items leave only the cancel row, which then reports 0.
        int count = items == null ? 0 : items.length;
        // Runs one past count: the last pass builds the cancel row, whose index is count.
        for (int i = 0; i <= count; i++) {
            // A final copy for each pass, so each listener reports its own row.
            final int which = i;
            TextView tv = row(context, i < count ? items[i] : exit != null ? exit : context.getString(R.string.common_cancel), density);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(which);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // 1 dp between item rows and 8 dp before the cancel row to set it apart.
            lp.topMargin = i == count ? pad : (int) density;
            root.addView(tv, lp);
        }
        dialog.setContentView(root);
        // An outside touch closes the sheet without calling the listener.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.AnimBottom);
        WindowManager.LayoutParams wlp = window.getAttributes();
        // The window is widened through its attributes after setContentView so the sheet spans the
        // screen.
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);
        dialog.show();
        return dialog;
    }

    private static TextView row(Context context, String text, float density) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        // setTextSize(float) takes sp, so this text follows the user's font scale.
        tv.setTextSize(17);
        tv.setTextColor(Color.BLACK);
        tv.setBackgroundColor(Color.WHITE);
        tv.setMinHeight((int) (48 * density));
        return tv;
    }
}
