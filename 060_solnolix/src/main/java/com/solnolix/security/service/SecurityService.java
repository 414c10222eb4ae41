package com.solnolix.security.service;

import com.solnolix.security.Role;
import com.solnolix.security.SecurityContext;
import com.solnolix.security.SecurityCredentials;
import com.solnolix.security.SecurityModel;
import com.solnolix.service.Service;

import java.util.Map;

/**
 * Logs users in and out and knows the roles.
 *
 * @param <C> type of the credentials
 */
public interface SecurityService<C extends SecurityCredentials> extends Service {
    /**
     * @param defaultRoles role names (with descriptions) that always exist
     * @return all roles by name
     */
    Map<String, Role> getRoles(Map<String, String> defaultRoles) throws Exception;

    /**
     * @return a model with the user's security context, or with a message why the login failed
     */
    SecurityModel login(C credentials) throws Exception;

    /**
     * @return true when the user is logged out
     */
    boolean logout(SecurityContext context) throws Exception;
}
