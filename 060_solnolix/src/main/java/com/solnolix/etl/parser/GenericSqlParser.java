/*
 * Splits a script into statements in one left-to-right scan. Quoted text, comments and
 * dollar-quoted bodies are copied whole into the current statement, so delimiters inside them
 * never split. A ';' or a line holding only "/" or "go" flushes the statement through add, which
 * trims it and drops empty or comment-only text. An unterminated quote, block comment or dollar
 * body runs to the end of the script.
 */
package com.solnolix.etl.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL scripts on ';' and on lines that hold only "/" or "go" (any case). Delimiters
 * inside quoted text ('...', "...", `...`, [...]), comments (-- and /* *&#47;) and
 * PostgreSQL dollar-quoted bodies ($tag$...$tag$) do not split.
 */
public class GenericSqlParser implements SqlParser {

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] split(final String sql) {
        final List<String> ret = new ArrayList<String>();

        // Null yields an empty array before any scanning.
        if (sql == null)
            return new String[0];

        final StringBuilder current = new StringBuilder();
        final int len = sql.length();
        int i = 0;

        while (i < len) {
            final char c = sql.charAt(i);

            if (c == '\'' || c == '"' || c == '`' || c == '[') {
                final char close = c == '[' ? ']' : c;
                int end = i + 1;

                while (end < len) {
                    if (sql.charAt(end) == close) {
                        // a doubled quote is an escaped quote
                        if (close != ']' && end + 1 < len && sql.charAt(end + 1) == close) {
                            end += 2;
                            continue;
                        }

                        // For ']' a doubled close is not an escape, so "]]" ends at the first
                        // bracket.
                        break;
                    }

                    end++;
                }

                // end + 1 keeps the closing quote; min guards an unterminated quote, e.g. "'abc"
                // gives end 4 = len, so the rest is taken as text.
                end = Math.min(end + 1, len);
                current.append(sql, i, end);
                i = end;
            } else if (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-') {
                // The newline is left unconsumed so the next pass can test the following line as a
                // delimiter line.
                int end = sql.indexOf('\n', i);

                end = end < 0 ? len : end;
                current.append(sql, i, end);
                i = end;
            } else if (c == '/' && i + 1 < len && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);

                // An unclosed block comment swallows the rest of the script.
                end = end < 0 ? len : end + 2;
                current.append(sql, i, end);
                i = end;
            } else if (c == '$' && dollarTag(sql, i) != null) {
                final String tag = dollarTag(sql, i);
                int end = sql.indexOf(tag, i + tag.length());

                end = end < 0 ? len : end + tag.length();
                current.append(sql, i, end);
                i = end;
            } else if (c == ';') {
                // The ';' itself is not kept in the statement.
                add(ret, current);
                i++;
            } else if ((c == '\n' || i == 0) && isDelimiterLine(sql, c == '\n' ? i + 1 : i)) {
                // a line holding only "/" or "go" ends the statement; the line itself is skipped
                final int start = c == '\n' ? i + 1 : i;
                // i == 0 covers a first line with no newline before it; e.g. "select 1\ngo\nselect
                // 2" flushes "select 1" at the first newline and resumes at the second.
                int end = sql.indexOf('\n', start);

                add(ret, current);
                // A delimiter line without a trailing newline ends the scan.
                i = end < 0 ? len : end;
            } else {
                current.append(c);
                i++;
            }
        }

        // Flushes the last statement, which needs no delimiter.
        add(ret, current);

        return ret.toArray(new String[0]);
    }

    private static void add(final List<String> list, final StringBuilder current) {
        final String statement = current.toString().trim();

        // A statement such as "-- note" alone is dropped.
        if (statement.length() > 0 && !isOnlyComments(statement))
            list.add(statement);

        current.setLength(0);
    }

    private static boolean isOnlyComments(final String statement) {
        String rest = statement;

        while (rest.length() > 0) {
            if (rest.startsWith("--")) {
                final int end = rest.indexOf('\n');
                // An unterminated comment leaves nothing else, so it counts as comments only.
                rest = end < 0 ? "" : rest.substring(end + 1).trim();
            } else if (rest.startsWith("/*")) {
                final int end = rest.indexOf("*/");
                rest = end < 0 ? "" : rest.substring(end + 2).trim();
            } else
                return false;
        }

        return true;
    }

    private static boolean isDelimiterLine(final String sql, final int start) {
        int end = sql.indexOf('\n', start);
        end = end < 0 ? sql.length() : end;

        final String line = sql.substring(start, end).trim();

        // The line is trimmed, so "  GO  " matches but "go;" does not.
        return "/".equals(line) || "go".equalsIgnoreCase(line);
    }

    /**
     * @return the dollar quote tag starting at the position ("$$" or "$name$"), or null.
     */
    private static String dollarTag(final String sql, final int start) {
        // "$1" style parameters are not tags
        if (start > 0 && Character.isLetterOrDigit(sql.charAt(start - 1)))
            return null;

        int end = start + 1;

        while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
            // A digit right after '$' rejects "$1"-style parameters.
            if (end == start + 1 && Character.isDigit(sql.charAt(end)))
                return null;

            end++;
        }

        // The tag needs a closing '$': "$$" and "$body$" qualify, "$a b" gives null.
        return end < sql.length() && sql.charAt(end) == '$' ? sql.substring(start, end + 1) : null;
    }
}
