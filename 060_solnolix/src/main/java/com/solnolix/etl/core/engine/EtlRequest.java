package com.solnolix.etl.core.engine;

import com.solnolix.etl.core.config.EtlConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * What to run: the scenarios, with the configuration they share, and how to log the run.
 */
public class EtlRequest {
    private EtlConfig _etlConfig;
    private List<Scenario> _scenarios = new ArrayList<Scenario>();
    private String _requestId;
    private String _flowId;
    private boolean _enableRequestIdLog;
    private int _logLevel = 1;

    public void addScenario(Scenario scenario) {
        _scenarios.add(scenario);
    }

    /**
     * Lets go of what the run holds: the data sets of the blocks and the scenarios.
     */
    public void clear() {
        for (Scenario scenario : _scenarios)
            clear(scenario);

        _scenarios = new ArrayList<Scenario>();
    }

    public EtlConfig getEtlConfig() {
        return _etlConfig;
    }

    public String getFlowId() {
        return _flowId;
    }

    /**
     * @return the lowest level (0 debug ... 4 fatal) of the messages the run logs.
     */
    public int getLogLevel() {
        return _logLevel;
    }

    public String getRequestId() {
        return _requestId;
    }

    public List<Scenario> getScenarios() {
        return _scenarios;
    }

    /**
     * @return true if the messages of the run carry the request id.
     */
    public boolean isEnableRequestIdLog() {
        return _enableRequestIdLog;
    }

    public void setEnableRequestIdLog(boolean value) {
        _enableRequestIdLog = value;
    }

    public void setEtlConfig(EtlConfig value) {
        _etlConfig = value;
    }

    public void setFlowId(String value) {
        _flowId = value;
    }

    public void setLogLevel(int value) {
        _logLevel = value;
    }

    public void setRequestId(String value) {
        _requestId = value;
    }

    public void setScenarios(List<Scenario> value) {
        _scenarios = value != null ? value : new ArrayList<Scenario>();
    }

    private static void clear(Scenario scenario) {
        if (scenario.getSources() != null)
            for (Block block : scenario.getSources().values())
                block.setDataSet(null);

        if (scenario.getDestinations() != null)
            for (Block block : scenario.getDestinations().values())
                block.setDataSet(null);

        if (scenario.getExecute() != null)
            for (Scenario inner : scenario.getExecute())
                clear(inner);
    }
}
