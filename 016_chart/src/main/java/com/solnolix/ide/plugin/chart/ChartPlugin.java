/*
 * Registers the chart feature with the IDE as two commands that share one ChartAction, so both
 * open the same dialog. Both commands use the same title, icons, config files, target class
 * DataSetTable, license name and permission, and differ only in the number 2 or 4 passed last. A
 * static block stores them in one map keyed by AccessAttr, which getAccessList hands out, and
 * isAppBelongTo decides for which nodes an app applies.
 */
package com.solnolix.ide.plugin.chart;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.AccessAttr;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.AppPermission;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.IdePlugin;
import com.solnolix.ide.plugin.Plugin;
import com.solnolix.ide.plugin.chart.resource.ChartResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.datasetviewer.view.IDataSetDataGrid;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

/**
 * ChartPlugin is a plugin that allows to use charting functionality.
 */
public class ChartPlugin extends IdePlugin implements Plugin {

    /**
     * A single action instance is shared by both commands and, being static, by every plugin
     * instance.
     */
    private static CommandAction chartaction = new ChartAction();

    /**
     * Passes 2 as the last constructor argument; the anonymous subclass fixes the license property
     * name to chart and builds an AppPermission from the chart title.
     */
    private static Command chart =
            new Command(ChartResource.CHART_TITLE.getValue(),
                    chartaction, ChartResource.CHART_ICON.getValue(),
                    ChartResource.CHART_DISABLED_ICON.getValue(),
                    "com/solnolix/ide/plugin/chart/config/chart_config.xml",
                    "com/solnolix/ide/plugin/chart/config/config.properties",
                    DataSetTable.class.getName(),
                    2) {
                @Override
                public String getLicensePropertyName() {
                    return "chart";
                }

                @Override
                public String getVendor() {
                    return "Solnolix";
                }

                @Override
                public String getVersion() {
                    return "3.1";
                }

                @Override
                public Permission getPermission() {
                    return new AppPermission(ChartResource.CHART_TITLE.getValue(), "chart");
                }
            };

    /**
     * Same settings as chart except for 4 as the last argument.
     */
    private static Command chart_node =
            new Command(ChartResource.CHART_TITLE.getValue(),
                    chartaction, ChartResource.CHART_ICON.getValue(),
                    ChartResource.CHART_DISABLED_ICON.getValue(),
                    "com/solnolix/ide/plugin/chart/config/chart_config.xml",
                    "com/solnolix/ide/plugin/chart/config/config.properties",
                    DataSetTable.class.getName(),
                    4) {
                @Override
                public String getLicensePropertyName() {
                    return "chart";
                }

                @Override
                public String getVendor() {
                    return "Solnolix";
                }

                @Override
                public String getVersion() {
                    return "3.1";
                }

                @Override
                public Permission getPermission() {
                    return new AppPermission(ChartResource.CHART_TITLE.getValue(), "chart");
                }
            };

    private static Map<AccessAttr, App> apps = new HashMap<AccessAttr, App>();

    static {
        // Static initializers run in textual order, so both commands already exist here; each
        // AccessAttr key pairs the command's id with 0.
        apps.put(new AccessAttr(chart.getId(), 0), chart);
        apps.put(new AccessAttr(chart_node.getId(), 0), chart_node);
    }

    @Override
    public Map<AccessAttr, App> getAccessList() {
        // Returns the shared static map itself, so changes made by a caller affect every instance.
        return apps;
    }

    @Override
    public boolean isAppBelongTo(final AccessAttr accessAttr, final App app, final IdeNode node) {
        // True for any app whose plugin type is 2 whatever the node is, otherwise only when the
        // node is an IDataSetDataGrid.
        return app.getPluginType() == 2 || node instanceof IDataSetDataGrid;
    }
}
