/*
 * Formats Calendar values into display text: fixed-pattern formatter factories, relative "time
 * ago" strings grouped by minutes, hours, days, weeks, months and years, clock strings in 12- and
 * 24-hour form, and lunar-calendar day and month labels built from string arrays. The relative,
 * AM/PM and lunar methods read localized text through HztApp.context, so that context must be set
 * before they run. The relative methods compare their argument against a fresh
 * Calendar.getInstance() taken at call time. The interval constants hold milliseconds despite
 * their SEC_ names.
 */
package com.torlaren.minhang.yuan.util;

import android.text.format.Time;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
  /**
   * 时间天生以毫秒为最小单位
   */
  private static final long SEC_PER_MIN = 1000 * 60;
  private static final long SEC_PER_HOUR = 1000 * 3600;
  private static final long SEC_PER_DAY = 1000 * 3600 * 24;
  private static final long SEC_PER_WEEK = 1000 * 3600 * 24 * 7;
  /**
   * The 1000L forces long arithmetic: 30 days is 2,592,000,000 ms, past the int maximum of
   * 2,147,483,647. The week value above, 604,800,000, still fits in int.
   */
  private static final long SEC_PER_MON = 1000L * 3600 * 24 * 30;
  /**
   * Counts 365-day years only, so leap days are not added.
   */
  private static final long SEC_PER_YEAR = 1000L * 3600 * 24 * 365;
  
  /**
   * Each formatter getter builds a new instance, so callers never share one SimpleDateFormat's
   * mutable state. Patterns without an explicit locale use the device default.
   */
  public static DateFormat getShortDateFormat() {
    return new SimpleDateFormat("yyyy-MM-dd");
  }

  public static DateFormat getShortDateSameYearFormat() {
    return new SimpleDateFormat("MM-dd HH:mm");
  }
  
  public static DateFormat getSTDDateFormat() {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
  
  /**
   * Locale.US keeps the day and month names in English whatever the device language.
   */
  public static DateFormat getGTMDateFormat() {
    return new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.US);
  }

  public static DateFormat getDateTimeFormat() {
    // The h field gives an unpadded hour from 1 to 12, and the pattern has no AM/PM marker.
    return new SimpleDateFormat("h:mm");
  }

  public static DateFormat getTime24Format(){
    return new SimpleDateFormat("HH:mm");
  }
  
  public static DateFormat getClockDateWithYearFormat() {
    // Medium date style follows the default locale rather than a fixed pattern.
    return DateFormat.getDateInstance(DateFormat.MEDIUM);
  }

  public static DateFormat getClockDateFormat() {
    return new SimpleDateFormat("MMM dd");
  }
  
  public static DateFormat getClockDateWithDayFormat() {
    return new SimpleDateFormat("EEEE");
  }
  
  public static DateFormat getDHMDateTimeFormat() {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm");
  }
  
  /**
   * Builds relative text from delta = now minus time, checking the branches in order so that the
   * first matching range wins.
   */
  public static String timeString(Calendar time) {
    String result;
    Calendar calendar = Calendar.getInstance();
    long delta = calendar.getTime().getTime() - time.getTime().getTime();
    // A time 5 minutes or more in the future (delta at or below -300,000 ms) shows its plain date.
    // A time less far ahead falls into the next branch and reads as now.
    if (delta <= -1 * 5 * 60 * 1000) {
      result = getShortDateFormat().format(time.getTime());
    } else if (delta < SEC_PER_MIN) {
      result = HztApp.context.getText(R.string.datetime_now).toString();
    } else if (delta <= SEC_PER_HOUR) {
      long diffNum = delta / SEC_PER_MIN;
      if (diffNum == 1) {
        result = diffNum + " " + HztApp.context.getText(R.string.datetime_less_than_one_hour_min);
      } else {
        result = diffNum + " " + HztApp.context.getText(R.string.datetime_less_than_one_hour_mins);
      }
    } else if (delta <= SEC_PER_DAY) {
      // Integer division floors the count. For 90 minutes, 5,400,000 / 3,600,000 = 1, which picks
      // the singular hour text.
      long diffNum = delta / SEC_PER_HOUR;
      if (diffNum == 1) {
        result = diffNum + " " + HztApp.context.getText(R.string.datetime_less_than_one_day_hour);
      } else {
        result = diffNum + " " + HztApp.context.getText(R.string.datetime_less_than_one_day_hours);
      }
    } else if (delta <= SEC_PER_WEEK) {
      long diffNum = delta / SEC_PER_DAY;
      if (diffNum == 1) {
        result = diffNum + " " + HztApp.context.getText(R.string.datetime_less_than_one_week_day);
      } else {
        result = diffNum + " " + HztApp.context.getText(R.string.datetime_less_than_one_week_days);
      }
    } else if (delta <= SEC_PER_MON) {
      // Deltas from just over 7 days up to 30 days give 1 to 4 weeks.
      long diffNum = delta / SEC_PER_WEEK;
      if (diffNum == 1) {
        result = diffNum + " " + HztApp.context.getText(R.string.datetime_less_than_one_month_week);
      } else {
        result = diffNum + " " + HztApp.context.getText(R.string.datetime_less_than_one_month_weeks);
      }
    } else if (delta <= SEC_PER_YEAR) {
      // Counts 30-day months, so deltas up to 365 days yield at most 12.
      long diffNum = delta / SEC_PER_MON;
      if (diffNum == 1) {
        result = diffNum + " " + HztApp.context.getText(R.string.datetime_less_than_one_year_month);
      } else {
        result = diffNum + " " + HztApp.context.getText(R.string.datetime_less_than_one_year_months);
      }
    } else {
      // Past a year, only the calendar year decides between month-day-time and full date.
      if(calendar.get(Calendar.YEAR) == time.get(Calendar.YEAR) ){
        result = getShortDateSameYearFormat().format(time.getTime());
      }else{
        result = getShortDateFormat().format(time.getTime());
      }
      
    }
    return result;
  }

  /**
   * Uses the same ranges and thresholds as timeString. It reads the account_create_time texts
   * instead and joins number and text with no space.
   */
  public static String accountCreateTimeString(Calendar time) {
    String result;
    Calendar calendar = Calendar.getInstance();
    long delta = calendar.getTime().getTime() - time.getTime().getTime();
    if (delta <= -1 * 5 * 60 * 1000) {
      result = getShortDateFormat().format(time.getTime());
    } else if (delta < SEC_PER_MIN) {
      result = HztApp.context.getText(R.string.account_create_time_now).toString();
    } else if (delta <= SEC_PER_HOUR) {
      long diffNum = delta / SEC_PER_MIN;
      if (diffNum == 1) {
        result = diffNum + ""+ HztApp.context.getText(R.string.account_create_time_less_than_one_hour_min);
      } else {
        result = diffNum + ""+ HztApp.context.getText(R.string.account_create_time_less_than_one_hour_mins);
      }
    } else if (delta <= SEC_PER_DAY) {
      long diffNum = delta / SEC_PER_HOUR;
      if (diffNum == 1) {
        result = diffNum + "" + HztApp.context.getText(R.string.account_create_time_less_than_one_day_hour);
      } else {
        result = diffNum + "" + HztApp.context.getText(R.string.account_create_time_less_than_one_day_hours);
      }
    } else if (delta <= SEC_PER_WEEK) {
      long diffNum = delta / SEC_PER_DAY;
      if (diffNum == 1) {
        result = diffNum + "" + HztApp.context.getText(R.string.account_create_time_less_than_one_week_day);
      } else {
        result = diffNum + "" + HztApp.context.getText(R.string.account_create_time_less_than_one_week_days);
      }
    } else if (delta <= SEC_PER_MON) {
      long diffNum = delta / SEC_PER_WEEK;
      if (diffNum == 1) {
        result = diffNum + "" + HztApp.context.getText(R.string.account_create_time_less_than_one_month_week);
      } else {
        result = diffNum + "" + HztApp.context.getText(R.string.account_create_time_less_than_one_month_weeks);
      }
    } else if (delta <= SEC_PER_YEAR) {
      long diffNum = delta / SEC_PER_MON;
      if (diffNum == 1) {
        result = diffNum + "" + HztApp.context.getText(R.string.account_create_time_less_than_one_year_month);
      } else {
        result = diffNum + "" + HztApp.context.getText(R.string.account_create_time_less_than_one_year_months);
      }
    } else {
      if(calendar.get(Calendar.YEAR) == time.get(Calendar.YEAR) ){
        result = getShortDateSameYearFormat().format(time.getTime());
      }else{
        result = getShortDateFormat().format(time.getTime());
      }
      
    }
    return result;
  }
  /**
   * 将 日期转换成时分
   */
  public static String timeToAMPMString( Calendar cal){
    // Builds a zero-padded 12-hour clock string with no AM/PM marker.
    StringBuilder sbuf = new StringBuilder();
    
    // Calendar.HOUR runs 0 to 11, so midnight and noon become 12. At 13:05, HOUR is 1 and the
    // result is "01:05".
    int hour = cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);
    if(hour < 10 ){
      sbuf.append("0").append(hour);
    }else{
      sbuf.append(hour);
    }
    sbuf.append(":");
    if(cal.get(Calendar.MINUTE) < 10 ){
      sbuf.append("0").append(cal.get(Calendar.MINUTE));
    }else{
      sbuf.append(cal.get(Calendar.MINUTE));
    }
    return sbuf.toString();
  }
  
  /**
   * Pads both numbers to two digits without range checks. For example, (9, 5) gives "09:05" and
   * (14, 30) stays "14:30".
   */
  public static String timeToAMPMString(int hour , int min){
    StringBuilder sbuf = new StringBuilder();
    if(hour < 10){
      sbuf.append("0").append(hour);
    }else{
      sbuf.append(hour);
    }
    sbuf.append(":");
    if(min < 10){
      sbuf.append("0").append(min);
    }else{
      sbuf.append(min);
    }
    return sbuf.toString();
  }
  
  /**
   * Unlike timeToAMPMString, the hour is not padded, and hour 0 becomes 12. At 00:07 this yields
   * "12:07 " followed by the AM text, since AM_PM 0 is Calendar.AM.
   */
  public static String timeToCoverTimeAMPM(Calendar cale){
    int AM_PM = cale.get(Calendar.AM_PM);
    int hour = cale.get(Calendar.HOUR);
    int min = cale.get(Calendar.MINUTE);
    StringBuilder sbuf = new StringBuilder();
    if(( hour < 10) && (hour > 0)){
      sbuf.append(hour);
    }else if(hour == 0){
      sbuf.append(hour + 12);
    }else{
      sbuf.append(hour);
    }
    sbuf.append(":");
    if(min < 10){
      sbuf.append("0").append(min);
    }else{
      sbuf.append(min);
    }
    sbuf.append(" ");
    if(AM_PM == 0){
      sbuf.append( HztApp.context.getResources().getString(R.string.common_time_am));
    }else{
      sbuf.append( HztApp.context.getResources().getString(R.string.common_time_pm));
    }
    return sbuf.toString();
  }
  /**
   * 将系统当前时间转换成 上午下午
   */
  public static String timeToCoverTime(){
    // Builds the string the same way as timeToCoverTimeAMPM, using the current time.
    Calendar cale = Calendar.getInstance();
    int AM_PM = cale.get(Calendar.AM_PM);
    int hour = cale.get(Calendar.HOUR);
    int min = cale.get(Calendar.MINUTE);
    StringBuilder sbuf = new StringBuilder();
    if(( hour < 10) && (hour > 0)){
      sbuf.append(hour);
    }else if(hour == 0){
      sbuf.append(hour + 12);
    }else{
      sbuf.append(hour);
    }
    sbuf.append(":");
    if(min < 10){
      sbuf.append("0").append(min);
    }else{
      sbuf.append(min);
    }
    sbuf.append(" ");
    if(AM_PM == 0){
      sbuf.append( HztApp.context.getResources().getString(R.string.common_time_am));
    }else{
      sbuf.append( HztApp.context.getResources().getString(R.string.common_time_pm));
    }
    return sbuf.toString();
  }
  
  /**
   * Time.format2445 renders the current local time as a compact RFC 2445 style timestamp with a T
   * between date and time.
   */
  public static String timeToFileFormat(){
    Time time = new Time();
    time.setToNow();
    return time.format2445();
  }
  
	/**
	 * Produces an absolute form. A time 5 or more minutes ahead shows its date, times within the
	 * last day show a clock time, and older times show month, day and time, adding the year only
	 * when it differs from now.
	 */
	public static String timeTo24Hours(Calendar time) {
		String result;
		Calendar calendar = Calendar.getInstance();
		long delta = calendar.getTime().getTime() - time.getTime().getTime();
		if(delta <= -1 * 5 * 60 * 1000)
		{
		    result = getShortDateFormat().format(time.getTime());
		}
		else if (delta <= SEC_PER_DAY) {
			// Inside the 24-hour window, a matching day of year shows only HH:mm. Otherwise the
			// text keeps the date so that yesterday's times are distinguishable.
			if(calendar.get(Calendar.DAY_OF_YEAR) ==  time.get(Calendar.DAY_OF_YEAR)){
				result = getTime24Format().format(time.getTime());
			}else{
				result = getShortDateSameYearFormat().format(time.getTime());
			}
			
		} else {
			if ( calendar.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
				result = getShortDateSameYearFormat().format(time.getTime());
			}else{
				result = getDHMDateTimeFormat().format(time.getTime());
			}
		}
		return result;
	}
	
  /**
   * Compares whole minutes since the epoch by integer division, not a 60-second window. For
   * example, 12:00:59.999 and 12:01:00.000 fall in different minutes and give false.
   */
  public static Boolean	   timeInTheSameMinute(Calendar lastTime,Calendar currentTime){
    Long last = lastTime.getTimeInMillis()/(60 * 1000);
    Long cur = currentTime.getTimeInMillis()/(60 * 1000);
    Boolean result = false;
    if(last - cur == 0 ){
      result = true;
    }
    return result;
  }
  
  /**
   * Composes a lunar day label from the chinese_days_num array, which needs at least 12 entries.
   * Days 1 to 10 use entry 11 as a prefix plus entry day-1. For 11 and up, the tens digit picks
   * the prefix and the units digit picks entry unit-1, or entry 9 when the units digit is 0.
   */
  public static String  buildChineseDayStr(int day ){
    String[] dayNums = HztApp.context.getResources().getStringArray(R.array.chinese_days_num);
    String s = null;
    if( day <= 10 ){
      // Day 0 or below indexes -1 and throws ArrayIndexOutOfBoundsException.
      s = dayNums[11] + dayNums[day - 1];
    }else{
      String strBig = "";
      String strLittle = "";
      int modVal = day % 10;
      if(modVal == 0){
        strLittle = dayNums[9];
      }else{
        strLittle = dayNums[day % 10 - 1];
      }
      // For day 23, tens digit 2 gives entry 10 and units digit 3 gives entry 2. A tens digit
      // above 3 matches no case and leaves the prefix empty.
      switch (day /10){
        case 1 :
          strBig = dayNums[9];
          break;
        case 2:
          strBig = dayNums[10];
          break;
        case 3:
          strBig = dayNums[2];
          break;
      }
      s = strBig + strLittle;
    }
    return s;
  }
  
  /**
   * Looks up months[month - 1] for month 1 to 12. For a leap month it prefixes entry 12, so the
   * array needs at least 13 entries.
   */
  public static String  buildChineseMonthStr(int month , boolean isLeap ){
    String[] months = HztApp.context.getResources().getStringArray(R.array.chinese_months);
    String monthStr = months[month - 1];
    if(isLeap){
      monthStr = months[12] + monthStr;
    }
    return monthStr ;
  }
  
  /**
   * Fills the chinese_cal_control_title format with the year as text and the joined month and day
   * labels. The month and day must lie in the ranges the two builders accept.
   */
  public static String formatChineseCalControlTitle(ChineseCalendarAdvanced.MyCal myCal){
    String format = HztApp.context.getResources().getString(R.string.chinese_cal_control_title);
    String monthStr = buildChineseMonthStr(myCal.month , myCal.isLeap);
    String dayStr = buildChineseDayStr(myCal.day);
    return String.format(format, String.valueOf( myCal.year ) , monthStr + dayStr);
  }
  
  /**
   * Returns an empty string unless futureCal is strictly ahead of now. Whole days are floored,
   * then raised to at least 1: 30 hours gives 1, 5 hours gives 0 and then 1, and 49 hours gives 2.
   * The count is followed directly by the account_create_time day text.
   */
  public static String formatFutureDays(Calendar futureCal){
    String s = "";
    Calendar cal = Calendar.getInstance();
    long timeDiff = futureCal.getTimeInMillis() - cal.getTimeInMillis();
    if( timeDiff <= 0 ){
      s = "";
    }else {
      long day = timeDiff / (SEC_PER_DAY);
      if(day == 0){
        day = 1;
      }
      s = String.valueOf(day) + HztApp.context.getResources().getString(R.string.account_create_time_less_than_one_week_day);
    }
    return s;
  }
  
  /**
   * 将LatestTime与oldLatestTime按秒进行比较，oldLatestTime为空或LatestTime晚于oldLatestTime时返回true
   */
  public static boolean compareLatestTimeAndOldLatestTime(Calendar LatestTime , Calendar oldLatestTime){
    // A null oldLatestTime leaves nothing to compare against, so the result stays true.
    boolean result = true;
    if(oldLatestTime != null){
          SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
          long dtOld = 0;
          long dtNew = 0;
          Date oldDate = oldLatestTime.getTime();
          Date newDate = LatestTime.getTime();
          // Formatting to seconds and parsing back drops the milliseconds. So 12:00:00.900 against
          // 12:00:00.100 compares equal and returns false.
          String oldTime = sdf.format(oldDate);
          String newTime = sdf.format(newDate);
          try {
              dtOld = sdf.parse(oldTime).getTime();
              dtNew = sdf.parse(newTime).getTime();
          } catch (ParseException e) {
              e.printStackTrace();
          }
          if (dtNew > dtOld) {
              result = true;
          }else{
            result = false;
          }
    }
    return result;
  }
}
