package com.solnolix.security;

import java.security.Permission;

/**
 * Something access to which is granted by a permission.
 */
public interface SecuritySubject {
    /**
     * @return the permission needed, or null if none is needed.
     */
    Permission getPermission();
}
