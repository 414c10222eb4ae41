package com.solnolix.util.concurrent;

import com.solnolix.config.SystemConfig;

/**
 * Texts of the concurrency helpers. The values are served from SystemConfig.
 */
public enum ConcurrentResource {
    ERROR_AQUIRING_LOCK("The resource is in use by another process. Please try again later."),

    /** Title of the progress dialog. */
    PROGRESS_TITLE("Please wait"),

    CANCEL_LABEL("Cancel");

    private String _value;

    ConcurrentResource(final String value) {
        _value = value;
    }

    /**
     * @return the value SystemConfig holds for this resource.
     */
    public String getValue() {
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * @return the default text.
     */
    @Override
    public String toString() {
        return _value;
    }
}
