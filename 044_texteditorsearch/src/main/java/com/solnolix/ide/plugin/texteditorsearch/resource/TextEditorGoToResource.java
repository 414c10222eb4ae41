/*
 * Names the text and icon paths for the go-to-line command. Each constant carries a built-in
 * default string, and getValue reads the configured value for that constant.
 */
package com.solnolix.ide.plugin.texteditorsearch.resource;

import com.solnolix.config.SystemConfig;

public enum TextEditorGoToResource {
    GO_TO_TITLE("Go To the Line"),
    GO_TO_LINE_TOOLTIP("Go To the Line"),
    LINE_NUMBER_LABEL("Line Number"),
    GO_TO_LINE_ICON("com/solnolix/ide/plugin/texteditorsearch/images/gotoline.gif"),
    GO_TO_LINE_DISABLED_ICON("com/solnolix/ide/plugin/texteditorsearch/images/gotoline_disabled.gif");

    private String _value;

    private TextEditorGoToResource(String value) {
        this._value = value;
    }

    /**
     * Returns the text configured in SystemConfig for this constant.
     */
    public String getValue() {
        return SystemConfig.instance().getObjectProperty(this);
    }

    @Override
    public String toString() {
        // Returns the default text from the constructor, not the configured value. Use getValue
        // for the text that is actually configured.
        return this._value;
    }

}
