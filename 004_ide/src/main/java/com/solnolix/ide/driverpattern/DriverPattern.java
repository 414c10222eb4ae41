package com.solnolix.ide.driverpattern;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.mvc.model.Setter;

/**
 * Driver pattern wrapper. Holds something short about driver pattern.
 */
public class DriverPattern extends ModelImpl {

    /**
     * These keys are shared by the getters and setters, the Getter/Setter annotations and the
     * attribute names written by the XML service.
     */
    public static final String NAME = "name";
    public static final String URL_FORMAT = "url";
    public static final String JDBC_DRIVER = "jdbc";
    public static final String ETL_DRIVER = "etl";
    public static final String METADATA_DRIVER = "metadata";
    public static final String CONNECTOR = "connector";
    public static final String ALIASREADER = "aliasreader";
    public static final String CLASSPATH = "classpath";

    /*
     * This element in the map is used by the model's persistent classes to
     * store id of an object in the persistent storage.
     */
    public static final String PERSISTED_ID = "driverpersistedid";

    /**
     * Constructor
     * <p/>
     * Creates  driver pattern object.
     */
    public DriverPattern() {
        // This runs before dirty tracking is switched on below, so setting the initial id does not
        // mark a new pattern dirty.
        setPersistedId(null);

        //whenever any of this object properties change the "dirty" property will be set to true
        setUpdateDirtyOnChange(true);
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        // Two patterns are equal when they have the same class and the same name, including both
        // names being null. All other attributes, the persisted id included, are ignored.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final DriverPattern other = (DriverPattern) obj;
        if (getName() == null) {
            if (other.getName() != null)
                return false;
        } else if (!getName().equals(other.getName()))
            return false;

        return true;
    }

    /**
     * Method getAliasReaderClassName
     * <p/>
     * Gets alias reader class name.
     *
     * @return alias reader class name
     */
    @Getter(name = ALIASREADER)
    public String getAliasReaderClassName() {
        return (String) getAttributeValue(ALIASREADER);
    }

    /**
     * Method getClassPath
     * <p/>
     * Gets class path.
     *
     * @return class path
     */
    @Getter(name = CLASSPATH)
    public String getClassPath() {
        // Holds several entries joined with ";". The database service stores each entry's position
        // as its rank.
        return (String) getAttributeValue(CLASSPATH);
    }

    /**
     * Method getConnectorClassName
     * <p/>
     * Gets connector class name.
     *
     * @return connector class name
     */
    @Getter(name = CONNECTOR)
    public String getConnectorClassName() {
        return (String) getAttributeValue(CONNECTOR);
    }

    /**
     * Method getEtlDriver
     * <p/>
     * Gets ETL driver.
     *
     * @return ETL driver
     */
    @Getter(name = ETL_DRIVER)
    public String getEtlDriver() {
        return (String) getAttributeValue(ETL_DRIVER);
    }

    /**
     * Method getJdbcDriver
     * <p/>
     * Gets JDBC driver.
     *
     * @return JDBC driver
     */
    @Getter(name = JDBC_DRIVER)
    public String getJdbcDriver() {
        return (String) getAttributeValue(JDBC_DRIVER);
    }

    /**
     * Method getMetadataDriver
     * <p/>
     * Gets metadata driver.
     *
     * @return metadata driver
     */
    @Getter(name = METADATA_DRIVER)
    public String getMetadataDriver() {
        return (String) getAttributeValue(METADATA_DRIVER);
    }

    /**
     * Method getName
     * <p/>
     * Gets name.
     *
     * @return name
     */
    @Getter(name = NAME)
    public String getName() {
        return (String) getAttributeValue(NAME);
    }

    /**
     * Method getPersistedId
     * <p/>
     * Gets value of the column which will be be associated with this object
     * upon persisting in the persistent storage.
     *
     * @return value of the column
     */
    @Getter(name = PERSISTED_ID)
    public String getPersistedId() {
        // Empty for a pattern that was never stored; the database service uses this to choose
        // between insert and update.
        return (String) getAttributeValue(PERSISTED_ID);
    }

    /**
     * Method getUrl
     * <p/>
     * Gets URL format.
     *
     * @return URL format
     */
    @Getter(name = URL_FORMAT)
    public String getUrl() {
        return (String) getAttributeValue(URL_FORMAT);
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public int hashCode() {
        // Follows the name, so patterns that are equal by name hash alike. All patterns without a
        // name share one hash, so a pattern's hash changes whenever its name changes.
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + (getName() == null ? 0 : getName()
                .hashCode());
        return result;
    }

    /**
     * Method setAliasReaderClassName
     * <p/>
     * Sets alias reader class name.
     *
     * @param aliasReaderClassName alias reader class name
     */
    @Setter(name = ALIASREADER)
    public void setAliasReaderClassName(final String aliasReaderClassName) {
        setAttributeValue(ALIASREADER, aliasReaderClassName);
    }

    /**
     * Method setClassPath
     * <p/>
     * Sets class path.
     *
     * @param className class path
     */
    @Setter(name = CLASSPATH)
    public void setClassPath(final String className) {
        setAttributeValue(CLASSPATH, className);
    }

    /**
     * Method setConnectorClassName
     * <p/>
     * Sets connector class name.
     *
     * @param connectorClassName connector class name
     */
    @Setter(name = CONNECTOR)
    public void setConnectorClassName(final String connectorClassName) {
        setAttributeValue(CONNECTOR, connectorClassName);
    }

    /**
     * Method setEtlDriver
     * <p/>
     * Sets ETL driver.
     *
     * @param etlDriver ETL driver
     */
    @Setter(name = ETL_DRIVER)
    public void setEtlDriver(final String etlDriver) {
        setAttributeValue(ETL_DRIVER, etlDriver);
    }

    /**
     * Method setJdbcDriver
     * <p/>
     * Sets JDBC driver.
     *
     * @param jdbcDriver JDBC driver
     */
    @Setter(name = JDBC_DRIVER)
    public void setJdbcDriver(final String jdbcDriver) {
        setAttributeValue(JDBC_DRIVER, jdbcDriver);
    }

    /**
     * Method setMetadataDriver
     * <p/>
     * Sets metadata driver.
     *
     * @param metadataDriver metadata driver
     */
    @Setter(name = METADATA_DRIVER)
    public void setMetadataDriver(final String metadataDriver) {
        setAttributeValue(METADATA_DRIVER, metadataDriver);
    }

    /**
     * Method setName
     * <p/>
     * Sets name.
     *
     * @param name name
     */
    @Setter(name = NAME)
    public void setName(final String name) {
        setAttributeValue(NAME, name);
    }

    /**
     * Method setPersistedId
     * <p/>
     * Sets value of the column which will be be associated with this object
     * upon persisting in the persistent storage.
     *
     * @param persistedId value of the column
     */
    @Setter(name = PERSISTED_ID)
    public void setPersistedId(final String persistedId) {
        // The database service sets a fresh UUID here before inserting a new driver.
        setAttributeValue(PERSISTED_ID, persistedId);
    }

    /**
     * Method setUrl
     * <p/>
     * Sets URL.
     *
     * @param urlFormat JDBC URL
     */
    @Setter(name = URL_FORMAT)
    public void setUrl(final String urlFormat) {
        setAttributeValue(URL_FORMAT, urlFormat);
    }

    /**
     * {@InheritDoc}
     */
    @Override
    public String toString() {
        // Shows the name, which may be null.
        return getName();
    }
}
