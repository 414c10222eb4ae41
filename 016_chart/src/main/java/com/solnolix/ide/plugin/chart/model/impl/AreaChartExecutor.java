/*
 * Builds an area chart from a data set, stacked or plain according to AreaChartParams, using the
 * category data set that the inherited getDataSet produces. Empty labels fall back to the domain
 * field name and to "Range", and an empty title falls back to the data set's name. The finished
 * plot then gets a white background, black tick labels, the configured label angle and an optional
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

public class AreaChartExecutor extends CategoryChartExecutor<AreaChartParams> {
  public String getName() {
    return "Area Chart";
  }

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartExecutor#getXmlConfigFileName()
   */
  public String getXmlConfigFileName() {
    return "com/solnolix/ide/plugin/chart/model/impl/area_chart_config.xml";
  }  

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartExecutor#getChartParams()
   */
  public AreaChartParams getChartParams() {
    return new AreaChartParams();
  }

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartExecutor#getChart(com.solnolix.etl.common.DataSet, com.solnolix.etl.driver.Driver, com.solnolix.ide.plugin.chart.model.ChartParams)
   */
  public JFreeChart getChart(DataSet dataSet, Driver driver,
      AreaChartParams params) throws Exception {
    String domainLabel = params.getDomainLabel();

    // An empty domain label falls back to the domain field name, so a field "region" with no label
    // set shows "region" under the category axis.
    if (Utils.isNothing(domainLabel))
      domainLabel = params.getDomainField();

    String rangeLabel = params.getRangeLabel();

    if (Utils.isNothing(rangeLabel))
      rangeLabel = "Range";

    //create a chart
    JFreeChart chart = null;

    // The flag comes from the "areastacked" key read in AreaChartParams.init; stacked areas pile
    // each series on top of the previous one instead of overlapping.
    if (params.isStacked()) {
      chart = ChartFactory.createStackedAreaChart(Utils.isNothing(params
          .getTitle()) ? dataSet.getName() : params.getTitle(), 
              domainLabel,
          rangeLabel, getDataSet(dataSet, driver, params),
          params.getOrientation(), params.showLegend(), // include legend
          true, // tooltips
          false // urls
      );      
    }
    else {
      chart = ChartFactory.createAreaChart(Utils.isNothing(params
          .getTitle()) ? dataSet.getName() : params.getTitle(), domainLabel,
          rangeLabel, getDataSet(dataSet, driver, params),
          params.getOrientation(), params.showLegend(), // include legend
          true, // tooltips
          false // urls
      );
    }
    
    // Both factory methods build a CategoryPlot, so this cast holds on either branch.
    CategoryPlot plot = (CategoryPlot) chart.getPlot();

    // set the background color for the chart...
    plot.setBackgroundPaint(Color.white);
    plot.getDomainAxis().setTickLabelPaint(Color.black);
    plot.getDomainAxis().setCategoryLabelPositionOffset(0);
    plot.getDomainAxis().setCategoryLabelPositions(
        params.getCategoryLabelPositions());
    plot.getRangeAxis().setTickLabelPaint(Color.black);
    // The override is set only when a pattern is stored; the DecimalFormat pattern "#,##0.0" would
    // show 1234.5 as "1,234.5".
    if (!Utils.isNothing(params.getNumberFormat()))
      ((NumberAxis)plot.getRangeAxis()).setNumberFormatOverride(new DecimalFormat(params.getNumberFormat()));
    
    return chart;
  }

}
