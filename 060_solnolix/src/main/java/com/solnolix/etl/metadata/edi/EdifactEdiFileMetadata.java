/*
 * Discovers the columns of Edifact EDI files for the metadata layer by running the Edifact
 * connector over the current connection's files and reading a single row. getTableColumns returns
 * null when no connection params provider or alias is available. Otherwise it prepares the files
 * with CommonEtlUtils.processFiles, builds connector params from the alias, and passes a data set
 * named after the catalog to the inherited getColumns helpers.
 */
package com.solnolix.etl.metadata.edi;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DefaultIoProcessorCallable;
import com.solnolix.etl.connector.edi.EdifactEdiConnector;
import com.solnolix.etl.connector.edi.EdifactEdiConnectorParams;
import com.solnolix.etl.metadata.xml.XmlObjectFileMetadata;

/**
 * EdifactEdiFileMetadata is Metadata based on Edifact EDI files.
 */
public class EdifactEdiFileMetadata extends XmlObjectFileMetadata {

    private static final String NAME = "Edifact EDI Files";

    /**
     * Gets the path of the icon basing resource.
     *
     * @return the path of the icon basing resource
     */
    public String getIconPath() {
        return "com/solnolix/etl/metadata/edi/images/edi_logo.png";
    }

    /**
     * Gets metadata name.
     *
     * @return metadata name
     */
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    public DataSet getTableColumns(final String catalog, final String schema, final String pattern,
                                   final String type) throws Exception {
        if (getConnectionParamsProvider() == null)
            return null;

        Alias alias = getConnectionParamsProvider().getConnectionParams();

        if (alias == null)
            return null;

        EdifactEdiConnectorParams connectorParams = new EdifactEdiConnectorParams();

        // Runs before the params are initialized from the alias; the catalog is handed to the file
        // callable.
        CommonEtlUtils.processFiles(alias, new DefaultIoProcessorCallable(alias, catalog),
                true, false, false, null, null);

        connectorParams.init(alias);
        // Reading one row is enough to derive the column layout.
        connectorParams.setMaxRows(1);

        EdifactEdiConnector connector = new EdifactEdiConnector();

        DataSet ds = new DataSet();
        ds.setName(catalog);

        // The four-argument getColumns fills the data set through the connector, and the
        // one-argument overload then builds the returned result from it.
        ds = getColumns(alias, ds, connectorParams, connector);

        return getColumns(ds);
    }
}
