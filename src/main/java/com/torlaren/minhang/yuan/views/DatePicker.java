/*
 * Builds the year, month and day NumberPicker wheels and a leap-month CheckBox in code, in one
 * horizontal row. Changing the year or month recomputes how many days the day wheel offers.
 * setLunar swaps the month range and labels, setDisplayMode hides the day wheel and leap box, and
 * init sets a date. The getters read the wheels straight back, and mLunar decides both the day
 * limit and whether the leap flag counts.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.torlaren.minhang.yuan.R;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Year, month and day wheels. In solar mode the month is 0-11 as in Calendar; in lunar mode it is
 * the lunar month 1-12 (shown with the Chinese month names) with a leap-month box, and days run to
 * 30. Display mode 0 hides the day wheel. Years run from the startYear to the endYear attribute
 * (1900-2100 without them).
 */
public class DatePicker extends LinearLayout {

    private final NumberPicker mYear;
    private final NumberPicker mMonth;
    private final NumberPicker mDay;
    private final CheckBox mLeap;
    private boolean mLunar;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int startYear = 1900, endYear = 2100;
        if (attrs != null) {
            int[] ids = {R.attr.startYear, R.attr.endYear};
            // obtainStyledAttributes needs attribute ids in ascending order, so the ids are sorted
            // first. Each value's index is then found with binarySearch rather than assumed.
            Arrays.sort(ids);
            TypedArray a = context.obtainStyledAttributes(attrs, ids);
            startYear = a.getInt(Arrays.binarySearch(ids, R.attr.startYear), startYear);
            endYear = a.getInt(Arrays.binarySearch(ids, R.attr.endYear), endYear);
            a.recycle();
        }
        mYear = new NumberPicker(context);
        mYear.setMinValue(startYear);
        mYear.setMaxValue(endYear);
        mMonth = new NumberPicker(context);
        mDay = new NumberPicker(context);
        // Only the minimum is set here. The maximum comes from updateDayRange, which first runs
        // through setLunar at the end of the constructor.
        mDay.setMinValue(1);
        mLeap = new CheckBox(context);
        mLeap.setVisibility(GONE);
        NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        };
        mYear.setOnValueChangedListener(change);
        mMonth.setOnValueChangedListener(change);
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        addView(mYear, lp);
        addView(mMonth, new LayoutParams(lp));
        addView(mDay, new LayoutParams(lp));
        addView(mLeap, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setLunar(false);
    }

    /** Switches between solar and lunar months; the month value range changes with it. */
    public void setLunar(boolean lunar) {
        mLunar = lunar;
        // The labels are cleared before the range changes and set again afterwards, so the wheel
        // is never left with the old labels on the new range.
        mMonth.setDisplayedValues(null);
        if (lunar) {
            String[] names = getResources().getStringArray(R.array.chinese_months);
            mMonth.setMinValue(1);
            mMonth.setMaxValue(12);
            // The string array holds the twelve month names followed by the leap label at index
            // 12. Only the first 12 go to the wheel, and names[12] below needs at least 13
            // entries.
            mMonth.setDisplayedValues(Arrays.copyOf(names, 12));
            mLeap.setText(names[12]);
        } else {
            mMonth.setMinValue(0);
            mMonth.setMaxValue(11);
            String[] numbers = new String[12];
            for (int i = 0; i < 12; i++) {
                numbers[i] = String.valueOf(i + 1);
            }
            mMonth.setDisplayedValues(numbers);
        }
        // The leap box shows only in lunar mode while the day wheel is visible, the same rule that
        // setDisplayMode applies.
        mLeap.setVisibility(lunar && mDay.getVisibility() == VISIBLE ? VISIBLE : GONE);
        updateDayRange();
    }

    /** 0 shows year and month only, any other value the whole date. */
    public void setDisplayMode(int mode) {
        mDay.setVisibility(mode == 0 ? GONE : VISIBLE);
        mLeap.setVisibility(mLunar && mode != 0 ? VISIBLE : GONE);
    }

    public void init(int year, int month, int day, boolean isLeap) {
        mYear.setValue(year);
        mMonth.setValue(month);
        updateDayRange();
        // The day range must match the new year and month before the day is set; otherwise the day
        // would be checked against the previous month's range.
        mDay.setValue(day);
        mLeap.setChecked(isLeap);
    }

    private void updateDayRange() {
        // Lunar mode always allows 30 days, whatever the month.
        int max = 30;
        if (!mLunar) {
            Calendar c = Calendar.getInstance();
            // clear drops the current time of day, so only year, month 0-11 and day 1 are set. For
            // year 2024 and month 1 the maximum comes out as 29.
            c.clear();
            c.set(mYear.getValue(), mMonth.getValue(), 1);
            max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        mDay.setMaxValue(max);
    }

    public int getYear() {
        return mYear.getValue();
    }

    public int getMonth() {
        return mMonth.getValue();
    }

    public int getDayOfMonth() {
        return mDay.getValue();
    }

    /**
     * The leap flag counts only in lunar mode, so a box left checked is ignored after switching to
     * solar.
     */
    public boolean isLeapMonth() {
        return mLunar && mLeap.isChecked();
    }

    public boolean isLunar() {
        return mLunar;
    }
}
