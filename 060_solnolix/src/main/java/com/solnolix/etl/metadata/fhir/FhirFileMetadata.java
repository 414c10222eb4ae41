/*
 * Describes HL7 FHIR files to the metadata layer: display name, icon, vendor, version, table types
 * and column listings. getTableColumns reads the connection's alias, loads it through
 * FhirConnector into a dataset limited to one row, and derives the column list from that dataset.
 * getTablesByType builds a one-row table listing that pairs the catalog with its dataset name.
 */
package com.solnolix.etl.metadata.fhir;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.DefaultIoProcessorCallable;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.connector.fhir.FhirConnector;
import com.solnolix.etl.connector.fhir.FhirConnectorParams;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.etl.metadata.FileMetadata;

import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class FhirFileMetadata extends FileMetadata {
    private static final String NAME = "HL7 FHIR Files";

    public String getIconPath() {
        return "com/solnolix/etl/metadata/fhir/images/fhir_logo.png";
    }

    public String getLicensePropertyName() {
        return null;
    }

    public String getName() {
        return NAME;
    }

    public DataSet getTableColumns(String catalog, String schema, String pattern, String type) throws Exception {
        // Returns null rather than throwing when there is no params provider or no alias, so
        // callers must handle a missing result.
        if (getConnectionParamsProvider() == null)
            return null;

        Alias alias = getConnectionParamsProvider().getConnectionParams();

        if (alias == null)
            return null;

        FhirConnectorParams params = new FhirConnectorParams();

        CommonEtlUtils.processFiles(alias, new DefaultIoProcessorCallable(alias, catalog), true,
                false, false, null, null);

        // The params are built from the same alias after file processing; capping rows at one
        // keeps the read small, since only the structure is needed.
        params.init(alias);
        params.setMaxRows(1);

        FhirConnector connector = new FhirConnector();

        final DataSet ds = new DataSet();

        // The dataset is named after the catalog, and that name is also set as its owner.
        ds.setName(catalog);
        ds.setOwnerName(catalog);

        connector.populate(params, ds, new GenericFileDriver());

        // populate columns using the first object.
        return getColumns(ds);
    }

    public List<String> getTableMetadataTypes() {
        final List<String> types = new ArrayList<String>();

        types.add("Columns");

        return types;
    }

    public DataSet getTablesByType(InputStream inputStream, String name,
                                   String pattern, String type) throws Exception {
        // The stream, pattern and type are ignored; the name is passed on as the catalog.
        return getTablesByType(name, null, null, null);
    }

    public DataSet getTablesByType(String catalog, String schema, String pattern, String type) throws Exception {
        final DataSet ds = new DataSet();

        // The listing has two text columns keyed by Name: File holds the catalog as given, and
        // Name holds getDataSetName of it.
        ds.setName("tables");

        FieldDef fd = new FieldDef();

        fd.setName("File");
        fd.setSqlDataType(Types.VARCHAR);

        ds.addField(fd);

        fd = new FieldDef();

        fd.setName("Name");
        fd.setSqlDataType(Types.VARCHAR);

        ds.addField(fd);

        ds.setKeyFields("Name");

        DataSetRecord row = new DataSetRecord();

        row.add(catalog);
        row.add(getDataSetName(catalog));

        ds.addRecord(row);

        return ds;
    }

    public List<String> getTableTypes() throws Exception {
        final List<String> types = new ArrayList<String>();

        types.add("Dataset");

        return types;
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "5.0";
    }
}
