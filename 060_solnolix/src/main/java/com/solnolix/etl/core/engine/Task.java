package com.solnolix.etl.core.engine;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.task.OnTask;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A task of a block as the scenario declares it: the class that does the work (an OnTask), the
 * phase it runs in, its code, connection and variables. While it runs, the process hands it the
 * owner's data set, a connection and a driver.
 */
public class Task {
    /**
     * Phases: before the block extracts or loads, on each record, after the block has its data.
     */
    public static final String BEFORE_SCOPE = "before";
    public static final String INLINE_SCOPE = "inline";
    public static final String AFTER_SCOPE = "after";

    private String _name;
    private String _className;
    private String _scope = AFTER_SCOPE;
    private String _connectionName;
    private boolean _noConnection;
    private String _driverName;
    private String _code;
    private String _using;
    private boolean _enabled = true;
    private boolean _final;
    private boolean _commit = true;
    private String _onExceptionAction;
    private ListHashMap<String, Variable> _variables;
    private final Map<String, String> _attributes = new LinkedHashMap<String, String>();
    private DataSet _dataSet;
    private Block _owner;
    private Scenario _scenario;
    private Connection _connection;
    private Driver _driver;
    private OnTask _taskImpl;

    /**
     * Adds a variable, replacing the one of the same name.
     */
    public void addVariable(Variable var) {
        if (_variables == null)
            _variables = new ListHashMap<String, Variable>();

        _variables.put(var.getName(), var);
    }

    /**
     * @return true if the task's SQL is committed when it is done.
     */
    public boolean commitWhenDone() {
        return _commit;
    }

    public String getAttribute(String name) {
        return _attributes.get(name);
    }

    public Map<String, String> getAttributes() {
        return _attributes;
    }

    /**
     * @return the class of the task (an OnTask).
     */
    public String getClassName() {
        return _className;
    }

    /**
     * @return the code of the task: SQL, a command, a script or a condition.
     */
    public String getCode() {
        return _code;
    }

    /**
     * @return the connection the task runs on, set by the process; null if it has none.
     */
    public Connection getConnection() {
        return _connection;
    }

    /**
     * @return the name of the task's own connection; empty means the owner's.
     */
    public String getConnectionName() {
        return _connectionName;
    }

    public DataSet getDataSet() {
        return _dataSet;
    }

    public Driver getDriver() {
        return _driver;
    }

    public String getDriverName() {
        return _driverName;
    }

    public String getName() {
        return _name;
    }

    public String getOnExceptionAction() {
        return _onExceptionAction;
    }

    /**
     * @return the block the task belongs to, null for a task run on its own.
     */
    public Block getOwner() {
        return _owner;
    }

    public Scenario getScenario() {
        return _scenario != null ? _scenario : _owner != null ? _owner.getScenario() : null;
    }

    /**
     * @return the phase: "before", "inline" or "after".
     */
    public String getScope() {
        return _scope;
    }

    /**
     * @return the class doing the work, made on first use; null if the task names no class.
     */
    public synchronized OnTask getTaskImpl() throws Exception {
        if (_taskImpl == null && !Utils.isNothing(_className))
            _taskImpl = (OnTask) ObjectFactory.instance().get(_className, true);

        return _taskImpl;
    }

    /**
     * @return how variables go into the task's SQL: "bind" for bind parameters, else as text.
     */
    public String getUsing() {
        return _using;
    }

    /**
     * @return the variable with the name (exact, then ignoring case), null if none.
     */
    public Variable getVariable(String name) {
        return Variable.find(_variables, name);
    }

    public ListHashMap<String, Variable> getVariables() {
        return _variables;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * @return true if the task runs when its scenario ends, whether it failed or not.
     */
    public boolean isFinal() {
        return _final;
    }

    public boolean isIgnoreException() {
        return Block.ON_EXCEPTION_IGNORE.equalsIgnoreCase(_onExceptionAction);
    }

    /**
     * @return true if the task needs no connection.
     */
    public boolean noConnection() {
        return _noConnection;
    }

    public void setAttribute(String name, String value) {
        _attributes.put(name, value);
    }

    public void setClassName(String value) {
        _className = value;
        _taskImpl = null;
    }

    public void setCode(String value) {
        _code = value;
    }

    public void setCommit(boolean value) {
        _commit = value;
    }

    public void setConnection(Connection value) {
        _connection = value;
    }

    public void setConnectionName(String value) {
        _connectionName = value;
    }

    public void setDataSet(DataSet value) {
        _dataSet = value;
    }

    /**
     * Puts the value of the variable, if the task has it, in the map under the key.
     */
    public void setDefaultFromVar(Map<String, Object> defs, String varName, String key) {
        Variable var = getVariable(varName);

        if (var != null)
            defs.put(key, var.getValue());
    }

    /**
     * Puts the task's own settings in the map: name, class, scope, connection, title, resource.
     */
    public void setDefaults(Map<String, Object> defs, OnTask impl) {
        defs.put("name", _name);
        defs.put("class", impl != null ? impl.getClass().getName() : _className);
        defs.put("scope", _scope);
        defs.put("connection", _connectionName);
        defs.put("commit", Boolean.valueOf(_commit));
        defs.put("enabled", Boolean.valueOf(_enabled));

        if (impl != null) {
            defs.put("title", impl.getTitle(this));
            defs.put("resource", impl.getResourceName(this));
        }
    }

    public void setDriver(Driver value) {
        _driver = value;
    }

    public void setDriverName(String value) {
        _driverName = value;
    }

    public void setEnabled(boolean value) {
        _enabled = value;
    }

    public void setFinal(boolean value) {
        _final = value;
    }

    public void setName(String value) {
        _name = value;
    }

    public void setNoConnection(boolean value) {
        _noConnection = value;
    }

    public void setOnExceptionAction(String value) {
        _onExceptionAction = value;
    }

    public void setOwner(Block value) {
        _owner = value;
    }

    public void setScenario(Scenario value) {
        _scenario = value;
    }

    public void setScope(String value) {
        _scope = Utils.isNothing(value) ? AFTER_SCOPE : value.toLowerCase();
    }

    public void setTaskImpl(OnTask value) {
        _taskImpl = value;
    }

    public void setUsing(String value) {
        _using = value;
    }

    public void setVariables(ListHashMap<String, Variable> value) {
        _variables = value;
    }
}
