/*
 * Defines an enum of UI text and icon-path keys, each constant carrying a built-in string.
 * getValue asks the SystemConfig singleton for the property keyed by the constant itself, while
 * toString returns the string given to the constructor.
 */
package com.solnolix.ui.resource;

import com.solnolix.config.SystemConfig;

/**
 * UiResource encapsulates string resources for UI components. The resources
 * will be served from SystemConfig.
 */
public enum UiResource {
    /**
     * The trailing space lets a caller append the item name directly: this text plus "file.txt"
     * reads "Are you sure you want to delete file.txt".
     */
    CONFIRM_DELETE("Are you sure you want to delete "),

    DEFAULT_INPUT_LABEL("Add Value"),

    NO_DATA_MSG("No Data."),

    FORMAT_NOT_RECOGNIZED_MSG(
            "Format not recognized. Try selecting different format or compression method."),

    CHANGE_LOOK_AND_FEEL_MSG(
            "To see new Look and Feel please save changes and restart application."),

    CANNOT_CREATE_LOOK_AND_FEEL("Cannot instantiate look and feel class."),

    COPY_HINT("Copy"),

    ADD_HINT("Add"),

    DEL_HINT("Delete"),

    UP_HINT("Move Up"),

    DOWN_HINT("Move Down"),

    EDIT_HINT("Edit"),

    SELECT_VALUE_TOOLTIP("Please select Value"),

    SELECT_FILE_TOOLTIP("Please select File"),

    // Labels //
    PREVIEW_TITLE("Preview"),

    CANCEL_LABEL("Cancel"),

    OK_LABEL("OK"),

    CLOSE_LABEL("Close"),
    
    SAVE_LABEL("Save"),
    
    SEARCH_LABEL("Search"),
    
    MODIFIER_LABEL("Modifier"),
    
    KEY_LABEL("Key"),
    
    SHOW_LABEL("Show"),
    
    HIDE_LABEL("Hide"),

    // Icons //
    TAB_CLOSE_ICON("com/solnolix/ui/images/tabclose.gif"),

    /**
     * Like the other icon constants, this holds an image path rather than display text, and
     * toString yields that path unchanged.
     */
    TAB_CLOSE_INACTIVE_ICON("com/solnolix/ui/images/tabcloseinactive.gif"),

    BOOKMARK_ICON("com/solnolix/ui/images/bookmark.png"),

    ADD_ICON("com/solnolix/ui/images/add.gif"),

    ADD_DISABLED_ICON("com/solnolix/ui/images/add_disabled.gif"),

    DEL_ICON("com/solnolix/ui/images/delete.gif"),

    DEL_DISABLED_ICON("com/solnolix/ui/images/delete_disabled.gif"),

    UP_ICON("com/solnolix/ui/images/up.gif"),

    UP_DISABLED_ICON("com/solnolix/ui/images/up_disabled.gif"),

    ARROW_ICON("com/solnolix/ui/images/arrow.png"),

    ARROW_DISABLED_ICON("com/solnolix/ui/images/arrow.png"),

    DOWN_ICON("com/solnolix/ui/images/down.gif"),

    DOWN_DISABLED_ICON("com/solnolix/ui/images/down_disabled.gif"),

    EDIT_ICON("com/solnolix/ui/images/edit.gif"),

    EDIT_DISABLED_ICON("com/solnolix/ui/images/edit_disabled.gif"),

    COPY_ICON("com/solnolix/ui/images/copy.gif"),

    COPY_DISABLED_ICON("com/solnolix/ui/images/copy_disabled.gif"),

    FIND_ICON("com/solnolix/ui/images/find.gif");


    /**
     * Set once in the constructor and read only by toString; getValue never uses it.
     */
    private String _value;

    UiResource(final String value) {
        _value = value;
    }

    /**
     * Returns the value SystemConfig holds for this resource.
     *
     * @return value.
     */
    public String getValue() {
        // The constant itself is the lookup key, so the result is whatever SystemConfig holds for
        // it and may differ from toString.
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * Returns the string representing this UiResource.
     *
     * @return string representing this UiResource.
     */
    @Override
    public String toString() {
        // Concatenating or printing a constant therefore shows the built-in text, not the
        // configured value from getValue.
        return _value;
    }

}
