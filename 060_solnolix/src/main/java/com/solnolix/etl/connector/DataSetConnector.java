package com.solnolix.etl.connector;

import com.solnolix.etl.common.ConnectionParams;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.driver.Driver;

/**
 * Reads a data set from a source (populate) and writes a data set to a destination (persist) in
 * one format. Persisting runs prePersist, inlinePersist for every record, postPersist and, in any
 * case, cleanUp; the engine may call the steps itself to write records as they come.
 *
 * @param <P> the connector parameters
 * @param <R> the result of a call
 */
public interface DataSetConnector<P extends DataSetConnectorParams, R> {
    /**
     * @return new parameters of this connector.
     */
    P getDataSetConnectorParams();

    /**
     * Fills the data set (fields and records) from the source the parameters describe.
     */
    R populate(P params, DataSet dataSet, Driver driver) throws Exception;

    /**
     * Writes the data set to the destination the parameters describe.
     */
    R persist(P params, DataSet dataSet, Driver driver) throws Exception;

    /**
     * Writes the description of the data set, where the format has one.
     */
    R writeMetaData(P params, DataSet dataSet, Driver driver) throws Exception;

    /**
     * Opens the destination and writes what comes before the records.
     */
    void prePersist(P params, DataSet dataSet, Driver driver) throws Exception;

    /**
     * Writes one record.
     *
     * @param row     index of the record, -1 if unknown
     * @param records number of records, -1 if unknown
     */
    void inlinePersist(P params, DataSet dataSet, Driver driver, DataSetRecord record, int row, int records)
            throws Exception;

    /**
     * Writes what comes after the records and hands the output over.
     */
    void postPersist(P params, DataSet dataSet, Driver driver) throws Exception;

    /**
     * Closes what prePersist opened; runs whether persisting succeeded or not.
     */
    void cleanUp(P params, DataSet dataSet, Driver driver) throws Exception;

    /**
     * @return the name of the connector.
     */
    String getName();

    /**
     * @return the name shown to the user.
     */
    String getDisplayName();

    String getVendor();

    String getVersion();

    /**
     * @return the classpath resource describing the settings of the connector, or null.
     */
    String getXmlConfigFileName();

    /**
     * @return the label of the initial query (filter, preprocessor...) of the connection, or null.
     */
    String initQueryLabel();

    /**
     * @return the default file extension, without a dot, or null.
     */
    String getExt();

    boolean canRead();

    boolean canWrite();

    /**
     * @return true if the connector reads and writes files.
     */
    boolean isFileConnector();

    /**
     * @return true if the format is text.
     */
    boolean isTextFormat();

    /**
     * @return true if the format holds data sets nested in fields.
     */
    boolean supportsNested();

    boolean supportsReadStreaming();

    boolean supportsWriteStreaming();

    /**
     * @return true if the connector is made to be used with streaming transports.
     */
    boolean supportsStreaming();

    /**
     * @return true if one source holds several named data sets (worksheets).
     */
    boolean supportsWorksheets();

    /**
     * Checks that the connection can be used.
     *
     * @return null or an empty string when it can, else the reason why it cannot.
     */
    String testConnection(ConnectionParams connectionParams) throws Exception;
}
