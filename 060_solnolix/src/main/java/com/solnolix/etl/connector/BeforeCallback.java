package com.solnolix.etl.connector;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;

/**
 * Called by a connector before it starts to populate a data set.
 */
public interface BeforeCallback {
    void onBefore(DataSet dataSet, Driver driver) throws Exception;
}
