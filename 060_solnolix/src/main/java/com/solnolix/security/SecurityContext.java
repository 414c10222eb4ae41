/*
 * Holds the logged-in user's credentials, principals and role names, and exposes the fields of the
 * default credential and principal classes as model attributes by delegation. Each annotated
 * getter returns null, and each annotated setter does nothing, unless the matching field holds the
 * default class. A form bound to a context with other types therefore shows empty fields and its
 * edits are dropped. The current context is fetched from StorageManager by class name.
 */
package com.solnolix.security;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.mvc.model.Setter;
import com.solnolix.storage.StorageManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A logged-in user: credentials, principals and role names. It is also a Model whose attributes
 * are the fields of DefaultSecurityCredentials and DefaultSecurityPrincipals, so a user form can
 * be bound to it.
 */
public class SecurityContext extends ModelImpl {
    /**
     * Matched exactly and case-sensitively by isAdministrator.
     */
    public static final String ADMINISTRATOR = "administrator";

    /**
     * Starts empty, so hasRole is false until names are added; setRoles may replace it with null,
     * which hasRole accepts.
     */
    private Set<String> _roles = new HashSet<String>();
    private SecurityCredentials _credentials;
    /**
     * Any object may be stored, but only a DefaultSecurityPrincipals is reached by the principals
     * attributes.
     */
    private Object _principals;

    /**
     * @return the context stored in StorageManager under this class's name, or null.
     */
    public static SecurityContext getCurrentSecurityContext() {
        // The storage key is the fully qualified class name.
        final Object ret = StorageManager.instance().getProperty(SecurityContext.class.getName());

        // An absent value or one of another type both give null.
        return ret instanceof SecurityContext ? (SecurityContext) ret : null;
    }

    @Getter(name = DefaultSecurityCredentials.CONF_PASSWORD)
    public String getConfPassword() {
        // With no credentials, or credentials of another SecurityCredentials type, the attribute
        // reads as null, the same as an unset value.
        return _credentials instanceof DefaultSecurityCredentials ?
                ((DefaultSecurityCredentials) _credentials).getConfPassword() : null;
    }

    public SecurityCredentials getCredentials() {
        return _credentials;
    }

    @Getter(name = "principalsemail")
    public String getEmail() {
        return _principals instanceof DefaultSecurityPrincipals ?
                ((DefaultSecurityPrincipals) _principals).getEmail() : null;
    }

    @Getter(name = "principalsfirstname")
    public String getFirstName() {
        return _principals instanceof DefaultSecurityPrincipals ?
                ((DefaultSecurityPrincipals) _principals).getFirstName() : null;
    }

    @Getter(name = "principalslastname")
    public String getLastName() {
        return _principals instanceof DefaultSecurityPrincipals ?
                ((DefaultSecurityPrincipals) _principals).getLastName() : null;
    }

    @Getter(name = DefaultSecurityCredentials.PASSWORD)
    public String getPassword() {
        return _credentials instanceof DefaultSecurityCredentials ?
                ((DefaultSecurityCredentials) _credentials).getPassword() : null;
    }

    /**
     * @return who the user is (a DefaultSecurityPrincipals by default), may be null.
     */
    public Object getPrincipals() {
        return _principals;
    }

    /**
     * @return role names, live set; may be null only if set so.
     */
    public Set<String> getRoles() {
        return _roles;
    }

    @Getter(name = DefaultSecurityCredentials.USER_NAME)
    public String getUserName() {
        return _credentials instanceof DefaultSecurityCredentials ?
                ((DefaultSecurityCredentials) _credentials).getUserName() : null;
    }

    /**
     * @return true if the user has the role.
     */
    public boolean hasRole(final String role) {
        // A null role set gives false instead of throwing.
        return _roles != null && _roles.contains(role);
    }

    /**
     * @return true if the user has the "administrator" role.
     */
    public boolean isAdministrator() {
        return hasRole(ADMINISTRATOR);
    }

    @Setter(name = DefaultSecurityCredentials.CONF_PASSWORD)
    public void setConfPassword(final String value) {
        // Without default credentials the value is discarded, so setCredentials must run before a
        // form writes into the context.
        if (_credentials instanceof DefaultSecurityCredentials)
            ((DefaultSecurityCredentials) _credentials).setConfPassword(value);
    }

    public void setCredentials(final SecurityCredentials value) {
        _credentials = value;
    }

    @Setter(name = "principalsemail")
    public void setEmail(final String value) {
        // Without default principals the value is discarded, so setPrincipals must be given a
        // DefaultSecurityPrincipals before a form writes into the context.
        if (_principals instanceof DefaultSecurityPrincipals)
            ((DefaultSecurityPrincipals) _principals).setEmail(value);
    }

    @Setter(name = "principalsfirstname")
    public void setFirstName(final String value) {
        if (_principals instanceof DefaultSecurityPrincipals)
            ((DefaultSecurityPrincipals) _principals).setFirstName(value);
    }

    @Setter(name = "principalslastname")
    public void setLastName(final String value) {
        if (_principals instanceof DefaultSecurityPrincipals)
            ((DefaultSecurityPrincipals) _principals).setLastName(value);
    }

    @Setter(name = DefaultSecurityCredentials.PASSWORD)
    public void setPassword(final String value) {
        if (_credentials instanceof DefaultSecurityCredentials)
            ((DefaultSecurityCredentials) _credentials).setPassword(value);
    }

    public void setPrincipals(final Object value) {
        _principals = value;
    }

    public void setRoles(final Set<String> value) {
        // The given set is kept as is, so later changes to it by the caller show up in hasRole.
        _roles = value;
    }

    @Setter(name = DefaultSecurityCredentials.USER_NAME)
    public void setUserName(final String value) {
        if (_credentials instanceof DefaultSecurityCredentials)
            ((DefaultSecurityCredentials) _credentials).setUserName(value);
    }
}
