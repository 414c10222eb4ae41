/*
 * Runs a request's scenarios through one Run object that holds the state the whole request shares:
 * the script engine, the metrics trackers, the kill file, the scenario parser and the optional
 * Redis service. executeScenario calls the steps in a fixed order: evaluateVariables,
 * executeInnerScenarios (which calls executeScenario again for each nested run), executeBlocks and
 * then executeAfterBlocks. Blocks reach extract or load through runBlock. Each scenario run gets a
 * Context holding its connections and variables. Extract passes each record to an Extraction, and
 * load drives one of the Loader implementations through start, load per record and finish.
 * Parallel groups run on pool threads through invokeAll. Each parallel block gets its own Context
 * but shares the variables and the task and deferred-source sets.
 */
package com.solnolix.etl.core.engine;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.connector.ConnectorResult;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.connector.FileConnectorParams;
import com.solnolix.etl.connector.xml.XmlConnector;
import com.solnolix.etl.connector.xml.XmlObjectConnectorParams;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.function.DefFunctions;
import com.solnolix.etl.core.task.OnTask;
import com.solnolix.etl.core.task.common.FileManagerTask;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.etl.driver.GenericJdbcDriver;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.io.RedisService;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Script;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.script.Bindings;

/**
 * Runs the scenarios of a request. For each scenario, in this order: its variables get their
 * values (from their SQL or script), its nested scenarios run (each under its condition and
 * loop; neighbours marked parallel together), its sources extract their data sets (SQL through
 * JDBC, or a connector reading through the connection's transport), its destinations load them
 * (into a table, created, re-created or altered when asked, with prepared insert statements or
 * their own SQL per record, or through a connector writing through the connection's transport),
 * and last its after blocks run, also when something failed. Tasks run before a block, on each
 * record and after a block. Connections are opened once per scenario and committed when it ends
 * (or after each block, or every so many records), and rolled back when it fails.
 */
public class EtlProcess {
    /**
     * Variables a loop sets for each iteration: the value (named by the loop's var name, this by
     * default) and the index (from 1).
     */
    public static final String DEFAULT_LOOP_VAR = "LOOP_VALUE";
    /**
     * withValues sets this variable to the iteration index plus one, as text: "3" for the third
     * iteration. It is put last, so it replaces an inherited variable of the same name.
     */
    public static final String LOOP_INDEX_VAR = "LOOP_INDEX";

    /**
     * Connector of a non-database connection that names none.
     */
    public static final String DEFAULT_CONNECTOR = "com.solnolix.etl.connector.text.TextConnector";

    /**
     * Folder, under the data folder, of the data sets persisted for the extract and load actions.
     */
    public static final String PERSIST_FOLDER = "etl";

    /**
     * isSql treats a language equal to this, ignoring case, as a query. An empty language also
     * counts as SQL when a connection name is given.
     */
    private static final String SQL_LANG = "sql";
    /**
     * The request id is appended to this prefix to name the kill file. checkKilled also uses the
     * prefix plus the id as a Redis key.
     */
    private static final String KILL_FILE_PREFIX = "kill_etl_request_id_";
    /**
     * Text of the exception the connector's record callback throws when an inline task returns
     * STOP, ending the connector's populate call. It is the connector parameters' max-rows message
     * with a suffix.
     */
    private static final String STOP_MSG = DataSetConnectorParams.MAX_ROWS_EXCEEDED_MSG + " (stopped by a task)";
    /**
     * TableLoader runs its queued batch once this many inserts are pending, whatever the commit
     * interval.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Extraction checks for a kill and reports progress every this many kept records. The load
     * loop checks for a kill every this many rows.
     */
    private static final int KILL_CHECK_STEP = 1000;
    /**
     * Redis keys of a running request (with Redis set up): the REST service's alive check and
     * kill requests read them.
     */
    private static final String ALIVE_KEY_PREFIX = "etl_request_id_";
    /**
     * The value stored under this key is the kill file's absolute path. Both keys are deleted when
     * the request ends, whether it failed or not.
     */
    private static final String KILL_FILE_KEY_PREFIX = "etl_request_kill_file_";

    /**
     * Runs the request.
     *
     * @return retCode 0 when every scenario ran; otherwise 1 and the exception (and the code that
     * failed when known)
     */
    public EtlResponse execute(EtlRequest request) {
        EtlResponse response = new EtlResponse();

        response.setStartTime(new Date());

        EtlConfig config = request.getEtlConfig();

        // A request without configuration gets a fresh, initialized one. It is stored back on the
        // request so any later reader of the request sees the same object.
        if (config == null) {
            config = new EtlConfig();
            config.init();
            request.setEtlConfig(config);
        }

        // Scenario names joined by Utils.concat with a comma separator. The result is passed to
        // the task recorder and used in the request log messages.
        String names = "";

        for (Scenario scenario : request.getScenarios())
            names = Utils.concat(names, scenario.getName(), ",");

        // Registers the request with the task recorder. The scenario code is passed only when the
        // request holds exactly one scenario; otherwise null is passed.
        RunningEtlTask running = TaskRecorder.instance().startRequest(request.getRequestId(), config.getUser(),
                names, config.getTenant(), request.getScenarios().size() == 1 ?
                        request.getScenarios().get(0).getCode() : null);

        // One Run carries all per-request state through nested scenarios, loops and pool threads.
        Run run = new Run(request, config, response, running);

        final RedisService redis = ObjectFactory.instance().get(RedisService.class.getName(),
                RedisService.class.getName() + "Impl", false);
        // Redis is used only when the factory returns a service and that service reports itself
        // enabled. Otherwise the run works from the kill file alone.
        final boolean useRedis = redis != null && redis.isEnabled();

        if (useRedis) {
            redis.put(ALIVE_KEY_PREFIX + running.getRequestId(), "true");
            redis.put(KILL_FILE_KEY_PREFIX + running.getRequestId(), run._killFile.getAbsolutePath());
            run._redis = redis;
        }

        // Scenarios run one after another. The first exception skips the rest and turns into
        // return code 1.
        try {
            run.log(1, Utils.format("Request started: %1", new String[]{names}));

            for (Scenario scenario : request.getScenarios())
                run.executeScenario(scenario, null);

            response.setRetCode(0);

            run.log(1, Utils.format("Request finished: %1", new String[]{names}));
        } catch (Throwable ex) {
            response.setRetCode(1);
            // A Throwable that is not an Exception (an Error) is wrapped with its message, so the
            // response always carries an Exception.
            response.setException(ex instanceof Exception ? (Exception) ex : new Exception(ex.getMessage(), ex));

            run.log(3, Utils.format("Request failed: %1", new String[]{names}), ex);
        } finally {
            // Collecting in finally means a failed request still returns the metrics of the
            // scenarios that ran before the failure.
            run.collectMetrics();

            response.setEndTime(new Date());

            TaskRecorder.instance().endRequest(running);

            // The Redis keys are removed so the alive check no longer sees the request and a stale
            // kill path is not left behind.
            if (useRedis) {
                redis.delete(ALIVE_KEY_PREFIX + running.getRequestId());
                redis.delete(KILL_FILE_KEY_PREFIX + running.getRequestId());
            }
        }

        return response;
    }

    /**
     * Receives the records of a block: the table, SQL or connector a destination loads, or what
     * a source hands on while it extracts.
     */
    private interface Loader {
        /**
         * Called once before any record. Load-only paths call it with null when the source has no
         * data set or the destination has no source.
         */
        void start(DataSet dataSet) throws Exception;

        /**
         * row is the 0-based position of the record. For a streamed source it is the count of
         * records kept so far minus one.
         */
        void load(DataSet dataSet, DataSetRecord record, long row) throws Exception;

        void finish(DataSet dataSet) throws Exception;

        /**
         * Closes what the loader left open when the load failed before its finish.
         */
        default void abandon() throws Exception {
        }

        /**
         * Number of records passed to load. load() reports it to the metrics and the log, also
         * after a failure.
         */
        long getCount();
    }

    /**
     * The run of one request.
     */
    private static final class Run {
        final EtlRequest _request;
        final EtlConfig _config;
        final EtlResponse _response;
        final RunningEtlTask _running;
        /**
         * Shared by all threads of the request. evaluate compiles and fetches bindings under a
         * lock on it, because parallel scenarios and blocks evaluate at the same time.
         */
        final Script _script = new Script();
        /**
         * Each scenario run adds its tracker here, including each loop iteration and each parallel
         * inner scenario. The list is synchronized because those runs add from pool threads.
         * collectMetrics reads it at the end under the same lock.
         */
        final List<EtlMetricsTracker> _trackers = Collections.synchronizedList(new ArrayList<EtlMetricsTracker>());
        /**
         * File named by the kill prefix plus the request id, in the system kill folder.
         * checkKilled treats its existence as a kill request.
         */
        final File _killFile;
        /**
         * Parses a looping scenario's code again for every iteration attempt, so iterations do not
         * share one scenario object.
         */
        final EtlFactory _factory = new EtlFactory();
        /**
         * Set by execute after construction and read from pool threads in checkKilled, so it is
         * volatile.
         */
        volatile RedisService _redis;

        Run(EtlRequest request, EtlConfig config, EtlResponse response, RunningEtlTask running) {
            _request = request;
            _config = config;
            _response = response;
            _running = running;
            _killFile = new File(SystemConfig.instance().getKillFolder(), KILL_FILE_PREFIX + running.getRequestId());
        }

        /**
         * The connections and variables one scenario (or one parallel block of it) works with.
         */
        private final class Context {
            final Scenario _scenario;
            final ListHashMap<String, Variable> _vars;
            /**
             * Keyed by lower-cased connection name. A parallel block's Context starts with an
             * empty map, so its work commits or rolls back apart from the scenario's.
             */
            final Map<String, Connection> _connections = new LinkedHashMap<String, Connection>();
            /**
             * Tasks already initialized, compared by identity. The set is shared with parallel
             * blocks' Contexts, so a task is initialized once per scenario run, not once per
             * thread.
             */
            final Set<Task> _initialized;
            /**
             * Sources left for their streaming destination to extract while it loads.
             * executeBlocks fills the set and load reads it.
             */
            final Set<Source> _deferred;
            /**
             * The SQL, class name or task code that ran last. When a scenario fails, its value
             * becomes the response code if the response has no code yet.
             */
            volatile String _code;

            Context(Scenario scenario, ListHashMap<String, Variable> vars, Set<Task> initialized, Set<Source> deferred) {
                _scenario = scenario;
                _vars = vars;
                _initialized = initialized;
                _deferred = deferred;
            }

            /**
             * @return the open connection of the alias (opened on first use, auto commit as the alias
             * says).
             */
            synchronized Connection getConnection(String name, Alias alias) throws Exception {
                // Lower-casing makes "Src" and "src" share one connection.
                String key = name.toLowerCase();

                Connection con = _connections.get(key);

                // A cached connection that has been closed since is replaced by a new one from the
                // factory.
                if (con == null || con.isClosed()) {
                    con = _config.getConnectionFactory().getConnection(alias);

                    // The alias decides auto-commit. It is changed only when it differs, to spare
                    // a driver call.
                    if (con.getAutoCommit() != alias.isAutoCommit())
                        con.setAutoCommit(alias.isAutoCommit());

                    _connections.put(key, con);
                }

                return con;
            }

            /**
             * Auto-commit and closed connections are skipped: the first has nothing to commit and
             * the second would throw.
             */
            synchronized void commit() throws Exception {
                for (Connection con : _connections.values())
                    if (!con.isClosed() && !con.getAutoCommit())
                        con.commit();
            }

            /**
             * Each rollback failure is logged at level 2 and swallowed. Every connection still
             * gets its rollback, and the original failure stays the one thrown.
             */
            synchronized void rollback() {
                for (Connection con : _connections.values()) {
                    try {
                        if (!con.isClosed() && !con.getAutoCommit())
                            con.rollback();
                    } catch (Exception ex) {
                        log(2, "Error rolling back", ex);
                    }
                }
            }

            /**
             * Every connection goes back to the factory and the map is emptied, so a later
             * getConnection opens fresh ones.
             */
            synchronized void release() {
                for (Connection con : _connections.values())
                    _config.getConnectionFactory().releaseConnection(con);

                _connections.clear();
            }
        }

        // ---------------------------------------------------------------- scenarios

        /**
         * Runs a scenario (not its loop or condition: those are its parent's business).
         *
         * @param inherited variables of the parent scenario (and of the loop iteration), which win
         *                  over the scenario's own
         */
        void executeScenario(Scenario scenario, ListHashMap<String, Variable> inherited) throws Exception {
            // A scenario that already holds an exception fails at once with it, before a tracker
            // is made or anything is logged.
            if (scenario.getException() != null)
                throw scenario.getException();

            checkKilled();

            // Each run of a scenario gets a new tracker, so loop iterations report their own
            // metrics. collectMetrics numbers the block names that repeat across runs.
            EtlMetricsTracker tracker = new EtlMetricsTracker(_request.getFlowId());

            scenario.setEtlMetricsTracker(tracker);
            _trackers.add(tracker);

            _running.setSnapshot(scenario.getName());

            log(1, Utils.format("Scenario %1 started", new String[]{scenario.getName()}));

            ListHashMap<String, Variable> vars = new ListHashMap<String, Variable>();

            if (scenario.getVariables() != null)
                vars.putAll(scenario.getVariables());

            if (inherited != null)
                vars.putAll(inherited);

            // what a former run of the same scenario left
            if (scenario.getSources() != null)
                for (Source source : scenario.getSources().values()) {
                    // Source objects are reused when the same scenario object runs again, as in a
                    // loop over a scenario without code. Clearing the flags stops a run from using
                    // an older run's data.
                    source.setExtracted(false);
                    source.setDataSet(null);
                }

            // Identity sets compare tasks and sources by object, so two equal-looking blocks stay
            // distinct.
            Context ctx = new Context(scenario, vars, Collections.newSetFromMap(new IdentityHashMap<Task, Boolean>()),
                    Collections.newSetFromMap(new IdentityHashMap<Source, Boolean>()));

            Exception failure = null;

            try {
                evaluateVariables(ctx);

                if (scenario.getExecute() != null)
                    executeInnerScenarios(scenario, vars);

                executeBlocks(ctx);

                // The scenario's connections commit only after all blocks have succeeded. The
                // after blocks commit separately below.
                ctx.commit();
            } catch (Exception ex) {
                // The failure is kept rather than thrown, so the after blocks still run and the
                // connections are still released.
                failure = ex;

                // Only the first failure sets the response code. It is the code the failing step
                // left in the context.
                if (_response.getCode() == null)
                    _response.setCode(ctx._code);

                ctx.rollback();
            }

            try {
                // The after blocks run whether the main part failed or not, with a commit of their
                // own. An after-block failure becomes the scenario's failure only when the main
                // part succeeded; otherwise it is only logged.
                executeAfterBlocks(ctx, failure);

                ctx.commit();
            } catch (Exception ex) {
                ctx.rollback();

                if (failure == null)
                    failure = ex;
                else
                    log(3, "Error in the after blocks of scenario " + scenario.getName(), ex);
            } finally {
                ctx.release();
            }

            if (failure != null) {
                log(3, Utils.format("Scenario %1 failed: %2", new String[]{scenario.getName(), failure.getMessage()}));

                // Thrown only after the after blocks and the release, so a parent scenario sees it
                // with this scenario's connections already returned.
                throw failure;
            }

            log(1, Utils.format("Scenario %1 finished", new String[]{scenario.getName()}));
        }

        /**
         * Runs the nested scenarios in order; neighbours marked parallel run together.
         */
        private void executeInnerScenarios(Scenario scenario, ListHashMap<String, Variable> vars) throws Exception {
            // Parallel scenarios collect in group until a non-parallel one comes. The group then
            // runs and finishes before that one starts. For P1, P2, S, P3: P1 and P2 run together,
            // then S runs, then P3 runs alone on this thread.
            List<Scenario> group = new ArrayList<Scenario>();

            for (Scenario inner : scenario.getExecute()) {
                if (inner.isParallelInnerScenario()) {
                    group.add(inner);

                    continue;
                }

                runParallel(group, vars);
                group.clear();

                executeInnerScenario(inner, vars);
            }

            runParallel(group, vars);
        }

        /**
         * A group of one runs on the current thread. Larger groups get one thread per scenario,
         * and invokeAll waits for all of them.
         */
        private void runParallel(List<Scenario> group, ListHashMap<String, Variable> vars) throws Exception {
            if (group.isEmpty())
                return;

            if (group.size() == 1) {
                executeInnerScenario(group.get(0), vars);

                return;
            }

            List<Callable<Void>> calls = new ArrayList<Callable<Void>>();

            for (Scenario inner : group)
                calls.add(() -> {
                    executeInnerScenario(inner, vars);

                    return null;
                });

            invokeAll(calls, group.size());
        }

        /**
         * Runs a nested scenario under its condition, once or for each value of its loop.
         */
        private void executeInnerScenario(Scenario inner, ListHashMap<String, Variable> vars) throws Exception {
            // The condition is evaluated with the parent's variables and at most one row. isTrue
            // decides: false, 0, null or text that Utils.str2Bool rejects skips the scenario.
            if (!Utils.isNothing(inner.getConditionCode())) {
                Object value = evaluate(inner.getConditionCode(), inner.getConditionLang(),
                        inner.getConditionConnectionName(), vars, 1);

                if (!isTrue(value)) {
                    log(1, Utils.format("Scenario %1 skipped: its condition is false", new String[]{inner.getName()}));

                    return;
                }
            }

            if (!isLoop(inner)) {
                executeScenario(inner, vars);

                return;
            }

            // All iterations are computed before any of them runs, so a query loop sees its rows
            // as they were at that moment.
            List<Map<String, Object>> iterations = getLoopIterations(inner, vars);

            List<Callable<Void>> calls = new ArrayList<Callable<Void>>();

            for (int index = 0; index < iterations.size(); index++) {
                // A final copy of the index for the lambda. Each call gets its own iteration's
                // values.
                final int theIndex = index;

                calls.add(() -> {
                    executeIteration(inner, vars, iterations.get(theIndex), theIndex);

                    return null;
                });
            }

            // iterations of a scenario without code share it, so they run one by one
            if (inner.getLoopThreads() > 1 && !Utils.isNothing(inner.getCode()))
                invokeAll(calls, inner.getLoopThreads());
            else
                for (Callable<Void> call : calls)
                    call.call();

            // a loop whose code is a script returning true runs while the script stays true
            if (isWhileLoop(inner, iterations))
                for (int index = iterations.size(); ; index++) {
                    // index carries on from the iterations already run. With a maximum of 5 and
                    // one first iteration, passes 1 to 4 run and the loop stops at index 5, for at
                    // most 5 runs in all.
                    if (inner.getMaxLoopIterations() > 0 && index >= inner.getMaxLoopIterations())
                        break;

                    Map<String, Object> values = new LinkedHashMap<String, Object>();

                    // The loop variable of a while pass is its 1-based number: the second pass
                    // gets 2.
                    values.put(loopVarName(inner), index + 1);

                    ListHashMap<String, Variable> iterationVars = withValues(vars, values, index);

                    // The loop code is evaluated again before each pass, with that pass's value
                    // and index bound. The loop ends at the first result isTrue rejects.
                    if (!isTrue(evaluate(inner.getLoopCode(), inner.getLoopLang(), inner.getLoopConnectionName(),
                            iterationVars, 1)))
                        break;

                    executeIteration(inner, vars, values, index);
                }
        }

        private void executeIteration(Scenario inner, ListHashMap<String, Variable> vars, Map<String, Object> values,
                                      int index) throws Exception {
            // The variables are built once and reused by every retry of this iteration.
            ListHashMap<String, Variable> iterationVars = withValues(vars, values, index);

            // attempt counts from 0 and the loop exits on success. With a retry count of 2 an
            // iteration runs at most three times.
            for (int attempt = 0; ; attempt++) {
                // every iteration runs a scenario of its own, parsed again from its code
                Scenario copy = Utils.isNothing(inner.getCode()) ? inner :
                        _factory.parseScenario(_config, inner.getCode(), inner.getAction());

                // The parsed copy takes the action of the scenario it came from. For a scenario
                // without code the copy is the scenario itself.
                copy.setAction(inner.getAction());

                try {
                    log(1, Utils.format("Scenario %1, iteration %2", new String[]{inner.getName(),
                            String.valueOf(index + 1)}));

                    executeScenario(copy, iterationVars);

                    return;
                } catch (Exception ex) {
                    // Once the retries are used up, the last exception goes to the caller,
                    // stopping the loop or its parallel group.
                    if (attempt >= inner.getLoopRetries())
                        throw ex;

                    log(2, Utils.format("Scenario %1, iteration %2 failed, retrying", new String[]{inner.getName(),
                            String.valueOf(index + 1)}), ex);

                    // Thread.sleep takes milliseconds, so the delay is read as milliseconds.
                    if (inner.getLoopDelayBetweenRetries() > 0)
                        Thread.sleep(inner.getLoopDelayBetweenRetries());
                }
            }
        }

        private boolean isLoop(Scenario inner) {
            // Any one of loop code, a file pattern or a positive count makes a loop. A count of 0
            // with neither of the others runs the scenario once.
            return !Utils.isNothing(inner.getLoopCode()) || !Utils.isNothing(inner.getLoopVarPattern())
                    || inner.getLoopCount() > 0;
        }

        private boolean isWhileLoop(Scenario inner, List<Map<String, Object>> iterations) {
            // The " while" key starts with a space, so withValues never turns it into a variable.
            // It only marks a script loop that returned true.
            return iterations.size() == 1 && Boolean.TRUE.equals(iterations.get(0).get(" while"));
        }

        private String loopVarName(Scenario inner) {
            return !Utils.isNothing(inner.getLoopVarName()) ? inner.getLoopVarName() : DEFAULT_LOOP_VAR;
        }

        /**
         * @return the values of each iteration: a row of the loop's query (every column, and the
         * loop field or first column as the loop variable), an element of what the loop's script
         * returned (a number n gives 1..n; true a loop that runs while the script is true), a file
         * of the loop connection matching the pattern, or 1..loop count.
         */
        private List<Map<String, Object>> getLoopIterations(Scenario inner, ListHashMap<String, Variable> vars)
                throws Exception {
            List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();

            String varName = loopVarName(inner);

            if (!Utils.isNothing(inner.getLoopCode())) {
                if (isSql(inner.getLoopLang(), inner.getLoopConnectionName())) {
                    // maxRows 0 fetches the whole result.
                    List<Object[]> rows = query(inner.getLoopCode(), inner.getLoopConnectionName(), vars, 0);

                    // The last element of the query result is read as the column names and taken
                    // off, so only data rows remain.
                    Object[] names = rows.remove(rows.size() - 1);

                    for (Object[] row : rows) {
                        Map<String, Object> values = new LinkedHashMap<String, Object>();

                        // The first column is the loop value unless a column matches the loop
                        // field, ignoring case. With columns ID and NAME and loop field "name",
                        // the value is NAME.
                        Object loopValue = row.length > 0 ? row[0] : null;

                        for (int col = 0; col < names.length; col++) {
                            // Every column also becomes an iteration variable named as its column.
                            values.put((String) names[col], row[col]);

                            if (((String) names[col]).equalsIgnoreCase(inner.getLoopField()))
                                loopValue = row[col];
                        }

                        values.put(varName, loopValue);

                        ret.add(values);
                    }
                } else {
                    // A script loop gets no connection, even when the scenario names a loop
                    // connection.
                    Object result = evaluate(inner.getLoopCode(), inner.getLoopLang(), null, vars, 0);

                    // true gives one marked iteration that goes on as a while loop, false gives
                    // none, and any other result goes through toList.
                    if (Boolean.TRUE.equals(result)) {
                        Map<String, Object> values = new LinkedHashMap<String, Object>();

                        values.put(varName, 1);
                        values.put(" while", Boolean.TRUE);

                        ret.add(values);
                    } else if (!Boolean.FALSE.equals(result))
                        for (Object item : toList(result))
                            ret.add(Collections.<String, Object>singletonMap(varName, item));
                }
            } else if (!Utils.isNothing(inner.getLoopVarPattern())) {
                // A file-pattern loop lists files on the loop connection. When the loop names no
                // connection, it uses the source connection.
                Alias alias = getAlias(inner.getLoopConnectionName(), EtlConfig.SOURCE_CONNECTION_NAME);

                for (String file : FileManagerTask.listFiles(alias, inner.getLoopVarPattern()))
                    ret.add(Collections.<String, Object>singletonMap(varName, file));
            } else
                for (int index = 1; index <= inner.getLoopCount(); index++)
                    ret.add(Collections.<String, Object>singletonMap(varName, index));

            // Excess iterations are cut: a maximum of 3 over 10 rows keeps the first 3. The
            // sublist is copied so the result does not depend on the full list.
            if (inner.getMaxLoopIterations() > 0 && ret.size() > inner.getMaxLoopIterations())
                return new ArrayList<Map<String, Object>>(ret.subList(0, inner.getMaxLoopIterations()));

            return ret;
        }

        private ListHashMap<String, Variable> withValues(ListHashMap<String, Variable> vars, Map<String, Object> values,
                                                         int index) {
            // A new map each time, so one iteration's values never reach another iteration or the
            // parent.
            ListHashMap<String, Variable> ret = new ListHashMap<String, Variable>();

            if (vars != null)
                ret.putAll(vars);

            for (Map.Entry<String, Object> value : values.entrySet())
                if (!value.getKey().startsWith(" "))
                    ret.put(value.getKey(), new Variable(value.getKey(), toText(value.getValue())));

            ret.put(LOOP_INDEX_VAR, new Variable(LOOP_INDEX_VAR, String.valueOf(index + 1)));

            return ret;
        }

        /**
         * Gives the variables that have SQL or a script their value, in order (load-function
         * variables excepted).
         */
        private void evaluateVariables(Context ctx) throws Exception {
            // Iterates a copy in map order while evaluating against the live map. A later
            // variable's code therefore sees the values already set on earlier ones.
            for (Variable var : new ArrayList<Variable>(ctx._vars.values())) {
                // Variables without code keep their value. Variables with a function attribute are
                // left to TableLoader, which turns them into function calls per record.
                if (Utils.isNothing(var.getCode()) || !Utils.isNothing(var.getAttrValue("function")))
                    continue;

                try {
                    // At most one row is read, and the result is stored as text.
                    var.setValue(toText(evaluate(var.getCode(), var.getAttrValue("lang"),
                            var.getAttrValue("connection"), ctx._vars, 1)));
                } catch (Exception ex) {
                    // A tolerant variable keeps its old value and the run goes on with a warning.
                    // Any other failure stops the scenario.
                    if (!var.isTolerate())
                        throw new Exception(Utils.format("Cannot get the value of variable %1: %2",
                                new String[]{var.getName(), ex.getMessage()}), ex);

                    warning(Utils.format("Variable %1 keeps its value: %2", new String[]{var.getName(),
                            ex.getMessage()}));
                }

                // A global variable's value, new or kept, is also stored in the configuration,
                // where later scenarios of the request can read it.
                if (var.isGlobal())
                    _config.setValue(var.getName(), var.getValue());
            }
        }

        // ------------------------------------------------------------------- blocks

        private void executeBlocks(Context ctx) throws Exception {
            Scenario scenario = ctx._scenario;
            int action = scenario.getAction();

            // Data sets are persisted when the action is extract only or when the scenario's
            // persist setting says save, ignoring case.
            boolean persist = action == EtlConfig.EXTRACT_ACTION
                    || Scenario.SAVE_ACTION.equalsIgnoreCase(scenario.getOnPersist());

            List<Source> sources = scenario.getSources() != null ? scenario.getSources().getList() :
                    new ArrayList<Source>();
            List<Destination> destinations = scenario.getDestinations() != null ?
                    scenario.getDestinations().getList() : new ArrayList<Destination>();

            // Each block is linked to the scenario object running now. For loops with code, that
            // is a fresh copy per iteration.
            for (Block block : sources)
                block.setScenario(scenario);

            for (Block block : destinations)
                block.setScenario(scenario);

            // a source a streaming destination loads is extracted while it loads, unless it is
            // persisted, read from what was persisted, or loaded by other destinations too
            if (action == EtlConfig.EXTRACT_AND_LOAD_ACTION && !persist) {
                // Counts how many enabled, non-single destinations use each source, keyed by
                // identity.
                Map<Source, Integer> users = new IdentityHashMap<Source, Integer>();

                // A source is deferred only when exactly one destination uses it and that
                // destination streams. A source shared by two destinations is extracted up front,
                // because both need its full data set.
                for (Destination destination : destinations)
                    if (destination.isEnabled() && !destination.isSingle() && destination.getSourceToUse() != null)
                        users.merge(destination.getSourceToUse(), 1, Integer::sum);

                // only a source no other destination needs
                for (Destination destination : destinations)
                    if (destination.isEnabled() && destination.isStream() && !destination.isSingle()
                            && destination.getSourceToUse() != null && destination.getSourceToUse().isEnabled()
                            && users.get(destination.getSourceToUse()) == 1)
                        ctx._deferred.add(destination.getSourceToUse());
            }

            List<Block> toExtract = new ArrayList<Block>();

            // Deferred sources are left out here; load extracts them when their destination runs.
            for (Source source : sources)
                if (source.isEnabled() && !ctx._deferred.contains(source))
                    toExtract.add(source);

            if (EtlUtils.isExtract(action)) {
                runBlocks(ctx, toExtract);

                // Every extracted source with a data set is written to its persist file, after all
                // sources have been extracted.
                if (persist)
                    for (Block source : toExtract)
                        if (source.getDataSet() != null)
                            persist(scenario, source, source.getDataSet());
            } else if (EtlUtils.isLoad(action))
                for (Block source : toExtract) {
                    // A load-only run takes each source's data set from its persist file and marks
                    // it extracted, so load uses it as is.
                    source.setDataSet(readPersisted(scenario, (Source) source));

                    ((Source) source).setExtracted(true);
                }

            // An extract-only run stops here, without loading.
            if (!EtlUtils.isLoad(action))
                return;

            List<Block> toLoad = new ArrayList<Block>();

            // After blocks are skipped here; executeAfterBlocks runs them once the main part is
            // done.
            for (Destination destination : destinations)
                if (destination.isEnabled() && destination.getBlockType() != Block.BlockType.AFTER_BLOCK)
                    toLoad.add(destination);

            runBlocks(ctx, toLoad);

            // The destinations' data sets (whatever their post tasks left) are persisted when the
            // save setting says save.
            if (Scenario.SAVE_ACTION.equalsIgnoreCase(scenario.getOnSave()))
                for (Block destination : toLoad)
                    if (destination.getDataSet() != null)
                        persist(scenario, destination, destination.getDataSet());
        }

        /**
         * Runs the blocks in order; neighbours marked parallel run together, each with connections
         * of its own.
         */
        private void runBlocks(Context ctx, List<Block> blocks) throws Exception {
            // Uses the same grouping rule as nested scenarios: consecutive parallel blocks run
            // together, and a non-parallel block waits for the group before it.
            List<Block> group = new ArrayList<Block>();

            for (Block block : blocks) {
                if (block.isParallel()) {
                    group.add(block);

                    continue;
                }

                runBlockGroup(ctx, group);
                group.clear();

                runBlock(ctx, block);
            }

            runBlockGroup(ctx, group);
        }

        private void runBlockGroup(Context ctx, List<Block> group) throws Exception {
            if (group.isEmpty())
                return;

            if (group.size() == 1) {
                runBlock(ctx, group.get(0));

                return;
            }

            List<Callable<Void>> calls = new ArrayList<Callable<Void>>();

            for (Block block : group)
                calls.add(() -> {
                    // A parallel block gets its own connections but shares the variables, the
                    // initialized tasks and the deferred sources. Its work commits or rolls back
                    // on its own, apart from the scenario's.
                    Context own = new Context(ctx._scenario, ctx._vars, ctx._initialized, ctx._deferred);

                    try {
                        runBlock(own, block);

                        own.commit();
                    } catch (Exception ex) {
                        own.rollback();

                        throw ex;
                    } finally {
                        own.release();
                    }

                    return null;
                });

            invokeAll(calls, group.size());
        }

        private void runBlock(Context ctx, Block block) throws Exception {
            // The kill check before each block stops a killed request between blocks even when no
            // records flow.
            checkKilled();

            // The recorder's snapshot names the running block as scenario/block.
            _running.setSnapshot(ctx._scenario.getName() + "/" + block.getName());

            Savepoint savepoint = null;
            Connection con = null;

            try {
                // A savepoint is taken only for a block that tolerates failure and uses a database
                // connection without auto-commit. A failure then undoes just this block's changes.
                // When the driver cannot set one, a tolerated failure leaves the block's partial
                // changes in the transaction.
                if (block.isIgnoreException() && !block.noConnection()) {
                    Alias alias = getBlockAlias(block);

                    if (alias != null && alias.isDbConnection()) {
                        con = ctx.getConnection(getBlockConnectionName(block), alias);

                        if (!con.getAutoCommit())
                            try {
                                savepoint = con.setSavepoint();
                            } catch (Exception ex) {
                                savepoint = null;
                            }
                    }
                }

                if (block instanceof Source)
                    extract(ctx, (Source) block, null);
                else
                    load(ctx, (Destination) block);

                // With commit-each-block set, every block commits its connections as soon as it
                // succeeds.
                if (ctx._scenario.isCommitEachBlock())
                    ctx.commit();
            } catch (Exception ex) {
                // The on-exception tasks run before the rethrow decision, so they run whether or
                // not the failure is tolerated.
                runOnExceptionTasks(ctx, block, false);

                if (!block.isIgnoreException())
                    throw ex;

                if (savepoint != null)
                    con.rollback(savepoint);

                // The warning uses the exception's toString when its message is empty, so the text
                // is never blank.
                warning(Utils.format("%1 failed, going on: %2", new String[]{block.getName(),
                        Utils.isNothing(ex.getMessage()) ? ex.toString() : ex.getMessage()}));
            }
        }

        /**
         * Runs the after blocks: their tasks when the scenario succeeded (and their final
         * on-exception tasks), their on-exception tasks when it failed.
         */
        private void executeAfterBlocks(Context ctx, Exception failure) throws Exception {
            // Only enabled destinations of the after-block type run here, in their order.
            Scenario scenario = ctx._scenario;

            if (scenario.getDestinations() == null)
                return;

            for (Destination block : scenario.getDestinations().getList()) {
                if (!block.isEnabled() || block.getBlockType() != Block.BlockType.AFTER_BLOCK)
                    continue;

                block.setScenario(scenario);

                if (failure != null) {
                    // When the scenario failed, only the on-exception tasks run; the before and
                    // post tasks are skipped.
                    runOnExceptionTasks(ctx, block, false);

                    continue;
                }

                // On success the before tasks get no data set and the post tasks get the block's
                // data set. Then the on-exception tasks marked final run.
                runTasks(ctx, block, block.getBeforeEtlTasks(), null, -1);
                runTasks(ctx, block, block.getPostTasks(), block.getDataSet(), -1);

                runOnExceptionTasks(ctx, block, true);
            }
        }

        /**
         * Runs the block's on-exception tasks (only the final ones when finalOnly); their own
         * failures are logged, not thrown.
         */
        private void runOnExceptionTasks(Context ctx, Block block, boolean finalOnly) {
            if (block.getOnExceptionTasks() == null)
                return;

            for (Task task : block.getOnExceptionTasks().getList()) {
                // With finalOnly, tasks not marked final are skipped. The caller passes true on
                // success, so only final ones run there.
                if (finalOnly && !task.isFinal())
                    continue;

                try {
                    // AFTER_SCOPE sends each task to executePostTask.
                    runTask(ctx, block, task, Task.AFTER_SCOPE, block.getDataSet(), -1);
                } catch (Exception ex) {
                    // Only logged; the loop goes on, so every task gets its turn and the original
                    // failure stays the one reported.
                    log(3, Utils.format("Task %1 of %2 failed", new String[]{task.getName(), block.getName()}), ex);
                }
            }
        }

        // ------------------------------------------------------------------ extract

        /**
         * Extracts the source's data set, running its tasks. With a consumer, each record is
         * handed on as soon as it is read and then dropped.
         */
        private DataSet extract(Context ctx, Source source, Loader consumer) throws Exception {
            EtlMetricsTracker tracker = ctx._scenario.getEtlMetricsTracker();

            if (source.isMetricsEnabled())
                tracker.extractStarted(source.getName());

            // A block without a connection gets no alias. Such a source only runs its tasks.
            Alias alias = source.noConnection() ? null : getBlockAlias(source);

            DataSet dataSet = new DataSet(source.getName());

            dataSet.setOwnerName(source.getOwnerName());
            dataSet.setObjectName(source.getObjectName());

            Extraction extraction = new Extraction(ctx, source, consumer);

            try {
                // A missing connection is an error, unless the source is marked empty. An empty
                // source with a missing connection goes on with no data.
                if (alias == null && !source.noConnection() && !source.isEmpty())
                    throw new Exception(Utils.format("Connection %1 of %2 is not defined",
                            new String[]{getBlockConnectionName(source), source.getName()}));

                Driver driver = getDriver(ctx, source, alias);

                dataSet.setDriver(driver);

                // Stored before the tasks run, so before tasks reaching the block see this data
                // set.
                source.setDataSet(dataSet);

                runTasks(ctx, source, source.getBeforeEtlTasks(), dataSet, -1);

                if (alias != null) {
                    int limit = getLimit(source);

                    // Plain JDBC is used only for a database connection without a connector class.
                    // Everything else goes through a connector.
                    if (alias.isDbConnection() && Utils.isNothing(source.getConnectorClassName()))
                        extractSql(ctx, source, alias, driver, dataSet, limit, extraction);
                    else
                        extractWithConnector(ctx, source, alias, driver, dataSet, limit, extraction);
                }

                // Extraction.start runs only once, so this call only matters when no record
                // arrived to start it. An empty result still calls the consumer's start.
                extraction.start(dataSet);

                // A post task may hand back a new data set, which then replaces the extracted one.
                DataSet result = runTasks(ctx, source, source.getPostTasks(), dataSet, -1);

                if (result != null)
                    dataSet = result;

                source.setDataSet(dataSet);
                source.setExtracted(true);

                // The consumer finishes with the final data set. For a streamed source the records
                // already handed on were dropped from it.
                if (consumer != null)
                    consumer.finish(dataSet);

                if (source.isMetricsEnabled()) {
                    // The count covers kept records only; records an inline task skipped are not
                    // counted.
                    tracker.extractFinished(source.getName(), extraction._count, null);
                    tracker.get(source.getName()).setLastReadFile(dataSet.getFileNameToRead());
                }

                log(1, Utils.format("%1: %2 records extracted", new String[]{source.getName(),
                        String.valueOf(extraction._count)}));

                return dataSet;
            } catch (Exception ex) {
                if (source.isMetricsEnabled())
                    tracker.extractFinished(source.getName(), extraction._count, ex);

                throw ex;
            }
        }

        private int getLimit(Source source) {
            int limit = source.getLimit();

            Integer global = _config.getGlobalRowLimit();

            // The smaller positive limit wins. Source 100 with global 50 gives 50, and source 0
            // with global 50 gives 50. A global limit of null or 0 or less leaves the source's
            // limit.
            if (global != null && global > 0 && (limit <= 0 || global < limit))
                limit = global;

            return limit;
        }

        private void extractSql(Context ctx, Source source, Alias alias, Driver driver, DataSet dataSet, int limit,
                                Extraction extraction) throws Exception {
            Connection con = ctx.getConnection(getBlockConnectionName(source), alias);

            // mergeSqlWithVars fills this map when the source's "using" asks for bind variables.
            Map<String, Object> bindVariables = new HashMap<String, Object>();

            String sql = EtlUtils.mergeSqlWithVars(_config, source.getSql(), source.getAttribute("using"),
                    blockVars(ctx, source), bindVariables);

            // Without SQL, the source reads the whole table named by getTableName.
            if (Utils.isNothing(sql))
                sql = "select * from " + getTableName(source, driver);

            List<String> stmts = EtlUtils.splitSql(sql);

            // all but the last statement prepare the query
            for (int index = 0; index < stmts.size() - 1; index++) {
                ctx._code = stmts.get(index);

                EtlUtils.executeScript(con, stmts.get(index), bindVariables);
            }

            // If splitting yields no statements, the whole merged SQL is used as the query.
            String query = stmts.isEmpty() ? sql : stmts.get(stmts.size() - 1);

            ctx._code = query;

            // Turns named binds into a positional statement: the key is the SQL with ? marks and
            // the value holds the values in mark order.
            TypedKeyValue<String, List<Object>> positional = EtlUtils.toPositionalSql(query, bindVariables);

            try (PreparedStatement st = con.prepareStatement(positional.getKey())) {
                for (int index = 0; index < positional.getValue().size(); index++)
                    st.setObject(index + 1, positional.getValue().get(index));

                if (limit > 0)
                    st.setMaxRows(limit);

                // The source's fetch size overrides the connection's; 0 or less on both leaves the
                // driver default.
                int fetchSize = source.getFetchSize() > 0 ? source.getFetchSize() : alias.getFetchSize();

                if (fetchSize > 0)
                    st.setFetchSize(fetchSize);

                boolean hasResultSet = st.execute();

                // Standard JDBC stepping: update counts from leading statements are skipped until
                // a result set comes or getUpdateCount returns -1 with no result.
                while (!hasResultSet && st.getUpdateCount() != -1)
                    hasResultSet = st.getMoreResults();

                // Nothing is read and the data set gets no fields; extract then starts the
                // consumer with that empty data set.
                if (!hasResultSet)
                    return;

                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData meta = rs.getMetaData();

                    int columns = meta.getColumnCount();

                    int[] types = new int[columns];

                    for (int col = 1; col <= columns; col++) {
                        dataSet.addField(SqlUtils.getFieldDef(meta, col));

                        // The column types are kept so each value is read by its JDBC type.
                        types[col - 1] = meta.getColumnType(col);
                    }

                    // The consumer starts once the fields are known, before the first row, so it
                    // can build its insert from them.
                    extraction.start(dataSet);

                    while (rs.next()) {
                        // Guards the limit as well as setMaxRows, for drivers that ignore it.
                        if (limit > 0 && extraction._count >= limit)
                            break;

                        DataSetRecord record = new DataSetRecord();

                        for (int col = 1; col <= columns; col++)
                            record.add(SqlUtils.getValue(rs, col, types[col - 1]));

                        // A record the data set refuses is neither counted nor handed on.
                        if (!dataSet.addRecord(record))
                            continue;

                        // handle returns false after a STOP task, which ends reading; the rows
                        // still unread are dropped.
                        if (!extraction.handle(dataSet, record))
                            break;
                    }
                }
            }
        }

        private void extractWithConnector(Context ctx, Source source, Alias alias, Driver driver, DataSet dataSet,
                                          int limit, Extraction extraction) throws Exception {
            // The connector class is the source's, else the connection's, else the text connector.
            String className = first(source.getConnectorClassName(), first(alias.getConnectorClassName(),
                    DEFAULT_CONNECTOR));

            @SuppressWarnings("unchecked")
            DataSetConnector<DataSetConnectorParams, ?> connector =
                    (DataSetConnector<DataSetConnectorParams, ?>) ObjectFactory.instance().get(className, true);

            DataSetConnectorParams params = connector.getDataSetConnectorParams();

            // With no bind map, variables are put into the query as text.
            String sql = EtlUtils.mergeSqlWithVars(_config, source.getSql(), null, blockVars(ctx, source), null);

            Alias theAlias = alias;

            // the query goes to the connector on a copy, so the connection stays as it was
            if (!Utils.isNothing(sql)) {
                // The copy carries the query, so the shared connection definition stays unchanged
                // for other blocks.
                theAlias = alias.copy(alias.getName());
                theAlias.setQuery(sql);
            }

            params.init(theAlias);

            // The source's own parameters, with variables merged in, are applied after the
            // connection's.
            if (source.getConnectorParams() != null && !source.getConnectorParams().isEmpty())
                params.init(mergeParams(ctx, source, source.getConnectorParams()));

            if (limit > 0)
                params.setMaxRows(limit);

            params.setLogStep(_config.getLogStep());
            // A log step of 0 or less makes the connector silent.
            params.setSilent(_config.getLogStep() <= 0);

            // An empty source lets the connector accept missing input. A validation failure then
            // becomes a warning below.
            if (source.isEmpty())
                params.setIgnoreEmpty(true);

            // Each record the connector adds goes through the same Extraction as SQL rows. The
            // first one also starts the consumer.
            params.setAddRecordCallback((theDataSet, theDriver, record, row, crudAction, target) -> {
                extraction.start(theDataSet);

                if (!extraction.handle(theDataSet, record))
                    throw new Exception(STOP_MSG);
            });

            // A connector failure reports the class name as the failing code.
            ctx._code = className;

            ConnectorResult result = (ConnectorResult) connector.populate(params, dataSet, driver);

            if (result != null && result.getRetCode() != ConnectorResult.OK_CODE) {
                // A validation failure is only a warning when empty input was allowed; every other
                // non-OK result stops the extract.
                if (result.getRetCode() == ConnectorResult.VALIDATION_FAILED_CODE && params.isIgnoreEmpty())
                    warning(Utils.format("%1: %2", new String[]{source.getName(), result.getResult()}));
                else
                    throw new Exception(Utils.format("%1: %2", new String[]{source.getName(), result.getResult()}));
            }
        }

        /**
         * What a source does with each record it reads: inline tasks, the consumer, counting,
         * progress and kill checks.
         */
        private final class Extraction {
            final Context _ctx;
            final Source _source;
            final Loader _consumer;
            /**
             * Records kept after the inline tasks; drives the row numbers, progress and log steps.
             */
            long _count;
            /**
             * start is called from the SQL path, the connector callback and extract, and this flag
             * keeps the consumer's start to one call.
             */
            boolean _started;

            Extraction(Context ctx, Source source, Loader consumer) {
                _ctx = ctx;
                _source = source;
                _consumer = consumer;
            }

            void start(DataSet dataSet) throws Exception {
                if (_started)
                    return;

                _started = true;

                if (_consumer != null)
                    _consumer.start(dataSet);
            }

            /**
             * @return false to stop reading
             */
            boolean handle(DataSet dataSet, DataSetRecord record) throws Exception {
                // Searches from the end, since a new record is normally the last one. It gives -1
                // when the data set does not hold the record, and then nothing is removed.
                int index = indexOf(dataSet, record);

                ListHashMap<String, Task> inlineTasks = _source.getInlineTasks();

                if (inlineTasks != null) {
                    for (Task task : inlineTasks.getList()) {
                        TaskResult result = runTask(_ctx, _source, task, Task.INLINE_SCOPE, dataSet, index);

                        // A task that returns nothing counts as CONTINUE.
                        TaskResult.TaskResultCode code = result != null ? result.getResult() :
                                TaskResult.TaskResultCode.CONTINUE;

                        if (code == TaskResult.TaskResultCode.SKIP) {
                            // SKIP drops the record and reading goes on, without counting it.
                            remove(dataSet, index);

                            return true;
                        }

                        if (code == TaskResult.TaskResultCode.STOP) {
                            // STOP drops the record and ends reading.
                            remove(dataSet, index);

                            return false;
                        }
                    }
                }

                _count++;

                if (_consumer != null) {
                    // The consumer gets the 0-based row: the third kept record gets row 2. The
                    // record is then removed, so a streamed source does not grow in memory.
                    _consumer.load(dataSet, record, _count - 1);

                    remove(dataSet, index);
                }

                if (_count % KILL_CHECK_STEP == 0) {
                    // Every 1000 kept records a kill stops reading, and progress is reported in
                    // steps of 1000.
                    checkKilled();

                    _running.recordsProcessed(KILL_CHECK_STEP);
                }

                // With a log step of 10000, progress is logged at 10000, 20000 and so on.
                if (_config.getLogStep() > 0 && _count % _config.getLogStep() == 0)
                    log(1, Utils.format("%1: %2 records", new String[]{_source.getName(), String.valueOf(_count)}));

                return true;
            }

            private int indexOf(DataSet dataSet, DataSetRecord record) {
                DataSetData data = dataSet.getData();

                for (int index = data.size() - 1; index >= 0; index--)
                    if (data.get(index) == record)
                        return index;

                return -1;
            }

            private void remove(DataSet dataSet, int index) {
                if (index >= 0)
                    dataSet.getData().remove(index);
            }
        }

        // --------------------------------------------------------------------- load

        private void load(Context ctx, Destination destination) throws Exception {
            EtlMetricsTracker tracker = ctx._scenario.getEtlMetricsTracker();

            if (destination.isMetricsEnabled())
                tracker.loadStarted(destination.getName());

            // Declared outside the try so the catch can abandon whatever the loader left open.
            Loader loader = null;

            try {
                Alias alias = destination.noConnection() ? null : getBlockAlias(destination);

                // Unlike extract, a missing connection fails the load even for a destination whose
                // source is empty.
                if (alias == null && !destination.noConnection())
                    throw new Exception(Utils.format("Connection %1 of %2 is not defined",
                            new String[]{getBlockConnectionName(destination), destination.getName()}));

                Driver driver = getDriver(ctx, destination, alias);

                // A single destination has no source: its loader runs once with no records.
                Source source = destination.isSingle() ? null : destination.getSourceToUse();

                // Before tasks see the source's data set, or null when the destination is single.
                // For a deferred source not yet extracted, this is also null, as executeScenario
                // cleared it.
                runTasks(ctx, destination, destination.getBeforeEtlTasks(), source != null ?
                        source.getDataSet() : null, -1);

                if (alias != null) {
                    // The loader is a connector when the connection is not a database or the
                    // destination names a connector class. It is SQL when there is no source or
                    // the destination has its own SQL. Otherwise it loads a table.
                    if (!alias.isDbConnection() || !Utils.isNothing(destination.getConnectorClassName()))
                        loader = new ConnectorLoader(ctx, destination, alias, driver);
                    else if (source == null || !Utils.isNothing(destination.getSql()))
                        loader = new SqlLoader(ctx, destination, alias, source == null);
                    else
                        loader = new TableLoader(ctx, destination, alias, driver);
                }

                DataSet dataSet = null;

                if (source != null) {
                    // A deferred source is extracted now, streaming each record into the loader.
                    // Without a loader a CountingLoader takes them, so records still flow and are
                    // counted. extract itself calls the consumer's start and finish.
                    if (ctx._deferred.contains(source) && !source.isExtracted())
                        dataSet = extract(ctx, source, loader != null ? loader : new CountingLoader());
                    else {
                        dataSet = source.getDataSet();

                        // A missing data set is an error unless the source is empty or disabled.
                        // Then the loader starts with null.
                        if (dataSet == null && !source.isEmpty() && source.isEnabled())
                            throw new Exception(Utils.format("Source %1 of %2 has no data",
                                    new String[]{source.getName(), destination.getName()}));

                        if (loader != null) {
                            loader.start(dataSet);

                            if (dataSet != null)
                                for (int row = 0; row < dataSet.getRecordCount(); row++) {
                                    loader.load(dataSet, dataSet.getRecord(row), row);

                                    // The kill check runs every 1000 rows loaded from an already
                                    // extracted data set.
                                    if ((row + 1) % KILL_CHECK_STEP == 0)
                                        checkKilled();
                                }

                            loader.finish(dataSet);
                        }
                    }
                } else if (loader != null) {
                    // Without a source the loader only starts and finishes. SqlLoader runs its SQL
                    // once in finish.
                    loader.start(null);
                    loader.finish(null);
                }

                // The destination's data set is its source's until a post task hands back another.
                destination.setDataSet(dataSet);

                DataSet result = runTasks(ctx, destination, destination.getPostTasks(), dataSet, -1);

                if (result != null)
                    destination.setDataSet(result);

                // A destination without a connection has no loader, so it reports 0 loaded.
                long count = loader != null ? loader.getCount() : 0;

                if (destination.isMetricsEnabled())
                    tracker.loadFinished(destination.getName(), count, null);

                log(1, Utils.format("%1: %2 records loaded", new String[]{destination.getName(), String.valueOf(count)}));
            } catch (Exception ex) {
                // Abandon comes first, so files and statements are closed before the metrics
                // record the failure.
                abandon(loader);

                if (destination.isMetricsEnabled())
                    tracker.loadFinished(destination.getName(), loader != null ? loader.getCount() : 0, ex);

                throw ex;
            }
        }

        /**
         * Closing errors are logged, not thrown, so the load's own exception reaches the caller.
         */
        private void abandon(Loader loader) {
            try {
                if (loader != null)
                    loader.abandon();
            } catch (Exception ex) {
                log(2, "Error closing the loader", ex);
            }
        }

        /**
         * Only counts: the consumer of a streamed source whose destination writes nowhere.
         */
        private final class CountingLoader implements Loader {
            /**
             * Incremented once per record handed to load.
             */
            long _count;

            public void start(DataSet dataSet) {
            }

            public void load(DataSet dataSet, DataSetRecord record, long row) {
                _count++;
            }

            public void finish(DataSet dataSet) {
            }

            public long getCount() {
                return _count;
            }
        }

        /**
         * Loads records into a table: creates, re-creates or alters it as the destination asks,
         * then inserts the records with a prepared statement, in batches, committing every so many
         * records when the destination (or the configuration) sets a commit interval. When variables
         * of the destination name a function (attribute "function") of the driver's functions class
         * (see DefFunctions), each record is loaded by a block of its own (see getFunctionsBlock).
         */
        private final class TableLoader implements Loader {
            final Context _ctx;
            final Destination _destination;
            final Alias _alias;
            final Driver _driver;
            /**
             * The destination's interval when it is 0 or more, else the configuration's. 0 means
             * no commits during the load.
             */
            final int _commitInterval;
            Connection _con;
            PreparedStatement _st;
            /**
             * Positions in the data set of the fields that are inserted, in insert order, with
             * their SQL types in _types.
             */
            int[] _columns;
            int[] _types;
            /**
             * True when the driver reports batch support. Records are then queued, otherwise each
             * one runs at once.
             */
            boolean _batch;
            /**
             * Queued rows not yet sent. flush sends them and resets this to 0.
             */
            int _pending;
            long _count;
            String _table;
            DefFunctions _functions;
            final ListHashMap<String, Variable> _functionVars = new ListHashMap<String, Variable>();

            TableLoader(Context ctx, Destination destination, Alias alias, Driver driver) {
                _ctx = ctx;
                _destination = destination;
                _alias = alias;
                _driver = driver;
                _commitInterval = destination.getCommitInterval() >= 0 ? destination.getCommitInterval() :
                        _config.getCommitInterval();
            }

            public void start(DataSet dataSet) throws Exception {
                // The connection is opened even when there is nothing to insert, so table actions
                // and commits use it.
                _con = _ctx.getConnection(getBlockConnectionName(_destination), _alias);

                // With no fields no statement is made. load then ignores every record and the
                // count stays 0.
                if (dataSet == null || dataSet.getFieldCount() == 0)
                    return;

                String table = getTableName(_destination, _driver);

                List<String> existing = null;

                // The table's columns are looked up only when the destination may create,
                // re-create or alter it. null means the table was not found.
                if (_destination.isCreate() || _destination.isReCreate() || _destination.isAlter())
                    existing = getColumns(_con, table);

                // Re-creating drops an existing table. The code then treats it as missing, so it
                // is created below.
                if (existing != null && _destination.isReCreate()) {
                    execute(_driver.getDropSql("table", table));

                    existing = null;
                }

                if (existing == null && (_destination.isCreate() || _destination.isReCreate())) {
                    execute(_driver.getCreateTableSql(table, dataSet, false, _alias.getJdbcDriverClass(), _config));

                    // Read again after creating, so the insert uses only columns the new table
                    // really has.
                    existing = getColumns(_con, table);

                    if (_destination.isCreateIndexes())
                        copyIndexes(table);
                } else if (existing != null && _destination.isAlter()) {
                    // Lists the visible fields the table lacks, compared ignoring case, and adds
                    // them. The list is cleared first so it holds only this run's fields.
                    _destination.getMissingFields().clear();

                    for (FieldDef fieldDef : dataSet.getFields().getList())
                        if (fieldDef.isVisible() && !containsIgnoreCase(existing, fieldDef.getNameToUse()))
                            _destination.getMissingFields().add(fieldDef.getNameToUse());

                    if (!_destination.getMissingFields().isEmpty()) {
                        execute(SqlUtils.getAlterTableAddColumns(table, dataSet, _destination.getMissingFields(),
                                _driver));

                        existing = getColumns(_con, table);
                    }
                }

                List<Integer> columns = new ArrayList<Integer>();
                StringBuilder names = new StringBuilder();
                StringBuilder marks = new StringBuilder();

                // When the table's columns are unknown (no create or alter flag), every visible
                // field is inserted.
                for (int col = 0; col < dataSet.getFieldCount(); col++) {
                    FieldDef fieldDef = dataSet.getFieldDef(col);

                    // when the columns of the table are known, only those are loaded
                    if (!fieldDef.isVisible() || (existing != null && !containsIgnoreCase(existing,
                            fieldDef.getNameToUse())))
                        continue;

                    columns.add(col);

                    names.append(names.length() > 0 ? "," : "").append(SqlUtils.getFieldNameWithSpaces(
                            fieldDef.getNameToUse(), _driver.getCharUsedForColumnsWithSpaces(), _driver));
                    marks.append(marks.length() > 0 ? "," : "").append('?');
                }

                // No field matches a column: no statement is made, and records are ignored.
                if (columns.isEmpty())
                    return;

                _columns = new int[columns.size()];
                _types = new int[columns.size()];

                for (int index = 0; index < _columns.length; index++) {
                    _columns[index] = columns.get(index);
                    _types[index] = dataSet.getFieldDef(_columns[index]).getSqlDataType();
                }

                // Fields a and b into table t give: insert into t (a,b) values (?,?).
                String sql = "insert into " + table + " (" + names + ") values (" + marks + ")";

                _ctx._code = sql;

                _batch = _con.getMetaData().supportsBatchUpdates();
                _st = _con.prepareStatement(sql);

                // Destination variables with a function attribute switch every record to a
                // generated block instead of the prepared insert.
                if (_destination.getVariables() != null)
                    for (Variable var : _destination.getVariables().values())
                        if (!Utils.isNothing(var.getAttrValue("function")))
                            _functionVars.put(var.getName(), var);

                // The functions class comes from the driver and is made only when function
                // variables exist.
                _functions = _functionVars.isEmpty() ? null :
                        ObjectFactory.instance().get(_driver.getFunctionsClassName(), true);

                // The destination's data set becomes a copy with the source's fields and this
                // driver. The function calls then read it through the destination.
                if (_functions != null) {
                    // the functions read the record through the destination's data set, in the driver's code
                    DataSet target = new DataSet();

                    target.copyPropertiesFrom(dataSet);
                    target.setFields(dataSet.getFields());
                    target.setDriver(_driver);

                    _destination.setDataSet(target);

                    _table = table;
                }
            }

            public void load(DataSet dataSet, DataSetRecord record, long row) throws Exception {
                if (_st == null)
                    return;

                // With functions, each record runs its own block, and nothing is queued.
                if (_functions != null)
                    execute(getFunctionsBlock(dataSet, record, row));
                else {
                    for (int index = 0; index < _columns.length; index++)
                        setValue(_st, index + 1, _columns[index] < record.size() ? record.get(_columns[index]) : null,
                                _types[index]);

                    if (_batch) {
                        _st.addBatch();
                        _pending++;
                    } else
                        _st.executeUpdate();
                }

                _count++;

                // The batch is sent every 500 queued rows, even without a commit interval.
                if (_pending >= BATCH_SIZE)
                    flush();

                // With an interval of 1000, records 1000 and 2000 each send the batch and then
                // commit, unless the connection auto-commits.
                if (_commitInterval > 0 && _count % _commitInterval == 0) {
                    flush();

                    if (!_con.getAutoCommit())
                        _con.commit();
                }
            }

            public void finish(DataSet dataSet) throws Exception {
                // The statement closes even if the last batch fails; the failure still goes to the
                // caller.
                try {
                    flush();
                } finally {
                    if (_st != null)
                        _st.close();

                    _st = null;
                }
            }

            /**
             * Closes the statement; what is still pending is not run.
             */
            public void abandon() throws Exception {
                // Rows queued but not yet sent are discarded with the statement.
                if (_st != null)
                    _st.close();

                _st = null;
            }

            public long getCount() {
                return _count;
            }

            /**
             * Called before commits and at finish, so every queued row is sent before its
             * transaction ends.
             */
            private void flush() throws Exception {
                if (_pending > 0) {
                    _st.executeBatch();
                    _pending = 0;
                }
            }

            /**
             * @return a PL/pgSQL block that loads the record: it declares a variable for each
             * variable that names a function, typed as the column of its name; runs the functions
             * that run before the insert; inserts the record, each such column taking its variable
             * (the column of an exclude function is left out); then runs the after functions. The
             * block is quoted with a dollar tag that its body does not hold.
             */
            private String getFunctionsBlock(DataSet dataSet, DataSetRecord record, long row) throws Exception {
                List<String> names = new ArrayList<String>();
                List<Object> values = new ArrayList<Object>();
                StringBuilder declare = new StringBuilder();
                StringBuilder before = new StringBuilder();
                StringBuilder after = new StringBuilder();

                // Columns without a function variable, matched by Variable.find, take the record's
                // value converted by the driver for storage.
                for (int index = 0; index < _columns.length; index++) {
                    String name = dataSet.getFieldDef(_columns[index]).getNameToUse();

                    if (Variable.find(_functionVars, name) == null) {
                        names.add(SqlUtils.getFieldNameWithSpaces(name, _driver.getCharUsedForColumnsWithSpaces(),
                                _driver));
                        values.add(_driver.convertValueForStorage(_columns[index] < record.size() ?
                                record.get(_columns[index]) : null, _types[index], true));
                    }
                }

                for (Variable var : _functionVars.values()) {
                    String function = var.getAttrValue("function");
                    String column = SqlUtils.getFieldNameWithSpaces(var.getName(),
                            _driver.getCharUsedForColumnsWithSpaces(), _driver);
                    String varName = _driver.getVarName(var.getName());

                    // Each function variable is declared with the type of the same-named column of
                    // the table, through %TYPE.
                    declare.append(varName).append(' ').append(_table).append('.').append(column).append("%TYPE;\n");

                    // An exclude function gets its variable declared, but its column stays out of
                    // the insert.
                    if (!containsIgnoreCase(Arrays.asList(_functions.getExcludeFunctions()), function)) {
                        names.add(column);
                        values.add(varName);
                    }

                    // A function in neither list runs before the insert, one in the after list
                    // runs after, and one in both lists runs both times.
                    boolean isAfter = containsIgnoreCase(Arrays.asList(_functions.getAfterFunctions()), function);

                    if (!isAfter || containsIgnoreCase(Arrays.asList(_functions.getBeforeFunctions()), function))
                        before.append(callFunction(function, new LoadFunctionContext(_destination, var, record, row,
                                LoadFunctionContext.BEFORE_SCOPE, false)));

                    if (isAfter)
                        after.append(callFunction(function, new LoadFunctionContext(_destination, var, record, row,
                                LoadFunctionContext.AFTER_SCOPE, false)));
                }

                // The block is laid out as declare, begin, before calls, insert, after calls, end.
                String body = "\ndeclare\n" + declare + "begin\n" + before + _driver.getInsertStatement(
                        new TypedKeyValue<List<String>, List<Object>>(names, values), _table) + after + "end ";
                // The tag is $$ unless the body holds it. Otherwise it is the first of $etl0$,
                // $etl1$ and so on that the body does not hold.
                String tag = "$$";

                for (int index = 0; body.contains(tag); index++)
                    tag = "$etl" + index + "$";

                return "do " + tag + body + tag;
            }

            /**
             * Calls by reflection a public method named as the function, taking a
             * LoadFunctionContext. The SQL text it returns goes into the block.
             */
            private String callFunction(String function, LoadFunctionContext context) throws Exception {
                return (String) _functions.getClass().getMethod(function, LoadFunctionContext.class)
                        .invoke(_functions, context);
            }

            private void execute(String sql) throws Exception {
                _ctx._code = sql;

                // Logged at level 0, so it shows only when the request's log level is 0 or lower.
                log(0, Utils.format("%1: %2", new String[]{_destination.getName(), sql}));

                EtlUtils.executeScript(_con, sql, null);
            }

            /**
             * Makes on the table the indexes the source table has (names get the index suffix).
             */
            private void copyIndexes(String table) throws Exception {
                Source source = _destination.getSourceToUse();

                // Indexes are copied only from a source with a table name on a database
                // connection.
                if (source == null || Utils.isNothing(source.getTableName()))
                    return;

                Alias sourceAlias = getBlockAlias(source);

                if (sourceAlias == null || !sourceAlias.isDbConnection())
                    return;

                Connection sourceCon = _ctx.getConnection(getBlockConnectionName(source), sourceAlias);

                String[] parts = splitTableName(source.getTableName());

                Map<String, List<String>> indexes = new LinkedHashMap<String, List<String>>();
                Set<String> unique = new HashSet<String>();

                // Tries the source table name as given, in upper case and in lower case, stopping
                // at the first that yields indexes.
                for (String name : new String[]{parts[2], parts[2].toUpperCase(), parts[2].toLowerCase()}) {
                    try (ResultSet rs = sourceCon.getMetaData().getIndexInfo(parts[0], parts[1], name, false, true)) {
                        while (rs.next()) {
                            String index = rs.getString("INDEX_NAME");
                            String column = rs.getString("COLUMN_NAME");

                            // Statistics rows of getIndexInfo name no real index and are skipped,
                            // as are rows without an index or column name.
                            if (index == null || column == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic)
                                continue;

                            // JDBC orders getIndexInfo rows by index and ordinal position, so
                            // columns are added in index order.
                            indexes.computeIfAbsent(index, k -> new ArrayList<String>()).add(column);

                            if (!rs.getBoolean("NON_UNIQUE"))
                                unique.add(index);
                        }
                    }

                    if (!indexes.isEmpty())
                        break;
                }

                // The suffix goes after the source index name: idx_a with suffix "_c" becomes
                // idx_a_c.
                String suffix = Utils.makeString(_destination.getIndexSuffix()).trim();

                for (Map.Entry<String, List<String>> index : indexes.entrySet()) {
                    String columns = "";

                    for (String column : index.getValue())
                        columns = Utils.concat(columns, SqlUtils.getFieldNameWithSpaces(column,
                                _driver.getCharUsedForColumnsWithSpaces(), _driver), ",");

                    // Each index that cannot be made gives a warning, and the rest are still
                    // tried.
                    try {
                        execute("create " + (unique.contains(index.getKey()) ? "unique " : "") + "index "
                                + index.getKey() + suffix + " on " + table + " (" + columns + ")");
                    } catch (Exception ex) {
                        // an index of a primary key is usually made with the table already
                        warning(Utils.format("Index %1 not made on %2: %3", new String[]{index.getKey() + suffix,
                                table, ex.getMessage()}));
                    }
                }
            }
        }

        /**
         * Runs the destination's SQL: once per record, the record's fields being variables (put in
         * as text, or as bind parameters when the destination's "using" is "bind"), or once when
         * the destination has no source (scope single).
         */
        private final class SqlLoader implements Loader {
            final Context _ctx;
            final Destination _destination;
            final Alias _alias;
            final int _commitInterval;
            final boolean _single;
            Connection _con;
            long _count;

            SqlLoader(Context ctx, Destination destination, Alias alias, boolean single) {
                _ctx = ctx;
                _destination = destination;
                _alias = alias;
                _single = single;
                // Same rule as TableLoader: the destination's value when 0 or more, else the
                // configuration's, and 0 means no commits during the load.
                _commitInterval = destination.getCommitInterval() >= 0 ? destination.getCommitInterval() :
                        _config.getCommitInterval();
            }

            public void start(DataSet dataSet) throws Exception {
                _con = _ctx.getConnection(getBlockConnectionName(_destination), _alias);
            }

            public void load(DataSet dataSet, DataSetRecord record, long row) throws Exception {
                ListHashMap<String, Variable> vars = new ListHashMap<String, Variable>();

                // Block variables come first, then the record's fields by field name. A field
                // named like a block variable replaces it for this record.
                vars.putAll(blockVars(_ctx, _destination));

                // Stops at the shorter of fields and record, so missing values are simply not set.
                for (int col = 0; col < dataSet.getFieldCount() && col < record.size(); col++) {
                    String name = dataSet.getFieldDef(col).getName();

                    // The field's name is used, not its name to use, and its value goes in as text
                    // through toText.
                    vars.put(name, new Variable(name, toText(record.get(col))));
                }

                run(vars);

                _count++;

                // Every interval records, the destination's connection commits, unless it
                // auto-commits.
                if (_commitInterval > 0 && _count % _commitInterval == 0 && !_con.getAutoCommit())
                    _con.commit();
            }

            public void finish(DataSet dataSet) throws Exception {
                // Single destinations run their SQL once here. Per-record destinations have
                // nothing left to run at finish.
                if (_single)
                    run(blockVars(_ctx, _destination));
            }

            public long getCount() {
                return _count;
            }

            private void run(ListHashMap<String, Variable> vars) throws Exception {
                // Without SQL nothing runs, but load still counts the record.
                if (Utils.isNothing(_destination.getSql()))
                    return;

                Map<String, Object> bindVariables = new HashMap<String, Object>();

                String sql = EtlUtils.mergeSqlWithVars(_config, _destination.getSql(), _destination.getAttribute("using"),
                        vars, bindVariables);

                _ctx._code = sql;

                EtlUtils.executeScript(_con, sql, bindVariables);
            }
        }

        /**
         * Writes the records through the destination's connector (its writer, else the one of its
         * connection): all at once, or record by record when the destination streams.
         */
        private final class ConnectorLoader implements Loader {
            final Context _ctx;
            final Destination _destination;
            final Driver _driver;
            final DataSetConnector<DataSetConnectorParams, ?> _connector;
            final DataSetConnectorParams _params;
            DataSet _out;
            boolean _streaming;
            long _count;

            @SuppressWarnings("unchecked")
            ConnectorLoader(Context ctx, Destination destination, Alias alias, Driver driver) throws Exception {
                _ctx = ctx;
                _destination = destination;
                _driver = driver;

                String className = first(destination.getConnectorClassName(), first(alias.getConnectorClassName(),
                        DEFAULT_CONNECTOR));

                // Made in the constructor, so a connector that cannot be made fails before any
                // record is read.
                _connector = (DataSetConnector<DataSetConnectorParams, ?>) ObjectFactory.instance().get(className, true);
                _params = _connector.getDataSetConnectorParams();

                // the connection itself (not a copy): a direct transport hands what is written to it
                _params.init(alias);

                if (destination.getConnectorParams() != null && !destination.getConnectorParams().isEmpty())
                    _params.init(mergeParams(ctx, destination, destination.getConnectorParams()));

                _params.setLogStep(_config.getLogStep());
                _params.setSilent(_config.getLogStep() <= 0);

                ctx._code = className;
            }

            public void start(DataSet dataSet) throws Exception {
                // With no data set _out stays null, so load and finish do nothing and the count
                // stays 0.
                if (dataSet == null)
                    return;

                // Writes to a copy named after the destination, so the source's data set keeps its
                // name and owner.
                _out = dataSet.copy();
                _out.setName(_destination.getName());
                _out.setOwnerName(_destination.getOwnerName());
                _out.setObjectName(_destination.getTableName());

                if (_out.getDriver() == null)
                    _out.setDriver(_driver);

                _streaming = _destination.isStream();

                // A streaming write starts with empty data and opens the output through
                // prePersist. inlinePersist then writes each record as it comes.
                if (_streaming) {
                    _out.setData(new DataSetData());

                    _connector.prePersist(_params, _out, _driver);
                }
            }

            public void load(DataSet dataSet, DataSetRecord record, long row) throws Exception {
                if (_out == null)
                    return;

                // Without streaming, records are only counted here; finish writes them all at
                // once.
                if (_streaming)
                    _connector.inlinePersist(_params, _out, _driver, record, (int) row, -1);

                _count++;
            }

            public void finish(DataSet dataSet) throws Exception {
                if (_out == null)
                    return;

                if (_streaming) {
                    // The flag is cleared first, so an abandon after a failing postPersist does
                    // not clean up a second time; the finally has already done it.
                    _streaming = false;

                    try {
                        _connector.postPersist(_params, _out, _driver);
                    } finally {
                        _connector.cleanUp(_params, _out, _driver);
                    }
                } else {
                    // The non-streaming write passes the source's records in one persist call.
                    _out.setData(dataSet.getData());

                    ConnectorResult result = (ConnectorResult) _connector.persist(_params, _out, _driver);

                    if (result != null && result.getRetCode() != ConnectorResult.OK_CODE)
                        throw new Exception(Utils.format("%1: %2", new String[]{_destination.getName(),
                                result.getResult()}));
                }

                if (_params instanceof FileConnectorParams) {
                    String fileName = ((FileConnectorParams) _params).getRealFileName();

                    if (!Utils.isNothing(fileName)) {
                        // Each destination that writes a file sets the response's file name, so
                        // the last one written is the one returned.
                        _response.setFileName(fileName);

                        if (_destination.isMetricsEnabled())
                            _ctx._scenario.getEtlMetricsTracker().get(_destination.getName()).setLastCreatedFile(fileName);
                    }
                }
            }

            /**
             * Closes the output without its post-persist, so a partial file is not handed on.
             */
            public void abandon() throws Exception {
                // Only a streaming write has output open between start and finish; otherwise there
                // is nothing to close.
                if (_streaming) {
                    _streaming = false;

                    _connector.cleanUp(_params, _out, _driver);
                }
            }

            public long getCount() {
                return _count;
            }
        }

        // -------------------------------------------------------------------- tasks

        /**
         * Runs the tasks of a phase (before or after) of a block.
         *
         * @return the data set the last task handed back, null if none did
         */
        private DataSet runTasks(Context ctx, Block block, ListHashMap<String, Task> tasks, DataSet dataSet,
                                 long index) throws Exception {
            if (tasks == null)
                return null;

            // Each task sees the data set the previous task handed back. If A returns D1 and B
            // returns nothing, the method returns D1 and the block holds D1.
            DataSet current = dataSet;
            DataSet ret = null;

            for (Task task : tasks.getList()) {
                TaskResult result = runTask(ctx, block, task, task.getScope(), current, index);

                // A task returning the data set it was given does not count as a replacement.
                if (result != null && result.getDataSet() != null && result.getDataSet() != current) {
                    current = result.getDataSet();
                    ret = current;

                    block.setDataSet(current);
                }
            }

            return ret;
        }

        /**
         * Prepares the task (owner, scenario, variables, connection, driver, init once per run)
         * and runs its phase.
         */
        private TaskResult runTask(Context ctx, Block block, Task task, String scope, DataSet dataSet, long index)
                throws Exception {
            // Disabled tasks, and tasks without an implementation, return null and change nothing.
            if (!task.isEnabled())
                return null;

            try {
                OnTask impl = task.getTaskImpl();

                if (impl == null)
                    return null;

                task.setOwner(block);
                task.setScenario(ctx._scenario);
                task.setDataSet(dataSet);

                // Initialized once per task object and scenario run. The lock matters because
                // parallel blocks share the set.
                synchronized (ctx._initialized) {
                    if (!ctx._initialized.contains(task)) {
                        // The task's own variables go over the block's, and the merged map
                        // replaces the task's variables before init.
                        ListHashMap<String, Variable> vars = blockVars(ctx, block);

                        if (task.getVariables() != null)
                            vars.putAll(task.getVariables());

                        task.setVariables(vars);

                        // Connection and driver are set before init, so init can use them.
                        prepareConnection(ctx, block, task);

                        impl.init(_config, task);

                        ctx._initialized.add(task);
                    }
                }

                ctx._code = task.getCode();

                // BEFORE_SCOPE and INLINE_SCOPE pick their methods. Any other scope, including
                // AFTER_SCOPE, runs the post task.
                if (Task.BEFORE_SCOPE.equals(scope))
                    return impl.executeBeforeTask(_config, task, ctx._scenario);

                if (Task.INLINE_SCOPE.equals(scope))
                    return impl.executeInlineTask(_config, task, index, ctx._scenario);

                return impl.executePostTask(_config, task, dataSet, ctx._scenario);
            } catch (Exception ex) {
                // A tolerant task's failure becomes a warning and a null result, so its phase goes
                // on with the next task.
                if (!task.isIgnoreException())
                    throw ex;

                warning(Utils.format("Task %1 of %2 failed, going on: %3", new String[]{task.getName(),
                        block.getName(), ex.getMessage()}));

                return null;
            }
        }

        private void prepareConnection(Context ctx, Block block, Task task) throws Exception {
            if (task.noConnection())
                return;

            // The task's connection name, else the block's.
            String name = !Utils.isNothing(task.getConnectionName()) ? task.getConnectionName() :
                    getBlockConnectionName(block);

            Alias alias = getAlias(name, null);

            // A name without a connection leaves the task without connection or driver.
            if (alias == null)
                return;

            if (alias.isDbConnection())
                task.setConnection(ctx.getConnection(name, alias));

            // A task on the block's connection reuses the block's driver. A task naming its own
            // connection gets a driver built from that connection.
            if (task.getDriver() == null)
                task.setDriver(Utils.isNothing(task.getConnectionName()) && block.getDriver() != null ?
                        block.getDriver() : getDriver(ctx, null, alias));
        }

        // ------------------------------------------------------------------ helpers

        /**
         * @return the scenario's variables with the block's ones over them.
         */
        private ListHashMap<String, Variable> blockVars(Context ctx, Block block) {
            ListHashMap<String, Variable> ret = new ListHashMap<String, Variable>();

            // The block's variables go over the scenario's, in a new map, so the scenario's map is
            // never changed.
            ret.putAll(ctx._vars);

            if (block.getVariables() != null)
                ret.putAll(block.getVariables());

            return ret;
        }

        /**
         * @return the attributes of a reader or writer with variables put into their values.
         */
        private Map<String, String> mergeParams(Context ctx, Block block, Map<String, String> params) {
            Map<String, String> ret = new LinkedHashMap<String, String>();

            ListHashMap<String, Variable> vars = blockVars(ctx, block);

            for (Map.Entry<String, String> param : params.entrySet())
                ret.put(param.getKey(), EtlUtils.mergeSqlWithVars(_config, param.getValue(), null, vars, null));

            return ret;
        }

        private String getBlockConnectionName(Block block) {
            if (!Utils.isNothing(block.getConnectionName()))
                return block.getConnectionName();

            // Blocks without a connection name use the default source or destination connection.
            return block instanceof Source ? EtlConfig.SOURCE_CONNECTION_NAME : EtlConfig.DEST_CONNECTION_NAME;
        }

        private Alias getBlockAlias(Block block) {
            return getAlias(getBlockConnectionName(block), null);
        }

        /**
         * @return the connection of the name (or of the default name when it is empty), its
         * parent connection when it names one; null if there is none.
         */
        private Alias getAlias(String name, String def) {
            // An empty name falls back to def. Block lookups pass null, so an unnamed block finds
            // no alias that way.
            Alias alias = _config.getAlias(Utils.isNothing(name) ? def : name);

            if (alias == null)
                return null;

            Alias parent = alias.getParentAlias();

            // A connection with a parent is replaced entirely by the parent.
            return parent != null ? parent : alias;
        }

        /**
         * @return the driver of the block: its own, else the connection's ETL driver, else (for a
         * connection that is not a database) the scenario's, else the generic one.
         */
        private Driver getDriver(Context ctx, Block block, Alias alias) throws Exception {
            Driver driver = block != null ? block.getDriver() : null;

            if (driver == null) {
                // The class name is the connection's ETL driver, else the scenario's driver when
                // the connection is missing or not a database. Without a name, a database gets the
                // generic JDBC driver and anything else the generic file driver.
                String name = alias != null && !Utils.isNothing(alias.getEtlDriverClassname()) ?
                        alias.getEtlDriverClassname() : (alias == null || !alias.isDbConnection()) ?
                        ctx._scenario.getDriverName() : null;

                driver = !Utils.isNothing(name) ? (Driver) ObjectFactory.instance().get(name, true) :
                        alias != null && alias.isDbConnection() ? new GenericJdbcDriver() : new GenericFileDriver();

                // The driver made is stored on the block, so later calls for the same block reuse
                // it.
                if (block != null)
                    block.setDriver(driver);
            }

            if (alias != null) {
                // The connection's quoting and string size settings are applied on every call,
                // also to a driver the block already had.
                driver.setAlwaysEncloseTableAndColumnsInQuotes(alias.isAlwaysEncloseTableAndColumnsInQuotes());

                if (alias.getStringFieldSizeMultiplier() != null)
                    driver.setStringFieldSizeMultiplier(alias.getStringFieldSizeMultiplier());
            }

            return driver;
        }

        /**
         * @return the table of the block: its table name, else the driver's form of its object
         * name (else its name).
         */
        private String getTableName(Block block, Driver driver) {
            if (!Utils.isNothing(block.getTableName()))
                return block.getTableName();

            // Without a table name, the driver turns the object name into a table name. Without a
            // driver, the object name is used as is.
            return driver != null ? driver.getTableName(block.getObjectName()) : block.getObjectName();
        }

        /**
         * Runs a query on a connection, the variables put in as text.
         */
        private List<Object[]> query(String sql, String connectionName, ListHashMap<String, Variable> vars,
                                     int maxRows) throws Exception {
            // A query with no connection name runs on the source connection.
            Alias alias = getAlias(connectionName, EtlConfig.SOURCE_CONNECTION_NAME);

            if (alias == null || !alias.isDbConnection())
                throw new Exception(Utils.format("Connection %1 is not a database connection",
                        new String[]{first(connectionName, EtlConfig.SOURCE_CONNECTION_NAME)}));

            Map<String, Object> bindVariables = new HashMap<String, Object>();

            String theSql = EtlUtils.mergeSqlWithVars(_config, sql, null, vars, bindVariables);

            // Takes its own connection from the factory, not the scenario's, and gives it back
            // after the query.
            Connection con = _config.getConnectionFactory().getConnection(alias);

            try {
                return EtlUtils.queryRows(con, theSql, bindVariables, maxRows);
            } finally {
                _config.getConnectionFactory().releaseConnection(con);
            }
        }

        /**
         * @return what the code gives: the first value its query returns (SQL), or the value of
         * the script (any other language); maxRows 1 for a single value, 0 for the whole result.
         */
        private Object evaluate(String code, String lang, String connectionName, ListHashMap<String, Variable> vars,
                                int maxRows) throws Exception {
            if (isSql(lang, connectionName)) {
                List<Object[]> rows = query(code, connectionName, vars, maxRows);

                // The result ends with the column names, so more than one element means at least
                // one data row. No rows gives null.
                return rows.size() > 1 && rows.get(0).length > 0 ? rows.get(0)[0] : null;
            }

            // A script with no language runs as JavaScript.
            String theLang = first(lang, "JavaScript");

            // Variables are merged into the code text before compiling, so the name, from the
            // text's hash, is the same for the same resulting text.
            String theCode = EtlUtils.mergeSqlWithVars(_config, code, null, vars, null);

            String name = "etl" + Integer.toHexString(theCode.hashCode());

            Bindings bindings;

            // Compile and binding lookup share the one engine, so they are done under its lock.
            synchronized (_script) {
                _script.compile(this, name, theCode, theLang);

                bindings = _script.getBindings(this, theLang);
            }

            // Only variables whose names are identifiers are bound: LOOP_INDEX is, my-var is not.
            if (vars != null)
                for (Variable var : vars.values())
                    if (var.getName() != null && var.getName().matches("[A-Za-z_$][\\w$]*"))
                        bindings.put(var.getName(), var.getValue());

            // Bound after the variables, so variables named config or request are replaced.
            bindings.put("config", _config);
            bindings.put("request", _request);

            return _script.eval(this, bindings, name, theLang);
        }

        private boolean isSql(String lang, String connectionName) {
            // Lang "SQL" is a query. An empty language with a connection name is a query too. An
            // empty language without one is a script.
            return SQL_LANG.equalsIgnoreCase(lang) || (Utils.isNothing(lang) && !Utils.isNothing(connectionName));
        }

        private void persist(Scenario scenario, Block block, DataSet dataSet) throws Exception {
            // A data set without fields is only warned about, so there is no file for a later
            // load-only run to read.
            if (dataSet.getFieldCount() == 0) {
                warning(Utils.format("%1 has no fields, nothing to persist", new String[]{block.getName()}));

                return;
            }

            File file = getPersistFile(scenario, block);

            // Creates the script's folder under the persist folder on first use.
            file.getParentFile().mkdirs();

            XmlConnector connector = new XmlConnector();
            XmlObjectConnectorParams params = connector.getDataSetConnectorParams();

            params.setOutputStream(new FileOutputStream(file));
            // The connector is asked to close the stream after writing.
            params.setCloseOutput(true);

            ConnectorResult result = connector.persist(params, dataSet,
                    dataSet.getDriver() != null ? dataSet.getDriver() : new GenericFileDriver());

            // A non-OK result stops the scenario, naming the block and the connector's message.
            if (result.getRetCode() != ConnectorResult.OK_CODE)
                throw new Exception(Utils.format("%1 cannot be persisted: %2", new String[]{block.getName(),
                        result.getResult()}));

            log(1, Utils.format("%1 persisted to %2", new String[]{block.getName(), file.getPath()}));
        }

        private DataSet readPersisted(Scenario scenario, Source source) throws Exception {
            File file = getPersistFile(scenario, source);

            DataSet dataSet = new DataSet(source.getName());

            dataSet.setDriver(new GenericFileDriver());

            // A missing file is an empty data set for an empty source. For any other source it is
            // an error, as the extract never ran.
            if (!file.exists()) {
                if (source.isEmpty())
                    return dataSet;

                throw new Exception(Utils.format("%1 was not extracted: %2 does not exist",
                        new String[]{source.getName(), file.getPath()}));
            }

            XmlConnector connector = new XmlConnector();
            XmlObjectConnectorParams params = connector.getDataSetConnectorParams();

            params.setInputStream(new FileInputStream(file));
            params.setCloseInput(true);

            ConnectorResult result = connector.populate(params, dataSet, dataSet.getDriver());

            if (result.getRetCode() != ConnectorResult.OK_CODE)
                throw new Exception(Utils.format("%1 cannot be read from %2: %3", new String[]{source.getName(),
                        file.getPath(), result.getResult()}));

            // The name is set again after reading, so the source's name stands whatever the file
            // held.
            dataSet.setName(source.getName());

            return dataSet;
        }

        /**
         * @return data folder/etl/script/block.xml
         */
        private File getPersistFile(Scenario scenario, Block block) {
            // The folder is named by the scenario's script, else its name, else "scenario".
            // Characters other than word characters, dots and dashes become underscores: "My
            // Scenario" becomes My_Scenario.
            String script = first(scenario.getScript(), first(scenario.getName(), "scenario"));

            return new File(SystemConfig.instance().getDataFolderName() + PERSIST_FOLDER + "/"
                    + script.replaceAll("[^\\w.-]", "_") + "/" + block.getName().replaceAll("[^\\w.-]", "_")
                    + ".xml");
        }

        private void checkKilled() throws Exception {
            // a kill asked through Redis reaches a request that runs on another host
            final String redisKillKey = KILL_FILE_PREFIX + _running.getRequestId();

            // A kill file or the Redis key each ends the request. Both are deleted, so one kill
            // request fails the run once.
            if (_killFile.exists() || (_redis != null && _redis.exists(redisKillKey))) {
                _killFile.delete();

                if (_redis != null)
                    _redis.delete(redisKillKey);

                throw new Exception(Utils.format("Request %1 was killed", new String[]{_running.getRequestId()}));
            }
        }

        private void invokeAll(List<Callable<Void>> calls, int threads) throws Exception {
            // The pool has the smaller of threads and calls, at least 1: 5 calls with 2 threads
            // run two at a time.
            ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Math.min(threads, calls.size())));

            try {
                List<Future<Void>> futures = new ArrayList<Future<Void>>();

                for (Callable<Void> call : calls)
                    futures.add(executor.submit(() -> {
                        // Each worker is bound to the running request while it runs, and unbound
                        // after, so pooled threads do not keep it.
                        TaskRecorder.instance().bind(_running);

                        try {
                            return call.call();
                        } finally {
                            TaskRecorder.instance().bind(null);
                        }
                    }));

                Exception first = null;

                // Waits for every call, even after one fails. The first failure in submission
                // order is thrown.
                for (Future<Void> future : futures) {
                    try {
                        future.get();
                    } catch (java.util.concurrent.ExecutionException ex) {
                        if (first == null)
                            first = ex.getCause() instanceof Exception ? (Exception) ex.getCause() :
                                    new Exception(ex.getCause());
                    }
                }

                if (first != null)
                    throw first;
            } finally {
                // Runs after every future has completed, so it only stops idle threads.
                executor.shutdownNow();
            }
        }

        void collectMetrics() {
            Set<String> names = new HashSet<String>();

            synchronized (_trackers) {
                for (EtlMetricsTracker tracker : _trackers) {
                    synchronized (tracker.getMetrics()) {
                        for (Map.Entry<String, EtlMetrics> entry : tracker.getMetrics().entrySet()) {
                            String key = entry.getKey();

                            // Names repeating across trackers are numbered from 2: a, a#2, a#3.
                            for (int index = 2; !names.add(key); index++)
                                key = entry.getKey() + "#" + index;

                            _response.getMetrics().put(key, entry.getValue());
                        }
                    }

                    synchronized (tracker.getFileMetrics()) {
                        for (Map.Entry<String, FileMetrics> entry : tracker.getFileMetrics().entrySet()) {
                            String key = entry.getKey();

                            // File metrics are numbered against the keys already in the response.
                            for (int index = 2; _response.getFileMetrics().containsKey(key); index++)
                                key = entry.getKey() + "#" + index;

                            // File metrics without a request id get this request's id.
                            if (entry.getValue().getRequestId() == null)
                                entry.getValue().setRequestId(_running.getRequestId());

                            _response.getFileMetrics().put(key, entry.getValue());
                        }
                    }
                }
            }
        }

        void warning(String msg) {
            // Kept in the response as well as logged at level 2.
            _response.addWarning(msg);

            log(2, msg);
        }

        void log(int level, String msg) {
            log(level, msg, null);
        }

        void log(int level, String msg, Throwable ex) {
            // Messages below the request's log level are dropped unless they carry an exception.
            // At request level 2, a level 1 message without an exception is not logged.
            if (level < _request.getLogLevel() && ex == null)
                return;

            String text = _request.isEnableRequestIdLog() ? "[" + _running.getRequestId() + "] " + msg : msg;

            Logger.log(level, EtlLogger.class, text, ex);
        }
    }

    // ---------------------------------------------------------------------- static helpers

    private static boolean containsIgnoreCase(List<String> names, String name) {
        // Compares ignoring case; a null name matches nothing.
        for (String candidate : names)
            if (candidate.equalsIgnoreCase(name))
                return true;

        return false;
    }

    private static String first(String value, String def) {
        // Treats what Utils.isNothing rejects as missing.
        return !Utils.isNothing(value) ? value : def;
    }

    /**
     * @return the columns of the table (the name as given, in upper and in lower case), null if
     * there is no such table; a name without a schema is looked for in the connection's current
     * schema, so a table of another schema with the same name does not count.
     */
    private static List<String> getColumns(Connection con, String table) throws Exception {
        String[] parts = splitTableName(table);

        DatabaseMetaData meta = con.getMetaData();

        // A name without a schema is looked up in the current schema; the catalog is passed as
        // split.
        String schema = parts[1] != null ? parts[1] : currentSchema(con);

        // Tries the name as given, upper-cased and lower-cased, since databases store unquoted
        // names in different cases.
        String[][] variants = {
                {schema, parts[2]},
                {parts[1] != null ? parts[1].toUpperCase() : schema, parts[2].toUpperCase()},
                {parts[1] != null ? parts[1].toLowerCase() : schema, parts[2].toLowerCase()}
        };

        for (String[] variant : variants) {
            List<String> columns = new ArrayList<String>();

            try (ResultSet rs = meta.getColumns(parts[0], variant[0], variant[1], null)) {
                while (rs.next())
                    if (variant[1].equalsIgnoreCase(rs.getString("TABLE_NAME")))
                        columns.add(rs.getString("COLUMN_NAME"));
            }

            if (!columns.isEmpty())
                return columns;
        }

        // null, not an empty list, means the table was not found, which tells the caller to create
        // it.
        return null;
    }

    private static String currentSchema(Connection con) {
        try {
            // The catch takes Throwable, so it also covers drivers older than getSchema that throw
            // AbstractMethodError.
            return con.getSchema();
        } catch (Throwable ex) {
            // a driver without schemas: every schema is looked in
            return null;
        }
    }

    private static boolean isTrue(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value;

        // Numbers are true when not zero: 0.0 is false and 2 is true.
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;

        // Text is trimmed and read by Utils.str2Bool with false as the default. Null is false.
        return value != null && Utils.str2Bool(value.toString().trim(), false);
    }

    private static void setValue(PreparedStatement st, int index, Object value, int type) throws Exception {
        if (value == null) {
            // A null of type OTHER, ARRAY or 0 is set as a VARCHAR null. Other types keep their
            // own.
            st.setNull(index, type == Types.OTHER || type == Types.ARRAY || type == 0 ? Types.VARCHAR : type);

            return;
        }

        // A plain java.util.Date becomes a Timestamp with the same milliseconds. The java.sql
        // subclasses go through setObject unchanged.
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)
                && !(value instanceof Timestamp))
            st.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        else if (value instanceof DataSet)
            st.setString(index, value.toString());
        else
            st.setObject(index, value);
    }

    /**
     * @return catalog, schema and name of a table name such as "db"."s"."t" (quotes and brackets
     * removed); missing parts are null.
     */
    private static String[] splitTableName(String table) {
        List<String> parts = new ArrayList<String>();

        StringBuilder part = new StringBuilder();
        char quote = 0;

        // Dots inside quotes or brackets stay in the part: [my.schema].t gives schema my.schema
        // and name t.
        for (char ch : table.trim().toCharArray()) {
            if (quote != 0) {
                if (ch == quote)
                    quote = 0;
                else
                    part.append(ch);
            } else if (ch == '"' || ch == '`')
                quote = ch;
            else if (ch == '[')
                quote = ']';
            else if (ch == '.') {
                parts.add(part.toString());
                part.setLength(0);
            } else
                part.append(ch);
        }

        parts.add(part.toString());

        // Parts are taken from the right: "db"."s"."t" gives db, s, t; t alone gives null, null,
        // t. With four parts, the first is dropped.
        String name = parts.get(parts.size() - 1);
        String schema = parts.size() > 1 ? parts.get(parts.size() - 2) : null;
        String catalog = parts.size() > 2 ? parts.get(parts.size() - 3) : null;

        return new String[]{catalog, schema, name};
    }

    private static List<Object> toList(Object value) {
        List<Object> ret = new ArrayList<Object>();

        if (value == null)
            return ret;

        if (value instanceof Collection)
            ret.addAll((Collection<?>) value);
        else if (value instanceof Map && !((Map<?, ?>) value).isEmpty()
                && ((Map<?, ?>) value).containsKey("0"))
            // a script array seen as a map of index to element
            ret.addAll(new TreeMap<Object, Object>(toIndexMap((Map<?, ?>) value)).values());
        else if (value.getClass().isArray())
            for (int index = 0; index < Array.getLength(value); index++)
                ret.add(Array.get(value, index));
        else if (value instanceof Number) {
            // A number n gives 1 to n from its int value: 2.7 gives 1 and 2, and 0 or less gives
            // none.
            for (int index = 1; index <= ((Number) value).intValue(); index++)
                ret.add(index);
        } else
            ret.add(value);

        return ret;
    }

    private static Map<Integer, Object> toIndexMap(Map<?, ?> map) {
        Map<Integer, Object> ret = new HashMap<Integer, Object>();

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys that are not integers are left out of the index map.
            Integer index = Utils.str2Integer(String.valueOf(entry.getKey()), null);

            if (index != null)
                ret.put(index, entry.getValue());
        }

        return ret;
    }

    private static String toText(Object value) {
        if (value == null)
            return null;

        // A Double that Utils.isInteger accepts, such as 3.0, is written as 3. Other values use
        // their toString, so 3.5 stays 3.5.
        if (value instanceof Double && Utils.isInteger((Double) value))
            return String.valueOf(((Double) value).longValue());

        return value.toString();
    }
}
