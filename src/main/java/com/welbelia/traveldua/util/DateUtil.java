/*
 * Date helpers over yyyy-MM-dd strings in the device's default time zone, using Locale.US so the
 * digits stay ASCII under any device locale.
 */
package com.welbelia.traveldua.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtil {
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public static String getDate() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    public static long getDaysBetweenDates(String startDate, String endDate) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        try {
            // Example: "2026-01-01" to "2026-01-08" gives 7. An end date before the start gives a
            // negative count, and unparseable text ends in IllegalArgumentException.
            long millis = format.parse(endDate).getTime() - format.parse(startDate).getTime();
            // Rounded, since a day that changes the clock is an hour short or long
            return Math.round((double) millis / TimeUnit.DAYS.toMillis(1));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
