package com.solnolix.security.resource;

import com.solnolix.config.SystemConfig;

/**
 * User texts of the security module. The texts are served from SystemConfig.
 */
public enum SecurityResource {
    CANNOT_INIT("Cannot read the roles from the security service."),

    CANNOT_INIT_NO_SERVICE("Cannot find the security service."),

    CANNOT_LOGIN("Cannot log in."),

    USER_NOT_FOUND("User not found."),

    WRONG_PASSWORD("Wrong password."),

    USER_HAS_NO_PERMISSIONS("User has no roles assigned."),

    PASSWORDS_DO_NOT_MATCH("Password and confirmed password do not match.");

    private final String _value;

    SecurityResource(final String value) {
        _value = value;
    }

    /**
     * @return the value SystemConfig holds for this resource.
     */
    public String getValue() {
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * @return the built-in text.
     */
    @Override
    public String toString() {
        return _value;
    }
}
