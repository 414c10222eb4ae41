package com.solnolix.ide.plugin.chart.model;

import com.solnolix.util.ObjectStorage;

import java.io.Serializable;

/**
 * ChartParams is adapter for chart related parameters. For example
 * adds validate method.
 */
public interface ChartParams extends Serializable {
    /**
     * Name of the model attribute for the selected-records-only choice. useSelectedDataSet reports
     * that choice to showChart.
     */
    public static final String USE_SELECTED_PROP = "useselected";

    /**
     * Inits chart parameters from the layout controls model.
     *
     * @param model chart layout controls model.
     */
    public void init(final ObjectStorage model);

    /**
     * Returns true if only selected records have to be used for the chart. If
     * false the whole data set will be used.
     *
     * @return true if only selected records have to be used for the chart.
     */
    public boolean useSelectedDataSet();

    /**
     * Validates whether or not the parameters are correct.
     *
     * @return empty string if there are no errors, otherwise an error message.
     */
    public String validate();
}
