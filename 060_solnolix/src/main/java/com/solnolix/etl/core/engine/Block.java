package com.solnolix.etl.core.engine;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a source and a destination of a scenario have in common: a name, a connection, a driver,
 * SQL, variables, tasks by phase and the data set the block works on.
 */
public abstract class Block {
    /**
     * Kind of block: a regular one, or one that runs its tasks after every other block of the
     * scenario, also when one of them failed.
     */
    public enum BlockType {
        REGULAR_BLOCK, AFTER_BLOCK
    }

    /**
     * What to do when the block fails: stop the scenario, or log, roll back the block and go on.
     */
    public static final String ON_EXCEPTION_FAIL = "fail";
    public static final String ON_EXCEPTION_IGNORE = "ignore";

    private String _name;
    private String _connectionName;
    private boolean _noConnection;
    private String _driverName;
    private String _parentDriverName;
    private Driver _driver;
    private String _sql;
    private String _ownerName;
    private String _objectName;
    private String _tableName;
    private String _scope;
    private boolean _isEmpty;
    private boolean _parallel;
    private boolean _enabled = true;
    private boolean _metricsEnabled = true;
    private BlockType _blockType = BlockType.REGULAR_BLOCK;
    private String _onExceptionAction = ON_EXCEPTION_FAIL;
    private String _connectorClassName;
    private Map<String, String> _connectorParams;
    private ListHashMap<String, Variable> _variables;
    private ListHashMap<String, Task> _tasks;
    private ListHashMap<String, Task> _onExceptionTasks;
    private Map<String, String> _attributes = new LinkedHashMap<String, String>();
    private DataSet _dataSet;
    private Scenario _scenario;

    /**
     * Adds a task; it becomes one of the tasks of its phase.
     */
    public void addTask(Task task) {
        if (_tasks == null)
            _tasks = new ListHashMap<String, Task>();

        task.setOwner(this);

        _tasks.put(task.getName(), task);
    }

    /**
     * Turns the metrics of the block on or off (on by default).
     */
    public void enableMetrics(boolean value) {
        _metricsEnabled = value;
    }

    /**
     * @return an attribute of the block's element, null if not set.
     */
    public String getAttribute(String name) {
        return _attributes.get(name);
    }

    public Map<String, String> getAttributes() {
        return _attributes;
    }

    /**
     * @return the tasks that run before the block extracts or loads, null if none.
     */
    public ListHashMap<String, Task> getBeforeEtlTasks() {
        return getTasks(Task.BEFORE_SCOPE);
    }

    public BlockType getBlockType() {
        return _blockType;
    }

    /**
     * @return the name of the connection; empty means the default source or destination
     * connection.
     */
    public String getConnectionName() {
        return _connectionName;
    }

    /**
     * @return connector class named by the block's reader or writer, null if none.
     */
    public String getConnectorClassName() {
        return _connectorClassName;
    }

    /**
     * @return the attributes of the reader or writer element: the connector's parameters.
     */
    public Map<String, String> getConnectorParams() {
        return _connectorParams;
    }

    /**
     * @return the data set the block extracted or loads, null before it has one.
     */
    public DataSet getDataSet() {
        return _dataSet;
    }

    /**
     * @return the driver of the block, null until the process resolves it.
     */
    public Driver getDriver() {
        return _driver;
    }

    /**
     * @return driver class named by the block, null if none.
     */
    public String getDriverName() {
        return _driverName;
    }

    /**
     * @return the tasks that run on each record, null if none.
     */
    public ListHashMap<String, Task> getInlineTasks() {
        return getTasks(Task.INLINE_SCOPE);
    }

    /**
     * Same as getTableName, else the name.
     */
    public String getObjectName() {
        return !Utils.isNothing(_objectName) ? _objectName : !Utils.isNothing(_tableName) ? _tableName : _name;
    }

    public String getName() {
        return _name;
    }

    public String getOnExceptionAction() {
        return _onExceptionAction;
    }

    /**
     * @return the tasks that run when the block (or, for an after block, the scenario) fails;
     * final ones run in any case.
     */
    public ListHashMap<String, Task> getOnExceptionTasks() {
        return _onExceptionTasks;
    }

    /**
     * @return owner (file or schema qualified object) the block reads from or writes to.
     */
    public String getOwnerName() {
        return _ownerName;
    }

    public String getParentDriverName() {
        return _parentDriverName;
    }

    /**
     * @return the tasks that run after the block extracted or loaded its data, null if none.
     */
    public ListHashMap<String, Task> getPostTasks() {
        return getTasks(Task.AFTER_SCOPE);
    }

    public Scenario getScenario() {
        return _scenario;
    }

    public String getScope() {
        return _scope;
    }

    public String getSql() {
        return _sql;
    }

    public String getTableName() {
        return _tableName;
    }

    /**
     * @return every task of the block, in the order of the scenario, null if none.
     */
    public ListHashMap<String, Task> getTasks() {
        return _tasks;
    }

    public ListHashMap<String, Variable> getVariables() {
        return _variables;
    }

    /**
     * @return true if the attribute is set to a true value ("yes", "true"...).
     */
    public boolean isAttrSet(String name) {
        return Utils.str2Bool(_attributes.get(name), false);
    }

    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * @return true if the block carries no data of its own: no data is not an error, and a
     * destination runs without a source.
     */
    public boolean isEmpty() {
        return _isEmpty;
    }

    public boolean isIgnoreException() {
        return ON_EXCEPTION_IGNORE.equalsIgnoreCase(_onExceptionAction);
    }

    public boolean isMetricsEnabled() {
        return _metricsEnabled;
    }

    public boolean isParallel() {
        return _parallel;
    }

    /**
     * @return true if the block opens no connection (it runs tasks only).
     */
    public boolean noConnection() {
        return _noConnection;
    }

    public void setAttribute(String name, String value) {
        _attributes.put(name, value);
    }

    public void setBlockType(BlockType value) {
        _blockType = value != null ? value : BlockType.REGULAR_BLOCK;
    }

    public void setConnectionName(String value) {
        _connectionName = value;
    }

    public void setConnectorClassName(String value) {
        _connectorClassName = value;
    }

    public void setConnectorParams(Map<String, String> value) {
        _connectorParams = value;
    }

    public void setDataSet(DataSet value) {
        _dataSet = value;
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

    public void setIsEmpty(boolean value) {
        _isEmpty = value;
    }

    public void setName(String value) {
        _name = value;
    }

    public void setNoConnection(boolean value) {
        _noConnection = value;
    }

    public void setObjectName(String value) {
        _objectName = value;
    }

    public void setOnExceptionAction(String value) {
        _onExceptionAction = Utils.isNothing(value) ? ON_EXCEPTION_FAIL : value;
    }

    public void setOnExceptionTasks(ListHashMap<String, Task> value) {
        _onExceptionTasks = value;

        if (value != null)
            for (Task task : value.values())
                task.setOwner(this);
    }

    public void setOwnerName(String value) {
        _ownerName = value;
    }

    public void setParallel(boolean value) {
        _parallel = value;
    }

    public void setParentDriverName(String value) {
        _parentDriverName = value;
    }

    public void setScenario(Scenario value) {
        _scenario = value;
    }

    public void setScope(String value) {
        _scope = value;
    }

    public void setSql(String value) {
        _sql = value;
    }

    public void setTableName(String value) {
        _tableName = value;
    }

    public void setTasks(ListHashMap<String, Task> value) {
        _tasks = value;

        if (value != null)
            for (Task task : value.values())
                task.setOwner(this);
    }

    public void setVariables(ListHashMap<String, Variable> value) {
        _variables = value;
    }

    private ListHashMap<String, Task> getTasks(String scope) {
        if (_tasks == null)
            return null;

        ListHashMap<String, Task> ret = new ListHashMap<String, Task>();

        for (Task task : _tasks.values())
            if (scope.equals(task.getScope()))
                ret.put(task.getName(), task);

        return ret.isEmpty() ? null : ret;
    }
}
