/*
 * Decides per record whether a record stays, by running a script condition compiled once per task.
 * Both init and the first record call compile, which merges the task's variables into CONDITION
 * (or the task's code when it is unset) and caches the compiled script's name per task. For each
 * record, executeInlineTask binds the record's fields and context objects into the task's
 * bindings, evaluates the named script, and maps the result through isTrue. The script engine and
 * the cache are shared by every task this instance serves.
 */
package com.solnolix.etl.core.task.common;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.OnTask;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.util.Script;
import com.solnolix.util.Utils;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.Bindings;

/**
 * Keeps the records for which the CONDITION variable, a script (JavaScript unless the LANG
 * variable names another language), is true. The script sees each field of the record under
 * its name, plus "fields" (a map of name to value), "record", "dataSet", "row", "task" and
 * "config". A true, non-zero or "yes" result keeps the record (CONTINUE); anything else drops it
 * (SKIP).
 */
public class Filter extends OnTask {
    public static final String CONDITION_VAR = "CONDITION";
    public static final String LANG_VAR = "LANG";

    private final Script _script = new Script();
    /**
     * Keyed by task identity; a task with an empty condition gets no entry, so compile retries it
     * on each record.
     */
    private final Map<Task, String> _compiled = new IdentityHashMap<Task, String>();

    @Override
    public void init(EtlConfig config, Task task) throws Exception {
        compile(config, task);
    }

    @Override
    public TaskResult executeInlineTask(EtlConfig config, Task task, long index, Scenario scenario) throws Exception {
        // A task without its own data set reads the records of its owner.
        DataSet dataSet = task.getDataSet() != null ? task.getDataSet() :
                task.getOwner() != null ? task.getOwner().getDataSet() : null;

        // An index outside the records keeps the record without running the script; for example,
        // index 5 of 5 records continues.
        if (dataSet == null || index < 0 || index >= dataSet.getRecordCount())
            return new TaskResult(TaskResult.TaskResultCode.CONTINUE);

        String name = compile(config, task);

        // No condition means nothing is filtered out.
        if (name == null)
            return new TaskResult(TaskResult.TaskResultCode.CONTINUE);

        String lang = getLang(task);

        DataSetRecord record = dataSet.getRecord((int) index);

        Bindings bindings = _script.getBindings(task, lang);

        Map<String, Object> fields = new LinkedHashMap<String, Object>();

        for (int col = 0; col < dataSet.getFieldCount(); col++) {
            FieldDef fieldDef = dataSet.getFieldDef(col);

            // A record shorter than the field list binds its missing fields as null.
            Object value = col < record.size() ? record.get(col) : null;

            fields.put(fieldDef.getName(), value);
            bindings.put(fieldDef.getName(), value);
        }

        // These go in after the fields, so a field named like one of them is hidden in the
        // bindings but still reachable through "fields".
        bindings.put("fields", fields);
        bindings.put("record", record);
        bindings.put("dataSet", dataSet);
        bindings.put("row", Long.valueOf(index));
        bindings.put("task", task);
        bindings.put("config", config);

        return new TaskResult(isTrue(_script.eval(task, bindings, name, lang)) ?
                TaskResult.TaskResultCode.CONTINUE : TaskResult.TaskResultCode.SKIP);
    }

    @Override
    public String getTitle(Task task) {
        return "Filtering records";
    }

    /**
     * @return true for true, a non-zero number or a true text ("true", "yes"...).
     */
    static boolean isTrue(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value;

        // Any number counts by its value, so 0.0 drops a record and -1 keeps it.
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;

        return value != null && Utils.str2Bool(value.toString().trim(), false);
    }

    /**
     * Synchronized because the cache is shared; variables are merged only once, so later changes
     * to them leave a compiled condition unchanged.
     */
    private synchronized String compile(EtlConfig config, Task task) throws Exception {
        String name = _compiled.get(task);

        if (name != null)
            return name;

        String condition = EtlUtils.mergeSqlWithVars(config, EtlUtils.getVarValue(task.getVariables(), CONDITION_VAR,
                task.getCode()), null, task.getVariables(), null);

        if (Utils.isNothing(condition))
            return null;

        name = "filter" + System.identityHashCode(task);

        _script.compile(task, name, condition, getLang(task));

        _compiled.put(task, name);

        return name;
    }

    private static String getLang(Task task) {
        return EtlUtils.getVarValue(task.getVariables(), LANG_VAR, "JavaScript");
    }
}
