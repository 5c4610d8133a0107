package com.gallaria.logistics.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text helpers. Java, because manager/LocationManager.java calls them too.
 */
public class TimeUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String date2String(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String date2String(Date date) {
        return date2String(date, PATTERN);
    }

    public static String getNowTimeString() {
        return date2String(new Date());
    }

    public static String getNowTimeString(String pattern) {
        return date2String(new Date(), pattern);
    }

    /**
     * True only when the whole text is a real date in the pattern ("2021-02-30" is not).
     */
    public static boolean isDate(String pattern, String text) {
        if (text == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return format.parse(text, position) != null && position.getIndex() == text.length();
    }

    /**
     * "mm:ss", or "HH:mm:ss" from one hour on.
     */
    public static String second2Time(int seconds) {
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Milliseconds of a "yyyy-MM-dd HH:mm:ss" text; -1 when it cannot be read.
     */
    public static long string2Millis(String time) {
        if (time == null) {
            return -1;
        }
        try {
            return new SimpleDateFormat(PATTERN, Locale.getDefault()).parse(time).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * Distance between now and millis, in units of unit milliseconds (1000 gives seconds).
     */
    public static long getTimeSpanByNow(long millis, int unit) {
        return Math.abs(System.currentTimeMillis() - millis) / unit;
    }
}
