/*
 * Exposes a Google User Activity Search source as one dataset whose column list comes from
 * sampling GoogleUserActivitySearchConnector. getTableColumns needs a connection params provider
 * with a non-null alias. It runs the alias through CommonEtlUtils.processFiles, initialises the
 * connector params from it and fetches at most one row into a DataSet named after the catalog.
 * That DataSet is then handed to the inherited getColumns. The table listing holds a single record
 * whose key is the catalog string itself.
 */
package com.solnolix.etl.metadata.google_analytics;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.DefaultIoProcessorCallable;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.connector.google_analytics.GoogleUserActivitySearchConnector;
import com.solnolix.etl.connector.google_analytics.GoogleUserActivitySearchConnectorParams;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.etl.metadata.FileMetadata;

import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * All metadata specific methods for Google User Activity Search data source
 */
public class GoogleUserActivitySearchMetadata
        extends FileMetadata {
    private static final String NAME = "Google User Activity Search";

    public String getIconPath() {
        return "com/solnolix/etl/metadata/google_analytics/images/google_user_activity_search_logo.png";
    }

    @Override
    public String getLicensePropertyName() {
        return null;
    }

    public String getName() {
        return NAME;
    }

    /**
     * Yields null instead of an error when no provider or alias is available; callers must check
     * for it.
     */
    public DataSet getTableColumns(String catalog, String schema,
                                   String table, String types) throws Exception {

        if (getConnectionParamsProvider() == null)
            return null;

        Alias alias = getConnectionParamsProvider().getConnectionParams();

        if (alias == null)
            return null;

        GoogleUserActivitySearchConnectorParams connectorParams = new GoogleUserActivitySearchConnectorParams();

        // Called before connectorParams.init, with the alias, a callable built from the alias and
        // catalog, and the requested table name.
        CommonEtlUtils.processFiles(alias, new DefaultIoProcessorCallable(alias, catalog), true, false, false,
                table, null);

        connectorParams.init(alias);
        // A single row is requested because only the shape of the sampled DataSet feeds the column
        // result.
        connectorParams.setMaxRows(1);

        GoogleUserActivitySearchConnector connector = new GoogleUserActivitySearchConnector();

        DataSet dataSet = new DataSet();
        dataSet.setName(catalog);

        connector.populate(connectorParams, dataSet, new GenericFileDriver());

        return getColumns(dataSet);
    }


    public List<String> getTableMetadataTypes() {
        List<String> ret = new ArrayList<>();

        ret.add("Columns");

        return ret;
    }

    /**
     * Delegates with the name as catalog; the input stream, pattern and type take no part.
     */
    public DataSet getTablesByType(InputStream inputSteam, String name, String pattern, String type)
            throws Exception {
        return getTablesByType(name, null, null, null);
    }

    public DataSet getTablesByType(String catalog, String schema, String pattern, String type) throws Exception {
        DataSet ret = new DataSet();
        ret.setName("tables");

        FieldDef field = new FieldDef();
        field.setName("View ID - User ID");
        field.setSqlDataType(Types.VARCHAR);

        ret.addField(field);

        field = new FieldDef();
        field.setName("Name");
        field.setSqlDataType(Types.VARCHAR);

        ret.addField(field);
        // The key column is labelled View ID - User ID. The one record holds the catalog and
        // getDataSetName(catalog), so catalog C lists as (C, getDataSetName(C)).
        ret.setKeyFields("View ID - User ID");

        DataSetRecord rec = new DataSetRecord();
        rec.add(catalog);
        rec.add(getDataSetName(catalog));

        ret.addRecord(rec);

        return ret;
    }

    /**
     * Only the Dataset table type is reported.
     */
    public List<String> getTableTypes() throws Exception {
        List<String> ret = new ArrayList<>();

        ret.add("Dataset");

        return ret;
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "5.0";
    }

}
