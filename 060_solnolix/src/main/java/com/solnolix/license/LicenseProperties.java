package com.solnolix.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Class representing a license as a set of strings.
 */
@SuppressWarnings("JavadocReference")
public final class LicenseProperties extends Properties {
    /**
     * Creates empty object of LicenseProperties.
     */
    public LicenseProperties() {
    }

    /**
     * Creates LicenseProperties as a copy of a supplied properties.
     *
     * @param properties - properties to copy from.
     */
    public LicenseProperties(final Properties properties) {
        if (properties != null) {
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                // Every key and value is copied through toString, so non-string entries are stored
                // as strings.
                setProperty(entry.getKey().toString(), entry.getValue()
                        .toString());
            }
        }
    }

    /**
     * Returns a string representing this object without "signature" field.
     *
     * @return String representing a license.
     */
    @SuppressWarnings("deprecation")
    public String toString() {
        StringBuffer sb = new StringBuffer();
        List<String> names = new ArrayList<>();

        Iterator enumerator = keySet().iterator();

        while (enumerator.hasNext()) {
            // Names are trimmed first, so a key such as " signature " is also skipped.
            String name = enumerator.next().toString().trim();
            // skip signature
            if (!"signature".equalsIgnoreCase(name))
                names.add(name);
        }

        // Sorting makes the output independent of hash order, so equal property sets always give
        // the same string.
        Collections.sort(names);

        enumerator = names.iterator();

        while (enumerator.hasNext()) {
            Object name = enumerator.next();
            Object o = getProperty(name.toString());

            // Pairs are joined with no separator between entries, and values are trimmed.
            sb.append(name.toString()).append("=").append(
                    o.toString().trim());
        }

        return sb.toString();
    }
}
