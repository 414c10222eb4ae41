package com.solnolix.etl.connector;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.driver.Driver;

/**
 * Called by a connector each time it has set a field value of the record it reads.
 */
public interface AddFieldValueCallback {
    /**
     * @param dataSet  the data set being populated
     * @param driver   the driver of the data set
     * @param record   the record being read
     * @param fieldDef the field whose value was set
     */
    void onAddFieldValue(DataSet dataSet, Driver driver, DataSetRecord record, FieldDef fieldDef) throws Exception;
}
