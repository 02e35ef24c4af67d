package com.elneto.bureau.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * True for null, "" or only white space.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * How long ago: "刚刚" within a minute, "N分钟前" within an hour, "N小时前" earlier today,
     * "昨天 HH:mm", else "yyyy-MM-dd HH:mm"; "" for null.
     */
    public static String friendly_time3(Date time) {
        if (time == null) {
            return "";
        }
        long ago = System.currentTimeMillis() - time.getTime();
        int days = daysBeforeToday(time.getTime());
        if (ago >= 0 && ago < 60 * 1000L) {
            return "刚刚";
        } else if (ago >= 0 && ago < 60 * 60 * 1000L) {
            return ago / (60 * 1000L) + "分钟前";
        } else if (ago >= 0 && days == 0) {
            return ago / (60 * 60 * 1000L) + "小时前";
        } else if (days == 1) {
            return "昨天 " + format("HH:mm", time.getTime());
        }
        return format("yyyy-MM-dd HH:mm", time.getTime());
    }

    /**
     * A publish time: "今天 HH:mm", "昨天 HH:mm" or "yyyy-MM-dd HH:mm"; "" for null.
     */
    public static String classNoticeTime(Date time) {
        if (time == null) {
            return "";
        }
        int days = daysBeforeToday(time.getTime());
        if (days == 0) {
            return "今天 " + format("HH:mm", time.getTime());
        } else if (days == 1) {
            return "昨天 " + format("HH:mm", time.getTime());
        }
        return format("yyyy-MM-dd HH:mm", time.getTime());
    }

    /**
     * friendly_time3 of a time given as text: "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", or epoch
     * seconds or milliseconds. Text that is none of these is returned as it is; "" for null.
     */
    public static String friendlyTimeDynamic(String time) {
        if (isEmpty(time)) {
            return "";
        }
        String t = time.trim();
        try {
            if (t.matches("\\d+")) {
                long n = Long.parseLong(t);
                return friendly_time3(new Date(n < 100000000000L ? n * 1000 : n));
            }
            String pattern = t.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
            return friendly_time3(new SimpleDateFormat(pattern, Locale.US).parse(t));
        } catch (Exception e) {
            return time;
        }
    }

    /**
     * The day of a time: "今天", "昨天", or the day of the week, e.g. "星期一".
     */
    public static String getWeekDate(long millis) {
        int days = daysBeforeToday(millis);
        if (days == 0) {
            return "今天";
        } else if (days == 1) {
            return "昨天";
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Date and time separated by one space: "yyyy-MM-dd HH:mm".
     */
    public static String getDateToString2(long millis) {
        return format("yyyy-MM-dd HH:mm", millis);
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** Calendar days from the day of millis to today: 0 today, 1 yesterday, negative ahead. */
    private static int daysBeforeToday(long millis) {
        long dayMs = 24 * 60 * 60 * 1000L;
        // midnights, rounded so that a daylight-saving shift doesn't matter
        return (int) Math.floor((midnight(System.currentTimeMillis()) - midnight(millis) + dayMs / 2.0) / dayMs);
    }

    private static long midnight(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
