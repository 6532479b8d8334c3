package com.brareno.base.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts for headers and screens, and day boundaries in epoch milliseconds.
 */
public class PPDateUtil {
    private static final String RFC_7231 = "EEE, dd MMM yyyy HH:mm:ss zzz";

    /** HTTP-date in GMT, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
    public static String generateRfc7231_GmtDate() {
        SimpleDateFormat format = new SimpleDateFormat(RFC_7231, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /** The same format in the device's time zone. */
    public static String generateRfc7231_Date() {
        return new SimpleDateFormat(RFC_7231, Locale.US).format(new Date());
    }

    /** Now as "yyyyMMddHHmmss" in the device's time zone. */
    public static String generateTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** Start of today in the device's time zone. */
    public static long getTodayDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Start of the day n days after today. */
    public static long getNextNDay(long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTodayDay());
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTimeInMillis();
    }

    /** Korean date text, e.g. "2019년 01월 22일". */
    public static String getDateKor(long time) {
        return new SimpleDateFormat("yyyy년 MM월 dd일", Locale.KOREA).format(new Date(time));
    }

    public static String getTodayKor() {
        return getDateKor(System.currentTimeMillis());
    }
}
