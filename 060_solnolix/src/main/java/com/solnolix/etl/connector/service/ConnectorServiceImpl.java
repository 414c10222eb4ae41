/*
 * Runs a connector request in the current process. The connector comes from the request, or is
 * built from its class name through ObjectFactory. The parameters come from the request, or are
 * new ones from the connector. The driver comes from the request, or is a new GenericFileDriver.
 * populateDataSet fills a new DataSet named by the request and turns a failed result into an
 * exception. persistDataSet passes the given data set to the connector and returns its result
 * unchanged.
 */
package com.solnolix.etl.connector.service;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

/**
 * ConnectorService running the connectors in this process.
 */
public class ConnectorServiceImpl implements ConnectorService {
    private static final long serialVersionUID = 1L;

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet populateDataSet(final ConnectorRequest request) throws Exception {
        final DataSetConnector connector = getConnector(request);
        final DataSetConnectorParams params = getParams(request, connector);
        final Driver driver = getDriver(request);

        // A max rows of 0 or less keeps the parameters' own limit. When the parameters came from
        // the request, the caller's object is changed here.
        if (request.getMaxRows() > 0)
            params.setMaxRows(request.getMaxRows());

        final DataSet dataSet = new DataSet();

        dataSet.setName(request.getObjectName());
        dataSet.setDriver(driver);

        if (!Utils.isNothing(request.getOwnerName()))
            dataSet.setOwnerName(request.getOwnerName());

        if (!Utils.isNothing(request.getFilter()))
            dataSet.setFilter(request.getFilter());

        final ConnectorResult result = (ConnectorResult) connector.populate(params, dataSet, driver);

        // A null result counts as success. Any other code than OK throws, with the result text as
        // the message.
        if (result != null && result.getRetCode() != ConnectorResult.OK_CODE)
            throw new Exception(result.getResult());

        return dataSet;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ConnectorResult persistDataSet(final ConnectorRequest request, final DataSet dataSet) throws Exception {
        final DataSetConnector connector = getConnector(request);

        // The data set's own driver takes precedence over the request's. A null data set is still
        // passed on to the connector.
        return (ConnectorResult) connector.persist(getParams(request, connector), dataSet,
                dataSet != null && dataSet.getDriver() != null ? dataSet.getDriver() : getDriver(request));
    }

    private static DataSetConnector<?, ?> getConnector(final ConnectorRequest request) throws Exception {
        if (request.getConnector() != null)
            return request.getConnector();

        // A blank class name and a null from ObjectFactory both end in the not-found exception,
        // whose message ends with the class name.
        final DataSetConnector<?, ?> connector = Utils.isNothing(request.getConnectorClassName()) ? null :
                (DataSetConnector<?, ?>) ObjectFactory.instance().get(request.getConnectorClassName(), true);

        if (connector == null)
            throw new Exception(ConnectorResource.CONNECTOR_NOT_FOUND.getValue() + request.getConnectorClassName());

        return connector;
    }

    private static DataSetConnectorParams getParams(final ConnectorRequest request, final DataSetConnector<?, ?> connector) {
        return request.getDataSetConnectorParams() != null ? request.getDataSetConnectorParams() :
                connector.getDataSetConnectorParams();
    }

    private static Driver getDriver(final ConnectorRequest request) {
        return request.getDriver() != null ? request.getDriver() : new GenericFileDriver();
    }
}
