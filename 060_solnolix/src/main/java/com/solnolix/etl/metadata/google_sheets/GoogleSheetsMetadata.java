/*
 * Describes a Google Sheets source to the metadata layer, deriving its columns from a one-row
 * sample of GoogleSheetsConnector. If the connection alias carries a query, getTableColumns takes
 * the sheet named in its FROM part and builds a url|sheet link to use as the catalog. It writes
 * the remaining SQL back into the alias, then runs that SQL over the sampled DataSet before the
 * inherited getColumns extracts the columns. The table listing is a single record keyed by the
 * catalog.
 */
package com.solnolix.etl.metadata.google_sheets;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.connector.google_sheets.GoogleSheetsConnector;
import com.solnolix.etl.connector.google_sheets.GoogleSheetsConnectorParams;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.etl.metadata.FileMetadata;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * All metadata specific methods for Worksheet data source
 */
public class GoogleSheetsMetadata
        extends FileMetadata {
    private static final String NAME = "Google Sheets";

    public String getIconPath() {
        return "com/solnolix/etl/metadata/google_sheets/images/google_sheets_logo.png";
    }

    @Override
    public String getLicensePropertyName() {
        return null;
    }

    public String getName() {
        return NAME;
    }

    /**
     * Returns null when no provider or alias is set. Note that a query on the alias may be
     * rewritten in place during this call.
     */
    public DataSet getTableColumns(String catalog, String schema,
                                   String table, String types) throws Exception {

        if (getConnectionParamsProvider() == null)
            return null;

        Alias alias = getConnectionParamsProvider().getConnectionParams();

        if (alias == null)
            return null;

        GoogleSheetsConnectorParams connectorParams = new GoogleSheetsConnectorParams();

        connectorParams.init(alias);
        connectorParams.setMaxRows(1);

        GoogleSheetsConnector connector = new GoogleSheetsConnector();

        // An alias with a non-empty query takes the sheet-selection and SQL-filtering path below;
        // without one the catalog is used unchanged.
        boolean hasQuery = !Utils.isNothing(alias.getQuery());

        if (hasQuery) {
            // looking for a sheet name, aka table name
            TypedKeyValue<String, String> fromSql =
                    CommonEtlUtils.getFrom(alias.getQuery());

            if (fromSql != null) {
                String sql = fromSql.getValue();
                String fromTable = fromSql.getKey();

                if (!Utils.isNothing(fromTable)) {
                    // has db object
                    // a special link is formed: urlOfTheSpreadsheet|sheet_name
                    catalog = alias.getUrl() + "|" + fromTable;
                    // Overwrites the alias's query with the remainder that getFrom returned, so
                    // the alias object keeps the rewritten text after this method. The executeSql
                    // step below runs that rewritten query. For example, url U and FROM sheet
                    // Sheet1 give catalog "U|Sheet1".
                    alias.setQuery(sql);
                }
            }
        }

        DataSet dataSet = new DataSet();
        // Name and owner are both set to the catalog, which may now be the url|sheet link built
        // above.
        dataSet.setName(catalog);
        dataSet.setOwnerName(catalog);

        connector.populate(connectorParams, dataSet, new GenericFileDriver());

        // The query runs only when a query was present and the sample produced at least one field.
        // An empty sample skips it, and the columns come from the unfiltered DataSet.
        if (alias != null && hasQuery && dataSet != null && dataSet.getFieldCount() > 0) {
            dataSet = CommonEtlUtils.executeSql(dataSet, alias.getQuery());
        }

        return getColumns(dataSet);
    }


    public List<String> getTableMetadataTypes() {
        List<String> ret = new ArrayList<>();

        ret.add("Columns");

        return ret;
    }

    /**
     * Uses the name as catalog and ignores the stream, pattern and type.
     */
    public DataSet getTablesByType(InputStream inputSteam, String name, String pattern, String type)
            throws Exception {
        return getTablesByType(name, null, null, null);
    }

    public DataSet getTablesByType(String catalog, String schema, String pattern, String type) throws Exception {
        DataSet ret = new DataSet();
        ret.setName("tables");

        FieldDef field = new FieldDef();
        field.setName("Worksheet ID");
        field.setSqlDataType(Types.VARCHAR);

        ret.addField(field);

        field = new FieldDef();
        field.setName("Name");
        field.setSqlDataType(Types.VARCHAR);

        ret.addField(field);
        // One record keyed by Worksheet ID, holding the catalog and the name getDataSetName
        // derives from it.
        ret.setKeyFields("Worksheet ID");

        DataSetRecord rec = new DataSetRecord();
        rec.add(catalog);
        rec.add(getDataSetName(catalog));

        ret.addRecord(rec);

        return ret;
    }

    /**
     * Advertises a single table type, Dataset.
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
