/*
 * Holds the settings shared by bar, area and line charts, loaded by init from an ObjectStorage and
 * read by the executors through plain getters. Every key is the subclass's group name followed by
 * a fixed suffix, so group "bar" with suffix "title" reads key "bartitle". validate reports a
 * message when the domain field is empty.
 */
package com.solnolix.ide.plugin.chart.model.impl;

import com.solnolix.ide.plugin.chart.model.ChartParams;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.PlotOrientation;

public abstract class CategoryChartParams implements ChartParams {

  private static final String TITLE_PROP = "title";
  private static final String DOMAIN_FIELD_PROP = "domainfield";
  private static final String RANGE_FIELDS_PROP = "rangefields";
  private static final String DOMAIN_LABEL_PROP = "domainlabel";
  private static final String RANGE_LABEL_PROP = "rangelabel";
  private static final String	ORIENTATION_PROP = "orientation";
  private static final String SHOW_LEGEND_PROP = "legend";
  private static final String ANGLE_PROP = "angle";
  private static final String NUMBER_FORMAT_PROP = "format";

  private boolean _useSelectedDataSet;
  private String _title;
  private String _domainField;
  private String _rangeFields;
  private String _domainLabel;
  private String _rangeLabel;
  private String _format;
  
  /**
   * Passed to the factories to lay the bars, areas or lines out vertically or horizontally.
   */
  private PlotOrientation _orientation;
  private boolean _showLegend;
  /**
   * Label rotation for the category axis, applied by each of the bar, area and line executors.
   */
  private CategoryLabelPositions _angle;
  
  /**
   * Group name
   * 
   * @return String
   */
  public abstract String getGroupName();

  /**
   * Initializes parameters from storage
   * 
   * @param storage
   *            ObjectStorage
   */
  public void init(ObjectStorage storage) {
    // The group name prefix keeps each chart type's settings apart in one storage, e.g.
    // "linetitle" versus "areatitle".
    _title = storage.getString(getGroupName() + TITLE_PROP);
    _domainField = storage.getString(getGroupName() + DOMAIN_FIELD_PROP);
    _rangeFields = storage.getString(getGroupName() + RANGE_FIELDS_PROP);
    _domainLabel = storage.getString(getGroupName() + DOMAIN_LABEL_PROP);
    _rangeLabel = storage.getString(getGroupName() + RANGE_LABEL_PROP);
    _format = storage.getString(getGroupName() + NUMBER_FORMAT_PROP);
    // Only the stored string "1" gives VERTICAL; any other value, including none, gives
    // HORIZONTAL.
    _orientation = "1".equals(storage.getString(getGroupName() + ORIENTATION_PROP)) ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;
    // The legend is shown unless the stored value says otherwise, since true is the default passed
    // here.
    _showLegend = Utils.str2Boolean(storage.getString(getGroupName() + SHOW_LEGEND_PROP), true);
    // This suffix is written inline rather than as a constant, giving keys such as
    // "lineuseselected".
    _useSelectedDataSet = Utils.str2Boolean(storage.getString(getGroupName() + "useselected"), false);
    String val = storage.getString(getGroupName() + ANGLE_PROP);
    
    // Empty or "0" keeps labels horizontal, "1" and "2" rotate them up by 45 and 90 degrees, and
    // "3" and "4" rotate them down by 45 and 90 degrees; other strings assign nothing.
    if (Utils.isNothing(val) || "0".equals(val))
      _angle = CategoryLabelPositions.STANDARD;
    else if ("1".equals(val))
      _angle = CategoryLabelPositions.UP_45;
    else if ("2".equals(val))
      _angle = CategoryLabelPositions.UP_90;
    else if ("3".equals(val))
      _angle = CategoryLabelPositions.DOWN_45;
    else if ("4".equals(val))
      _angle = CategoryLabelPositions.DOWN_90;
  }

  /**
   * Checks if all required fields have the values
   * 
   * @return error message
   */
  public String validate() {
    // Only the domain field is required, because an empty range field list makes the executor plot
    // every other column.
    if (!Utils.isNothing(_domainField))
      return null;

    return FIELDS_ARE_MISSING_MSG;
  }  
  
  /**
   * Title
   * 
   * @return String
   */
  public String getTitle() {
    return _title;
  }

  /**
   * Domain field
   * 
   * @return String
   */
  public String getDomainField() {
    return _domainField;
  }

  /**
   * Range fields
   * 
   * @return String
   */
  public String getRangeFields() {
    return _rangeFields;
  }
  
  /**
   * Domain label
   * 
   * @return String
   */
  public String getDomainLabel() {
    return _domainLabel;
  }

  /**
   * Range label
   * 
   * @return String
   */
  public String getRangeLabel() {
    return _rangeLabel;
  }

  /**
   * Number format
   * 
   * @return String
   */
  public String getNumberFormat() {
    return _format;
  }
  
  /**
   * Orientation
   * 
   * @return PlotOrientation
   */
  public PlotOrientation getOrientation() {
    return _orientation;
  }

  /**
   * <code>true</code> if show legend
   * 
   * @return boolean
   */
  public boolean showLegend() {
    return _showLegend;
  }
    
  /**
   * @return the angle
   */
  public CategoryLabelPositions getCategoryLabelPositions() {
    return _angle;
  }

  /**
   * @return the useSelectedDataSet
   */
  public boolean useSelectedDataSet() {
    return _useSelectedDataSet;
  }
  
  private static final String FIELDS_ARE_MISSING_MSG = "\"Domain Field\" must be specified.";
}
