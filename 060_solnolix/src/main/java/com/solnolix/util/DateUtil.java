package com.solnolix.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Parses dates written in the common formats.
 */
public final class DateUtil {
    /**
     * Tried in order; the first that reads the whole text wins.
     */
    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy",
            "yyyyMMdd'T'HHmmss", "yyyyMMdd", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE MMM dd HH:mm:ss zzz yyyy",
            "dd MMM yyyy HH:mm:ss", "dd MMM yyyy", "MMM d, yyyy h:mm:ss a", "MMM d, yyyy", "HH:mm:ss", "HH:mm"};

    private DateUtil() {
    }

    /**
     * Parses a date in any of the known formats (ISO 8601 first).
     *
     * @throws ParseException if no format reads the whole text.
     */
    public static Date parse(final String value) throws ParseException {
        if (value == null)
            throw new ParseException("Unparseable date: null", 0);

        final String text = value.trim();

        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException ex) {
            // not an ISO date with an offset; try the patterns below
        }

        try {
            return Date.from(LocalDateTime.parse(text.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException ex) {
            // not an ISO local date-time; try the patterns below
        }

        for (String format : FORMATS) {
            final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setLenient(false);

            final ParsePosition pos = new ParsePosition(0);
            final Date date = sdf.parse(text, pos);

            if (date != null && pos.getIndex() == text.length())
                return date;
        }

        throw new ParseException("Unparseable date: " + value, 0);
    }

    /**
     * @return a calendar set to the date; null for null.
     */
    public static Calendar toCalendar(final Date date) {
        if (date == null)
            return null;

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar;
    }
}
