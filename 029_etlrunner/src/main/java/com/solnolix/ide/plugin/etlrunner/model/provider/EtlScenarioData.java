/*
 * Pairs the scenario to display with the action code, which the model provider uses to pick which
 * connections to collect and which it stores as the model's action.
 */
package com.solnolix.ide.plugin.etlrunner.model.provider;

import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.ide.widget.controlpanel.model.provider.ProviderData;

public class EtlScenarioData implements ProviderData {

    private Scenario _scenario;

    private int _action;

    public EtlScenarioData(Scenario scenario, int action) {
        _scenario = scenario;
        _action = action;
    }

    public int getAction() {
        return _action;
    }

    public Scenario getScenario() {
        return _scenario;
    }
}
