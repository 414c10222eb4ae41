package com.solnolix.ide.node;

import com.solnolix.security.DefaultPermission;

/**
 * The right to see a stored node, named by its persisted id. Roles may also grant the actions
 * "view", "edit" and "expand" on it.
 */
public class NodePermission extends DefaultPermission {
    private static final long serialVersionUID = 1L;

    /**
     * Type shown to the user.
     */
    public static final String TYPE = "Node";

    /**
     * Actions a role can be granted on a node.
     */
    public static final String ACTIONS = "view,edit,expand";

    /**
     * @param title node name shown to the user
     * @param id    persisted id of the node
     */
    public NodePermission(final String title, final String id) {
        this(title, id, null);
    }

    /**
     * @param title  node name shown to the user
     * @param id     persisted id of the node
     * @param action action asked for ("view", "edit" or "expand"), or null
     */
    public NodePermission(final String title, final String id, final String action) {
        super(id, title, TYPE, action, ACTIONS);
    }
}
