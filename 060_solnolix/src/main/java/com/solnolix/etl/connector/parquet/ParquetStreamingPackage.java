/*
 * Bundles a data set, a driver and connector params into a streaming package, taking the filter
 * from the data set's owner name.
 */
package com.solnolix.etl.connector.parquet;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.connector.BaseStreamingPackage;
import com.solnolix.etl.driver.Driver;

/**
 * Class ParquetStreamingPackage holds streaming parameters
 */
public class ParquetStreamingPackage extends BaseStreamingPackage<ParquetConnectorParams> {

    public ParquetStreamingPackage(final DataSet dataSet,
                                  final Driver driver,
                                  final ParquetConnectorParams params) {
        setDataSet(dataSet);
        setDriver(driver);
        setParams(params);
        // The data set must be non-null here, because getOwnerName is called on it directly.
        setFilter(dataSet.getOwnerName());
    }
}
