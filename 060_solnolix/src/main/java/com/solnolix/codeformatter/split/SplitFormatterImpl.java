/*
 * Reformats text registered under the "split" language by passing it to Utils.formatBySplitting
 * with a semicolon, a newline, two true flags and the double and single quote characters; input
 * that Utils.isNothing rejects, or any exception from that call, comes back unchanged. The other
 * methods give fixed metadata, with no configuration files or icon.
 */
package com.solnolix.codeformatter.split;

import com.solnolix.codeformatter.Formatter;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.util.AnyMessage;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

/**
 * A Split Formatter implementation.
 *
 */

public class SplitFormatterImpl implements Formatter {
    private static final String[] LANGS = {"split"};

    @Override
    public int compareTo(ExtensionModule ext) {
        // Ordering among extension modules is delegated to ExtUtils.compareTo, as in the other
        // formatters.
        return ExtUtils.compareTo(this, ext);
    }

    @Override
    public String format(String lang, String source, ObjectStorage props, AnyMessage<String> message) {
        if (Utils.isNothing(source))
            return source;

        try {
            return Utils.formatBySplitting(source, ';', '\n', true, true, new char[]{'"', '\''});
        } catch (Exception ex) {
            // Returning the source means a failure never loses the caller's text.
            return source;
        }
    }

    @Override
    public String[] getLangs() {
        return LANGS;
    }

    @Override
    public String getConfigFileName() {
        return null;
    }

    @Override
    public String getLicensePropertyName() {
        return null;
    }

    @Override
    public String getXmlConfigFileName() {
        return null;
    }

    @Override
    public String getVendor() {
        return "Solnolix";
    }

    @Override
    public String getDisplayName() {
        return "Splitter";
    }

    @Override
    public String getIconPath() {
        return null;
    }

    @Override
    public int getExtensionRank() {
        return 10000;
    }

    @Override
    public String getVersion() {
        return "5.0";
    }

    @Override
    public String getType() {
        return "Code Formatter";
    }

    @Override
    public String getLocalUnitClassPath() {
        return null;
    }
}
