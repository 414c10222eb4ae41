package com.solnolix.util;

import com.solnolix.config.SystemConfig;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL helpers. They work on the text of a URL, so any protocol is accepted ("mllp://",
 * "sftp://", "gs://"...).
 */
public final class UrlUtils {
    /**
     * Parts of a URL as {@link #parseUrl(String)} gives them.
     */
    public enum URL_PARTS {
        /** The protocol, e.g. "https". */
        PROTOCOL,
        /** User name given in the URL. */
        USER,
        /** Password given in the URL. */
        PASSWORD,
        HOST,
        PORT,
        /** The path, e.g. "/a/b.txt". */
        PATH,
        /** The query, without the '?'. */
        QUERY,
        /** The path with the query, as requested from the server, e.g. "/a/b.txt?x=1". */
        FILENAME
    }

    /**
     * protocol://authority path ?query #fragment
     */
    private static final Pattern URL = Pattern.compile("^([A-Za-z][A-Za-z0-9+.\\-]*)://([^/?#]*)([^?#]*)(?:\\?([^#]*))?(?:#.*)?$",
            Pattern.DOTALL);

    private UrlUtils() {
    }

    /**
     * @return true if the text has the form protocol://...
     */
    public static boolean isUrl(final String url) {
        return url != null && URL.matcher(url.trim()).matches();
    }

    /**
     * Splits a URL of the form protocol://[user[:password]@]host[:port][/path][?query] into its
     * parts. Absent parts are not in the map.
     *
     * @throws MalformedURLException if the text has no protocol://
     */
    public static Map<URL_PARTS, String> parseUrl(final String url) throws MalformedURLException {
        final Matcher m = url != null ? URL.matcher(url.trim()) : null;

        if (m == null || !m.matches())
            throw new MalformedURLException("Not a URL: " + url);

        final Map<URL_PARTS, String> parts = new EnumMap<URL_PARTS, String>(URL_PARTS.class);

        put(parts, URL_PARTS.PROTOCOL, m.group(1).toLowerCase());

        String authority = m.group(2);
        final int at = authority.lastIndexOf('@');

        if (at >= 0) {
            final String userInfo = authority.substring(0, at);
            final int colon = userInfo.indexOf(':');

            put(parts, URL_PARTS.USER, decode(colon >= 0 ? userInfo.substring(0, colon) : userInfo));

            if (colon >= 0)
                put(parts, URL_PARTS.PASSWORD, decode(userInfo.substring(colon + 1)));

            authority = authority.substring(at + 1);
        }

        final int colon = authority.startsWith("[") ? authority.indexOf(':', authority.indexOf(']'))
                : authority.lastIndexOf(':');

        put(parts, URL_PARTS.HOST, colon >= 0 ? authority.substring(0, colon) : authority);

        if (colon >= 0)
            put(parts, URL_PARTS.PORT, authority.substring(colon + 1));

        put(parts, URL_PARTS.PATH, m.group(3));
        put(parts, URL_PARTS.QUERY, m.group(4));
        put(parts, URL_PARTS.FILENAME, m.group(3) + (m.group(4) != null ? "?" + m.group(4) : ""));

        return parts;
    }

    /**
     * @return one part of the URL, null if it has none.
     * @throws MalformedURLException if the text has no protocol://
     */
    public static String parseUrl(final String url, final URL_PARTS part) throws MalformedURLException {
        return parseUrl(url).get(part);
    }

    /**
     * Splits "host[:port][/file]" (with or without a protocol) by hand, for URLs parseUrl rejects.
     *
     * @return host, and as value the port and the file (each null when absent).
     */
    public static TypedKeyValue<String, TypedKeyValue<String, String>> getHostPortAndFile(final String url) {
        final TypedKeyValue<String, String> urlAndPath = getUrlAndPath(url);
        String host = urlAndPath.getKey();
        String port = null;

        final int at = host != null ? host.lastIndexOf('@') : -1;

        if (at >= 0)
            host = host.substring(at + 1);

        final int colon = host != null ? host.lastIndexOf(':') : -1;

        if (colon >= 0) {
            port = host.substring(colon + 1);
            host = host.substring(0, colon);
        }

        final String path = urlAndPath.getValue();
        final String file = path != null && path.length() > 1 ? path.substring(1) : null;

        return new TypedKeyValue<String, TypedKeyValue<String, String>>(host,
                new TypedKeyValue<String, String>(port, file));
    }

    /**
     * Splits a URL into where it points and the path there, without the protocol: "gs://b/d/f"
     * gives "b" and "/d/f", "host:6380/data" gives "host:6380" and "/data".
     */
    public static TypedKeyValue<String, String> getUrlAndPath(final String url) {
        return getUrlAndPath(url, true);
    }

    /**
     * Splits a URL into where it points ([protocol://]authority) and the path there (from the
     * first '/' after the authority, with any query; null if there is none).
     *
     * @param stripProtocol true to leave the protocol out of the key
     */
    public static TypedKeyValue<String, String> getUrlAndPath(final String url, final boolean stripProtocol) {
        if (url == null)
            return new TypedKeyValue<String, String>(null, null);

        final String theUrl = url.trim();
        final int sep = theUrl.indexOf("://");
        final String protocol = sep >= 0 ? theUrl.substring(0, sep + 3) : "";
        final String rest = sep >= 0 ? theUrl.substring(sep + 3) : theUrl;
        final int slash = rest.indexOf('/');

        final String authority = slash >= 0 ? rest.substring(0, slash) : rest;
        final String path = slash >= 0 ? rest.substring(slash) : null;

        return new TypedKeyValue<String, String>((stripProtocol ? "" : protocol) + authority, path);
    }

    /**
     * Same as {@link #getUrlAndPath(String, boolean)} with the protocol kept.
     */
    public static TypedKeyValue<String, String> parseUrlWithPath(final String url) {
        return getUrlAndPath(url, false);
    }

    /**
     * Splits a URL into the URL of its folder (ending with '/') and the file name after the last
     * '/' ("" if the URL ends with '/').
     *
     * @param stripProtocol true to leave the protocol out of the key
     */
    public static TypedKeyValue<String, String> getUrlWithPathAndFile(final String url, final boolean stripProtocol) {
        final TypedKeyValue<String, String> urlAndPath = getUrlAndPath(url, stripProtocol);
        final String path = urlAndPath.getValue();

        if (path == null)
            return new TypedKeyValue<String, String>(urlAndPath.getKey() + "/", "");

        final int last = path.lastIndexOf('/');

        return new TypedKeyValue<String, String>(urlAndPath.getKey() + path.substring(0, last + 1),
                path.substring(last + 1));
    }

    /**
     * Puts the protocol (when the URL has none) and the user name and password (URL-encoded,
     * when a user is given and the URL has no credentials) into the URL, e.g.
     * "mongodb://user:pwd@host:27017/db".
     */
    public static String getUrlWithProtocolUserNameAndPassword(final String url, final String protocol,
                                                               final String user, final String password) {
        String theUrl = Utils.makeString(url).trim();
        final int sep = theUrl.indexOf("://");

        if (sep < 0)
            theUrl = protocol + "://" + theUrl;

        final int start = theUrl.indexOf("://") + 3;
        final int end = indexOfAny(theUrl, start, "/?#");
        final boolean hasCredentials = theUrl.substring(start, end).contains("@");

        if (Utils.isNothing(user) || hasCredentials)
            return theUrl;

        final String credentials = encode(user) + (password != null ? ":" + encode(password) : "") + "@";

        return theUrl.substring(0, start) + credentials + theUrl.substring(start);
    }

    /**
     * @return the text without its leading '/' characters; null for null.
     */
    public static String stripLeadingSlash(final String path) {
        if (path == null)
            return null;

        int i = 0;

        while (i < path.length() && path.charAt(i) == '/')
            i++;

        return path.substring(i);
    }

    /**
     * URL-encodes each part of a path; the '/' between them stay, spaces become %20.
     */
    public static String urlEncode(final String path) {
        if (path == null)
            return null;

        final String[] parts = path.split("/", -1);
        final List<String> encoded = new ArrayList<String>();

        for (String part : parts)
            encoded.add(encode(part));

        return String.join("/", encoded);
    }

    /**
     * Reads a query string "a=1&amp;b=2&amp;a=3" (any text up to a '?' is skipped) into names and
     * their values in order; names and values are URL-decoded.
     */
    public static Map<String, List<String>> decodeUrlQuery(final String query) {
        final Map<String, List<String>> ret = new LinkedHashMap<String, List<String>>();

        if (Utils.isNothing(query))
            return ret;

        final int q = query.indexOf('?');
        final String theQuery = q >= 0 && query.indexOf('=') > q ? query.substring(q + 1) : query;

        for (String pair : theQuery.split("&")) {
            if (pair.isEmpty())
                continue;

            final int eq = pair.indexOf('=');
            final String name = decode(eq >= 0 ? pair.substring(0, eq) : pair);
            final String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";

            ret.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }

        return ret;
    }

    /**
     * @return the file URL of a local file name, e.g. "file:/tmp/a.xml".
     */
    public static String fileName2Url(final String fileName) {
        return new File(fileName).toURI().toString();
    }

    /**
     * @return true if the URL contains the token, e.g. "file:" in "jdbc:h2:file:data/db".
     */
    public static boolean hasUrlToken(final String token, final String url) {
        return url != null && token != null && url.contains(token);
    }

    /**
     * Resolves the path that follows the token in the URL against the application folders (see
     * SystemConfig.getPathUsingAppFolders), with '/' separators; the rest of the URL stays.
     */
    public static String getUrl(final String token, final String url) {
        if (!hasUrlToken(token, url))
            return url;

        final int index = url.indexOf(token) + token.length();
        final String path = url.substring(index);
        final int end = indexOfAny(path, 0, ";?");
        final String resolved = SystemConfig.instance().getPathUsingAppFolders(path.substring(0, end));

        return url.substring(0, index) + FilenameUtils.separatorsToUnix(resolved) + path.substring(end);
    }

    private static void put(final Map<URL_PARTS, String> parts, final URL_PARTS part, final String value) {
        if (!Utils.isNothing(value))
            parts.put(part, value);
    }

    private static int indexOfAny(final String text, final int from, final String chars) {
        for (int i = from; i < text.length(); i++)
            if (chars.indexOf(text.charAt(i)) >= 0)
                return i;

        return text.length();
    }

    private static String encode(final String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String decode(final String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return text;
        }
    }
}
