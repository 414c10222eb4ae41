/*
 * Declares a splitter that is configured from wizard properties and an action. It splits one file,
 * read through a source IoProcessor, into output written through a destination processor, and is
 * then closed.
 */
package com.solnolix.io;

import java.util.Properties;

/**
 * <code>SplitProcessor</code> provides
 * functionality to split files.
 * <p/>
 */

public interface SplitProcessor {

    void configureSplit(Properties wizardProperties, String wizardAction) throws IllegalArgumentException;

    IoStatus split(IoProcessor fromProcessor, IoProcessor toProcessor, String fromFilePath,
                   String fileName, String toPath) throws Exception;

    void close() throws Exception;

    String getAction();

    boolean supportsParallel();
}
