/*
 * Contract for a login view that creates the credentials object it edits, shows status messages
 * and can be closed.
 */
package com.solnolix.ide.security.view;

import com.solnolix.security.LoginCallback;
import com.solnolix.security.SecurityCredentials;

public interface LoginDialog<C extends SecurityCredentials> {
    C initCredentials();

    void init(LoginCallback loginCallback) throws Exception;

    void display();

    void dispose();

    void showMessage(String message);
}
