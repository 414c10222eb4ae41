package com.solnolix.etl.core.task;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The work of a task. The process calls init once, then, by the task's phase,
 * executeBeforeTask before its block extracts or loads, executeInlineTask on each record, or
 * executePostTask once the block has its data. The defaults do nothing and go on.
 */
public abstract class OnTask {
    /**
     * Prepares the task, e.g. adds the variables it reads with their defaults.
     */
    public void init(EtlConfig config, Task task) throws Exception {
    }

    /**
     * Runs before the block extracts or loads; the default does the post task's work on the
     * block's data set as it is (null for a source).
     */
    public TaskResult executeBeforeTask(EtlConfig config, Task task, Scenario scenario) throws Exception {
        return executePostTask(config, task, task.getDataSet(), scenario);
    }

    /**
     * Runs on one record of the task's data set.
     *
     * @param index index of the record in task.getDataSet()
     * @return CONTINUE to keep the record, SKIP to drop it, STOP to end the records; null keeps it
     */
    public TaskResult executeInlineTask(EtlConfig config, Task task, long index, Scenario scenario) throws Exception {
        return new TaskResult(TaskResult.TaskResultCode.CONTINUE);
    }

    /**
     * Same as executeInlineTask(config, task, row, task's scenario).
     */
    public TaskResult executeInlineTask(EtlConfig config, Task task, int row) throws Exception {
        return executeInlineTask(config, task, (long) row, task.getScenario());
    }

    /**
     * Runs once the block has its data.
     *
     * @return the data set the block goes on with (null or the same one to keep its own)
     */
    public TaskResult executePostTask(EtlConfig config, Task task, DataSet dataSet, Scenario scenario) throws Exception {
        return new TaskResult(dataSet);
    }

    /**
     * Same as executePostTask(config, task, dataSet, task's scenario).
     */
    public TaskResult executePostTask(EtlConfig config, Task task, DataSet dataSet) throws Exception {
        return executePostTask(config, task, dataSet, task.getScenario());
    }

    /**
     * @return the settings of the task an editor shows: the task's own ones.
     */
    public Map<String, Object> getDefaultValues(Task task) {
        Map<String, Object> defs = new HashMap<String, Object>();

        task.setDefaults(defs, this);

        defs.put("sql", task.getCode());
        defs.put("using", task.getUsing());
        defs.put("taskconnection", task.getConnectionName());

        return defs;
    }

    /**
     * @return id of the resource that describes the task, null if none.
     */
    public String getResourceName(Task task) {
        return null;
    }

    /**
     * @return what the task does, for the log and editors.
     */
    public String getTitle(Task task) {
        return task.getName();
    }
}
