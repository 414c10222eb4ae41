package com.solnolix.etl.metadata;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.ConnectionParamsProvider;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.util.ObjectStorage;

import java.util.List;

/**
 * Describes the objects behind a connection (catalogs, schemas, tables, columns, ...) as a tree
 * of typed nodes. A node has a metadata type (e.g. "SCHEMA", "TABLE", "Table", "Columns"), a
 * catalog, a schema and a name pattern: the keys of the records on the path joined with '#', e.g.
 * "PUBLIC#ORDERS" for the table ORDERS of schema PUBLIC. Group types list records
 * (getMetadataByType); record types have child group types (getMetadataTypes).
 */
public interface Metadata extends ExtensionModule {
    /**
     * Binds the metadata to a connection and a driver.
     *
     * @param context  storage of the caller, may be null
     * @param provider gives the connection parameters
     * @param driver   driver of the connection
     */
    void init(ObjectStorage context, ConnectionParamsProvider<Alias> provider, Driver driver);

    /**
     * Binds the metadata to an alias and a driver.
     */
    default void init(final ObjectStorage context, final Alias alias, final Driver driver) {
        init(context, alias != null ? new AliasProvider(alias) : null, driver);
    }

    /**
     * @return the provider of the connection parameters, null before init.
     */
    ConnectionParamsProvider<Alias> getConnectionParamsProvider();

    /**
     * @return the driver given to init.
     */
    Driver getDriver();

    /**
     * @return display name of the metadata kind.
     */
    String getName();

    /**
     * Releases what the metadata holds.
     */
    default void free() {
    }

    /**
     * @return the top nodes: KeyValue(catalog, list of KeyValue(schema, null)) with catalogs and
     * schemas, KeyValue(name, null) with only one of them, else the names of the group types.
     */
    List<Object> getTopLevelDbObjects() throws Exception;

    /**
     * @return true if the objects are grouped in catalogs.
     */
    default boolean hasCatalogs() throws Exception {
        return false;
    }

    /**
     * @return true if the objects are grouped in schemas.
     */
    default boolean hasSchemas() throws Exception {
        return false;
    }

    /**
     * @return true if the catalog or schema is the one the connection works in.
     */
    default boolean isDatabaseCurrent(final String name) throws Exception {
        return false;
    }

    /**
     * @return the group types below a node of the type, null or empty if the node lists records.
     */
    default List<String> getMetadataTypes(final String type) throws Exception {
        return null;
    }

    /**
     * @return true if a node of the type has group types below it.
     */
    default boolean hasMetadataTypes(final String type) throws Exception {
        final List<String> types = getMetadataTypes(type);

        return types != null && !types.isEmpty();
    }

    /**
     * @return type of the records listed by a group type, e.g. "Table" for "TABLE"; null if the
     * group type has none.
     */
    default String getMetadataTypeByParentType(final String parentType) {
        return null;
    }

    /**
     * @return the records of a group type; the key field of the data set names the records.
     */
    default DataSet getMetadataByType(final String catalog, final String schema, final String pattern,
                                      final String type) throws Exception {
        return getMetadataByTypePreserveException(catalog, schema, pattern, type, null);
    }

    /**
     * Same as getMetadataByType; the exception of the database reaches the caller as thrown.
     *
     * @param context storage of the caller, may be null
     */
    DataSet getMetadataByTypePreserveException(String catalog, String schema, String pattern, String type,
                                               ObjectStorage context) throws Exception;

    /**
     * @return the object name as written in SQL for a name pattern, e.g. "PUBLIC.ORDERS" for
     * "PUBLIC#ORDERS".
     */
    String getFullObjectName(String pattern) throws Exception;

    /**
     * @return the object name qualified with the catalog and the schema used by the connection.
     */
    String getFullObjectName(String name, String catalog, String schema);

    /**
     * @return the object name of a name pattern (its last part).
     */
    default String getObjectName(final String pattern) throws Exception {
        if (pattern == null)
            return null;

        final String[] parts = pattern.split("#", -1);

        return parts[parts.length - 1];
    }

    /**
     * @return the owner of the object of a name pattern (the parts before the last one joined
     * with '.'), null without one.
     */
    default String getObjectOwnerName(final String pattern) throws Exception {
        if (pattern == null || pattern.indexOf('#') < 0)
            return null;

        return pattern.substring(0, pattern.lastIndexOf('#')).replace('#', '.');
    }

    /**
     * @return true if the source text of objects of the type can be shown.
     */
    default boolean supportsAsText(final String type) {
        return false;
    }

    /**
     * @return the source text of the object, null if there is none.
     */
    default String asText(final String catalog, final String schema, final String pattern, final String type)
            throws Exception {
        return null;
    }

    // ------------------------------------------------------------ extension module defaults

    @Override
    default String getConfigFileName() {
        return null;
    }

    @Override
    default String getDisplayName() {
        return getName();
    }

    @Override
    default String getIconPath() {
        return null;
    }

    @Override
    default String getLicensePropertyName() {
        return null;
    }

    @Override
    default String getLocalUnitClassPath() {
        return null;
    }

    /**
     * @return "metadata".
     */
    @Override
    default String getType() {
        return "metadata";
    }

    @Override
    default String getVendor() {
        return "Solnolix";
    }

    @Override
    default String getVersion() {
        return SystemConfig.VERSION;
    }

    @Override
    default String getXmlConfigFileName() {
        return null;
    }

    @Override
    default int compareTo(final ExtensionModule other) {
        return ExtUtils.compareTo(this, other);
    }

    /**
     * Hands out a fixed alias.
     */
    final class AliasProvider implements ConnectionParamsProvider<Alias> {
        private final Alias _alias;

        AliasProvider(final Alias alias) {
            _alias = alias;
        }

        @Override
        public Alias getConnectionParams() {
            return _alias;
        }
    }
}
