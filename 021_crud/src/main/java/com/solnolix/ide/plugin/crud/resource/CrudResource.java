package com.solnolix.ide.plugin.crud.resource;

import com.solnolix.config.SystemConfig;

/**
 * Resource for crud.
 */
public enum CrudResource {
    CRUD_TITLE("Record Viewer"),
    CRUD_TOOLTIP("Show data set Record"),
    FIRST_TOOLTIP("Go to the First Record"),
    LAST_TOOLTIP("Go to the Last Record"),
    PREV_TOOLTIP("Go to the Previous Record"),
    NEXT_TOOLTIP("Go to the Next Record"),
    CRUD_ICON("com/solnolix/ide/plugin/crud/images/crud.gif"),
    CRUD_DISABLED_ICON("com/solnolix/ide/plugin/crud/images/crud_disabled.gif");

    private String _value;

    /**
     * Instantiates a new resource.
     *
     * @param value the value
     */
    CrudResource(final String value) {
        _value = value;
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public String getValue() {
        // Reads the text from SystemConfig keyed by this constant instead of returning _value, so
        // the result need not match the constructor literal.
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        // Always returns the constructor literal, unlike getValue.
        return _value;
    }
}
