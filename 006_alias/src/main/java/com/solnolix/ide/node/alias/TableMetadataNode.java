package com.solnolix.ide.node.alias;

import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.connector.DataSetConnectorParamsProvider;
import com.solnolix.ide.node.IdeNodeUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

/**
 * Node to represent table metadata.
 *
 */
public class TableMetadataNode extends MetadataNode implements DataSetConnectorParamsProvider {

    /**
     * {@inheritDoc}
     */
    public DataSetConnectorParams getDataSetConnectorParams() {
        // Returns null when the connector cannot be obtained or supplies no parameters.
        final DataSetConnector<?, ?> connector = (DataSetConnector<?, ?>) ObjectFactory.instance().get(getConnectorClassName(), true);
        if (connector == null)
            return null;

        final DataSetConnectorParams dataSetConnectorParams = connector.getDataSetConnectorParams();

        if (dataSetConnectorParams == null)
            return null;

        // The parameters are filled from this node's connection settings before being returned.
        dataSetConnectorParams.init(getConnectionParams());

        return dataSetConnectorParams;

    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayName() {
        return "Table Metadata";
    }

    /**
     * Returns the alias name followed by ":", the owner prefix and the node name.
     *
     * @return the full name
     */
    public String getFullNameName() {
        final AliasNode aliasNode = (AliasNode) IdeNodeUtils.getTopNodeByType(this, AliasNode.class);

        // Assumes an AliasNode is found above this node. For example, alias "A", catalog "cat",
        // schema "sch" and name "ORDERS" give "A:cat.sch.ORDERS".
        return aliasNode.getName() + ":" + getOwnerName() + getName();
    }

    /**
     * {@inheritDoc}
     */
    public final String getLicensePropertyName() {
        return "alias";
    }

    /**
     * Returns the catalog and schema, each followed by ".", or an empty string.
     *
     * @return the owner name prefix
     */
    public String getOwnerName() {
        // Each empty part is dropped together with its dot. For example, no catalog and schema
        // "sch" give "sch.", and neither part gives "".
        return (Utils.isNothing(getCatalog()) ? "" : getCatalog() + ".") +
                (Utils.isNothing(getSchema()) ? "" : getSchema() + ".");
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
    public boolean supportsFilter() {
        // Always true, which overrides the type-based check in MetadataNode.
        return true;
    }
}
