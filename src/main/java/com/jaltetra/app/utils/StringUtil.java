package com.jaltetra.app.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String checks and formatting. Every time value taken here is a server timestamp in Unix
 * seconds; null gives an empty string.
 */
public class StringUtil {

    private static final String TAG = "StringUtil";

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    // Chinese mobile numbers: 11 digits starting 13–19.
    private static final Pattern MOBILE_CN = Pattern.compile("^1[3-9]\\d{9}$");
    // US numbers (+1 on the register and forget screens): 10 digits, area code and exchange not
    // starting with 0 or 1.
    private static final Pattern MOBILE_US = Pattern.compile("^[2-9]\\d{2}[2-9]\\d{6}$");
    private static final Pattern CHINESE = Pattern.compile("[\u3400-\u4dbf\u4e00-\u9fff]");

    private static final long MINUTE = 60;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    // Up to this many days the relative form is shown, after that the full date.
    private static final int PRETTY_DAYS = 7;

    /**
     * 比较版本号，a比b旧返回1，a比b新返回-1，相同返回0
     * Dotted parts are compared one by one as numbers, so "1.10" is newer than "1.9", and a
     * missing part counts as 0 ("1.0" equals "1.0.0"). A part that is not a number throws
     * NumberFormatException.
     */
    public static int compare(String a, String b) {
        String[] as = a.trim().split("\\.");
        String[] bs = b.trim().split("\\.");
        int length = Math.max(as.length, bs.length);
        for (int i = 0; i < length; i++) {
            long av = i < as.length ? Long.parseLong(as[i].trim()) : 0;
            long bv = i < bs.length ? Long.parseLong(bs[i].trim()) : 0;
            if (av < bv) {
                return 1;
            } else if (av > bv) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * 判断是否为邮箱
     */
    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * 判断是否为手机号（中国11位或美国10位）
     * The number is checked without its country code, which the screens keep apart.
     */
    public static boolean isMobileNumber(String number) {
        return number != null && (MOBILE_CN.matcher(number).matches() || MOBILE_US.matcher(number).matches());
    }

    /**
     * 判断是否含有中文
     * One Chinese character is enough, so a mixed keyword counts as Chinese.
     */
    public static boolean isChinese(String str) {
        return str != null && CHINESE.matcher(str).find();
    }

    /**
     * URL编码（UTF-8）
     * Null gives an empty string. Spaces become "+".
     */
    public static String toEncodedURL(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.v(TAG, "toEncodedURL " + e.getMessage());
            return str;
        }
    }

    /**
     * 日期，如2017-03-08
     */
    public static String getFullDate(Long time) {
        return format(time, "yyyy-MM-dd");
    }

    /**
     * 时间，如09:05
     */
    public static String getFullTime(Long time) {
        return format(time, "HH:mm");
    }

    /**
     * 日期和时间，如2017-03-08 09:05
     */
    public static String getFullDateTime(Long time) {
        return format(time, "yyyy-MM-dd HH:mm");
    }

    /**
     * 中文日期，如2017年3月8日
     */
    public static String getFullChsDate(Long time) {
        return format(time, "yyyy年M月d日");
    }

    /**
     * 相对现在的时间：刚刚、N分钟前、N小时前、N天前，更早的显示日期
     * A time in the future (a clock ahead of ours) also shows 刚刚.
     */
    public static String prettyDateWithReference(Long time) {
        if (time == null) {
            return "";
        }
        long diff = System.currentTimeMillis() / 1000 - time;
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < PRETTY_DAYS * DAY) {
            return diff / DAY + "天前";
        }
        return getFullDate(time);
    }

    private static String format(Long time, String pattern) {
        if (time == null) {
            return "";
        }
        // A new formatter per call: some callers run on worker threads.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time * 1000));
    }
}
