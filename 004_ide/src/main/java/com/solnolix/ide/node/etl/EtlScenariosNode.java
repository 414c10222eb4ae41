package com.solnolix.ide.node.etl;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.ContainerNode;
import com.solnolix.ide.node.etl.service.EtlScenarioNodeService;
import com.solnolix.service.Service;
import com.solnolix.util.TypedKeyValue;

import java.util.List;

/**
 * The top node of the ETL scenarios: it holds scenario folders and scenarios, which are kept in
 * the node tree.
 */
public class EtlScenariosNode extends ContainerNode {
    private static final String ICON_PATH = "com/solnolix/ide/node/etl/images/scenarios.gif";

    /**
     * The same columns as the folder node; the rows of folders and scenarios fill them in order.
     */
    static final String[] FIELDS = new String[]{"Name", "Type", "Scenario File"};

    public EtlScenariosNode() {
        super("ETL Scenarios");
    }

    /**
     * The top node is never added under another node.
     *
     * @return null
     */
    public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo() {
        return null;
    }

    public boolean canBeDeleted() {
        return false;
    }

    public boolean canBePersisted() {
        return true;
    }

    /**
     * The children are read with the tree, so there is nothing to expand.
     */
    public void expandNode() throws Exception {
    }

    public String getDisplayName() {
        return getName();
    }

    /**
     * Between the connections (100) and the content (300).
     */
    public int getDistanceToRoot() {
        return 200;
    }

    public String[] getFields() {
        return FIELDS;
    }

    public String getIconPath() {
        return ICON_PATH;
    }

    public String getLicensePropertyName() {
        return null;
    }

    public Class<? extends Service> getServiceClass(final String serviceName) {
        return EtlScenarioNodeService.class;
    }

    public String getTitle() {
        return "ETL Scenarios";
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "3.3";
    }

    public boolean isAddAllowed() {
        return true;
    }

    public boolean isExpandable() {
        return allowedToExpand();
    }

    public boolean supportsFilterForChildren() {
        return true;
    }
}
