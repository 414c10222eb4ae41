package com.solnolix.ide.plugin.chart.model;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.IndexList;

/**
 * ChartControlModel is control properties for ChartDialogView dialog.
 */
public class ChartControlModel extends ControlModel {
    /**
     * CHART also names the ViewAction on ChartControllerAdapter.populate, so changing the
     * selection repopulates the controls.
     */
    public static final String CHART_GROUPS = "chartgroups";
    public static final String CHART = "chart";

    /**
     * Constructor.
     */
    public ChartControlModel() {
        super(CHART_GROUPS);
    }

    /**
     * Returns class name of the selected chart executor.
     *
     * @return class name of the selected chart executor.
     */
    @Getter(name = CHART)
    public String getChartExecutorClassName() {
        // Holds the executor class name, taken from ChartUnit's select keys. Null means no chart
        // is selected yet.
        return (String) getAttributeValue(CHART);
    }

    /**
     * Returns list of control groups.
     *
     * @return list of control groups.
     */
    @Override
    @Getter(name = CHART_GROUPS)
    public IndexList<ControlGroup> getControlGroups() {
        // Overridden only to bind the inherited list to the CHART_GROUPS attribute.
        return super.getControlGroups();
    }

    /**
     * Sets class name of the selected chart executor.
     *
     * @param value the class name of the selected chart executor.
     */
    @Setter(name = CHART)
    public void setChartExecutorClassName(final String value) {
        setAttributeValue(CHART, value);
    }

    /**
     * Sets list of control groups.
     *
     * @param value the list of control groups.
     */
    @Override
    @Setter(name = CHART_GROUPS)
    public void setControlGroups(final IndexList<ControlGroup> value) {
        super.setControlGroups(value);
    }
}
