package com.solnolix.etl.metadata;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.ConnectionParamsProvider;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.DefaultIoProcessorCallable;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.io.FileResource;
import com.solnolix.io.IoProcessor;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.KeyValue;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Metadata of a file connection. The files of the connection (its URL: a file, a folder or a
 * name with wildcards) are the top nodes (catalogs); below a file are its data sets (type
 * "Dataset", one per file unless the format holds several) and below a data set its columns
 * (type "Columns"), found by reading one record with the connector of the format.
 */
public abstract class FileMetadata implements Metadata {
    /**
     * Type of the node below a file that lists its data sets.
     */
    public static final String DATASET_TYPE = "Dataset";

    /**
     * Type of the records listed by a data set node.
     */
    public static final String TABLE_TYPE = "Table";

    /**
     * Type of the node below a data set that lists its columns.
     */
    public static final String COLUMNS_TYPE = "Columns";

    private ObjectStorage _context;
    private ConnectionParamsProvider<Alias> _provider;
    private Driver _driver;

    /**
     * Columns of the data set of a file.
     *
     * @param catalog    the file
     * @param schema     not used
     * @param pattern    name pattern of the data set node
     * @param type       type of the node
     * @return the columns (see getColumns(DataSet)), or null without a connection.
     */
    public abstract DataSet getTableColumns(String catalog, String schema, String pattern, String type)
            throws Exception;

    @Override
    public void init(final ObjectStorage context, final ConnectionParamsProvider<Alias> provider, final Driver driver) {
        _context = context;
        _provider = provider;
        _driver = driver;
    }

    @Override
    public ConnectionParamsProvider<Alias> getConnectionParamsProvider() {
        return _provider;
    }

    @Override
    public Driver getDriver() {
        return _driver;
    }

    /**
     * @return the storage given to init, or null.
     */
    public ObjectStorage getContext() {
        return _context;
    }

    /**
     * Files are the catalogs.
     */
    @Override
    public boolean hasCatalogs() {
        return true;
    }

    /**
     * @return the files of the connection: KeyValue(file name, size).
     */
    @Override
    public List<Object> getTopLevelDbObjects() throws Exception {
        final List<Object> ret = new ArrayList<Object>();
        final Alias alias = getAlias();

        if (alias == null || Utils.isNothing(alias.getUrl()))
            return ret;

        final IoProcessor ioProcessor = alias.getIoProcessor();

        if (ioProcessor == null || ioProcessor.isFileSystem()) {
            final String url = SystemConfig.instance().getPathUsingAppFolders(alias.getUrl());
            final File file = new File(url);

            if (file.isFile())
                ret.add(new KeyValue(file.getPath(), file.length()));
            else {
                final boolean isFolder = file.isDirectory();
                final File[] files = FileUtils.getFilesInFolder(isFolder ? url : FilenameUtils.getFullPath(url),
                        isFolder ? null : FilenameUtils.getName(url));

                if (files != null)
                    for (File theFile : files) {
                        if (theFile.isFile())
                            ret.add(new KeyValue(theFile.getPath(), theFile.length()));
                    }
            }

            return ret;
        }

        if (!ioProcessor.supportsFiles()) {
            ret.add(new KeyValue(alias.getUrl(), null));

            return ret;
        }

        final IoProcessorCallable callable = new IoProcessorCallable() {
            @Override
            public Boolean call() throws Exception {
                final TypedKeyValue<String, String> urlPath = getUrlPath();
                final String path = urlPath != null ? urlPath.getValue() : alias.getUrl();
                final String name = FilenameUtils.getName(path);
                final String folder = FilenameUtils.getFullPath(path);
                final List<FileResource> files = getIoProcessor().getList(folder,
                        Utils.isNothing(name) ? "*" : name, false, -1);

                if (files != null)
                    for (FileResource file : files) {
                        if (!file.isDirectory())
                            ret.add(new KeyValue(folder + file.getName(), file.getSize()));
                    }

                return false;
            }
        };

        try {
            CommonEtlUtils.processFiles(alias, callable, false, _driver);
        } finally {
            if (callable.getIoProcessor() != null)
                callable.getIoProcessor().disconnect();
        }

        return ret;
    }

    /**
     * A file has the data set types (getTableTypes); a data set the column types
     * (getTableMetadataTypes).
     */
    @Override
    public List<String> getMetadataTypes(final String type) throws Exception {
        if ("CATALOG".equalsIgnoreCase(type))
            return getTableTypes();

        if (TABLE_TYPE.equalsIgnoreCase(type))
            return getTableMetadataTypes();

        return null;
    }

    @Override
    public String getMetadataTypeByParentType(final String parentType) {
        try {
            return getTableTypes().contains(parentType) ? TABLE_TYPE : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The data sets of a file for a data set type, the columns of a data set for a column type.
     */
    @Override
    public DataSet getMetadataByTypePreserveException(final String catalog, final String schema, final String pattern,
                                                      final String type, final ObjectStorage context) throws Exception {
        if (getTableTypes().contains(type))
            return getTablesByType(catalog, schema, pattern, type);

        if (getTableMetadataTypes().contains(type))
            return getTableColumns(catalog, schema, pattern, type);

        return null;
    }

    /**
     * @return the data set name of the pattern (its last part).
     */
    @Override
    public String getFullObjectName(final String pattern) throws Exception {
        return getObjectName(pattern);
    }

    @Override
    public String getFullObjectName(final String name, final String catalog, final String schema) {
        return name;
    }

    /**
     * @return the types of the nodes listing the data sets of a file.
     */
    public List<String> getTableTypes() throws Exception {
        final List<String> ret = new ArrayList<String>();

        ret.add(DATASET_TYPE);

        return ret;
    }

    /**
     * @return the types of the nodes below a data set.
     */
    public List<String> getTableMetadataTypes() {
        final List<String> ret = new ArrayList<String>();

        ret.add(COLUMNS_TYPE);

        return ret;
    }

    /**
     * The data sets in a file read from a stream; one, named after the file.
     *
     * @param inputStream the content of the file
     * @param name        the file name
     */
    public DataSet getTablesByType(final InputStream inputStream, final String name, final String tableName,
                                   final String types) throws Exception {
        return getTablesByType(name, null, null, null);
    }

    /**
     * @return "tables": one record with the file (File) and the name of its data set (Name, the
     * key).
     */
    public DataSet getTablesByType(final String catalog, final String schema, final String pattern,
                                   final String type) throws Exception {
        final DataSet ret = newTables();
        final DataSetRecord record = new DataSetRecord();

        record.add(catalog);
        record.add(getDataSetName(catalog));

        ret.addRecord(record);

        return ret;
    }

    /**
     * @return an empty "tables" data set: the file (File) and the name of a data set in it (Name,
     * the key).
     */
    protected static DataSet newTables() {
        final DataSet ret = new DataSet();

        ret.setName("tables");

        FieldDef field = new FieldDef();
        field.setName("File");
        field.setSqlDataType(Types.VARCHAR);
        ret.addField(field);

        field = new FieldDef();
        field.setName("Name");
        field.setSqlDataType(Types.VARCHAR);
        ret.addField(field);

        ret.setKeyFields("Name");

        return ret;
    }

    /**
     * @return the name of the data set of a file: its base name ("orders" for "/in/orders.csv").
     */
    public String getDataSetName(final String fileName) {
        final String name = FilenameUtils.getBaseName(fileName);

        return Utils.isNothing(name) ? fileName : name;
    }

    /**
     * Reads the data set (one record is enough, set max rows on the parameters) with the
     * connector.
     *
     * @return the data set read.
     */
    public <P extends DataSetConnectorParams, C extends DataSetConnector<P, ?>> DataSet getColumns(
            final Alias alias, final DataSet dataSet, final P params, final C connector) throws Exception {
        final Driver driver = _driver != null ? _driver : new GenericFileDriver();

        dataSet.setDriver(driver);

        connector.populate(params, dataSet, driver);

        return dataSet;
    }

    /**
     * Describes the fields of a data set: "columns" with Name (the key), Type (native type),
     * Size, Scale, Nullable and JdbcType (java.sql.Types); the record of a field holding a nested
     * data set has the columns of that data set as its data.
     */
    public DataSet getColumns(final DataSet dataSet) {
        final DataSet ret = new DataSet();

        ret.setName("columns");

        addColumn(ret, "Name", Types.VARCHAR);
        addColumn(ret, "Type", Types.VARCHAR);
        addColumn(ret, "Size", Types.INTEGER);
        addColumn(ret, "Scale", Types.INTEGER);
        addColumn(ret, "Nullable", Types.BOOLEAN);
        addColumn(ret, "JdbcType", Types.INTEGER);

        ret.setKeyFields("Name");

        if (dataSet == null)
            return ret;

        for (int col = 0; col < dataSet.getFieldCount(); col++) {
            final FieldDef fieldDef = dataSet.getFieldDef(col);
            final DataSetRecord record = new DataSetRecord();

            record.add(fieldDef.getNameToUse());
            record.add(fieldDef.getNativeDataType());
            record.add(fieldDef.getFieldSize());
            record.add(fieldDef.getScale());
            record.add(fieldDef.isNullable());
            record.add(fieldDef.getSqlDataType());

            for (int row = 0; row < dataSet.getRecordCount(); row++) {
                final DataSetRecord dataRecord = dataSet.getRecord(row);
                final Object value = col < dataRecord.size() ? dataRecord.get(col) : null;

                if (value instanceof DataSet) {
                    record.setData(getColumns((DataSet) value));

                    break;
                }
            }

            ret.addRecord(record);
        }

        return ret;
    }

    private static void addColumn(final DataSet dataSet, final String name, final int type) {
        final FieldDef field = new FieldDef();

        field.setName(name);
        field.setSqlDataType(type);

        dataSet.addField(field);
    }

    /**
     * @return the connection, or null.
     */
    protected Alias getAlias() {
        return _provider != null ? _provider.getConnectionParams() : null;
    }

    /**
     * Reads one record of the data set of a file with a connector, and describes its fields.
     *
     * @param catalog   the file
     * @param connector the connector of the format
     * @return the columns, or null without a connection.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected DataSet getTableColumns(final String catalog, final DataSetConnector connector) throws Exception {
        final Alias alias = getAlias();

        if (alias == null)
            return null;

        CommonEtlUtils.processFiles(alias, new DefaultIoProcessorCallable(alias, catalog), true, false, false, null,
                null);

        final DataSetConnectorParams params = connector.getDataSetConnectorParams();

        params.init(alias);
        params.setMaxRows(1);

        final DataSet dataSet = new DataSet();

        dataSet.setName(getDataSetName(catalog));
        dataSet.setOwnerName(catalog);

        return getColumns(getColumns(alias, dataSet, params, connector));
    }
}
