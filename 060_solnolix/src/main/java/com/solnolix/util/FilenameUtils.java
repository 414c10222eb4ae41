package com.solnolix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * File name helpers that work on names as text, for both '/' and '\' separators. A prefix is a
 * drive ("C:", "C:\"), a leading separator ("/") or a UNC server ("\\server\").
 */
public final class FilenameUtils {
    private FilenameUtils() {
    }

    /**
     * @return the name with every '\' turned into '/'; null for null.
     */
    public static String separatorsToUnix(final String path) {
        return path != null ? path.replace('\\', '/') : null;
    }

    /**
     * @return the part after the last separator, e.g. "c.txt" for "a/b/c.txt"; null for null.
     */
    public static String getName(final String fileName) {
        return fileName != null ? fileName.substring(lastSeparator(fileName) + 1) : null;
    }

    /**
     * @return the name without path and extension, e.g. "c" for "a/b/c.txt"; null for null.
     */
    public static String getBaseName(final String fileName) {
        final String name = getName(fileName);

        if (name == null)
            return null;

        final int dot = name.lastIndexOf('.');

        return dot >= 0 ? name.substring(0, dot) : name;
    }

    /**
     * @return the extension without the dot, "" if there is none; null for null.
     */
    public static String getExtension(final String fileName) {
        final String name = getName(fileName);

        if (name == null)
            return null;

        final int dot = name.lastIndexOf('.');

        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * @return prefix and path up to and including the last separator, e.g. "C:\a\" for
     * "C:\a\b.txt", "" for "b.txt"; null for null.
     */
    public static String getFullPath(final String fileName) {
        if (fileName == null)
            return null;

        final int prefix = getPrefixLength(fileName);
        final int last = lastSeparator(fileName);

        return last + 1 >= prefix ? fileName.substring(0, last + 1) : fileName.substring(0, prefix);
    }

    /**
     * @return the path without the prefix, up to and including the last separator, e.g. "a/" for
     * "/a/b.txt"; null for null.
     */
    public static String getPath(final String fileName) {
        if (fileName == null)
            return null;

        final int prefix = getPrefixLength(fileName);
        final int last = lastSeparator(fileName);

        return last + 1 > prefix ? fileName.substring(prefix, last + 1) : "";
    }

    /**
     * Removes double separators and "." and ".." segments; a trailing separator is kept. Separators
     * become '/'.
     *
     * @return the normalized name, or null for null or when ".." goes above the start.
     */
    public static String normalize(final String fileName) {
        return normalize(fileName, true);
    }

    /**
     * As {@link #normalize(String)}, without a trailing separator (a bare prefix keeps its own).
     */
    public static String normalizeNoEndSeparator(final String fileName) {
        return normalize(fileName, false);
    }

    /**
     * Matches a name against a wildcard with '*' (any text) and '?' (one character), case
     * sensitively.
     */
    public static boolean wildcardMatch(final String fileName, final String wildcard) {
        return wildcardMatch(fileName, wildcard, IOCase.SENSITIVE);
    }

    /**
     * Matches a name against a wildcard with '*' (any text) and '?' (one character).
     *
     * @return true if the whole name matches; both null also match.
     */
    public static boolean wildcardMatch(final String fileName, final String wildcard, final IOCase ioCase) {
        if (fileName == null || wildcard == null)
            return fileName == null && wildcard == null;

        final StringBuilder regex = new StringBuilder();
        final StringBuilder literal = new StringBuilder();

        for (char c : wildcard.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }

                regex.append(c == '*' ? ".*" : ".");
            } else
                literal.append(c);
        }

        if (literal.length() > 0)
            regex.append(Pattern.quote(literal.toString()));

        final int flags = ioCase != null && !ioCase.isCaseSensitive()
                ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL : Pattern.DOTALL;

        return Pattern.compile(regex.toString(), flags).matcher(fileName).matches();
    }

    private static String normalize(final String fileName, final boolean keepEndSeparator) {
        if (fileName == null)
            return null;

        final String name = separatorsToUnix(fileName);
        final int prefixLength = getPrefixLength(name);
        final String prefix = name.substring(0, prefixLength);
        final String rest = name.substring(prefixLength);
        final List<String> segments = new ArrayList<String>();

        for (String segment : rest.split("/")) {
            if (segment.isEmpty() || ".".equals(segment))
                continue;

            if ("..".equals(segment)) {
                if (segments.isEmpty())
                    return null;

                segments.remove(segments.size() - 1);
            } else
                segments.add(segment);
        }

        final StringBuilder buf = new StringBuilder(prefix);

        buf.append(String.join("/", segments));

        final boolean endSeparator = rest.endsWith("/") || rest.endsWith("/.") || rest.endsWith("/..")
                || ".".equals(rest) || "..".equals(rest);

        if (keepEndSeparator && endSeparator && !segments.isEmpty())
            buf.append('/');

        return buf.toString();
    }

    /**
     * @return length of the prefix: "/" 1, "C:" 2, "C:/" 3, "//server/" up to the separator after
     * the server, "~user/" up to its separator; 0 for a relative name.
     */
    private static int getPrefixLength(final String fileName) {
        final int len = fileName.length();

        if (len == 0)
            return 0;

        final char c0 = fileName.charAt(0);

        if (c0 == ':')
            return 0;

        if (len >= 2 && fileName.charAt(1) == ':' && Character.isLetter(c0))
            return len > 2 && isSeparator(fileName.charAt(2)) ? 3 : 2;

        if (len > 2 && isSeparator(c0) && isSeparator(fileName.charAt(1)) && !isSeparator(fileName.charAt(2))) {
            int i = 2;

            while (i < len && !isSeparator(fileName.charAt(i)))
                i++;

            return Math.min(i + 1, len);
        }

        if (c0 == '~') {
            int i = 1;

            while (i < len && !isSeparator(fileName.charAt(i)))
                i++;

            return Math.min(i + 1, len);
        }

        return isSeparator(c0) ? 1 : 0;
    }

    private static boolean isSeparator(final char c) {
        return c == '/' || c == '\\';
    }

    private static int lastSeparator(final String fileName) {
        return Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    }
}
