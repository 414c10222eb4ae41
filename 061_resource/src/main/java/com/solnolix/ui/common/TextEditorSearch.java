package com.solnolix.ui.common;

/**
 * Search and replace request handed to a {@link TextEditor}: what to find, what to put in its
 * place and how to look for it.
 */
public interface TextEditorSearch {

    /**
     * @return true when the search is case sensitive.
     */
    Boolean getCaseSens();

    /**
     * @return 0 searches forward, 1 searches back.
     */
    Integer getDirection();

    /**
     * @return true when the search string is a regular expression.
     */
    Boolean getRegExp();

    /**
     * @return replacement text.
     */
    String getReplaceStr();

    /**
     * @return 0 starts at the start of the document, 1 at the cursor position.
     */
    Integer getScope();

    /**
     * @return text to find.
     */
    String getSearchStr();

    /**
     * @return true when only whole words match.
     */
    Boolean getWholeWord();

    /**
     * @return true until the first search of this request has run; the scope applies only then.
     */
    boolean isFirst();

    /**
     * Marks whether the next search is the first one of this request.
     *
     * @param value flag.
     */
    void setFirst(boolean value);
}
