/*
 * Holds one ETL scenario as a control-panel model: its description, its action code, and the
 * control groups that EtlScenarioModelProvider builds for connections and variables.
 * getConnections and getVariables read the user's entries back from the groups named "Connections"
 * and "Variables". Each entry is keyed by its item's data, which is the raw connection or variable
 * name. validate checks that every required entry has a value and returns a pass flag together
 * with a log of formatted messages for the runner view.
 */
package com.solnolix.ide.plugin.etlrunner.model;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.ide.plugin.etlrunner.resource.EtlRunnerResource;
import com.solnolix.ide.plugin.etlrunner.view.EtlRunner;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.util.IndexList;
import com.solnolix.util.Null;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EtlScenarioModel extends ControlModel {

    public static final String DESCRIPTION = "description";
    public static final String ACTION = "action";
    public static final String CONNECTIONS = "connections";
    public static final String VARIABLES = "variables";

    public static final String CONNECTIONS_LABEL = "Connections";
    public static final String VARIABLES_LABEL = "Variables";

    /**
     * The attribute names are the model id with a suffix appended, and the same suffixes are used
     * by the getters and setters through getGroupsAttrName().
     */
    public EtlScenarioModel(String id) {
        super(id);

        // add general attributes
        addAttribute(id, IndexList.class, "getControlGroups", "setControlGroups");
        addAttribute(id + DESCRIPTION, String.class, "getDescription",
                "setDescription");
        addAttribute(id + ACTION, Integer.class, "getAction",
                "setAction");
    }

    public Integer getAction() {
        return (Integer) getAttributeValue(getGroupsAttrName() + ACTION);
    }

    /**
     * Returns null when there are no groups at all. When groups exist but none is named
     * "Connections", it returns an empty map. Entries keep the order of the items and map each
     * connection name to whatever value is stored, even null.
     */
    public Map<String, Alias> getConnections() {
        IndexList<ControlGroup> groups = getControlGroups();

        if (groups == null || groups.size() == 0)
            return null;

        Map<String, Alias> connections = new LinkedHashMap<String, Alias>();

        for (ControlGroup controlGroup : groups) {
            List<ControlItem> controlItems = controlGroup.getControlItems();

            if (controlItems == null)
                continue;

            // Groups are matched by display name, not by key, so only a group named exactly
            // "Connections" contributes.
            boolean isConnections = CONNECTIONS_LABEL.equals(controlGroup
                    .getName());

            if (!isConnections)
                continue;

            for (ControlItem controlItem : controlItems) {
                Alias alias = (Alias) getValue(getKey(controlGroup, controlItem));

                connections.put((String) controlItem.getData(), alias);
            }
        }

        return connections;
    }

    public String getDescription() {
        return (String) getAttributeValue(getGroupsAttrName() + DESCRIPTION);
    }

    /**
     * Like getConnections, this returns null for no groups and otherwise a possibly empty ordered
     * map, but values are turned into strings.
     */
    public Map<String, String> getVariables() {
        IndexList<ControlGroup> groups = getControlGroups();

        if (groups == null || groups.size() == 0)
            return null;

        Map<String, String> vars = new LinkedHashMap<String, String>();

        for (ControlGroup controlGroup : groups) {
            List<ControlItem> controlItems = controlGroup.getControlItems();

            if (controlItems == null)
                continue;

            boolean isVars = VARIABLES_LABEL.equals(controlGroup.getName());

            if (!isVars)
                continue;

            for (ControlItem controlItem : controlItems) {
                Object value = getValue(getKey(controlGroup, controlItem));

                // Unset variables are left out of the map rather than mapped to null, so the
                // caller sees only names that have a value.
                if (value == null)
                    continue;

                vars.put((String) controlItem.getData(), value.toString());
            }
        }

        return vars;
    }

    public void setAction(Integer value) {
        setAttributeValue(getGroupsAttrName() + ACTION, value);
    }

    public void setDescription(String value) {
        setAttributeValue(getGroupsAttrName() + DESCRIPTION, value);
    }

    /**
     * Builds the result as (valid flag, log). The log always starts with the "validating" message
     * for the scenario name, and exactly one closing message is appended: ok or error. When a view
     * is given, each message is first passed through its ok, error or required formatter.
     */
    public TypedKeyValue<Boolean, String> validate(
            Scenario scenario, EtlRunner view) {
        TypedKeyValue<Boolean, String> result = new TypedKeyValue(
                Boolean.TRUE, null);
        String log = Utils.format(EtlRunnerResource.SCENARIO_VALIDATING_MSG
                .getValue(), new String[] {scenario.getName()});

        boolean isValid = true;

        // If the base model validation fails, the method stops here with false and does not check
        // individual items.
        if (!validate()) {
            log += Utils.format((view != null ? view
                            .getErrorMessage(EtlRunnerResource.VALIDATION_ERROR
                                    .getValue()) : EtlRunnerResource.VALIDATION_ERROR.getValue()),
                    new String[] { scenario.getName() });
            result.setValue(log);
            result.setKey(Boolean.FALSE);

            return result;
        }

        IndexList<ControlGroup> groups = getControlGroups();

        // Without groups there is nothing required, so the scenario passes.
        if (groups == null) {
            log += Utils.format((view != null ? view
                            .getOkMessage(EtlRunnerResource.SCENARIO_VALIDATED_MSG
                                    .getValue()) : EtlRunnerResource.SCENARIO_VALIDATED_MSG
                            .getValue()), new String[]{scenario.getName()});
            result.setValue(log);
            result.setKey(Boolean.TRUE);

            return result;
        }

        // Every group is checked, not only the two named ones.
        for (ControlGroup controlGroup : groups) {
            List<ControlItem> controlItems = controlGroup.getControlItems();

            if (controlItems == null)
                continue;

            // Connection items are always required. Other items are required unless their control
            // constraints allow null.
            boolean isConnections = CONNECTIONS_LABEL.equals(controlGroup
                    .getName());

            for (ControlItem controlItem : controlItems) {
                Object value = getValue(getKey(controlGroup, controlItem));

                // A value counts as set only when it is neither null nor the Null.NULL marker. For
                // example, a variable item holding Null.NULL whose type allows null is skipped,
                // but a connection item holding Null.NULL is reported.
                if ((value != null && Null.NULL != value) || (!isConnections
                        && controlItem.getControlType().getControlConstraints().isNullAllowed())) continue;

                // One required message is added per missing item, carrying the item's label. All
                // missing items are listed before the final verdict.
                if (isConnections)
                    log += Utils.format((view != null ? view
                                    .getRequiredMessage(EtlRunnerResource.ALIAS_REQUIRED_ERROR
                                            .getValue()) : EtlRunnerResource.ALIAS_REQUIRED_ERROR
                                    .getValue()),
                            new String[] { controlItem.getLabel() });
                else
                    log += Utils.format((view != null ? view
                                    .getRequiredMessage(EtlRunnerResource.VARIABLE_REQUIRED_ERROR
                                            .getValue()) : EtlRunnerResource.VARIABLE_REQUIRED_ERROR
                                    .getValue()),
                            new String[] { controlItem.getLabel() });

                isValid = false;
            }
        }

        // Example: a missing "Source" alias and a filled variable produce the validating message,
        // one alias-required line for "Source", and the error message, with the key set to false.
        if (isValid) {
            log += Utils.format((view != null ? view
                            .getOkMessage(EtlRunnerResource.SCENARIO_VALIDATED_MSG
                                    .getValue()) : EtlRunnerResource.SCENARIO_VALIDATED_MSG
                            .getValue()), new String[]{scenario.getName()});
            result.setValue(log);
            result.setKey(Boolean.TRUE);
        } else {
            log += Utils.format((view != null ? view
                            .getErrorMessage(EtlRunnerResource.VALIDATION_ERROR
                                    .getValue()) : EtlRunnerResource.VALIDATION_ERROR.getValue()),
                    new String[] { scenario.getName() });
            result.setValue(log);
            result.setKey(Boolean.FALSE);
        }

        return result;
    }
}
