/*
 * Converts dates between the Gregorian and Chinese lunar calendars by counting days from solar
 * 1900-01-31, the first day of lunar 1900. Each lunar year's month lengths and leap month come
 * from one table entry, read through leapMonth, leapDays and monthDays, which yearDays sums.
 * Solar2Lunar turns a solar date into a day offset with epochDay, then subtracts whole years and
 * months from it. Lunar2Solar adds those up and lets Calendar add the total to the base date.
 * Solar dates use Calendar's 0-11 months, so buildCalendarParaForSolar2Lunar's result goes
 * straight into Solar2Lunar.
 */
package com.torlaren.minhang.yuan.util;

import java.util.Calendar;

/**
 * Conversion between solar (Gregorian) and Chinese lunar dates for 1900-2100, from the usual
 * lunar table. A solar MyCal has month 0-11 as in Calendar; a lunar MyCal has month 1-12 and
 * isLeap set for a leap month.
 */
public class ChineseCalendarAdvanced {

    /**
     * Shared by both directions; the month range and whether isLeap means anything depend on which
     * converter made or reads it.
     */
    public static class MyCal {
        public int year;
        public int month;
        public int day;
        public boolean isLeap;
    }

    /**
     * One entry per lunar year from 1900: bits 15..4 say whether months 1..12 have 30 days,
     * bits 3..0 give the leap month (0 for none), bit 16 whether the leap month has 30 days.
     */
    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,
            0x0d520
    };

    private static final int MIN_YEAR = 1900;
    /**
     * Declared after LUNAR_INFO so the array is built when its length is read; placed above the
     * table it would be null during class initialization.
     */
    private static final int MAX_YEAR = MIN_YEAR + LUNAR_INFO.length - 1;
    /** Lunar 1900-01-01 is solar 1900-01-31. */
    private static final long BASE_DAY = epochDay(1900, 1, 31);

    private static int leapMonth(int y) {
        // Every lookup indexes by y - MIN_YEAR, so y must lie in MIN_YEAR..MAX_YEAR; both
        // converters keep the year inside that range.
        return LUNAR_INFO[y - MIN_YEAR] & 0xf;
    }

    private static int leapDays(int y) {
        if (leapMonth(y) == 0) {
            return 0;
        }
        // Bit 16 is read only once a leap month exists, so a year without one adds 0 days whatever
        // that bit holds.
        return (LUNAR_INFO[y - MIN_YEAR] & 0x10000) != 0 ? 30 : 29;
    }

    /** Days of the ordinary lunar month m (1-12). */
    private static int monthDays(int y, int m) {
        // The mask runs from 0x8000 (bit 15) for month 1 down to 0x10 (bit 4) for month 12.
        return (LUNAR_INFO[y - MIN_YEAR] & (0x10000 >> m)) != 0 ? 30 : 29;
    }

    private static int yearDays(int y) {
        int sum = leapDays(y);
        for (int m = 1; m <= 12; m++) {
            sum += monthDays(y, m);
        }
        return sum;
    }

    /** Days since 1970-01-01 of a Gregorian date (month 1-12). */
    private static long epochDay(int y, int m, int d) {
        // Makes the year start in March so the leap day falls at its end; January and February
        // count in the previous year.
        long yy = m <= 2 ? y - 1 : y;
        long era = Math.floorDiv(yy, 400);
        long yoe = yy - era * 400;
        // Day of the March-based year: January gives index 10 and (153*10+2)/5 = 306.
        long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // Traced for 1970-01-01: yy 1969, era 4, yoe 369, doy 306, doe 135080, and 4*146097 +
        // 135080 - 719468 = 0.
        return era * 146097 + doe - 719468;
    }

    /** A solar MyCal (month 0-11) from a Calendar's date. */
    public static MyCal buildCalendarParaForSolar2Lunar(Calendar calendar) {
        MyCal cal = new MyCal();
        cal.year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is already 0-11, the range Solar2Lunar expects before it adds 1.
        cal.month = calendar.get(Calendar.MONTH);
        cal.day = calendar.get(Calendar.DAY_OF_MONTH);
        cal.isLeap = false;
        return cal;
    }

    /** Solar (month 0-11) to lunar (month 1-12, isLeap). Dates outside the table are clamped to it. */
    public static MyCal Solar2Lunar(MyCal solar) {
        // Days since lunar 1900-01-01; earlier dates are raised to 0 and all land on that day.
        long offset = epochDay(solar.year, solar.month + 1, solar.day) - BASE_DAY;
        if (offset < 0) {
            offset = 0;
        }
        int year = MIN_YEAR;
        // Stops in the last table year, so any later date stays in that year with a large
        // remaining offset.
        while (year < MAX_YEAR && offset >= yearDays(year)) {
            offset -= yearDays(year);
            year++;
        }
        int leap = leapMonth(year);
        int month = 1;
        boolean isLeap = false;
        while (month <= 12) {
            // After an ordinary month equal to the leap month, the next pass measures its leap
            // month before month advances: with leap month 4 the order is 3, 4, leap 4, 5.
            int days = isLeap ? leapDays(year) : monthDays(year, month);
            if (offset < days) {
                break;
            }
            offset -= days;
            if (!isLeap && month == leap) {
                isLeap = true;
            } else {
                isLeap = false;
                month++;
            }
        }
        MyCal lunar = new MyCal();
        lunar.year = year;
        // Holds month at 12 when an offset beyond the last table year ran the loop past month 12.
        lunar.month = Math.min(month, 12);
        // The remaining offset is days into the found month, made 1-based.
        lunar.day = (int) offset + 1;
        lunar.isLeap = isLeap;
        return lunar;
    }

    /** Lunar (month 1-12, isLeap) to solar (month 0-11). isLeap counts only in that year's leap month. */
    public static MyCal Lunar2Solar(MyCal lunar) {
        // Years outside the table are clamped to its first or last year, with month and day kept
        // as given.
        int y = Math.max(MIN_YEAR, Math.min(MAX_YEAR, lunar.year));
        long offset = 0;
        for (int i = MIN_YEAR; i < y; i++) {
            offset += yearDays(i);
        }
        int leap = leapMonth(y);
        for (int m = 1; m < lunar.month; m++) {
            offset += monthDays(y, m);
            // The leap month follows its ordinary month, so its days are added once that month is
            // passed.
            if (m == leap) {
                offset += leapDays(y);
            }
        }
        // A leap month starts after its ordinary month, so that month's days come first; isLeap on
        // any other month is ignored.
        if (lunar.isLeap && lunar.month == leap) {
            offset += monthDays(y, lunar.month);
        }
        offset += lunar.day - 1;
        Calendar c = Calendar.getInstance();
        // Drops the current time that getInstance fills in, leaving only the base date set next.
        c.clear();
        c.set(1900, Calendar.JANUARY, 31);
        // Calendar carries day overflow across months and years; offsets over about two hundred
        // years stay within int.
        c.add(Calendar.DAY_OF_MONTH, (int) offset);
        MyCal solar = new MyCal();
        solar.year = c.get(Calendar.YEAR);
        solar.month = c.get(Calendar.MONTH);
        solar.day = c.get(Calendar.DAY_OF_MONTH);
        solar.isLeap = false;
        return solar;
    }
}
