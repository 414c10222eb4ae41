/*
 * Loads a file from Google Cloud Storage into a BigQuery table by generating and running one SQL
 * script. The script creates a temporary external table over the file, creates the target table if
 * it is missing, and then either inserts every row or merges by key. The merge can be a plain
 * delete-and-insert or one of three change-data-capture variants driven by Debezium operation and
 * timestamp columns. executePostTask resolves the table, file, key and action from task variables
 * that init registers, so init must run first. It may recreate or alter the target table before
 * the script runs, and loadDataAndParseResult drops the external table afterwards.
 */
package com.solnolix.etl.core.task.bigquery;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.config.EtlContextImpl;
import com.solnolix.etl.core.engine.Destination;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskRecorder;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.common.SqlTask;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.bigquery.BigQueryDriver;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.LinkedCaseInsensitiveMap;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.UrlUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads data from a file in Google Cloud Storage into a BigQuery table
 * using a temporary external table.
 */
public class LoadIntoTableTask extends SqlTask {

    /**
     * Action names are compared against the ACTION variable after it is lowercased, so "MERGE" and
     * "Cdc Merge" also match; the CDC action name contains a space.
     */
    private static final String INSERT_ACTION = "insert";
    private static final String MERGE_ACTION = "merge";
    private static final String MERGE_CDC_ACTION = "cdc merge";

    /**
     * Column names that carry the Debezium operation code (where 'd' marks a delete) and the event
     * timestamp used to pick the latest change per key; they are kept out of the target table's
     * column lists.
     */
    private static final String FIELD_DEBEZIUM_CDC_OP = "debezium_cdc_op";
    private static final String FIELD_DEBEZIUM_CDC_TIMESTAMP = "debezium_cdc_timestamp";

    private static final String FILE_TO_LOAD_VAR = "FILE_TO_LOAD";

    /**
     * Public task-variable names read by executePostTask and the SQL builders and registered with
     * defaults in init.
     */
    public static final String MERGE_SQL_VAR = "MERGE_SQL";
    public static final String CDC_MERGE_SQL_VAR = "CDC_MERGE_SQL";
    public static final String CDC_MERGE_ALTERNATIVE_VAR = "CDC_MERGE_ALTERNATIVE";
    public static final String CDC_MERGE_WITH_DELETE_VAR = "CDC_MERGE_WITH_DELETE";
    public static final String ACTION_VAR = "ACTION";
    public static final String KEY_VAR = "KEY";

    /**
     * Default body of the plain merge: removes target rows whose key tuple appears in the
     * temporary table, so the insert that follows replaces them instead of duplicating them.
     */
    private static final String DELETE_SQL = "DELETE FROM {TABLE} " +
            "WHERE ({KEY_FIELDS}) IN (select {KEY_FIELDS} from {TEMP_TABLE})";

    private static final String INSERT_SQL = "INSERT INTO {TABLE} " +
            "({FIELDS}) SELECT {FIELDS} FROM {TEMP_TABLE}";

    /**
     * Placeholder in the task's own SQL that getCreateExtTableSql replaces with a parenthesised
     * column list, or with nothing.
     */
    private static final String INCLUDE_COLUMNS_TOKEN = "{INCLUDE_COLUMNS}";

    /**
     * Default CDC merge: drops delete events first, then keeps only the newest remaining row per
     * key (ROW_NUMBER ordered by timestamp descending, row 1) and upserts it. Deletes are applied
     * by a separate DELETE_CDC_SQL statement that runs after it.
     */
    private static final String MERGE_CDC_SQL = "MERGE INTO {TABLE} USING (" +
            "SELECT * FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY {KEY_FIELDS} " +
            "ORDER BY {KEY_FIELDS}, debezium_cdc_timestamp desc) CDC_ROW_NUM " +
            "FROM {TEMP_TABLE} WHERE debezium_cdc_op!='d') WHERE CDC_ROW_NUM = 1" +
            ") src ON {MERGE_CONDITION} " +
            "WHEN MATCHED THEN UPDATE SET {UPDATE_FIELDS} " +
            "WHEN NOT MATCHED THEN INSERT ({FIELDS}) " +
            "VALUES({INSERT_FIELDS}) ";

    /**
     * Single-statement CDC merge: ranks every event, including deletes, so the newest event per
     * key decides the outcome. A matched key whose newest event is 'd' is deleted, other matches
     * are updated, and unmatched non-delete rows are inserted.
     */
    private static final String MERGE_CDC_WITH_DELETE_SQL = "merge into {TABLE}\n" +
            "using\n" +
            "(\n" +
            "select *\n" +
            "from (\n" +
            "select *, row_number() over (\n" +
            "partition by {KEY_FIELDS}\n" +
            "order by {KEY_FIELDS}, debezium_cdc_timestamp desc\n" +
            ") as row_num\n" +
            "from {TEMP_TABLE}\n" +
            ")\n" +
            "where row_num = 1\n" +
            ") src on {MERGE_CONDITION}\n" +
            "when matched and src.debezium_cdc_op = 'd' then\n" +
            "delete\n" +
            "when matched and src.debezium_cdc_op != 'd' then\n" +
            "update set {UPDATE_FIELDS}\n" +
            "when not matched and src.debezium_cdc_op != 'd' then\n" +
            "insert ({FIELDS})\n" +
            "values ({INSERT_FIELDS}) ";
    /**
     * First step of the alternative CDC mode: clears target rows for every key that has at least
     * one non-delete event, making room for INSERT_CDC_SQL.
     */
    private static final String DELETE_CDC_INSERT_SQL = "DELETE FROM {TABLE} " +
            "WHERE ({KEY_FIELDS}) IN (select {KEY_FIELDS} " +
            "from {TEMP_TABLE} WHERE " + FIELD_DEBEZIUM_CDC_OP + "!='d')";

    /**
     * Second step of the alternative CDC mode: inserts the newest non-delete row per key, using
     * the same ranking as MERGE_CDC_SQL.
     */
    private static final String INSERT_CDC_SQL = "INSERT INTO {TABLE} " +
            "({FIELDS}) SELECT {FIELDS} FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY {KEY_FIELDS}  " +
            "ORDER BY {KEY_FIELDS}, " + FIELD_DEBEZIUM_CDC_TIMESTAMP + " desc) CDC_ROW_NUM " +
            "FROM {TEMP_TABLE} WHERE " + FIELD_DEBEZIUM_CDC_OP + "!='d') " +
            "WHERE CDC_ROW_NUM = 1;";

    /**
     * Removes target rows for every key that has any delete event in the temporary table. It runs
     * after the upsert or insert, so a key with both an update and a delete in one file ends up
     * deleted.
     */
    private static final String DELETE_CDC_SQL = "DELETE FROM {TABLE} " +
            "WHERE ({KEY_FIELDS}) IN (select {KEY_FIELDS} " +
            "from {TEMP_TABLE} WHERE " + FIELD_DEBEZIUM_CDC_OP + "='d')";

    /**
     * Creates the table, optionally dropping the existing table first.
     */
    private void createTableIfNotExist(final String tableName,
                                       final EtlConfig config,
                                       final Task task,
                                       final DataSet dataSet,
                                       final BigQueryDriver driver,
                                       final Alias alias,
                                       final Scenario scenario,
                                       final boolean dropTable)
            throws Exception {
        // When dropTable is set, the drop statement is put in front of the create statement so
        // both run as one script.
        String dropTableSql = dropTable ? driver.getDropSql("table", tableName) +
                ";\n" : "";

        String createTableSql = dropTableSql +
                driver.getCreateTableSql(tableName,
                        dataSet,
                        false,
                        alias != null ?
                                alias.getJdbcDriverClass() : null,
                        config);

        Logger.log(0, EtlLogger.class, Utils.format("Creating table " +
                        "%1 as %2",
                new String[]{tableName, createTableSql}));

        // Runs at once on the task's connection, committing according to the task's own setting;
        // this is separate from the load script that runs later.
        SqlUtils.executeScriptAndSaveException(task.getConnection(),
                createTableSql,
                driver,
                null,
                null,
                null,
                null,
                task.commitWhenDone(),
                false, true, new EtlContextImpl(config,
                        scenario != null ? scenario.getName() : null,
                        task.getOwner() != null ? task.getOwner().getName() : null,
                        task.getName()));
    }

    /**
     * Calls the ALTER TABLE command and adds the missing columns.
     */
    private void alterTable(final String tableName,
                            final EtlConfig config,
                            final Task task,
                            final DataSet dataSet,
                            final BigQueryDriver driver,
                            final Alias alias,
                            final Scenario scenario,
                            final List<String> missingColumns)
            throws Exception {
        // Builds ADD COLUMN statements only for the columns the destination reported as missing.
        String alterTableSql = SqlUtils.getAlterTableAddColumns(tableName,
                dataSet, missingColumns, driver);

        // No missing columns produces no SQL, so nothing is executed or logged.
        if (Utils.isNothing(alterTableSql))
            return;

        Logger.log(0, EtlLogger.class, Utils.format("Altering table " +
                "%1 using %2", new String[]{tableName, alterTableSql}));

        SqlUtils.executeScriptAndSaveException(task.getConnection(),
                alterTableSql,
                driver,
                null,
                null,
                null,
                null,
                task.commitWhenDone(),
                false, true, new EtlContextImpl(config,
                        scenario != null ? scenario.getName() : null,
                        task.getOwner() != null ?
                                task.getOwner().getName() : null,
                        task.getName()));
    }

    /**
     * Executes the load script and always drops the temporary external table afterwards.
     */
    private TaskResult loadDataAndParseResult(final Task task,
                                              final String sql,
                                              final BigQueryDriver driver,
                                              final Map<String, Object> bindVariables,
                                              final DataSet dataSet,
                                              final Alias alias,
                                              final String action,
                                              final String key,
                                              final String tableName,
                                              final EtlConfig config,
                                              final Scenario sc,
                                              final String tempTable)
            throws Exception {

        // Records the start of the task with the full generated script before executing it.
        TaskRecorder.instance().recordStartTask(task, sql);

        try {

            // Runs the whole script: external table creation, target table creation and the insert
            // or merge statements, with the bind variables collected while the variables were
            // merged in.
            SqlUtils.executeScriptAndSaveException(task.getConnection(),
                    sql,
                    task.getDriver(),
                    null,
                    null,
                    bindVariables,
                    task.getUsing(),
                    task.commitWhenDone(),
                    false, false, new EtlContextImpl(config,
                            sc != null ? sc.getName() : null,
                            task.getOwner() != null ?
                                    task.getOwner().getName() : null, task.getName()));
        } finally {
            // The drop sits in finally, so the external table is removed whether the load succeeds
            // or throws.
            String dropTableSql = driver.getDropSql("table", tempTable);

            try {
                // A failed drop is logged and swallowed, so an exception from the load itself
                // still propagates rather than being replaced by the cleanup error.
                SqlUtils.executeScriptAndSaveException(task.getConnection(),
                        dropTableSql,
                        task.getDriver(),
                        null,
                        null,
                        bindVariables,
                        task.getUsing(),
                        task.commitWhenDone(),
                        false, false,
                        new EtlContextImpl(config,
                                sc != null ? sc.getName() : null,
                                task.getOwner() != null ?
                                        task.getOwner().getName() : null, task.getName()));
            } catch (Exception ex) {
                Logger.log(3, EtlLogger.class, Utils.format("Error droping " +
                        "exteranl table %1 using %2", new String[]{tempTable, dropTableSql}));
            }
        }

        // Returns the same data set it was given; the result carries no row counts.
        return new TaskResult(dataSet);
    }

    @Override
    public TaskResult executeInlineTask(EtlConfig config, Task task, long index, Scenario scenario) throws Exception {
        // Inline execution yields no result; the load only runs through executePostTask.
        return null;
    }

    private String addString(final String current,
                             final String value,
                             final String delimiter) {
        // Joins a list element by element: an empty current value returns the value alone. For
        // example, addString("", "id", ",") gives "id" and then addString("id", "name", ",") gives
        // "id,name".
        return Utils.isNothing(current) ? value : current + delimiter + value;
    }

    private String getLoadSql(final DataSet dataSet, final String tableName,
                              final String tempTable, final Driver driver) {
        // An absent or field-less data set yields an empty insert, so the script only creates the
        // external and target tables.
        if (dataSet == null || dataSet.getFieldCount() == 0)
            return "";

        String insertSql = Utils.findAndReplace(INSERT_SQL,
                "{TABLE}",
                tableName, true);

        insertSql = Utils.findAndReplace(insertSql, "{TEMP_TABLE}",
                tempTable, true);

        String fields = "";

        // Only visible fields go into the column list; hidden ones, such as Debezium fields
        // disabled earlier, are skipped.
        for (FieldDef fieldDef : dataSet.getFields().getList()) {
            if (!fieldDef.isVisible())
                continue;

            // Each name is passed through the driver's quoting for names with spaces, so the same
            // form is used in both the target and source column lists.
            String fieldName = SqlUtils.getFieldNameWithSpaces(fieldDef.getNameToUse(),
                    driver.getCharUsedForColumnsWithSpaces(), driver);

            fields = addString(fields, fieldName, ",");
        }

        // The same column list fills both the INSERT column list and the SELECT list, so columns
        // map by name. Fields id and name give "INSERT INTO t (id,name) SELECT id,name FROM
        // t_ext...".
        return Utils.findAndReplace(insertSql,
                "{FIELDS}",
                fields, true);
    }

    private String getCreateExtTableSql(final String sql,
                                        final DataSet dataSet,
                                        final Driver driver) {
        String includeColumns =  "";

        // If the task SQL has no placeholder, or there are no fields, any placeholder is simply
        // removed and the external table is declared without an explicit column list.
        if (!sql.contains(INCLUDE_COLUMNS_TOKEN) ||
                dataSet == null || dataSet.getFieldCount() == 0)
            return Utils.findAndReplace(sql, INCLUDE_COLUMNS_TOKEN, includeColumns, false);


        int i = 0;

        for (FieldDef fieldDef : dataSet.getFields().getList()) {
            if (!fieldDef.isVisible())
                continue;

            String fieldName = SqlUtils.getFieldNameWithSpaces(fieldDef.getNameToUse(),
                    driver.getCharUsedForColumnsWithSpaces(), driver);

            // The column type comes from the driver's external-table type mapping rather than from
            // the target table definition.
            String fieldType = driver.getFieldTypeForExtTable(fieldDef);

            // The counter only puts commas between entries; hidden fields do not advance it, so no
            // stray comma is left.
            includeColumns +=  (i > 0 ? "," : "") + fieldName + " " + fieldType;

            i++;
        }

        // Wrapped in parentheses with a trailing newline only when at least one visible field was
        // found. Two fields become "(id <type>,name <type>)\n".
        if (!Utils.isNothing(includeColumns))
            includeColumns = "(" + includeColumns + ")\n";

        return Utils.findAndReplace(sql, INCLUDE_COLUMNS_TOKEN, includeColumns,
                false);
    }

    private String getMergeSql(final EtlConfig config,
                               final Task task,
                               final DataSet dataSet,
                               final String tableName, final String key,
                               final Driver driver,
                               final String tempTable,
                               String mergeSqlFromVar) {
        if (dataSet == null || dataSet.getFieldCount() == 0)
            return "";

        // Key names are looked up without regard to case, so a KEY of "ID" matches a field named
        // "id".
        Map<String, String> caseInsensitiveKeys = CommonEtlUtils.getCaseInsensitiveKeys(key);
        String keyFields = "";
        String fields = "";

        // One pass builds both lists: keyFields holds visible key columns in data-set order, and
        // fields holds all visible columns.
        for (FieldDef fieldDef : dataSet.getFields().getList()) {
            if (!fieldDef.isVisible())
                continue;

            String fieldName = SqlUtils.getFieldNameWithSpaces(fieldDef.getNameToUse(),
                    driver.getCharUsedForColumnsWithSpaces(), driver);

            boolean isKeyField = caseInsensitiveKeys.containsKey(fieldDef.getNameToUse());

            if (isKeyField)
                keyFields = addString(keyFields, fieldName, ",");

            fields = addString(fields, fieldName, ",");
        }

        // With no MERGE_SQL variable, the merge is a delete-and-insert pair. For key id and fields
        // id,name it gives "DELETE FROM t WHERE (id) IN (select id from tmp);\nINSERT INTO t
        // (id,name) SELECT id,name FROM tmp".
        if (Utils.isNothing(mergeSqlFromVar)) {
            String deleteSql = Utils.findAndReplace(DELETE_SQL,
                    "{TABLE}",
                    tableName, true);

            deleteSql = Utils.findAndReplace(deleteSql, "{TEMP_TABLE}",
                    tempTable, true);

            String insertSql = Utils.findAndReplace(INSERT_SQL,
                    "{TABLE}",
                    tableName, true);

            insertSql = Utils.findAndReplace(insertSql, "{TEMP_TABLE}",
                    tempTable, true);

            deleteSql = Utils.findAndReplace(deleteSql,
                    "{KEY_FIELDS}",
                    keyFields, true);

            insertSql = Utils.findAndReplace(insertSql,
                    "{FIELDS}",
                    fields, true);

            return deleteSql + ";\n" + insertSql;
        } else {

            // A custom MERGE_SQL may use the {TABLE}, {TEMP_TABLE}, {KEY_FIELDS} and {FIELDS}
            // placeholders; they are replaced before task variables are merged in.
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar,
                    "{TABLE}",
                    tableName, true);

            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar,
                    "{TEMP_TABLE}",
                    tempTable, true);

            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar,
                    "{KEY_FIELDS}",
                    keyFields, true);

            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar,
                    "{FIELDS}",
                    fields, true);

            // Task variables are merged into the custom SQL with a throwaway bind-variable map, so
            // bind values produced here are not passed on to execution.
            if (task.getVariables() != null && task.getVariables().size() > 0)
                mergeSqlFromVar = EtlUtils.mergeSqlWithVars(config,
                        mergeSqlFromVar, task.getUsing(), task.getVariables(),
                        new HashMap<String, Object>());

            return mergeSqlFromVar;
        }
    }

    private String getMergeCdcSql(final EtlConfig config,
                                  final Task task,
                                  final DataSet dataSet,
                                  final Driver driver,
                                  final String tableName, final String key,
                                  final String tempTable,
                                  String mergeSqlFromVar,
                                  final boolean cdcMergeAlternative,
                                  final boolean cdcMergeWithDelete) {

        if (dataSet == null || dataSet.getFieldCount() == 0)
            return "";

        String fields = "";
        String mergeCondition = "";
        String updateFields = "";
        String updateSameAsKeysFields = "";
        String insertFields = "";
        String keyFields = "";

        // Key lookup ignores case, as in getMergeSql.
        Map<String, String> caseInsensitiveKeys = CommonEtlUtils.getCaseInsensitiveKeys(key);

        for (FieldDef fieldDef : dataSet.getFields().getList()) {
            if (!fieldDef.isVisible())
                continue;

            String fieldName = SqlUtils.getFieldNameWithSpaces(fieldDef.getNameToUse(),
                    driver.getCharUsedForColumnsWithSpaces(), driver);

            boolean isKeyField = caseInsensitiveKeys.containsKey(fieldDef.getNameToUse());

            // Debezium columns are matched by name regardless of case and kept out of the insert
            // and update lists, while a key that names them would still reach the merge condition
            // and key list.
            boolean isCdcField = fieldDef.getNameToUse().equalsIgnoreCase(FIELD_DEBEZIUM_CDC_OP) ||
                    fieldDef.getNameToUse().equalsIgnoreCase(FIELD_DEBEZIUM_CDC_TIMESTAMP);

            // Example without quoting: fields id, name and debezium_cdc_op with key id give fields
            // "id,name", updateFields "name=src.name", key assignments "id=src.id", insertFields
            // "src.id,src.name" and keyFields "id".
            if (!isCdcField) {
                fields = addString(fields, fieldName, ",");

                if (!isKeyField) {
                    updateFields = addString(updateFields, fieldName + "=src." +
                            fieldName, ",");
                } else
                    updateSameAsKeysFields = addString(updateSameAsKeysFields,
                            fieldName + "=src." + fieldName, ",");

                insertFields = addString(insertFields, "src." + fieldName, ",");
            }

            if (isKeyField) {
                // Each key column adds a target-to-source equality, joined with AND. The target
                // side uses the table name with owners removed, so it matches how the MERGE refers
                // to the target.
                mergeCondition = addString(mergeCondition,
                        SqlUtils.getNameWithoutOwnersAndWithOptionalQuotes(tableName,
                                null, driver) +
                                "." + fieldName + "=src." + fieldName, " AND ");

                keyFields = addString(keyFields, fieldName, ",");
            }
        }

        // A CDC_MERGE_SQL variable overrides all three built-in modes. Otherwise the delete mode
        // is tested first, then the default, then the alternative.
        if (Utils.isNothing(mergeSqlFromVar)) {
            if (cdcMergeWithDelete) {
                String mergeSql = Utils.findAndReplace(MERGE_CDC_WITH_DELETE_SQL,
                        "{TABLE}",
                        tableName, true);

                mergeSql = Utils.findAndReplace(mergeSql, "{TEMP_TABLE}",
                        tempTable, true);

                mergeSql = Utils.findAndReplace(mergeSql,
                        "{MERGE_CONDITION}",
                        mergeCondition, true);

                mergeSql = Utils.findAndReplace(mergeSql,
                        "{FIELDS}",
                        fields, true);

                mergeSql = Utils.findAndReplace(mergeSql,
                        "{INSERT_FIELDS}",
                        insertFields, true);

                // Falls back to the key assignments when there are no non-key columns, so the
                // UPDATE SET clause is never left empty.
                mergeSql = Utils.findAndReplace(mergeSql,
                        "{UPDATE_FIELDS}",
                        !Utils.isNothing(updateFields) ? updateFields :
                                updateSameAsKeysFields, true);

                mergeSql = Utils.findAndReplace(mergeSql,
                        "{KEY_FIELDS}",
                        keyFields, true);

                // Delete mode returns a single statement, so deletes and upserts are resolved
                // together by the newest event per key.
                return mergeSql + ";";
            } else if (!cdcMergeAlternative) {
                // Default mode: a merge of the newest non-delete rows followed by a separate
                // delete of keys with delete events.
                String mergeSql = Utils.findAndReplace(MERGE_CDC_SQL,
                        "{TABLE}",
                        tableName, true);

                mergeSql = Utils.findAndReplace(mergeSql, "{TEMP_TABLE}",
                        tempTable, true);

                mergeSql = Utils.findAndReplace(mergeSql,
                        "{MERGE_CONDITION}",
                        mergeCondition, true);

                mergeSql = Utils.findAndReplace(mergeSql,
                        "{FIELDS}",
                        fields, true);

                mergeSql = Utils.findAndReplace(mergeSql,
                        "{INSERT_FIELDS}",
                        insertFields, true);

                mergeSql = Utils.findAndReplace(mergeSql,
                        "{UPDATE_FIELDS}",
                        !Utils.isNothing(updateFields) ? updateFields :
                                updateSameAsKeysFields, true);

                mergeSql = Utils.findAndReplace(mergeSql,
                        "{KEY_FIELDS}",
                        keyFields, true);

                String deleteSql = Utils.findAndReplace(DELETE_CDC_SQL,
                        "{TABLE}",
                        tableName, true);

                deleteSql = Utils.findAndReplace(deleteSql, "{TEMP_TABLE}",
                        tempTable, true);

                deleteSql = Utils.findAndReplace(deleteSql,
                        "{KEY_FIELDS}",
                        keyFields, true);

                // The merge runs before the delete, so a key that was changed and deleted in the
                // same file is removed at the end.
                return mergeSql + ";\n" + deleteSql + ";";
            } else {
                // Alternative mode avoids MERGE: delete keys with non-delete events, insert the
                // newest non-delete rows, then delete keys with delete events, in that order.
                String insertDeleteSql = Utils.findAndReplace(DELETE_CDC_INSERT_SQL,
                        "{TABLE}",
                        tableName, true);

                insertDeleteSql = Utils.findAndReplace(insertDeleteSql, "{TEMP_TABLE}",
                        tempTable, true);

                insertDeleteSql = Utils.findAndReplace(insertDeleteSql,
                        "{KEY_FIELDS}",
                        keyFields, true);

                String insertSql = Utils.findAndReplace(INSERT_CDC_SQL,
                        "{TABLE}",
                        tableName, true);

                insertSql = Utils.findAndReplace(insertSql, "{TEMP_TABLE}",
                        tempTable, true);

                insertSql = Utils.findAndReplace(insertSql,
                        "{FIELDS}",
                        fields, true);

                insertSql = Utils.findAndReplace(insertSql,
                        "{KEY_FIELDS}",
                        keyFields, true);

                String deleteSql = Utils.findAndReplace(DELETE_CDC_SQL,
                        "{TABLE}",
                        tableName, true);

                deleteSql = Utils.findAndReplace(deleteSql, "{TEMP_TABLE}",
                        tempTable, true);

                deleteSql = Utils.findAndReplace(deleteSql,
                        "{KEY_FIELDS}",
                        keyFields, true);

                return insertDeleteSql + ";\n" + insertSql + ";\n" + deleteSql + ";";
            }
        } else {

            // A custom CDC merge may use every placeholder the built-in templates use, including
            // {MERGE_CONDITION}, {INSERT_FIELDS} and {UPDATE_FIELDS}.
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar,
                    "{TABLE}",
                    tableName, true);

            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar,
                    "{TEMP_TABLE}",
                    tempTable, true);

            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar,
                    "{MERGE_CONDITION}",
                    mergeCondition, true);

            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar,
                    "{FIELDS}",
                    fields, true);

            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar,
                    "{INSERT_FIELDS}",
                    insertFields, true);

            // The same fallback to key assignments applies to custom SQL.
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar,
                    "{UPDATE_FIELDS}",
                    !Utils.isNothing(updateFields) ? updateFields :
                            updateSameAsKeysFields, true);

            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar,
                    "{KEY_FIELDS}",
                    keyFields, true);

            // As in getMergeSql, task variables are merged in with a separate bind map whose
            // values are discarded.
            if (task.getVariables() != null && task.getVariables().size() > 0)
                mergeSqlFromVar = EtlUtils.mergeSqlWithVars(config,
                        mergeSqlFromVar, task.getUsing(), task.getVariables(),
                        new HashMap<String, Object>());

            return mergeSqlFromVar;
        }
    }

    /**
     * Hides the Debezium columns so that later column lists and the target table definition leave
     * them out. This changes the caller's data set, and the hidden fields stay hidden in the
     * returned result.
     */
    private void disableDebeziumFields(final DataSet dataSet) {
        FieldDef field = dataSet.getFieldDef(FIELD_DEBEZIUM_CDC_OP);

        if (field != null)
            field.setVisible(false);

        field = dataSet.getFieldDef(FIELD_DEBEZIUM_CDC_TIMESTAMP);

        if (field != null)
            field.setVisible(false);
    }

    @Override
    public TaskResult executePostTask(final EtlConfig config, final Task task,
                                      final DataSet dataSet, final Scenario scenario) throws Exception {

        Map<String, Object> bindVariables = new HashMap<>();

        String sql = "";

        // No data means an absent data set or one without fields. In that case a merge skips
        // loading and the recreate or alter steps are not run.
        boolean noData = dataSet == null || dataSet.getFieldCount() == 0;

        // The connection parameters are cast to Alias and read directly below, so the task
        // connection must resolve to one.
        Alias alias = (Alias) config.getConnectionFactory().getConnectionParams(task.getConnection());

        // A fresh driver is configured per run from the alias's quoting and string-size settings,
        // so the generated names and types follow that connection's options.
        BigQueryDriver driver = new BigQueryDriver();

        driver.setAlwaysEncloseTableAndColumnsInQuotes(alias.isAlwaysEncloseTableAndColumnsInQuotes());
        driver.setStringFieldSizeMultiplier(alias.getStringFieldSizeMultiplier());

        // The table name is resolved in order: the TABLE variable, then the data set's table name,
        // then the owner's name.
        String tableName = SystemConfig.instance().getPathUsingAppFolders(
                EtlUtils.getVarValue(task.getVariables(), "TABLE", null));

        if (Utils.isNothing(tableName) && dataSet != null)
            tableName = dataSet.getTableName();

        if (Utils.isNothing(tableName) && task.getOwner() != null)
            tableName = task.getOwner().getName();

        // A random suffix gives each execution its own external table name, so runs on the same
        // target do not collide.
        String tempTableSuffix = "_ext" + Utils.getUUIDName();

        String tempTable = SqlUtils.getTableNameWithSuffix(tableName, tempTableSuffix, driver);

        Variable tempTableVar = new Variable();

        tempTableVar.setName("TEMP_TABLE");
        tempTableVar.setValue(tempTable);

        // Registered as TEMP_TABLE before the task SQL is merged with variables, so the user's
        // external-table script can refer to it.
        task.addVariable(tempTableVar);

        // ACTION defaults to insert when unset and is lowercased so it can be compared with the
        // lowercase constants.
        String action = EtlUtils.getVarValue(task.getVariables(), ACTION_VAR,
                INSERT_ACTION).toLowerCase();

        String key = EtlUtils.getVarValue(task.getVariables(), KEY_VAR, null);

        if (!Utils.isNothing(key)) {
            // A KEY containing "=" is read as ';'-separated properties and resolved against the
            // table name through getOrEvaluateRegex. An empty result leaves KEY as written.
            if (key.contains("=")) {
                Map<String, String> props = Utils.getPropertiesMap(new LinkedCaseInsensitiveMap(), key, false, ';');
                String theKey = Utils.getOrEvaluateRegex(props, key, tableName);

                if (!Utils.isNothing(theKey))
                    key = theKey;
            }

            key = SystemConfig.instance().getPathUsingAppFolders(key);
        }

        Alias gcStorageAlias = config.getAliasesMap().get(task.getOwner().getConnectionName());

        // Relies on init having registered the TABLE and FILE_TO_LOAD variables; the resolved
        // table name is written back so the merged SQL uses it.
        Variable tableVar = task.getVariable("TABLE");

        tableVar.setValue(tableName);

        Variable fileVar = task.getVariable(FILE_TO_LOAD_VAR);

        String fileName = fileVar.getValue();

        // A name without an extension gets ".*" appended, so a name like "orders" matches
        // "orders.*" files.
        if (Utils.isNothing(FilenameUtils.getExtension(fileName)))
            fileName = fileName + ".*";

        if (!fileName.contains("gs://")) {
            TypedKeyValue<String, String> bucketAndPath = UrlUtils.getUrlAndPath(gcStorageAlias.getUrl());
            String path = bucketAndPath.getValue();

            path = Utils.isNothing(path) ? "" : FilenameUtils.getPath(path) + "/";

            if (path.contains("//"))
                path = Utils.findAndReplace(path, "//", "/", false);

            if (path.equals("/"))
                path = "";
            else if (path.startsWith("/"))
                path = path.substring(1);

            fileName = "gs://" + bucketAndPath.getKey() + "/" + path + fileName;
        }

        fileVar.setValue(fileName);

        // Any action other than insert, including an unknown one, takes the merge branch, where an
        // unknown action is rejected.
        boolean isMerge = !Utils.isNothing(action) && !action.equalsIgnoreCase(INSERT_ACTION);

        // The script starts with the task's own external-table SQL, with the column placeholder
        // filled and variables merged. The bind variables gathered here are reused at execution.
        // Debezium fields are still visible at this point, so the external table includes them.
        sql = EtlUtils.mergeSqlWithVars(config, getCreateExtTableSql(task.getCode(), dataSet, driver),
                task.getUsing(), task.getVariables(), bindVariables);

        boolean doRecreate = false;
        boolean doAlter = false;

        // Only a Destination owner with data can request these steps, and recreate takes
        // precedence over alter.
        if (task.getOwner() instanceof Destination && !noData) {
            if (((Destination) task.getOwner()).isReCreate())
                doRecreate = true;
            else if (((Destination) task.getOwner()).isAlter())
                doAlter = true;
        }

        if (isMerge) {
            // With no data the merge builds no SQL, and no key or action check is made.
            if (!noData) {
                if (Utils.isNothing(key))
                    throw new Exception("Key field(s) require for the MERGE action");

                switch (action) {
                    case MERGE_ACTION:
                    case MERGE_CDC_ACTION:
                        String mergeSqlFromVar = EtlUtils.getVarValue(task.getVariables(), MERGE_SQL_VAR, null);
                        String cdcMergeSqlFromVar = EtlUtils.getVarValue(task.getVariables(), CDC_MERGE_SQL_VAR, null);
                        boolean cdcMergeAlternative = Utils.str2Bool(
                                EtlUtils.getVarValue(task.getVariables(), CDC_MERGE_ALTERNATIVE_VAR, "false"), false);

                        // The alternative mode switches off delete mode, so at most one of the two
                        // flags is true.
                        boolean cdcMergeWithDelete = !cdcMergeAlternative && Utils.str2Bool(
                                EtlUtils.getVarValue(task.getVariables(), CDC_MERGE_WITH_DELETE_VAR, "false"), false);

                        String mergeSql = action.equals(MERGE_ACTION) ? getMergeSql(config, task, dataSet, tableName,
                                key, driver, tempTable, mergeSqlFromVar) :
                                getMergeCdcSql(config, task, dataSet, driver, tableName, key, tempTable,
                                        cdcMergeSqlFromVar, cdcMergeAlternative, cdcMergeWithDelete);

                        // Debezium fields are hidden only after the merge SQL is built and before
                        // the target table definition is generated, so the target table has no CDC
                        // columns.
                        if (MERGE_CDC_ACTION.equals(action))
                            disableDebeziumFields(dataSet);

                        // Prepending IF NOT EXISTS to the name lets the script run against an
                        // existing table without failing on creation.
                        String createTableSql = driver.getCreateTableSql(" IF NOT EXISTS " + tableName,
                                dataSet,
                                false,
                                alias != null ?
                                        alias.getJdbcDriverClass() : null,
                                config);

                        // Script order: create the external table, create the target if missing,
                        // then merge. Each statement needs the objects made by the ones before it.
                        sql += ";\n" + createTableSql + ";\n" + mergeSql;
                        break;

                    default:
                        throw new Exception("Unknown action " + action);
                }
            }
        } else {
            // Insert mode always builds a script, even with no data, in which case the insert part
            // is empty.
            String createTableSql = driver.getCreateTableSql(" IF NOT EXISTS " + tableName,
                    dataSet,
                    false,
                    alias != null ?
                            alias.getJdbcDriverClass() : null,
                    config);

            String loadSql = getLoadSql(dataSet, tableName, tempTable, driver);

            sql += ";\n" + createTableSql + ";\n" + loadSql;
        }

        // Recreate and alter run immediately, before the load script, so the target table already
        // has the expected columns when the merge or insert runs.
        if (doRecreate) {
            createTableIfNotExist(tableName, config, task, dataSet, driver,
                    alias,
                    scenario, true);
        } else if (doAlter) {
            alterTable(tableName, config, task, dataSet, driver,
                    alias,
                    scenario, ((Destination) task.getOwner()).getMissingFields());
        }

        // A merge with no data returns without running the script, so no external table is created
        // and nothing needs dropping. Every other case runs the script and drops the external
        // table.
        return isMerge && noData ?
                new TaskResult(dataSet) :
                loadDataAndParseResult(task, sql, driver, bindVariables,
                        dataSet, alias, action, key, tableName, config,
                        scenario, tempTable);
    }

    @Override
    public Map<String, Object> getDefaultValues(final Task task) {
        // Exposes the task SQL, the using clause, the connection and every variable this task
        // registers under its default key.
        Map<String, Object> defs = new HashMap<String, Object>();

        task.setDefaults(defs, this);

        defs.put("sql", task.getCode());
        defs.put("using", task.getUsing());
        defs.put("taskconnection", task.getConnectionName());

        task.setDefaultFromVar(defs, "TABLE", "TABLE");
        task.setDefaultFromVar(defs, FILE_TO_LOAD_VAR, "FILE_TO_LOAD");
        task.setDefaultFromVar(defs, "ERROR", "ERROR");
        task.setDefaultFromVar(defs, ACTION_VAR, ACTION_VAR);
        task.setDefaultFromVar(defs, KEY_VAR, KEY_VAR);
        task.setDefaultFromVar(defs, MERGE_SQL_VAR, MERGE_SQL_VAR);
        task.setDefaultFromVar(defs, CDC_MERGE_SQL_VAR, CDC_MERGE_SQL_VAR);
        task.setDefaultFromVar(defs, CDC_MERGE_ALTERNATIVE_VAR, CDC_MERGE_ALTERNATIVE_VAR);
        task.setDefaultFromVar(defs, CDC_MERGE_WITH_DELETE_VAR, CDC_MERGE_WITH_DELETE_VAR);

        return defs;
    }

    @Override
    public String getResourceName(Task task) {
        return "49";
    }

    @Override
    public void init(EtlConfig config, final Task task) throws Exception {
        // Creates the variable map if the task has none, so the EtlUtils.addVar calls below always
        // have a target.
        ListHashMap<String, Variable> vars = task.getVariables();

        if (vars == null) {
            vars = new ListHashMap<>();

            task.setVariables(vars);
        }

        // Registers every variable executePostTask reads, with empty or "false" defaults. Unset
        // CDC flags therefore parse as false, and an empty ACTION falls back to insert.
        EtlUtils.addVar(task.getVariables(), "CLEAR", "false", false);

        EtlUtils.addVar(task.getVariables(), "DATA_FOLDER",
                FileUtils.getUnixFolderName(SystemConfig.instance().getDataFolderName()),
                false);

        EtlUtils.addVar(task.getVariables(), "TABLE", "",
                false);

        EtlUtils.addVar(task.getVariables(), FILE_TO_LOAD_VAR, "",
                false);

        EtlUtils.addVar(task.getVariables(), "ERROR", "",
                false);

        EtlUtils.addVar(task.getVariables(), ACTION_VAR, "",
                false);

        EtlUtils.addVar(task.getVariables(), KEY_VAR, "",
                false);

        EtlUtils.addVar(task.getVariables(), MERGE_SQL_VAR, "",
                false);

        EtlUtils.addVar(task.getVariables(), CDC_MERGE_SQL_VAR, "",
                false);

        EtlUtils.addVar(task.getVariables(), CDC_MERGE_ALTERNATIVE_VAR, "false",
                false);

        EtlUtils.addVar(task.getVariables(), CDC_MERGE_WITH_DELETE_VAR, "false",
                false);

    }

    @Override
    public String getTitle(Task task) {
        return "Load data into BigQuery";
    }
}
