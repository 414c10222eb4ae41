/*
 * Names the labels, tooltip, title and icon paths for the search-and-replace form. Each constant
 * stores a default string for toString, while getValue asks SystemConfig for the entry keyed by
 * the constant itself.
 */
package com.solnolix.ide.plugin.texteditorsearch.resource;

import com.solnolix.config.SystemConfig;

public enum TextEditorSearchResource {
    SEARCH_TITLE("Search/Replace"),
    SEARCH_TOOLTIP("Search and Replace"),
    SEARCH_LABEL("Search"),
    REPLACE_LABEL("Replace"),
    DIRECTION_LABEL("Direction"),
    SCOPE_LABEL("Scope"),
    CASE_LABEL("Case Sensitive"),
    USE_REGEXP_LABEL("Use Regular Expressions"),
    WHOLE_WORD_LABEL("Whole Word"),
    SEARCH_BTN_LABEL("Search"),
    REPLACE_BTN_LABEL("Replace"),
    REPLACE_ALL_BTN_LABEL("Replace All"),
    SEARCH_ICON("com/solnolix/ide/plugin/texteditorsearch/images/searchtext.png"),
    SEARCH_DISABLED_ICON("com/solnolix/ide/plugin/texteditorsearch/images/searchtext_disabled.gif");

    private String _value;

    private TextEditorSearchResource(String value) {
        this._value = value;
    }

    /**
     * Reads the configured value for this constant from SystemConfig.
     */
    public String getValue() {
        return SystemConfig.instance().getObjectProperty(this);
    }

    @Override
    public String toString() {
        // Gives the constructor default. For example, CASE_LABEL.toString() is always "Case
        // Sensitive", whatever SystemConfig holds for that constant.
        return this._value;
    }

}
