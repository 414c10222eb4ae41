package com.solnolix.ide.security.resource;

import com.solnolix.config.SystemConfig;

/**
 * Texts of the IDE login form. The values are served from SystemConfig.
 */
public enum SecurityResource {
    /**
     * Followed directly by the version number.
     */
    VERSION_LABEL("Version "),

    USER_LABEL("User"),

    PASSWORD_LABEL("Password"),

    LOGIN_LABEL("Login");

    private final String _value;

    SecurityResource(final String value) {
        _value = value;
    }

    /**
     * Returns the value SystemConfig holds for this resource.
     *
     * @return value.
     */
    public String getValue() {
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * Returns the default text.
     *
     * @return default text.
     */
    @Override
    public String toString() {
        return _value;
    }
}
