package com.solnolix.security;

import java.security.Permission;
import java.util.HashSet;
import java.util.Set;

/**
 * A right as a role holds it: the permission name and the actions granted (comma-separated;
 * empty grants every action).
 */
public class StoredPermission extends Permission {
    private String _actions;

    public StoredPermission(final String name, final String actions) {
        super(name);

        _actions = actions;
    }

    /**
     * Takes the permission's name and actions; a DefaultPermission without actions gives its
     * default actions.
     */
    public StoredPermission(final Permission permission) {
        this(permission.getName(), permission.getActions() != null && permission.getActions().trim().length() > 0 ?
                permission.getActions() : permission instanceof DefaultPermission ?
                ((DefaultPermission) permission).getDefaultActions() : permission.getActions());
    }

    /**
     * @return true if every requested action is granted; no requested action, or no granted
     * action (which grants all), gives true.
     */
    static boolean implies(final String granted, final String requested) {
        final Set<String> requestedSet = split(requested);
        final Set<String> grantedSet = split(granted);

        return requestedSet.isEmpty() || grantedSet.isEmpty() || grantedSet.containsAll(requestedSet);
    }

    private static Set<String> split(final String actions) {
        final Set<String> ret = new HashSet<String>();

        if (actions != null) {
            for (String action : actions.split(",")) {
                if (action.trim().length() > 0)
                    ret.add(action.trim().toLowerCase());
            }
        }

        return ret;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof StoredPermission))
            return false;

        final StoredPermission other = (StoredPermission) obj;

        return (getName() == null ? other.getName() == null : getName().equals(other.getName()))
                && split(_actions).equals(split(other._actions));
    }

    /**
     * @return the granted actions, may be null.
     */
    @Override
    public String getActions() {
        return _actions;
    }

    @Override
    public int hashCode() {
        return getName() != null ? getName().hashCode() : 0;
    }

    /**
     * True for a permission of the same name whose actions are all granted here.
     */
    @Override
    public boolean implies(final Permission permission) {
        return permission != null && getName() != null && getName().equals(permission.getName())
                && implies(_actions, permission.getActions());
    }

    public void setActions(final String value) {
        _actions = value;
    }
}
