package com.solnolix.ide.plugin.snippets.resource;

import com.solnolix.config.SystemConfig;

/**
 * User texts and icons of the snippets plugin. The values are served from SystemConfig.
 */
public enum SnippetsResource {
    SNIPPETS_TOOLTIP("Code Snippets"),

    SNIPPETS_ICON("com/solnolix/ide/plugin/snippets/images/snippets.gif"),

    SNIPPETS_DISABLED_ICON("com/solnolix/ide/plugin/snippets/images/snippets_disabled.gif"),

    ERROR_SAVING_CODE_EXAMPLE("Error saving code snippet."),

    ERROR_DELETING_CODE_EXAMPLE("Error deleting code snippet.");

    private String _value;

    SnippetsResource(final String value) {
        _value = value;
    }

    /**
     * Returns the value SystemConfig holds for this resource.
     *
     * @return value
     */
    public String getValue() {
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * Returns the default text.
     *
     * @return default text
     */
    @Override
    public String toString() {
        return _value;
    }
}
