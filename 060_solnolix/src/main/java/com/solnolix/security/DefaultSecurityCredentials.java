package com.solnolix.security;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.mvc.model.Setter;
import com.solnolix.security.resource.SecurityResource;

/**
 * User name and password, with the password typed a second time when it is changed. The model
 * attributes are named as the login and user form fields.
 */
public class DefaultSecurityCredentials extends ModelImpl implements SecurityCredentials {
    public static final String USER_NAME = "credentialsusername";
    public static final String PASSWORD = "credentialspassword";
    public static final String CONF_PASSWORD = "credentialsconfpassword";

    private String _userName;
    private String _password;
    private String _confPassword;

    /**
     * The password and its confirmation must match (null counts as empty).
     */
    public String ckecksOut() {
        if (!(_confPassword != null ? _confPassword : "").equals(_password != null ? _password : ""))
            return SecurityResource.PASSWORDS_DO_NOT_MATCH.getValue();

        return null;
    }

    @Getter(name = CONF_PASSWORD)
    public String getConfPassword() {
        return _confPassword;
    }

    /**
     * @return the user name.
     */
    public String getId() {
        return _userName;
    }

    @Getter(name = PASSWORD)
    public String getPassword() {
        return _password;
    }

    @Getter(name = USER_NAME)
    public String getUserName() {
        return _userName;
    }

    @Setter(name = CONF_PASSWORD)
    public void setConfPassword(final String value) {
        _confPassword = value;
    }

    @Setter(name = PASSWORD)
    public void setPassword(final String value) {
        _password = value;
    }

    @Setter(name = USER_NAME)
    public void setUserName(final String value) {
        _userName = value;
    }

    /**
     * @return the user name, or "" without one.
     */
    @Override
    public String toString() {
        return _userName != null ? _userName : "";
    }
}
