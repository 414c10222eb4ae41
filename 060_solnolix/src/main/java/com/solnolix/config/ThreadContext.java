package com.solnolix.config;

import java.io.Serializable;
import java.util.Map;

/**
 * Per-request values (tenant, user and request properties) that SystemConfig keeps for the thread
 * serving the request. Its properties win over every other property source while it is set.
 */
public class ThreadContext implements Serializable {
    private String _tenant;
    private String _userName;
    private Map<String, String> _properties;

    /**
     * @return tenant of the request, may be null.
     */
    public String getTenant() {
        return _tenant;
    }

    public void setTenant(final String value) {
        _tenant = value;
    }

    /**
     * @return user of the request, may be null.
     */
    public String getUserName() {
        return _userName;
    }

    public void setUserName(final String value) {
        _userName = value;
    }

    /**
     * @return the request properties as set, not a copy; may be null.
     */
    public Map<String, String> getProperties() {
        return _properties;
    }

    public void setProperties(final Map<String, String> value) {
        _properties = value;
    }
}
