package com.solnolix.ide.plugin.chart.model;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ext.ExtensionModule;

import java.io.Serializable;

import org.jfree.chart.JFreeChart;

/**
 * ChartExecutor is extension that fills chart field in ChartDialogView with chart.
 * For example a class that implements this interface can display a 3d chart in chart field.
 */
public abstract class ChartExecutor<P extends ChartParams> implements ExtensionModule, Serializable {

    /**
     * Creates and return a chart based on the chart executor parameters.
     *
     * @param dataSet  data set to display in the chart panel
     * @param driver   driver object for the data set
     * @param params   chart parameters
     * @return a chart based on the chart executor parameters.
     * @throws Exception in case of any error while creating the chart
     */
    public abstract JFreeChart getChart (final DataSet dataSet, final Driver driver, final P params) throws Exception;

    /**
     * Return chart parameter. Those parameters can be used to create a chart.
     * @return chart parameter
     */
    public abstract P getChartParams();

    /**
     * The path for the icon bundled int this jar file. The idea here is to keep
     * the icon in the same jar as the class that implements this interface.
     *
     * @return icon path in this jar file.
     */
    @Override
    public String getIconPath() {
        // Null means the executor has no bundled icon. Subclasses override to supply one.
        return null;
    }

    /**
     * Name of the property that holds a license for this extension. If exists
     * and a user does not have the license IDE ignores this extension.
     *
     * @return name of the property that holds a license for this extension.
     */
    @Override
    public String getLicensePropertyName() {
        // Null means no license property, so the extension is not skipped for lack of a license.
        return null;
    }

    /**
     * Path to a jar file with this extension.
     *
     * @return path to a jar file with this extension.
     */
    @Override
    public String getLocalUnitClassPath() {
        // Null by default. Subclasses loaded from a separate jar may override it.
        return null;
    }

    /**
     * Name of this extensions that IDE can use to display.
     *
     * @return name of this extensions that IDE can use to display.
     */
    @Override
    public abstract String getName();

    /**
     * Type of this extension. Must be "Chart" for extension that build a chart.
     *
     * @return type of this extension.
     */
    @Override
    public String getType() {
        // The javadoc requires this value to be "Chart". Subclasses that override getType must
        // keep it.
        return "Chart";
    }
}
