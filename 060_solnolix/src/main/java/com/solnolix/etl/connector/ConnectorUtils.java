package com.solnolix.etl.connector;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

/**
 * Helpers around connectors.
 */
public final class ConnectorUtils {
    private ConnectorUtils() {
    }

    /**
     * Reads a data set from text with a connector.
     *
     * @param params             the connector parameters, or null for the connector's defaults
     * @param connectorClassName class name of the connector
     * @param driver             the driver, or null for a GenericFileDriver
     * @param text               the text to read
     * @return the data set read (named "data")
     * @throws Exception if the connector cannot be made or fails
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DataSet str2DataSet(final DataSetConnectorParams params, final String connectorClassName,
                                      final Driver driver, final String text) throws Exception {
        final DataSetConnector connector = (DataSetConnector) ObjectFactory.instance().get(connectorClassName, true);
        final DataSetConnectorParams theParams = params != null ? params : connector.getDataSetConnectorParams();
        final Driver theDriver = driver != null ? driver : new GenericFileDriver();

        theParams.setInputStream(Utils.getInputStreamFromString(text));

        final DataSet dataSet = new DataSet();

        dataSet.setName("data");
        dataSet.setDriver(theDriver);

        try {
            final ConnectorResult result = (ConnectorResult) connector.populate(theParams, dataSet, theDriver);

            if (result != null && (result.getRetCode() == ConnectorResult.ACTION_FAILED_CODE
                    || result.getRetCode() == ConnectorResult.VALIDATION_FAILED_CODE))
                throw new Exception(result.getResult());
        } finally {
            if (theParams.getInputStream() != null)
                theParams.getInputStream().close();

            theParams.setInputStream(null);
        }

        return dataSet;
    }
}
