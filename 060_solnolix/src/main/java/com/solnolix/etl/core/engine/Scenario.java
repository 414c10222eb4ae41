/*
 * Holds one parsed scenario as plain mutable state: text settings, loop and condition settings,
 * attributes, and the maps of variables, sources and destinations plus the list of nested
 * scenarios. Most fields start at their Java defaults, except a fresh id, the extract-and-load
 * action, "skip" for onSave and onPersist, and one loop thread. The variable map is created on the
 * first addVariable, while sources, destinations, nested scenarios and the variable map stay null
 * until a setter supplies them. setSources and setDestinations also point each block back at this
 * scenario.
 */
package com.solnolix.etl.core.engine;

import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed scenario: variables, nested scenarios to execute first, sources, destinations, the
 * loop and condition that govern it as a nested scenario, and the action to run.
 */
public class Scenario {
    /**
     * Values of the onsave, onpersist and onexecute actions.
     */
    public static final String SAVE_ACTION = "save";
    public static final String SKIP_ACTION = "skip";
    /**
     * isCommitEachBlock compares onExecute with this value ignoring case, so "Commit" also turns
     * on commit after each block.
     */
    public static final String COMMIT_ACTION = "commit";

    /**
     * Each instance gets its own random id at construction; setId can replace it.
     */
    private String _id = Utils.getUUID();
    private String _name;
    private String _description;
    private String _script;
    private String _code;
    private String _file;
    private String _driverName;
    private String _parentDriverName;
    private String _allowedActions;
    /**
     * setAction(null) restores this same default.
     */
    private int _action = EtlConfig.EXTRACT_AND_LOAD_ACTION;
    private String _onSave = SKIP_ACTION;
    private String _onPersist = SKIP_ACTION;
    /**
     * Starts null, so isCommitEachBlock is false until onExecute is set.
     */
    private String _onExecute;
    /**
     * Keeps attributes in insertion order; getAttributes returns this map itself, so callers that
     * change it change the scenario.
     */
    private final Map<String, String> _attributes = new LinkedHashMap<String, String>();
    /**
     * These four stay null until set, so their getters can return null.
     */
    private ListHashMap<String, Variable> _variables;
    private ListHashMap<String, Source> _sources;
    private ListHashMap<String, Destination> _destinations;
    private List<Scenario> _execute;
    private boolean _parallelInnerScenario;
    /**
     * Only addParallelInnerScenario changes this count, adding one per call; nothing here lowers
     * or resets it.
     */
    private int _parallelInnerScenarios;
    private String _loopCode;
    private int _loopCount;
    private int _maxLoopIterations;
    /**
     * The only loop setting with a non-zero default; retries, delay, count and max iterations all
     * start at 0.
     */
    private int _loopThreads = 1;
    private int _loopRetries;
    private int _loopDelayBetweenRetries;
    private String _loopVarName;
    private String _loopVarPattern;
    private String _loopField;
    private String _loopLang;
    private String _loopConnectionName;
    private String _conditionCode;
    private String _conditionLang;
    private String _conditionConnectionName;
    private Exception _exception;
    private EtlMetricsTracker _etlMetricsTracker;

    /**
     * Counts one more nested scenario that runs in parallel with its neighbours.
     */
    public void addParallelInnerScenario() {
        // Counts calls, not nested scenarios held in the execute list; the two can differ.
        _parallelInnerScenarios++;
    }

    /**
     * Adds a variable, replacing the one of the same name.
     */
    public void addVariable(Variable var) {
        // Created lazily, so a scenario with no variables keeps a null map.
        if (_variables == null)
            _variables = new ListHashMap<String, Variable>();

        // Keyed by the variable's own name; a null var fails here on getName.
        _variables.put(var.getName(), var);
    }

    public int getAction() {
        return _action;
    }

    /**
     * @return the actions the scenario may run with, as a comma separated list of action numbers;
     * null for all.
     */
    public String getAllowedActions() {
        return _allowedActions;
    }

    public String getAttribute(String name) {
        // Returns null for an attribute never set.
        return _attributes.get(name);
    }

    public Map<String, String> getAttributes() {
        return _attributes;
    }

    /**
     * @return the XML the scenario was parsed from.
     */
    public String getCode() {
        return _code;
    }

    public String getConditionCode() {
        return _conditionCode;
    }

    public String getConditionConnectionName() {
        return _conditionConnectionName;
    }

    public String getConditionLang() {
        return _conditionLang;
    }

    public String getDescription() {
        return _description;
    }

    public ListHashMap<String, Destination> getDestinations() {
        return _destinations;
    }

    public String getDriverName() {
        return _driverName;
    }

    public EtlMetricsTracker getEtlMetricsTracker() {
        return _etlMetricsTracker;
    }

    public Exception getException() {
        return _exception;
    }

    /**
     * @return the nested scenarios, run in order before the scenario's own blocks.
     */
    public List<Scenario> getExecute() {
        return _execute;
    }

    /**
     * @return the file a nested scenario was read from, null if it was written inline.
     */
    public String getFile() {
        return _file;
    }

    public String getId() {
        return _id;
    }

    public String getLoopCode() {
        return _loopCode;
    }

    public String getLoopConnectionName() {
        return _loopConnectionName;
    }

    public int getLoopCount() {
        return _loopCount;
    }

    public int getLoopDelayBetweenRetries() {
        return _loopDelayBetweenRetries;
    }

    public String getLoopField() {
        return _loopField;
    }

    public String getLoopLang() {
        return _loopLang;
    }

    public int getLoopRetries() {
        return _loopRetries;
    }

    public int getLoopThreads() {
        return _loopThreads;
    }

    public String getLoopVarName() {
        return _loopVarName;
    }

    public String getLoopVarPattern() {
        return _loopVarPattern;
    }

    public int getMaxLoopIterations() {
        return _maxLoopIterations;
    }

    public String getName() {
        return _name;
    }

    public String getOnExecute() {
        return _onExecute;
    }

    public String getOnPersist() {
        return _onPersist;
    }

    public String getOnSave() {
        return _onSave;
    }

    public int getParallelInnerScenarios() {
        return _parallelInnerScenarios;
    }

    public String getParentDriverName() {
        return _parentDriverName;
    }

    public String getScript() {
        return _script;
    }

    public ListHashMap<String, Source> getSources() {
        return _sources;
    }

    /**
     * @return the variable with the name (exact, then ignoring case), null if none.
     */
    public Variable getVariable(String name) {
        // Passes the map as held, which is null when no variable was ever added or set.
        return Variable.find(_variables, name);
    }

    public ListHashMap<String, Variable> getVariables() {
        return _variables;
    }

    /**
     * @return true if the attribute of the scenario element is set to a true value.
     */
    public boolean isAttrSet(String name) {
        // The fallback false is handed to Utils.str2Bool, which covers an attribute never set;
        // e.g. getAttribute returns null, so the result is false.
        return Utils.str2Bool(_attributes.get(name), false);
    }

    /**
     * @return true if every block is committed as soon as it is done.
     */
    public boolean isCommitEachBlock() {
        // equalsIgnoreCase returns false for a null onExecute, which is the default.
        return COMMIT_ACTION.equalsIgnoreCase(_onExecute);
    }

    /**
     * @return true if the scenario, nested, runs in parallel with its parallel neighbours.
     */
    public boolean isParallelInnerScenario() {
        return _parallelInnerScenario;
    }

    /**
     * @param value 0 extract, 1 load, 2 extract and load; null for extract and load
     */
    public void setAction(Integer value) {
        // Avoids unboxing null: setAction(null) gives EXTRACT_AND_LOAD_ACTION and setAction(1)
        // gives 1; no other range check is made.
        _action = value != null ? value : EtlConfig.EXTRACT_AND_LOAD_ACTION;
    }

    public void setAllowedActions(String value) {
        _allowedActions = value;
    }

    public void setAttribute(String name, String value) {
        // Putting an existing name replaces its value but keeps its place in the order.
        _attributes.put(name, value);
    }

    public void setCode(String value) {
        _code = value;
    }

    public void setConditionCode(String value) {
        _conditionCode = value;
    }

    public void setConditionConnectionName(String value) {
        _conditionConnectionName = value;
    }

    public void setConditionLang(String value) {
        _conditionLang = value;
    }

    public void setDescription(String value) {
        _description = value;
    }

    public void setDestinations(ListHashMap<String, Destination> value) {
        // The map is stored as given, not copied.
        _destinations = value;

        // Each destination is pointed at this scenario so it can reach the scenario's settings; a
        // null map clears the field and leaves any earlier destinations still pointing here.
        if (value != null)
            for (Destination destination : value.values())
                destination.setScenario(this);
    }

    public void setDriverName(String value) {
        _driverName = value;
    }

    public void setEtlMetricsTracker(EtlMetricsTracker value) {
        _etlMetricsTracker = value;
    }

    public void setException(Exception value) {
        _exception = value;
    }

    public void setExecute(List<Scenario> value) {
        // Nested scenarios are stored as given and are not linked back to this one.
        _execute = value;
    }

    public void setFile(String value) {
        _file = value;
    }

    public void setId(String value) {
        // Replaces the random id made at construction, so two scenarios can share an id if set
        // that way.
        _id = value;
    }

    public void setLoopCode(String value) {
        _loopCode = value;
    }

    public void setLoopConnectionName(String value) {
        _loopConnectionName = value;
    }

    public void setLoopCount(int value) {
        _loopCount = value;
    }

    public void setLoopDelayBetweenRetries(int value) {
        _loopDelayBetweenRetries = value;
    }

    public void setLoopField(String value) {
        _loopField = value;
    }

    public void setLoopLang(String value) {
        _loopLang = value;
    }

    public void setLoopRetries(int value) {
        _loopRetries = value;
    }

    public void setLoopThreads(int value) {
        _loopThreads = value;
    }

    public void setLoopVarName(String value) {
        _loopVarName = value;
    }

    public void setLoopVarPattern(String value) {
        _loopVarPattern = value;
    }

    public void setMaxLoopIterations(int value) {
        _maxLoopIterations = value;
    }

    public void setName(String value) {
        _name = value;
    }

    public void setOnExecute(String value) {
        _onExecute = value;
    }

    public void setOnPersist(String value) {
        _onPersist = value;
    }

    public void setOnSave(String value) {
        _onSave = value;
    }

    public void setParallelInnerScenario(boolean value) {
        _parallelInnerScenario = value;
    }

    public void setParentDriverName(String value) {
        _parentDriverName = value;
    }

    public void setScript(String value) {
        _script = value;
    }

    public void setSources(ListHashMap<String, Source> value) {
        _sources = value;

        // Same back-link as setDestinations: every source in the new map gets this scenario.
        if (value != null)
            for (Source source : value.values())
                source.setScenario(this);
    }

    public void setVariables(ListHashMap<String, Variable> value) {
        // Replaces the whole map, including variables added with addVariable; unlike sources and
        // destinations, variables get no back-link.
        _variables = value;
    }
}
