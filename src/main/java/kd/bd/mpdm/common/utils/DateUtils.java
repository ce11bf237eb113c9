/*
 * Date helpers on java.util.Calendar in the default time zone: truncating to the start or end of a
 * day, and finding the first or last day of a month. The day-bound methods share atTime, which
 * keeps the date and overwrites the clock fields.
 */
package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 去掉时分秒：the same day at 00:00:00.000; null stays null.
     */
    public static Date getShortDate(Date date) {
        return date == null ? null : atTime(date, 0, 0, 0, 0);
    }

    /**
     * 某年某月（1-12）的第一天 00:00:00.
     */
    public static Date getFirstDayOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time so the result is exactly midnight. The 1-based month is
        // shifted to Calendar's 0-based month.
        cal.clear();
        cal.set(year, month - 1, 1);
        return cal.getTime();
    }

    /**
     * 某年某月（1-12）的最后一天 00:00:00.
     */
    public static Date getLastDayOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        // getActualMaximum takes leap years into account, so a leap-year February gives the 29th.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * 当天的最早时刻（min 为 true，00:00:00.000）或最晚时刻（23:59:59.999）；null 仍为 null.
     */
    public static Date getMinMaxDate(Date date, boolean min) {
        if (date == null) {
            return null;
        }
        return min ? atTime(date, 0, 0, 0, 0) : atTime(date, 23, 59, 59, 999);
    }

    /** 同一天的指定时刻 */
    private static Date atTime(Date date, int hour, int minute, int second, int millisecond) {
        // Calendar.getInstance uses the default time zone, so day boundaries follow the JVM's
        // zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, millisecond);
        return cal.getTime();
    }
}
