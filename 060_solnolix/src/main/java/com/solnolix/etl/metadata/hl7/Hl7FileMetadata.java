/*
 * Supplies HL7 file metadata to the ETL metadata layer: a table list holding one dataset per file
 * and the columns of that dataset. getTableColumns takes the Alias from the connection params
 * provider, runs file processing for the table, builds Hl7ConnectorParams from the alias limited
 * to one row, and lets Hl7Connector fill a DataSet. The columns are then read from that DataSet.
 * The table list is built by hand as a two-column DataSet keyed on Name.
 */
package com.solnolix.etl.metadata.hl7;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.DefaultIoProcessorCallable;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.connector.hl7.Hl7Connector;
import com.solnolix.etl.connector.hl7.Hl7ConnectorParams;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.etl.metadata.FileMetadata;

import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class Hl7FileMetadata extends FileMetadata {
    private static final String NAME = "HL7 Files";

    public String getIconPath() {
        return "com/solnolix/etl/metadata/hl7/images/hl7_logo.png";
    }

    public String getLicensePropertyName() {
        return null;
    }

    public String getName() {
        return NAME;
    }

    public DataSet getTableColumns(String tableName, String owner, String restriction, String selectedMetaType) throws Exception {
        // A missing provider or alias gives null, not an exception.
        if (getConnectionParamsProvider() == null)
            return null;

        final Alias alias = getConnectionParamsProvider().getConnectionParams();

        if (alias == null)
            return null;

        final Hl7ConnectorParams params = new Hl7ConnectorParams();

        // File processing for the alias and table runs before the parameters are read from the
        // alias.
        CommonEtlUtils.processFiles(alias, new DefaultIoProcessorCallable(alias, tableName), true,
                false, false, null, null);

        params.init(alias);
        // One row is enough to discover the columns, so the connector reads only the first record.
        params.setMaxRows(1);

        final Hl7Connector connector = new Hl7Connector();

        DataSet dataset = new DataSet();
        dataset.setName(tableName);
        // The table name serves as both name and owner of the dataset.
        dataset.setOwnerName(tableName);

        connector.populate(params, dataset, new GenericFileDriver());

        return getColumns(dataset);
    }

    public List<String> getTableMetadataTypes() {
        final List<String> metaTypes = new ArrayList<>();

        metaTypes.add("Columns");

        return metaTypes;
    }

    public DataSet getTablesByType(InputStream inputStream, String name, String tableName, String types) throws Exception {
        // The stream, table name and types are ignored; only the name is passed on.
        return getTablesByType(name, null, null, null);
    }

    public DataSet getTablesByType(String name, String tableName, String owner, String types) throws Exception {
        final DataSet result = new DataSet();

        result.setName("tables");

        FieldDef field = new FieldDef();

        field.setName("File");
        field.setSqlDataType(Types.VARCHAR);

        result.addField(field);

        field = new FieldDef();

        field.setName("Name");
        field.setSqlDataType(Types.VARCHAR);

        result.addField(field);

        // The single record pairs the given name with its dataset name, e.g. File = name and Name
        // = getDataSetName(name).
        result.setKeyFields("Name");

        DataSetRecord rec = new DataSetRecord();

        rec.add(name);
        rec.add(getDataSetName(name));

        result.addRecord(rec);

        return result;
    }

    public List<String> getTableTypes() throws Exception {
        List<String> metaTypes = new ArrayList<>();

        metaTypes.add("Dataset");

        return metaTypes;
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "5.0";
    }
}
