package com.solnolix.etl.core.config;

import com.solnolix.util.Utils;

/**
 * Where a piece of ETL work runs: the configuration plus the names of the scenario, the block
 * and the task. Handed to SQL helpers so that what they log or report can be placed.
 */
public class EtlContextImpl {
    private final EtlConfig _config;
    private final String _scenarioName;
    private final String _blockName;
    private final String _taskName;

    public EtlContextImpl(EtlConfig config, String scenarioName, String blockName, String taskName) {
        _config = config;
        _scenarioName = scenarioName;
        _blockName = blockName;
        _taskName = taskName;
    }

    public String getBlockName() {
        return _blockName;
    }

    public EtlConfig getConfig() {
        return _config;
    }

    public String getScenarioName() {
        return _scenarioName;
    }

    public String getTaskName() {
        return _taskName;
    }

    /**
     * @return "scenario/block/task" with the missing parts left out.
     */
    @Override
    public String toString() {
        String ret = "";

        for (String name : new String[]{_scenarioName, _blockName, _taskName})
            if (!Utils.isNothing(name))
                ret = Utils.concat(ret, name, "/");

        return ret;
    }
}
