/*
 * Builds or refreshes an EtlScenarioModel from a scenario and an action. It collects connection
 * names into an insertion-ordered map from name to label. That walk goes first through executed
 * inner scenarios, then through sources for extract actions and destinations for load actions,
 * including each block's task lists. From that map it builds a "Connections" group of alias items
 * with Source first. It then builds a "Variables" group with one item per labelled variable.
 * Values already entered in the model are looked up by group key plus item key, so a refresh keeps
 * them; old groups are removed before the new ones are added.
 */
package com.solnolix.ide.plugin.etlrunner.model.provider;

import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Block;
import com.solnolix.etl.core.engine.Destination;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Source;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.ide.node.alias.model.type.AliasControlType;
import com.solnolix.ide.plugin.etlrunner.model.EtlScenarioModel;
import com.solnolix.ide.plugin.etlrunner.resource.EtlRunnerResource;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.provider.ControlModelProvider;
import com.solnolix.ide.widget.controlpanel.model.type.ControlType;
import com.solnolix.ide.widget.controlpanel.model.type.StringControlType;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Null;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EtlScenarioModelProvider implements
        ControlModelProvider<EtlScenarioModel, EtlScenarioData> {

    private static final String SOURCE_CONNECTION = "Source";

    private static final String DEST_CONNECTION = "Destination";

    /**
     * Callers pass only non-empty names, so the false isSource flag never selects the default
     * destination here. An existing name keeps its first label.
     */
    private void addConnection(Map<String, String> names, String name) {
        TypedKeyValue<String, String> conn = getConnectionName(name, false);
        if (names.containsKey(conn.getKey()))
            return;

        names.put(conn.getKey(), conn.getValue());
    }

    /**
     * The block's own connection is added only when the block uses one. Its tasks are visited even
     * when it does not, because each task checks its own flag.
     */
    private void addConnections(Map<String, String> names, Block block,
                                boolean isSource) {
        TypedKeyValue<String, String> conn = getConnectionName(
                block.getConnectionName(), isSource);

        if (!block.noConnection() && !names.containsKey(conn.getKey()))
            names.put(conn.getKey(), conn.getValue());

        addConnections(names, block, block.getBeforeEtlTasks(), isSource);
        addConnections(names, block, block.getTasks(), isSource);
        addConnections(names, block, block.getInlineTasks(), isSource);
        addConnections(names, block, block.getPostTasks(), isSource);
    }

    // adds the connections used by the tasks
    private void addConnections(Map<String, String> names, Block block,
                                ListHashMap<String, Task> tasks, boolean isSource) {
        if (tasks == null || tasks.size() == 0)
            return;

        for (Task task : tasks.values()) {
            if (task.noConnection())
                continue;

            // A task without its own connection name inherits the block's. If both are empty, the
            // name falls back to the default source or destination, for example "Source" for a
            // source block.
            String connName = Utils.isNothing(task.getConnectionName()) ?

                    block.getConnectionName() : task.getConnectionName();
            TypedKeyValue<String, String> conn = getConnectionName(connName, isSource);
            if (names.containsKey(conn.getKey()))
                continue;

            names.put(conn.getKey(), conn.getValue());
        }
    }

    /**
     * Inner scenarios are visited first, so their connections appear earlier in the group. Their
     * loop and condition connections are added after their own sources and destinations.
     */
    private void addConnections(Scenario scenario, Map<String, String> names,
                                int action) {
        if (scenario.getExecute() != null) {
            for (Scenario innerScanerio : scenario.getExecute()) {
                addConnections(innerScanerio, names, action);

                if (!Utils.isNothing(innerScanerio.getLoopConnectionName()))
                    addConnection(names, innerScanerio.getLoopConnectionName());

                if (!Utils.isNothing(innerScanerio.getConditionConnectionName()))
                    addConnection(names, innerScanerio.getConditionConnectionName());
            }
        }

        // The action decides which side is scanned: extract-only actions collect source
        // connections, and load-only actions collect destination connections.
        if (EtlUtils.isExtract(action) && scenario.getSources() != null) {
            for (Source source : scenario.getSources().values()) {
                addConnections(names, source, true);
            }
        }

        if (EtlUtils.isLoad(action) && scenario.getDestinations() != null) {

            for (Destination destination : scenario.getDestinations().values()) {
                addConnections(names, destination, false);
            }
        }
    }

    private ControlItem getConnectionControlItem(EtlScenarioModel model,
                                                 ControlGroup connections, List<ControlItem> items,
                                                 Map<String, String> names, String connName) {

        // The item key is derived from the name with str2Name, while data keeps the raw name,
        // which getConnections uses as its map key.
        String key = Utils.str2Name(connName);

        ControlItem item = new ControlItem();

        item.setKey(key);
        item.setLabel(names.get(connName));
        item.setData(connName);

        AliasControlType controlType = new AliasControlType();

        item.setControlType(controlType);

        // A previously chosen alias is found under the group key plus the item key and preset into
        // the new control, so rebuilding the group does not lose the selection.
        Object value = model.getValue(connections.getKey() + item.getKey());

        if (value != null && value != Null.NULL) {
            controlType.getValue().setValue(value);
        }

        return item;
    }

    /**
     * Maps the configured source and destination names to the labels "Source" and "Destination".
     * Any other name is used as its own label.
     */
    private TypedKeyValue<String, String> getConnectionName(
            String connName) {
        if (EtlConfig.SOURCE_CONNECTION_NAME.equals(connName))
            return new TypedKeyValue(EtlConfig.SOURCE_CONNECTION_NAME,
                    SOURCE_CONNECTION);

        if (EtlConfig.DEST_CONNECTION_NAME.equals(connName))
            return new TypedKeyValue(EtlConfig.DEST_CONNECTION_NAME,
                    DEST_CONNECTION);

        return new TypedKeyValue(connName, connName);
    }

    /**
     * An empty name is treated as the default source or destination connection, depending on
     * isSource. A non-empty name goes through the one-argument mapping.
     */
    private TypedKeyValue<String, String> getConnectionName(
            String connName, boolean isSource) {
        return Utils.isNothing(connName) ? isSource ?

                new TypedKeyValue(EtlConfig.SOURCE_CONNECTION_NAME,
                        SOURCE_CONNECTION) :
                new TypedKeyValue(EtlConfig.DEST_CONNECTION_NAME,
                        DEST_CONNECTION) :
                getConnectionName(connName);

    }

    @Override
    public EtlScenarioModel getControlModel(EtlScenarioData data) {
        return updateControlModel(data, null);
    }

    private void removeGroup(EtlScenarioModel model, String id, String name) {
        ControlGroup group = model.getControlGroup(id + name);

        if (group != null)
            model.removeControlGroup(group);
    }

    public EtlScenarioModel updateControlModel(EtlScenarioData data,
                                               EtlScenarioModel model) {
        // With no model given, a new one is created with the scenario id as its model id, which
        // getControlModel relies on.
        if (model == null) {
            model = new EtlScenarioModel(data.getScenario().getId());
        }

        model.setDescription(data.getScenario().getDescription());
        model.setAction(data.getAction());

        Map<String, String> names = new LinkedHashMap<String, String>();

        addConnections(data.getScenario(), names, data.getAction());

        // scenario attributes can require a source or destination connection
        if (data.getScenario().isAttrSet("requiresource"))
            names.put(EtlConfig.SOURCE_CONNECTION_NAME, SOURCE_CONNECTION);

        if (data.getScenario().isAttrSet("requiredest"))
            names.put(EtlConfig.DEST_CONNECTION_NAME, DEST_CONNECTION);

        // The "requiresource" and "requiredest" attributes force those entries into the map. An
        // entry already present keeps its position and gets the standard label, and a new one is
        // appended at the end.
        if (names.size() > 0) {
            ControlGroup connections = new ControlGroup();
            List<ControlItem> items = new ArrayList<ControlItem>();

            connections.setKey(data.getScenario().getId()
                    + EtlScenarioModel.CONNECTIONS);
            connections.setName(EtlScenarioModel.CONNECTIONS_LABEL);

            connections
                    .setIconPath(EtlRunnerResource.ALIASES_ICON.getValue());

            connections.setControlItems(items);

            // The default source connection is held back and then inserted at index 0, so it
            // always appears first whatever order the scan produced.
            ControlItem sourseItem = null;

            for (String connName : names.keySet()) {
                ControlItem item = getConnectionControlItem(model, connections,
                        items, names, connName);

                if (EtlConfig.SOURCE_CONNECTION_NAME.equals(connName)) {
                    sourseItem = item;
                    continue;
                }

                items.add(item);
            }

            if (sourseItem != null) {
                items.add(0, sourseItem);
            }

            // Values are read from the model before the old group is removed, and the replacement
            // is added afterwards, so a refresh swaps the group instead of duplicating it.
            removeGroup(model, data.getScenario().getId(),
                    EtlScenarioModel.CONNECTIONS);

            model.addControlGroup(connections);
        } else
            removeGroup(model, data.getScenario().getId(),
                    EtlScenarioModel.CONNECTIONS);

        if (data.getScenario().getVariables() != null
                && data.getScenario().getVariables().size() > 0) {
            ControlGroup variables = new ControlGroup();
            List<ControlItem> items = new ArrayList<ControlItem>();

            variables.setKey(data.getScenario().getId()
                    + EtlScenarioModel.VARIABLES);
            variables.setName(EtlScenarioModel.VARIABLES_LABEL);

            variables
                    .setIconPath(EtlRunnerResource.VARIABLES_ICON.getValue());

            variables.setControlItems(items);

            for (Variable var : data.getScenario().getVariables().getList()) {
                // Variables without a label are not shown and get no item.
                if (Utils.isNothing(var.getLabel())) continue;

                String varName = var.getName();
                String key = Utils.str2Name(varName);

                ControlItem item = null;
                ControlType<?, ?> controlType = null;

                // A ControlItem parsed from the variable's XML is reused with its own control
                // type. Its key, label and data are then overwritten below. Otherwise a plain
                // string item is created.
                if (var.getObject() instanceof ControlItem) {
                    item = (ControlItem) var.getObject();
                    controlType = item.getControlType();
                }

                if (item == null) {
                    item = new ControlItem();
                    controlType = new StringControlType();
                    item.setControlType(controlType);
                }

                item.setKey(key);

                item.setLabel(var.getLabel());
                item.setData(varName);

                Object value = model.getValue(variables.getKey()
                        + item.getKey());

                // The value entered earlier in the model wins, and the variable's own value is
                // used only when nothing was entered. Either value is set on the control as a
                // string.
                if (value == null || value == Null.NULL) {
                    value = var.getValue();
                }

                if (value != null) {
                    controlType.setValue(value.toString());
                }

                items.add(item);
            }

            removeGroup(model, data.getScenario().getId(),
                    EtlScenarioModel.VARIABLES);

            // The old variables group is removed even when every variable was skipped, but an
            // empty new group is not added.
            if (variables.getControlItems().size() > 0)
                model.addControlGroup(variables);
        } else
            removeGroup(model, data.getScenario().getId(),
                    EtlScenarioModel.VARIABLES);

        return model;
    }
}
