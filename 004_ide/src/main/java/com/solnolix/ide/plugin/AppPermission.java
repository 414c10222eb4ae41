package com.solnolix.ide.plugin;

import com.solnolix.security.DefaultPermission;

/**
 * The right to use an app or command. It has no actions; a role holds it or not.
 */
public class AppPermission extends DefaultPermission {
    private static final long serialVersionUID = 1L;

    /**
     * Type shown to the user.
     */
    public static final String TYPE = "App";

    /**
     * @param title title shown to the user
     * @param name  unique name under which roles hold the right
     */
    public AppPermission(final String title, final String name) {
        super(name, title, TYPE);
    }
}
