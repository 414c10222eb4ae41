package com.solnolix.util.collector;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Information about the running application: the unique id of its user or installation. On a
 * server each user's data folder is named by {@link #encodeName(String)} of the user's id.
 */
public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * "x" followed by the 40 hex digits of a SHA-1 digest.
     */
    private static final Pattern ENCODED = Pattern.compile("x[0-9a-f]{40}");

    private String _uniqueId;
    private String _appRoot;

    /**
     * @return the unique id, may be null.
     */
    public String getUniqueId() {
        return _uniqueId;
    }

    public void setUniqueId(final String uniqueId) {
        _uniqueId = uniqueId;
    }

    /**
     * @return the root URL of the application's web pages, e.g. "/app/", that file paths are
     * appended to for downloads.
     */
    public String getAppRoot() {
        return _appRoot;
    }

    public void setAppRoot(final String appRoot) {
        _appRoot = appRoot;
    }

    /**
     * Encodes a name (e.g. a user id) into a folder name that hides it: "x" and the hex SHA-1 of
     * the name. The same name always gives the same result.
     */
    public static String encodeName(final String name) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(String.valueOf(name).getBytes(StandardCharsets.UTF_8));
            final StringBuilder buf = new StringBuilder("x");

            for (byte b : digest)
                buf.append(String.format("%02x", b));

            return buf.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @return true if the name has the form {@link #encodeName(String)} gives.
     */
    public static boolean isEncodedName(final String name) {
        return name != null && ENCODED.matcher(name).matches();
    }
}
