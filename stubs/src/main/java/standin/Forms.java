// Part of the local stand-in servers under standin.*: reads the form and query text of their requests;
// written for this project.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form and query encoding as the stand-in servers read it.
 */
public final class Forms {
    private Forms() {
    }

    /**
     * Reads "a=1&amp;b=2" (form or query encoding); null or "" gives no pairs.
     */
    public static Map<String, String> parse(final String text) {
        final Map<String, String> ret = new LinkedHashMap<>();
        if (text == null)
            return ret;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            final int eq = pair.indexOf('=');
            ret.put(URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8),
                    eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "");
        }
        return ret;
    }
}
