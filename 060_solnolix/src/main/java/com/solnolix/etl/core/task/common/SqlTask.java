package com.solnolix.etl.core.task.common;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskRecorder;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.OnTask;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the task's code as SQL on the task's connection, with the variables put in (as text, or
 * as bind parameters when the task's "using" is "bind"). As an inline task it runs once per
 * record, the fields of the record being variables too.
 */
public class SqlTask extends OnTask {

    @Override
    public TaskResult executeInlineTask(EtlConfig config, Task task, long index, Scenario scenario) throws Exception {
        DataSet dataSet = task.getDataSet();

        if (Utils.isNothing(task.getCode()) || dataSet == null || index < 0 || index >= dataSet.getRecordCount())
            return new TaskResult(TaskResult.TaskResultCode.CONTINUE);

        executeSql(config, task, withRecord(task.getVariables(), dataSet, dataSet.getRecord((int) index)));

        return new TaskResult(TaskResult.TaskResultCode.CONTINUE);
    }

    @Override
    public TaskResult executePostTask(EtlConfig config, Task task, DataSet dataSet, Scenario scenario) throws Exception {
        if (!Utils.isNothing(task.getCode()))
            executeSql(config, task, task.getVariables());

        return new TaskResult(dataSet);
    }

    @Override
    public String getTitle(Task task) {
        return "Executing SQL";
    }

    /**
     * Runs the task's code with the variables; commits when the task says so.
     */
    protected void executeSql(EtlConfig config, Task task, ListHashMap<String, Variable> vars) throws Exception {
        Connection con = task.getConnection();

        if (con == null)
            throw new Exception(Utils.format("Task %1 has no connection to run its SQL on",
                    new String[]{task.getName()}));

        Map<String, Object> bindVariables = new HashMap<String, Object>();

        String sql = EtlUtils.mergeSqlWithVars(config, task.getCode(), task.getUsing(), vars, bindVariables);

        TaskRecorder.instance().recordStartTask(task, sql);

        Logger.log(0, EtlLogger.class, Utils.format("Task %1 executing %2", new String[]{task.getName(), sql}));

        EtlUtils.executeScript(con, sql, bindVariables);

        if (task.commitWhenDone() && !con.getAutoCommit())
            con.commit();
    }

    /**
     * @return the variables plus one per field of the record (the field's value).
     */
    protected static ListHashMap<String, Variable> withRecord(ListHashMap<String, Variable> vars, DataSet dataSet,
                                                              DataSetRecord record) {
        ListHashMap<String, Variable> ret = new ListHashMap<String, Variable>();

        if (vars != null)
            ret.putAll(vars);

        for (int col = 0; col < dataSet.getFieldCount(); col++) {
            FieldDef fieldDef = dataSet.getFieldDef(col);

            Variable var = new Variable();
            var.setName(fieldDef.getName());
            var.setValue(Utils.makeString(col < record.size() ? record.get(col) : null));

            ret.put(fieldDef.getName(), var);
        }

        return ret;
    }
}
