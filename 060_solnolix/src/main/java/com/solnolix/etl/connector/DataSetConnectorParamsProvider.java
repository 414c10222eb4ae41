package com.solnolix.etl.connector;

/**
 * Something that can hand out the connector parameters of its data.
 */
public interface DataSetConnectorParamsProvider {
    /**
     * @return the connector parameters, or null.
     */
    DataSetConnectorParams getDataSetConnectorParams();
}
