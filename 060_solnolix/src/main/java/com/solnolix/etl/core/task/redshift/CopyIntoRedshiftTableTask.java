/*
 * Runs a Redshift COPY script taken from a task's code, and can also merge the loaded rows into a
 * target table through a uniquely named temp table, either as a plain keyed replace or as a
 * Debezium CDC apply. executePostTask reads the table, action and key from task variables and
 * merges those variables into the task SQL. For merge actions it wraps that SQL as: create temp
 * table, the COPY, create the target table, then the merge statements. A Destination owner may
 * first have its table recreated or altered. If the script fails because the table is missing, the
 * table is created and the script runs once more.
 */
package com.solnolix.etl.core.task.redshift;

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
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskRecorder;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.common.SqlTask;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.postgres.RedshiftDriver;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.LinkedCaseInsensitiveMap;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task to run common data load to Redshift.
 */
//doc:text: <h5>copy</h5><h5>merge</h5>
//doc:text: The most common actions are:
//doc:text: <p>- <b>copy</b> - perform direct copy.</p>
//doc:text: <p>- <b>merge</b> - create a temp table, perform <b>copy</b> into it, merge the temp table with the real table.</p>
//doc:text: <p>- <b>cdc merge</b> - create a temp table, perform <b>copy</b> into it, perform cdc merge.</p>
public class CopyIntoRedshiftTableTask extends SqlTask {
    /**
     * Direct Copy.
     */
    private static final String COPY_ACTION = "copy"; //copy without any action

    /**
     * Copy data into a temp table, merge temp table with the main table.
     */
    private static final String MERGE_ACTION = "merge"; //copy data into a temp table, merge actual table when done

    /**
     * Copy data into a temp table, then CDC merge temp table with the main table.
     */
    private static final String MERGE_CDC_ACTION = "cdc merge"; //copy CDC data into a temp table, update actual table when done

    /**
     * Debezium CDC field names.
     */
    private static final String FIELD_DEBEZIUM_CDC_OP = "debezium_cdc_op";
    /**
     * Like the op field, this column is hidden from the merged column lists and from the target
     * table DDL for cdc merge. Both literal names are also hard-coded in the CDC SQL templates
     * below, so a rename must change both places.
     */
    private static final String FIELD_DEBEZIUM_CDC_TIMESTAMP = "debezium_cdc_timestamp";

    /**
     * To be used with variable name MERGE_SQL.
     * <p>
     * MERGE SQL.
     * </p>
     *
     * <p>$var:MERGE_SQL[sql]</p>
     */
    public static final String MERGE_SQL_VAR = "MERGE_SQL";

    /**
     * To be used with variable name CDC_MERGE_SQL.
     * <p>
     * CDC MERGE SQL.
     * </p>
     *
     * <p>$var:CDC_MERGE_SQL[sql]</p>
     */
    public static final String CDC_MERGE_SQL_VAR = "CDC_MERGE_SQL";

    /**
     * To be used with variable name ACTION.
     * <p>
     * SQL action. One of merge, cdc merge, copy.
     * If empty or copy only COPY command will be executed.
     * </p>
     *
     * <p>$var:ACTION[one of cdc merge, merge, empty or copy]</p>
     */
    public static final String ACTION_VAR = "ACTION";

    /**
     * To be used with variable name KEY.
     * <p>
     * A comma-delimited string with field names
     * which require to be used to identify a record
     * in a destination table.
     * </p>
     *
     * <p>$var:KEY[comma delimited key fields]</p>
     */
    public static final String KEY_VAR = "KEY";

    /**
     * Paired with INSERT_SQL as the default merge: every target row whose key tuple appears in the
     * temp table is removed, then all temp rows are inserted. With KEY "id", this becomes DELETE
     * FROM orders WHERE (id) IN (select id from T).
     */
    private static final String DELETE_SQL = "DELETE FROM {TABLE} WHERE ({KEY_FIELDS}) IN (select {KEY_FIELDS} from {TEMP_TABLE})";
    /**
     * Copies every visible field in dataSet order. Duplicate keys inside the temp table are
     * inserted as they are, because this template does no de-duplication.
     */
    private static final String INSERT_SQL = "INSERT INTO {TABLE} ({FIELDS}) SELECT {FIELDS} FROM {TEMP_TABLE}";
    /**
     * First CDC step: removes target rows for keys that have at least one non-delete change event,
     * so the insert below can replace them.
     */
    private static final String DELETE_CDC_INSERT_SQL = "DELETE FROM {TABLE} WHERE ({KEY_FIELDS}) IN (select {KEY_FIELDS} from {TEMP_TABLE} WHERE debezium_cdc_op!='d')";
    /**
     * Keeps only the newest non-delete event per key. ROW_NUMBER is partitioned by the key columns
     * and ordered by timestamp descending. For id 5 with a 'c' event at time 1 and a 'u' event at
     * time 3, only the time-3 row is inserted.
     */
    private static final String INSERT_CDC_SQL = "INSERT INTO {TABLE} ({FIELDS}) " +
            "SELECT {FIELDS} FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY {KEY_FIELDS}  ORDER BY {KEY_FIELDS}, debezium_cdc_timestamp desc) CDC_ROW_NUM " +
            "FROM {TEMP_TABLE} WHERE debezium_cdc_op!='d') WHERE CDC_ROW_NUM = 1;";

    /**
     * Runs last in the default CDC script. Any key that has a 'd' event in the temp table
     * therefore ends up absent from the target, even if the insert step has just added it.
     */
    private static final String DELETE_CDC_SQL = "DELETE FROM {TABLE} WHERE ({KEY_FIELDS}) IN (select {KEY_FIELDS} from {TEMP_TABLE} WHERE debezium_cdc_op='d')";

    /**
     * Error text handed to Utils.exceptionIncludesError by tableDoesNotExist to recognise the
     * failure COPY raises when its target table is missing.
     */
    private static final String MSG_TO_CHECK = "Cannot COPY into nonexistent table;relation&&does not exist";

    /**
     * Builds CREATE TABLE DDL for table from the dataSet's fields and runs it on the task's
     * connection. When dropTable is set, a DROP statement is prepended so the table is rebuilt
     * from the current fields. The retry path passes the name already prefixed with " IF NOT
     * EXISTS ", so that clause travels inside the table argument and shows up in the log text.
     */
    private void createTableIfNotExist(final String table,
                                       final EtlConfig config,
                                       final Task task,
                                       final DataSet dataSet,
                                       final RedshiftDriver driver,
                                       final Alias alias,
                                       final Scenario scenario,
                                       final boolean dropTable) throws Exception {
        String sql = dropTable ? driver.getDropSql("table", table) + ";\n" : "";
        sql = sql + driver.getCreateTableSql(table, dataSet, false, alias != null ? alias.getJdbcDriverClass() : null, config);

        Logger.log(0, EtlLogger.class, Utils.format("Creating table %1 as %2", new String[]{table, sql}));

        // The EtlContextImpl carries the scenario, owner and task names. Each is null-checked, so
        // a task without a scenario or owner still gets a context.
        SqlUtils.executeScriptAndSaveException(task.getConnection(),
                sql,
                driver,
                null,
                null,
                null,
                null,
                task.commitWhenDone(),
                false,
                false,
                new EtlContextImpl(config, scenario != null ? scenario.getName() : null,
                        task.getOwner() != null ? task.getOwner().getName() : null, task.getName()));
    }

    /**
     * Adds the columns that the owning Destination reports as missing, using DDL that SqlUtils
     * derives from the dataSet's field definitions. Called only from executePostTask, before the
     * COPY runs, so the COPY sees the widened table.
     */
    private void alterTable(final String table,
                            final EtlConfig config,
                            final Task task,
                            final DataSet dataSet,
                            final RedshiftDriver driver,
                            final Alias alias,
                            final Scenario scenario,
                            final List<String> missingColumns) throws Exception {
        String sql = SqlUtils.getAlterTableAddColumns(table, dataSet, missingColumns, driver);

        // No ALTER text means no missing columns that need DDL, so no statement is sent.
        if (Utils.isNothing(sql))
            //nothing to do
            return;

        Logger.log(0, EtlLogger.class, Utils.format("Altering table %1 using %2", new String[]{table, sql}));

        SqlUtils.executeScriptAndSaveException(task.getConnection(),
                sql,
                driver,
                null,
                null,
                null,
                null,
                task.commitWhenDone(),
                false,
                true,
                new EtlContextImpl(config, scenario != null ? scenario.getName() : null,
                        task.getOwner() != null ? task.getOwner().getName() : null, task.getName()));
    }

    /**
     * Records the task start with TaskRecorder, then executes the whole script with the bind
     * values collected during variable merging and the task's using setting. Execution goes
     * through the task's own driver. On success it returns a TaskResult wrapping the same dataSet
     * it was given.
     */
    private TaskResult executeCopyAndParseResult(final Task task,
                                                 final String query,
                                                 final RedshiftDriver driver,
                                                 final Map<String, Object> bindVariables,
                                                 final DataSet dataSet,
                                                 final Alias alias,
                                                 final String action,
                                                 final String key,
                                                 final boolean checkFirst,
                                                 final EtlConfig config,
                                                 final Scenario scenario) throws Exception {
        try {
            TaskRecorder.instance().recordStartTask(task, query);

            final String sql = query;

            SqlUtils.executeScriptAndSaveException(task.getConnection(),
                    sql,
                    task.getDriver(),
                    null,
                    null,
                    bindVariables,
                    task.getUsing(),
                    task.commitWhenDone(),
                    false,
                    false,
                    new EtlContextImpl(config, scenario != null ? scenario.getName() : null,
                            task.getOwner() != null ? task.getOwner().getName() : null, task.getName()));

            return new TaskResult(dataSet);
        } catch (Exception ex) {
            // On the first attempt (checkFirst true) a missing-table error is not logged, because
            // executePostTask will create the table and retry. On the retry, or for any other
            // error, the SQL is logged. The exception is rethrown in every case.
            if (!checkFirst || !tableDoesNotExist(ex))
                Logger.log(3,
                        EtlLogger.class,
                        Utils.format("Error executing SQL: %1", new String[]{query}), ex);
            throw ex;
        }
    }

    @Override
    public TaskResult executeInlineTask(final EtlConfig config,
                                        final Task task,
                                        final long currentRecord,
                                        final Scenario scenario) throws Exception {
        // This task does its work only in the post phase; per-record inline execution yields null.
        return null;
    }

    /**
     * Joins values with sep, without a leading separator. For example, "" with "a" gives "a", and
     * "a" with "b" gives "a,b".
     */
    private String addString(final String source, final String value, final String sep) {
        return Utils.isNothing(source) ? value : source + sep + value;
    }

    /**
     * Hides both CDC columns on the shared dataSet. executePostTask calls this after the
     * temp-table DDL and merge SQL are built and before the target table DDL is built, so only the
     * target DDL is produced with these fields hidden.
     */
    private void disableDebeziumFields(final DataSet dataSet) {
        FieldDef field = dataSet.getFieldDef(FIELD_DEBEZIUM_CDC_OP);

        if (field != null)
            field.setVisible(false);

        field = dataSet.getFieldDef(FIELD_DEBEZIUM_CDC_TIMESTAMP);

        if (field != null)
            field.setVisible(false);
    }

    /**
     * Builds two comma lists: every visible field, and the visible fields whose names appear in
     * KEY. The key match is case-insensitive, via CommonEtlUtils.getCaseInsensitiveKeys. Names are
     * rendered by SqlUtils.getFieldNameWithSpaces with the driver's column character. For fields
     * id, name, amt and KEY "ID", keyFields is "id" and fields is "id,name,amt". Without MERGE_SQL
     * the DELETE and INSERT templates are filled in; otherwise the custom text gets the same
     * placeholders.
     */
    private String getMergeSql(final EtlConfig config,
                               final Task task,
                               final DataSet dataSet,
                               final String table,
                               final String key,
                               final Driver driver,
                               final String tempTable,
                               final String mergeSqlFromVar) {

        // Guard only. executePostTask calls this only when the dataSet has fields.
        if (dataSet == null || dataSet.getFieldCount() == 0)
            return "";

        final Map<String, String> keys = CommonEtlUtils.getCaseInsensitiveKeys(key);

        String keyFields = "";
        String fields = "";

        for (final FieldDef fieldDef : dataSet.getFields().getList()) {
            if (!fieldDef.isVisible())
                continue;

            final String name = SqlUtils.getFieldNameWithSpaces(fieldDef.getNameToUse(),
                    driver.getCharUsedForColumnsWithSpaces(), driver);

            // The key test uses the raw field name, not the rendered name, so a name rendered with
            // quotes still matches its KEY entry.
            final boolean keyField = keys.containsKey(fieldDef.getNameToUse());

            if (keyField)
                keyFields = addString(keyFields, name, ",");

            fields = addString(fields, name, ",");
        }

        if (Utils.isNothing(mergeSqlFromVar)) {
            String sqlDelete = Utils.findAndReplace(DELETE_SQL, "{TABLE}", table, true);
            sqlDelete = Utils.findAndReplace(sqlDelete, "{TEMP_TABLE}", tempTable, true);

            String sqlInsert = Utils.findAndReplace(INSERT_SQL, "{TABLE}", table, true);
            sqlInsert = Utils.findAndReplace(sqlInsert, "{TEMP_TABLE}", tempTable, true);

            sqlDelete = Utils.findAndReplace(sqlDelete, "{KEY_FIELDS}", keyFields, true);
            sqlInsert = Utils.findAndReplace(sqlInsert, "{FIELDS}", fields, true);

            // The two statements are joined with ";\n" into one script that is run together with
            // the COPY.
            return sqlDelete + ";\n" + sqlInsert;
        } else {
            String sql = Utils.findAndReplace(mergeSqlFromVar, "{TABLE}", table, true);
            sql = Utils.findAndReplace(sql, "{TEMP_TABLE}", tempTable, true);

            sql = Utils.findAndReplace(sql, "{KEY_FIELDS}", keyFields, true);
            sql = Utils.findAndReplace(sql, "{FIELDS}", fields, true);

            // Custom SQL may contain other task variables, so they are substituted after the
            // placeholders. A fresh map is passed, so bind values produced here never reach the
            // bindVariables used at execution.
            if (task.getVariables() != null && task.getVariables().size() > 0)
                sql = EtlUtils.mergeSqlWithVars(config, sql, task.getUsing(), task.getVariables(), new HashMap<>());

            return sql;
        }
    }

    /**
     * Works like getMergeSql but drops the two CDC columns from the field list and marks them
     * invisible on the dataSet as a side effect. It also builds "col=TEMP.col" pairs for non-key
     * fields and "TABLE.col=TEMP.col" conditions joined by AND for key fields. Those last two
     * lists feed only the {UPDATE_FIELDS} and {UPDATE_CONDITIONS} placeholders of a custom
     * CDC_MERGE_SQL.
     */
    private String getMergeCdcSql(final EtlConfig config,
                                  final Task task,
                                  final DataSet dataSet,
                                  final Driver driver,
                                  final String table,
                                  final String key,
                                  final String tempTable,
                                  final String mergeSqlFromVar) {
        if (dataSet == null || dataSet.getFieldCount() == 0)
            return "";

        final Map<String, String> keys = CommonEtlUtils.getCaseInsensitiveKeys(key);

        String keyFields = "";
        String fields = "";
        String updateFields = "";
        String updateConditions = "";

        for (final FieldDef fieldDef : dataSet.getFields().getList()) {
            if (!fieldDef.isVisible())
                continue;

            final String name = SqlUtils.getFieldNameWithSpaces(fieldDef.getNameToUse(),
                    driver.getCharUsedForColumnsWithSpaces(),
                    driver);

            final boolean keyField = keys.containsKey(fieldDef.getNameToUse());

            // True for either CDC column, in any letter case.
            final boolean au_fields =
                    fieldDef.getNameToUse().equalsIgnoreCase(FIELD_DEBEZIUM_CDC_OP) ||
                            fieldDef.getNameToUse().equalsIgnoreCase(FIELD_DEBEZIUM_CDC_TIMESTAMP);

            // A key field is listed before the CDC check, so a KEY naming a CDC column would still
            // appear in keyFields.
            if (keyField)
                keyFields = addString(keyFields, name, ",");

            if (au_fields)
                fieldDef.setVisible(false);
            else
                fields = addString(fields, name, ",");

            // Example with table orders, temp T, KEY "id" and fields id, name, debezium_cdc_op,
            // debezium_cdc_timestamp: fields is "id,name", updateFields is "name=T.name", and
            // updateConditions is "orders.id=T.id".
            if (!keyField && !au_fields)
                updateFields = addString(updateFields, name + "=" + tempTable + "." + name, ",");

            if (keyField && !au_fields)
                updateConditions = addString(updateConditions, table + "." + name + "=" +
                        tempTable + "." + name, " AND ");
        }

        // Default order: delete keys being upserted, insert the latest surviving rows, then delete
        // the keys that have delete events. Reordering these statements changes which rows
        // survive.
        if (Utils.isNothing(mergeSqlFromVar)) {
            String sqlDeleteInsert = Utils.findAndReplace(DELETE_CDC_INSERT_SQL, "{TABLE}", table, true);
            sqlDeleteInsert = Utils.findAndReplace(sqlDeleteInsert, "{TEMP_TABLE}", tempTable, true);
            sqlDeleteInsert = Utils.findAndReplace(sqlDeleteInsert, "{KEY_FIELDS}", keyFields, true);

            String sqlInsert = Utils.findAndReplace(INSERT_CDC_SQL, "{TABLE}", table, true);
            sqlInsert = Utils.findAndReplace(sqlInsert, "{TEMP_TABLE}", tempTable, true);
            sqlInsert = Utils.findAndReplace(sqlInsert, "{FIELDS}", fields, true);
            sqlInsert = Utils.findAndReplace(sqlInsert, "{KEY_FIELDS}", keyFields, true);

            String sqlDelete = Utils.findAndReplace(DELETE_CDC_SQL, "{TABLE}", table, true);
            sqlDelete = Utils.findAndReplace(sqlDelete, "{TEMP_TABLE}", tempTable, true);
            sqlDelete = Utils.findAndReplace(sqlDelete, "{KEY_FIELDS}", keyFields, true);

            return (sqlDeleteInsert + ";\n" + sqlInsert + ";\n" + sqlDelete + ";");
        } else {
            String sql = Utils.findAndReplace(mergeSqlFromVar, "{TABLE}", table, true);
            sql = Utils.findAndReplace(sql, "{TEMP_TABLE}", tempTable, true);

            sql = Utils.findAndReplace(sql, "{KEY_FIELDS}", keyFields, true);
            sql = Utils.findAndReplace(sql, "{FIELDS}", fields, true);

            sql = Utils.findAndReplace(sql, "{UPDATE_FIELDS}", updateFields, true);
            sql = Utils.findAndReplace(sql, "{UPDATE_CONDITIONS}", updateConditions, true);

            if (task.getVariables() != null && task.getVariables().size() > 0)
                sql = EtlUtils.mergeSqlWithVars(config, sql, task.getUsing(), task.getVariables(), new HashMap<>());

            return sql;
        }
    }

    @Override
    public TaskResult executePostTask(final EtlConfig config,
                                      final Task task,
                                      final DataSet dataSet,
                                      final Scenario scenario) throws Exception {
        final Map<String, Object> bindVariables = new HashMap<String, Object>();
        String sql = null;

        // With no task code nothing is executed, and the dataSet is returned as is.
        if (!Utils.isNothing(task.getCode())) {
            // noData means there are no fields to merge. It skips the merge script, the recreate
            // and alter steps, and, for merge actions, the execution itself.
            final boolean noData = dataSet == null || dataSet.getFieldCount() == 0;
            final Alias alias = (Alias) config.getConnectionFactory().getConnectionParams(task.getConnection());

            // A fresh driver per call, configured from the connection alias, so quoting and string
            // sizing follow that connection.
            final RedshiftDriver driver = new RedshiftDriver();
            driver.setAlwaysEncloseTableAndColumnsInQuotes(alias.isAlwaysEncloseTableAndColumnsInQuotes());
            driver.setStringFieldSizeMultiplier(alias.getStringFieldSizeMultiplier());

            // The target table comes from the TABLE variable, resolved through the app folders. If
            // that is empty, the dataSet's table name is used, then the owner's name.
            String table =
                    SystemConfig.instance().getPathUsingAppFolders(EtlUtils.getVarValue(task.getVariables(),
                            "TABLE",
                            null));

            if (Utils.isNothing(table) && dataSet != null)
                table = dataSet.getTableName();

            if (Utils.isNothing(table) && task.getOwner() != null)
                table = task.getOwner().getName();

            // A UUID suffix gives each run its own temp table name, so concurrent or repeated runs
            // don't collide in the shared schema.
            final String tempTable =
                    SqlUtils.getTableNameWithSuffix(SqlUtils.baseName2Name(table), "_temp" + Utils.getUUIDName(), driver);

            final Variable tempTableVar = new Variable();
            tempTableVar.setName("TEMP_TABLE");
            tempTableVar.setValue(tempTable);

            // Publishing TEMP_TABLE as a task variable lets the COPY script, merged with variables
            // below, load into the temp table.
            task.addVariable(tempTableVar);

            // Lowercased so the switch and equals checks against the lowercase constants match.
            // For example, "CDC Merge" becomes "cdc merge".
            final String action = EtlUtils.getVarValue(task.getVariables(), ACTION_VAR, COPY_ACTION).toLowerCase();
            String key = EtlUtils.getVarValue(task.getVariables(), KEY_VAR, null);

            if (!Utils.isNothing(key)) {
                // A KEY containing "=" is read as ';'-separated properties and resolved against
                // the table name through Utils.getOrEvaluateRegex. If that yields nothing, the raw
                // KEY string is kept.
                if (key.contains("=")) {
                    final Map<String, String> props = Utils.getPropertiesMap(new LinkedCaseInsensitiveMap(), key, false, ';');

                    final String theKey = Utils.getOrEvaluateRegex(props, key, table);

                    if (!Utils.isNothing(theKey))
                        key = theKey;
                }

                key = SystemConfig.instance().getPathUsingAppFolders(key);
            }

            final Variable fileVar = task.getVariable("FILE");
            boolean autoSetFileName = false;

            //get file name from the last file writer if any
            if (fileVar != null && fileVar.getValue() == null && task.getScenario() != null &&
                    task.getScenario().getEtlMetricsTracker() != null
                    && task.getOwner() != null && task.getOwner().isMetricsEnabled()) {
                final EtlMetrics etlMetrics = task.getScenario().getEtlMetricsTracker().getMetrics().get(task.getOwner().getName());

                if (etlMetrics != null) {
                    String fileName = etlMetrics.getLastCreatedFile();
                    if (!Utils.isNothing(fileName)) {
                        autoSetFileName = true;
                        fileName = FilenameUtils.getBaseName(fileName);

                        // If the base name starts with the table name plus "_", only that prefix
                        // and the next underscore token are kept. For table "orders" and base name
                        // "orders_batch1_part3", theRest is "batch1_part3" and FILE becomes
                        // "orders_batch1". Otherwise the full base name is used.
                        final int index = fileName.toUpperCase().indexOf(table.toUpperCase() + "_");

                        if (index == 0 && fileName.length() > table.length() + 1) {
                            final String theRest = fileName.substring(table.length() + 1);
                            final String[] tokens = theRest.split("_");
                            fileVar.setValue(fileName.substring(0, table.length()) + "_" + tokens[0]);
                        } else
                            fileVar.setValue(fileName);
                    }
                }
            }

            // Variable merging fills bindVariables, which later accompany the script at execution.
            if (task.getVariables() != null && task.getVariables().size() > 0)
                sql = EtlUtils.mergeSqlWithVars(config, task.getCode(), task.getUsing(), task.getVariables(), bindVariables);
            else
                sql = task.getCode();

            boolean isMerge = false;

            // Any action other than empty or "copy" counts as a merge, even one the switch later
            // rejects. With noData the merge script is not built, and the task returns without
            // executing.
            if (!Utils.isNothing(action) && !action.equalsIgnoreCase(COPY_ACTION)) {
                isMerge = true;

                if (!noData) {
                    // Both merge kinds need key columns for their DELETE and INSERT matching, so a
                    // missing KEY fails before any SQL runs.
                    if (Utils.isNothing(key))
                        throw new Exception("Key field(s) require for the MERGE action");

                    switch (action) {
                        case MERGE_ACTION:
                        case MERGE_CDC_ACTION:
                            final String mergeSqlFromVar = EtlUtils.getVarValue(task.getVariables(),
                                    MERGE_SQL_VAR, null);

                            final String cdcMergeSqlFromVar = EtlUtils.getVarValue(task.getVariables(),
                                    CDC_MERGE_SQL_VAR, null);

                            // The " IF NOT EXISTS " clause rides in the table-name argument. The
                            // third argument is true here, while the target table DDL passes
                            // false.
                            final String createTempTableSql =
                                    //create temp table
                                    driver.getCreateTableSql(" IF NOT EXISTS " + tempTable, dataSet, true,
                                            alias != null ? alias.getJdbcDriverClass() : null, config);

                            // MERGE uses the MERGE_SQL variable and cdc merge uses CDC_MERGE_SQL.
                            // Building the CDC merge SQL also hides the CDC columns on the
                            // dataSet.
                            final String mergeSql = action.equals(MERGE_ACTION) ?
                                    getMergeSql(config, task, dataSet, table, key, driver, tempTable, mergeSqlFromVar) :
                                    getMergeCdcSql(config, task, dataSet, driver, table, key, tempTable, cdcMergeSqlFromVar);

                            if (MERGE_CDC_ACTION.equals(action))
                                disableDebeziumFields(dataSet);

                            String createTableSql = driver.getCreateTableSql(" IF NOT EXISTS " + table,
                                            dataSet, false,
                                    alias != null ? alias.getJdbcDriverClass() : null, config);

                            // Final script order: create the temp table, run the task's COPY
                            // (which can target TEMP_TABLE), create the target table if absent,
                            // then merge. The temp table must exist before the COPY, and the
                            // target before the merge.
                            sql = createTempTableSql + ";\n" + sql +
                                    ";\n" + createTableSql + ";\n" + mergeSql;
                            break;
                        default:
                            throw new Exception("Unknown action " + action);
                    }
                }
            }

            // FILE is restored to null after the SQL is built, so the next run again derives it
            // from metrics instead of reusing this value.
            if (autoSetFileName) //reset to the initial state (was null)
                fileVar.setValue(null);

            try {
                // Only a Destination owner with data triggers schema work before the COPY.
                // Recreate wins over alter; recreate drops and rebuilds the table, while alter
                // adds the missing columns.
                if (task.getOwner() instanceof Destination && noData == false) {
                    if (((Destination) task.getOwner()).isReCreate())
                        createTableIfNotExist(table, config, task, dataSet, driver, alias, scenario, true);
                    else if (((Destination) task.getOwner()).isAlter()) {
                        alterTable(table,
                                config,
                                task,
                                dataSet,
                                driver,
                                alias,
                                scenario,
                                ((Destination) task.getOwner()).getMissingFields());
                    }
                }

                // A copy action runs even without data fields. checkFirst true keeps a
                // missing-table error out of the log for the retry below.
                return (isMerge && noData ? new TaskResult(dataSet) :
                        executeCopyAndParseResult(task,
                                sql,
                                driver,
                                bindVariables,
                                dataSet,
                                alias,
                                action,
                                key,
                                true,
                                config,
                                scenario));
            } catch (SQLException ex) {
                // For a missing table, the table is created from the dataSet and the same script
                // runs once more with checkFirst false. A second failure is logged and propagates.
                if (tableDoesNotExist(ex)) {
                    createTableIfNotExist(" IF NOT EXISTS " + table, config, task, dataSet, driver, alias, scenario, false);

                    return executeCopyAndParseResult(task,
                            sql,
                            driver,
                            bindVariables,
                            dataSet,
                            alias,
                            action,
                            key,
                            false,
                            config,
                            scenario);
                }
                throw ex;
            }
        }

        return new TaskResult(dataSet);
    }

    /**
     * Delegates the message match for MSG_TO_CHECK to Utils.exceptionIncludesError. It is used
     * both to silence logging and to decide whether to retry.
     */
    private boolean tableDoesNotExist(final Exception e) {
        return Utils.exceptionIncludesError(e, MSG_TO_CHECK);
    }

    @Override
    public Map<String, Object> getDefaultValues(final Task task) {
        final Map<String, Object> map = new HashMap<String, Object>();
        task.setDefaults(map, this);

        map.put("sql", task.getCode());
        map.put("using", task.getUsing());
        map.put("taskconnection", task.getConnectionName());

        task.setDefaultFromVar(map, "TABLE", "TABLE");
        task.setDefaultFromVar(map, "FILE", "FILE");
        task.setDefaultFromVar(map, "ERROR", "ERROR");
        task.setDefaultFromVar(map, ACTION_VAR, ACTION_VAR);
        task.setDefaultFromVar(map, KEY_VAR, KEY_VAR);

        return map;
    }

    @Override
    public String getResourceName(final Task task) {
        return "49";
    }

    @Override
    public void init(final EtlConfig config, final Task task) throws Exception {
        ListHashMap<String, Variable> vars = task.getVariables();

        if (vars == null) {
            vars = new ListHashMap<String, Variable>();
            task.setVariables(vars);
        }

        EtlUtils.addVar(task.getVariables(),
                "CLEAR",
                "false",
                false);
        EtlUtils.addVar(task.getVariables(),
                "DATA_FOLDER",
                FileUtils.getUnixFolderName(SystemConfig.instance().getDataFolderName()),
                false);
        EtlUtils.addVar(task.getVariables(), "TABLE", "", false);
        EtlUtils.addVar(task.getVariables(), "FILE", "", false);
        EtlUtils.addVar(task.getVariables(), "ERROR", "", false);
        EtlUtils.addVar(task.getVariables(), ACTION_VAR, "", false);
        EtlUtils.addVar(task.getVariables(), KEY_VAR, "", false);
        EtlUtils.addVar(task.getVariables(), MERGE_SQL_VAR, "", false);
        EtlUtils.addVar(task.getVariables(), CDC_MERGE_SQL_VAR, "", false);
    }

    @Override
    public String getTitle(final Task task) {
        final String type = EtlUtils.getVarValue(task.getVariables(), ACTION_VAR,
                COPY_ACTION).toLowerCase();

        if (type != null) {
            switch (type) {
                case COPY_ACTION:
                    return "Executing Redshift COPY command";
                case MERGE_ACTION:
                    return "Executing COPY command, then merging data into the Redshift table";
                case MERGE_CDC_ACTION:
                    return "Executing COPY command, then merging CDC updates into the Redshift table";
                default:
                    return "Executing Redshift COPY command";
            }
        } else
            return "Executing Redshift COPY command";
    }
}
