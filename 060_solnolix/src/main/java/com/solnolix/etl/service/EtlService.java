/*
 * Serves the REST ETL resource with six groups of operations. It browses connection metadata
 * (objects and fields), caching the results as JSON in Redis under prefixed keys when a Redis
 * client is available. It previews data by filling an XML scenario template with one source and
 * one destination, running it through the ETL engine, and reading the JSON that an in-memory
 * destination alias collects. It reads, writes and deletes files through connectors, IO processors
 * and FileManagerTask; it formats code through pluggable formatters; and it tests connections and
 * single transformations. Running requests are listed from TaskRecorder and stopped by creating
 * kill files, with Redis keys recording where those files live. The only shared state is the
 * static formatter map and the Redis client, which may be null, so every cache or tracking method
 * checks it before use.
 */
package com.solnolix.etl.service;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnolix.codeformatter.Formatter;
import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.connector.FileConnectorParams;
import com.solnolix.etl.connector.json.JsonDatasetConnector;
import com.solnolix.etl.connector.json.JsonDatasetConnectorParams;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Destination;
import com.solnolix.etl.core.engine.EtlEngine;
import com.solnolix.etl.core.engine.EtlFactory;
import com.solnolix.etl.core.engine.EtlProcess;
import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.etl.core.engine.EtlResponse;
import com.solnolix.etl.core.engine.RunningEtlTask;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Source;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskRecorder;
import com.solnolix.etl.core.task.common.FileManagerTask;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.etl.driver.GenericJdbcDriver;
import com.solnolix.etl.metadata.DefaultFileMetadata;
import com.solnolix.etl.metadata.JdbcMetadata;
import com.solnolix.etl.metadata.Metadata;
import com.solnolix.etl.model.ConnectionAlias;
import com.solnolix.etl.model.DataElement;
import com.solnolix.etl.model.DataRequest;
import com.solnolix.etl.model.DataResponse;
import com.solnolix.etl.model.DataSetObject;
import com.solnolix.etl.model.DataSetObjectResponse;
import com.solnolix.etl.model.DeleteRequest;
import com.solnolix.etl.model.EtlServiceRequest;
import com.solnolix.etl.model.EtlServiceResponse;
import com.solnolix.etl.model.ExportRequest;
import com.solnolix.etl.model.Field;
import com.solnolix.etl.model.FieldsRequest;
import com.solnolix.etl.model.FormatRequest;
import com.solnolix.etl.model.FormatResponse;
import com.solnolix.etl.model.JsonDataSet;
import com.solnolix.etl.model.Message;
import com.solnolix.etl.model.RunningTask;
import com.solnolix.etl.model.SaveRequest;
import com.solnolix.etl.model.ScriptRequest;
import com.solnolix.etl.model.ScriptResponse;
import com.solnolix.etl.parser.GenericSqlParser;
import com.solnolix.etl.parser.SqlParser;
import com.solnolix.etl.resource.RestEtlResource;
import com.solnolix.etl.sql.connection.AliasConnectionProvider;
import com.solnolix.etl.sql.connection.AliasSessionConnectionProvider;
import com.solnolix.etl.sql.connection.ConnectionProvider;
import com.solnolix.etl.sql.service.SqlRequest;
import com.solnolix.etl.sql.service.SqlResult;
import com.solnolix.etl.sql.service.SqlService;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.etl.util.MappingUtils;
import com.solnolix.etl.util.ResourceUtils;
import com.solnolix.io.DirectProcessor;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.IoProcessorFactory;
import com.solnolix.io.RedisService;
import com.solnolix.service.ServiceFactory;
import com.solnolix.util.AnyMessage;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.KeyValue;
import com.solnolix.util.Script;
import com.solnolix.util.TBeanUtils;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.script.Bindings;
import javax.ws.rs.HeaderParam;

public class EtlService implements RestEtlResource {
    /**
     * Appended by setDefaultProperties to the params of every non-database alias that metadata
     * browsing, data preview or transformation tests touch.
     */
    private static final String NO_COMMIT_PROP = "no.commit=true";
    /**
     * Returned by testConnection(Alias) on success; the REST testConnection compares against it
     * case-insensitively to decide on return code 0.
     */
    private static final String CONNECTION_IS_OK = "Success";
    /**
     * Field-cache keys are this prefix plus the connection key and either the SQL or the object
     * name, so clearCache(FieldsRequest) and getFieldsFromCache must build the key the same way.
     */
    private static final String METADATA_FIELDS_PREFIX = "metadata.fields.";
    /**
     * Object-cache keys are this prefix plus only the connection key, so one connection has
     * exactly one cached object list.
     */
    private static final String METADATA_OBJECTS_PREFIX = "metadata.objects.";

    /**
     * Case-insensitive ordering lets "SQL", "Sql" and "sql" all find the same formatter class; a
     * format missing from the map is used as a class name by getFormatter.
     */
    private static final Map<String, String> FORMATTERS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Stays null when the constructor cannot create the client; cache methods then fall back to
     * uncached reads, clearCache and isAlive return false, and kill requests use only the kill
     * folder.
     */
    private RedisService redisService;

    static {
        FORMATTERS.put("xml",
                "com.solnolix.codeformatter.xml.XmlFormatterImpl");
        FORMATTERS.put("html",
                "com.solnolix.codeformatter.xml.HtmlFormatterImpl");
        FORMATTERS.put("json",
                "com.solnolix.codeformatter.json.JsonFormatterImpl");
        FORMATTERS
                .put(
                        "javascript",
                        "com.solnolix.codeformatter.javascript.JavaScriptFormatterImpl");
        FORMATTERS.put("css",
                "com.solnolix.codeformatter.css.CssFormatterImpl");
        FORMATTERS
                .put("sql", "com.solnolix.codeformatter.sql.SqlFormatterImpl");
        FORMATTERS
                .put("split",
                        "com.solnolix.codeformatter.split.SplitFormatterImpl");
    }

    /**
     * Failure to create the Redis client is logged and swallowed, so the service still starts
     * without caching or Redis-based request tracking.
     */
    public EtlService() {
        try {
            redisService = (RedisService) ObjectFactory.instance().get(RedisService.class.getName(), RedisService.class.getName() + "Impl", true);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error instantiating Redis client", ex);
        }
    }

    @Override
    public Boolean clearCache(String authHeader, ConnectionAlias connection) throws Exception {
        // With no enabled Redis nothing is deleted and false is returned.
        if (redisService == null || !redisService.isEnabled())
            return false;

        String key = METADATA_OBJECTS_PREFIX + MappingUtils.getConnectionAliasKey(connection);

        return redisService.delete(key);
    }

    @Override
    public Boolean clearCache(String authHeader, FieldsRequest request) throws Exception {
        if (redisService == null || !redisService.isEnabled())
            return false;

        // SQL takes precedence over the object name, matching getFieldsFromCache; a request with
        // SQL "select a from t" and object "t" is keyed by the SQL text, not by "t".
        String key = METADATA_FIELDS_PREFIX +
                MappingUtils.getConnectionAliasAndObjectKey(request.getConnection(),
                        Utils.isNothing(request.getSql()) ? request.getObjectName() : request.getSql());

        return redisService.delete(key);
    }

    @Override
    public EtlServiceResponse execute(String authHeader, EtlServiceRequest request) throws Exception {
        EtlProcess process = EtlEngine.instance().getEtlProcess();

        EtlRequest etlRequest = null;

        try {
            // Mapping is inside the try so that a mapping failure also becomes a response with
            // return code 1; etlRequest is then still null and no config is passed to the response
            // mapper.
            etlRequest = MappingUtils.getEtlRequest(request);
            
            return MappingUtils.getEtlServiceResponse(process.execute(etlRequest), etlRequest.getEtlConfig());
        } catch (Exception ex) {
            EtlResponse etlResponse = new EtlResponse();

            etlResponse.setException(ex);
            etlResponse.setRetCode(1);

            return MappingUtils.getEtlServiceResponse(etlResponse, etlRequest != null ? etlRequest.getEtlConfig() : null);
        }
        finally {
            // Runs after the response has been built in either branch, so clearing the request
            // cannot affect the returned value.
            if (etlRequest != null)
                etlRequest.clear();
        }
    }

    @Override
    public ScriptResponse executeScript(String authHeader, ScriptRequest request) throws Exception {
        Script script = new Script();

        // A fresh UUID per call gives each compiled script its own name, which is then reused for
        // evaluation.
        String name = Utils.getUUID();

        script.compile(null, name, request.getScript(), request.getLanguage());

        Bindings bindings = script.getBindings(script, request.getLanguage());

        // The script sees the request object itself, so it can change the input and success flag
        // that are copied into the response after evaluation.
        bindings.put("request", request);

        Object ret = script.eval(script, bindings, name, request.getLanguage());

        ScriptResponse response = new ScriptResponse();

        // The output is the request's input as it stands after the script ran, not the script's
        // return value; that value goes into the response field as a string, or null.
        response.setOutput(request.getInput());
        response.setResponse(ret != null ? ret.toString() : null);
        response.setSuccess(request.isSuccess());

        return response;
    }

    /**
     * Database aliases are left alone; others gain the no-commit property, e.g. params
     * "charset=UTF-8" become "charset=UTF-8;no.commit=true" and empty params become
     * "no.commit=true". Each call appends again, so it is applied once per freshly mapped alias.
     */
    private void setDefaultProperties(Alias alias) {
        if (alias.isDbConnection())
            return;

        if (Utils.isNothing(alias.getParams()))
            alias.setParams(NO_COMMIT_PROP);
        else alias.setParams(alias.getParams() + ";" + NO_COMMIT_PROP);
    }

    @Override
    public List<Field> getFields(String authHeader, FieldsRequest request) throws Exception {
        List<Field> fields = new ArrayList<Field>();

        ConnectionAlias connection = request.getConnection();
        String objectName = request.getObjectName();

        // Resolved outside the try, so an alias mapping failure propagates to the caller while
        // every later metadata failure is only logged.
        Alias alias = MappingUtils.getAliasToUse(connection);

        try {
            setDefaultProperties(alias);

            if (alias.isDbConnection()) {
                SqlService sqlService = ServiceFactory.getService(SqlService.class);

                // Qualifies a bare object name with the alias schema, e.g. schema "dbo" and object
                // "orders" give "dbo.orders"; "sales.orders" already contains a dot and is kept.
                if (!Utils.isNothing(alias.getSchema()) && objectName != null && !objectName.contains("."))
                    objectName = alias.getSchema() + "." + objectName;

                // The statement analysed is the request SQL when present, otherwise the (possibly
                // schema-qualified) object name; the JDBC driver defaults to GenericJdbcDriver
                // when the alias names none.
                SqlRequest sqlRequest = new SqlRequest(new AliasSessionConnectionProvider(),
                        alias,
                        new GenericSqlParser(),
                        (Driver)ObjectFactory.instance().get(alias.getEtlDriverClassname(), GenericJdbcDriver.class.getName(), false),
                        null,
                        Utils.isNothing(request.getSql()) ? objectName : request.getSql(),
                        false,
                        false,
                        true, true);

                // Quoting and string-size settings must reach the driver before metadata is read,
                // since they affect the names and sizes reported.
                sqlRequest.getDriver().setAlwaysEncloseTableAndColumnsInQuotes(alias.isAlwaysEncloseTableAndColumnsInQuotes());
                sqlRequest.getDriver().setStringFieldSizeMultiplier(alias.getStringFieldSizeMultiplier());

                Map<String, FieldDef> metadata = sqlService.getMetaData(sqlRequest);

                // Each column becomes a flat Field; nested fields are produced only by the
                // file-metadata branch through populateFields.
                for (FieldDef fieldDef : metadata.values()) {
                    Field field = new Field();
                    field.setName(fieldDef.getNameToUse());
                    field.setJdbcType(fieldDef.getSqlDataType());
                    field.setType(fieldDef.getNativeDataType());
                    field.setNullable(fieldDef.isNullable());

                    fields.add(field);
                }
            } else if (!Utils.isNothing(alias.getMetadataDriverClassname())) {
                Metadata metadata = (Metadata)ObjectFactory.instance().get(alias.getMetadataDriverClassname());
                metadata.init(null, alias, (Driver)ObjectFactory.instance().get(alias.getEtlDriverClassname(), GenericFileDriver.class.getName(), false));

                // Set on the alias that was already passed to init, so the metadata reader sees
                // the request SQL (which may be null) when asked for columns.
                alias.setQuery(request.getSql());

                // Requests the "Columns" metadata type with the object name used both as catalog
                // and as object; the resulting rows are converted recursively.
                DataSet dataSet = metadata.getMetadataByTypePreserveException(objectName, null, objectName, "Columns", null);
                populateFields(dataSet, fields);
            }

        } catch (Exception ex) {
            // Every failure after alias resolution ends here, so callers receive the fields
            // gathered so far, often an empty list, rather than an exception.
            Logger.log(0, EtlLogger.class, String.format("Cannot retrive fields for the %s", objectName), ex);
        }

        return fields;
    }

    @Override
    public List<Field> getFieldsFromCache(String authHeader, FieldsRequest request) throws Exception {
        // Without an enabled Redis this is a plain uncached read.
        if (redisService == null || !redisService.isEnabled())
            return getFields(authHeader, request);

        String key = METADATA_FIELDS_PREFIX +
                MappingUtils.getConnectionAliasAndObjectKey(request.getConnection(),
                        Utils.isNothing(request.getSql()) ? request.getObjectName() : request.getSql());

        String value = redisService.get(key);

        List<Field> fields = null;

        // A cached entry counts as a hit only when it deserialises to a non-empty list; a missing,
        // empty or unreadable entry falls through to a fresh read.
        if (!Utils.isNothing(value)) {
            try {
                fields = (List<Field>) JsonReader.jsonToJava(value);

                if (fields != null && !fields.isEmpty())
                    return fields;
            } catch (Throwable ex) {
                Logger.log(3, EtlLogger.class, String.format("Error reading fields from the cache"), ex);
            }
        }

        // getFields never returns null, so an empty result is also written to the cache; the next
        // read treats that empty list as a miss and queries again.
        fields = getFields(authHeader, request);

        // Enablement is checked again before writing, and write failures are only logged so the
        // freshly read fields are still returned.
        if (fields != null && redisService.isEnabled()) {
            try {
                redisService.put(key, JsonWriter.objectToJson(fields));
            } catch (Throwable ex) {
                Logger.log(3, EtlLogger.class, String.format("Error writing fields to the cache"), ex);
            }
        }

        return fields;
    }

    /**
     * Lists tables, views and driver-specific object types for a database alias, or top-level
     * files for any other alias; includeAll asks for every owner reported by the database instead
     * of only the current catalog.
     */
    private List<DataSetObject> getObjects(ConnectionAlias connection, boolean includeAll) throws Exception {
        List<DataSetObject> objects = new ArrayList<>();

        Alias alias = MappingUtils.getAliasToUse(connection);

        if (alias.isDbConnection()) {
            Metadata metadata = (Metadata)ObjectFactory.instance().get(JdbcMetadata.class.getName());
            Driver driver = (Driver)ObjectFactory.instance().get(alias.getEtlDriverClassname(), GenericJdbcDriver.class.getName(), false);
            driver.setAlwaysEncloseTableAndColumnsInQuotes(alias.isAlwaysEncloseTableAndColumnsInQuotes());
            driver.setStringFieldSizeMultiplier(alias.getStringFieldSizeMultiplier());

            metadata.init(null, alias, driver);

            List<Object> dbs = null;

            // An alias restricted to its current owner never enumerates other owners, whatever the
            // caller asked for.
            includeAll = includeAll && !alias.isCurrentOnly();

            // Catalog choice: no database on the alias gives the alias catalog; a database with
            // catalog support gives that database; a database without catalog support gives null.
            String catalog =  Utils.isNothing(alias.getDatabase()) ? alias.getCatalog() :
                    metadata.hasCatalogs() ? alias.getDatabase() :
                    null;

            // If the driver cannot list owners, dbs stays null and the single-catalog branch below
            // is used.
            try {
                dbs = includeAll ? ((JdbcMetadata) metadata).getOwners() : null;
            } catch (Exception ex) {
                //some JDBC drivers cannot list schemas/catalogs; fall back to the current one
                Logger.log(3, this, "Error reading schema and catalogs", ex);
            }

            // One pass over the chosen catalog unless all owners were requested, more than one was
            // found and the database supports catalogs.
            if (!includeAll || dbs == null || dbs.size() <= 1 || !metadata.hasCatalogs()) {
                populateTables(objects,
                        metadata.getMetadataByTypePreserveException(catalog,
                                alias.getSchema(), "%", "TABLE", null), metadata, alias, null);

                populateTables(objects,
                        metadata.getMetadataByTypePreserveException(catalog,
                                alias.getSchema(), "%", "VIEW", null), metadata, alias, null);

                //some dbs have a lot more objects
                List<String> types = driver.getTableTypes();

                if (types != null && !types.isEmpty()) {
                    for (String type : types) {
                        populateTables(objects,
                                metadata.getMetadataByTypePreserveException(catalog,
                                        alias.getSchema(), "%", type, null), metadata, alias, "TABLE");
                    }
                }
            } else {
                // Each owner is either a TypedKeyValue whose key is the name or any other object
                // whose toString is used; a failure for one owner is logged and the remaining
                // owners are still read.
                for (Object owner : dbs) {
                    String theName = null;

                    if (owner instanceof TypedKeyValue)
                        theName = ((TypedKeyValue<String, Object>)owner).getKey().toString();
                    else theName = owner.toString();

                    try {
                        populateTables(objects,
                                metadata.getMetadataByTypePreserveException(theName, alias.getSchema(), "%", "TABLE", null), metadata, alias, null);

                        populateTables(objects,
                                metadata.getMetadataByTypePreserveException(theName, alias.getSchema(), "%", "VIEW", null), metadata, alias, null);

                        //some dbs have a lot more objects
                        List<String> types = driver.getTableTypes();

                        if (types != null && !types.isEmpty()) {
                            for (String type : types) {
                                populateTables(objects,
                                        metadata.getMetadataByTypePreserveException(theName, alias.getSchema(), "%", type, null), metadata, alias, "TABLE");
                            }
                        }
                    } catch (Exception ex) {
                        Logger.log(3, this, "Cannot read schema objects for " + theName, ex);
                    }
                }

            }
        } else {
            // DefaultFileMetadata is used unless the alias names its own metadata class; the file
            // driver defaults to GenericFileDriver.
            Metadata metadata = (Metadata)ObjectFactory.instance().get(Utils.isNothing(alias.getMetadataDriverClassname()) ?
                            DefaultFileMetadata.class.getName() : alias.getMetadataDriverClassname());

            metadata.init(null, alias, (Driver)ObjectFactory.instance().get(alias.getEtlDriverClassname(), GenericFileDriver.class.getName(), false));

            List<Object> files = metadata.getTopLevelDbObjects();

            if (files != null && !files.isEmpty()) {
                for (Object object : files) {
                    DataSetObject dataSetObject = new DataSetObject();

                    // Each top-level object is a key/value pair of name and size; a null value
                    // leaves the size null.
                    String name = ((KeyValue) object).getKey().toString();
                    String size = ((KeyValue) object).getValue() != null ? ((KeyValue) object).getValue().toString() : null;

                    if (UrlUtils.isUrl(name)) {
                        Map<UrlUtils.URL_PARTS, String> parts = UrlUtils.parseUrl(name);

                        if (!Utils.isNothing(parts.get(UrlUtils.URL_PARTS.PATH)))
                            name = FilenameUtils.getName(parts.get(UrlUtils.URL_PARTS.PATH));
                        else if (!Utils.isNothing(parts.get(UrlUtils.URL_PARTS.FILENAME)))
                            name = FilenameUtils.getName(parts.get(UrlUtils.URL_PARTS.FILENAME));
                        else if (!Utils.isNothing(parts.get(UrlUtils.URL_PARTS.PATH)))
                            name = parts.get(UrlUtils.URL_PARTS.PATH);
                        else if (!Utils.isNothing(parts.get(UrlUtils.URL_PARTS.HOST)))
                            name = parts.get(UrlUtils.URL_PARTS.HOST);
                    }

                    dataSetObject.setName(name);
                    dataSetObject.setType("File");
                    dataSetObject.setSize(size);

                    objects.add(dataSetObject);
                }
            }
        }

        return objects;
    }

    @Override
    public List<DataSetObject> getObjects(String authHeader, ConnectionAlias connection) throws Exception {
        // Metadata is read for the current catalog only, and any error is logged with an empty
        // list returned in its place.
        try {
            return getObjects(connection, false);
        } catch (Exception ex) {
            Logger.log(3, EtlLogger.class, String.format("Cannot retrive objects for the connection %s", connection.getName()), ex);
        }

        return new ArrayList<>();
    }

    @Override
    public DataSetObjectResponse getObjectsForExplorer(String authHeader, ConnectionAlias connection) throws Exception {
        // Reads all owners, and reports a failure as the exception message in the response rather
        // than throwing or returning nothing.
        DataSetObjectResponse response = new DataSetObjectResponse();

        try {
            response.setObjects(getObjects(connection, true));
        }
        catch (Exception ex) {
            response.setError(ex.getMessage());
        }

        return response;
    }


    @Override
    public List<DataSetObject> getObjectsFromCache(String authHeader, ConnectionAlias connection) throws Exception {
        // Same read-through pattern as getFieldsFromCache: fall back without Redis, accept only a
        // non-empty cached list, then store whatever the uncached read returned.
        if (redisService == null || !redisService.isEnabled())
            return getObjects(authHeader, connection);

        String key = METADATA_OBJECTS_PREFIX + MappingUtils.getConnectionAliasKey(connection);

        String value = redisService.get(key);

        if (!Utils.isNothing(value)) {
            try {
                List<DataSetObject> objects = (List<DataSetObject>) JsonReader.jsonToJava(value);

                if (objects != null && !objects.isEmpty())
                    return objects;
            } catch (Throwable ex) {
                Logger.log(3, EtlLogger.class, String.format("Error reading objects from the cache"), ex);
            }
        }

        // This uncached read swallows its own errors, so a failure produces an empty list that is
        // cached and then treated as a miss on the next call.
        List<DataSetObject> objects = getObjects(authHeader, connection);

        if (objects != null && redisService.isEnabled()) {
            try {
                redisService.put(key, JsonWriter.objectToJson(objects));
            } catch (Throwable ex) {
                Logger.log(3, EtlLogger.class, String.format("Error writing objects to the cache"), ex);
            }
        }

        return objects;
    }

    @Override
    public String health() {
        // Reports engine readiness as the literal "UP" or "DOWN".
        return EtlEngine.instance().isInitialized() ? "UP" : "DOWN";
    }

    @Override
    public String metrics() {
        return ResourceUtils.instance().getMetrics();
    }

    @Override
    public String info() {
        return ResourceUtils.instance().getInfo();
    }

    /**
     * Converts metadata rows into Fields and recurses into a record whose data is itself a
     * non-empty DataSet, building a field tree; an empty or null data set adds nothing.
     */
    private void populateFields(DataSet dataSet, List<Field> fields) {
        if (dataSet == null || dataSet.getRecordCount() <= 0)
            return;

        for (int row = 0; row < dataSet.getRecordCount(); row++) {
            Field field = new Field();
            DataSetRecord record = dataSet.getRecord(row);

            field.setName(Utils.makeString(dataSet.getFieldValue(record, "Name")));
            // The record's sixth value is used as the JDBC type only when it is numeric; otherwise
            // the field is typed VARCHAR.
            field.setJdbcType(record.get(5) instanceof Number ? (Integer)record.get(5) : Types.VARCHAR);
            field.setType(Utils.makeString(dataSet.getFieldValue(record, "Type")));
            // File metadata carries no nullability, so every field produced here is reported as
            // nullable.
            field.setNullable(true);

            fields.add(field);

            if (record.getData() instanceof DataSet && ((DataSet)record.getData()).getRecordCount() > 0) {
                field.setFields(new ArrayList<Field>());

                populateFields((DataSet)record.getData(), field.getFields());
            }
        }
    }

    /**
     * Appends one DataSetObject per distinct name and type in the metadata rows; overrideType
     * replaces the row's own type, and the duplicate check covers only this call's rows.
     */
    private void populateTables(List<DataSetObject> objects, DataSet tables, Metadata metadata, Alias alias, String overrideType) {
        if (tables == null || tables.getRecordCount() <= 0)
            return;

        Set<String> names = new HashSet<String>();

        for (int row = 0; row < tables.getRecordCount(); row++) {
            DataSetRecord record = tables.getRecord(row);

            DataSetObject dataSetObject = new DataSetObject();

            // An alias marked as having no owner blanks catalog and schema, so getFullObjectName
            // builds an unqualified name.
            String catalog = alias != null && alias.isNoOwner() ? "" : (String)tables.getFieldValue(record,
                    "Catalog");
            String schema =  alias != null && alias.isNoOwner() ? "" : (String)tables.getFieldValue(record,
                    "Schema");
            String type = Utils.isNothing(overrideType) ?
                    (String)tables.getFieldValue(record,
                            "Type") : overrideType;
            String tName = (String)tables.getFieldValue(record,
                    "Name");

            // Rows without a name or whose name starts with a dot are skipped.
            if (tName == null || tName.startsWith("."))
                continue;

            String name = "";

            // delimit weird stuff with quotes or brackets
            if(tName.contains("."))
                tName = SqlUtils.getFieldNameWithSpacesForced(tName,
                        metadata.getDriver() != null ? metadata.getDriver().getCharUsedForColumnsWithSpaces() : '"',
                        metadata.getDriver());

            name = metadata.getFullObjectName(tName, catalog, schema);

            // Duplicates are detected by full name plus type, so a table and a view with the same
            // name are both kept.
            String key = name + "-" + type;

            if (names.contains(key))
                continue;

            dataSetObject.setName(name);
            dataSetObject.setType(type);

            objects.add(dataSetObject);

            names.add(key);
        }
    }

    /**
     * Returns CONNECTION_IS_OK or a message describing the failure, never throwing for connector
     * or JDBC errors. The connector path is taken when a connector class is named or no JDBC
     * driver class is set, defaulting to the text connector.
     */
    public String testConnection(Alias connectionParams) {
        Connection con = null;

        DataSetConnector<?, ?> connector = null;
        ConnectionProvider<Alias> connectionProvider = null;

        if (!Utils.isNothing(connectionParams.getConnectorClassName()) || Utils.isNothing(connectionParams.getJdbcDriverClass())) {
            try {
                connector = (DataSetConnector<?, ?>) ObjectFactory.instance().get(
                        !Utils.isNothing(connectionParams.getConnectorClassName()) ? connectionParams.getConnectorClassName() : "com.solnolix.etl.connector.text.TextConnector",
                        true);
            } catch (Throwable ex) {
                Logger.log(3, this, "Error getting connector.", ex);

                // A database alias whose connector cannot be created falls through to the plain
                // JDBC test; any other alias returns the stack trace at once.
                if (!connectionParams.isDbConnection())
                    return Utils.getStackTraceAsString(new Exception(ex));
            }
        }

        try {
            if (connector != null) {
                // Records on the alias which connector class was actually used, including the
                // text-connector default.
                connectionParams.setConnectorClassName(connector.getClass().getName());

                String ret = connector.testConnection(connectionParams);

                // An empty result from the connector means success; anything else is passed back
                // as the failure text.
                if (Utils.isNothing(ret))
                    return CONNECTION_IS_OK;

                return ret;
            }

            // For database aliases the test is simply obtaining a connection from the configured
            // or default provider.
            if (connectionParams.isDbConnection()) {
                connectionProvider = (ConnectionProvider<Alias>) ObjectFactory.instance().get(
                        ConnectionProvider.class.getName(),
                        AliasConnectionProvider.class.getName(),
                        true);

                con = connectionProvider.getConnection(connectionParams);
            }


            return CONNECTION_IS_OK;
        } catch (Exception ex) {
            return Utils.getStackTraceAsString(ex);
        } finally {
            // Release runs only when a provider was created; con is still null if getConnection
            // threw.
            if (connectionParams.isDbConnection() && connectionProvider != null) {
                try {
                    connectionProvider.releaseConnection(con);
                } catch (Exception ex) {
                    Logger.log(3, EtlLogger.class, "Error closing connection.", ex);
                }
            }
        }
    }

    @Override
    public EtlServiceResponse testConnection(String authHeader, ConnectionAlias connection) throws Exception {
        EtlServiceResponse response = new EtlServiceResponse();

        try {
            Alias alias = MappingUtils.getAliasToUse(connection);

            String status = testConnection(alias);

            if (CONNECTION_IS_OK.equalsIgnoreCase(status))
                response.setRetCode(0);
            else {
                if (status.contains(ConnectorResource.NO_FILES_FOUND.getValue()))
                    response.setRetCode(5);
                else response.setRetCode(1);

                response.setWarnings(status);
            }
        }
        catch (Exception ex) {
            response.setRetCode(1);
            // Uses the exception message, or the full stack trace when the message is empty.
            response.setException(Utils.isNothing(ex.getMessage()) ? Utils.getStackTraceAsString(ex) : ex.getMessage());
        }

        return response;
    }

    /**
     * Builds the in-memory preview destination: the JSON dataset connector over DirectProcessor
     * with UTF-8, named as the engine's destination connection so the scenario loads into it and
     * its data can be read back afterwards.
     */
    private Alias getDestinationAlias(DataRequest request) {
        Alias alias = new Alias();

        alias.setName(EtlConfig.DEST_CONNECTION_NAME);
        alias.setConnectorClassName("com.solnolix.etl.connector.json.JsonDatasetConnector");

        alias.setTransport("com.solnolix.io.DirectProcessor");

        alias.setParams("charencoding=UTF-8");

        return alias;
    }

    /**
     * Scenario template with brace placeholders that getScenario replaces; {owner}, {object_name}
     * and {limit} become whole elements or attributes, or nothing.
     */
    private static final String DATA_SET_2_DATA_SET_SCENARIO =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                    + " <scenario> <name>dataset2dataset</name> <script>dataset2dataset</script>"
                    + " <driver name=\"com.solnolix.etl.driver.GenericFileDriver\" /> <sources> <source> "
                    + "<name><![CDATA[{upper_object_name}]]></name> {object_name} {owner} <extract {limit}> <sql> "
                    + "<![CDATA[{sql}]]> </sql> </extract> </source> </sources> <destinations> "
                    + "<destination> <name><![CDATA[{upper_object_name}]]></name> <metadata>true</metadata> "
                    + "<load stream=\"{streaming}\"></load> "
                    + "</destination> </destinations> </scenario>";

    /**
     * Fills the template and parses it into a Scenario. For example, object "orders" with
     * maxRecords 100 gives the name "ORDERS" and limit="100"; with no object name the source and
     * destination are both named "SOURCE".
     */
    public Scenario getScenario(DataRequest request, String sql, EtlConfig etlConfig,
                                DataSetConnector<?, ?> connector, IoProcessor processor) throws Exception {
        EtlFactory etlFactory = new EtlFactory();

        String objectName = !Utils.isNothing(request.getObjectName()) ? request.getObjectName() : "source";
        String code = DATA_SET_2_DATA_SET_SCENARIO;

        code = Utils.findAndReplace(code, "{upper_object_name}", objectName.toUpperCase(), false);

        if (request.getMaxRecords() > 0)
            code = Utils.findAndReplace(code, "{limit}", "limit=\"" + request.getMaxRecords() + "\"", false);
        else code = Utils.findAndReplace(code, "{limit}", "", false);

        String theObjectName = request.getObjectName();

        // When the processor handles files and the request has an object name but no owner, the
        // object name is written as the owner rather than as the object name.
        if (processor != null && processor.supportsFiles() && Utils.isNothing(request.getOwner())
                && !Utils.isNothing(request.getObjectName())) {
            String from = "";

            // For connectors that support worksheets, the FROM part returned by
            // CommonEtlUtils.getFrom becomes the object name and is appended to the owner after
            // "|", e.g. "book.xlsx|Sheet1", and the SQL is replaced by the remainder that call
            // returns.
            if (connector != null && connector.supportsWorksheets()) {   //worksheets: parse full object name
                if (!Utils.isNothing(sql)) {
                    TypedKeyValue<String, String> fromAndSql = CommonEtlUtils.getFrom(sql);

                    if (fromAndSql != null) {
                        sql = fromAndSql.getValue();
                        from = fromAndSql.getKey();

                        if (!Utils.isNothing(from))
                            theObjectName += "|" + from;
                    }
                }
            }

            code = Utils.findAndReplace(code, "{object_name}",
                    Utils.isNothing(from) ? "" : "<objectname><![CDATA[" + from + "]]></objectname>", false);
            code = Utils.findAndReplace(code, "{owner}", "<owner><![CDATA[" + theObjectName + "]]></owner>", false);
        } else {
            code = Utils.findAndReplace(code, "{object_name}",
                    Utils.isNothing(request.getObjectName()) ? "" : "<objectname><![CDATA[" + request.getObjectName() + "]]></objectname>", false);
            code = Utils.findAndReplace(code, "{owner}",
                    Utils.isNothing(request.getOwner()) ? "" : "<owner><![CDATA[" + request.getOwner() + "]]></owner>", false);
        }

        // Falls back to the request SQL; Utils.makeString is used so a missing SQL does not leave
        // a null in the template text.
        sql = Utils.isNothing(sql) ? (Utils.makeString(request.getSql())) : sql;

        code = Utils.findAndReplace(code, "{sql}", sql, false);
        // Loading streams unless the connector supports nested data; a null connector, as for
        // database selects, always streams.
        code = Utils.findAndReplace(code, "{streaming}", Boolean.toString(connector == null || !connector.supportsNested()), false);

        return etlFactory.parseScenario(etlConfig, code);
    }

    /**
     * Runs one scenario that copies from source to destination and wraps the result. An IO
     * processor is resolved only when a connector is known and the source has a transport, and it
     * is used only by getScenario's file checks.
     */
    private DataElement getData(DataRequest request,
                                String sql,
                                DataSetConnector<?, ?> connector, Alias source, Alias destination) throws Exception {
        IoProcessor processor = null;

        if (connector != null && source.getTransport() != null) {
            try {
                processor = IoProcessorFactory.instance().getIoProcessor(source.getTransport());
            } catch (Throwable ex) {
                throw new Exception("Error instantiating IO processor.", ex);
            }
        }

        EtlRequest etlRequest = new EtlRequest();

        try {
            EtlConfig etlConfig = new EtlConfig();

            etlConfig.init();

            // A positive maxRecords becomes the global row limit; zero or a negative value sets
            // null.
            etlConfig.setGlobalRowLimit(request.getMaxRecords() > 0 ? request.getMaxRecords() : null);
            etlConfig.setTenant(request.getTenant());
            etlConfig.setUser(request.getUser());

            // Both aliases are registered under the engine's fixed source and destination
            // connection names; the destination alias carries that same name from
            // getDestinationAlias or export.
            etlConfig.addAliasToMap(EtlConfig.SOURCE_CONNECTION_NAME, source);
            etlConfig.addAliasToMap(EtlConfig.DEST_CONNECTION_NAME, destination);

            Scenario scenario = getScenario(request, sql, etlConfig, connector, processor);

            List<Scenario> scenarios = new ArrayList<Scenario>();
            scenarios.add(scenario);

            etlRequest.setEtlConfig(etlConfig);
            etlRequest.setScenarios(scenarios);

            EtlProcess process = EtlEngine.instance().getEtlProcess();

            EtlResponse response = process.execute(etlRequest);

            DataElement dataElement = new DataElement();

            // Engine failures are reported in the element instead of thrown; otherwise the
            // destination's collected JSON is returned as text, or parsed into a JsonDataSet when
            // a POJO was requested.
            if (response.getException() != null)
                dataElement.setErrorMessage(response.getException().getMessage());
            else {
                if (request.isAsPojo()) {
                    ObjectMapper mapper = new ObjectMapper();

                    dataElement.setDataSet(mapper.readValue(destination.getData(), JsonDataSet.class));
                } else dataElement.setJson(destination.getData());
            }

            return dataElement;
        } finally {
            if (etlRequest != null)
                etlRequest.clear();
        }
    }

    @Override
    public DataResponse getData(String authHeader, DataRequest request) throws Exception {
        // Passing a null destination selects the default in-memory JSON destination.
        return getData(request, null);
    }

    /**
     * Produces one DataElement per result: for a database source, update results and data sets
     * first and then each SELECT; for other sources, one per statement or a single one for the
     * whole object.
     */
    private DataResponse getData(DataRequest request, Alias dest) throws Exception {
        if (request.getAlias() == null)
            throw new Exception("Connection is missing");

        if (Utils.isNothing(request.getObjectName()) && Utils.isNothing(request.getSql()))
            throw new Exception("Either SQL or object name should be provided");

        DataResponse response = new DataResponse();

        List<DataElement> dataElements = new ArrayList<>();

        response.setData(dataElements);


        Alias source = MappingUtils.getAliasToUse(request.getAlias());

        setDefaultProperties(source);

        // Export passes its own destination; otherwise a new in-memory JSON alias is created for
        // this request and shared by every element.
        Alias destination = dest != null ? dest : getDestinationAlias(request);

        if (source.isDbConnection()) {
            source.setAutoCommit(true);

            SqlParser sqlParser = new GenericSqlParser();

            Driver driver = (Driver)ObjectFactory.instance().get(source.getEtlDriverClassname(), GenericJdbcDriver.class.getName(), false);
            driver.setAlwaysEncloseTableAndColumnsInQuotes(source.isAlwaysEncloseTableAndColumnsInQuotes());
            driver.setStringFieldSizeMultiplier(source.getStringFieldSizeMultiplier());

            String sql = request.getSql();

            // Without SQL, a full-table select is built from the driver's row-limit clauses. With
            // maxRecords 0 all three clauses are empty and the text is "select * from " plus the
            // driver's table name followed by blanks.
            if (Utils.isNothing(sql)) {
                String topSelect = "";
                String topWhere = "";
                String topTrail = "";

                if (request.getMaxRecords() > 0) {
                    topSelect = driver.getTopSelectClause(request.getMaxRecords());
                    topWhere = driver.getTopWhereClause(request.getMaxRecords());
                    topTrail = driver.getTopTrailClause(request.getMaxRecords());
                }

                boolean skipSelect = false;

                // A driver whose top-select clause already contains "select" gets no second
                // "select" keyword.
                if (!Utils.isNothing(topSelect))
                    skipSelect = topSelect.toLowerCase().indexOf("select") >= 0;

                sql = (!Utils.isNothing(topSelect) ? topSelect : "") +
                        (!skipSelect ? "select " : " ") +
                        "* from " + driver.getTableName(request.getObjectName()) + " " +
                        (!Utils.isNothing(topWhere) ? topWhere  : "") + " " +
                        (Utils.isNothing(topTrail) ? "" : " " + topTrail);
            }

            // A SQL script is never split and runs whole through executeScript; otherwise the text
            // is split into single statements.
            String[] stmts = !request.isSqlScript() ? sqlParser.split(sql) : null;

            String updateSql = "";

            List<String> selects = new ArrayList<>();

            // Statements are partitioned: SELECTs are kept apart and everything else is joined
            // with ";\n", e.g. "delete from t; select * from t; update t set a=1" gives the batch
            // "delete from t;\nupdate t set a=1" and one select. The batch always runs before any
            // select, whatever the original order.
            if (stmts != null) {
                for (String theSql : stmts) {
                    if (SqlUtils.isSelectStatement(theSql)) {
                        selects.add(theSql);
                    } else {
                        updateSql = Utils.isNothing(updateSql) ? theSql : updateSql + ";\n" + theSql;
                    }
                }
            }

            if (!Utils.isNothing(updateSql) || request.isSqlScript()) {
                SqlRequest sqlRequest = new SqlRequest(new AliasSessionConnectionProvider(),
                        source,
                        sqlParser,
                        driver,
                        null,
                        !request.isSqlScript() ? updateSql : sql,
                        false,
                        true,
                        true, true);

                sqlRequest.setAutoCommit(true);

                SqlService sqlService = ServiceFactory.getService(SqlService.class);

                SqlResult sqlResult =  !request.isSqlScript() ? sqlService.executeSql(sqlRequest) :
                        sqlService.executeScript(sqlRequest);

                // An exception becomes a single error element; otherwise an optional result
                // message is added, followed by one element per returned data set.
                if (!Utils.isNothing(sqlResult.getException())) {
                    DataElement dataElement = new DataElement();

                    dataElement.setErrorMessage(sqlResult.getException().getMessage());

                    dataElements.add(dataElement);
                }
                else {
                    if (!Utils.isNothing(sqlResult.getResult())) {
                        DataElement dataElement = new DataElement();

                        dataElement.setMessage(sqlResult.getResult());

                        dataElements.add(dataElement);
                    }

                    JsonDatasetConnector jsonDatasetConnector = new JsonDatasetConnector();
                    GenericFileDriver fileDriver = new GenericFileDriver();

                    if (sqlResult.getDataSets() != null) {
                        int index = 0;

                        for (DataSet dataSet : sqlResult.getDataSets().values()) {
                            // Data sets that are null or have no fields are skipped and do not
                            // consume a number, so the names stay "data set 0", "data set 1" and
                            // so on.
                            if (dataSet == null || dataSet.getFieldCount() <= 0)
                                continue;

                            dataSet.setName("data set " + index++);

                            DataElement dataElement = new DataElement();

                            DirectProcessor ioProcessor = new DirectProcessor();

                            JsonDatasetConnectorParams params = jsonDatasetConnector.getDataSetConnectorParams();

                            if (request.getMaxRecords() > 0)
                                params.setMaxRows(request.getMaxRecords());

                            // Each data set is written through a copy of the destination under a
                            // fresh UUID name, so sets do not overwrite each other; the JSON is
                            // read from that copy through getOriginalAlias.
                            params.init(destination.copy(Utils.getUUID()));

                            params.setIoProcessor(ioProcessor);

                            jsonDatasetConnector.persist(params, dataSet, fileDriver);

                            if (request.isAsPojo()) {
                                ObjectMapper mapper = new ObjectMapper();

                                dataElement.setDataSet(mapper.readValue(params.getOriginalAlias().getData(),
                                        JsonDataSet.class));
                            } else dataElement.setJson(params.getOriginalAlias().getData());

                            dataElements.add(dataElement);
                        }
                    }
                }
            }

            // Each SELECT runs through the scenario path with no connector, so loading streams and
            // no IO processor is resolved.
            for (String select : selects) {
                dataElements.add(getData(request, select, null, source, destination));
            }
        } else {
            // For non-database sources the connector is built from the source's class name, and
            // each split SQL statement produces its own element.
            String sql = request.getSql();

            if (Utils.isNothing(sql))
                dataElements.add(getData(request, null, source, destination));
            else {
                SqlParser sqlParser = new GenericSqlParser();

                String[] stmts = sqlParser.split(sql);

                for (String theSql : stmts) {
                    dataElements.add(getData(request, theSql, source, destination));
                }
            }
        }

        return response;
    }

    /**
     * Resolves the source's connector before running the scenario; a missing class name is passed
     * to ObjectFactory as null, and any creation failure is wrapped as "Error instantiating
     * connector.".
     */
    private DataElement getData(DataRequest request,
                                String sql,
                                Alias source, Alias destination) throws Exception {
        DataSetConnector<?, ?> connector = null;

        try {
            connector = (DataSetConnector<?, ?>) ObjectFactory.instance().get(
                !Utils.isNothing(source.getConnectorClassName()) ? source.getConnectorClassName() : null, false);
        } catch (Throwable ex) {
            throw new Exception("Error instantiating connector.", ex);
        }

        return getData(request, sql, connector, source, destination);
    }

    /**
     * Reads one whole file through the source's connector and returns it as text or bytes. The
     * parent alias is used when present, and both a connector class and a transport that yields an
     * IO processor are required.
     */
    public Message getMessageByUsingConnector(DataRequest request) throws Exception {
        Alias alias = MappingUtils.getAlias(request.getAlias());

        Alias parentAlias = alias.getParentAlias();

        Alias source = parentAlias != null ? parentAlias : alias;

        if (Utils.isNothing(source.getConnectorClassName()))
            throw new Exception("Connector class name is missing");


        DataSetConnector<?, ?> connector = null;

        try {
            connector = (DataSetConnector<?, ?>) ObjectFactory.instance().get(source.getConnectorClassName(), false);
        } catch (Throwable ex) {
            throw new Exception("Error instantiating connector.", ex);
        }

        IoProcessor processor = null;

        try {
            processor = IoProcessorFactory.instance().getIoProcessor(source.getTransport());
        } catch (Throwable ex) {
            throw new Exception("Error instantiating IO processor.", ex);
        }

        DataSetConnectorParams params = connector.getDataSetConnectorParams();

        params.init(source);

        // Only file-based connector params can name the file; the name is resolved against the
        // application folders. Other params leave it null.
        String fileName = params instanceof FileConnectorParams ?
                SystemConfig.instance().getPathUsingAppFolders(((FileConnectorParams)params).getFileName(request.getObjectName(),
                        null, false, true, null)) : null;

        // For file-system processors a missing file is searched for through the alias URL and the
        // read tracker; if nothing is found the processor is disconnected and an exception naming
        // the file is thrown.
        if (processor.isFileSystem()) {
            if (!FileUtils.fileExists(fileName)) {
                processor.connect(null, null, null, false, source.getParams(), null);

                try {
                    IoProcessorCallable callable = new IoProcessorCallable.DefaultIoProcessorCallable();

                    callable.configure(source, null, processor);

                    String found = callable.getFileName(source.getUrl(), null, params.getReadTracker());

                    if (!FileUtils.fileExistsAndNotDir(found))
                        throw new Exception(Utils.format("%1 does not exist", fileName));

                    fileName = found;
                } catch (Exception ex) {
                    processor.disconnect();

                    throw ex;
                }
            }

            // The stream opened here is read in full below; the processor used for the search is
            // disconnected in the final block.
            params.setInputStream(new FileInputStream(new File(fileName)));
        }
        else {
            final String fName = FilenameUtils.getName(fileName);

            // For remote processors the callback fetches the stream from the directory part of the
            // URL it is given. When the processor has a wildcard algorithm, the name is resolved
            // from the alias URL first; a name that still holds a wildcard is not fetched, which
            // ends in the "Cannot access" exception.
            final IoProcessorCallable callback = new IoProcessorCallable() {
                @Override
                public Boolean call() throws Exception {
                    InputStream is = null;

                    TypedKeyValue<String, String> urlPath = getUrlPath();

                    IoProcessor ioProcessor = getIoProcessor();

                    String fullpath = urlPath.getValue();
                    String path = FilenameUtils.getFullPath(fullpath);

                    String name = fName;

                    if (!Utils.isNothing(ioProcessor.getWildcardAlgorithm()))
                        name = getFileName(FilenameUtils.getName(source.getUrl()), fName, params.getReadTracker());

                    if (!FileUtils.hasWildCard(name) || Utils.isNothing(ioProcessor.getWildcardAlgorithm()))
                        is = ioProcessor.get(path, name);


                    if (is != null) {
                        params.setInputStream(is);

                        return false;
                    }

                    throw new Exception(Utils.format("Cannot access %1",
                            fName));
                }
            };

            try {
                CommonEtlUtils.processFiles(source, callback, false, false, false, null, null);

                // Replaces the processor with the one the callback used, so the final disconnect
                // closes the connection that actually read the data.
                processor = callback.getIoProcessor();
            } catch (Exception ex) {
                callback.getIoProcessor().disconnect();

                throw ex;
            }

        }

        Message message = new Message();

        try {
            byte[] data = Utils.readBytesFromInputStream(params.getInputStream(), true);

            // Text connectors yield a String built with the platform charset unless a direct
            // download was asked for; every other case returns raw bytes.
            if (connector.isTextFormat() && !request.isDirectDownload())
                message.setMessage(new String(data));
            else message.setData(data);
        } finally {
            processor.disconnect();
        }

        return message;
    }

    public Message getMessageByUsingTextConnector(DataRequest request) throws Exception {
        // Defaults the connector on the request's own alias, so the change is visible to the
        // caller's object.
        if (Utils.isNothing(request.getAlias().getConnectorClassName()))
            request.getAlias().setConnectorClassName("com.solnolix.etl.connector.text.TextConnector");

        return getMessageByUsingConnector(request);
    }

    /**
     * Reads a file through FileManagerTask without any connector and returns its raw bytes.
     */
    public Message getMessageByDirectDownload(DataRequest request) throws Exception {
        Alias source = MappingUtils.getAlias(request.getAlias());

        Message message = new Message();

        InputStream inputStream = null;

        try {
            inputStream = FileManagerTask.readAsStream(source, request.getObjectName());

            byte[] data = Utils.readBytesFromInputStream(inputStream, true);

            message.setData(data);

            // Clearing the reference after a successful read means the final block closes the
            // stream only when reading failed.
            inputStream = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    Logger.log(3, EtlLogger.class, "Error getting message.", ex);
                }
            }
        }

        return message;
    }

    @Override
    public Message getMessage(String authHeader, DataRequest request) throws Exception {
        if (request.getAlias() == null)
            throw new Exception("Connection is missing");

        if (Utils.isNothing(request.getObjectName()))
            throw new Exception("Object name are missing");

        // Requests without a transport default to the local file processor, which is set on the
        // request's alias.
        if (Utils.isNothing(request.getAlias().getTransport()))
            request.getAlias().setTransport("com.solnolix.io.FileProcessor");

        // Direct downloads go through the text connector default, yet still return bytes because
        // getMessageByUsingConnector checks the direct-download flag.
        if (request.isDirectDownload())
            return getMessageByUsingTextConnector(request);
        else return getMessageByUsingConnector(request);
    }

    /**
     * For SQL, a language value that names a Driver class is turned into that driver's name; if
     * the class cannot be created or yields null, the language is returned unchanged.
     */
    private String getDialect(FormatRequest request) {
        //for sql the language may be a driver class name; use the driver's name as the dialect
        if ("sql".equalsIgnoreCase(request.getFormat()) &&
                !Utils.isNothing(request.getLanguage())) {
            try {
                Driver driver = (Driver)ObjectFactory.instance().get(request.getLanguage());

                if (driver != null)
                    return driver.getName();

                return request.getLanguage();
            } catch (Throwable ex) {
                return request.getLanguage();
            }
        }

        return request.getLanguage();
    }

    /**
     * Looks up the class for the format, or treats the format as a class name when unmapped; a
     * blank format or any creation failure gives null.
     */
    private Formatter getFormatter(FormatRequest request) {
        if (Utils.isNothing(request.getFormat()))
            return null;

        String name = FORMATTERS.get(request.getFormat());

        name = !Utils.isNothing(name) ? name : request.getFormat();

        try {
            return ObjectFactory.instance().get(name, Formatter.class);
        }
        catch(Throwable ex) {
            return null;
        }
    }

    @Override
    public FormatResponse format(String authHeader, FormatRequest request) throws Exception {
        FormatResponse response = new FormatResponse();

        Formatter formatter = getFormatter(request);

        if (formatter != null) {
            AnyMessage<String> anyMessage = new AnyMessage<String>();

            // The formatter reports notes through the AnyMessage holder, which is copied into the
            // response next to the formatted text.
            response.setText(formatter.format(getDialect(request), request.getText(), null, anyMessage));
            response.setMessage(anyMessage.getMessage());

            return response;
        }


        // Without a formatter the text is echoed back unchanged with a notice instead of an error.
        response.setText(request.getText());
        response.setMessage("No formatter found");

        return response;
    }

    @Override
    public DataElement export(String authHeader, ExportRequest request) throws Exception {
        // A supplied destination is renamed to the engine's destination connection and switched to
        // DirectProcessor so output stays in memory; without one the default JSON destination is
        // used.
        Alias dest = request.getDestination() != null ? MappingUtils.getAlias(request.getDestination()) : null;

        if (dest != null) {
            dest.setName(EtlConfig.DEST_CONNECTION_NAME);

            dest.setTransport("com.solnolix.io.DirectProcessor");
        }

        DataResponse response = getData(request.getSource(),
                dest);

        // Only the first element is returned; results from further statements are dropped, and an
        // empty result gives null.
        return response != null && response.getData() != null
                && !response.getData().isEmpty() ?
                response.getData().get(0) : null;
    }

    @Override
    public String save(String authHeader, SaveRequest request) throws Exception {
        if (Utils.isNothing(request.getFileName()))
            throw new Exception("File name is missing");

        if (request.getDestination() == null)
            throw new Exception("Destination connection is missing");

        if (request.getData() == null)
            throw new Exception("Data missing");

        return FileManagerTask.write(MappingUtils.getAlias(request.getDestination()),
                request.getFileName(), request.getData(), request.isCreateFolder());
    }

    @Override
    public boolean delete(String authHeader, DeleteRequest request) throws Exception {
        if (Utils.isNothing(request.getFileName()))
            throw new Exception("File name is missing");

        if (request.getDestination() == null)
            throw new Exception("Destination connection is missing");

        return FileManagerTask.delete(MappingUtils.getAlias(request.getDestination()), request.getFileName());
    }

    @Override
    public String getFileName(String authHeader, SaveRequest request) throws Exception {
        if (Utils.isNothing(request.getFileName()))
            throw new Exception("File name is missing");

        if (request.getDestination() == null)
            throw new Exception("Destination connection is missing");

        return FileManagerTask.getFileName(MappingUtils.getAlias(request.getDestination()),
                request.getFileName(), request.isCreateFolder());
    }

    @Override
    public Message testTransformation(String authHeader, EtlServiceRequest request) throws Exception {
        EtlFactory etlFactory = new EtlFactory();

        EtlConfig etlConfig = new EtlConfig();

        etlConfig.init();

        etlConfig.setTenant(request.getTenant());
        etlConfig.setUser(request.getUser());


        Message message = new Message();

        ConnectionAlias destConnection = null;
        ConnectionAlias sourceConnection = null;

        Alias destAlias = null;
        Alias sourceAlias = null;

        String destConnectionName = null;
        String sourceConnectionName = null;

        Destination theDestination = null;

        try {
            Scenario scenario = etlFactory.parseScenario(etlConfig, request.getCode());

            //default to the destination with the name, otherwise, default to the first one
            if (!Utils.isNothing(request.getTransformationName())) {
                theDestination = scenario.getDestinations().get(request.getTransformationName());

                if (theDestination == null)
                    theDestination = scenario.getDestinations().get(request.getTransformationName().toUpperCase());
            }

            Source sourceToUse = null;

            //disable the tasks of theDestination, and all other destinations with their sources
            for (int index = 0; index < scenario.getDestinations().size(); index++) {
                Destination destination = scenario.getDestinations().get(index);
                Source source = destination.getSourceToUse();

                if ((theDestination != null && destination == theDestination) ||
                        (theDestination == null && index == 0)) {
                    if (destination.getTasks() != null) {
                        // Only the tasks of the chosen destination are disabled; the destination
                        // itself still runs and loads into the test alias.
                        for (Task task : destination.getTasks().values())
                            task.setEnabled(false);
                    }

                    destConnectionName = Utils.isNothing(destination.getConnectionName()) ? EtlConfig.DEST_CONNECTION_NAME : destination.getConnectionName();

                    // The connection is looked up by the destination's connection name, or the
                    // default destination name when it has none.
                    destConnection = request.getConnections().get(destConnectionName);

                    if (destConnection != null) {
                        ConnectionAlias newDestConnection = new ConnectionAlias();

                        // Works on a copy under a UUID-suffixed name, so the request's own
                        // connection object keeps its settings and the scenario's destination
                        // points at the copy.
                        TBeanUtils.copyProperties(newDestConnection, destConnection);

                        destConnectionName = destConnectionName + Utils.getUUID();

                        destConnection = newDestConnection;
                        destConnection.setName(destConnectionName);

                        destination.setConnectionName(destConnectionName);

                        //we have to have some connector, otherwise we won't get any data
                        if (Utils.isNothing(destConnection.getConnectorClassName()) && !Utils.isNothing(destConnection.getJdbcDriverClass()))
                            destConnection.setConnectorClassName("com.solnolix.etl.connector.json.JsonDatasetConnector");
                        else {
                            try {
                                DataSetConnector connector = (DataSetConnector<?, ?>) ObjectFactory.instance().get(
                                        !Utils.isNothing(destConnection.getConnectorClassName()) ? destConnection.getConnectorClassName() : "com.solnolix.etl.connector.json.JsonDatasetConnector",
                                        true);

                                if (connector == null || !connector.isTextFormat())
                                    destConnection.setConnectorClassName("com.solnolix.etl.connector.json.JsonDatasetConnector");
                            } catch (Throwable ex) {
                                Logger.log(3, EtlLogger.class, "Error getting connector.", ex);

                                destConnection.setConnectorClassName("com.solnolix.etl.connector.json.JsonDatasetConnector");
                            }
                        }


                        destConnection.setTransport("com.solnolix.io.DirectProcessor");

                        // The source connection is looked up only when the destination connection
                        // was found, by the source's name or the default source name.
                        if (source != null) {
                            sourceConnectionName = Utils.isNothing(source.getConnectionName()) ? EtlConfig.SOURCE_CONNECTION_NAME : source.getConnectionName();

                            sourceConnection = request.getConnections().get(sourceConnectionName);

                            sourceToUse = source;
                        }
                    }
                }
                else {
                    destination.setEnabled(false);

                    if (source != null)
                        source.setEnabled(false);
                }
            }

            if (sourceConnection == null)
                message.setMessage("Source connection is not defined");
            else if (destConnection == null)
                message.setMessage("Destination connection is not defined");
            else {
                sourceAlias = MappingUtils.getAlias(sourceConnection);

                Alias parentAlias = sourceAlias.getParentAlias();

                // A parent alias replaces the source alias; when it is a database alias and the
                // source has an owner but no SQL, a full select from that owner is generated.
                if (parentAlias != null) {
                    sourceAlias = parentAlias;

                    //parent alias is a db alias and there is ownerName, but no sql
                    if (sourceToUse != null && sourceAlias.isDbConnection() &&
                            Utils.isNothing(sourceToUse.getSql()) && !Utils.isNothing(sourceToUse.getOwnerName()))
                        sourceToUse.setSql("select * from " + sourceToUse.getOwnerName());
                }

                setDefaultProperties(sourceAlias);

                destAlias = MappingUtils.getAlias(destConnection);

                // A positive maxRows becomes the global row limit; otherwise no limit is set here.
                if (request.getMaxRows() > 0)
                    etlConfig.setGlobalRowLimit(request.getMaxRows());

                etlConfig.addAliasToMap(sourceConnectionName, sourceAlias);
                etlConfig.addAliasToMap(destConnectionName, destAlias);

                EtlRequest etlRequest = new EtlRequest();

                try {
                    List<Scenario> scenarios = new ArrayList<Scenario>();

                    scenarios.add(scenario);

                    etlRequest.setEtlConfig(etlConfig);
                    etlRequest.setScenarios(scenarios);

                    EtlProcess process = EtlEngine.instance().getEtlProcess();

                    EtlResponse response = process.execute(etlRequest);

                    // Return code 0 gives the destination data or "No data"; otherwise the error
                    // text is chosen in order: exception stack trace, warnings, debug info, then a
                    // generic message.
                    if (0 == response.getRetCode()) {
                        String data = destAlias.getData();

                        message.setMessage(!Utils.isNothing(data) ? data : "No data");
                    } else {
                        message.setError(true);

                        if (response.getException() != null)
                            message.setMessage(Utils.getStackTraceAsString(response.getException()));
                        else if (!Utils.isNothing(response.getWarnings()))
                            message.setMessage(response.getWarnings());
                        else if (!Utils.isNothing(response.getDebugInfo()))
                            message.setMessage(response.getDebugInfo());
                        else
                            message.setMessage("Error executing transformation, see log for more details");
                    }
                } finally {
                    if (etlRequest != null)
                        etlRequest.clear();
                }
            }
        } catch (Throwable ex) {
            message.setMessage(ex.getMessage());
        }

        return message;
    }

    @Override
    public boolean isAlive(String authHeader, String id) throws Exception {
        // A request is reported alive only while Redis is enabled and holds its id key; without
        // Redis this is always false.
        if (Utils.isNothing(id))
            throw new Exception("Request id is missing");

        if (redisService == null || !redisService.isEnabled())
            return false;

        return redisService.exists("etl_request_id_" + id);
    }

    @Override
    public boolean killRequest(String authHeader, String id) throws Exception {
        if (Utils.isNothing(id))
            throw new Exception("Request id is missing");

        String requestKillFile = "etl_request_kill_file_" + id;

        if (redisService != null && redisService.isEnabled() && redisService.exists(requestKillFile)) {
            String killFileName = redisService.get(requestKillFile);

            File killFile = new File(killFileName);
            killFile.createNewFile();

            redisService.delete(requestKillFile);
        }
        else {
            String killId = "kill_etl_request_id_" + id;

            File killFile = new File(SystemConfig.instance().getKillFolder() + "/" + killId);

            killFile.createNewFile();
        }

        return false;
    }

    @Override
    public boolean killRequestWithRedis(String authHeader, String id) throws Exception {
        if (Utils.isNothing(id))
            throw new Exception("Request id is missing");

        String requestKillFile = "etl_request_kill_file_" + id;

        if (redisService != null && redisService.isEnabled() && redisService.exists(requestKillFile)) {
            String killFileName = redisService.get(requestKillFile);

            File killFile = new File(killFileName);
            killFile.createNewFile();
        }
        else {
            String killId = "kill_etl_request_id_" + id;

            File killFile = new File(SystemConfig.instance().getKillFolder() + "/" + killId);

            killFile.createNewFile();

            boolean isAlive = redisService != null && redisService.isEnabled() && redisService.exists("etl_request_id_" + id);

            if (isAlive) {
                // keep the kill flag for one day
                redisService.putEx(killId,
                        "true", 86400);

                // True only when the fallback branch found a live request and stored the flag;
                // every other path returns false.
                return true;
            }
        }

        return false;
    }

    /**
     * Copies each engine task into the REST model; duration is the time elapsed since the task
     * started, measured once for the whole list, and every task needs a non-null start time.
     */
    private List<RunningTask> populateRunningTasks(List<RunningEtlTask> runningTasks) throws Exception {
        List<RunningTask> tasks = new ArrayList<>();

        long current = System.currentTimeMillis();

        if (runningTasks != null) {
            for (RunningEtlTask runningTask : runningTasks) {
                RunningTask task = new RunningTask();

                task.setRequestId(runningTask.getRequestId());
                task.setOwner(runningTask.getOwner());
                task.setName(runningTask.getName());
                task.setStarted(runningTask.getStarted());
                task.setCode(runningTask.getCode());
                task.setType(runningTask.getType());
                task.setTenant(runningTask.getTenant());
                task.setLanguage(runningTask.getLanguage());
                task.setLatency(runningTask.getLatency());
                task.setMaxLatency(runningTask.getMaxLatency());
                task.setMinLatency(runningTask.getMinLatency());
                task.setAvgLatency(runningTask.getAvgLatency());
                task.setRecordsProcessed(runningTask.getRecordsProcessed());
                task.setRecordsProcessedSinceLastCheck(runningTask.getRecordsProcessedSinceLastCheck());
                task.setLastCheck(runningTask.getLastCheck());
                task.setLastTimeRecordsReceivedDate(runningTask.getLastTimeRecordsReceivedDate());
                task.setSnapshot(runningTask.getSnapshot());
                task.setDuration(current - runningTask.getStarted().getTime());

                tasks.add(task);
            }
        }

        return tasks;
    }
    @Override
    public List<RunningTask> getRunningTasks(String authHeader, String id, String type) throws Exception {
        // Passes the id and type straight to TaskRecorder, which chooses the matching tasks.
        return populateRunningTasks(TaskRecorder.instance().getRunningTasks(id, type));
    }

    @Override
    public List<RunningTask> getRunningTasks(String authHeader, String type) throws Exception {
        // Passes null as the account to TaskRecorder.
        return populateRunningTasks(TaskRecorder.instance().getRunningTasksForAccount(null, type));
    }

    @Override
    public List<RunningTask> getRunningTasksForTenant(String authHeader, String tenant, String type) throws Exception {
        // Passes the caller-supplied tenant to TaskRecorder.
        return populateRunningTasks(TaskRecorder.instance().getRunningTasksForAccount(tenant, type));
    }

    @Override
    public List<RunningTask> getRunningTasksForAccount(String authHeader, String type) throws Exception {
        // Passes an empty string as the account, which TaskRecorder treats apart from the null
        // used by getRunningTasks.
        return populateRunningTasks(TaskRecorder.instance().getRunningTasksForAccount("", type));
    }

    @Override
    public int getRunningTasksCount(String authHeader, String type) throws Exception {
        // Counts with a null tenant, matching the selection used by getRunningTasks(authHeader,
        // type).
        return TaskRecorder.instance().getTaskCount(null, type);
    }

    @Override
    public int getRunningTasksForTenantCount(String authHeader, String tenant, String type) throws Exception {
        // Counts for the caller-supplied tenant.
        return TaskRecorder.instance().getTaskCount(tenant, type);
    }

    @Override
    public int getRunningTasksForAccountCount(String authHeader, String type) throws Exception {
        // Counts with an empty-string tenant, matching getRunningTasksForAccount.
        return TaskRecorder.instance().getTaskCount("", type);
    }

    @Override
    public String executeGc(@HeaderParam("Authorization") String authHeader) throws Exception {
        // Delegates to ResourceUtils, which runs garbage collection and reports free memory before
        // and after.
        return ResourceUtils.instance().gcAndGetBeforeAndAfterFreeMem();
    }
}
