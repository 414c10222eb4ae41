package com.solnolix.ui.common;

import com.solnolix.util.Utils;

/**
 * A text editor that holds code in a language (and dialect), so formatters and snippets can work
 * on it.
 */
public interface CodeTextEditor extends TextEditor {

    /**
     * Releases what the editor holds. Editors that hold nothing keep this default.
     */
    default void free() {
    }

    /**
     * @return dialect of the language, or null.
     */
    String getDialect();

    /**
     * @return language of the code, for example "sql" or "xml".
     */
    String getLang();

    /**
     * @return the selected text, or the whole text when nothing is selected.
     */
    default String getTextToExecute() {
        final String text = getSelectedText();

        return Utils.isNothing(text) ? getText() : text;
    }
}
