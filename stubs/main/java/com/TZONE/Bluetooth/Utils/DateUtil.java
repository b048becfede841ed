// Replacement for the logger maker's SDK utility (com.TZONE.Bluetooth.Utils.DateUtil),
// written from the app's callers. The app keeps every time as UTC and shifts it by
// AppConfig.Timezone hours only for display, so formatting and parsing here are in UTC.
package com.TZONE.Bluetooth.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    private static SimpleDateFormat Format(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC. */
    public static String ToString(Date date) {
        return ToString(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String ToString(Date date, String format) {
        return Format(format).format(date);
    }

    /** Parses text in UTC; text that does not match throws. */
    public static Date ToData(String text, String format) {
        try {
            return Format(format).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Date DateAddHours(Date date, double hours) {
        return new Date(date.getTime() + Math.round(hours * 3600000.0));
    }

    /** The phone's offset from UTC now, in minutes. */
    public static int GetTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /** Now (a Date is an instant; ToString shows it as UTC). */
    public static Date GetUTCTime() {
        return new Date();
    }

    /** The span from begin to end as "[N d ]HH:mm:ss". */
    public static String TimeSpanString(Date end, Date begin) {
        long seconds = Math.abs(end.getTime() - begin.getTime()) / 1000;
        long days = seconds / 86400;
        String time = String.format(Locale.US, "%02d:%02d:%02d", (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60);
        return days > 0 ? days + " d " + time : time;
    }
}
