/*
 * Adds stacked and 3D flags to the shared category chart settings, stored under the "bar" key
 * prefix.
 */
package com.solnolix.ide.plugin.chart.model.impl;

import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

public class BarChartParams extends CategoryChartParams {

  private static final String STACKED_PROP = "stacked";
  private boolean _isStacked;
  
  private static final String THREE_D_PROP = "3dchart";
  private boolean _is3Dchart;

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartParams#getGroupName()
   */
  public String getGroupName() {
    return "bar";
  }

  /**
   * @see com.solnolix.ide.plugin.chart.model.impl.CategoryChartParams#init(com.solnolix.util.ObjectStorage)
   */
  public void init(ObjectStorage storage) {
    super.init(storage);
    // After the base settings load, the flags come from "barstacked" and "bar3dchart", each with
    // false passed as the default; BarChartExecutor combines them to pick one of four chart
    // styles.
    _isStacked = Utils.str2Boolean(storage.getString(getGroupName() + STACKED_PROP), false);
    _is3Dchart = Utils.str2Boolean(storage.getString(getGroupName() + THREE_D_PROP), false);
  }

  /**
   * @return the is3Dchart
   */
  public boolean is3dChart() {
    return _is3Dchart;
  }

  /**
   * @return the isStacked
   */
  public boolean isStacked() {
    return _isStacked;
  }
}
