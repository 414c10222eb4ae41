/*
 * Defines a folder node that groups connection nodes in the IDE tree. It returns fixed title,
 * vendor, version, license key and column headers, and a four-cell table row whose driver and URL
 * cells are left empty. Placement rules come from a static list shared by all instances and from
 * isLeafOf, which checks the parent's type.
 */
package com.solnolix.ide.node.alias;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.ContainerFolderNode;
import com.solnolix.util.TypedKeyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents connection folder.
 */
public class AliasFolderNode extends ContainerFolderNode {
    /**
     * Column headers for the table view. getRow fills its cells in the same order.
     */
    private static final String[] FIELDS = new String[]{"Name", "Type",
            "Jdbc Driver", "Url"};
    /**
     * Built once in the static block and returned as the same mutable ArrayList by every
     * canBeAddedTo call, so a caller that edits it changes the result for all folder nodes.
     */
    private static final List<TypedKeyValue<Class<? extends IdeNode>, Integer>> NODE_CAN_BE_ADDED_TO = new ArrayList<TypedKeyValue<Class<? extends IdeNode>, Integer>>();

    static {
        NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(
                AliasesNode.class, EXACT_MATCH));
        NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(
                AliasFolderNode.class, EXACT_MATCH));
        NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(
                AliasNode.class, EXACT_MATCH));
    }

    /**
     * {@inheritDoc}
     */
    public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo() {
        return NODE_CAN_BE_ADDED_TO;
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayName() {
        return getTitle();
    }

    /**
     * {@inheritDoc}
     */
    public String[] getFields() {
        return FIELDS;
    }

    /**
     * {@inheritDoc}
     */
    public String getLicensePropertyName() {
        return "alias";
    }

    /**
     * {@inheritDoc}
     */
    public String getLocalUnitClassPath() {
        return "com.solnolix.ide.node.alias";
    }

    /**
     * {@inheritDoc}
     */
    public String[] getRow() {
        // The cells line up with FIELDS: the folder name, the fixed type "Folder", and blanks
        // where a connection would show its JDBC driver and URL.
        return new String[]{getName(), "Folder", "", ""};
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle() {
        return "Connection Folder";
    }

    /**
     * {@inheritDoc}
     */
    public String getVendor() {
        return "Solnolix";
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion() {
        return "3.2";
    }

    /**
     * {@inheritDoc}
     */
    public boolean isLeafOf(IdeNode parent) {
        // False only when the parent is an AliasNode. Any other parent, including null (instanceof
        // is false for null), gives true.
        return !(parent instanceof AliasNode);
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsFilter() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsFilterForChildren() {
        // Filtering is offered for the folder's children but not for the folder itself.
        return true;
    }
}
