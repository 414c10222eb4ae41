package com.solnolix.etl.connector.service;

import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.driver.Driver;

/**
 * What ConnectorService needs to read or write a data set through a connector: the connector (or
 * its class name), its parameters, the driver, the most records to read and the name, owner and
 * filter of the data set.
 */
public class ConnectorRequest {
    private final Driver _driver;
    private final int _maxRows;
    private final DataSetConnector<?, ?> _connector;
    private final String _connectorClassName;
    private final DataSetConnectorParams _params;
    private final String _objectName;
    private final String _ownerName;
    private String _filter;

    /**
     * @param driver             driver of the data set
     * @param maxRows            the most records to read; 0 or less for no limit
     * @param connector          the connector, or null to make one of connectorClassName
     * @param connectorClassName class name of the connector when connector is null
     * @param params             the parameters of the connector, or null for new ones
     * @param objectName         name of the data set
     * @param ownerName          owner of the data set (a file name for file connectors), or null
     */
    public ConnectorRequest(final Driver driver, final int maxRows, final DataSetConnector<?, ?> connector,
                            final String connectorClassName, final DataSetConnectorParams params,
                            final String objectName, final String ownerName) {
        _driver = driver;
        _maxRows = maxRows;
        _connector = connector;
        _connectorClassName = connectorClassName;
        _params = params;
        _objectName = objectName;
        _ownerName = ownerName;
    }

    public Driver getDriver() {
        return _driver;
    }

    public int getMaxRows() {
        return _maxRows;
    }

    public DataSetConnector<?, ?> getConnector() {
        return _connector;
    }

    public String getConnectorClassName() {
        return _connectorClassName;
    }

    public DataSetConnectorParams getDataSetConnectorParams() {
        return _params;
    }

    public String getObjectName() {
        return _objectName;
    }

    public String getOwnerName() {
        return _ownerName;
    }

    /**
     * @return condition the records read must meet, or null.
     */
    public String getFilter() {
        return _filter;
    }

    public void setFilter(final String value) {
        _filter = value;
    }
}
