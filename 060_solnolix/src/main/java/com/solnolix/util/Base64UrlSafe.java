package com.solnolix.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 with the URL and file name safe alphabet ('-' and '_'), without padding.
 */
public final class Base64UrlSafe {
    private Base64UrlSafe() {
    }

    /**
     * Encodes the UTF-8 bytes of the text. Null gives null.
     */
    public static String encodeBase64(final String text) {
        return text != null ? java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(text.getBytes(StandardCharsets.UTF_8)) : null;
    }
}
