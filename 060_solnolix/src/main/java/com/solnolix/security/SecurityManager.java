package com.solnolix.security;

import com.solnolix.security.service.SecurityService;
import com.solnolix.service.ServiceFactory;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides what a security context may do. It is initialized when ServiceFactory maps a
 * SecurityService; with the null provider (single user, no login) everything is permitted.
 */
public final class SecurityManager {
    /**
     * The SecurityService implementation of the null provider.
     */
    public static final String NULL_PROVIDER = "com.solnolix.ide.security.service.NullSecurityServiceImpl";

    private static volatile SecurityManager _instance;

    private final Map<String, Role> _roles = new ConcurrentHashMap<String, Role>();
    private final Map<String, Permission> _permissions =
            Collections.synchronizedMap(new LinkedHashMap<String, Permission>());

    /**
     * @return the single instance.
     */
    public static SecurityManager instance() {
        if (_instance == null) {
            synchronized (SecurityManager.class) {
                if (_instance == null)
                    _instance = new SecurityManager();
            }
        }

        return _instance;
    }

    private SecurityManager() {
    }

    /**
     * Registers the permission under its name; null is ignored.
     */
    public void addPermission(final Permission permission) {
        if (permission != null && permission.getName() != null)
            _permissions.put(permission.getName(), permission);
    }

    public void clearPermissions() {
        _permissions.clear();
    }

    /**
     * @return registered permissions by name, live map.
     */
    public Map<String, Permission> getPermissions() {
        return _permissions;
    }

    /**
     * @return roles by name, live map.
     */
    public Map<String, Role> getRoles() {
        return _roles;
    }

    /**
     * @return true if the context has the role; always true with the null provider.
     */
    public boolean hasRole(final String role, final SecurityContext securityContext) {
        if (isNullProvider())
            return true;

        return securityContext != null && securityContext.hasRole(role);
    }

    /**
     * @return true if a SecurityService is mapped in ServiceFactory.
     */
    public boolean isInitialized() {
        return ServiceFactory.getServiceClassName(SecurityService.class) != null;
    }

    /**
     * @return true if the mapped SecurityService is the null provider.
     */
    public boolean isNullProvider() {
        return NULL_PROVIDER.equals(ServiceFactory.getServiceClassName(SecurityService.class));
    }

    /**
     * Permitted are: a subject without permission, everything with the null provider, everything
     * for an administrator, and a permission one of the context's roles holds with all the
     * actions asked for.
     *
     * @param subject         a Permission, a SecuritySubject, or an object with a public
     *                        getPermission() method returning a Permission (such as an App)
     * @param securityContext who asks; null is not permitted
     */
    public boolean isPermitted(final Object subject, final SecurityContext securityContext) {
        final Permission permission = toPermission(subject);

        if (permission == null || isNullProvider())
            return true;

        if (securityContext == null)
            return false;

        if (securityContext.isAdministrator())
            return true;

        final Set<String> roles = securityContext.getRoles();

        if (roles == null)
            return false;

        for (String roleName : roles) {
            final Role role = roleName != null ? _roles.get(roleName) : null;

            if (role == null || role.getPermissions() == null)
                continue;

            final StoredPermission stored = role.getPermissions().get(permission.getName());

            if (stored != null && stored.implies(permission))
                return true;
        }

        return false;
    }

    /**
     * Replaces the roles.
     */
    public void setRoles(final Map<String, Role> roles) {
        _roles.clear();

        if (roles != null) {
            for (Map.Entry<String, Role> entry : roles.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null)
                    _roles.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static Permission toPermission(final Object subject) {
        if (subject == null || subject instanceof Permission)
            return (Permission) subject;

        if (subject instanceof SecuritySubject)
            return ((SecuritySubject) subject).getPermission();

        try {
            final Method method = subject.getClass().getMethod("getPermission");
            final Object ret = method.invoke(subject);

            return ret instanceof Permission ? (Permission) ret : null;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(subject.getClass().getName() + " has no permission", ex);
        }
    }
}
