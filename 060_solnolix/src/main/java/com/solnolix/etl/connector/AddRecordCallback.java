package com.solnolix.etl.connector;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.driver.Driver;

/**
 * Called by a connector each time it has added a record to the data set it populates.
 */
public interface AddRecordCallback {
    /**
     * @param dataSet    the data set being populated
     * @param driver     the driver of the data set
     * @param record     the record just added; null when the source has no records, to pass on the
     *                   structure of the data set
     * @param row        zero based index of the record in the source
     * @param crudAction the action that came with the record (streaming sources), or null
     * @param target     the name of the destination that came with the record, or null
     */
    void onAddRecord(DataSet dataSet, Driver driver, DataSetRecord record, int row, String crudAction,
                     String target) throws Exception;
}
