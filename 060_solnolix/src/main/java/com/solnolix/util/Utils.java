package com.solnolix.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * General helpers: text, conversions, dates, properties, streams and reflection.
 */
public final class Utils {
    /**
     * The line separator of the platform.
     */
    public static final String NEWLINE = System.lineSeparator();

    private Utils() {
    }

    // ------------------------------------------------------------------ text

    /**
     * @return true for null, "" and text of blanks only.
     */
    public static boolean isNothing(final String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * @return true for null and for a value whose text is blank (e.g. "" or {@link Null#NULL}).
     */
    public static boolean isNothing(final Object value) {
        return value == null || isNothing(value.toString());
    }

    /**
     * @return true for null and for a value whose text is "" (blanks count as text).
     */
    public static boolean isEmpty(final Object value) {
        return value == null || value.toString().isEmpty();
    }

    /**
     * @return the value as text; "" for null.
     */
    public static String makeString(final Object value) {
        return value != null ? value.toString() : "";
    }

    /**
     * @return true if both are null or equal.
     */
    public static boolean equals(final Object value1, final Object value2) {
        return Objects.equals(value1, value2);
    }

    /**
     * Fills the placeholders %1, %2... with the arguments (null gives "").
     */
    public static String format(final String pattern, final String... args) {
        if (pattern == null || args == null)
            return pattern;

        String ret = pattern;

        // the highest numbers first, so that %1 does not eat the start of %10
        for (int i = args.length; i >= 1; i--)
            ret = ret.replace("%" + i, makeString(args[i - 1]));

        return ret;
    }

    /**
     * Replaces every occurrence of a text (not a regular expression).
     *
     * @param ignoreCase true to find the text in any case
     * @return the new text; null for null.
     */
    public static String findAndReplace(final String source, final String find, final String replace,
                                        final boolean ignoreCase) {
        if (source == null || isEmpty(find))
            return source;

        final String theReplace = makeString(replace);

        if (!ignoreCase)
            return source.replace(find, theReplace);

        return Pattern.compile(Pattern.quote(find), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(source).replaceAll(java.util.regex.Matcher.quoteReplacement(theReplace));
    }

    /**
     * @return the text with its first character in upper case.
     */
    public static String capFirstChar(final String value) {
        if (isEmpty(value))
            return value;

        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Appends a value to a delimited list: "a" for ("", "a"), "a,b" for ("a", "b", ",").
     */
    public static String concat(final String current, final String value, final String delimiter) {
        return isEmpty(current) ? makeString(value) : current + makeString(delimiter) + makeString(value);
    }

    /**
     * Joins the two names with the separator when both are given, e.g. "a.csv TO b.csv"; one
     * given name alone; the default when neither is given.
     */
    public static String smartConcat(final String def, final String first, final String second,
                                     final String separator) {
        if (!isNothing(first) && !isNothing(second))
            return first + separator + second;

        if (!isNothing(first))
            return first;

        return !isNothing(second) ? second : def;
    }

    /**
     * @return the elements as text joined with the delimiter; "" for null.
     */
    public static String list2Str(final Collection<?> list, final String delimiter) {
        if (list == null)
            return "";

        final List<String> items = new ArrayList<String>();

        for (Object item : list)
            items.add(makeString(item));

        return String.join(makeString(delimiter), items);
    }

    /**
     * @return both arrays in one; either may be null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] concatArrays(final T[] first, final T[] second) {
        if (first == null)
            return second;

        if (second == null)
            return first;

        final T[] ret = (T[]) Array.newInstance(first.getClass().getComponentType(), first.length + second.length);

        System.arraycopy(first, 0, ret, 0, first.length);
        System.arraycopy(second, 0, ret, first.length, second.length);

        return ret;
    }

    /**
     * @return the text with the ending removed when it ends with it.
     */
    public static String truncEnd(final String value, final String end) {
        return value != null && end != null && value.endsWith(end)
                ? value.substring(0, value.length() - end.length()) : value;
    }

    /**
     * @return the text with each run of white space turned into one space, trimmed.
     */
    public static String removeWhiteSpace(final String value) {
        return value != null ? value.trim().replaceAll("\\s+", " ") : null;
    }

    /**
     * @return the regular expression that matches the text literally.
     */
    public static String str2Regexp(final String value) {
        return Pattern.quote(makeString(value));
    }

    /**
     * @return a name made of letters, digits and '_' only (others become '_'), e.g. for keys and
     * file names.
     */
    public static String str2Name(final String value) {
        return makeString(value).replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * @return the value, or the default when the value is blank.
     */
    public static String str2Str(final String value, final String def) {
        return isNothing(value) ? def : value;
    }

    /**
     * True if the value is in the comma separated list (items trimmed, case ignored).
     */
    public static boolean belongsTo(final String value, final String list) {
        return list != null && belongsTo(list.split(","), value);
    }

    /**
     * True if the value is in the array (items trimmed, case ignored).
     */
    public static boolean belongsTo(final String[] array, final String value) {
        if (array == null || value == null)
            return false;

        for (String item : array)
            if (item != null && item.trim().equalsIgnoreCase(value.trim()))
                return true;

        return false;
    }

    /**
     * Splits a line with a regular expression; with quote characters given, delimiters inside
     * quotes do not split and the quotes are removed.
     *
     * @param quotes the quote characters, null for none
     */
    public static String[] split(final String line, final String regex, final String quotes) {
        if (line == null)
            return null;

        if (isEmpty(quotes))
            return line.split(regex, -1);

        final Pattern delimiter = Pattern.compile(regex);
        final List<String> ret = new ArrayList<String>();
        final StringBuilder current = new StringBuilder();
        char quote = 0;
        int i = 0;

        while (i < line.length()) {
            final char c = line.charAt(i);

            if (quote != 0) {
                if (c == quote)
                    quote = 0;
                else
                    current.append(c);

                i++;
            } else if (quotes.indexOf(c) >= 0) {
                quote = c;
                i++;
            } else {
                final java.util.regex.Matcher m = delimiter.matcher(line).region(i, line.length());

                if (m.lookingAt() && m.end() > i) {
                    ret.add(current.toString());
                    current.setLength(0);
                    i = m.end();
                } else {
                    current.append(c);
                    i++;
                }
            }
        }

        ret.add(current.toString());

        return ret.toArray(new String[0]);
    }

    /**
     * Splits a comma separated list; commas inside double quotes do not split, the quotes and the
     * spaces around items are removed and empty items dropped.
     */
    public static String[] splitWithCommaAndQuoteRemoveSpaces(final String value) {
        if (value == null)
            return new String[0];

        final List<String> ret = new ArrayList<String>();

        for (String item : split(value, ",", "\""))
            if (!isNothing(item))
                ret.add(item.trim());

        return ret.toArray(new String[0]);
    }

    /**
     * Splits text into statements at the delimiter (not inside quotes) and puts each statement on
     * its own line, e.g. "a;b" gives "a;\nb;" for (';', '\n', true, true).
     *
     * @param delimiter     statement delimiter
     * @param lineBreak     character put after each statement
     * @param keepDelimiter true to keep the delimiter at the end of each statement
     * @param trim          true to trim the statements and drop empty ones
     * @param quotes        quote characters
     */
    public static String formatBySplitting(final String source, final char delimiter, final char lineBreak,
                                           final boolean keepDelimiter, final boolean trim, final char[] quotes) {
        if (source == null)
            return null;

        final StringBuilder ret = new StringBuilder();
        final StringBuilder current = new StringBuilder();
        final String theQuotes = quotes != null ? new String(quotes) : "";
        char quote = 0;

        for (int i = 0; i <= source.length(); i++) {
            final boolean end = i == source.length();
            final char c = end ? 0 : source.charAt(i);

            if (!end && quote != 0) {
                current.append(c);

                if (c == quote)
                    quote = 0;
            } else if (!end && theQuotes.indexOf(c) >= 0) {
                current.append(c);
                quote = c;
            } else if (end || c == delimiter) {
                final String statement = trim ? current.toString().trim() : current.toString();

                if (!(trim && statement.isEmpty()) && !(end && statement.isEmpty())) {
                    if (ret.length() > 0)
                        ret.append(lineBreak);

                    ret.append(statement);

                    if (keepDelimiter && !end)
                        ret.append(delimiter);
                }

                current.setLength(0);
            } else
                current.append(c);
        }

        return ret.toString();
    }

    /**
     * Finds the names written between the open and close characters in a pattern, e.g. "host"
     * and "port" in "jdbc:x://&lt;host&gt;:&lt;port&gt;".
     *
     * @return the names in order, each with a pair of its label (the name) and its value (null).
     */
    public static LinkedHashMap<String, TypedKeyValue<String, String>> getVariables(final String pattern,
                                                                                   final char open, final char close) {
        final LinkedHashMap<String, TypedKeyValue<String, String>> ret =
                new LinkedHashMap<String, TypedKeyValue<String, String>>();

        if (pattern == null)
            return ret;

        int start = pattern.indexOf(open);

        while (start >= 0) {
            final int end = pattern.indexOf(close, start + 1);

            if (end < 0)
                break;

            final String name = pattern.substring(start + 1, end);

            if (!isNothing(name) && !ret.containsKey(name))
                ret.put(name, new TypedKeyValue<String, String>(name, null));

            start = pattern.indexOf(open, end + 1);
        }

        return ret;
    }

    /**
     * Puts the values of the variables in place of their names (written between the open and
     * close characters) in the pattern; a variable without a value becomes "".
     */
    public static String setVarValues(final String pattern, final Map<String, TypedKeyValue<String, String>> vars,
                                      final char open, final char close) {
        if (pattern == null || vars == null)
            return pattern;

        String ret = pattern;

        for (Map.Entry<String, TypedKeyValue<String, String>> var : vars.entrySet())
            ret = ret.replace(open + var.getKey() + close,
                    makeString(var.getValue() != null ? var.getValue().getValue() : null));

        return ret;
    }

    // ----------------------------------------------------------- conversions

    /**
     * "true", "yes", "y", "on" and "1" are true; "false", "no", "n", "off" and "0" are false (any
     * case); anything else gives the default.
     */
    public static Boolean str2Boolean(final String value, final Boolean def) {
        if (value == null)
            return def;

        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true":
            case "yes":
            case "y":
            case "on":
            case "1":
                return Boolean.TRUE;
            case "false":
            case "no":
            case "n":
            case "off":
            case "0":
                return Boolean.FALSE;
            default:
                return def;
        }
    }

    /**
     * As {@link #str2Boolean(String, Boolean)} with a primitive default.
     */
    public static boolean str2Bool(final String value, final boolean def) {
        return str2Boolean(value, def);
    }

    /**
     * @return the whole number in the text, or the default.
     */
    public static int str2Int(final String value, final int def) {
        final Integer ret = str2Integer(value, null);

        return ret != null ? ret : def;
    }

    /**
     * @return the whole number in the text (a decimal with no fraction, e.g. "5.0", counts), or
     * the default.
     */
    public static Integer str2Integer(final String value, final Integer def) {
        final Number number = str2Number(value, null);

        if (number == null || number.doubleValue() != Math.rint(number.doubleValue())
                || number.doubleValue() > Integer.MAX_VALUE || number.doubleValue() < Integer.MIN_VALUE)
            return def;

        return number.intValue();
    }

    /**
     * @return the whole number in the text, or the default.
     */
    public static long str2Long(final String value, final long def) {
        if (isNothing(value))
            return def;

        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            final Number number = str2Number(value, null);

            return number != null && isInteger(number.doubleValue()) ? number.longValue() : def;
        }
    }

    /**
     * @return the number in the text (a Long when whole, else a Double), or the default.
     */
    public static Number str2Number(final String value, final Number def) {
        if (isNothing(value))
            return def;

        final String text = value.trim();

        try {
            return Long.valueOf(text);
        } catch (NumberFormatException ex) {
            try {
                final double d = Double.parseDouble(text);

                return Double.isNaN(d) ? def : d;
            } catch (NumberFormatException ex2) {
                return def;
            }
        }
    }

    /**
     * @return true if the text is a number.
     */
    public static boolean isNumber(final String value) {
        return str2Number(value, null) != null;
    }

    /**
     * @return true if the number has no fraction.
     */
    public static boolean isInteger(final double value) {
        return !Double.isInfinite(value) && value == Math.rint(value);
    }

    /**
     * @return the bytes written in hexadecimal, two digits per byte.
     */
    public static byte[] hex2Bytes(final String hex) {
        final String text = makeString(hex).trim();
        final byte[] ret = new byte[text.length() / 2];

        for (int i = 0; i < ret.length; i++)
            ret[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);

        return ret;
    }

    /**
     * Compares two values: null first, numbers by value, other comparable values of one class
     * by their order, anything else by its text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareTo(final Object value1, final Object value2) {
        if (value1 == value2)
            return 0;

        if (value1 == null)
            return -1;

        if (value2 == null)
            return 1;

        if (value1 instanceof Number && value2 instanceof Number)
            return Double.compare(((Number) value1).doubleValue(), ((Number) value2).doubleValue());

        if (value1 instanceof Comparable && value1.getClass().isInstance(value2))
            return ((Comparable) value1).compareTo(value2);

        return value1.toString().compareTo(value2.toString());
    }

    // ----------------------------------------------------------------- dates

    /**
     * @return the date as text in the format; "" for null.
     */
    public static String date2Str(final Date date, final String format) {
        return date != null ? new SimpleDateFormat(format).format(date) : "";
    }

    /**
     * @return the date in the text, read with the first format that reads all of it; null if
     * none does.
     */
    public static Date str2Date(final String value, final String[] formats) {
        if (isNothing(value) || formats == null)
            return null;

        for (String format : formats) {
            final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            final ParsePosition pos = new ParsePosition(0);
            final Date date = sdf.parse(value.trim(), pos);

            if (date != null && pos.getIndex() == value.trim().length())
                return date;
        }

        return null;
    }

    /**
     * @return the date in the text read with the format; when the format (or a blank format)
     * does not read it, with the common formats of {@link DateUtil#parse(String)}; else the
     * default.
     */
    public static Date str2Date(final String value, final Date def, final String format) {
        if (isNothing(value))
            return def;

        final Date ret = isNothing(format) ? null : str2Date(value, new String[]{format});

        if (ret != null)
            return ret;

        try {
            return DateUtil.parse(value);
        } catch (java.text.ParseException ex) {
            return def;
        }
    }

    /**
     * @return negative, 0 or positive as the first date is before, equal to or after the second;
     * null counts as the earliest.
     */
    public static int compareDate(final Date date1, final Date date2) {
        if (date1 == null || date2 == null)
            return date1 == date2 ? 0 : date1 == null ? -1 : 1;

        return date1.compareTo(date2);
    }

    /**
     * @return the date at 00:00:00.000 of its day; null for null.
     */
    public static Date setTimeToMidnight(final Date date) {
        if (date == null)
            return null;

        final Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * @param timeZone time zone, null for the default
     * @return one field of the date, e.g. Calendar.YEAR.
     */
    public static int getDate(final Date date, final int field, final TimeZone timeZone) {
        return calendar(date, timeZone).get(field);
    }

    /**
     * @param timeZone time zone, null for the default
     * @return the date with one field (e.g. Calendar.YEAR) set to the value.
     */
    public static Date setDate(final Date date, final int value, final int field, final TimeZone timeZone) {
        final Calendar calendar = calendar(date, timeZone);

        calendar.set(field, value);

        return calendar.getTime();
    }

    /**
     * @return date1 minus date2 in whole units of the Calendar field (MILLISECOND, SECOND, MINUTE,
     * HOUR, DATE, WEEK_OF_YEAR, MONTH or YEAR); 0 when a date is null.
     */
    public static long getDateDiff(final Date date1, final Date date2, final int field) {
        if (date1 == null || date2 == null)
            return 0;

        final long millis = date1.getTime() - date2.getTime();

        switch (field) {
            case Calendar.MILLISECOND:
                return millis;
            case Calendar.SECOND:
                return millis / 1000L;
            case Calendar.MINUTE:
                return millis / 60000L;
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY:
                return millis / 3600000L;
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
                return millis / (7L * 86400000L);
            case Calendar.MONTH:
                return -getAge(date1, date2, false);
            case Calendar.YEAR:
                return -getAge(date1, date2, true);
            default:
                return millis / 86400000L;
        }
    }

    /**
     * @return the whole months (or years) from the first date to the second, negative when the
     * first is later; 0 when a date is null.
     */
    public static long getAge(final Date from, final Date to, final boolean inYears) {
        if (from == null || to == null)
            return 0;

        final boolean negative = from.after(to);
        final Calendar start = calendar(negative ? to : from, null);
        final Calendar end = calendar(negative ? from : to, null);

        long months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12L
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);

        start.add(Calendar.MONTH, (int) months);

        if (start.after(end))
            months--;

        final long ret = inYears ? months / 12 : months;

        return negative ? -ret : ret;
    }

    /**
     * @param timeZone time zone, null for the default
     * @return true if the time of the date is 00:00:00.000.
     */
    public static boolean isDateOnly(final Date date, final TimeZone timeZone) {
        final Calendar calendar = calendar(date, timeZone);

        return calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                && calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0;
    }

    /**
     * @param timeZone time zone, null for the default
     * @return true if the date is on 1 January 1970, i.e. it carries a time only.
     */
    public static boolean isTimeOnly(final Date date, final TimeZone timeZone) {
        final Calendar calendar = calendar(date, timeZone);

        return calendar.get(Calendar.YEAR) == 1970 && calendar.get(Calendar.DAY_OF_YEAR) == 1;
    }

    private static Calendar calendar(final Date date, final TimeZone timeZone) {
        final Calendar calendar = timeZone != null ? Calendar.getInstance(timeZone) : Calendar.getInstance();

        calendar.setTime(date);

        return calendar;
    }

    // ------------------------------------------------------------ properties

    /**
     * Reads "name=value" pairs separated by ';' or line breaks into properties (names and values
     * trimmed; pairs without a name are skipped). The absolute name of an existing file (as
     * SystemConfig.getPathUsingAppFolders gives for a properties file) is read as a properties file.
     *
     * @return the properties, empty for null.
     */
    public static Properties getProperties(final String value) {
        final Properties props = new Properties();

        if (value == null)
            return props;

        final File file = new File(value.trim());

        if (file.isAbsolute() && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }

            return props;
        }

        for (String pair : value.split("[;\\r\\n]+")) {
            final int eq = pair.indexOf('=');
            final String name = (eq >= 0 ? pair.substring(0, eq) : pair).trim();

            if (!name.isEmpty())
                props.setProperty(name, eq >= 0 ? pair.substring(eq + 1).trim() : "");
        }

        return props;
    }

    /**
     * Reads "name=value;name=value" into a map in order.
     */
    public static LinkedHashMap<String, String> getPropertiesMap(final String value) {
        return getPropertiesMap(value, false);
    }

    /**
     * Reads "name=value;name=value" into a map in order.
     *
     * @param lowerCaseNames true to put the names in lower case
     */
    public static LinkedHashMap<String, String> getPropertiesMap(final String value, final boolean lowerCaseNames) {
        return getPropertiesMap(value, lowerCaseNames, ';');
    }

    /**
     * Reads "name=value" pairs separated by the delimiter into a map in order.
     *
     * @param lowerCaseNames true to put the names in lower case
     */
    public static LinkedHashMap<String, String> getPropertiesMap(final String value, final boolean lowerCaseNames,
                                                                final char delimiter) {
        return getPropertiesMap(new LinkedHashMap<String, String>(), value, lowerCaseNames, delimiter);
    }

    /**
     * Reads "name=value" pairs separated by the delimiter (or line breaks) into the given map
     * (names and values trimmed; pairs without a name are skipped).
     *
     * @param lowerCaseNames true to put the names in lower case
     * @return the map.
     */
    public static <M extends Map<String, String>> M getPropertiesMap(final M map, final String value,
                                                                    final boolean lowerCaseNames, final char delimiter) {
        if (value == null)
            return map;

        for (String pair : value.split("[" + Pattern.quote(String.valueOf(delimiter)) + "\\r\\n]+")) {
            final int eq = pair.indexOf('=');
            String name = (eq >= 0 ? pair.substring(0, eq) : pair).trim();

            if (name.isEmpty())
                continue;

            if (lowerCaseNames)
                name = name.toLowerCase(Locale.ROOT);

            map.put(name, eq >= 0 ? pair.substring(eq + 1).trim() : "");
        }

        return map;
    }

    /**
     * Finds the value for a name in name=value pairs whose names may be regular expressions: the
     * exact name first, then the first pattern the name matches (case ignored).
     *
     * @return the value found, or the default.
     */
    public static String getOrEvaluateRegex(final Map<String, String> props, final String def, final String name) {
        if (props == null || name == null)
            return def;

        final String value = props.get(name);

        if (value != null)
            return value;

        for (Map.Entry<String, String> entry : props.entrySet()) {
            try {
                if (Pattern.compile(entry.getKey(), Pattern.CASE_INSENSITIVE).matcher(name).matches())
                    return entry.getValue();
            } catch (PatternSyntaxException ex) {
                // a plain name, not a pattern
            }
        }

        return def;
    }

    /**
     * Groups the properties whose names start with the prefix and the separator, by the rest of
     * the name: "ssh.StrictHostKeyChecking" gives the key "StrictHostKeyChecking" with the list
     * of the full property names.
     */
    public static Map<String, List<String>> groupByProperties(final Properties props, final String prefix,
                                                              final char separator) {
        final Map<String, List<String>> ret = new LinkedHashMap<String, List<String>>();

        if (props == null)
            return ret;

        final String start = prefix + separator;

        for (String name : props.stringPropertyNames())
            if (name.startsWith(start) && name.length() > start.length())
                ret.computeIfAbsent(name.substring(start.length()), k -> new ArrayList<String>()).add(name);

        return ret;
    }

    /**
     * Loads properties from a resource of the application class path.
     *
     * @return the properties; empty when there is no such resource.
     */
    public static Properties loadPropsFromClassPath(final String name) throws IOException {
        final Properties props = new Properties();

        try (InputStream in = ClassUtils.getClassLoader().getResourceAsStream(name)) {
            if (in != null)
                props.load(in);
        }

        return props;
    }

    // --------------------------------------------------------------- streams

    /**
     * Reads the whole stream.
     *
     * @param close true to close the stream afterwards
     * @return the bytes; null for a null stream.
     */
    public static byte[] readBytesFromInputStream(final InputStream in, final boolean close) throws IOException {
        if (in == null)
            return null;

        try {
            return in.readAllBytes();
        } finally {
            if (close)
                in.close();
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readStringFromInputStream(final InputStream in) throws IOException {
        final byte[] bytes = readBytesFromInputStream(in, true);

        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    /**
     * @return a stream of the UTF-8 bytes of the text ("" for null).
     */
    public static InputStream getInputStreamFromString(final String value) {
        return new ByteArrayInputStream(makeString(value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return a stream over the value: the stream itself, the bytes, the file's content, or the
     * UTF-8 bytes of its text; null for null.
     */
    public static InputStream value2InputStream(final Object value) throws IOException {
        if (value == null)
            return null;

        if (value instanceof InputStream)
            return (InputStream) value;

        if (value instanceof byte[])
            return new ByteArrayInputStream((byte[]) value);

        if (value instanceof File)
            return new FileInputStream((File) value);

        return getInputStreamFromString(value.toString());
    }

    // ------------------------------------------------------------ exceptions

    /**
     * @return the stack trace as text.
     */
    public static String getStackTraceAsString(final Throwable ex) {
        if (ex == null)
            return "";

        final StringWriter out = new StringWriter();

        ex.printStackTrace(new PrintWriter(out));

        return out.toString();
    }

    /**
     * @return true if the message of the exception or of one of its causes contains the text
     * (case ignored).
     */
    public static boolean exceptionIncludesError(final Throwable ex, final String error) {
        if (error == null)
            return false;

        for (Throwable t = ex; t != null; t = t.getCause() != t ? t.getCause() : null)
            if (t.getMessage() != null && t.getMessage().toLowerCase().contains(error.toLowerCase()))
                return true;

        return false;
    }

    /**
     * @return true if the exception or one of its causes has exactly this message.
     */
    public static boolean isParticularException(final Throwable ex, final String message) {
        for (Throwable t = ex; t != null; t = t.getCause() != t ? t.getCause() : null)
            if (t.getMessage() != null && t.getMessage().equals(message))
                return true;

        return false;
    }

    // ----------------------------------------------------------- environment

    /**
     * @return a new random UUID, e.g. "0f8fad5b-d9cb-469f-a165-70867728950e".
     */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return a new random UUID usable as a name: hex digits only.
     */
    public static String getUUIDName() {
        return getUUID().replace("-", "");
    }

    /**
     * @return true on macOS.
     */
    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    // ------------------------------------------------------------ reflection

    /**
     * Calls a method of the object (of any access) with the given parameter types.
     *
     * @return what the method returned.
     */
    public static Object callAnyMethod(final Object obj, final String name, final Class<?>[] types,
                                       final Object[] args) throws Exception {
        for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                final Method method = cls.getDeclaredMethod(name, types);

                method.setAccessible(true);

                return method.invoke(obj, args);
            } catch (NoSuchMethodException ex) {
                // look in the superclass
            }
        }

        throw new NoSuchMethodException(obj.getClass().getName() + "." + name);
    }

    /**
     * Calls a public static method by class and method name; the first method of that name whose
     * parameters fit the arguments is used. The class is loaded through the application class
     * loader.
     *
     * @return what the method returned.
     */
    public static Object callStatic(final String className, final String name, final Object[] args) throws Exception {
        final Object[] theArgs = args != null ? args : new Object[0];

        for (Method method : ClassUtils.forName(className).getMethods()) {
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != theArgs.length)
                continue;

            final Class<?>[] types = method.getParameterTypes();
            boolean fits = true;

            for (int i = 0; i < types.length && fits; i++)
                fits = theArgs[i] == null ? !types[i].isPrimitive()
                        : box(types[i]).isInstance(theArgs[i]);

            if (fits)
                return method.invoke(null, theArgs);
        }

        throw new NoSuchMethodException(className + "." + name);
    }

    /**
     * Sets a field of the object (of any access, declared in its class or a superclass).
     */
    public static void setAnyField(final Object obj, final String name, final Object value) throws Exception {
        for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                final Field field = cls.getDeclaredField(name);

                field.setAccessible(true);
                field.set(obj, value);

                return;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }

        throw new NoSuchFieldException(obj.getClass().getName() + "." + name);
    }

    private static Class<?> box(final Class<?> type) {
        return type.isPrimitive() ? java.lang.invoke.MethodType.methodType(type).wrap().returnType() : type;
    }
}
