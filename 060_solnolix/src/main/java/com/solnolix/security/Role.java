/*
 * Holds a role name, bound as the model attribute "rolename", and the role's rights keyed by
 * permission name. getPermissions returns the field itself, so callers change a role's rights
 * directly on it.
 */
package com.solnolix.security;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.ListHashMap;

/**
 * A named set of rights.
 */
public class Role extends ModelImpl {
    private String _name;
    private final ListHashMap<String, StoredPermission> _permissions = new ListHashMap<String, StoredPermission>();

    public Role() {
    }

    public Role(final String name) {
        _name = name;
    }

    @Getter(name = "rolename")
    public String getName() {
        return _name;
    }

    /**
     * @return rights by permission name, live map.
     */
    public ListHashMap<String, StoredPermission> getPermissions() {
        return _permissions;
    }

    @Setter(name = "rolename")
    public void setName(final String value) {
        _name = value;
    }

    @Override
    public String toString() {
        // A role without a name prints as "".
        return _name != null ? _name : "";
    }
}
