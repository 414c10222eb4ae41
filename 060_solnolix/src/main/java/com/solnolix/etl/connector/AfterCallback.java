package com.solnolix.etl.connector;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;

/**
 * Called by a connector when it has finished to populate a data set, whatever the outcome.
 */
public interface AfterCallback {
    void onAfter(DataSet dataSet, Driver driver) throws Exception;
}
