package com.solnolix.ide.node.alias;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.service.AliasesNodeService;
import com.solnolix.ide.node.common.ContainerNode;
import com.solnolix.service.Service;
import com.solnolix.util.TypedKeyValue;

import java.util.List;

/**
 * This container represents the root connections folder.
 */
public class AliasesNode extends ContainerNode {
    private static final String ICON_PATH = "com/solnolix/ide/node/alias/images/aliases.gif";
    /**
     * These are the same columns as AliasFolderNode.FIELDS. The getRow arrays of folder and
     * connection nodes fill them in this order.
     */
    private static final String[] FIELDS = new String[]{"Name", "Type",
            "Jdbc Driver", "Url"};

    /**
     * Constructor
     */
    public AliasesNode() {
        // The root container is named "Connections", and getDisplayName shows this name.
        super("Connections");
    }

    /**
     * {@inheritDoc}
     */
    public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo() {
        // Returns null rather than an empty list, because the root is never added under another
        // node. Callers must handle null.
        return null;
    }

    /**
     * Returns False as this node can't be deleted.
     * <p/>
     * <code>
     * 	return false;
     * </code>
     *
     * @return <code>false</code>
     */
    public boolean canBeDeleted() {
        // The root cannot be deleted, although connections and folders beneath it can.
        return false;
    }

    /**
     * Returns <code>true</code> because connections can be persisted
     * <p/>
     * <code>
     * 	return true;
     * </code>
     *
     * @return <code>true</code>
     */
    public boolean canBePersisted() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void expandNode() throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    public String getConfigFileName() {
        return "com/solnolix/ide/node/alias/config/config.properties";
    }

    /**
     * Returns the name of this node to display.
     * <p/>
     * <code>
     * 	return getName();
     * </code>
     *
     * @return name of this node
     */
    public String getDisplayName() {
        return getName();
    }

    /**
     * Returns 100.
     * <p/>
     * <code>
     * 	return 100;
     * </code>
     *
     * @return 100
     */
    public int getDistanceToRoot() {
        return 100;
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
    public String getIconPath() {
        return ICON_PATH;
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
    public Class<? extends Service> getServiceClass(String serviceName) {
        // Every service name maps to AliasesNodeService, unlike AliasNode, which gives
        // "expandNode" its own service.
        return AliasesNodeService.class;
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle() {
        return "Connections";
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
     * Returns <code>true</code>.
     * <p/>
     * <code>
     * 	return true;
     * </code>
     *
     * @return <code>true</code>
     */
    public boolean isAddAllowed() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isExpandable() {
        return allowedToExpand();
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsFilter() {
        // The root itself is not filtered, but its children are, the same as a folder node.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsFilterForChildren() {
        return true;
    }
}
