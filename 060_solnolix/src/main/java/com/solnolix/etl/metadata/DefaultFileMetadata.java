package com.solnolix.etl.metadata;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.text.TextConnector;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

/**
 * Metadata of a file connection whose format is the one of the connection's connector (text
 * files when it names none): the columns of a file are found by reading one record with that
 * connector.
 */
public class DefaultFileMetadata extends FileMetadata {
    @Override
    public String getName() {
        return "Files";
    }

    @Override
    public DataSet getTableColumns(final String catalog, final String schema, final String pattern,
                                   final String type) throws Exception {
        if (getAlias() == null)
            return null;

        return getTableColumns(catalog, getConnector());
    }

    /**
     * @return the connector of the connection, else one of getDefaultConnectorClassName().
     */
    protected DataSetConnector<?, ?> getConnector() {
        final Alias alias = getAlias();
        final String className = alias != null && !Utils.isNothing(alias.getConnectorClassName()) ?
                alias.getConnectorClassName() : getDefaultConnectorClassName();

        return (DataSetConnector<?, ?>) ObjectFactory.instance().get(className, getDefaultConnectorClassName(), true);
    }

    /**
     * @return the class name of the connector used when the connection names none.
     */
    protected String getDefaultConnectorClassName() {
        return TextConnector.class.getName();
    }
}
