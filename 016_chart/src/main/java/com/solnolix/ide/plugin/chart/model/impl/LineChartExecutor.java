/*
 * Builds a line chart from a data set, with one line per series from the inherited getDataSet.
 * Labels and title fall back as in the other category executors. The plot gets a white background,
 * black gridlines on both axes, black tick labels, the configured label angle and an optional
 * number format.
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

public class LineChartExecutor extends CategoryChartExecutor<LineChartParams> {
  public String getName() {
    return "Line Chart";
  }

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartExecutor#getXmlConfigFileName()
   */
  public String getXmlConfigFileName() {
    return "com/solnolix/ide/plugin/chart/model/impl/line_chart_config.xml";
  }

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartExecutor#getChartParams()
   */
  public LineChartParams getChartParams() {
    return new LineChartParams();
  }

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartExecutor#getChart(com.solnolix.etl.common.DataSet, com.solnolix.etl.driver.Driver, com.solnolix.ide.plugin.chart.model.ChartParams)
   */
  public JFreeChart getChart(DataSet dataSet, Driver driver,
      LineChartParams params) throws Exception {
    String domainLabel = params.getDomainLabel();

    // With no domain label stored, the domain field name labels the axis.
    if (Utils.isNothing(domainLabel))
      domainLabel = params.getDomainField();

    String rangeLabel = params.getRangeLabel();

    // "Range" is the fixed fallback for the value axis label.
    if (Utils.isNothing(rangeLabel))
      rangeLabel = "Range";

    //create a chart
    JFreeChart chart = ChartFactory.createLineChart(Utils.isNothing(params
        .getTitle()) ? dataSet.getName() : params.getTitle(), domainLabel,
        rangeLabel, getDataSet(dataSet, driver, params),
        params.getOrientation(), params.showLegend(), // include legend
        true, // tooltips
        false // urls
    );
    
    // createLineChart builds a CategoryPlot, so this cast holds.
    CategoryPlot plot = (CategoryPlot) chart.getPlot();

    // set the background color for the chart...
    plot.setBackgroundPaint(Color.white);

    //set gridlines 
    plot.setDomainGridlinesVisible(true);
    // Gridlines are switched on and painted black so they stand out against the white background.
    plot.setRangeGridlinesVisible(true);
    plot.setRangeGridlinePaint(Color.black);
    plot.setDomainGridlinePaint(Color.black);

    plot.getDomainAxis().setTickLabelPaint(Color.black);
    plot.getDomainAxis().setCategoryLabelPositionOffset(0);
    plot.getDomainAxis().setCategoryLabelPositions(
        params.getCategoryLabelPositions());
    plot.getRangeAxis().setTickLabelPaint(Color.black);
    // Applied only when a pattern is stored; "0.00" would show 7 as "7.00". The cast assumes the
    // range axis is a NumberAxis, which createLineChart provides.
    if (!Utils.isNothing(params.getNumberFormat()))
      ((NumberAxis)plot.getRangeAxis()).setNumberFormatOverride(new DecimalFormat(params.getNumberFormat()));
    
    return chart;
  }

}
