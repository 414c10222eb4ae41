/*
 * Filters records one index at a time. It builds a text key from the chosen fields and answers
 * SKIP when that key is already in the set kept for the same Task object, and CONTINUE otherwise.
 * init clears the task's set, so init must run before a fresh pass or keys from an earlier pass
 * keep causing skips.
 */
package com.solnolix.etl.core.task.common;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.OnTask;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.util.Utils;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Drops every record whose key was seen before in the same run: the key is made of the fields
 * named in KEYS (comma separated; all fields when empty), compared ignoring case when IGNORECASE
 * is true and trimmed when TRIM is true (both true by default).
 */
public class RemoveDuplicates extends OnTask {
    public static final String KEYS_VAR = "KEYS";
    public static final String IGNORECASE_VAR = "IGNORECASE";
    public static final String TRIM_VAR = "TRIM";

    /**
     * Keys seen so far for each Task, compared by identity, so two distinct Task objects never
     * share a set even when they are equal.
     */
    private final Map<Task, Set<String>> _seen = new IdentityHashMap<Task, Set<String>>();

    @Override
    public void init(EtlConfig config, Task task) throws Exception {
        synchronized (_seen) {
            _seen.remove(task);
        }
    }

    @Override
    public TaskResult executeInlineTask(EtlConfig config, Task task, long index, Scenario scenario) throws Exception {
        // Uses the owner's data set when the task has none; with neither, or with an index outside
        // the records, the record is kept.
        DataSet dataSet = task.getDataSet() != null ? task.getDataSet() :
                task.getOwner() != null ? task.getOwner().getDataSet() : null;

        if (dataSet == null || index < 0 || index >= dataSet.getRecordCount())
            return new TaskResult(TaskResult.TaskResultCode.CONTINUE);

        // An empty KEYS gives every field, so then only records equal in all fields count as
        // duplicates.
        int[] keys = Pivot.getFieldIndexes(dataSet, EtlUtils.getVarValue(task.getVariables(), KEYS_VAR, null), true);

        boolean ignoreCase = Utils.str2Bool(EtlUtils.getVarValue(task.getVariables(), IGNORECASE_VAR, null), true);
        boolean trim = Utils.str2Bool(EtlUtils.getVarValue(task.getVariables(), TRIM_VAR, null), true);

        // Each value goes in as length, colon, value and bar, so ("ab","c") gives 2:ab|1:c| and
        // ("a","bc") gives 1:a|2:bc|, and the two never collide.
        String key = Pivot.getKey(dataSet.getRecord((int) index), keys, ignoreCase, trim);

        Set<String> seen;

        // The map lock only guards finding or creating the set; the add then locks the set itself
        // and returns false for a key already there, which skips the record.
        synchronized (_seen) {
            seen = _seen.computeIfAbsent(task, k -> new HashSet<String>());
        }

        synchronized (seen) {
            return new TaskResult(seen.add(key) ? TaskResult.TaskResultCode.CONTINUE : TaskResult.TaskResultCode.SKIP);
        }
    }

    @Override
    public String getTitle(Task task) {
        return "Removing duplicates";
    }
}
