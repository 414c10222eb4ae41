package com.solnolix.security;

import java.security.Permission;
import java.util.Map;

/**
 * Collects permissions by name.
 */
public interface PermissionsProvider {
    /**
     * Adds the permission under its name.
     */
    void addPermission(Permission permission);

    /**
     * @return permissions by name.
     */
    Map<String, Permission> getPermissions();
}
