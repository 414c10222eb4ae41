package com.solnolix.security;

import java.io.Serializable;

/**
 * Result of a login: the security context of the user, or a message why there is none.
 */
public class SecurityModel implements Serializable {
    private String _message;
    private SecurityContext _securityContext;

    public String getMessage() {
        return _message;
    }

    public SecurityContext getSecurityContext() {
        return _securityContext;
    }

    public void setMessage(final String value) {
        _message = value;
    }

    public void setSecurityContext(final SecurityContext value) {
        _securityContext = value;
    }
}
