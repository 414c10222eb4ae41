package com.solnolix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 encoding with options.
 */
public final class Base64 {
    /** No options: lines are broken every 76 characters. */
    public static final int NO_OPTIONS = 0;
    /** Compress the bytes with gzip before encoding. */
    public static final int GZIP = 2;
    /** Do not break lines; needed for header values such as HTTP basic authentication. */
    public static final int DONT_BREAK_LINES = 8;

    private Base64() {
    }

    /**
     * Encodes the bytes.
     *
     * @param source  bytes to encode
     * @param options NO_OPTIONS, or GZIP and/or DONT_BREAK_LINES combined with |
     * @return the encoded text.
     */
    public static String encodeBytes(byte[] source, final int options) {
        if ((options & GZIP) != 0) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();

            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(source);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }

            source = out.toByteArray();
        }

        return (options & DONT_BREAK_LINES) != 0
                ? java.util.Base64.getEncoder().encodeToString(source)
                : java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(source);
    }
}
