// Stand-in of a neighbouring module: date helpers.
package kd.wtc.wtbs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class WTCDateUtils {

    private WTCDateUtils() {
    }

    public static String date2Str(Date date, String pattern) {
        return HRDateTimeUtils.format(date, pattern);
    }

    public static Date str2Date(String text, String pattern) {
        try {
            return text == null ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    public static Date toDate(LocalDate date) {
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static LocalDate toLocalDate(Date date) {
        return date == null ? null : Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static LocalDate getLocalDateByCalendarIns(Calendar calendar) {
        return LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** The calendar days from start to end: 0 for the same day, negative when end is before start. */
    public static int daysBetween(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end));
    }

    public static Date add(Date date, int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getCustomDate(Date date, int days) {
        return addDays(date, days);
    }

    /** Whether the day of date lies in [start, end], days compared without their time. */
    public static boolean betweenDay(Date date, Date start, Date end) {
        if (date == null || start == null || end == null) {
            return false;
        }
        LocalDate day = toLocalDate(date);
        return !day.isBefore(toLocalDate(start)) && !day.isAfter(toLocalDate(end));
    }

    public static Date getMaxDate(Date first, Date second) {
        return first.after(second) ? first : second;
    }

    public static Date getMinDate(Date first, Date second) {
        return first.before(second) ? first : second;
    }

    public static int getNowYear() {
        return LocalDate.now().getYear();
    }

    public static Date getZeroDate(Date date) {
        return toDate(toLocalDate(date));
    }

    /** The last day of the month (1 to 12) of the year, at midnight. */
    public static Date getLastDayOfMonth(int year, int month) {
        LocalDate first = LocalDate.of(year, month, 1);
        return toDate(first.withDayOfMonth(first.lengthOfMonth()));
    }

    public static Date getDayStart(Date date) {
        return getZeroDate(date);
    }

    /** The latest end date of a validity, 2999-12-31. */
    public static Date getMaxEndDate() {
        return toDate(LocalDate.of(2999, 12, 31));
    }

    /** The earliest date of a validity, 1900-01-01. */
    public static Date getMinEndDate() {
        return toDate(LocalDate.of(1900, 1, 1));
    }
}
