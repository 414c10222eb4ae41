package com.solnolix.etl.common;

import com.solnolix.io.DirectProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.IoProcessorFactory;
import com.solnolix.util.DataConsumer;
import com.solnolix.util.DataProvider;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A connection: to a database (a JDBC driver class and URL) or, through a connector class and a
 * transport (the IoProcessor named by getTransport()), to files and services. The params are a
 * property string ("name=value;name=value").
 * <p>
 * An alias is also where the in-memory transport (DirectProcessor) puts what a connector writes:
 * the alias consumes the output, and getData() returns it.
 * <p>
 * A connection may name a parent connection (the parent* properties): the connection actually
 * used, made by getParentAlias().
 */
public class Alias implements ConnectionParams, DataConsumer<String>, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * The param holding the encoding of the text consumed from DirectProcessor.
     */
    public static final String ENCODING_PARAM = "charencoding";

    private String _uniqueId;
    private String _name;
    private String _jdbcDriverClass;
    private String _url;
    private String _userId;
    private String _password;
    private String _params;
    private String _initSql;
    private String _connectorClassName;
    private String _transport;
    private String _catalog;
    private String _database;
    private String _schema;
    private boolean _autoCommit;
    private boolean _currentOnly;
    private boolean _noOwner;
    private transient Object _cData;
    private String _etlDriverClassname;
    private String _metadataDriverClassname;
    private String _defaultFields;
    private String _responseFileName;
    private String _responseHttpCodeVariable;
    private int _maxRows = -1;
    private int _fetchSize = -1;
    private int _maxFieldSize = -1;
    private boolean _alwaysEncloseTableAndColumnsInQuotes;
    private Double _stringFieldSizeMultiplier;
    private String _parentJdbcDriverClass;
    private String _parentMetadataDriverClassname;
    private String _parentUrlPattern;
    private String _parentEtlDriverClassname;
    private String _parentConnectorClassname;
    private String _parentTransport;
    private boolean _varcharOnly;
    private String _query;
    private transient String _data;

    /**
     * Creates an empty connection.
     */
    public Alias() {
    }

    /**
     * @return a copy of the connection under the name (what it consumed is not copied).
     */
    public Alias copy(final String name) {
        try {
            final Alias alias = (Alias) clone();

            alias._name = name;
            alias._data = null;

            return alias;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @return true for a database connection: a JDBC driver class and no connector class.
     */
    @Override
    public boolean isDbConnection() {
        return Utils.isNothing(_connectorClassName) && !Utils.isNothing(_jdbcDriverClass);
    }

    /**
     * @return a new processor of the transport (a file processor when none is named); a
     * DirectProcessor gets this alias as the consumer of its output.
     */
    public IoProcessor getIoProcessor() {
        final IoProcessor processor = IoProcessorFactory.instance().getIoProcessor(_transport);

        if (processor instanceof DirectProcessor)
            ((DirectProcessor) processor).setConsumer(this);

        return processor;
    }

    /**
     * @return the parent connection, when this one names one (a parent connector, JDBC driver or
     * transport): a copy of this connection with the parent's classes and transport (the
     * connector and JDBC driver of this one stay when the parent names neither), and the
     * URL made from the parent URL pattern (its &lt;name&gt; variables taken from the params of
     * this connection, or from url, database, catalog, schema and user); null when there is no
     * parent.
     */
    public Alias getParentAlias() {
        if (Utils.isNothing(_parentConnectorClassname) && Utils.isNothing(_parentJdbcDriverClass)
                && Utils.isNothing(_parentTransport))
            return null;

        final Alias parent = copy(_name);

        if (!Utils.isNothing(_parentConnectorClassname) || !Utils.isNothing(_parentJdbcDriverClass)) {
            parent._connectorClassName = _parentConnectorClassname;
            parent._jdbcDriverClass = _parentJdbcDriverClass;
        }

        if (!Utils.isNothing(_parentTransport))
            parent._transport = _parentTransport;

        parent._etlDriverClassname = !Utils.isNothing(_parentEtlDriverClassname) ? _parentEtlDriverClassname : _etlDriverClassname;
        parent._metadataDriverClassname = !Utils.isNothing(_parentMetadataDriverClassname) ?
                _parentMetadataDriverClassname : _metadataDriverClassname;
        parent._parentConnectorClassname = null;
        parent._parentJdbcDriverClass = null;
        parent._parentTransport = null;
        parent._parentEtlDriverClassname = null;
        parent._parentMetadataDriverClassname = null;
        parent._parentUrlPattern = null;
        parent._cData = _cData;

        if (!Utils.isNothing(_parentUrlPattern)) {
            final Properties props = Utils.getProperties(_params);
            final Map<String, String> known = new LinkedHashMap<String, String>();

            known.put("url", _url);
            known.put("database", _database);
            known.put("catalog", _catalog);
            known.put("schema", _schema);
            known.put("user", _userId);

            final Map<String, TypedKeyValue<String, String>> vars = Utils.getVariables(_parentUrlPattern, '<', '>');

            for (Map.Entry<String, TypedKeyValue<String, String>> var : vars.entrySet()) {
                String value = props.getProperty(var.getKey());

                for (String name : props.stringPropertyNames())
                    if (value == null && name.equalsIgnoreCase(var.getKey()))
                        value = props.getProperty(name);

                if (value == null)
                    value = known.get(var.getKey().toLowerCase());

                var.getValue().setValue(value);
            }

            parent._url = Utils.setVarValues(_parentUrlPattern, vars, '<', '>');
        }

        return parent;
    }

    // ------------------------------------------------------------ consumer

    /**
     * Keeps the text of the provider (replacing what was consumed before).
     */
    @Override
    public void consume(final DataProvider<String> provider) throws Exception {
        _data = provider.getData();
    }

    /**
     * @return the charencoding param, or null.
     */
    @Override
    public String getEncoding() {
        return Utils.getProperties(_params).getProperty(ENCODING_PARAM);
    }

    /**
     * @return the text last consumed, or null.
     */
    public String getData() {
        return _data;
    }

    public void setData(final String value) {
        _data = value;
    }

    // ---------------------------------------------------------- properties

    public String getUniqueId() {
        return _uniqueId;
    }

    public void setUniqueId(final String value) {
        _uniqueId = value;
    }

    public String getName() {
        return _name;
    }

    public void setName(final String value) {
        _name = value;
    }

    public String getJdbcDriverClass() {
        return _jdbcDriverClass;
    }

    public void setJdbcDriverClass(final String value) {
        _jdbcDriverClass = value;
    }

    /**
     * @return the JDBC URL, or the location of the files or service.
     */
    public String getUrl() {
        return _url;
    }

    public void setUrl(final String value) {
        _url = value;
    }

    public String getUserId() {
        return _userId;
    }

    public void setUserId(final String value) {
        _userId = value;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(final String value) {
        _password = value;
    }

    /**
     * @return the params, "name=value;name=value".
     */
    public String getParams() {
        return _params;
    }

    public void setParams(final String value) {
        _params = value;
    }

    /**
     * @return SQL run on each new connection (for connectors: their pre-processor or filter).
     */
    public String getInitSql() {
        return _initSql;
    }

    public void setInitSql(final String value) {
        _initSql = value;
    }

    public String getConnectorClassName() {
        return _connectorClassName;
    }

    public void setConnectorClassName(final String value) {
        _connectorClassName = value;
    }

    /**
     * @return the transport: "file", "ftp", "ftps", "sftp", "http", "email" or an IoProcessor
     * class name; null for files.
     */
    public String getTransport() {
        return _transport;
    }

    public void setTransport(final String value) {
        _transport = value;
    }

    public String getCatalog() {
        return _catalog;
    }

    public void setCatalog(final String value) {
        _catalog = value;
    }

    public String getDatabase() {
        return _database;
    }

    public void setDatabase(final String value) {
        _database = value;
    }

    public String getSchema() {
        return _schema;
    }

    public void setSchema(final String value) {
        _schema = value;
    }

    public boolean isAutoCommit() {
        return _autoCommit;
    }

    public void setAutoCommit(final boolean value) {
        _autoCommit = value;
    }

    /**
     * @return true to list the objects of the current catalog/schema only.
     */
    public boolean isCurrentOnly() {
        return _currentOnly;
    }

    public void setCurrentOnly(final boolean value) {
        _currentOnly = value;
    }

    /**
     * @return true to name objects without their owner.
     */
    public boolean isNoOwner() {
        return _noOwner;
    }

    public void setNoOwner(final boolean value) {
        _noOwner = value;
    }

    /**
     * @return the payload a direct transport reads (text, bytes or a stream), or null.
     */
    public Object getCData() {
        return _cData;
    }

    public void setCData(final Object value) {
        _cData = value;
    }

    public String getEtlDriverClassname() {
        return _etlDriverClassname;
    }

    public void setEtlDriverClassname(final String value) {
        _etlDriverClassname = value;
    }

    public String getMetadataDriverClassname() {
        return _metadataDriverClassname;
    }

    public void setMetadataDriverClassname(final String value) {
        _metadataDriverClassname = value;
    }

    /**
     * @return the default fields of the connector (e.g. an output template), or null.
     */
    public String getDefaultFields() {
        return _defaultFields;
    }

    public void setDefaultFields(final String value) {
        _defaultFields = value;
    }

    /**
     * @return the file a response is saved to, or null.
     */
    public String getResponseFileName() {
        return _responseFileName;
    }

    public void setResponseFileName(final String value) {
        _responseFileName = value;
    }

    /**
     * @return the variable the HTTP code of a response is put in, or null.
     */
    public String getResponseHttpCodeVariable() {
        return _responseHttpCodeVariable;
    }

    public void setResponseHttpCodeVariable(final String value) {
        _responseHttpCodeVariable = value;
    }

    /**
     * @return the statement row limit, -1 for none.
     */
    public int getMaxRows() {
        return _maxRows;
    }

    public void setMaxRows(final int value) {
        _maxRows = value;
    }

    /**
     * @return the JDBC fetch size, -1 for the driver's.
     */
    public int getFetchSize() {
        return _fetchSize;
    }

    public void setFetchSize(final int value) {
        _fetchSize = value;
    }

    /**
     * @return the JDBC max field size, -1 for the driver's.
     */
    public int getMaxFieldSize() {
        return _maxFieldSize;
    }

    public void setMaxFieldSize(final int value) {
        _maxFieldSize = value;
    }

    public boolean isAlwaysEncloseTableAndColumnsInQuotes() {
        return _alwaysEncloseTableAndColumnsInQuotes;
    }

    public void setAlwaysEncloseTableAndColumnsInQuotes(final boolean value) {
        _alwaysEncloseTableAndColumnsInQuotes = value;
    }

    /**
     * @return what string field sizes are multiplied by when a table is created, null for 1.
     */
    public Double getStringFieldSizeMultiplier() {
        return _stringFieldSizeMultiplier;
    }

    public void setStringFieldSizeMultiplier(final Number value) {
        _stringFieldSizeMultiplier = value != null ? value.doubleValue() : null;
    }

    public String getParentJdbcDriverClass() {
        return _parentJdbcDriverClass;
    }

    public void setParentJdbcDriverClass(final String value) {
        _parentJdbcDriverClass = value;
    }

    public String getParentMetadataDriverClassname() {
        return _parentMetadataDriverClassname;
    }

    public void setParentMetadataDriverClassname(final String value) {
        _parentMetadataDriverClassname = value;
    }

    public String getParentUrlPattern() {
        return _parentUrlPattern;
    }

    public void setParentUrlPattern(final String value) {
        _parentUrlPattern = value;
    }

    public String getParentEtlDriverClassname() {
        return _parentEtlDriverClassname;
    }

    public void setParentEtlDriverClassname(final String value) {
        _parentEtlDriverClassname = value;
    }

    public String getParentConnectorClassname() {
        return _parentConnectorClassname;
    }

    public void setParentConnectorClassname(final String value) {
        _parentConnectorClassname = value;
    }

    public String getParentTransport() {
        return _parentTransport;
    }

    public void setParentTransport(final String value) {
        _parentTransport = value;
    }

    /**
     * @return true to create every text column as VARCHAR.
     */
    public boolean isVarcharOnly() {
        return _varcharOnly;
    }

    public void setVarcharOnly(final boolean value) {
        _varcharOnly = value;
    }

    /**
     * @return the query a metadata or connector request runs against the data, or null.
     */
    public String getQuery() {
        return _query;
    }

    public void setQuery(final String value) {
        _query = value;
    }

    /**
     * @return the name.
     */
    @Override
    public String toString() {
        return _name;
    }
}
