/*
 * Lists the hint, message and icon-path resources of the Describe plugin; getValue looks each one
 * up in SystemConfig using the constant itself as the key, while toString returns the text given
 * in the constant's declaration.
 */
package com.solnolix.ide.plugin.describe.resource;

import com.solnolix.config.SystemConfig;

/**
 * DescribeResource is static class, which contains all resources used by the
 * Describe application.
 */
public enum DescribeResource {
    DESCRIBE_TITLE("Data set Fields"),
    DESCRIBE_HINT("Describe Data Set"),
    DESCRIBE_OBJECT_HINT("Describe Database Object"),
    SELECT_TEXT_MSG("Please select object to describe."),
    RETRIEVING_METADATA("Retrieving metadata..."),
    ERROR_RETRIEVING_METADATA("Error retrieving metadata"),
    DESCRIBE_OBJECT_ICON
            ("com/solnolix/ide/plugin/describe/images/describe_object.gif"),
    DESCRIBE_OBJECT_DISABLED_ICON
            ("com/solnolix/ide/plugin/describe/images/describe_object_disabled.gif"),
    DESCRIBE_ICON
            ("com/solnolix/ide/plugin/describe/images/describe.gif"),
    DESCRIBE_DISABLED_ICON
            ("com/solnolix/ide/plugin/describe/images/describe_disabled.gif");

    private String _value;

    private DescribeResource(String s) {
        _value = s;
    }

    /**
     * The result comes from SystemConfig rather than from _value, so it can differ from what
     * toString returns.
     */
    public String getValue() {
        return SystemConfig.instance().getObjectProperty(this);
    }

    @Override
    public String toString() {
        // Returns the declared text, for example "Describe Data Set" for DESCRIBE_HINT.
        return _value;
    }
}
