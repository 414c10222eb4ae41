/*
 * Builds a streaming package for the JSON connector from a data set, driver and parameters,
 * filtering by the data set's owner name.
 */
package com.solnolix.etl.connector.json;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.connector.BaseStreamingPackage;
import com.solnolix.etl.driver.Driver;

public class JsonStreamingPackage extends BaseStreamingPackage<JsonConnectorParams> {

    public JsonStreamingPackage(final DataSet dataSet,
                                final Driver driver, final JsonConnectorParams params) {
        setDataSet(dataSet);
        setDriver(driver);
        setParams(params);
        setFilter(dataSet.getOwnerName());
    }
}
