/*
 * Describes a Parquet file as a metadata source: fixed identity values, one table type
 * ("Dataset"), one metadata type ("Columns"), and dataset and column listings built from the file
 * path passed as catalog. getTablesByType never opens the file and only formats the path.
 * getTableColumns depends on connection parameters from the inherited provider and reads the
 * columns through a ParquetConnector limited to one row.
 */
package com.solnolix.etl.metadata.parquet;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.DefaultIoProcessorCallable;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.connector.parquet.ParquetConnector;
import com.solnolix.etl.connector.parquet.ParquetConnectorParams;
import com.solnolix.etl.metadata.FileMetadata;

import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class ParquetMetadata extends FileMetadata {
    private final static String NAME = "Parquet File";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getLicensePropertyName() {
        // No license property is tied to this source.
        return null;
    }

    @Override
    public String getIconPath() {
        return "com/solnolix/etl/metadata/parquet/images/parquet_logo.jpg";
    }

    @Override
    public String getVendor() {
        return "Solnolix";
    }

    @Override
    public String getVersion() {
        return "5.0";
    }

    /**
     * Returns list of columns.
     *
     * @param catalog file to get columns for
     * @param schema  not used
     * @param table   not used
     * @param scope   not used
     * @return list of columns
     * @throws Exception if unable to get columns
     */
    @Override
    public DataSet getTableColumns(final String catalog, final String schema,
                                   final String table, final String scope)
            throws Exception {
        // Returns null, not an empty DataSet, when there is no params provider or it yields no
        // alias.
        if (getConnectionParamsProvider() == null)
            return null;

        final Alias alias = getConnectionParamsProvider()
                .getConnectionParams();

        if (alias == null)
            return null;

        final ParquetConnectorParams params = new ParquetConnectorParams();

        // Runs file processing for catalog on the alias before the connector params are
        // initialised from that alias.
        CommonEtlUtils.processFiles(alias,
                new DefaultIoProcessorCallable(alias, catalog), true, false,
                false, null, null);

        params.init(alias);

        // Only one row is requested, since only the column definitions are used.
        params.setMaxRows(1);

        final ParquetConnector connector = new ParquetConnector();

        DataSet ds = new DataSet();

        // Both name and owner carry the file path given as catalog.
        ds.setName(catalog);
        ds.setOwnerName(catalog);

        // The four-argument getColumns fills ds through the connector; its result goes to the
        // single-argument getColumns, whose output is returned.
        ds = getColumns(alias, ds, params, connector);

        return getColumns(ds);
    }

    @Override
    public List<String> getTableMetadataTypes() {
        final List<String> result = new ArrayList<String>();
        result.add("Columns");

        return result;
    }

    @Override
    public DataSet getTablesByType(final InputStream inputSteam, final String catalog, final String schema,
                                   final String type) throws Exception {
        // Ignores the stream and schema and lists tables for catalog alone.
        return getTablesByType(catalog, null, null, null);
    }

    @Override
    public DataSet getTablesByType(final String catalog, final String schema,
                                   final String table, final String type) throws Exception {

        DataSet ds = new DataSet();
        ds.setName("tables");

        FieldDef fd = new FieldDef();
        fd.setName("File");
        fd.setSqlDataType(Types.VARCHAR);

        ds.addField(fd);

        fd = new FieldDef();
        fd.setName("Name");
        fd.setSqlDataType(Types.VARCHAR);

        ds.addField(fd);

        // Name is the key field, so File holds the full path and Name the derived dataset name.
        ds.setKeyFields("Name");

        DataSetRecord dsr = new DataSetRecord();

        // Always exactly one record: the path in File and getDataSetName(catalog) in Name.
        dsr.add(catalog);
        dsr.add(getDataSetName(catalog));

        ds.addRecord(dsr);

        return ds;
    }

    @Override
    public List<String> getTableTypes() throws Exception {
        final List<String> result = new ArrayList<String>();

        result.add("Dataset");

        return result;
    }

}
