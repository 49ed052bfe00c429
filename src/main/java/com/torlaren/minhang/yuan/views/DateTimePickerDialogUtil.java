/*
 * Shows an AlertDialog holding a date picker and a 24-hour time picker, keeps the chosen moment
 * inside a window around an initial time, and reports it as a formatted string. The constructor
 * takes the initial time string and optional minimum and maximum offsets in milliseconds as
 * decimal strings. showDateTimePicKerDialog inflates the layout, seeds the pickers through init
 * and registers this object as listener on both. Every change runs onDateChanged, which rebuilds
 * the moment from the pickers, pulls it back into [init + min, init + max], stores it in dateTime
 * and shows it as the dialog title.
 */
package com.torlaren.minhang.yuan.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择对话框，选择范围由初始时间加上最小/最大时间差（毫秒）限定。
 */

public class DateTimePickerDialogUtil implements android.widget.DatePicker.OnDateChangedListener,
	TimePicker.OnTimeChangedListener
{
	/**
	 * Called with the current formatted value and true on confirm, or with an empty string and
	 * false on cancel.
	 */
	public interface DateTimePickerCompletion
	{
		void onComplete(String dateTime, boolean wasChanged);
		
	}
	
	private final Activity activity;// 调用该控件的activity
	private android.widget.DatePicker datePicker;// 日期控件
	private TimePicker timePicker;// 时间控件
	private String dateTime;// 当期那选择的日期时间
	private String mInitDateTime = null;// 传入的时间
	private String mMinDateTimeDif = null;// 最小时间差
	private String mMaxDateTimeDif = null;// 最大时间差
	/**
	 * onDateChanged resets the time picker, which fires onTimeChanged; this flag stops that
	 * callback from re-entering onDateChanged.
	 */
	private boolean doTimeChange = true;
	
	private AlertDialog alertDialog;
	
	public DateTimePickerDialogUtil(Activity activity, String initDateTime,
		String minDateTimeDif, String maxDateTimeDif)
	{
		this.activity = activity;
		
		mInitDateTime = initDateTime;
		mMinDateTimeDif = minDateTimeDif;
		mMaxDateTimeDif = maxDateTimeDif;
		
		// Long.valueOf throws on non-numeric text, so offsets must be decimal integers. If max is
		// below min the upper bound is dropped, e.g. min 3600000 with max 0 keeps only the lower
		// bound.
		if ((mMinDateTimeDif != null) && !("".equals(mMinDateTimeDif)))
		{
			long minDateTimeDiff_long = Long.valueOf(mMinDateTimeDif);
			if ((mMaxDateTimeDif != null) && !("".equals(mMaxDateTimeDif)))
			{
				long maxDateTimeDiff_long = Long.valueOf(mMaxDateTimeDif);
				if (maxDateTimeDiff_long < minDateTimeDiff_long)
				{
					mMaxDateTimeDif = null;
				}
			}
		}
		
	}
	
	/**
	 * 初始化日期和时间控件
	 */
	public void init(android.widget.DatePicker datePicker, TimePicker timePicker)
	{
		// 当获取的初始化时间为空时，获取系统当前时间
		if ((this.mInitDateTime == null) || ("".equals(this.mInitDateTime)))
		{
			// An empty initial time becomes the current time, and this string is also the dialog's
			// first title.
			this.mInitDateTime = DateUtil.getDHMDateTimeFormat().format(
				Calendar.getInstance().getTime());
		}
		
		// 从初始化时间中取出 年，月，日，时，分
		Calendar calendar_init = this.getCalendarByInitData(mInitDateTime);
		
		long curDateTimeInMillis = calendar_init.getTimeInMillis();
		
		// A positive minimum moves the starting point forward, e.g. 10:00 with 1800000 opens at
		// 10:30; a zero or negative minimum needs no shift because the initial time already lies
		// above the lower bound.
		if ((mMinDateTimeDif != null) && !("".equals(mMinDateTimeDif)))
		{
			long minDateTimeDiff = Long.valueOf(mMinDateTimeDif);
			if (minDateTimeDiff > 0)
			{
				curDateTimeInMillis += minDateTimeDiff;
				calendar_init.setTimeInMillis(curDateTimeInMillis);
			}
		}
		// Because the constructor drops a maximum below the minimum, at most one of the two shifts
		// in this method applies.
		if ((mMaxDateTimeDif != null) && !("".equals(mMaxDateTimeDif)))
		{
			long maxDateTimeDiff = Long.valueOf(mMaxDateTimeDif);
			if (maxDateTimeDiff < 0)
			{
				curDateTimeInMillis += maxDateTimeDiff;
				calendar_init.setTimeInMillis(curDateTimeInMillis);
			}
		}
		
		datePicker.init(calendar_init.get(Calendar.YEAR),
			calendar_init.get(Calendar.MONTH),
			calendar_init.get(Calendar.DAY_OF_MONTH), this);
		
		timePicker.setCurrentHour(calendar_init.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar_init.get(Calendar.MINUTE));
		
	}
	
	public AlertDialog showDateTimePicKerDialog(
		final DateTimePickerCompletion completion)
	{
		LinearLayout dateTimeLayout = (LinearLayout) activity
			.getLayoutInflater().inflate(R.layout.common_datetime, null);
		
		// These fields are read by onDateChanged, so it can only run after this method has
		// assigned them.
		datePicker = (android.widget.DatePicker) dateTimeLayout
			.findViewById(R.id.datepicker_dt);
		datePicker.setDescendantFocusability(android.widget.DatePicker.FOCUS_BLOCK_DESCENDANTS);
		
		timePicker = (TimePicker) dateTimeLayout
			.findViewById(R.id.timepicker_dt);
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		
		// The time listener is registered after seeding, so setting the hour and minute does not
		// reach onDateChanged while alertDialog is still null.
		this.init(datePicker, timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(this);
		
		alertDialog = new AlertDialog.Builder(activity).setTitle(mInitDateTime)
			.setView(dateTimeLayout)
			.setPositiveButton(
				activity.getString(R.string.date_time_set),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if (completion != null)
						{
							completion.onComplete(dateTime, true);
						}
					}
				})
			.setNegativeButton(
				activity.getText(R.string.common_cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if (completion != null)
						{
							completion.onComplete("", false);
						}
					}
				}).show();
		
		// Runs the clamping once so dateTime is set, and the title is correct, even if the user
		// confirms without changing anything; the arguments are ignored.
		this.onDateChanged(null, 0, 0, 0);
		return alertDialog;
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		if (doTimeChange)
		{
			// The picker values are read directly, so dummy arguments are enough.
			this.onDateChanged(null, 0, 0, 0);
		}
	}
	
	@Override
	public void onDateChanged(android.widget.DatePicker view, int year,
		int monthOfYear, int dayOfMonth)
	{
		doTimeChange = false;
		// 获得日历实例
		Calendar calendar = Calendar.getInstance();
		calendar.set(datePicker.getYear(), datePicker.getMonth(),
			datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
			timePicker.getCurrentMinute());
		
		long curDateTimeInMillis = calendar.getTimeInMillis();
		
		// 从初始化时间中取出 年，月，日，时，分
		Calendar calendar_init = this.getCalendarByInitData(mInitDateTime);
		
		// Example: initial 10:00, min -3600000, max 7200000 gives a window of 09:00 to 12:00;
		// picking 13:15 resets both pickers to 12:00.
		long minDateTimeInMillis = calendar_init.getTimeInMillis();
		long maxDateTimeInMillis = minDateTimeInMillis;
		if ((mMinDateTimeDif != null) && !("".equals(mMinDateTimeDif)))
		{
			long minDateTimeDiff = Long.valueOf(mMinDateTimeDif);
			minDateTimeInMillis += minDateTimeDiff;
			
			if (minDateTimeInMillis > curDateTimeInMillis)
			{
				calendar.setTimeInMillis(minDateTimeInMillis);
				datePicker.init(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), this);
				timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			}
		}
		if ((mMaxDateTimeDif != null) && !("".equals(mMaxDateTimeDif)))
		{
			long maxDateTimeDiff = Long.valueOf(mMaxDateTimeDif);
			maxDateTimeInMillis += maxDateTimeDiff;
			
			if (maxDateTimeInMillis < curDateTimeInMillis)
			{
				calendar.setTimeInMillis(maxDateTimeInMillis);
				datePicker.init(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), this);
				timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			}
		}
		
		DateFormat df = DateUtil.getDHMDateTimeFormat();
		// Holds the clamped moment if a bound was hit, otherwise the one picked.
		dateTime = df.format(calendar.getTime());
		
		alertDialog.setTitle(dateTime);
		
		doTimeChange = true;
	}
	
	private Calendar getCalendarByInitData(String initDateTime)
	{
		// 获得日历实例
		Calendar calendar = Calendar.getInstance();
		
		// 利用系统的java.util.Data来分析传入时间
		DateFormat format = DateUtil.getDHMDateTimeFormat();
		try
		{
			Date date = format.parse(initDateTime);
			
			calendar.setTime(date);
		}
		catch (Exception e)
		{
			LogUtils.e("Exception:%@", e.getMessage());
		}
		// On an unparsable string the error is logged and the calendar keeps the current time.
		return calendar;
	}
}
