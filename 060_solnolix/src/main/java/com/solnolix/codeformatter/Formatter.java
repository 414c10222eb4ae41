package com.solnolix.codeformatter;

import com.solnolix.ext.ExtensionModule;
import com.solnolix.util.AnyMessage;
import com.solnolix.util.ObjectStorage;

import java.io.Serializable;

/**
 * A Formatter interface.
 *
 */
public interface Formatter extends ExtensionModule, Serializable {
    /**
     * Format source code.
     *
     * @param lang    language
     * @param source  the source code to format
     * @param props   the properties
     * @param message execution message
     * @return the formatted source code
     */
    String format(String lang, String source, ObjectStorage props,
                  AnyMessage<String> message);

    /**
     * Get supported languages.
     *
     * @return languages
     */
    String[] getLangs();
}
