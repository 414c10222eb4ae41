/*
 * Pretty-prints JSON text by passing it to the json-io library's JsonWriter.formatJson, with empty
 * input and any exception from that call both returning the source unchanged. The other methods
 * supply fixed metadata for the extension framework, with no XML configuration or icon.
 */
package com.solnolix.codeformatter.json;

import com.cedarsoftware.util.io.JsonWriter;
import com.solnolix.codeformatter.Formatter;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.util.AnyMessage;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

/**
 * A Json Formatter implementation.
 *
 */

public class JsonFormatterImpl implements Formatter {
    /**
     * The lowercase "json" is the one language name this formatter reports.
     */
    private static final String[] LANGS = {"json"};

    @Override
    public int compareTo(ExtensionModule ext) {
        // Ordering among extension modules is delegated to ExtUtils.compareTo.
        return ExtUtils.compareTo(this, ext);
    }

    @Override
    public String format(String lang, String source, ObjectStorage props, AnyMessage<String> message) {
        // Input that Utils.isNothing rejects is returned as given, skipping the library call.
        if (Utils.isNothing(source))
            return source;

        try {
            return JsonWriter.formatJson(source);
        } catch (Exception ex) {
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
        return "JSON Code Formatter";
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
