package com.ralredor.epg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * True for an 8-digit yyyyMMdd calendar date, read strictly.
     */
    public static boolean isValidDate(String date) {
        // The regex comes first because parse reads only a prefix, so "20261212x" would otherwise
        // pass.
        if (date == null || !date.matches("\\d{8}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Strict reading rejects 20261232 instead of rolling it over to 20270101.
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Type 1, the only one there is, gives "HH:mm" of a millisecond time.
     */
    public static String formatTime(int type, long time) {
        if (type != 1) {
            throw new IllegalArgumentException("unknown time type " + type);
        }
        // A new formatter on each call, as SimpleDateFormat is not thread-safe. The default time
        // zone applies.
        return new SimpleDateFormat("HH:mm").format(new Date(time));
    }

    /**
     * Milliseconds of a time read with the pattern in the default time zone.
     */
    public static long parseTime(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text).getTime();
    }

    /**
     * Hands a provider's JSON text on as it is, so that the app reads every provider alike.
     */
    public static String wrapResult(String result) {
        return result;
    }
}
