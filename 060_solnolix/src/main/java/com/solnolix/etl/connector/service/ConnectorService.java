package com.solnolix.etl.connector.service;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.service.Service;

/**
 * Reads and writes data sets through connectors.
 */
public interface ConnectorService extends Service {
    /**
     * Reads the data set the request describes.
     *
     * @return the data set read
     * @throws Exception if the connector fails or reports a failure
     */
    DataSet populateDataSet(ConnectorRequest request) throws Exception;

    /**
     * Writes the data set through the connector of the request.
     *
     * @return the result of the connector
     */
    ConnectorResult persistDataSet(ConnectorRequest request, DataSet dataSet) throws Exception;
}
