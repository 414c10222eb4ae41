package com.solnolix.security;

import java.security.Permission;

/**
 * A permission that can be granted to roles: a name, a title and type shown to the user, the
 * actions it asks for and the actions that can be granted for it.
 */
public class DefaultPermission extends Permission {
    private final String _title;
    private final String _type;
    private final String _actions;
    private final String _defaultActions;

    /**
     * @param name           unique name, the key under which roles hold the right
     * @param title          text shown to the user; the name when null
     * @param type           kind of the permission shown to the user
     * @param actions        actions asked for (comma-separated), may be null
     * @param defaultActions actions that can be granted (comma-separated), null when the right
     *                       has no actions to choose
     */
    public DefaultPermission(final String name, final String title, final String type, final String actions,
                             final String defaultActions) {
        super(name);

        _title = title;
        _type = type;
        _actions = actions;
        _defaultActions = defaultActions;
    }

    public DefaultPermission(final String name, final String title, final String type) {
        this(name, title, type, null, null);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null || obj.getClass() != getClass())
            return false;

        final DefaultPermission other = (DefaultPermission) obj;

        return (getName() == null ? other.getName() == null : getName().equals(other.getName()))
                && getActions().equals(other.getActions());
    }

    /**
     * @return the actions asked for, "" when none.
     */
    @Override
    public String getActions() {
        return _actions != null ? _actions : "";
    }

    /**
     * @return actions that can be granted, or null.
     */
    public String getDefaultActions() {
        return _defaultActions;
    }

    /**
     * @return the title, or the name without one.
     */
    public String getTitle() {
        return _title != null ? _title : getName();
    }

    public String getType() {
        return _type;
    }

    @Override
    public int hashCode() {
        return getName() != null ? getName().hashCode() : 0;
    }

    /**
     * True for a permission of the same name whose actions are all among this one's.
     */
    @Override
    public boolean implies(final Permission permission) {
        return permission != null && getName() != null && getName().equals(permission.getName())
                && StoredPermission.implies(getActions(), permission.getActions());
    }

    /**
     * @return true if only administrators (not apps administrators) get it without a grant.
     */
    public boolean isAdminOnly() {
        return false;
    }
}
