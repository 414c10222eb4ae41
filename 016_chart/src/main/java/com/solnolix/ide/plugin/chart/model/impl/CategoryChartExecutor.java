/*
 * Supplies the extension-module metadata shared by the bar, area and line executors and converts a
 * data set into a JFreeChart category data set for their getChart methods. getDataSet finds the
 * domain column and takes the series columns from the configured range field list, or from every
 * other column when that list is empty. It then adds one value per row and series, with getValue
 * mapping null and unparsed cells to 0.
 */
package com.solnolix.ide.plugin.chart.model.impl;

import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.plugin.chart.model.ChartExecutor;
import com.solnolix.ide.plugin.chart.resource.ChartResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTableModel;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jfree.data.category.DefaultCategoryDataset;

public abstract class CategoryChartExecutor<P extends CategoryChartParams>
    extends ChartExecutor<P> {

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

  /**
   * @see com.solnolix.ext.ExtensionModule#getConfigFileName()
   */
  public String getConfigFileName() {
    return null;
  }

  /**
   * Creates and returns a DefaultCategoryDataset, one series per range field
   * 
   * @param dataSet
   *            DataSet
   * @param driver
   *            Driver
   * @param params
   *            chart parameters
   * @return DefaultCategoryDataset
   */
  public DefaultCategoryDataset getDataSet(DataSet dataSet, Driver driver,
      P params) throws Exception {

    // An empty data set yields null rather than an empty dataset, and subclasses pass that result
    // straight to the chart factory.
    if (dataSet.getRecordCount() == 0)
      return null;

    DataSetTableModel model = new DataSetTableModel();
    model.setDataSet(dataSet);

    int domainIndex = dataSet.getFieldIndex(params.getDomainField());

    // A negative index means the domain field is missing; the error message carries the field
    // name.
    if (domainIndex < 0)
      throw new Exception(Utils.format(ChartResource.ERROR_DOMAIN_FIELD_NOT_FOUND
          .getValue(), new String[] {params.getDomainField()}));

    Map<String, FieldDef> rangeFields = null;

    List<TypedKeyValue<Integer, String>> ranges = new ArrayList<TypedKeyValue<Integer, String>>();

    if (!Utils.isNothing(params.getRangeFields())) {
      // The configured list is resolved against the data set's fields; if nothing matches, the
      // range error is raised.
      rangeFields = CommonEtlUtils.getKeyFields(params.getRangeFields(),
          dataSet.getFields());

      if (rangeFields == null || rangeFields.size() == 0)
        throw new Exception(ChartResource.ERROR_RANGE_FIELDS_NOT_FOUND
            .getValue());

      for (FieldDef fld : rangeFields.values()) {
        // Each entry pairs the column position, read back per row below, with the field name used
        // as the series key.
        ranges
            .add(new TypedKeyValue<Integer, String>(dataSet.getFields().indexOf(
                fld), fld.getName()));
      }
    }
    else {
      // With no list, every column but the domain becomes a series: for fields month, sales, cost
      // with domain month, the series are sales at 1 and cost at 2.
      for (int i = 0; i < dataSet.getFields().size(); i++) {
        if (i != domainIndex)
          ranges.add(new TypedKeyValue<Integer, String>(i, dataSet
              .getFieldDef(i).getName()));
      }
    }

    // Reached only when the data set has no column besides the domain field.
    if (ranges.size() == 0)
      throw new Exception(ChartResource.ERROR_RANGE_FIELDS_NOT_FOUND
          .getValue());

    DefaultCategoryDataset ds = new DefaultCategoryDataset();

    int rows = dataSet.getRecordCount();

    for (int row = 0; row < rows; row++) {
      String domainValue = Utils.makeString(model.getValueAt(row, domainIndex));
      for (int seriesid = 0; seriesid < ranges.size(); seriesid++) {
        TypedKeyValue<Integer, String> rangeIndex = ranges.get(seriesid);
        // The series key is the field name and the category key is the domain text: a row with
        // month "Jan" and sales "10" adds 10.0 under series "sales", category "Jan". A later row
        // with the same keys replaces that value.
        ds.addValue(getValue(
            model.getValueAt(row, rangeIndex.getKey().intValue()))
            .doubleValue(), rangeIndex.getValue(), domainValue);
      }
    }

    return ds;
  }

  /**
   * Gets value as number
   * 
   * @param value
   *            value
   * 
   * @return Number
   */
  private Number getValue(Object value) {
    if (value == null)
      return 0;

    // The cell is parsed from its string form; a null result also becomes 0, so blank or unparsed
    // cells plot as zero instead of failing.
    Number ret = Utils.str2Number(value.toString(), null);

    if (ret == null)
      return 0;

    return ret;
  }
}
