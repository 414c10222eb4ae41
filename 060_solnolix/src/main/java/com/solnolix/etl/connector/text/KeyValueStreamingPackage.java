/*
 * Bundles a data set, its driver and key-value connector parameters for streaming, using the data
 * set's owner name as the filter.
 */
package com.solnolix.etl.connector.text;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.connector.BaseStreamingPackage;
import com.solnolix.etl.driver.Driver;

import java.util.HashMap;
import java.util.Map;

public class KeyValueStreamingPackage
        extends BaseStreamingPackage<KeyValueConnectorParams> {
    private Map<Integer, Boolean> types = new HashMap<Integer, Boolean>();

    public KeyValueStreamingPackage(final DataSet dataSet, final Driver driver,
                                    final KeyValueConnectorParams params) {
        setDataSet(dataSet);
        setDriver(driver);
        setParams(params);
        setFilter(dataSet.getOwnerName());
    }

    /**
     * Returns the live map rather than a copy, so entries that callers add stay with this package.
     */
    public Map<Integer, Boolean> getTypes() {
        return types;
    }
}
