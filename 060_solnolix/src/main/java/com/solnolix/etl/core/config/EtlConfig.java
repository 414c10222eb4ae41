package com.solnolix.etl.core.config;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.common.FieldsRepository;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.sql.connection.ConnectionFactory;
import com.solnolix.util.KeyValue;
import com.solnolix.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings of one ETL run: the connections (aliases) by name, the drivers the parsed scenarios
 * use, the row limit, the log step and free values. It also serves as the fields repository that
 * drivers get when they build table definitions.
 */
public class EtlConfig implements FieldsRepository {
    /**
     * Name of the connection a source uses when it names none.
     */
    public static final String SOURCE_CONNECTION_NAME = "source";

    /**
     * Name of the connection a destination uses when it names none.
     */
    public static final String DEST_CONNECTION_NAME = "destination";

    /**
     * Scenario actions: extract only, load only, extract and load.
     */
    public static final int EXTRACT_ACTION = 0;
    public static final int LOAD_ACTION = 1;
    public static final int EXTRACT_AND_LOAD_ACTION = 2;

    /**
     * Properties read by init(): log step and rows per commit when a load names none.
     */
    public static final String LOG_STEP_PROP = "etl.log.step";
    public static final String COMMIT_INTERVAL_PROP = "etl.commit.interval";

    private static final String[] ACTION_NAMES = {"Extract", "Load", "Extract and Load"};

    private Map<String, Alias> _aliasesMap;
    private final Map<String, Driver> _drivers = new LinkedHashMap<String, Driver>();
    private final Map<String, Object> _values = new ConcurrentHashMap<String, Object>();
    private final Map<String, String> _responseHeaders = new LinkedHashMap<String, String>();

    private Integer _globalRowLimit;
    private int _logStep = 0;
    private int _commitInterval = 0;
    private String _tenant;
    private String _user;
    private ConnectionFactory _connectionFactory;

    /**
     * Reads the defaults (log step, commit interval) from the system configuration.
     */
    public void init() {
        _logStep = Utils.str2Int(SystemConfig.instance().get(LOG_STEP_PROP), _logStep);
        _commitInterval = Utils.str2Int(SystemConfig.instance().get(COMMIT_INTERVAL_PROP), _commitInterval);
    }

    /**
     * Adds or replaces a connection.
     */
    public synchronized void addAliasToMap(String name, Alias alias) {
        if (_aliasesMap == null)
            _aliasesMap = new LinkedHashMap<String, Alias>();

        _aliasesMap.put(name, alias);
    }

    /**
     * @return the connection with the name (an exact match first, then one ignoring case), null
     * if none.
     */
    public Alias getAlias(String name) {
        if (_aliasesMap == null || name == null)
            return null;

        Alias alias = _aliasesMap.get(name);

        if (alias != null)
            return alias;

        for (Map.Entry<String, Alias> entry : _aliasesMap.entrySet())
            if (name.equalsIgnoreCase(entry.getKey()))
                return entry.getValue();

        return null;
    }

    /**
     * @return the labels of the allowed actions as (action, label) pairs; allowed is a comma
     * separated list of action numbers, empty for all ("2,0,1").
     */
    public List<KeyValue> getActions(String allowed) {
        List<KeyValue> actions = new ArrayList<KeyValue>();

        String[] items = (Utils.isNothing(allowed) ? "2,0,1" : allowed).split(",");

        for (String item : items) {
            int action = Utils.str2Int(item.trim(), -1);

            if (action >= 0 && action < ACTION_NAMES.length)
                actions.add(new KeyValue(Integer.valueOf(action), ACTION_NAMES[action]));
        }

        if (actions.isEmpty())
            actions.add(new KeyValue(Integer.valueOf(EXTRACT_AND_LOAD_ACTION), ACTION_NAMES[EXTRACT_AND_LOAD_ACTION]));

        return actions;
    }

    public Map<String, Alias> getAliasesMap() {
        return _aliasesMap;
    }

    /**
     * Rows loaded between two commits when a load sets none; 0 commits only at the end.
     */
    public int getCommitInterval() {
        return _commitInterval;
    }

    /**
     * @return the factory that opens the connections of this run (made on first use).
     */
    public synchronized ConnectionFactory getConnectionFactory() {
        if (_connectionFactory == null)
            _connectionFactory = new ConnectionFactory();

        return _connectionFactory;
    }

    /**
     * A run declares no field definitions of its own: drivers use those of the data set.
     *
     * @return null
     */
    @Override
    public FieldDef getFieldDef(String tableName, String fieldName) {
        return null;
    }

    /**
     * @return the drivers used by the scenarios parsed with this configuration, null if none.
     */
    public synchronized Collection<Driver> getDrivers() {
        return _drivers.isEmpty() ? null : new ArrayList<Driver>(_drivers.values());
    }

    /**
     * @return maximum number of rows a source extracts, null for no limit.
     */
    public Integer getGlobalRowLimit() {
        return _globalRowLimit;
    }

    public int getLogStep() {
        return _logStep;
    }

    /**
     * Headers a scenario sets for the HTTP response of the request that runs it.
     */
    public Map<String, String> getResponseHeaders() {
        return _responseHeaders;
    }

    public String getTenant() {
        return _tenant;
    }

    public String getUser() {
        return _user;
    }

    /**
     * @return a value set with setValue, null if none.
     */
    public Object getValue(String name) {
        return name != null ? _values.get(name) : null;
    }

    /**
     * Keeps a driver used by a parsed scenario (one per class).
     */
    public synchronized void registerDriver(Driver driver) {
        if (driver != null && !_drivers.containsKey(driver.getClass().getName()))
            _drivers.put(driver.getClass().getName(), driver);
    }

    public synchronized void setAliasesMap(Map<String, Alias> value) {
        _aliasesMap = value != null ? new LinkedHashMap<String, Alias>(value) : null;
    }

    public void setCommitInterval(int value) {
        _commitInterval = value;
    }

    public synchronized void setConnectionFactory(ConnectionFactory value) {
        _connectionFactory = value;
    }

    /**
     * @param value maximum number of rows a source extracts; null or a value below 1 for no limit
     */
    public void setGlobalRowLimit(Integer value) {
        _globalRowLimit = value != null && value > 0 ? value : null;
    }

    public void setLogStep(int value) {
        _logStep = value;
    }

    public void setTenant(String value) {
        _tenant = value;
    }

    public void setUser(String value) {
        _user = value;
    }

    /**
     * Sets a free value (a driver property, a value shared by tasks); null removes it.
     */
    public void setValue(String name, Object value) {
        if (name == null)
            return;

        if (value == null)
            _values.remove(name);
        else
            _values.put(name, value);
    }
}
