/*
 * Formats dates in UTC through one shared instance.
 */
package kz.prilano.hardware.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Работа с датами (время UTC)
 */
public class DateUtils {
    private static final DateUtils instance = new DateUtils();

    public static DateUtils getInstance() {
        return instance;
    }

    /**
     * Дата в строку по шаблону
     */
    public String dateToString(Date date, String pattern) {
        // A new formatter is built on each call, so the shared instance keeps no formatter state
        // between callers or threads.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // A zero-offset zone makes the output UTC whatever the default time zone is.
        sdf.setTimeZone(new SimpleTimeZone(0, "Z"));
        return sdf.format(date);
    }
}
