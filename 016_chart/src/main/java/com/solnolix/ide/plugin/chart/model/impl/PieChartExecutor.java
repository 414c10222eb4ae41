/*
 * Builds a pie chart, flat or 3D as PieChartParams asks, from one domain column that names the
 * slices and one range column that sizes them. getChart calls getDataSet, hands the result to the
 * matching JFreeChart factory, sets the plot's direction from the params and paints the background
 * white. getDataSet reads each row through a DataSetTableModel and converts cells with getValue,
 * which maps null or unparsed cells to 0. Unlike the category executors it extends ChartExecutor
 * directly, so it carries its own copy of the extension-module metadata.
 */
package com.solnolix.ide.plugin.chart.model.impl;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.plugin.chart.model.ChartExecutor;
import com.solnolix.ide.plugin.chart.resource.ChartResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTableModel;
import com.solnolix.util.Utils;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;

public class PieChartExecutor extends ChartExecutor<PieChartParams> {

  /**
   * @see com.solnolix.ext.ExtensionModule#getVendor()
   */
  public String getVendor() {
    return "Solnolix";
  }

  /**
   * @see com.solnolix.ext.ExtensionModule#getVersion()
   */
  public String getVersion() {
    return "3.1";
  }

  /**
   * @see com.solnolix.ext.ExtensionModule#getDisplayName()
   */
  public String getDisplayName() {
    return getName();
  }

  /**
   * @see com.solnolix.ext.ExtensionModule#getLicensePropertyName()
   */
  public String getLicensePropertyName() {
    return null;
  }

  /**
   * @see com.solnolix.ext.ExtensionModule#getLocalUnitClassPath()
   */
  public String getLocalUnitClassPath() {
    return null;
  }

  /**
   * @see com.solnolix.ext.ExtensionModule#getIconPath()
   */
  public String getIconPath() {
    return null;
  }

  /**
   * @see com.solnolix.ext.ExtensionModule#compareTo(com.solnolix.ext.ExtensionModule)
   */
  public int compareTo(ExtensionModule o) {
    return ExtUtils.compareTo(this, o);
  }

  public String getName() {
    return "Pie Chart";
  }

  /**
   * @see com.solnolix.ext.ExtensionModule#getConfigFileName()
   */
  public String getConfigFileName() {
    return null;
  }  
  
  /**
   * @see com.solnolix.ide.plugin.chart.model.ChartExecutor#getXmlConfigFileName()
   */
  public String getXmlConfigFileName() {
    return "com/solnolix/ide/plugin/chart/model/impl/pie_chart_config.xml";
  }  
  
  /**
   * @see com.solnolix.ide.plugin.chart.model.ChartExecutor#getChartParams()
   */
  public PieChartParams getChartParams() {
    return  new PieChartParams();
  }

  /**
   * @see com.solnolix.ide.plugin.chart.model.ChartExecutor#getChart(com.solnolix.etl.common.DataSet, com.solnolix.etl.driver.Driver, com.solnolix.ide.plugin.chart.model.ChartParams)
   */
  public JFreeChart getChart(DataSet dataSet, Driver driver, PieChartParams params)
      throws Exception {
    //create a chart
    JFreeChart chart = null;

    // The 3D and flat branches differ only in the factory and plot type; both set the direction
    // from the same getOrientation value.
    if (params.is3dChart()) {
      chart = ChartFactory.createPieChart3D(
          Utils.isNothing(params.getTitle()) ? dataSet.getName()
              : params.getTitle(), getDataSet(dataSet, driver, params),
              params.showLegend(), // include legend
              true, // tooltips
              false // urls
      );

      // createPieChart3D builds a PiePlot3D, so the cast holds.
      PiePlot3D plot = (PiePlot3D)chart.getPlot();
      // In JFreeChart the plot direction decides whether slices run clockwise or anticlockwise.
      plot.setDirection(params.getOrientation());
    }
    else {
      chart = ChartFactory.createPieChart(
          Utils.isNothing(params.getTitle()) ? dataSet.getName()
              : params.getTitle(), getDataSet(dataSet, driver, params),
              params.showLegend(), // include legend
              true, // tooltips
              false // urls
      );
      
      PiePlot plot = (PiePlot) chart.getPlot();
      plot.setDirection(params.getOrientation());
    }

    // Runs after either branch, so both pie styles get the white background.
    chart.getPlot().setBackgroundPaint(Color.white);
    
    return chart;
  }
  
  /**
   * Create and return a DefaultPieDataset
   * 
   * @param dataSet
   *            DataSet
   * @param driver
   *            Driver
   * @param params
   *            chart parameters
   * @return DefaultPieDataset
   */
  public DefaultPieDataset getDataSet(DataSet dataSet, Driver driver, PieChartParams params) throws Exception {
    
    // No records yields null, which is passed on to the factory as the dataset.
    if (dataSet.getRecordCount() == 0)
      return null;
    
    DataSetTableModel model = new DataSetTableModel();
    model.setDataSet(dataSet);
    
    int domainIndex = dataSet.getFieldIndex(params.getDomainField());
    
    if (domainIndex < 0)
      throw new Exception(Utils.format(
          ChartResource.ERROR_DOMAIN_FIELD_NOT_FOUND.getValue(),
          new String[] {params.getDomainField()}));
    // A pie uses a single range field, unlike the list used by the category charts; a missing one
    // raises its own error naming the field.
    int rangeIndex = dataSet.getFieldIndex(params.getRangeField());
    
    if (rangeIndex < 0)
      throw new Exception(Utils.format(
          ChartResource.ERROR_RANGE_FIELD_NOT_FOUND.getValue(),
          new String[] {params.getRangeField()}));
    
    DefaultPieDataset ds = new DefaultPieDataset();
    
    int rows = dataSet.getRecordCount(); 
    
    for (int row = 0; row < rows; row++) {
      // The domain cell, turned into text, becomes the slice key.
      String domainValue = Utils.makeString(model.getValueAt(row,
          domainIndex));
      
      // A repeated domain value replaces its slice rather than adding to it: rows ("A", 3) and
      // ("A", 5) leave slice A at 5.0.
      ds.setValue(domainValue, getValue(model.getValueAt(row, 
          rangeIndex)).doubleValue());
    }

    return ds;
  }    
  
  /**
   * Gets value as number
   *
   * @param value value
   *
   * @return Number
   */
  private Number getValue(Object value) {
    if (value == null)
      return 0;

    // The cell is parsed from its string form; a null result also becomes 0, so a blank cell shows
    // as a zero-sized slice.
    Number ret = Utils.str2Number(value.toString(), null);

    if (ret == null)
      return 0;

    return ret;
  }  
}
