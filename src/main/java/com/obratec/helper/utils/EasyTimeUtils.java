/*
 * Formats epoch milliseconds as date-time text in a pattern chosen by a flag, and returns the
 * pattern together with the text. Each thread reuses one SimpleDateFormat, because that class is
 * not thread-safe. Each call rewrites the stored formatter's pattern, so a formatter returned by
 * getDateFormat must be used before the same thread asks for another pattern.
 */
package com.obratec.helper.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EasyTimeUtils {
    /**
     * Flags for produceFormatToContent; any other value, including 0, takes the default pattern
     * with Chinese month and day markers.
     */
    public static final int     SIMPLE       = 1;
    public static final int     NORMAL       = 2;
    public static final int     FULL         = 3;
    public static final int     FULL_FULL    = 4;
    public static final int     FULL_SIMPLE  = 5;
    private static final ThreadLocal<SimpleDateFormat> SDF_THREAD_LOCAL     = new ThreadLocal<>();

    /**
     * Example: flag SIMPLE with a time of 09:05 local gives {"HH:mm", "09:05"}. The default branch
     * comes first in the switch but runs only when no case matches.
     */
    public static String[] produceFormatToContent(final int flag, final long timeInMillis) {
        String format = null;
        switch (flag) {
            default: {
                format = "MM月dd日 HH:mm";
                break;
            }
            case SIMPLE: {
                format = "HH:mm";
                break;
            }
            case NORMAL: {
                format = "yyyy/MM/dd HH:mm";
                break;
            }
            case FULL: {
                format = "MM/dd HH:mm";
                break;
            }
            case FULL_FULL: {
                format = "yyyy年MM月dd日 HH:mm";
                break;
            }
            case FULL_SIMPLE: {
                format = "MM-dd HH:mm";
                break;
            }
        }
        final String content = millis2String(timeInMillis, getDateFormat(format));
        return new String[] { format, content };
    }

    /**
     * The first call on a thread creates and stores a formatter in the default locale; later calls
     * only apply the new pattern, so that thread keeps the locale in effect at its first call.
     */
    public static SimpleDateFormat getDateFormat(final String pattern) {
        SimpleDateFormat simpleDateFormat = SDF_THREAD_LOCAL.get();
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            SDF_THREAD_LOCAL.set(simpleDateFormat);
        }
        else {
            simpleDateFormat.applyPattern(pattern);
        }
        return simpleDateFormat;
    }

    /**
     * Formats in the formatter's own time zone, which for getDateFormat results is the default
     * zone when the formatter was created.
     */
    public static String millis2String(final long millis, final DateFormat format) {
        return format.format(new Date(millis));
    }
}
