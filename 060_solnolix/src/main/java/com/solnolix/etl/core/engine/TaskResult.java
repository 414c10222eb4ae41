package com.solnolix.etl.core.engine;

import com.solnolix.etl.common.DataSet;

/**
 * What a task returned: whether the record (or the block) goes on, and the data set the block
 * continues with.
 */
public class TaskResult {
    /**
     * CONTINUE keeps the record (or goes on with the block); SKIP drops the record; STOP ends the
     * block's records here.
     */
    public enum TaskResultCode {
        CONTINUE, SKIP, STOP
    }

    private final TaskResultCode _result;
    private final DataSet _dataSet;

    /**
     * A result that goes on with the data set.
     */
    public TaskResult(DataSet dataSet) {
        this(TaskResultCode.CONTINUE, dataSet);
    }

    public TaskResult(TaskResultCode result) {
        this(result, null);
    }

    public TaskResult(TaskResultCode result, DataSet dataSet) {
        _result = result != null ? result : TaskResultCode.CONTINUE;
        _dataSet = dataSet;
    }

    /**
     * @return the data set the block continues with, null to keep its own.
     */
    public DataSet getDataSet() {
        return _dataSet;
    }

    public TaskResultCode getResult() {
        return _result;
    }
}
