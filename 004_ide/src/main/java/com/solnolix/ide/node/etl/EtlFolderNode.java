/*
 * Represents a scenario folder in the IDE node tree. It may sit under the ETL scenarios top node
 * or under another folder. It shares the scenario list columns and shows itself as a row of type
 * "Folder". Filtering applies to its children rather than to the folder itself.
 */
package com.solnolix.ide.node.etl;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.ContainerFolderNode;
import com.solnolix.util.TypedKeyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder that groups ETL scenarios.
 */
public class EtlFolderNode extends ContainerFolderNode {
    private static final List<TypedKeyValue<Class<? extends IdeNode>, Integer>> NODE_CAN_BE_ADDED_TO =
            new ArrayList<TypedKeyValue<Class<? extends IdeNode>, Integer>>();

    static {
        NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(EtlScenariosNode.class, EXACT_MATCH));
        // Allowing this class as its own parent lets folders nest inside folders.
        NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(EtlFolderNode.class, EXACT_MATCH));
    }

    public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo() {
        return NODE_CAN_BE_ADDED_TO;
    }

    /**
     * Gives the fixed title "Scenario Folder", not the node's own name.
     */
    public String getDisplayName() {
        return getTitle();
    }

    public String[] getFields() {
        return EtlScenariosNode.FIELDS;
    }

    public String getLicensePropertyName() {
        return null;
    }

    public String[] getRow() {
        // Fills the three columns of EtlScenariosNode.FIELDS in order; the scenario file column
        // stays empty for a folder.
        return new String[]{getName(), "Folder", ""};
    }

    public String getTitle() {
        return "Scenario Folder";
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "3.3";
    }

    public boolean supportsFilter() {
        return false;
    }

    public boolean supportsFilterForChildren() {
        return true;
    }
}
