/*
 * Builds a bar chart from a data set, choosing one of four JFreeChart factories from the stacked
 * and 3D flags in BarChartParams, all fed by the inherited getDataSet. Empty labels fall back to
 * the domain field name and to "Range", and an empty title falls back to the data set's name. The
 * plot is then styled with a white background, black tick labels, the configured label angle and
 * an optional number format.
 */
package com.solnolix.ide.plugin.chart.model.impl;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.Utils;

import java.awt.Color;
import java.text.DecimalFormat;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;

public class BarChartExecutor extends CategoryChartExecutor<BarChartParams> {
  public String getName() {
    return "Bar Chart";
  }

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartExecutor#getXmlConfigFileName()
   */
  public String getXmlConfigFileName() {
    return "com/solnolix/ide/plugin/chart/model/impl/bar_chart_config.xml";
  }  

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartExecutor#getChartParams()
   */
  public BarChartParams getChartParams() {
    return new BarChartParams();
  }

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartExecutor#getChart(com.solnolix.etl.common.DataSet, com.solnolix.etl.driver.Driver, com.solnolix.ide.plugin.chart.model.ChartParams)
   */
  public JFreeChart getChart(DataSet dataSet, Driver driver,
      BarChartParams params) throws Exception {
    String domainLabel = params.getDomainLabel();

    // Falls back to the domain field name when no domain label is stored.
    if (Utils.isNothing(domainLabel))
      domainLabel = params.getDomainField();

    String rangeLabel = params.getRangeLabel();

    if (Utils.isNothing(rangeLabel))
      rangeLabel = "Range";

    //create a chart
    JFreeChart chart = null;

    // Two flags select four variants: neither gives plain bars, 3D alone gives createBarChart3D,
    // stacked alone gives createStackedBarChart, and both give createStackedBarChart3D.
    if (!params.isStacked()) {
      if (!params.is3dChart())
        chart = ChartFactory.createBarChart(Utils.isNothing(params
            .getTitle()) ? dataSet.getName() : params.getTitle(), 
                domainLabel,
            rangeLabel, getDataSet(dataSet, driver, params),
            params.getOrientation(), params.showLegend(), // include legend
            true, // tooltips
            false // urls
        );
      else
        chart = ChartFactory.createBarChart3D(Utils.isNothing(params
            .getTitle()) ? dataSet.getName() : params.getTitle(), 
                domainLabel,
            rangeLabel, getDataSet(dataSet, driver, params),
            params.getOrientation(), params.showLegend(), // include legend
            true, // tooltips
            false // urls
        );        
    }
    else {
      if (!params.is3dChart())
        chart = ChartFactory.createStackedBarChart(Utils.isNothing(params
            .getTitle()) ? dataSet.getName() : params.getTitle(), 
                domainLabel,
            rangeLabel, getDataSet(dataSet, driver, params),
            params.getOrientation(), params.showLegend(), // include legend
            true, // tooltips
            false // urls
        );            
      else
        chart = ChartFactory.createStackedBarChart3D(Utils.isNothing(params
            .getTitle()) ? dataSet.getName() : params.getTitle(), 
                domainLabel,
            rangeLabel, getDataSet(dataSet, driver, params),
            params.getOrientation(), params.showLegend(), // include legend
            true, // tooltips
            false // urls
        );                
    }
    
    // Each of the four factories builds a CategoryPlot, so the cast holds whichever branch ran.
    CategoryPlot plot = (CategoryPlot) chart.getPlot();

    // set the background color for the chart...
    plot.setBackgroundPaint(Color.white);
    plot.getDomainAxis().setTickLabelPaint(Color.black);
    // An offset of 0 puts the category labels directly against the axis line.
    plot.getDomainAxis().setCategoryLabelPositionOffset(0);
    plot.getDomainAxis().setCategoryLabelPositions(
        params.getCategoryLabelPositions());
    plot.getRangeAxis().setTickLabelPaint(Color.black);
    // Skipped when no format is stored, leaving the axis default; the cast relies on the factories
    // giving a NumberAxis as the range axis.
    if (!Utils.isNothing(params.getNumberFormat()))
      ((NumberAxis)plot.getRangeAxis()).setNumberFormatOverride(new DecimalFormat(params.getNumberFormat()));
     
    
    return chart;
  }

}
