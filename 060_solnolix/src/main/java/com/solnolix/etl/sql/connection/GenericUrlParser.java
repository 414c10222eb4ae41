package com.solnolix.etl.sql.connection;

/**
 * Finds the host and port in a connection URL ("proto://[user:pwd@]host[:port]rest" or
 * "proto:...@host:port[rest]") and builds the URL again with another host and port.
 */
public class GenericUrlParser {
    private final int _defaultPort;
    private final boolean _hasUserInfo;

    private String _url;
    private String _prefix;
    private String _userInfo;
    private String _host;
    private int _port;
    private String _theRest;

    /**
     * @param defaultPort port used when the URL names none, -1 for none
     * @param hasUserInfo true if "user:password@" may precede the host
     */
    public GenericUrlParser(final int defaultPort, final boolean hasUserInfo) {
        _defaultPort = defaultPort;
        _hasUserInfo = hasUserInfo;
    }

    /**
     * Parses the URL.
     */
    public void setUrl(final String url) {
        _url = url;
        _prefix = null;
        _userInfo = null;
        _host = null;
        _port = getDefaultPort(url);
        _theRest = null;

        if (url == null)
            return;

        int start = url.indexOf("//");

        if (start >= 0)
            start += 2;
        else {
            start = url.indexOf('@');

            if (start < 0)
                return;

            start++;
        }

        int end = start;

        while (end < url.length() && "/;?".indexOf(url.charAt(end)) < 0)
            end++;

        String authority = url.substring(start, end);
        _prefix = url.substring(0, start);

        if (_hasUserInfo && authority.lastIndexOf('@') >= 0) {
            _userInfo = authority.substring(0, authority.lastIndexOf('@'));
            authority = authority.substring(authority.lastIndexOf('@') + 1);
        }

        int hostEnd = authority.startsWith("[") ? authority.indexOf(']') + 1 : authority.indexOf(':');

        if (hostEnd <= 0)
            hostEnd = authority.indexOf(':') > 0 ? authority.indexOf(':') : authority.length();

        _host = authority.substring(0, hostEnd);

        String rest = authority.substring(hostEnd);

        if (rest.startsWith(":")) {
            int digits = 1;

            while (digits < rest.length() && Character.isDigit(rest.charAt(digits)))
                digits++;

            if (digits > 1) {
                _port = Integer.parseInt(rest.substring(1, digits));
                rest = rest.substring(digits);
            }
        }

        _theRest = rest + url.substring(end);
    }

    /**
     * @return port used when the URL names none.
     */
    protected int getDefaultPort(final String url) {
        return _defaultPort;
    }

    /**
     * @return the parsed URL.
     */
    public String getUrl() {
        return _url;
    }

    /**
     * @return the URL with another host and port, or the parsed URL when no host was found.
     */
    public String getUrl(final String host, final int port) {
        if (_host == null)
            return _url;

        return _prefix + (_userInfo != null ? _userInfo + "@" : "") + host + (port >= 0 ? ":" + port : "") +
                _theRest;
    }

    /**
     * @return the host, null if the URL names none.
     */
    public String getHost() {
        return _host;
    }

    /**
     * @return the port, the default port when the URL names none.
     */
    public int getPort() {
        return _port;
    }

    /**
     * @return what follows host and port, e.g. "/sales?ssl=true".
     */
    public String getTheRest() {
        return _theRest;
    }

    /**
     * @return "user:password" before the host, null if none.
     */
    public String getUserInfo() {
        return _userInfo;
    }
}
