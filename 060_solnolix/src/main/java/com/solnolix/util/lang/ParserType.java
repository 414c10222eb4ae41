package com.solnolix.util.lang;

/**
 * A language a text editor can highlight and check, e.g. SQL or XML.
 */
public interface ParserType {
    /**
     * @return the name of the language as shown to the user and stored with a file, e.g. "SQL";
     * "None" for plain text.
     */
    String getName();
}
