package com.solnolix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Stream helpers.
 */
public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Copies all bytes of the input to the output. Neither stream is closed.
     *
     * @return number of bytes copied.
     */
    public static long copy(final InputStream in, final OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    /**
     * Reads all characters of the reader. The reader is not closed.
     *
     * @return the text, never null.
     */
    public static String toString(final Reader reader) throws IOException {
        final StringBuilder buf = new StringBuilder();
        final char[] chars = new char[8192];
        int n;

        while ((n = reader.read(chars)) != -1)
            buf.append(chars, 0, n);

        return buf.toString();
    }
}
