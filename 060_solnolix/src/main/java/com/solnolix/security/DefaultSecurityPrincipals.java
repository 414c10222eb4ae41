/*
 * A serializable holder for a user's first name, last name and e-mail, each null until set.
 * SecurityContext reads and writes it through its principals attributes.
 */
package com.solnolix.security;

import java.io.Serializable;

/**
 * Who the user is: name and e-mail.
 */
public class DefaultSecurityPrincipals implements Serializable {
    private String _firstName;
    private String _lastName;
    private String _email;

    public String getEmail() {
        return _email;
    }

    public String getFirstName() {
        return _firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setEmail(final String value) {
        _email = value;
    }

    public void setFirstName(final String value) {
        _firstName = value;
    }

    public void setLastName(final String value) {
        _lastName = value;
    }
}
