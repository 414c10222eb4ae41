/*
 * Security service that performs no checks. getRoles builds the same
 * administrator-plus-default-keys map as the database service but loads no permissions. login
 * accepts any credentials.
 */
package com.solnolix.ide.security.service;

import com.solnolix.security.DefaultSecurityCredentials;
import com.solnolix.security.Role;
import com.solnolix.security.SecurityContext;
import com.solnolix.security.SecurityModel;
import com.solnolix.security.service.SecurityService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NullSecurityServiceImpl implements SecurityService<DefaultSecurityCredentials> {

    public Map<String, Role> getRoles(Map<String, String> defaultRoles) throws Exception {
        Map<String, Role> roles = new ConcurrentHashMap<>();

        Role roleObj = new Role("administrator");

        roles.put("administrator", roleObj);

        if (defaultRoles != null) {
            for (String role : defaultRoles.keySet()) {
                roleObj = new Role(role);

                roles.put(role, roleObj);
            }
        }

        return roles;
    }

    @Override
    public SecurityModel login(DefaultSecurityCredentials credentials) throws Exception {
        SecurityModel model = new SecurityModel();

        // The context has no roles or credentials set, and the model carries no message, so a
        // caller that closes on an empty message treats this as success.
        model.setSecurityContext(new SecurityContext());

        return model;
    }

    public boolean logout(SecurityContext context) throws Exception {
        return true;
    }
}
