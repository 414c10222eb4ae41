/*
 * Runs a Snowflake COPY INTO script taken from the task's code, and for merge actions wraps it so
 * the data lands in a temporary or staging table and is then merged into the target table.
 * executePostTask resolves the table, stage, key and file variables and builds the full script.
 * That script creates the temp table, runs the task code, creates the target table, then runs
 * statements from getMergeSql or getMergeCdcSql. If the destination asks for it, the target table
 * is first recreated or altered, and the script then goes to executeCopyAndParseResult. That
 * method reads the COPY or MERGE result columns to set the scenario's extracted or loaded record
 * counts. If a "does not exist" SQLException comes back, the target table is created and the
 * script is run once more.
 */
package com.solnolix.etl.core.task.snowflake;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.config.EtlContextImpl;
import com.solnolix.etl.core.engine.Destination;
import com.solnolix.etl.core.engine.EtlMetrics;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Source;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskRecorder;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.common.SqlTask;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.snowflake.SnowflakeDriver;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.LinkedCaseInsensitiveMap;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unused"})
public class CopyIntoTableTask extends SqlTask {
    // Accepted values of the ACTION variable. The variable is lowercased before it is compared, so
    // "COPY INTO" or "Merge" also match.
    private static final String COPY_INTO_ACTION = "copy into";
    private static final String MERGE_ACTION = "merge";
    private static final String MERGE_CDC_ACTION = "cdc merge";
    // CDC metadata column names. getMergeCdcSql leaves them out of every field list, while the CDC
    // templates use them to pick the newest change per key and to spot deletes, marked by the 'd'
    // operation.
    private static final String FIELD_DEBEZIUM_CDC_OP = "debezium_cdc_op";
    private static final String FIELD_DEBEZIUM_CDC_TIMESTAMP = "debezium_cdc_timestamp";

    // Task variable names read by executePostTask, seeded by init and exposed by getDefaultValues.
    public static final String STAGE_VAR = "STAGE";
    public static final String MERGE_SQL_VAR = "MERGE_SQL";
    public static final String CDC_MERGE_SQL_VAR = "CDC_MERGE_SQL";
    public static final String CDC_MERGE_ALTERNATIVE_VAR = "CDC_MERGE_ALTERNATIVE";
    public static final String CDC_MERGE_WITH_DELETE_VAR = "CDC_MERGE_WITH_DELETE";

    public static final String ACTION_VAR = "ACTION";
    public static final String KEY_VAR = "KEY";
    public static final String USE_SELECT_VAR = "USE_SELECT";
    public static final String USE_STAGING_VAR = "USE_STAGING";

    // Templates filled by updateFromSelectSql. Their results become the TABLE and STAGE variable
    // values, so those placeholders expand to an explicit column list and a SELECT of positional
    // file columns.
    private static final String TABLE_SQL = "{TABLE} ({FIELDS}) ";
    private static final String STAGE_SQL = "(SELECT {FILE_FIELDS} FROM {STAGE} t) ";

    // Default script for the "merge" action: target rows whose key appears in the temp table are
    // deleted, then every temp row is inserted. The placeholders are filled by getMergeSql.
    private static final String DELETE_SQL =
            "DELETE FROM {TABLE} WHERE ({KEY_FIELDS}) IN (select {KEY_FIELDS} from {TEMP_TABLE})";

    private static final String INSERT_SQL =
            "INSERT INTO {TABLE} ({FIELDS}) SELECT {FIELDS} FROM {TEMP_TABLE}";

    // Put in front of the default CDC merge scripts, so Snowflake does not raise an error when one
    // target row matches more than one source row.
    private static final String SET_SESSION_PARAM =
    "ALTER SESSION SET ERROR_ON_NONDETERMINISTIC_MERGE=false";

    // CDC merge without deletes. ROW_NUMBER over each key partition, ordered by timestamp
    // descending, keeps only the newest non-delete change per key. That row updates a matching
    // target row or is inserted. Deletes are applied afterwards by DELETE_CDC_SQL.
    private static final String MERGE_CDC_SQL =
            "MERGE INTO {TABLE} USING (SELECT * FROM (SELECT *, ROW_NUMBER() OVER " +
                    "(PARTITION BY {KEY_FIELDS} ORDER BY {KEY_FIELDS}, debezium_cdc_timestamp desc)" +
                    " CDC_ROW_NUM FROM {TEMP_TABLE} WHERE debezium_cdc_op!='d') WHERE CDC_ROW_NUM = 1) src " +
                    "ON {MERGE_CONDITION} WHEN MATCHED THEN UPDATE SET {UPDATE_FIELDS} " +
                    "WHEN NOT MATCHED THEN INSERT ({FIELDS}) VALUES({INSERT_FIELDS}) ";

    // CDC merge that handles deletes itself. The newest change per key wins, delete rows included.
    // A matched 'd' row removes the target row, other matched rows update it, and an unmatched 'd'
    // row is dropped instead of inserted.
    private static final String MERGE_CDC_WITH_DELETE_SQL =
            "merge into {TABLE}\n" +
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

    // First step of the alternative CDC path. It removes target rows for every key that has a
    // non-delete change, so INSERT_CDC_SQL can insert the newest version without creating a
    // duplicate.
    private static final String DELETE_CDC_INSERT_SQL =
            "DELETE FROM {TABLE} WHERE ({KEY_FIELDS}) IN (select {KEY_FIELDS} from {TEMP_TABLE} WHERE debezium_cdc_op!='d')";

    // Second step of the alternative CDC path: inserts only the newest non-delete row per key from
    // the temp table.
    private static final String INSERT_CDC_SQL =
            "INSERT INTO {TABLE} ({FIELDS}) SELECT {FIELDS} FROM (SELECT *, ROW_NUMBER() OVER " +
                    "(PARTITION BY {KEY_FIELDS}  ORDER BY {KEY_FIELDS}, debezium_cdc_timestamp desc) CDC_ROW_NUM FROM {TEMP_TABLE}" +
                    " WHERE debezium_cdc_op!='d') WHERE CDC_ROW_NUM = 1;";

    // Removes target rows whose key has a 'd' change in the temp table. It is the last statement
    // in both CDC paths that do not use MERGE_CDC_WITH_DELETE_SQL. Example: if key 7 has an insert
    // followed by a delete in one batch, the merge inserts row 7 and this statement then removes
    // it.
    private static final String DELETE_CDC_SQL =
            "DELETE FROM {TABLE} WHERE ({KEY_FIELDS}) IN (select {KEY_FIELDS} from {TEMP_TABLE} WHERE debezium_cdc_op='d')";

    // Text searched for in exception messages by tableDoesNotExist.
    private static final String MSG_TO_CHECK = "does not exist";

    // Builds a CREATE TABLE for the data set's columns and runs it on the task's connection. On
    // the retry path, executePostTask passes tableName already prefixed with " IF NOT EXISTS ". On
    // the recreate path it passes the bare name with dropTable true.
    private void createTableIfNotExist(final String tableName, final EtlConfig config, final Task task,
                                       final DataSet dataSet, SnowflakeDriver driver, Alias alias, Scenario sc,
                                       boolean dropTable)
            throws Exception {

        // When dropTable is set, the DROP runs first in the same script, so the table is rebuilt
        // with the data set's current columns.
        final String dropTableSql = dropTable ? driver.getDropSql("table", tableName) + ";\n" : "";
        final String
                createTableSql = dropTableSql +
                driver.getCreateTableSql(tableName, dataSet,
                        false,
                        alias != null ? alias.getJdbcDriverClass() : null,
                        config);

        Logger.log(0, EtlLogger.class,
                Utils.format("Creating table %1 as %2", new String[]{tableName, createTableSql}));

        // The context carries the scenario, owner and task names, each null when that object is
        // absent.
        SqlUtils.executeScriptAndSaveException(task.getConnection(), createTableSql,
                driver,
                null, null,
                null, null,
                task.commitWhenDone(),
                false, true,
                new EtlContextImpl(config,
                        sc != null ? sc.getName() : null,
                        task.getOwner() != null ? task.getOwner().getName() : null,
                        task.getName()));

    }

    // Adds the destination's missing columns to the target table. Nothing runs when the helper
    // returns no SQL.
    private void alterTable(final String tableName, final EtlConfig config, final Task task,
                            final DataSet dataSet, SnowflakeDriver driver, Alias alias, Scenario sc,
                            final List<String> missingColumns)
            throws Exception {

        final String alterTableSql =
                SqlUtils.getAlterTableAddColumns(tableName, dataSet, missingColumns, driver);

        if (Utils.isNothing(alterTableSql)) return;

        Logger.log(0, EtlLogger.class,
                Utils.format("Altering table %1 using %2", new String[]{tableName, alterTableSql}));

        SqlUtils.executeScriptAndSaveException(task.getConnection(), alterTableSql,
                driver,
                null, null,
                null, null,
                task.commitWhenDone(),
                false, true,
                new EtlContextImpl(config,
                        sc != null ? sc.getName() : null,
                        task.getOwner() != null ? task.getOwner().getName() : null,
                        task.getName()));

    }

    // Runs the whole script and uses the returned result set only to update metrics. Every normal
    // path returns a TaskResult around the same data set. With ignore true, a "does not exist"
    // failure is not logged, because executePostTask will create the table and call again with
    // ignore false.
    private TaskResult executeCopyAndParseResult(Task task, final String sql, SnowflakeDriver driver,
                                                 Map<String, Object> bindVariables, DataSet dataSet,
                                                 Alias alias,
                                                 final String action,
                                                 final String key,
                                                 final String tableName,
                                                 final boolean ignore,
                                                 final EtlConfig config,
                                                 final Scenario sc) throws Exception {

        ResultSet rs = null;
        Statement statement = null;

        try {
            // Recorded before execution, so the task is marked as started even if the script
            // fails.
            TaskRecorder.instance().recordStartTask(task, sql);

            final TypedKeyValue<ResultSet, Statement> ret =
                    SqlUtils.executeScriptAndReturnResultSetAndSaveException(task.getConnection(), sql,
                            driver,
                            null,
                            bindVariables,
                            task.getUsing(),
                            task.commitWhenDone(),
                            new EtlContextImpl(config,
                                    sc != null ? sc.getName() : null,
                                    task.getOwner() != null ? task.getOwner().getName() : null, task.getName()));

            // No result came back, so there is nothing to measure.
            if (ret == null) {
                return new TaskResult(dataSet);
            }

            rs = ret.getKey();
            statement = ret.getValue();

            if (rs == null) {
                return new TaskResult(dataSet);
            }

            final Scenario scenario = task.getScenario();

            // Counts are updated only when the scenario has a tracker, the owner has metrics
            // enabled, and the tracker holds an entry under the owner's name.
            if (scenario != null && scenario.getEtlMetricsTracker() != null
                    && task.getOwner() != null && task.getOwner().isMetricsEnabled()) {
                EtlMetrics etlMetrics =
                        scenario.getEtlMetricsTracker().getMetrics().get(task.getOwner().getName());

                if (etlMetrics != null) {
                    long rowsLoaded = 0;
                    long rowsParsed = 0;

                    // An owner that is neither a Source nor a Destination gets its rows counted,
                    // but no tracker value is set.
                    final boolean isSource = (task.getOwner() instanceof Source);
                    final boolean isDestination =
                            !isSource && (task.getOwner() instanceof Destination);

                    boolean isCopy = false;
                    boolean isMerge = false;
                    boolean hasInserted = false;
                    boolean hasDeleted = false;
                    boolean hasUpdated = false;

                    ResultSetMetaData rsmd = rs.getMetaData();

                    // The result shape is detected from the column names. A "status" column marks
                    // COPY output and ends the scan. Otherwise each "number of rows ..." column
                    // marks MERGE output and records which counters exist, so only columns that
                    // are present get read below.
                    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                        if ("status".equalsIgnoreCase(rsmd.getColumnName(i))) {
                            isCopy = true;
                            break;
                        } else {
                            if ("number of rows inserted".equalsIgnoreCase(rsmd.getColumnName(i))) {
                                isMerge = true;
                                hasInserted = true;
                            } else if ("number of rows updated".equalsIgnoreCase(rsmd.getColumnName(i))) {
                                isMerge = true;
                                hasUpdated = true;
                            } else if ("number of rows deleted".equalsIgnoreCase(rsmd.getColumnName(i))) {
                                isMerge = true;
                                hasDeleted = true;
                            }
                        }
                    }

                    // COPY returns one row per file, and the counts are summed across them: files
                    // with 100 and 50 loaded rows give 150. The first status that lacks "LOADED"
                    // is stored as a warning, resets both counts to 0 and stops reading, so one
                    // failed file makes the whole load report zero. PARTIALLY_LOADED counts as
                    // loaded.
                    while (rs.next()) {
                        if (isCopy) {
                            final String status = rs.getString("status");
                            if (!status.toUpperCase().contains("LOADED")) {
                                etlMetrics.setWarning(status);
                                rowsLoaded = 0;
                                rowsParsed = 0;
                                break;
                            }
                            rowsLoaded = rowsLoaded + rs.getLong("rows_loaded");
                            rowsParsed = rowsParsed + rs.getLong("rows_parsed");
                        } else if (isMerge) {
                            long rows = 0;
                            if (hasInserted) rows = rs.getLong("number of rows inserted");
                            if (hasUpdated) rows = rows + rs.getLong("number of rows updated");
                            if (hasDeleted) rows = rows + rs.getLong("number of rows deleted");

                            rowsLoaded = rowsLoaded + rows;
                            rowsParsed = rowsLoaded;
                        }
                    }

                    // Counts are set under the owner's name, not added to earlier values.
                    if (isSource) {
                        scenario.getEtlMetricsTracker().setCurrentNumberOfExtractedRecords(task.getOwner().getName(),
                                rowsParsed);
                    } else if (isDestination) {
                        scenario.getEtlMetricsTracker().setCurrentNumberOfLoadedRecords(task.getOwner().getName(),
                                rowsLoaded);
                    }

                }
            }
        } catch (Exception ex) {
            // Logging is skipped only when ignore is true and the message contains "does not
            // exist". The exception is rethrown either way, so executePostTask can create the
            // table and retry.
            if (!ignore || !tableDoesNotExist(ex, tableName)) {
                Logger.log(3, EtlLogger.class, Utils.format("Error executing SQL: %1", new String[]{sql}), ex);
            }
            throw ex;
        } finally {
            // The statement and result set are released on every path, including early returns and
            // errors.
            SqlUtils.cleanUpSQLData(statement, rs, this);
        }

        return new TaskResult(dataSet);
    }

    // Returns null; this task does its work in executePostTask.
    @Override
    public TaskResult executeInlineTask(EtlConfig config, Task task, long index,
                                        Scenario sc) throws Exception {
        return null;
    }

    // Joins values without a leading delimiter: "" then "a" then "b" gives "a,b".
    private String addString(String current, String value, String delimiter) {
        return Utils.isNothing(current) ? value : current + delimiter + value;
    }

    // FROM (SELECT ... FROM @stage_name/file_name)
    private void updateFromSelectSql(DataSet dataSet, Driver driver, String tableName, String stageName,
                                     Variable tableVar, Variable stageVar) {

        // With no fields, the TABLE and STAGE variables are left as they are.
        if (dataSet == null || dataSet.getFieldCount() == 0) {
            return;
        }

        // Only visible fields are numbered, in data-set order. Fields a, b, hidden c and d give
        // "a,b,d" and "t.$1,t.$2,t.$3", so file column positions follow the visible fields, not
        // their place in the data set.
        String fields = "";
        String fileFields = "";
        int columnIndex = 1;

        for (FieldDef fieldDef : dataSet.getFields().getList()) {
            // invisible fields usually used to store Debezium CDC meta fields
            if (!fieldDef.isVisible()) continue;

            // Names pass through the driver's rules for columns with spaces, so quoting matches
            // the DDL built elsewhere with the same driver.
            final String
                    fieldName = SqlUtils.getFieldNameWithSpaces(fieldDef.getNameToUse(),
                    driver.getCharUsedForColumnsWithSpaces(), driver);

            fields = addString(fields, fieldName, ",");
            fileFields = addString(fileFields, "t.$" + (columnIndex), ",");

            ++columnIndex;
        }

        // With unquoted names, table ORDERS, fields id and name, and stage @s/f, the results are
        // "ORDERS (id,name) " and "(SELECT t.$1,t.$2 FROM @s/f t) ".
        String tableSql = Utils.findAndReplace(TABLE_SQL, "{TABLE}", tableName, true);
        tableSql = Utils.findAndReplace(tableSql, "{FIELDS}", fields, true);

        String stageSql = Utils.findAndReplace(STAGE_SQL, "{FILE_FIELDS}", fileFields, true);
        stageSql = Utils.findAndReplace(stageSql, "{STAGE}", stageName, true);

        // The variable values are overwritten in place. executePostTask calls mergeSqlWithVars
        // right after this, so the expanded text ends up in the task code.
        tableVar.setValue(tableSql);
        stageVar.setValue(stageSql);

    }

    // Builds the statements for the "merge" action from the visible fields and the key. An empty
    // data set gives an empty string.
    private String getMergeSql(EtlConfig config, Task task, DataSet dataSet, String tableName, String key,
                               Driver driver,
                               String tempTable, String mergeSqlFromVar) {
        if (dataSet == null || dataSet.getFieldCount() == 0) {
            return "";
        }

        // Key names from the KEY string are matched case-insensitively against each field's name.
        // Key columns are then listed in data-set order, not in the order the KEY string gives
        // them.
        Map<String, String> caseInsensitiveKeys = CommonEtlUtils.getCaseInsensitiveKeys(key);

        String keyFields = "";
        String fields = "";

        for (FieldDef fieldDef : dataSet.getFields().getList()) {
            // invisible fields usually used to store Debezium CDC meta fields
            if (!fieldDef.isVisible()) continue;

            final String
                    fieldName = SqlUtils.getFieldNameWithSpaces(fieldDef.getNameToUse(),
                    driver.getCharUsedForColumnsWithSpaces(), driver);

            final boolean isKeyField = caseInsensitiveKeys.containsKey(fieldDef.getNameToUse());

            if (isKeyField) {
                keyFields = addString(keyFields, fieldName, ",");
            }

            fields = addString(fields, fieldName, ",");
        }

        // With key id, fields id and name, table T and temp table T_tmp, the default result is
        // "DELETE FROM T WHERE (id) IN (select id from T_tmp);\nINSERT INTO T (id,name) SELECT
        // id,name FROM T_tmp".
        if (Utils.isNothing(mergeSqlFromVar)) { // default MERGE SQL
            String deleteSql = Utils.findAndReplace(DELETE_SQL, "{TABLE}", tableName, true);
            deleteSql = Utils.findAndReplace(deleteSql, "{TEMP_TABLE}", tempTable, true);

            String insertSql = Utils.findAndReplace(INSERT_SQL, "{TABLE}", tableName, true);
            insertSql = Utils.findAndReplace(insertSql, "{TEMP_TABLE}", tempTable, true);

            deleteSql = Utils.findAndReplace(deleteSql, "{KEY_FIELDS}", keyFields, true);
            insertSql = Utils.findAndReplace(insertSql, "{FIELDS}", fields, true);
            return deleteSql + ";\n" + insertSql;
        } else { // MERGE SQL defined in the task variables
            // A custom MERGE_SQL gets the same four placeholders replaced, then any task variable
            // substituted. Bind values produced by that substitution go into a throwaway map and
            // are never used.
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar, "{TABLE}", tableName, true);
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar, "{TEMP_TABLE}", tempTable, true);
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar, "{KEY_FIELDS}", keyFields, true);
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar, "{FIELDS}", fields, true);

            if (task.getVariables() != null && task.getVariables().size() > 0) {
                mergeSqlFromVar = EtlUtils.mergeSqlWithVars(config, mergeSqlFromVar,
                        task.getUsing(),
                        task.getVariables(), new HashMap<String, Object>());
            }
            return mergeSqlFromVar;
        }
    }

    // Builds the CDC merge statements in one of three default forms, or from a custom
    // CDC_MERGE_SQL text. The caller already forces cdcMergeWithDelete to false when
    // cdcMergeAlternative is true, so the alternative form takes precedence.
    private String getMergeCdcSql(EtlConfig config, Task task, DataSet dataSet,
                                  Driver driver,
                                  String tableName, String key,
                                  String tempTable,
                                  String mergeSqlFromVar,
                                  boolean cdcMergeAlternative,
                                  boolean cdcMergeWithDelete) {
        if (dataSet == null || dataSet.getFieldCount() == 0) {
            return "";
        }

        String fields = "";
        String mergeCondition = "";
        String updateFields = "";
        String updateSameAsKeysFields = "";
        String insertFields = "";
        String keyFields = "";

        Map<String, String> caseInsensitiveKeys = CommonEtlUtils.getCaseInsensitiveKeys(key);

        // The CDC columns are matched by name and left out of every column list, even when
        // visible. Key fields also go into the merge condition, qualified by the target table
        // name. Example: key id and fields id and name on table T give "T.id=src.id",
        // "name=src.name" and "src.id,src.name".
        for (FieldDef fieldDef : dataSet.getFields().getList()) {
            // invisible fields usually used to store Debezium CDC meta fields
            if (!fieldDef.isVisible()) continue;

            final String
                    fieldName = SqlUtils.getFieldNameWithSpaces(fieldDef.getNameToUse(),
                    driver.getCharUsedForColumnsWithSpaces(), driver);

            final boolean isKeyField = caseInsensitiveKeys.containsKey(fieldDef.getNameToUse());
            final boolean isCdcField =
                    fieldDef.getNameToUse().equalsIgnoreCase(FIELD_DEBEZIUM_CDC_OP)
                            || fieldDef.getNameToUse().equalsIgnoreCase(FIELD_DEBEZIUM_CDC_TIMESTAMP);

            if (!isCdcField) {
                fields = addString(fields, fieldName, ",");
                if (!isKeyField) {
                    updateFields = addString(updateFields, fieldName + "=src." + fieldName, ",");
                } else {
                    // Key assignments are kept apart as a fallback SET list. It is used when every
                    // non-CDC field is a key, so that such a table still gets a SET clause.
                    updateSameAsKeysFields = addString(updateSameAsKeysFields, fieldName + "=src." + fieldName, ",");
                }
                insertFields = addString(insertFields, "src." + fieldName, ",");
            }

            if (isKeyField) {
                mergeCondition = addString(mergeCondition, tableName + "." + fieldName + "=src." + fieldName, " AND ");
                keyFields = addString(keyFields, fieldName, ",");
            }
        }

        // With no custom SQL, CDC_MERGE_WITH_DELETE chooses a single MERGE. Otherwise
        // CDC_MERGE_ALTERNATIVE chooses between MERGE plus DELETE and a delete/insert/delete
        // sequence.
        if (Utils.isNothing(mergeSqlFromVar)) { // default MERGE SQL
            if (cdcMergeWithDelete) { // merge with delete
                String mergeSql = Utils.findAndReplace(MERGE_CDC_WITH_DELETE_SQL, "{TABLE}", tableName, true);
                mergeSql = Utils.findAndReplace(mergeSql, "{TEMP_TABLE}", tempTable, true);
                mergeSql = Utils.findAndReplace(mergeSql, "{MERGE_CONDITION}", mergeCondition, true);
                mergeSql = Utils.findAndReplace(mergeSql, "{FIELDS}", fields, true);
                mergeSql = Utils.findAndReplace(mergeSql, "{INSERT_FIELDS}", insertFields, true);
                mergeSql =
                        Utils.findAndReplace(mergeSql, "{UPDATE_FIELDS}",
                                !Utils.isNothing(updateFields) ? updateFields : updateSameAsKeysFields, true);
                mergeSql = Utils.findAndReplace(mergeSql, "{KEY_FIELDS}", keyFields, true);

                // Two statements: the session setting, then the merge that also deletes.
                return SET_SESSION_PARAM + ";\n" + mergeSql + ";"; // set session parameter, then merge
            } else { // merge uses update and insert
                if (!cdcMergeAlternative) {
                    String mergeSql = Utils.findAndReplace(MERGE_CDC_SQL, "{TABLE}", tableName, true);
                    mergeSql = Utils.findAndReplace(mergeSql, "{TEMP_TABLE}", tempTable, true);
                    mergeSql = Utils.findAndReplace(mergeSql, "{MERGE_CONDITION}", mergeCondition, true);
                    mergeSql = Utils.findAndReplace(mergeSql, "{FIELDS}", fields, true);
                    mergeSql = Utils.findAndReplace(mergeSql, "{INSERT_FIELDS}", insertFields, true);
                    mergeSql =
                            Utils.findAndReplace(mergeSql, "{UPDATE_FIELDS}",
                                    !Utils.isNothing(updateFields) ? updateFields : updateSameAsKeysFields, true);
                    mergeSql = Utils.findAndReplace(mergeSql, "{KEY_FIELDS}", keyFields, true);

                    String deleteSql = Utils.findAndReplace(DELETE_CDC_SQL, "{TABLE}", tableName, true);

                    deleteSql = Utils.findAndReplace(deleteSql, "{TEMP_TABLE}", tempTable, true);
                    deleteSql = Utils.findAndReplace(deleteSql, "{KEY_FIELDS}", keyFields, true);

                    // The merge must run before the delete. Rows the merge inserts or updates for
                    // keys that were later deleted in the same batch are then removed.
                    return SET_SESSION_PARAM + ";\n" + mergeSql + ";\n" + deleteSql + ";"; // 3 statements
                } else { // alternative: delete updated rows, insert, then delete removed rows
                    // No MERGE is used here. Changed keys are cleared, their newest rows inserted,
                    // then deleted keys removed; each step relies on the one before.
                    String insertDeleteSql = Utils.findAndReplace(DELETE_CDC_INSERT_SQL, "{TABLE}", tableName, true);
                    insertDeleteSql = Utils.findAndReplace(insertDeleteSql, "{TEMP_TABLE}", tempTable, true);
                    insertDeleteSql = Utils.findAndReplace(insertDeleteSql, "{KEY_FIELDS}", keyFields, true);

                    String insertSql = Utils.findAndReplace(INSERT_CDC_SQL, "{TABLE}", tableName, true);
                    insertSql = Utils.findAndReplace(insertSql, "{TEMP_TABLE}", tempTable, true);
                    insertSql = Utils.findAndReplace(insertSql, "{FIELDS}", fields, true);
                    insertSql = Utils.findAndReplace(insertSql, "{KEY_FIELDS}", keyFields, true);

                    String deleteSql = Utils.findAndReplace(DELETE_CDC_SQL, "{TABLE}", tableName, true);
                    deleteSql = Utils.findAndReplace(deleteSql, "{TEMP_TABLE}", tempTable, true);
                    deleteSql = Utils.findAndReplace(deleteSql, "{KEY_FIELDS}", keyFields, true);

                    return insertDeleteSql + ";\n" + insertSql + ";\n" + deleteSql + ";"; // 3 statements
                }
            }
        } else { // MERGE SQL defined in the task variables
            // Custom CDC SQL can use {TABLE}, {TEMP_TABLE}, {MERGE_CONDITION}, {FIELDS},
            // {INSERT_FIELDS}, {UPDATE_FIELDS}, {KEY_FIELDS} and any task variable.
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar, "{TABLE}", tableName, true);
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar, "{TEMP_TABLE}", tempTable, true);
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar, "{MERGE_CONDITION}", mergeCondition, true);
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar, "{FIELDS}", fields, true);
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar, "{INSERT_FIELDS}", insertFields, true);
            mergeSqlFromVar =
                    Utils.findAndReplace(mergeSqlFromVar, "{UPDATE_FIELDS}",
                            !Utils.isNothing(updateFields) ? updateFields : updateSameAsKeysFields, true);
            mergeSqlFromVar = Utils.findAndReplace(mergeSqlFromVar, "{KEY_FIELDS}", keyFields, true);

            if (task.getVariables() != null && task.getVariables().size() > 0) {
                mergeSqlFromVar = EtlUtils.mergeSqlWithVars(config, mergeSqlFromVar,
                        task.getUsing(),
                        task.getVariables(), new HashMap<String, Object>());
            }
            return mergeSqlFromVar;
        }
    }

    // Marks the CDC columns invisible on the shared data set, so the change is seen by everything
    // that later reads it. executePostTask calls this only after the temp table DDL and the merge
    // SQL are built, and before the target table DDL.
    private void disableDebeziumFields(DataSet dataSet) {
        FieldDef field = dataSet.getFieldDef(FIELD_DEBEZIUM_CDC_OP);
        if (field != null) {
            field.setVisible(false);
        }
        field = dataSet.getFieldDef(FIELD_DEBEZIUM_CDC_TIMESTAMP);
        if (field != null) {
            field.setVisible(false);
        }
    }

    // Does nothing unless the task has code. Every path that runs to the end returns a TaskResult
    // for the given data set.
    @SuppressWarnings("ConstantConditions")
    @Override
    public TaskResult executePostTask(EtlConfig config, Task task, DataSet dataSet,
                                      Scenario sc) throws Exception {
        Map<String, Object> bindVariables = new HashMap<String, Object>();
        String sql = null;

        if (!Utils.isNothing(task.getCode())) {
            // No data means a missing data set or one without fields. Merges then skip all SQL,
            // and recreate or alter is not attempted.
            final boolean noData = (dataSet == null || dataSet.getFieldCount() == 0);
            final Alias alias = (Alias) config.getConnectionFactory().getConnectionParams(task.getConnection());

            // A fresh driver takes the connection's quoting and string-size settings, so all
            // generated DDL and names follow that connection.
            final SnowflakeDriver driver = new SnowflakeDriver();
            driver.setAlwaysEncloseTableAndColumnsInQuotes(alias.isAlwaysEncloseTableAndColumnsInQuotes());
            driver.setStringFieldSizeMultiplier(alias.getStringFieldSizeMultiplier());

            // The target table comes from the TABLE variable, then the data set's table name, then
            // the owner's name.
            String tableName = SystemConfig.instance().getPathUsingAppFolders(EtlUtils.getVarValue(task.getVariables(),
                    "TABLE", null));

            if (Utils.isNothing(tableName) && dataSet != null) {
                tableName = dataSet.getTableName();
            }

            if (Utils.isNothing(tableName) && task.getOwner() != null) {
                tableName = task.getOwner().getName();
            }

            String stageName =
                    SystemConfig.instance().
                            getPathUsingAppFolders(EtlUtils.getVarValue(task.getVariables(), STAGE_VAR, null));

            final boolean useStagingTable = Utils.str2Boolean(task.getVariable(USE_STAGING_VAR).getValue(), false);
            final boolean useSelect = Utils.str2Boolean(task.getVariable(USE_SELECT_VAR).getValue(), false);

            // Without USE_STAGING, each run gets its own temp table with a generated suffix. With
            // it, one fixed staging table name is reused and is truncated or dropped below.
            final String
                    tempTableSuffix = !useStagingTable ? "_temp" + Utils.getUUIDName() : "_etlworks_staging";

            final String
                    tempTable =
                    SqlUtils.getTableNameWithSuffix(tableName, tempTableSuffix, driver);

            // Registered as the TEMP_TABLE variable, so the task code and custom merge SQL can
            // name the temp table.
            final Variable tempTableVar = new Variable();
            tempTableVar.setName("TEMP_TABLE");
            tempTableVar.setValue(tempTable);

            task.addVariable(tempTableVar);

            final String action =
                    EtlUtils.getVarValue(task.getVariables(), ACTION_VAR, COPY_INTO_ACTION).toLowerCase();

            String key = EtlUtils.getVarValue(task.getVariables(), KEY_VAR, null);

            // A key containing "=" is read as ';'-separated name=value pairs and evaluated against
            // the table name. A non-empty result replaces the key, otherwise the raw string stays.
            if (!Utils.isNothing(key)) {
                if (key.contains("=")) { // looks like a lookup regex expression
                    final Map<String, String>
                            props =
                            Utils.getPropertiesMap(new LinkedCaseInsensitiveMap(), key, false, ';');

                    final String theKey = Utils.getOrEvaluateRegex(props, key, tableName);

                    if (!Utils.isNothing(theKey)) {
                        key = theKey;
                    }
                }

                key = SystemConfig.instance().getPathUsingAppFolders(key);
            }

            final Variable fileVar = task.getVariable("FILE");
			final Variable tableVar = task.getVariable("TABLE");
			final Variable stageVar = task.getVariable(STAGE_VAR);

            boolean autoSetFileName = false;

            // Runs only when FILE exists with a null value and owner metrics are on. It fills FILE
            // from the last file the owner created. With table PRODUCT and file
            // PRODUCT_123_<suffix>.csv, the base name starts with "PRODUCT_", so FILE becomes
            // "PRODUCT_123". A name that does not start that way is used whole.
            if (fileVar != null && fileVar.getValue() == null &&
                    task.getScenario() != null && task.getScenario().getEtlMetricsTracker() != null
                    && task.getOwner() != null) {
                if (task.getOwner().isMetricsEnabled()) {
                    final EtlMetrics etlMetrics =
                            task.getScenario().getEtlMetricsTracker().getMetrics().get(task.getOwner().getName());
                    if (etlMetrics != null) {
                        String fileName = etlMetrics.getLastCreatedFile();
                        if (!Utils.isNothing(fileName)) {
                            autoSetFileName = true;
                            fileName = FilenameUtils.getBaseName(fileName);
                            final int index = fileName.toUpperCase().indexOf(tableName.toUpperCase() + "_");
                            //PRODUCT_123_0dc6dcb0c35f721bc59a37b7572ae42a2.csv
                            if (index == 0 && fileName.length() > tableName.length() + 1) {
                                final String theRest = fileName.substring(tableName.length() + 1);
                                final String[] tokens = theRest.split("_");
                                fileVar.setValue(fileName.substring(0, tableName.length()) + "_" + tokens[0]);
                            } else {
                                fileVar.setValue(fileName);
                            }
                        }
                    }
                }
            }

            // Any action other than "copy into" counts as a merge. Unknown actions are rejected in
            // the switch below, but only when there is data.
            final boolean isMerge = !Utils.isNothing(action) && !action.equalsIgnoreCase(COPY_INTO_ACTION);

            if (task.getVariables() != null && task.getVariables().size() > 0) {

                // The SELECT rewrite applies only to plain COPY with USE_SELECT and a non-empty
                // data set, and it must come before the variables are merged into the code.
                if (!isMerge && useSelect && !noData) {
                    updateFromSelectSql(dataSet, driver, tableName, stageName, tableVar, stageVar);
                }

                // Variables are substituted into the task code here. The bind values this fills
                // are passed on to execution.
                sql =
                        EtlUtils.mergeSqlWithVars(config, task.getCode(), task.getUsing(),
                                task.getVariables(),
                                bindVariables);
            } else {
                sql = task.getCode();
            }

            boolean dropStagingTable = false;

            boolean doRecreate = false;
            boolean doAlter = false;

            // Recreate wins over alter. Either one also drops a reused staging table, so it is
            // rebuilt with the current columns instead of keeping old ones.
            if ((task.getOwner() instanceof Destination) && !noData) {
                // recreating or altering the table before loading data
                if (((Destination) task.getOwner()).isReCreate()) {
                    dropStagingTable = useStagingTable;
                    doRecreate = true;
                } else if (((Destination) task.getOwner()).isAlter()) {
                    dropStagingTable = useStagingTable;
                    doAlter = true;
                }
            }

            // Both merge forms join on the key, so a missing key is an error.
            if (isMerge && !noData) {
                if (Utils.isNothing(key)) {
                    throw new Exception("Key field(s) require for the MERGE action");
                }

                switch (action) {
                    case MERGE_ACTION:
                    case MERGE_CDC_ACTION: {
                        final String mergeSqlFromVar =
                                EtlUtils.getVarValue(task.getVariables(), MERGE_SQL_VAR, null);
                        final String cdcMergeSqlFromVar =
                                EtlUtils.getVarValue(task.getVariables(), CDC_MERGE_SQL_VAR, null);
                        final boolean
                                cdcMergeAlternative =
                                Utils.str2Bool(EtlUtils.getVarValue(task.getVariables(), CDC_MERGE_ALTERNATIVE_VAR,
                                        "false"), false);
                        final boolean
                                cdcMergeWithDelete =
                                !cdcMergeAlternative &&
                                        Utils.str2Bool(EtlUtils.getVarValue(task.getVariables(), CDC_MERGE_WITH_DELETE_VAR,
                                                "false"), false);

                        // Final script order: drop staging, create temp table, truncate reused
                        // staging, task code, create target table, merge statements. The temp
                        // table is created before the task code runs, which lets that code load
                        // into it.
                        final String
                                dropStagingTableSql =
                                dropStagingTable ? "DROP TABLE IF EXISTS " + tempTable + ";\n" :
                                        "";

                        // The temp table DDL is built while the CDC columns are still visible,
                        // before disableDebeziumFields runs.
                        final String
                                createTempTableSql =
                                driver.getCreateTableSql(" IF NOT EXISTS " + tempTable,
                                        dataSet, !useStagingTable,
                                        alias != null ? alias.getJdbcDriverClass() : null, config);

                        // A reused staging table that is not dropped is truncated, so rows from an
                        // earlier run are not merged again.
                        final String
                                truncateStatingTable =
                                useStagingTable && !dropStagingTable ? "TRUNCATE TABLE IF EXISTS " + tempTable + ";\n" : "";

                        final String mergeSql =
                                action.equals(MERGE_ACTION) ?
                                        getMergeSql(config, task,
                                                dataSet, tableName, key,
                                                driver,
                                                tempTable,
                                                mergeSqlFromVar) :
                                        getMergeCdcSql(config, task,
                                                dataSet, driver,
                                                tableName, key,
                                                tempTable,
                                                cdcMergeSqlFromVar,
                                                cdcMergeAlternative,
                                                cdcMergeWithDelete);

                        if (MERGE_CDC_ACTION.equals(action)) {
                            disableDebeziumFields(dataSet);
                        }

                        // The target table DDL is built after the CDC columns were hidden for the
                        // "cdc merge" action.
                        final String
                                createTableSql =
                                driver.getCreateTableSql(" IF NOT EXISTS " + tableName,
                                        dataSet, false,
                                        alias != null ? alias.getJdbcDriverClass() : null, config);

                        sql =
                                dropStagingTableSql + createTempTableSql + ";\n" + truncateStatingTable +
                                        sql + ";\n" +
                                        createTableSql + ";\n" +
                                        mergeSql;
                        break;
                    }
                    default: {
                        // For example ACTION "upsert" fails here before any SQL runs.
                        throw new Exception("Unknown action " + action);
                    }
                }
            }

            // A FILE value set automatically is cleared after the script text is built. The next
            // run finds the value null again and recomputes it from the newest file.
            if (autoSetFileName) {
                fileVar.setValue(null);
            }

            try {
                // The table is recreated or altered before the script, so the COPY and merge see
                // the final column layout.
                if (doRecreate) {
                    createTableIfNotExist(tableName, config, task,
                            dataSet, driver, alias, sc, true);
                } else if (doAlter) {
                    alterTable(tableName, config, task,
                            dataSet, driver, alias, sc,
                            ((Destination) task.getOwner()).getMissingFields());
                }
                // A merge with no data returns without running anything.
                return isMerge && noData ? new TaskResult(dataSet) :
                        executeCopyAndParseResult(task, sql,
                                driver, bindVariables, dataSet, alias, action, key, tableName, true, config, sc);
            } catch (SQLException ex) {
                // Only one retry is made. It creates the target table if missing and reruns the
                // whole script with ignore false, so a second failure is logged and thrown.
                if (tableDoesNotExist(ex, tableName)) {
                    createTableIfNotExist(" IF NOT EXISTS " + tableName, config, task,
                            dataSet, driver, alias, sc, false);
                    return executeCopyAndParseResult(task, sql,
                            driver, bindVariables, dataSet, alias, action, key, tableName, false, config, sc);
                }
                throw ex;
            }
        }

        return new TaskResult(dataSet);
    }

    // Decides only from the exception text containing "does not exist"; tableName does not take
    // part.
    private boolean tableDoesNotExist(Exception ex, String tableName) {
        return Utils.exceptionIncludesError(ex, MSG_TO_CHECK);

    }

    @SuppressWarnings("unused")
    @Override
    public Map<String, Object> getDefaultValues(Task task) {
        Map<String, Object> defs = new HashMap<String, Object>();
        task.setDefaults(defs, this);
        defs.put("sql", task.getCode());
        defs.put("using", task.getUsing());
        defs.put("taskconnection", task.getConnectionName());

        task.setDefaultFromVar(defs, "TABLE", "TABLE");
        task.setDefaultFromVar(defs, "FILE", "FILE");
        task.setDefaultFromVar(defs, "ERROR", "ERROR");
        task.setDefaultFromVar(defs, STAGE_VAR, STAGE_VAR);
        task.setDefaultFromVar(defs, ACTION_VAR, ACTION_VAR);
        task.setDefaultFromVar(defs, KEY_VAR, KEY_VAR);
        task.setDefaultFromVar(defs, USE_SELECT_VAR, USE_SELECT_VAR);
        task.setDefaultFromVar(defs, USE_STAGING_VAR, USE_STAGING_VAR);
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

    // Creates the variable map if absent, then seeds every variable this task reads. The USE_ and
    // CDC_ switches and CLEAR default to "false", and the others default to empty, except
    // DATA_FOLDER.
    public void init(EtlConfig config, Task task)
            throws Exception {
        ListHashMap<String, Variable> vars = task.getVariables();

        if (vars == null) {
            vars = new ListHashMap<String, Variable>();
            task.setVariables(vars);
        }

        EtlUtils.addVar(task.getVariables(), "CLEAR", "false", false);
        EtlUtils.addVar(task.getVariables(), "DATA_FOLDER",
                FileUtils.getUnixFolderName(SystemConfig.instance().getDataFolderName()), false);
        EtlUtils.addVar(task.getVariables(), "TABLE", "", false);
        EtlUtils.addVar(task.getVariables(), "FILE", "", false);
        EtlUtils.addVar(task.getVariables(), "ERROR", "", false);
        EtlUtils.addVar(task.getVariables(), STAGE_VAR, "", false);
        EtlUtils.addVar(task.getVariables(), ACTION_VAR, "", false);
        EtlUtils.addVar(task.getVariables(), KEY_VAR, "", false);
        EtlUtils.addVar(task.getVariables(), MERGE_SQL_VAR, "", false);
        EtlUtils.addVar(task.getVariables(), CDC_MERGE_SQL_VAR, "", false);
        EtlUtils.addVar(task.getVariables(), CDC_MERGE_ALTERNATIVE_VAR, "false", false);
        EtlUtils.addVar(task.getVariables(), CDC_MERGE_WITH_DELETE_VAR, "false", false);
        EtlUtils.addVar(task.getVariables(), USE_STAGING_VAR, "false", false);
        EtlUtils.addVar(task.getVariables(), USE_SELECT_VAR, "false", false);
    }

    @Override
    public String getTitle(Task task) {
        // Each known action gets its own title. Any other value falls back to the plain COPY INTO
        // title.
        String action =
                EtlUtils.getVarValue(task.getVariables(), ACTION_VAR, COPY_INTO_ACTION).toLowerCase();

        if (action != null) {
            switch (action) {
                case COPY_INTO_ACTION:
                    return "Executing Snowflake COPY INTO command";
                case MERGE_ACTION:
                    return "Executing COPY INTO command, then merging data into the Snowflake table";
                case MERGE_CDC_ACTION:
                    return "Executing COPY INTO command, then merging CDC updates into the Snowflake table";
                default:
                    return "Executing Snowflake COPY INTO command";
            }
        }
        return "Executing Snowflake COPY INTO command";
    }
}
