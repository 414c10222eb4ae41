/*
 * Holds a fixed table of built-in IDE role keys mapped to display names, filled once in a static
 * block, and answers lookups against it.
 */
package com.solnolix.ide.security;

import com.solnolix.util.ListHashMap;

public class IdeRoles {

    public static final String NODE_ADMIN = "node_administrator";
    public static final String NODE_VIEW_ADMIN = "node_view_administrator";
    public static final String APPS_ADMIN = "apps_administrator";

    public static ListHashMap<String, String> IDE_ROLES = new ListHashMap<String, String>();

    static {
        IDE_ROLES.putKey("administrator",
                "Administrator");
        IDE_ROLES.putKey(NODE_ADMIN,
                "Node Administrator");
        IDE_ROLES.putKey(NODE_VIEW_ADMIN,
                "Node View Only Administrator");
        IDE_ROLES.putKey(APPS_ADMIN,
                "Apps Administrator");
    }

    /**
     * Falls back to the role key itself when no description is registered, so an unknown role
     * "foo" is shown as "foo".
     */
    public static String getRoleDescription(String role) {
        String desc = IDE_ROLES.get(role);

        return desc != null ? desc : role;
    }

    public static boolean isSpecialRole(String role) {
        return IDE_ROLES.containsKey(role);
    }

}
