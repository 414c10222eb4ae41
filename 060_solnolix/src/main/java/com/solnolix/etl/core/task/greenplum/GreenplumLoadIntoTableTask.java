/*
 * Runs a bulk load into a Greenplum table by turning the task's code, a YAML control-file
 * template, into a concrete control file. The inherited command task then runs the load command
 * taken from MAPPING.LOAD.CMD against that file. executePostTask resolves the target table,
 * action, key and possibly a file name from metrics, fills the template with connection details
 * and column lists, writes it to the scripts folder under a random name, and replaces the task's
 * code with the command. Before the command it may recreate or alter the table, and if the load
 * reports a missing table it creates one and retries once. init registers the variables the
 * template uses.
 */
package com.solnolix.etl.core.task.greenplum;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.config.EtlContextImpl;
import com.solnolix.etl.core.engine.Destination;
import com.solnolix.etl.core.engine.EtlMetrics;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.common.CmdTask;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.etl.driver.postgres.PostgresDriver;
import com.solnolix.etl.sql.connection.JdbcUrlParser;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.LinkedCaseInsensitiveMap;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GreenplumLoadIntoTableTask extends CmdTask {
    /**
     * Control variable for the load action.
     *
     * <p/> {@code insert} is the default; any other action matches rows by the key.
     */
    public static final String ACTION_VAR = "ACTION";

    /**
     * Control variable for the load key when action is not insert.
     *
     * <p/> the value is a list of the columns separated by ','
     */
    public static final String KEY_VAR = "KEY";

    /**
     * Both variables are read directly in executePostTask: {CONTROL_FILE} in the command becomes
     * the written file's path, and the success value is copied into a SUCCESS variable.
     */
    public static final String LOAD_CDM_VAR = "MAPPING.LOAD.CMD";
    public static final String SUCCESS_LOAD_VAR = "MAPPING.LOAD.SUCCESS";

    /**
     * Text searched for in the exception to recognise a load that failed on a missing table.
     */
    private static final String MSG_TO_CHECK = "does not exist in database";

    private boolean tableDoesNotExist(Exception ex) {
        return Utils.exceptionIncludesError(ex, MSG_TO_CHECK);
    }

    /**
     * When dropTable is set, a drop statement precedes the create so the table is rebuilt from the
     * data set's fields. The name may carry an " IF NOT EXISTS " prefix, which the retry path
     * uses.
     */
    private void createTableIfNotExist(String tableName, EtlConfig config,
                                       Task task, DataSet dataSet,
                                       PostgresDriver driver, Alias alias,
                                       Scenario scenario, boolean dropTable)
            throws Exception {
        String dropTableSql = "";

        if (dropTable)
            dropTableSql = driver.getDropSql("table",
                    tableName) + ";\n";

        String createTableSql = dropTableSql
                + driver.getCreateTableSql(tableName, dataSet,
                false, alias != null ? alias
                .getJdbcDriverClass() : null, config);
        Logger.log(
                0,
                EtlLogger.class,
                Utils.format("Creating table %1 as %2", new String[]{tableName,
                        createTableSql}));

        SqlUtils.executeScriptAndSaveException(task.getConnection(),
                createTableSql, driver, null, null, null, null,
                task.commitWhenDone(), false, false, new EtlContextImpl(
                        config, scenario != null ? scenario.getName() : null,
                        task.getOwner() != null ? task.getOwner().getName()
                                : null, task.getName()));

    }

    /**
     * Adds only the listed missing columns; when no statement is produced, nothing is logged or
     * run.
     */
    private void alterTable(String tableName, EtlConfig config, Task task,
                            DataSet dataSet, PostgresDriver driver, Alias alias,
                            Scenario scenario, List<String> missingColumns)
            throws Exception {
        String alterTableSql = SqlUtils.getAlterTableAddColumns(tableName,
                dataSet, missingColumns, driver);

        if (Utils.isNothing(alterTableSql))
            return;

        Logger.log(
                0,
                EtlLogger.class,
                Utils.format("Altering table %1 using %2", new String[]{
                        tableName, alterTableSql}));

        SqlUtils.executeScriptAndSaveException(task.getConnection(),
                alterTableSql, driver, null, null, null, null,
                task.commitWhenDone(), false, true, new EtlContextImpl(config,
                        scenario != null ? scenario.getName() : null,
                        task.getOwner() != null ? task.getOwner().getName()
                                : null, task.getName()));

    }

    @Override
    public TaskResult executePostTask(EtlConfig config, Task task,
                                      DataSet dataSet, Scenario scenario) throws Exception {
        Alias alias = (Alias) config.getConnectionFactory()
                .getConnectionParams(task.getConnection());

        PostgresDriver driver = new PostgresDriver();
        driver.setAlwaysEncloseTableAndColumnsInQuotes(alias
                .isAlwaysEncloseTableAndColumnsInQuotes());
        driver.setStringFieldSizeMultiplier(alias
                .getStringFieldSizeMultiplier());

        // The table name is the first non-empty of the TABLE variable, the data set's table name
        // and the owner's name.
        String tableName = SystemConfig.instance().getPathUsingAppFolders(
            EtlUtils.getVarValue(task.getVariables(), "TABLE", null));
        
        if (Utils.isNothing(tableName) && dataSet != null)
            tableName = dataSet.getTableName();

        if (Utils.isNothing(tableName) && task.getOwner() != null)
            tableName = task.getOwner().getName();

        String action = EtlUtils.getVarValue(task.getVariables(), ACTION_VAR,
                "insert").toLowerCase();
        String key = EtlUtils.getVarValue(task.getVariables(), KEY_VAR, null);

        if (!Utils.isNothing(key)) {
            // key might contain regex, which will resolve into actual key

            if (key.contains("=")) {
                // A key holding '=' is read as ';'-separated entries and resolved against the
                // table name; if that gives nothing, the raw text stays as the key.
                Map<String, String> props = Utils.getPropertiesMap(
                        new LinkedCaseInsensitiveMap(), key, false,
                        ';');
                String theKey = Utils.getOrEvaluateRegex(props, key, tableName);

                if (!Utils.isNothing(theKey))
                    key = theKey;
            }

            key = SystemConfig.instance().getPathUsingAppFolders(key);
        }

        Variable fileVar = task.getVariable("FILE");

        // the file name is taken from the metrics only if it is not set using variables
        boolean autoSetFileName = false;

        // The metrics file name is used only when FILE exists with a null value, and the owner has
        // metrics enabled in a scenario that tracks them.
        if (fileVar != null && fileVar.getValue() == null && task.getScenario()
                != null && task.getScenario().getEtlMetricsTracker() != null && task.getOwner() != null &&
                task.getOwner().isMetricsEnabled()) {
            EtlMetrics etlMetrics = task.getScenario()
                    .getEtlMetricsTracker()
                    .getMetrics()
                    .get(task.getOwner().getName());

            if (etlMetrics != null) {
                String fileName = etlMetrics.getLastCreatedFile();

                if (!Utils.isNothing(fileName)) {
                    autoSetFileName = true;
                    fileName = FilenameUtils.getBaseName(fileName);
                    int index = fileName.toUpperCase().indexOf(
                            tableName.toUpperCase() + "_");

                    // Example: table ORDERS and base name ORDERS_part1_x start with ORDERS_ at
                    // index 0, the rest part1_x gives the token part1, and FILE becomes
                    // ORDERS_part1. A base name not starting with the table name is used whole.
                    if (index == 0 && fileName.length() > tableName.length() + 1) {
                        // the file name starts with the table name and '_':
                        // keep only the first token after it
                        String theRest = fileName.substring(tableName.length() + 1);
                        String[] tokens = theRest.split("_");

                        fileVar.setValue(fileName.substring(0, tableName.length()) + "_" + tokens[0]);
                    } else
                        fileVar.setValue(fileName);
                }
            }
        }

        String controlFileContent = task.getCode();

        JdbcUrlParser parser = new JdbcUrlParser();
        parser.setUrl(alias.getUrl());

        // The database is the URL part after host and port, with slashes removed and parameters
        // cut, so /sales?ssl=true gives sales.
        String database = String.valueOf(parser.getTheRest());
        database = Utils.findAndReplace(database, "/", "", false);

        //strip out parameters
        if (database.contains("?"))
            database = database.substring(0, database.indexOf("?"));

        // Connection details from the alias go in first; the merge with task variables runs only
        // after every placeholder is replaced.
        controlFileContent = Utils.findAndReplace(controlFileContent, "{host}", parser.getHost(), true);
        controlFileContent = Utils.findAndReplace(controlFileContent, "{port}", String.valueOf(parser.getPort()), true);
        controlFileContent = Utils.findAndReplace(controlFileContent, "{database}", database, true);
        controlFileContent = Utils.findAndReplace(controlFileContent, "{user}", alias.getUserId(), true);
        controlFileContent = Utils.findAndReplace(controlFileContent, "{password}", alias.getPassword(), true);

        List<TypedKeyValue<String, String>> columnList = dataSet == null ? new ArrayList<TypedKeyValue<String, String>>() :
                SqlUtils.getFieldsSqlIntoList(dataSet, driver, null, config, false);

        // Each column becomes an indented YAML list item, e.g. "        - id: integer".
        String prefix = "        - ";
        String columns = "";

        for (TypedKeyValue<String, String> column : columnList) {
            columns +=  prefix + column.getKey() + ": " + column.getValue() + "\n";
        }

        controlFileContent = Utils.findAndReplace(controlFileContent, "{COLUMNS}", columns, false);

        // For any action but insert, the key columns fill MATCH_COLUMNS and all other columns fill
        // UPDATE_COLUMNS. Key matching ignores case, and at least one non-key column must remain
        // or the load is refused.
        if (!Utils.isNothing(action) && !"insert".equalsIgnoreCase(action)) {
            String matchColumns = "";

            String[] keys = key.split(",");
            Set<String> keyColumns = new HashSet<String>();

            for (String theKey : keys) {
                theKey = theKey.trim();
                keyColumns.add(theKey.toLowerCase());

                matchColumns +=  prefix + theKey + "\n";
            }

            controlFileContent = Utils.findAndReplace(controlFileContent, "{MATCH_COLUMNS}", matchColumns, false);

            String updateColumns = "";

            for (TypedKeyValue<String, String> column : columnList) {
                if (keyColumns.contains(column.getKey().toLowerCase()))
                    continue;

                updateColumns +=  prefix + column.getKey() + "\n";
            }

            if (Utils.isNothing(updateColumns))
                throw new Exception("update_columns cannot be empty");

            controlFileContent = Utils.findAndReplace(controlFileContent, "{UPDATE_COLUMNS}", updateColumns, false);
        }

        controlFileContent = EtlUtils.mergeSqlWithVars(config,
                controlFileContent, task.getUsing(), task.getVariables(),
                new HashMap<>());

        // The auto-set file name was needed only for the merge, so it is cleared and a later run
        // again takes its file from the metrics.
        if (autoSetFileName && fileVar != null)
            fileVar.setValue(null);

        // From here the task's code is the load command rather than the template, which was
        // already read into controlFileContent, so the inherited execution runs the command.
        String loadCmd = task.getVariable(LOAD_CDM_VAR).getValue();

        String controlFileName = SystemConfig.instance().getScriptsFolder()
                + Utils.getUUID() + ".yaml";

        loadCmd = Utils.findAndReplace(loadCmd, "{CONTROL_FILE}", controlFileName, false);
        task.setCode(loadCmd);

        Variable success = new Variable();
        success.setName("SUCCESS");
        success.setValue(task.getVariable(SUCCESS_LOAD_VAR).getValue());
        task.addVariable(success);
        // The control file must be on disk before the command runs below.
        FileUtils.saveTextFile(controlFileName, controlFileContent);

        boolean doRecreate = false;
        boolean doAlter = false;

        // Schema changes happen only for a Destination owner whose data set has fields, and
        // recreate takes precedence over alter.
        boolean noData = dataSet == null || dataSet.getFieldCount() == 0;

        if (task.getOwner() instanceof Destination && !noData) {
            if (((Destination) task.getOwner()).isReCreate())
                doRecreate = true;
            else if (((Destination) task.getOwner()).isAlter())
                doAlter = true;
        }

        try {
            if (doRecreate)
                createTableIfNotExist(tableName, config, task, dataSet, driver,
                        alias, scenario, true);
            else if (doAlter)
                alterTable(tableName, config, task, dataSet, driver, alias,
                        scenario, ((Destination) task.getOwner())
                        .getMissingFields());

            // Runs the load command that was set as the task's code above.
            TaskResult result = super.executePostTask(config, task, dataSet, scenario);
            // delete the control file
            FileUtils.deleteFile(controlFileName);
            return result;
        } catch (Exception ex) {
            // On a missing table, " IF NOT EXISTS " is placed in front of the name so the create
            // is skipped if the table already exists. The load is then retried once. Any other
            // error propagates.
            if (tableDoesNotExist(ex)) {
                createTableIfNotExist(" IF NOT EXISTS " + tableName, config, task,
                        dataSet, driver, alias, scenario, false);
                TaskResult result = super.executePostTask(config, task, dataSet, scenario);
                // delete the control file
                FileUtils.deleteFile(controlFileName);
                return result;
            } else
                throw ex;
        } finally {
            // Also removes the control file when an error is rethrown.
            FileUtils.deleteFile(controlFileName);
        }
    }

    @Override
    public Map<String, Object> getDefaultValues(Task task) {
        return super.getDefaultValues(task);
    }

    /**
     * Ensures the task has a variable map and registers CLEAR, DATA_FOLDER (the data folder in
     * Unix form), TABLE, FILE, ERROR, ACTION and KEY with their defaults.
     */
    @SuppressWarnings("unchecked")
    public void init(EtlConfig config, Task task) throws Exception {
        ListHashMap<String, Variable> vars = task.getVariables();

        if (vars == null) {
            vars = new ListHashMap<String, Variable>();
            task.setVariables(vars);
        }

        EtlUtils.addVar(task.getVariables(), "CLEAR", String.valueOf(false),
                false);

        EtlUtils.addVar(
                task.getVariables(),
                "DATA_FOLDER",
                FileUtils.getUnixFolderName(SystemConfig.instance()
                        .getDataFolderName()), false);
        EtlUtils.addVar(task.getVariables(), "TABLE", "", false);
        EtlUtils.addVar(task.getVariables(), "FILE", "", false);
        EtlUtils.addVar(task.getVariables(), "ERROR", "", false);
        EtlUtils.addVar(task.getVariables(), ACTION_VAR, "", false);
        EtlUtils.addVar(task.getVariables(), KEY_VAR, "", false);
    }
}
