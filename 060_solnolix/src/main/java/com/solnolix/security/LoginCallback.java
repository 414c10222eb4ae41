package com.solnolix.security;

/**
 * Receives the result of a login.
 */
public interface LoginCallback {
    /**
     * Called when the login dialog is done.
     *
     * @param model result of the login: a security context or a message
     */
    void loginCalback(SecurityModel model);
}
