// Stand-in for the XML converter library class com.ddtek.xmlconverter.ConverterFactory, written for
// this project from its caller (ProgressEdiConnector), not from the library.
package com.ddtek.xmlconverter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Makes converters from a URI "converter:EDI[:name=value]...". The options used are element and
 * component (delimiters for EDI that has no header giving them) and strict (yes: envelope counts
 * must match); the others are accepted and have no effect.
 */
public class ConverterFactory {
    /**
     * @return a converter from EDI text to XML
     */
    public ConvertToXML newConvertToXML(final String uri) {
        return new ConvertToXML(options(uri));
    }

    /**
     * @return a converter from XML to EDI text
     */
    public ConvertFromXML newConvertFromXML(final String uri) {
        return new ConvertFromXML(options(uri));
    }

    private static Map<String, String> options(final String uri) {
        final String[] parts = uri == null ? new String[0] : uri.split(":", -1);

        if (parts.length < 2 || !"converter".equalsIgnoreCase(parts[0]) || !"EDI".equalsIgnoreCase(parts[1]))
            throw new IllegalArgumentException("Unknown converter: " + uri);

        final Map<String, String> options = new HashMap<String, String>();

        for (int i = 2; i < parts.length; i++) {
            final int eq = parts[i].indexOf('=');
            if (eq <= 0)
                continue;
            final String name = parts[i].substring(0, eq).toLowerCase(Locale.ROOT);
            String value = parts[i].substring(eq + 1);
            // "component=:" splits into "component=" and ""
            if (value.isEmpty() && i + 1 < parts.length && parts[i + 1].isEmpty()) {
                value = ":";
                i++;
            }
            options.put(name, value);
        }

        return options;
    }
}
