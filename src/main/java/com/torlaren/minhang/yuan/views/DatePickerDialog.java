/*
 * Puts a DatePicker above a row of cancel and OK buttons in a layout built in code. When lunar is
 * set, the constructor converts the solar start date to lunar through ChineseCalendarAdvanced. It
 * then wires the buttons: cancel goes through the dialog's own cancel path and so reaches the same
 * OnCancelAction as the back key, while OK dismisses the dialog first and then reads the picker.
 */
package com.torlaren.minhang.yuan.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.util.ChineseCalendarAdvanced;

import java.util.Calendar;

/**
 * A dialog with a DatePicker and OK / cancel buttons. It opens on the given solar date (month
 * 0-11); with lunar set it shows and returns that date in the lunar calendar (month 1-12 and the
 * leap flag). OK reports the picked date; cancel, back or a tap outside report OnCancelAction.
 */
public class DatePickerDialog extends Dialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, boolean isLeapMonth);
    }

    public interface OnCancel {
        void OnCancelAction();
    }

    private final DatePicker mPicker;

    public DatePickerDialog(Context context, final OnDateSetListener listener, final OnCancel onCancel,
                            int year, int monthOfYear, int dayOfMonth, boolean lunar) {
        super(context);
        mPicker = new DatePicker(context);
        // setLunar must come before init, so the month wheel has the right range (0-11 or 1-12)
        // when the month is set.
        mPicker.setLunar(lunar);
        if (lunar) {
            Calendar c = Calendar.getInstance();
            // Calendar.getInstance keeps the current time of day; only the year, month and day are
            // replaced before the conversion.
            c.set(year, monthOfYear, dayOfMonth);
            ChineseCalendarAdvanced.MyCal cal = ChineseCalendarAdvanced.Solar2Lunar(
                    ChineseCalendarAdvanced.buildCalendarParaForSolar2Lunar(c));
            mPicker.init(cal.year, cal.month, cal.day, cal.isLeap);
        } else {
            mPicker.init(year, monthOfYear, dayOfMonth, false);
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mPicker);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        Button cancel = new Button(context);
        cancel.setText(R.string.common_cancel);
        Button ok = new Button(context);
        ok.setText(R.string.app_ok);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(cancel, lp);
        buttons.addView(ok, new LinearLayout.LayoutParams(lp));
        root.addView(buttons);
        setContentView(root);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onCancel != null) {
                    onCancel.OnCancelAction();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling cancel rather than dismiss fires the OnCancelListener above, so the
                // cancel button and the back key report the same way.
                cancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus lets a value still being typed into a wheel be taken in before
                // the getters read it.
                mPicker.clearFocus();
                // dismiss does not fire the cancel listener, so a confirmed date never also
                // reports OnCancelAction.
                dismiss();
                if (listener != null) {
                    listener.onDateSet(mPicker, mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth(),
                            mPicker.isLeapMonth());
                }
            }
        });
    }

    /** 0 picks a year and month only, 1 a whole date. */
    public DatePickerDialog setDisplayMode(int mode) {
        // Returns this, so the call can be chained after the constructor and before show.
        mPicker.setDisplayMode(mode);
        return this;
    }
}
